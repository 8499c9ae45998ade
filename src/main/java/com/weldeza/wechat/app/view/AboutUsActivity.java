package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;

public class AboutUsActivity extends BaseActivity {
    /**
     * Counts icon taps; it is reset to 0 whenever the toast fires and again in onCreate.
     */
    private int clickCount = 0;

    private void initViews() {
        setTitleText("关于我们");

        findViewById(R.id.im_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // The check is strictly greater than 5, so the toast fires on the sixth tap; the
                // count then restarts, so the next toast needs six more taps.
                if (clickCount > 5) {
                    clickCount = 0;
                    String channel = Func.getUmengChannel(AboutUsActivity.this);
                    Toast.makeText(AboutUsActivity.this, channel, Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(Func.getVersionName(this));

        // Only when this flag is set are the two links made visible, underlined and given click
        // handlers.
        if (AppConfig.showPolicy) {// 显示用户协议与隐私政策链接
            TextView tvXieYi = findViewById(R.id.tv_xieyi);
            tvXieYi.setVisibility(View.VISIBLE);
            // setFlags replaces the paint's whole flag set with just the underline flag rather
            // than adding it to the existing flags.
            tvXieYi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvXieYi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whatever buildEncodedAppInfo returns is appended as the query string after '?'.
                    String strUrl = "http://info.docsite.example/doc/index/agreement.html?" + Func.buildEncodedAppInfo(AboutUsActivity.this);
                    LogUtil.logInfo("url = " + strUrl);
                    // The page title and address travel to WebActivity as the web_title and
                    // web_url extras.
                    Intent intent = new Intent(AboutUsActivity.this, WebActivity.class);
                    intent.putExtra("web_title", "用户协议");
                    intent.putExtra("web_url", strUrl);
                    startActivity(intent);
                }
            });

            TextView tvYinSi = findViewById(R.id.tv_yinsi);
            tvYinSi.setVisibility(View.VISIBLE);
            tvYinSi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvYinSi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built the same way as the agreement address, with the app info appended as
                    // the query string, but not logged.
                    String strUrl = "http://info.docsite.example/doc/index/private_policy.html?" + Func.buildEncodedAppInfo(AboutUsActivity.this);
                    Intent intent = new Intent(AboutUsActivity.this, WebActivity.class);
                    intent.putExtra("web_title", "隐私政策");
                    intent.putExtra("web_url", strUrl);
                    startActivity(intent);
                }
            });
        }

        TextView tvBottom = findViewById(R.id.tv_bottom);
        tvBottom.setText("Copyright" + Func.getAppName(this) + ".All Rights Reserved");
    }

    /**
     * Besides setting the text, it gives the title wrap-content layout params centered in its
     * RelativeLayout parent, replacing the params from the layout, and makes the back icon finish
     * the activity.
     */
    @Override
    protected void setTitleText(String title) {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvTitle.setLayoutParams(rParams);

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
        // Runs after initViews, so the tap counter starts at zero for each creation.
        clickCount = 0;
    }
}
