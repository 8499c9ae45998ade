/*
 * User centre screen that shows the device machine code with a copy button, the user type derived
 * from AppConfig, and entries that open feedback, complaint and help pages in WebActivity or the
 * about screen. The user type label is refreshed in onResume, so a change in AppConfig.vipType
 * shows when the user returns here.
 */
package com.weldeza.wechat.app.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;

/**
 * 用户中心
 */
public class UserCenterActivity extends BaseActivity
{
    /**
     * Set in initViews from onCreate, which always runs before onResume reads it.
     */
    TextView userTypeView;

    private void initViews()
    {
        userTypeView = findViewById(R.id.tv_user);

        // 机器码
        final TextView codeView = findViewById(R.id.tv_code);
        // The same machine code is sent to the feedback and complaint pages; tapping the code
        // itself does nothing.
        codeView.setText(Func.getMachineCode(this));
        codeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ;
            }
        });

        // 复制
        TextView copyView = findViewById(R.id.tv_copy);
        copyView.setBackgroundDrawable(new RoundedGradientDrawable(this, 14, R.color.green1, R.color.green2));

        // 整体布局背景
        View bkView = findViewById(R.id.ll_bk);
        bkView.setBackgroundDrawable(new RoundedGradientDrawable(this, 5, R.color.white));

        copyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copies whatever the code view currently shows; the toast appears even when the
                // clipboard service is null.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Label", codeView.getText().toString());
                if (cm != null)
                {
                    //将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(clipData);
                }

                Toast.makeText(UserCenterActivity.this, "机器码已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        });

        // 返回
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // 意见反馈
        findViewById(R.id.ll_contact).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The title "意见反馈" matters: WebActivity adds a refresh button only for that exact
                // title.
                Intent intent = new Intent(UserCenterActivity.this, WebActivity.class);
                intent.putExtra("web_title", "意见反馈");
                // The machine code goes into the device_id query parameter so the page can tie the
                // feedback to this device.
                intent.putExtra("web_url", "http://service.example/home/enquiry?device_id=" + Func.getMachineCode(UserCenterActivity.this));
                startActivity(intent);
            }
        });

        // 投诉
        findViewById(R.id.ll_ts).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserCenterActivity.this, WebActivity.class);
                intent.putExtra("web_title", "投诉");
                intent.putExtra("web_url", "http://service.example/home/accuse?device_id=" + Func.getMachineCode(UserCenterActivity.this));
                startActivity(intent);
            }
        });

        // 帮助
        findViewById(R.id.ll_help).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserCenterActivity.this, WebActivity.class);
                intent.putExtra("web_title", "帮助");
                // Unlike feedback and complaint, the help page gets no device_id.
                intent.putExtra("web_url", "http://service.example/home/help");
                startActivity(intent);
            }
        });

        // 关于我们
        findViewById(R.id.ll_about).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(UserCenterActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_center);

        initViews();
    }

    @Override
    public void onMessageEvent(ScanEvent event)
    {
        ; // 覆写不调用super
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // vipType 1 shows a normal user, 2 shows VIP1, and 3 shows VIP2 unless isSH is set, in
        // which case it shows a normal user; any other value leaves the label as it was.
        switch (AppConfig.vipType)
        {
            case 1:
            {
                userTypeView.setText("普通用户");
                break;
            }

            case 2:
            {
                userTypeView.setText("VIP1用户");
                break;
            }

            case 3:
            {
                if (AppConfig.isSH)
                {
                    userTypeView.setText("普通用户");
                }
                else
                {
                    userTypeView.setText("VIP2用户");
                }
                break;
            }
        }
    }
}
