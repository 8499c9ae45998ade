/*
 * Shows an in-app update overlay, downloads an APK on a background thread, and hands the file to
 * the system installer. show is the entry point: it stores the activity, mode and URL, inflates
 * the overlay once, and wires the install and cancel buttons. The install button calls
 * startDownload, whose worker thread writes the file and posts numbered messages to the handler.
 * Message 1 redraws progress, 2 installs, and 3 restores the buttons for a retry. The worker and
 * the handler share the progress field. The cancel button and the worker share the cancelled and
 * downloading flags.
 */
package com.weldeza.wechat.app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.weldeza.wechat.app.R;
import com.taobao.sophix.SophixManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 更新实现，下载更新文件并安装
 */
public class UpdateManager {
    /**
     * One shared instance, so the started and downloading guards apply across every caller.
     */
    public static UpdateManager ourInstance = new UpdateManager();
    private Activity activity;
    /**
     * 0. 不显示
     * 1. 强制升级，不显示取消按钮
     * 其他. 可选择升级或取消
     */
    private int updateMode;

    private String downloadUrl; // 下载链接地址
    private String downloadDir; // 下载后保存文件夹：应用自己的外部目录（show中设置），别的应用不能替换其中的APK
    private String apkFileName = "wxr_update.apk"; // 下载后的文件名
    /**
     * volatile because the cancel button writes it while the download thread reads it in its loop.
     */
    private volatile boolean cancelled = false; // 是否取消更新下载
    /**
     * Stays true after the first show, so later calls only request the storage permission and
     * return. This also stops the ViewStub from being inflated twice, which it cannot do.
     */
    private boolean started = false; // 防止再弹出一层相同的对话框

    /**
     * Written by the download thread and read by the handler when message 1 arrives.
     */
    private int progress; // 下载进度

