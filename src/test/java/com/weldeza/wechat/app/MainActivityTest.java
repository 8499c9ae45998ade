package com.weldeza.wechat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.view.BakMsgGuid2Activity;
import com.weldeza.wechat.app.view.CustomerActivity;
import com.weldeza.wechat.app.view.Reserved1Activity;
import com.weldeza.wechat.app.view.Reserved3Activity;
import com.weldeza.wechat.app.view.Reserved4Activity;
import com.weldeza.wechat.app.view.Reserved5Activity;
import com.weldeza.wechat.app.view.Reserved6Activity;
import com.weldeza.wechat.app.view.ShowFileActivity;
import com.weldeza.wechat.app.view.ShowImageActivity;
import com.weldeza.wechat.app.view.ShowVideoActivity;
import com.weldeza.wechat.app.view.ShowVoiceActivity;
import com.weldeza.wechat.app.view.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void eachButtonOpensItsScreenWithTheExtrasItReads() {
        // DeviceInfo.brand is static and outlives this test, so it is saved here and restored in
        // finally.
        String brand = DeviceInfo.brand;
        DeviceInfo.brand = "xiaomi"; // a phone whose brand has a backup app
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // ids and screens are parallel arrays, so entry i of one must match entry i of the
            // other. The first four are the image entries whose type extra is checked below.
            int[] ids = {R.id.tv_image_wx, R.id.tv_image_qq, R.id.tv_image_album, R.id.tv_image_all, R.id.tv_video, R.id.tv_voice,
                    R.id.tv_file, R.id.tv_chat_backup, R.id.tv_user_center, R.id.tv_customer, R.id.tv_reserved1, R.id.tv_reserved3,
                    R.id.tv_reserved4, R.id.tv_reserved5, R.id.tv_reserved6};
            Class<?>[] screens = {ShowImageActivity.class, ShowImageActivity.class, ShowImageActivity.class, ShowImageActivity.class,
                    ShowVideoActivity.class, ShowVoiceActivity.class, ShowFileActivity.class, BakMsgGuid2Activity.class,
                    UserCenterActivity.class, CustomerActivity.class, Reserved1Activity.class, Reserved3Activity.class,
                    Reserved4Activity.class, Reserved5Activity.class, Reserved6Activity.class};
            for (int i = 0; i < ids.length; i++) {
                main.findViewById(ids[i]).performClick();
                // Runs anything the click posted to the main looper before the started intent is
                // read.
                shadowOf(Looper.getMainLooper()).idle();
                Intent intent = shadowOf(main).getNextStartedActivity();
                assertEquals(screens[i].getName(), intent.getComponent().getClassName());
                // resolveActivity returns null for an activity the manifest does not declare.
                assertNotNull(main.getPackageManager().resolveActivity(intent, 0)); // declared, so Android starts it
                // Entries 0 to 3 must carry type 1 to 4. Entry 7 is the chat backup button.
                if (i < 4) {
                    assertEquals(i + 1, intent.getIntExtra("type", 0)); // the messaging app, QQ, album, all
                } else if (i == 7) {
                    assertEquals("com.miui.backup.BackupActivity", intent.getStringExtra("cls")); // the backup app the guide opens
                }
            }
        } finally {
            DeviceInfo.brand = brand;
        }
    }
}
