/*
 * Shows videos found by a background scan in a grid and lets the user select, recover (copy to
 * external storage) or delete them. onCreate builds the views and then starts a scan once
 * write-storage permission is held, either at once or from the permission result. startScan
 * launches ScanVideoService with a random id, and onMessageEvent accepts only events carrying that
 * id: it adds each found FileItem and fills the progress bar when the scan ends. Selection lives
 * in each FileItem's selected flag and is counted in selectedCount, which the grid click,
 * select-all, recover and delete paths all read and reset. Recover and delete run on plain threads
 * over a copy of the list and report back through the shared handler, which runs the progress and
 * finished Runnables on the main thread.
 */
package com.weldeza.wechat.app.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.MediaGridAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanVideoService;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.ReflectionHelper;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.SyncLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 展示视频页面
 */
public class ShowVideoActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CODE_STORAGE = 1002;
    private ImageView startButton;
    private TextView statusText;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView percentText;
    private RelativeLayout maskLayout;
    private RelativeLayout scanMaskLayout;
    private TextView maskText;
    private TextView operationText;
    private TextView recoverButton;
    private MediaGridAdapter adapter;
    /**
     * True from startScan until the scan-finished event. The start button uses it to choose
     * between pause/resume and a brand-new scan, and delete consults it before running.
     */
    private boolean scanning;
    private int foundCount = 0; // 已经找到的数目
    /**
     * Progress bar maximum. It is 100 during a scan and is replaced by foundCount + extraProgress
     * when the scan finishes, so the bar then ends exactly full.
     */
    private int maxCount = 100; //进度条最大
    /**
     * Ticks added by scanProgressRunnable so the bar keeps moving while no video arrives. The
     * progress shown is always foundCount + extraProgress, capped at maxCount.
     */
    private int extraProgress = 0; //额外加的进度
    /**
     * Backing list of the grid adapter. It is changed only on the main thread; the delete thread
     * posts its removals instead of touching it directly.
     */
    private List<FileItem> videos = new ArrayList<>();
    /**
     * Selected items as counted by the click and select-all handlers. Recover and delete use it as
     * the denominator of their percentage, and the recover button shows it.
     */
    private int selectedCount = 0;
    /**
     * Id of the current scan, sent to ScanVideoService and compared against each ScanEvent so that
     * results from other scans are dropped.
     */
    private int serviceId;
    /**
     * Set by the recover click before its thread starts. recoverFinishedRunnable reads it to
     * choose between opening the recovered list and showing a prompt.
     */
    boolean hasSelection = false;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to
     * it, including posts from worker threads, runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by the recover or delete worker thread and read when the progress Runnables run on
     * the main thread. Workers only raise it and force it to 100 at the end.
     */
    private float progressPercent = 0;
    private boolean selectAll = false; // 是否选中全部
    /**
     * Time of the last back-key press that showed the exit toast; 0 means no press yet, so the
     * first press always counts as the first of a pair.
     */
    private long lastBackTime = 0; // 上次点击返回的时间
    /**
     * Shows the current progressPercent in the mask. The delete thread posts it each time the
     * rounded percentage rises and once more at 100.
     */
    Runnable deleteProgressRunnable = new Runnable() {
        @Override
        public void run() {
            maskText.setText("正在删除视频..." + progressPercent + "%");
        }
    };
    /**
     * Built once in onCreate by showGiveUpDialog and shown by the back arrow or the back key only
     * on the first exit attempt.
     */
    Dialog tipDialog;

    /**
     * Runs after the delete thread's last posts. The removal Runnables were posted earlier with no
     * delay, so by now videos has lost the deleted items. foundCount drops by selectedCount: for
     * example, 12 found with 3 selected leaves 9.
     */
    Runnable deleteFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.logError("delete end");
            maskLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

            foundCount = foundCount - selectedCount;
            selectedCount = 0; //全部清空
            titleText.setText(foundCount + "");
            recoverButton.setText("");
            operationText.setText("");
        }
    };

    Runnable recoverProgressRunnable = new Runnable() {
        @Override
        public void run() {
            maskText.setText("正在恢复视频..." + progressPercent + "%");
        }
    };

    /**
     * Hides the mask and either opens RecoverVideoActivity or, when nothing was selected, shows a
     * toast. selectedCount is zeroed because the recover thread cleared every selected flag it
     * copied.
     */
    Runnable recoverFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            maskLayout.setVisibility(View.GONE);
            if (hasSelection) {
                Intent intent = new Intent(ShowVideoActivity.this, RecoverVideoActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(ShowVideoActivity.this, "请选择要恢复的视频", Toast.LENGTH_SHORT).show();
            }
            operationText.setText("");
            selectedCount = 0;
            recoverButton.setText("");
        }
    };

    /**
     * Advances the bar by one extra tick per run and reschedules itself with a growing delay of
     * extraProgress × 200 ms (200, 400, 600 ms …), so the fake progress slows down over time.
     */
    Runnable scanProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks only while the status text passes this check; otherwise the chain stops, and
            // the resume branch of the start button posts it again.
            if (!"".equals(statusText.getText().toString())) {
                //正在扫描中.
                extraProgress++;
                // Stops rescheduling once the sum reaches maxCount - 1. With maxCount 100,
                // foundCount 40 and extraProgress 59, the sum is 99, so the chain ends and the bar
                // stays at 98% until the finish event.
                if (foundCount + extraProgress < maxCount - 1) {
                    int progress = foundCount + extraProgress;
                    if (progress > maxCount) {
                        progress = maxCount;
                    }
                    progressBar.setProgress(progress);
                    // Integer percentage: progress 37 of max 100 gives 37%, and after the max
                    // changes to, say, 250, the same 37 gives 3700 / 250 = 14%.
                    percentText.setText(progress * 100 / maxCount + "%");

                    handler.postDelayed(this, extraProgress * 200);
                }
            }
        }
    };

    /**
     * 检查是否开启文件存储权限
     */
    private void checkStoragePermission(Activity activity) {
        // Starts the scan at once when WRITE_EXTERNAL_STORAGE is already held. Otherwise it asks
        // for the permission and leaves the start to onRequestPermissionsResult, so the scan
        // begins on only one of the two paths.
        int permission = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            //没有开启权限,去申请
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_STORAGE);
        } else {
            startScan();
            LogUtil.logError("checkStorePermission: 已经授权！");
        }
    }


    /**
     * Builds the give-up dialog without showing it. The cancel button dismisses the dialog and
     * finishes the activity, while the confirm button and a touch outside only close the dialog,
     * which keeps the user on this page with the scan results.
     */
    private void showGiveUpDialog(Context context) {
        tipDialog = new Dialog(context, R.style.MyDialogStyle);
        tipDialog.setContentView(R.layout.dialog_tip);
        TextView contentTv = tipDialog.findViewById(R.id.tv_content);
        contentTv.setText("是否放弃恢复，下次恢复需要重新扫描");
        TextView cancelBtn = tipDialog.findViewById(R.id.tv_cancel);
        TextView confirmBtn = tipDialog.findViewById(R.id.tv_confirm);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                ShowVideoActivity.this.finish();
            }
        });
        cancelBtn.setText("");
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        confirmBtn.setText("");
        tipDialog.setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_show);
        // initViews must run before checkStoragePermission, because that may call startScan at
        // once, and startScan uses the adapter, progress bar and text views set up here. The
        // dialog is only prepared afterwards and is shown later from the back handlers.
        initViews();
        // 检查文件存储权限
        checkStoragePermission(this);
        showGiveUpDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan tied to this page's serviceId and drops every pending handler Runnable,
        // so no progress or finish callback touches the views after the activity is gone.
        ScanVideoService.stopScan(serviceId);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Resets the list, counters and bar to 0 of 100, starts the fake-progress chain after 500 ms
     * and then starts ScanVideoService with a new random id. Because onMessageEvent ignores events
     * with a different id, results from an earlier scan cannot land in the new list.
     */
    private void startScan() {
        LogUtil.logInfo("scanVideo");
        scanning = true;
        videos.clear();
        adapter.notifyDataSetChanged();
        foundCount = 0;
        extraProgress = 0;
        maxCount = 100;
        progressBar.setMax(maxCount);
        progressBar.setProgress(0);
        handler.postDelayed(scanProgressRunnable, 500);
        statusText.setText("");
        percentText.setText("0%");
        scanMaskLayout.setVisibility(View.VISIBLE);
        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
        serviceId = Func.randomInt(1, 10000000);
        Intent service = new Intent(ShowVideoActivity.this, ScanVideoService.class);
        service.putExtra("service_id", serviceId);
        startService(service);
        operationText.setText("");
        // Selection is reset together with the list, since the cleared list holds no selected
        // items.
        selectedCount = 0;
        recoverButton.setText("");
    }

    private void initViews() {
        initTitleBar();
        initProgressBar();
        scanMaskLayout = findViewById(R.id.rl_scan_mask);
        percentText = findViewById(R.id.tv_percent);
        maskLayout = findViewById(R.id.rl_mask);
        // 拦截遮罩层的点击
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        maskText = findViewById(R.id.tv_mask);

        statusText = findViewById(R.id.tv_status);
        startButton = findViewById(R.id.im_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a scan runs, the button toggles pause and resume of ScanVideoService and
                // uses the status text as the paused or running state. Otherwise it starts a new
                // scan.
                if (scanning) {
                    //正在执行中,可以停止
                    if ("".equals(statusText.getText().toString())) {
                        // 继续扫描
                        ScanVideoService.resumeScan();
                        statusText.setText("");
                        // Resuming reposts the fake-progress chain, because the chain stopped
                        // itself while the scan was paused.
                        handler.postDelayed(scanProgressRunnable, 500);
                        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));

                    } else {
                        // 暂停扫描
                        ScanVideoService.pauseScan();
                        statusText.setText("");
                        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                    }

                } else {
                    startScan();
                }
            }
        });
        GridView gridView = findViewById(R.id.gridView);

        // The adapter holds this same list object, so additions, removals and the sort on videos
        // appear after notifyDataSetChanged.
        adapter = new MediaGridAdapter(this, videos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the item's flag and its check mark directly on the clicked view instead
                // of refreshing the whole grid, and keeps selectedCount in step; for example, two
                // selects and one deselect leave it at 1.
                if (videos.get(position).isSelected()) {
                    //取消选中
                    videos.get(position).setSelected(false);
                    selectedCount--;
                    view.findViewById(R.id.im_select).setVisibility(View.GONE);
                } else {
                    videos.get(position).setSelected(true);
                    selectedCount++;
                    view.findViewById(R.id.im_select).setVisibility(View.VISIBLE);
                }
                if (selectedCount > 0) {
                    recoverButton.setText(selectedCount + "");
                } else {
                    recoverButton.setText("");
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.logInfo("long click = " + position);
                // Opens the detail page with this FileItem as an extra, which this putExtra
                // overload accepts only for a Serializable or Parcelable value. Returning true
                // consumes the long press, so the selection toggle does not also fire.
                Intent infoIntent = new Intent(ShowVideoActivity.this, DetailVideoActivity.class);
                infoIntent.putExtra("image_info", videos.get(position));
                startActivity(infoIntent);
                return true;
            }
        });

        recoverButton = findViewById(R.id.tv_recover);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A vipType of 1 is sent to the payment page, and no recovery runs.
                if (AppConfig.vipType == 1) {
                    // 跳转到支付界面
                    Intent payIntent = new Intent(ShowVideoActivity.this, PayActivity.class);
                    payIntent.putExtra("sta_type", 3003);
                    ShowVideoActivity.this.startActivity(payIntent);
                } else {
                    // 开始异步恢复视频, 并且显示进度框

                    SyncLogger.syncLog(3001);
                    //判断是否有选中项目
                    hasSelection = false;
                    // The loop stops at the first selected item, since only whether any item is
                    // selected matters here.
                    for (FileItem bean : videos) {
                        if (bean.isSelected()) {
                            hasSelection = true;
                            break;
                        }
                    }

                    // The mask appears only when something is selected. The thread still runs
                    // either way; with nothing selected it copies nothing, and
                    // recoverFinishedRunnable then shows the prompt toast.
                    if (hasSelection) {
                        maskLayout.setVisibility(View.VISIBLE);
                        maskText.setText("正在恢复视频");
                    }

                    // The thread walks a copy of the list so that main-thread additions to videos
                    // cannot disturb its iteration. The copy holds the same FileItem objects, so
                    // clearing their flags also clears them in the grid.
                    final List<FileItem> copyList = new ArrayList<>();
                    copyList.addAll(videos);
                    new Thread() {
                        @Override
                        public void run() {
                            // The destination folder is built from the external storage root and
                            // created if it does not exist, before any file is copied into it.
                            File root = Environment.getExternalStorageDirectory();
                            String folderPath = root + "" + "";
                            File rootFile = new File(folderPath);
                            if (!rootFile.exists()) {
                                rootFile.mkdirs();
                            }
                            progressPercent = 0;
                            int copyCount = 0;
                            for (FileItem fileItem : copyList) {
                                if (fileItem.isSelected()) {
                                    // 如果选中了某个视频,就复制到sd卡中.
                                    LogUtil.logInfo("copyFile = " + fileItem.getName());
                                    // 文件路径拼接
                                    String dstPath = folderPath + Func.buildFileNameWithExtension(fileItem);
                                    // Drops any .tmp part of the name before copying. The copied
                                    // file is then registered through Func.insertToMediaStore.
                                    dstPath = dstPath.replace(".tmp", "");
                                    if (!dstPath.contains(".")) {
                                        dstPath = dstPath + "";
                                    }
                                    Func.copyFile(fileItem.getPath(), dstPath);
                                    Func.insertToMediaStore(ShowVideoActivity.this, new File(dstPath));
                                    // Clears the flag so the item no longer shows as selected
                                    // after the grid refreshes, and so a second recover does not
                                    // copy it again.
                                    fileItem.setSelected(false);
                                    copyCount++;
                                    // Percentage truncated to two decimals. With copyCount 1 and
                                    // selectedCount 3, 100 / 3 = 33.333…, times 100 gives 3333.3,
                                    // the cast gives 3333, and dividing by 100 gives 33.33. The
                                    // value is capped at 100 and posted only when it rises.
                                    float percent = (int) ((float) (copyCount * 100) / selectedCount * 100) / 100f;
                                    if (percent > 100) {
                                        percent = 100;
                                    }
                                    if (percent > progressPercent) {
                                        progressPercent = percent;
                                        handler.postDelayed(recoverProgressRunnable, 10);
                                    }
                                }
                            }
                            // Forces 100% and then posts the finish. Both posts use the same 10 ms
                            // delay, so they run in posting order and the final percentage shows
                            // before the mask hides.
                            progressPercent = 100;
                            handler.postDelayed(recoverProgressRunnable, 10);
                            handler.postDelayed(recoverFinishedRunnable, 10);
                        }
                    }.start();
                }
            }
        });
        TextView recoveredView = findViewById(R.id.tv_recovered);
        recoveredView.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.gray_button2));
        recoveredView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A vipType of 1 goes to the payment page; any other value logs the event and
                // opens the recovered-video list.
                if (AppConfig.vipType == 1) {
                    // 跳转到支付界面
                    intent = new Intent(ShowVideoActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 3003);
                } else {
                    // 跳转到已恢复列表
                    SyncLogger.syncLog(3002);
                    intent = new Intent(ShowVideoActivity.this, RecoverVideoActivity.class);
                }
                ShowVideoActivity.this.startActivity(intent);
            }
        });
        TextView deleteBtn = findViewById(R.id.tv_delete);
        deleteBtn.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.red_word2));
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing selected means nothing to delete, so the dialog is never built.
                if (selectedCount == 0) {
                    Toast.makeText(ShowVideoActivity.this, "请选择要删除的视频", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Delete is refused while a scan is still in progress.
                if (scanning && !"".equals(statusText.getText().toString())) {
                    // 正在扫描
                    Toast.makeText(ShowVideoActivity.this, "请等待扫描完成", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowVideoActivity.this);
                builder.setTitle("");
                builder.setMessage("是否彻底删除这" + selectedCount + "");
                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a vipType of 3 may delete. Any other value opens the payment page,
                        // and the confirm dialog closes on its own, as AlertDialog buttons do.
                        if (AppConfig.vipType != 3) {
                            //跳转到支付界面
                            Intent payIntent = new Intent(ShowVideoActivity.this, PayActivity.class);
                            payIntent.putExtra("sta_type", 9003);
                            ShowVideoActivity.this.startActivity(payIntent);
                        } else {
                            dialog.dismiss();
                            // 开始异步删除视频, 并且显示进度框
                            maskLayout.setVisibility(View.VISIBLE);
                            // The thread removes entries from its own copy, so the grid's list
                            // changes only through the posted Runnables.
                            final List<FileItem> deleteList = new ArrayList<>(videos);
                            new Thread() {

                                @Override
                                public void run() {
                                    int deleteCount = 0;
                                    progressPercent = 0;
                                    // Removing at i shifts the next item into slot i, so i-- makes
                                    // the loop check that slot again. For [A*, B*, C], A is
                                    // removed at 0, i returns to 0 so B* is checked and removed,
                                    // and C is then checked and kept.
                                    for (int i = 0; i < deleteList.size(); i++) {
                                        if (deleteList.get(i).isSelected()) {
                                            //删除选中的视频
                                            File image = new File(deleteList.get(i).getPath());
                                            if (image.exists()) {
                                                // The file is deleted only if it exists. The item
                                                // leaves the list whether or not the file existed or
                                                // the delete succeeded.
                                                image.delete();
                                            }
                                            final FileItem deleted = deleteList.remove(i);
                                            // The removal from videos is posted to the main thread
                                            // because the adapter reads that list there.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    videos.remove(deleted);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            });
                                            i--;
                                            deleteCount++;
                                            // Guards the division, so a zero count posts no
                                            // intermediate percentage and only the final 100%
                                            // update below is shown.
                                            if (selectedCount > 0) {
                                                float percent = (int) ((float) (deleteCount * 100) / selectedCount * 100) / 100f;
                                                if (percent > 100) {
                                                    percent = 100;
                                                }
                                                if (percent > progressPercent) {
                                                    progressPercent = percent;
                                                    handler.postDelayed(deleteProgressRunnable, 10);
                                                }
                                            }
                                        }
                                    }
                                    // As with recover, the 100% update and the finish share a
                                    // delay, so they run in posting order after all the removals.
                                    progressPercent = 100;
                                    handler.postDelayed(deleteProgressRunnable, 10);
                                    handler.postDelayed(deleteFinishedRunnable, 10);
                                }
                            }.start();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private void initTitleBar() {
        titleText = findViewById(R.id.tv_title);
        titleText.setText("");
        operationText = findViewById(R.id.tv_operation);
        operationText.setText("");
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first exit, tracked by the first_video_tip preference (default true), shows
                // the give-up dialog and records it as shown. Later exits just finish the page.
                if (SettingsPrefs.getBoolean(ShowVideoActivity.this, "first_video_tip", true)) {
                    // 是否已经弹出过提示框，没有弹出过，弹出放弃恢复提示框
                    tipDialog.show();
                    SettingsPrefs.putBoolean(ShowVideoActivity.this, "first_video_tip", false);
                } else {
                    finish();
                }
            }
        });
        operationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedCount is rebuilt from scratch: selecting all sets it to videos.size(),
                // and clearing all leaves it at 0.
                selectedCount = 0;
                if (!selectAll) {
                    //全部选择
                    selectAll = true;
                    operationText.setText("");
                    //实现全选
                    for (FileItem bean : videos) {
                        bean.setSelected(true);
                        selectedCount++;
                    }
                } else {
                    //取消全选
                    selectAll = false;
                    operationText.setText("");
                    for (FileItem bean : videos) {
                        bean.setSelected(false);
                    }
                }
                if (selectedCount > 0) {
                    recoverButton.setText(selectedCount + "");
                } else {
                    recoverButton.setText("");
                }
                //刷新界面
                adapter.notifyDataSetChanged();

            }
        });
    }

    // 初始化进度条
    private void initProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        //解决进度条不确定的问题
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        float dp_7 = DensityUtil.dp2px(7);
        // Eight values, the x and y radii of the four corners, all set to 7 dp.
        float[] roundNum = {dp_7, dp_7, dp_7, dp_7, dp_7, dp_7, dp_7, dp_7};
        ShapeDrawable drawable =
                new ShapeDrawable(new RoundRectShape(roundNum, null, null));
        drawable.getPaint().setColor(getResources().getColor(R.color.yellow_word));
        // ProgressBar sets this drawable's level from the progress, and the ClipDrawable shows
        // that fraction of the yellow shape from the left edge, over the background shape set
        // below.
        ClipDrawable progress = new ClipDrawable(drawable,
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progress);
        ShapeDrawable drawable2 =
                new ShapeDrawable(new RoundRectShape(roundNum, null, null));
        drawable2.getPaint().setColor(getResources().getColor(R.color.yellow_bk));
        progressBar.setBackgroundDrawable(drawable2);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        // Uses the current maxCount, which is still 100 at this point.
        progressBar.setMax(maxCount);
        progressBar.setProgress(0);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first exit shows the give-up dialog, as the back arrow does. After that, the first
        // press shows a toast and only a second press within 2000 ms finishes: presses at 0 and
        // 1500 ms close the page, while presses at 0 and 2500 ms show the toast twice. Returning
        // true consumes the key so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SettingsPrefs.getBoolean(ShowVideoActivity.this, "first_video_tip", true)) {
                // 是否已经弹出过提示框，没有弹出过，弹出放弃恢复提示框
                tipDialog.show();
                SettingsPrefs.putBoolean(ShowVideoActivity.this, "first_video_tip", false);
            } else {
                long current = System.currentTimeMillis();
                if (current - lastBackTime > 2000) {
                    Toast.makeText(getApplicationContext(), "再次点击关闭页面", Toast.LENGTH_SHORT).show();
                    lastBackTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        // Events from other scans are ignored. ThreadMode.MAIN delivers each event on the main
        // thread, so the views and videos are changed directly.
        if (event.serviceId == serviceId) {
            switch (event.type) {
                case 106:
                    // 获取到结果
                    maskLayout.setVisibility(View.GONE);
                    FileItem bean = (FileItem) event.data;
                    videos.add(bean);
                    foundCount++;
                    // Found results move the bar only while the sum stays under 96% of maxCount.
                    // With maxCount 100, progress stops at 95, and the rest waits for the finish
                    // event.
                    if (foundCount + extraProgress < maxCount * 96 / 100) {
                        int progress = foundCount + extraProgress;
                        if (progress > maxCount) {
                            progress = maxCount;
                        }
                        progressBar.setProgress(progress);
                        percentText.setText(progress * 100 / maxCount + "%");
                    }
                    adapter.notifyDataSetChanged();
                    titleText.setText(foundCount + "");
                    break;
                case 206:
                    // 完成整个扫描流程
                    LogUtil.logInfo("video scan finish");
                    titleText.setText(foundCount + "");
                    // maxCount becomes foundCount + extraProgress; for example, 30 found and 50
                    // ticks give 80, so setting the progress to that max fills the bar exactly.
                    maxCount = foundCount + extraProgress;
                    // Orders the list with higher sort values first, before the grid is redrawn
                    // below.
                    Collections.sort(videos, new Comparator<FileItem>() {
                        @Override
                        public int compare(FileItem o1, FileItem o2) {
                            return o2.getSortValue() - o1.getSortValue();
                        }
                    });
                    scanning = false;
                    progressBar.setMax(maxCount);
                    progressBar.setProgress(maxCount);
                    percentText.setText("100%");
                    statusText.setText("");
                    maskLayout.setVisibility(View.GONE);
                    scanMaskLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 此方法调用时机为用户点击授权弹窗上的允许或拒绝按钮时
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_STORAGE:
                // An empty result array means the request was cancelled. It is treated like a
                // denial and gets the same toast.
                if (grantResults.length != 0) {
                    boolean isAllGranted = true;
                    // 判断是否所有的权限都已经授予了
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_DENIED) {
                            isAllGranted = false;
                            LogUtil.logError("用户拒绝了某些权限");
                            break;
                        }
                    }
                    // The scan starts only when every permission was granted. After a denial no
                    // scan runs until the start button is pressed, since scanning is still false.
                    if (isAllGranted) {
                        startScan();
                        LogUtil.logError("所需的权限均正常获取");
                    } else {
                        // 只要有一个权限没有被授予, 则直接用toast弹出对应信息, 并直接结束当前操作

                        Toast.makeText(this, "请开通存储权限，否则无法正常使用！",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    LogUtil.logError("用户取消了权限弹窗");
                    Toast.makeText(this, "请开通存储权限，否则无法正常使用！",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Redraws the grid from the current FileItem flags whenever the page comes back to the
        // front, for example after the detail, payment or recovered-list page.
        super.onResume();

        // 刷新列表
        adapter.notifyDataSetChanged();
    }
}