    /**
     * Messages run on the looper this Handler was created with, not on the download thread, so the
     * worker changes views only through these messages.
     */
    private Handler handler = new Handler() { // 处理消息
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 更新进度条
                    // The first progress message swaps the button row for the bar. Message 3 swaps
                    // them back.
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        activity.findViewById(R.id.ll_update_button).setVisibility(View.GONE);
                    }
                    progressBar.setProgress(progress);
                } break;
                case 2: { // 下载完成
                    // The download's own file path is rebuilt here, so downloadDir and apkFileName
                    // must not change during a download.
                    UpdateManager.this.installApk(new File(downloadDir, apkFileName)); // 安装APK
                } break;
                case 3: { // 下载出错，恢复按钮以便重试
                    downloading = false;
                    progressBar.setVisibility(View.GONE);
                    activity.findViewById(R.id.ll_update_button).setVisibility(View.VISIBLE);
                } break;
            }
        }
    };

    private ProgressBar progressBar; // 进度条指示
    /**
     * Set by startDownload and cleared by installApk or message 3, which stops repeated taps from
     * starting parallel downloads.
     */
    private boolean downloading = false; // 下载APK过程中，多次点击下载时用到

    /**
     * 获取单例
     */
    public static UpdateManager getInstance() {
        return ourInstance;
    }

    /**
     * 安装下载好的APK文件
     * @param file APK文件的路径名
     */
    private void installApk(File file) {
        // Cleared before the existence check, so a missing file still allows another download
        // attempt.
        downloading = false;
        if (!file.exists()) {
            return ;
        }
        progressBar.setProgress(100);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        // From Android 7.0 on, a file URI cannot be handed to another app. The installer gets a
        // FileProvider content URI with read permission instead. The authority string must match
        // the provider declared by the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 适配Android 7.0
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkUri = FileProvider.getUriForFile(activity, "com.yittuo.vxrapp.fileProvider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);

        // The process is ended right after the installer is launched.
        SophixManager.getInstance().killProcessSafely();
    }

    /**
     * 页面显示下载提示信息
     */
    private void showUpdateView() { // 展示更新视图
        activity.findViewById(R.id.rl_update).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ll_update_bk).setBackgroundDrawable(new RoundedGradientDrawable(activity,
                10, R.color.white)); // 圆角背景

        progressBar = activity.findViewById(R.id.pb_update);
        // ProgressBar ignores setIndeterminate while its mOnlyIndeterminate field is true. That
        // field is cleared by reflection first so the next call takes effect.
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        // 创建形状Drawable用于水平显示进度
        float[] outerRadii = new float[] {
                DensityUtil.dp2px(7), DensityUtil.dp2px(7),
                DensityUtil.dp2px(7), DensityUtil.dp2px(7),
                DensityUtil.dp2px(7), DensityUtil.dp2px(7),
                DensityUtil.dp2px(7), DensityUtil.dp2px(7)
        };
        ShapeDrawable shapeDrawProgress = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        shapeDrawProgress.getPaint().setColor(activity.getResources().getColor(R.color.yellow_word)); // 进度颜色
        // ProgressBar sets the clip level in proportion to the progress, so this shape is revealed
        // from the left. For example, a progress of 50 out of the maximum of 100 shows half of it.
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);

        // 进度条的背景
        ShapeDrawable shapeDrawBackground = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        shapeDrawBackground.getPaint().setColor(activity.getResources().getColor(R.color.yellow_bk)); // 背景色
        progressBar.setBackgroundDrawable(shapeDrawBackground); // 圆角进度背景

        progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        progressBar.setMax(100);
        progressBar.setProgress(0);

        // An empty listener consumes taps on the mask, so views behind the overlay do not react.
        activity.findViewById(R.id.v_udpate_mask).setOnClickListener(new View.OnClickListener() { // 点击事件遮盖掉，没反应
            @Override
            public void onClick(View view) {
            }
        });

        TextView tvInstall = activity.findViewById(R.id.tv_update_install); // 安装新版本
        tvInstall.setBackgroundDrawable(new RoundedGradientDrawable(activity, 5, R.color.yellow_btn)); // 渐变圆角背景
        tvInstall.setOnClickListener(new View.OnClickListener() { // 点击事件
            @Override
            public void onClick(View view) {
                UpdateManager.this.startDownload(); // 开始下载
            }
        });

        TextView tvCancel = activity.findViewById(R.id.tv_update_cancel); // 取消当前安装
        // updateMode 1 hides cancel, so the overlay can only be left by installing.
        if (updateMode == 1) { // 强制更新不显示下方的取消按钮
            tvCancel.setVisibility(View.GONE);
        }
        else {
            tvCancel.setBackgroundDrawable(new RoundedGradientDrawable(activity,
                    5, R.color.gray_bk)); // 灰色圆角背景
            tvCancel.setOnClickListener(new View.OnClickListener() { // 点击事件
                @Override
                public void onClick(View view) {
                    activity.findViewById(R.id.rl_update).setVisibility(View.GONE);
                    cancelled = true; // 停止下载线程
                    // This also drops a pending delayed install (message 2), so a cancel within
                    // the final 500 ms still prevents the installer from opening.
                    handler.removeCallbacksAndMessages(null); // 移除下载进度的更新
                }
            });
        }

    }

    /**
     * 开始下载APK文件
     */
    private void startDownload() {
        final File file = new File(downloadDir, apkFileName);
        if (downloading) {
            return ;
        }
        downloading = true;

        // An older file is deleted first, so the installer cannot pick up the previous download.
        if (file.exists()) {
            file.delete();
        }
        // 启动新线程下载软件
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 判断SD卡是否已挂载
                    if (Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED)) {
                        // 创建下载文件夹
                        File updatePath = new File(downloadDir);
                        if (!updatePath.exists()) {
                            updatePath.mkdir();
                        }
                        URL url = new URL(UpdateManager.this.downloadUrl);
                        // 创建连接
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // 获取文件大小
                        int length = conn.getContentLength();

                        // 写到下载文件夹
                        File apkFile = new File(downloadDir, apkFileName);
                        FileOutputStream fos = new FileOutputStream(apkFile);

                        int count = 0; // 读出来的数据总数
                        byte buf[] = new byte[1024];

                        while (!cancelled) { // 取消标志为真时停止下载
                            int numRead = is.read(buf);
                            // Progress is the running byte count over the Content-Length as a
                            // percentage. For example, 512000 of 1024000 bytes gives 50.
                            count += numRead;
                            // 更新进度
                            int progress = (int) (((float) count / length)
                                    * 100);
                            // A message is posted only when the whole percent changes, so the UI
                            // gets about 100 updates rather than one per 1 KB read.
                            if (UpdateManager.this.progress != progress) { // 如果新进度与当前界面显示不同，则重绘
                                UpdateManager.this.progress = progress;
                                handler.sendEmptyMessage(1);
                            }

                            // A non-positive read ends the stream. The install is posted with a
                            // delay and the loop breaks before write, so no negative length
                            // reaches fos.write.
                            if (numRead <= 0) {
                                handler.sendEmptyMessageDelayed(2, 500); // 延迟0.5秒后安装
                                break;
                            }
                            fos.write(buf, 0, numRead);
                        }
                        fos.close();
                        is.close();
                    } else {
                        handler.sendEmptyMessage(3); // 存储不可用
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a network or file error, resets the buttons so the
                    // user can retry.
                    handler.sendEmptyMessage(3); // 下载失败
                }
            }
        });
        thread.start();
    }

    /**
     * 开始升级，显示对话框
     * @param activity 当前哪个Activity用于升级
     * @param updateMode 升级模式
     * @param downloadUrl 下载APK地址
     */
    public void show(Activity activity, int updateMode, String downloadUrl) {
        // Mode 0 returns before the permission request and before the started flag is set.
        if (updateMode == 0) {
            return;
        }
        Func.requestStoragePermission(activity);

        if (started) {
            return ;
        }
        started = true;

        this.activity = activity;
        this.updateMode = updateMode;
        this.downloadUrl = downloadUrl;
        // The APK is saved in the app's own external files folder, under update/.
        this.downloadDir = activity.getExternalFilesDir(null) + "/update/";
        ViewStub viewStub = this.activity.findViewById(R.id.vs_update);
        viewStub.inflate();
        showUpdateView(); // 显示下载进度
    }
}
