package com.weldeza.wechat.app.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.SettingsPrefs;

/**
 * Backup guide: tells how to make a backup, opens the phone maker's backup app when one was
 * passed ("pkg", "cls"), and goes on to the backup list (back to it when opened from there).
 */
public class BakMsgGuid2Activity extends BaseActivity {

    public static void start(Context context, String pkg, String cls) {
        Intent intent = new Intent(context, BakMsgGuid2Activity.class);
        intent.putExtra("pkg", pkg);
        intent.putExtra("cls", cls);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bak_msg_guid2);
        // Read again from settings so the title follows the saved QQ choice.
        AppConfig.isQq = SettingsPrefs.getBoolean(this, "is_qq", false);
        setTitleText(AppConfig.isQq ? "恢复QQ消息" : "恢复微信消息");

        final String pkg = getIntent().getStringExtra("pkg");
        final String cls = getIntent().getStringExtra("cls");
        View tvOpen = findViewById(R.id.tv_open);
        // With no backup app class passed, the open button is hidden.
        if (TextUtils.isEmpty(cls)) {
            tvOpen.setVisibility(View.GONE);
        } else {
            tvOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The named component may not exist on this phone; the toast then asks the
                    // user to use the system backup app.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName(pkg, cls));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(BakMsgGuid2Activity.this, "未找到备份软件，请您自行使用系统的备份软件，完成后回到本软件解析.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened with from_guid3, it only finishes, returning to the list instead of
                // stacking another one.
                if (!getIntent().getBooleanExtra("from_guid3", false)) {
                    startActivity(new Intent(BakMsgGuid2Activity.this, BakMsgGuid3Activity.class));
                }
                finish();
            }
        });
    }
}
