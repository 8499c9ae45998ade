/*
 * Splash screen that gates entry to MainActivity. onCreate may start a patch query and then calls
 * checkUpdate, whose callback either sets mainReady or asks Sophix for a patch, and copies service
 * fields from the response into AppConfig. Meanwhile launchChecker, posted from onResume, polls
 * the two static flags: restartPending relaunches the app and kills the process, while mainReady
 * opens MainActivity and closes this screen. A failed request shows a blocking dialog that kills
 * the process, deferred through errorPending while the screen is paused.
 */
package com.weldeza.wechat.app.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.weldeza.wechat.app.MainActivity;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.api.HttpRequests;
import com.weldeza.wechat.app.api.JsonParser;
import com.weldeza.wechat.app.api.ResultCallback;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.SyncLogger;
import com.taobao.sophix.SophixManager;

import java.util.HashMap;
import java.util.Map;

public class StartPageActivity extends BaseActivity
{
    /**
     * Public static so code outside this class can raise them; onCreate resets both so values left
     * from an earlier launch cannot fire at once.
     */
    public static boolean restartPending = false;     // kill主进程进行重启
    public static boolean mainReady = false;          // 可进入主界面

    // 是否进行热更新
    private boolean hotfixPending = false;

    private Handler handler = new Handler();
    /**
     * Each flag is cleared before it is acted on so a later pass cannot fire it twice; with
     * neither set it re-posts itself every 200 ms, and onPause does not stop it.
     */
    Runnable launchChecker = new Runnable()
    {
        @Override
        public void run()
        {
            if (restartPending)
            {
                restartPending = false;

                restartApp();
            }
            else
            {
                if (mainReady)
                {
                    mainReady = false;
                    launchMainActivity();
                    finish();
                }
                else
                {
                    handler.postDelayed(this, 200);
                }
            }
        }
    };

    private void launchMainActivity()
    {
        Intent intent = new Intent(StartPageActivity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, and both buttons end the process, so
     * there is no way to continue without the network.
     */
    Runnable networkErrorDialog = new Runnable()
    {
        @Override
        public void run()
        {
            if (!paused)
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(StartPageActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("网络异常，请检查网络连接");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        SophixManager.getInstance().killProcessSafely();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        SophixManager.getInstance().killProcessSafely();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
            else
            {
                errorPending = true;    // 回到前台时再提示
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the task already has a root below this screen, the splash closes at once; returning
        // before setContentView skips the update check and the patch query.
        if (!isTaskRoot())
        {
            LogUtil.logError("!isTaskRoot()");

            finish();

            return;
        }

        setContentView(R.layout.activity_start_page);

        SyncLogger.syncLog(1001);

        restartPending = false;
        mainReady = false;

        // 首次启动时查询补丁
        if (!TextUtils.equals("1", SettingsPrefs.getString2(this, "is_first")) && !"".contains("test"))
        {
            if (TextUtils.equals("true", getResources().getString(R.string.first_hotfix)))  // 开始先应用补丁
            {
                hotfixPending = true;

                SophixManager.getInstance().queryAndLoadNewPatch();
            }
        }

        checkUpdate();
    }

    /**
     * 检查更新
     */
    private void checkUpdate()
    {
        // The "at" value picks the server action; version, package, channel, app name, machine
        // code and signature digest describe this install to the server.
        Map<String, String> params = new HashMap<>();
        params.put("at", "order/sysUpdate");
        params.put("version", Func.getVersionName(this));
        params.put("packageName", Func.getAppPackageName(this));
        params.put("channel", Func.getUmengChannel(this));
        params.put("appName", Func.getAppName(this));
        params.put("deviceId", Func.getMachineCode(this));
        params.put("appSign", Func.getAppSignatureDigest(this));

        HttpRequests.get(this, params, new ResultCallback()
        {
            @Override
            public void onFailure(int code, String errorMsg)
            {
                // A failure only schedules the dialog; networkErrorDialog decides whether to show
                // it now or defer it.
                handler.postDelayed(networkErrorDialog, 100);
            }

            @Override
            public void onSuccess(Activity activity, String result)
            {
                LogUtil.logInfo("requestAliUpdate = " + result);

                if (!hotfixPending)
                {
                    // With a need-update flag of 1, a market build whose "is_first" is "1"
                    // proceeds without a patch; every other case queries a patch and leaves
                    // mainReady false.
                    if (JsonParser.getNeedUpdate(result) == 1) // 请求更新
                    {
                        LogUtil.logInfo("need update");

                        final boolean isLocalFirstHotfix = TextUtils.equals("", "") && TextUtils.equals("true", getResources().getString(R.string.is_market)) && TextUtils.equals("1", SettingsPrefs.getString2(StartPageActivity.this, "is_first"));
                        if (isLocalFirstHotfix)
                        {
                            mainReady = true;

                            LogUtil.logInfo("no update");
                        }
                        else
                        {
                            SophixManager.getInstance().queryAndLoadNewPatch();

                            LogUtil.logInfo("request update");
                        }
                    }
                    else
                    {
                        LogUtil.logInfo("not need update");

                        mainReady = true;
                    }
                }

                // These AppConfig fields are filled on every successful response, whether or not a
                // hotfix is pending.
                AppConfig.wxService = JsonParser.getWxService(result);
                AppConfig.qqService = JsonParser.getQqService(result);
                AppConfig.qqTwoService = JsonParser.getQqTwoService(result);
                AppConfig.phoneService = JsonParser.getPhoneService(result);
                AppConfig.wxUrl = JsonParser.getWxUrl(result);
                AppConfig.forceUpdate = JsonParser.getForceUpdate(result);
                AppConfig.forceUrl = JsonParser.getForceUrl(result);

                String hwBackupUrl = JsonParser.getHwBackupUrl(result);
                // An empty backup URL in the response keeps whatever AppConfig.hwBackupUrl already
                // held.
                if (!TextUtils.isEmpty(hwBackupUrl))
                {
                    AppConfig.hwBackupUrl = hwBackupUrl;
                }
            }
        });
    }

    /**
     * 重启app
     */
    private void restartApp()
    {
        // The launch intent for this package is started with CLEAR_TOP before the process is
        // killed, so the app comes back in a fresh process.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        SophixManager.getInstance().killProcessSafely();
    }

    /**
     * paused mirrors the resume state so the error dialog is never built while the screen is in
     * the background; errorPending carries a deferred dialog to the next onResume.
     */
    private boolean paused = false;
    private boolean errorPending = false;
    @Override
    protected void onPause()
    {
        super.onPause();

        paused = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Removing before posting keeps one polling loop alive even when onResume runs several
        // times.
        handler.removeCallbacks(launchChecker);
        handler.postDelayed(launchChecker, 100);

        paused = false;

        if (errorPending)
        {
            errorPending = false;
            handler.postDelayed(networkErrorDialog, 100);
        }
    }
}
