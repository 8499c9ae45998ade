package com.weldeza.wechat.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.taobao.sophix.PatchStatus;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.util.DisplayState;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.ScreenUtil;
import com.weldeza.wechat.app.view.StartPageActivity;

/**
 * Application entry point. Before any activity runs, it sets up hot patching and stores the device
 * brand and screen size in static holders.
 */
public class RecoverApplication extends Application
{
    /**
     * Application context for code that has no Context at hand. It is null until onCreate runs.
     */
    private static Context context;

    public static Context getContext()
    {
        return context;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = getApplicationContext();

        // 热更新：补丁查询的结果通知启动页
        SophixManager.getInstance().setContext(this)
                .setAppVersion(Func.getVersionName(this))
                .setPatchLoadStatusStub(new PatchLoadStatusListener()
                {
                    @Override
                    public void onLoad(int mode, int code, String info, int handlePatchVersion)
                    {
                        // Codes other than these two leave both start page flags unchanged.
                        if (code == PatchStatus.CODE_REQ_NOUPDATE) // 没有新补丁，进入主界面
                        {
                            StartPageActivity.mainReady = true;
                        }
                        else if (code == PatchStatus.CODE_LOAD_RELAUNCH) // 补丁已加载，需重启生效
                        {
                            StartPageActivity.restartPending = true;
                        }
                    }
                }).initialize();

        // Lower-cased once here, so brand checks elsewhere compare against lower-case names.
        DeviceInfo.brand = Build.BRAND.toLowerCase();

        // 屏幕宽高(dp)与密度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        DisplayState.density = dm.density;
        // Dividing pixels by density gives dp, truncated. For example, 1080 px at density 3.0
        // gives 360 dp.
        DisplayState.width = (int) (dm.widthPixels / dm.density);
        DisplayState.height = (int) (dm.heightPixels / dm.density);

        // ScreenUtil需要Activity，在第一个Activity创建时初始化
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Only the first activity created reaches this. The callback then removes itself,
                // so later activities never run init again.
                ScreenUtil.init(activity);
                unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }
}
