package com.weldeza.wechat.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.Arrays;

import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.UpdateManager;
import com.weldeza.wechat.app.view.BakMsgGuid2Activity;
import com.weldeza.wechat.app.view.BaseActivity;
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

/**
 * 主界面：进入各个功能页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Each id here gets this activity as its click listener in onCreate. A button added to onClick
     * must also be added here, or its taps do nothing.
     */
    private int[] buttonIds = new int[]{R.id.tv_image_wx, R.id.tv_image_qq, R.id.tv_image_album, R.id.tv_image_all,
            R.id.tv_video, R.id.tv_voice, R.id.tv_file, R.id.tv_chat_backup, R.id.tv_chat_backup_qq, R.id.tv_user_center,
            R.id.tv_customer, R.id.tv_reserved1, R.id.tv_reserved3, R.id.tv_reserved4, R.id.tv_reserved5,
            R.id.tv_reserved6};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every listed id must exist in activity_main, since findViewById returns null for a
        // missing id and onCreate then throws.
        for (int id : buttonIds)
        {
            findViewById(id).setOnClickListener(this);
        }

        // 服务端要求升级时显示升级面板（forceUpdate为0时不显示）
        UpdateManager.getInstance().show(this, AppConfig.forceUpdate, AppConfig.forceUrl);
    }

    /**
     * Opens the image scanner. The "type" extra selects the source, using the values noted below.
     */
    private void openImageScan(int type)
    {
        Intent intent = new Intent(this, ShowImageActivity.class);
        intent.putExtra("type", type); // 1 微信 2 QQ 3 相册 4 全部
        startActivity(intent);
    }

    @Override
    public void onClick(View v)
    {
        // Ids not matched here are ignored.
        switch (v.getId())
        {
            case R.id.tv_image_wx: openImageScan(1); break;
            case R.id.tv_image_qq: openImageScan(2); break;
            case R.id.tv_image_album: openImageScan(3); break;
            case R.id.tv_image_all: openImageScan(4); break;
            case R.id.tv_video: startActivity(new Intent(this, ShowVideoActivity.class)); break;
            case R.id.tv_voice: startActivity(new Intent(this, ShowVoiceActivity.class)); break;
            case R.id.tv_file: startActivity(new Intent(this, ShowFileActivity.class)); break;
            case R.id.tv_chat_backup: // 有备份应用的品牌经由Func.openBackupApp进入备份引导
            case R.id.tv_chat_backup_qq:
                // Records which of the two backup buttons was pressed. The flag is true only for
                // the QQ button, and it is stored before either screen opens.
                SettingsPrefs.putBoolean(this, "is_qq", v.getId() == R.id.tv_chat_backup_qq);
                // DeviceInfo.brand is lower-cased at startup, so these names must stay lower-case
                // to match.
                if (Arrays.asList("xiaomi", "oppo", "huawei", "honor", "meizu", "gionee").contains(DeviceInfo.brand)) Func.openBackupApp(this);
                else startActivity(new Intent(this, BakMsgGuid2Activity.class));
                break;
            case R.id.tv_user_center: startActivity(new Intent(this, UserCenterActivity.class)); break;
            case R.id.tv_customer: startActivity(new Intent(this, CustomerActivity.class)); break;
            case R.id.tv_reserved1: startActivity(new Intent(this, Reserved1Activity.class)); break;
            case R.id.tv_reserved3: startActivity(new Intent(this, Reserved3Activity.class)); break;
            case R.id.tv_reserved4: startActivity(new Intent(this, Reserved4Activity.class)); break;
            case R.id.tv_reserved5: startActivity(new Intent(this, Reserved5Activity.class)); break;
            case R.id.tv_reserved6: startActivity(new Intent(this, Reserved6Activity.class)); break;
        }
    }
}
