/*
 * Scans storage for voice files through ScanVoiceService and adds each hit to a grid as it
 * arrives. The user can select items and copy them out, delete them, or long-press one to play it.
 * Scan results arrive as ScanEvent messages on the main thread and are matched against a random
 * scan id that startScan hands to the service. The voices list is shared by the grid adapter, the
 * selection handlers and the background copy and delete threads. Worker threads never touch views:
 * they write recoverPercent and post Runnables to the one Handler, which onDestroy clears. A scan
 * starts only once storage permission is held, either straight from onCreate or from
 * onRequestPermissionsResult.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.VoiceRecordAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanVoiceService;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.FileTask;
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

public class ShowVoiceActivity extends BaseActivity {

    private ProgressBar scanProgressBar;
    /**
     * statusText is read as well as written: its text decides whether the start button pauses or
     * resumes, whether the scan ticker keeps going and whether a delete is allowed.
     */
    private TextView titleText, scanPercentText, operationText, recoverPercentText;
    private TextView statusText, recoverButton;
    private RelativeLayout maskLayout, scanMaskLayout;
    private LinearLayout playLayout;

    private ImageView startButton;
    private VoiceRecordAdapter voiceAdapter;
    /**
     * True from startScan until the finish event arrives; it decides whether the start button
     * launches a new scan or toggles pause and resume.
     */
    private boolean scanning;
    /**
     * While scanning, maxCount stays at 100, so the bar shows found items plus extraProgress,
     * capped below 100, rather than a true share of work done. The finish event sets maxCount to
     * the final count so the bar ends full.
     */
    private int voiceCount = 0, maxCount = 100;
    private List<FileItem> voices = new ArrayList<>();
    /**
     * Counts items whose selected flag is set. Item clicks and select-all keep it in step; copy,
     * delete and a new scan reset it. Both worker threads divide by it to get their percentage.
     */
    private int selectedCount = 0;
    /**
     * Written by whichever copy or delete thread is running and read on the main thread by the
     * matching progress Runnable when it runs.
     */
    private float recoverPercent = 0;
    private ProgressBar recoverProgressBar;
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity, the main thread; every Runnable posted here updates views safely.
     */
    private Handler handler = new Handler();
    /**
     * Drive the playback bar: progressTarget is the tick count given to showRecoverProgress, and
     * progressTick advances once per 100 ms.
     */
    private int progressTick, progressTarget;
    /**
     * A synthetic amount added to voiceCount so the scan bar keeps moving while no files are
     * arriving; startScan resets it to zero.
     */
    private int extraProgress;

    /**
     * Reads recoverPercent when it runs, not when it was posted, so several queued copies all show
     * the latest value.
     */
    Runnable deleteProgressRunnable = new Runnable() {
        @Override
        public void run() {
            recoverPercentText.setText("正在删除语音..." + recoverPercent + "%");
        }
    };

    /**
     * voiceCount minus selectedCount gives the new total only because selectedCount still holds
     * the number chosen when the delete began; it is reset right after. The per-item removals are
     * posted with no delay before this 10 ms post, so they run first and the adapter already holds
     * the shrunken list.
     */
    Runnable deleteFinishRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.logError("delete end");
            maskLayout.setVisibility(View.GONE);
            voiceAdapter.notifyDataSetChanged();
            voiceCount = voiceCount - selectedCount;
            selectedCount = 0;
            titleText.setText("" + voiceCount + "");
            recoverButton.setText("");
            operationText.setText("");
        }
    };


    Runnable recoverProgressRunnable = new Runnable() {
        @Override
        public void run() {
            recoverPercentText.setText("正在恢复语音..." + recoverPercent + "%");
        }
    };

    /**
     * The copy thread has already cleared each item's selected flag; this clears the count, hides
     * the mask and opens RecoverVoiceActivity. It is posted 100 ms after the final 100% text, so
     * that text is shown just before leaving.
     */
    Runnable recoverDoneRunnable = new Runnable() {
        @Override
        public void run() {
            operationText.setText("");
            selectedCount = 0;
            recoverButton.setText("");
            maskLayout.setVisibility(View.GONE);
            Intent intent = new Intent(ShowVoiceActivity.this, RecoverVoiceActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Regenerated by every startScan. onMessageEvent drops events carrying any other id, so late
     * events from an earlier scan never enter the list; onDestroy stops the service by this id.
     */
    private int scanId;

    /**
     * First posted 500 ms after startScan. Each run adds one to extraProgress and reposts after
     * extraProgress × 200 ms, so the gaps grow: 200, 400, 600 ms and so on. Example: with
     * voiceCount 10 the bar steps 11, 12, 13... and the chain stops once the sum reaches 98,
     * because it only continues while the sum is below maxCount − 1, which is 99. An empty status
     * text ends the chain without a repost.
     */
    Runnable scanProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if ("".equals(statusText.getText().toString())) {
                return;
            }
            extraProgress++;
            if (voiceCount + extraProgress < maxCount - 1) {
                int progress = voiceCount + extraProgress;
                if (progress > maxCount) {
                    progress = maxCount;
                }
                scanProgressBar.setProgress(progress);
                scanPercentText.setText(progress * 100 / maxCount + "%");
                handler.postDelayed(this, extraProgress * 200);
            }
        }
    };

    /**
     * Example with progressTarget 3: runs one and two set 1 and 2. Run three hits the equal case,
     * sets 3, reposts and bumps the tick to 4. The next run sees 5 > 3 and hides the panel, so the
     * full bar shows for about 100 ms. Because hideRecoverProgress zeroes both values, any pending
     * run sees 1 > 0, hides again and ends the chain.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressTick++;
            if (progressTick < progressTarget) {
                recoverProgressBar.setProgress(progressTick);
                handler.postDelayed(progressRunnable, 100);
            } else if (progressTick > progressTarget) {
                hideRecoverProgress();
            } else {
                progressTick = progressTarget;
                recoverProgressBar.setProgress(progressTarget);
                handler.postDelayed(progressRunnable, 100);
                progressTick++;
            }
        }
    };


    /**
     * Chooses whether the next tap on operationText selects or clears every item.
     */
    private boolean allSelected = false;

    /**
     * If permission is already held the scan starts at once. Otherwise request code 1002 is raised
     * and onRequestPermissionsResult starts the scan only when every result is granted.
     */
    private void checkStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        } else {
            startScan();
            LogUtil.logError("checkStorePermission: 已经授权！");
        }
    }

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms closes
     * the screen.
     */
    private long lastBackPressTime = 0;
    /**
     * Built in onCreate, after initViews and before any back press can reach the handlers that
     * show it.
     */
    Dialog tipDialog;

    /**
     * Builds the dialog without showing it. Cancel dismisses and finishes the activity; confirm
     * only dismisses and stays. A touch outside also dismisses it.
     */
    private void showTipDialog(Context context) {
        tipDialog = new Dialog(context, R.style.MyDialogStyle);
        tipDialog.setContentView(R.layout.dialog_tip);
        TextView tv_content = tipDialog.findViewById(R.id.tv_content);
        tv_content.setText("是否放弃恢复，下次恢复需要重新扫描");
        TextView tv_cancel = tipDialog.findViewById(R.id.tv_cancel);
        TextView tv_confirm = tipDialog.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                finish();
            }
        });
        tv_cancel.setText("");
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        tv_confirm.setText("");
        tipDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Sets the bar's max to tickCount, so each 100 ms tick of progressRunnable fills one unit.
     * Called from FileTask's onStart with size / 100 + 1; a size of 2500 gives 26 ticks, roughly
     * 2.6 s.
     */
    private void showRecoverProgress(int tickCount) {
        if (playLayout != null) {
            playLayout.setVisibility(View.VISIBLE);
        }
        if (maskLayout != null) {
            maskLayout.setVisibility(View.VISIBLE);
        }
        progressTick = 0;
        progressTarget = tickCount;
        recoverProgressBar.setProgress(0);
        recoverProgressBar.setMax(progressTarget);
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Must run before startScan, which uses voiceAdapter, scanProgressBar, statusText and
     * recoverButton; onCreate keeps that order.
     */
    private void initViews() {
        initTitleViews();
        initScanProgressBar();
        scanMaskLayout = findViewById(R.id.rl_scan_mask);
        scanPercentText = findViewById(R.id.tv_percent);
        maskLayout = findViewById(R.id.rl_mask);
        // An empty listener makes the mask clickable, so it swallows taps meant for the grid and
        // buttons beneath while it is visible.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        recoverPercentText = findViewById(R.id.tv_recover_percent);
        statusText = findViewById(R.id.tv_status);
        startButton = findViewById(R.id.im_start);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When no scan is running, a tap clears the list and starts over. During a scan it
                // toggles ScanVoiceService between pause and resume and swaps the icon to match.
                if (!scanning) {
                    startScan();
                } else {
                    if ("".equals(statusText.getText().toString())) {
                        ScanVoiceService.resume();
                        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
                        statusText.setText("");
                    } else {
                        ScanVoiceService.pause();
                        statusText.setText("");
                        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                    }
                }
            }
        });
        GridView gridView = findViewById(R.id.gridView);
        voiceAdapter = new VoiceRecordAdapter(this, voices);
        gridView.setAdapter(voiceAdapter);
        // Updates the tapped cell's check mark directly instead of notifying the adapter, and
        // keeps selectedCount equal to the number of selected items.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (voices.get(position).isSelected()) {
                    voices.get(position).setSelected(false);
                    selectedCount--;
                    view.findViewById(R.id.im_select).setVisibility(View.GONE);
                } else {
                    voices.get(position).setSelected(true);
                    selectedCount++;
                    view.findViewById(R.id.im_select).setVisibility(View.VISIBLE);
                }
                recoverButton.setText(selectedCount > 0 ? "" + selectedCount + "" : "");
            }
        });
        // Returning true consumes the long press, so the plain item click does not fire as well
        // and leave the item's selection unchanged.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.logInfo("long click = " + position);
                LogUtil.logInfo("getPath = " + voices.get(position).getPath());

                // With vipType equal to 1 the pay screen opens with sta_type 5003 instead of
                // playing the file; the same check guards recover and the recovered-list button.
                if (AppConfig.vipType == 1)
                {
                    Intent intent_pay = new Intent(ShowVoiceActivity.this, PayActivity.class);
                    intent_pay.putExtra("sta_type", 5003);
                    startActivity(intent_pay);
                } else {
                    // Kept in a field so the stop button and onDestroy can stop it; a later long
                    // press replaces the reference.
                    fileTask = new FileTask(new FileTask.PlayListener() {
                        @Override
                        public void onStop() {
                            LogUtil.logInfo("onStop");
                        }

                        @Override
                        public void onStart(int size) {
                            LogUtil.logInfo("onStart = " + size);
                            int tickCount = size / 100 + 1;
                            showRecoverProgress(tickCount);
                        }
                    });
                    fileTask.execute(voices.get(position).getPath());
                }
                return true;
            }
        });
        recoverButton = findViewById(R.id.tv_recover);
        // Copies the converted file of each selected item into external storage and then opens the
        // recovered list.
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.vipType == 1)
                {
                    Intent intent_pay = new Intent(ShowVoiceActivity.this, PayActivity.class);
                    intent_pay.putExtra("sta_type", 5003);
                    startActivity(intent_pay);
                } else {
                    SyncLogger.syncLog(5001);
                    String path = Environment.getExternalStorageDirectory() + "";
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The mask is shown before the selection check and hidden again in the else
                    // branch when nothing is selected.
                    maskLayout.setVisibility(View.VISIBLE);
                    boolean selected = false;
                    for (FileItem item : voices) {
                        if (item.isSelected()) {
                            selected = true;
                            break;
                        }
                    }
                    if (selected) {
                        // temp is a new list holding the same FileItem objects. The thread
                        // therefore walks a list the UI cannot reshape, while clearing an item's
                        // selected flag still changes the grid's items.
                        final List<FileItem> temp = new ArrayList<>();
                        temp.addAll(voices);
                        new Thread() {
                            @Override
                            public void run() {
                                recoverPercent = 0;
                                int count = 0;
                                for (FileItem item : temp) {
                                    if (item.isSelected()) {
                                        Func.copyFile(FileTask.getConvertedPath(item.getPath()), path + Func.buildFileNameWithExtension(item).replace("", ""));
                                        item.setSelected(false);
                                        count++;
                                        float a = count * 100;
                                        // percentage cut down to two decimals
                                        float p = (int) (a / selectedCount * 100) / 100.0F;
                                        if (p > 100) {
                                            p = 100;
                                        }
                                        // Posting only when the value rises keeps the Handler
                                        // queue from filling with duplicate text updates.
                                        if (p > recoverPercent) {
                                            recoverPercent = p;
                                            handler.postDelayed(recoverProgressRunnable, 10);
                                        }
                                    }
                                }
                                // Forced to 100 after the loop so the last text reads 100% even if
                                // the truncated steps never reached it.
                                recoverPercent = 100;
                                handler.postDelayed(recoverProgressRunnable, 10);
                                handler.postDelayed(recoverDoneRunnable, 100);
                            }
                        }.start();
                    } else {
                        maskLayout.setVisibility(View.GONE);
                        Toast.makeText(ShowVoiceActivity.this, "请选择要恢复的语音", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Opens RecoverVoiceActivity, or the pay screen when vipType equals 1, without touching
        // the selection.
        TextView recoveredButton = findViewById(R.id.tv_recovered);
        recoveredButton.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.gray_button2));
        recoveredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (AppConfig.vipType == 1)
                {
                    intent = new Intent(ShowVoiceActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 5003);
                } else {
                    SyncLogger.syncLog(5002);
                    intent = new Intent(ShowVoiceActivity.this, RecoverVoiceActivity.class);
                }
                startActivity(intent);
            }
        });
        playLayout = findViewById(R.id.ll_play);
        playLayout.setBackgroundDrawable(new RoundedGradientDrawable(this, 15, R.color.white));
        recoverProgressBar = findViewById(R.id.voice_progress_bar);
        // ProgressBar ignores setIndeterminate(false) while its private mOnlyIndeterminate field
        // is true, so the field is cleared first by reflection.
        ReflectionHelper.setFieldValue(recoverProgressBar, "mOnlyIndeterminate", new Boolean(false));
        recoverProgressBar.setIndeterminate(false);
        float roundPx = DensityUtil.dp2px(8.0F);
        // Eight values give x and y radii for each of the four corners, all 8 dp.
        float[] outerR = new float[]{roundPx, roundPx, roundPx, roundPx, roundPx, roundPx, roundPx, roundPx};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.blue_word));
        // Clipping from the left edge makes the progress level reveal the blue fill left to right
        // over the grey background.
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        recoverProgressBar.setProgressDrawable(clipDrawable);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(getResources().getColor(R.color.gray_bk));
        recoverProgressBar.setBackgroundDrawable(drawable);
        recoverProgressBar.setIndeterminateDrawable(getResources().getDrawable(
                android.R.drawable.progress_indeterminate_horizontal));
        recoverProgressBar.setMax(100);
        recoverProgressBar.setProgress(0);
        TextView stop = findViewById(R.id.tv_stop);
        // Hides the panel and stops the running FileTask; hiding zeroes the tick state, so any
        // pending progressRunnable ends its chain.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideRecoverProgress();
                if (fileTask != null) {
                    fileTask.stop();
                }
            }
        });
        TextView deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.red_word2));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A delete needs at least one selected item and is refused while a scan is active
                // with a non-empty status text; only then does the confirmation dialog appear.
                if (selectedCount == 0) {
                    Toast.makeText(ShowVoiceActivity.this, "请选择要删除的语音", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (scanning && !"".equals(statusText.getText().toString())) {
                    Toast.makeText(ShowVoiceActivity.this, "请等待扫描完成", Toast.LENGTH_SHORT).show();
                    return;
                }
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ShowVoiceActivity.this);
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
                        // Any vipType other than 3 goes to the pay screen with sta_type 9003; only
                        // 3 performs the delete.
                        if (AppConfig.vipType != 3) {
                            Intent intent_pay = new Intent(ShowVoiceActivity.this, PayActivity.class);
                            intent_pay.putExtra("sta_type", 9003);
                            startActivity(intent_pay);
                        } else {
                            dialog.dismiss();
                            maskLayout.setVisibility(View.VISIBLE);
                            // A copy of voices, so the thread can remove entries as it goes
                            // without resizing the list the adapter reads.
                            final List<FileItem> deleteList = new ArrayList<>(voices);
                            new Thread() {
                                @Override
                                public void run() {
                                    recoverPercent = 0;
                                    int count = 0;
                                    for (int i = 0; i < deleteList.size(); i++) {
                                        if (deleteList.get(i).isSelected()) {
                                            File file = new File(deleteList.get(i).getPath());
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            // Removing at i and then stepping i back keeps the
                                            // next element from being skipped. Example: with
                                            // selected items at 2 and 3, removing index 2 moves
                                            // the old item 3 down to 2, which is checked next.
                                            final FileItem deleted = deleteList.remove(i);
                                            // The grid's own list changes only on the main thread;
                                            // this matches each removal with a
                                            // notifyDataSetChanged there.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    voices.remove(deleted);
                                                    voiceAdapter.notifyDataSetChanged();
                                                }
                                            });
                                            i--;
                                            count++;
                                            // Skips the percentage when selectedCount is zero, so
                                            // the step never divides by zero; otherwise the math
                                            // matches the copy thread.
                                            if (selectedCount > 0) {
                                                float a = count * 100;
                                                float p = (int) (a / selectedCount * 100) / 100.0F;
                                                if (p > 100) {
                                                    p = 100;
                                                }
                                                if (p > recoverPercent) {
                                                    recoverPercent = p;
                                                    handler.postDelayed(deleteProgressRunnable, 10);
                                                }
                                            }
                                        }
                                    }
                                    recoverPercent = 100;
                                    handler.postDelayed(deleteProgressRunnable, 10);
                                    handler.postDelayed(deleteFinishRunnable, 10);
                                }
                            }.start();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Does not remove progressRunnable; zeroing progressTick and progressTarget is enough to make
     * its next run end the chain.
     */
    private void hideRecoverProgress() {
        if (playLayout != null) {
            playLayout.setVisibility(View.GONE);
        }
        if (maskLayout != null) {
            maskLayout.setVisibility(View.GONE);
        }
        progressTick = 0;
        progressTarget = 0;
    }

    /**
     * Resets list, counters and bars, arms the scan ticker, then starts the service with a fresh
     * scanId. Any events still arriving from an earlier scan no longer match and are dropped.
     */
    private void startScan() {
        scanning = true;
        voices.clear();
        voiceAdapter.notifyDataSetChanged();
        voiceCount = 0;
        maxCount = 100;
        scanProgressBar.setMax(maxCount);
        scanProgressBar.setProgress(voiceCount);
        statusText.setText("");
        extraProgress = 0;
        handler.postDelayed(scanProgressRunnable, 500);

        scanPercentText.setText("0%");
        scanMaskLayout.setVisibility(View.VISIBLE);
        startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
        scanId = Func.randomInt(1, 10000000);
        Intent intent = new Intent(this, ScanVoiceService.class);
        intent.putExtra("service_id", scanId);
        startService(intent);
        operationText.setText("");
        selectedCount = 0;
        recoverButton.setText("");
    }

    /**
     * The back arrow shows the tip dialog the first time, while the first_voice_tip flag is still
     * true, and clears the flag; afterwards it finishes straight away.
     */
    private void initTitleViews() {
        titleText = findViewById(R.id.tv_title);
        titleText.setText("");
        operationText = findViewById(R.id.tv_operation);
        operationText.setText("");
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SettingsPrefs.getBoolean(ShowVoiceActivity.this, "first_voice_tip", true)) {
                    tipDialog.show();
                    SettingsPrefs.putBoolean(ShowVoiceActivity.this, "first_voice_tip", false);
                } else {
                    finish();
                }
            }
        });
        operationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is rebuilt from zero: selecting all sets it to the list size, and
                // clearing leaves it at zero.
                selectedCount = 0;
                if (!allSelected) {
                    allSelected = true;
                    operationText.setText("");
                    for (FileItem item : voices) {
                        item.setSelected(true);
                        selectedCount++;
                    }
                } else {
                    allSelected = false;
                    operationText.setText("");
                    for (FileItem item : voices) {
                        item.setSelected(false);
                    }
                }
                recoverButton.setText(selectedCount > 0 ? "" + selectedCount + "" : "");
                voiceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Same rounded, left-clipped style as the playback bar, with a 7 dp radius and yellow colours;
     * the max is maxCount, which is 100 at this point.
     */
    private void initScanProgressBar() {
        scanProgressBar = findViewById(R.id.progressBar);
        ReflectionHelper.setFieldValue(scanProgressBar, "mOnlyIndeterminate", new Boolean(false));
        scanProgressBar.setIndeterminate(false);
        float roundPx = DensityUtil.dp2px(7.0F);
        float[] outerR = new float[] { roundPx, roundPx, roundPx, roundPx, roundPx, roundPx, roundPx, roundPx };
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.yellow_word));
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        scanProgressBar.setProgressDrawable(clipDrawable);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(getResources().getColor(R.color.yellow_bk));
        scanProgressBar.setBackgroundDrawable(drawable);
        scanProgressBar.setIndeterminateDrawable(getResources().getDrawable(
                android.R.drawable.progress_indeterminate_horizontal));
        scanProgressBar.setMax(maxCount);
        scanProgressBar.setProgress(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_show);
        initViews();
        // The permission check may start the scan at once, so the views must exist by then; the
        // tip dialog is built last and is only needed on back.
        checkStoragePermission(this);
        showTipDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this scan's service, stops playback and drops every pending Runnable, so no queued
        // update reaches views after destruction.
        ScanVoiceService.stop(scanId);
        hideRecoverProgress();
        if (fileTask != null) {
            fileTask.stop();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press ever shows the tip dialog. Later ones need two presses within 2000
        // ms to close. The event is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //连续按两次退出
            if (SettingsPrefs.getBoolean(ShowVoiceActivity.this, "first_voice_tip", true)) {
                tipDialog.show();
                SettingsPrefs.putBoolean(ShowVoiceActivity.this, "first_voice_tip", false);
            } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(getApplicationContext(), "再次点击关闭页面", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private FileTask fileTask;

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        if (event.serviceId != scanId) {
            return;
        }
        switch (event.type) {
            // a voice file was found
            case 107:
                voices.add((FileItem) event.data);
                voiceCount++;
                // The bar only moves while voiceCount plus extraProgress stays below 96% of
                // maxCount, below 96 while maxCount is 100; past that it holds until the finish
                // event fills it.
                if (voiceCount + extraProgress < maxCount * 96 / 100) {
                    int progress = voiceCount + extraProgress;
                    if (progress > maxCount) {
                        progress = maxCount;
                    }
                    scanProgressBar.setProgress(progress);
                    scanPercentText.setText(progress * 100 / maxCount + "%");
                }
                // The grid is refreshed at the 20th item so a first batch appears early; the rest
                // appear on the finish event or in onResume.
                if (voiceCount == 20) {
                    voiceAdapter.notifyDataSetChanged();
                }
                titleText.setText("" + voiceCount + "");
                break;
            // the scan has finished
            case 207:
                LogUtil.logInfo("voice scan finish");
                titleText.setText("" + voiceCount + "");
                // Setting the max to the final count, then progress to that same value, shows a
                // full bar.
                maxCount = voiceCount;
                // Sorts by getTime descending: a larger time comes first.
                Collections.sort(voices, new Comparator<FileItem>() {
                    public int compareByTime(FileItem o1, FileItem o2) {
                        int time1 = o1.getTime();
                        int time2 = o2.getTime();
                        return time2 - time1;
                    }

                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        return compareByTime(o1, o2);
                    }
                });
                scanning = false;
                scanProgressBar.setMax(maxCount);
                scanProgressBar.setProgress(maxCount);
                statusText.setText("");
                scanPercentText.setText("100%");
                maskLayout.setVisibility(View.GONE);
                scanMaskLayout.setVisibility(View.GONE);
                voiceAdapter.notifyDataSetChanged();
                startButton.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scan starts only when the result list is non-empty and no entry is denied; a denial
        // or a dismissed prompt just shows a toast.
        if (requestCode == 1002) {
            if (grantResults.length != 0) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        LogUtil.logError("用户拒绝了某些权限");
                        Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startScan();
                LogUtil.logError("所需的权限均正常获取");
            } else {
                LogUtil.logError("用户取消了权限弹窗");
                Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Hides any leftover mask and refreshes the grid when the screen returns, for example from
        // RecoverVoiceActivity opened after a copy.
        super.onResume();
        maskLayout.setVisibility(View.GONE);
        voiceAdapter.notifyDataSetChanged();
    }
}
