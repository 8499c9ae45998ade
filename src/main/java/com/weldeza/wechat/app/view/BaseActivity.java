/*
 * Shared base for the app's screens that hides the support action bar, applies a transparent
 * status bar and keeps the static AppConfig values alive across activity recreation.
 * onSaveInstanceState writes seven AppConfig fields, and onCreate reads them back under the same
 * keys. onCreate registers the activity with the default EventBus and onDestroy unregisters it, so
 * the two calls always pair. Umeng analytics is told of every pause and resume, and subclasses
 * call setTitleText only after setContentView.
 */
package com.weldeza.wechat.app.view;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Needs a layout with both tv_title and im_back, since both lookups are used without a null
     * check; the back arrow simply finishes the activity.
     */
    protected void setTitleText(String title)
    {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);

        // 返回
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // 恢复app配置
        if (savedInstanceState != null)
        {
            // Each read supplies its own default when a key is absent, e.g. vipType falls back to
            // 1 and isNeedConnectPC to true; the keys must match those written in
            // onSaveInstanceState, including "isQQ" for isQq.
            AppConfig.vipType = savedInstanceState.getInt("vipType", 1);
            AppConfig.microMsgPath = savedInstanceState.getString("microMsgPath");
            AppConfig.isNeedConnectPC = savedInstanceState.getBoolean("isNeedConnectPC", true);
            AppConfig.needPCBk = savedInstanceState.getInt("needPCBk", 0);
            AppConfig.isSH = savedInstanceState.getBoolean("isSH", false);
            AppConfig.isChangePay = savedInstanceState.getBoolean("isChangePay", true);
            AppConfig.isQq = savedInstanceState.getBoolean("isQQ", false);
        }

        Func.setTransparentStatusBar(this);

        // EventBus rejects a subscriber class with no @Subscribe method, and onMessageEvent below
        // supplies one, so every subclass can register even without a handler of its own.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Runs on the main thread; the body is empty so subclasses override it to react to a
     * ScanEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event)
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here mirror the reads in onCreate; a new AppConfig field must be added in both
        // places or it is lost on recreation.
        outState.putInt("vipType", AppConfig.vipType);
        outState.putString("microMsgPath", AppConfig.microMsgPath);
        outState.putBoolean("isNeedConnectPC", AppConfig.isNeedConnectPC);
        outState.putInt("needPCBk", AppConfig.needPCBk);
        outState.putBoolean("isSH", AppConfig.isSH);
        outState.putBoolean("isChangePay", AppConfig.isChangePay);
        outState.putBoolean("isQQ", AppConfig.isQq);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // 隐藏状态栏占位
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT)
        {
            View statusBarView = findViewById(R.id.v_status_bar);
            if (statusBarView != null)
            {
                statusBarView.setVisibility(View.GONE);
            }
        }
    }
}
