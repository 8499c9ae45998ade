/*
 * Shows documents found by a background scan in a grid, and lets the user select some to copy into
 * a folder on external storage or to delete. onCreate builds the views and asks for write
 * permission, and the scan starts once permission is held, either directly or from
 * onRequestPermissionsResult. startScan launches ScanDocService and a timed progress tick, and
 * onMessageEvent, an EventBus subscriber on the main thread, adds each reported item and handles
 * the finish event. Selection lives in each FileItem's flag plus the shared selectedCount, which
 * grid clicks, select-all and the workers all change. Copy and delete run on plain threads and
 * report back by posting the progress and end runnables to the shared handler.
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
import com.weldeza.wechat.app.adapter.DocGridAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanDocService;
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

//显示扫描到的文档，用户可以重新扫描。可以选择文档恢复到可见的本地目录中
public class ShowFileActivity extends BaseActivity {
    /**
     * Items received from the scan so far; it feeds the progress bar together with extraProgress,
     * and deleteEndTask reduces it by the number deleted.
     */
    private int scannedCount = 0;
    /**
     * Progress-bar maximum: reset to 100 for each scan, then set to the final item count when the
     * scan finishes, so the bar ends full.
     */
    private int totalCount = 100;
    /**
     * Backing list of the grid adapter; the copy and delete workers iterate snapshots of it, and
     * delete removals are posted back so this list changes on the main thread.
     */
    private List<FileItem> fileItems = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView titleText, operationText, recoverButton, recoveredText;
    private RelativeLayout scanMaskLayout, maskLayout;
    /**
     * True from startScan until the finish event; decides whether the start icon begins a new scan
     * or pauses and resumes, and what a long click returns.
     */
    private boolean scanning;
    /**
     * Number of items whose selected flag is set; kept in step by item clicks and select-all, and
     * used as the divisor for copy and delete progress.
     */
    private int selectedCount = 0;
    /**
     * Percentage shared by both workers and the progress runnables, which read it when they run,
     * so the label shows the latest value.
     */
    private float copyProgress = 0;
    private TextView maskText, percentText, statusText;
    private DocGridAdapter adapter;
    /**
     * Extra steps added by the progress tick on top of scannedCount, so the bar moves even when no
     * items arrive.
     */
    private int extraProgress = 0;
    private ImageView startImage;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * from a worker runs on the main thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Built in onCreate but not shown there; the back icon and back key show it on the first back
     * press only.
     */
    Dialog tipDialog;
    Runnable deleteProgressTask = new Runnable() {
        public void run() {
            maskText.setText("正在删除文件..." + copyProgress + "%");
        }
    };
    /**
     * Runs after every selected item has been removed; it subtracts selectedCount from
     * scannedCount before resetting it, so this order must hold for the title count to stay
     * correct.
     */
    Runnable deleteEndTask = new Runnable() {
        public void run() {
            LogUtil.logError("delete end");
            maskLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            scannedCount = scannedCount - selectedCount;
            selectedCount = 0;
            titleText.setText("" + scannedCount + "");
            recoverButton.setText("");
            operationText.setText("");
        }
    };
    Runnable recoverProgressTask = new Runnable() {
        public void run() {
            maskText.setText("正在恢复文件..." + copyProgress + "%");
        }
    };
    /**
     * Closes the copy mask, clears selection state and opens RecoverFileActivity to show the
     * copied files.
     */
    Runnable recoverEndTask = new Runnable() {
        public void run() {
            operationText.setText("");
            selectedCount = 0;
            recoverButton.setText("");
            maskLayout.setVisibility(View.GONE);
            Intent intent = new Intent(ShowFileActivity.this, RecoverFileActivity.class);
            startActivity(intent);
        }
    };

    //这里有一个假进度，扫描时按递增的间隔推进进度条
    Runnable scanProgressTask = new Runnable() {
        // Each tick adds one to extraProgress and schedules itself after extraProgress times 200
        // ms, so the gaps grow: 200, 400, 600 ms. With 10 items found and totalCount 100, the
        // first tick shows 11%. The chain stops once the sum reaches totalCount minus one, or when
        // the status-label check fails, and only startScan posts it again.
        public void run() {
            if (!"".equals(statusText.getText().toString())) {
                extraProgress++;
                if ((scannedCount + extraProgress) < (totalCount - 1)) {
                    int p = scannedCount + extraProgress;
                    if (p > totalCount) {
                        p = totalCount;
                    }
                    progressBar.setProgress(p);
                    // Integer percentage of totalCount, for example 37 * 100 / 100 gives 37%.
                    percentText.setText((p * 100) / totalCount + "%");
                    handler.postDelayed(this, extraProgress * 200);
                }
            }
        }
    };
    /**
     * Toggle state for the select-all title action.
     */
    private boolean allSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_show);
        // Views and the adapter must exist first, because checkStoragePermission may call
        // startScan at once, and startScan uses them.
        initViews();
        checkStoragePermission(this);
        showTipDialog(this);
    }

    /**
     * Starts the scan at once if write permission is held; otherwise it asks with request code
     * 1002, and onRequestPermissionsResult starts the scan when that request is granted.
     */
    private void checkStoragePermission(Activity activity) {
        int write = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (write != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1002);
        } else {
            startScan();
            LogUtil.logError("checkStorePermission: 已经授权！");
        }
    }


    /**
     * Builds the leave-confirmation dialog: cancel closes it and finishes the activity, confirm
     * only closes it so the user stays, and a touch outside also closes it.
     */
    private void showTipDialog(Context context) {
        tipDialog = new Dialog(context, R.style.MyDialogStyle);
        tipDialog.setContentView(R.layout.dialog_tip);

        TextView tvMsg = tipDialog.findViewById(R.id.tv_content);
        tvMsg.setText("是否放弃恢复，下次恢复需要重新扫描");
        TextView cancel = tipDialog.findViewById(R.id.tv_cancel);
        TextView confirm = tipDialog.findViewById(R.id.tv_confirm);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
                finish();
            }
        });
        cancel.setText("");

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
            }
        });
        confirm.setText("");

        tipDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Resets the list, counters and progress bar, then starts ScanDocService with two directories
     * under the external storage root, passed as the path and path2 extras, and clears the
     * selection shown in the title bar.
     */
    private void startScan() {
        LogUtil.logInfo("scanDoc");
        scanning = true;
        fileItems.clear();
        adapter.notifyDataSetChanged();

        scannedCount = 0;
        totalCount = 100;
        progressBar.setMax(totalCount);
        progressBar.setProgress(scannedCount);
        statusText.setText("");
        extraProgress = 0;
        // The first fake-progress tick comes half a second after the scan starts.
        handler.postDelayed(scanProgressTask, 500);
        percentText.setText("0%");
        scanMaskLayout.setVisibility(View.VISIBLE);
        startImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
        Intent intent = new Intent(ShowFileActivity.this, ScanDocService.class);
        intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg");
        intent.putExtra("path2", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm");
        startService(intent);

        operationText.setText("");
        selectedCount = 0;
        recoverButton.setText("");
    }


    private void initViews() {
        initTitleBar();
        initProgressBar();
        scanMaskLayout = findViewById(R.id.rl_scan_mask);
        percentText = findViewById(R.id.tv_percent);
        maskLayout = findViewById(R.id.rl_mask);
        maskText = findViewById(R.id.tv_mask);
        statusText = findViewById(R.id.tv_status);
        startImage = findViewById(R.id.im_start);
        startImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before a scan, or after one, this starts a new scan; during a scan, the status
                // label's text and the icon serve as the state for the static pause and resume
                // calls on ScanDocService.
                if (!scanning) {
                    startScan();
                } else {
                    if ("".equals(statusText.getText().toString())) {
                        ScanDocService.resumeScan();
                        statusText.setText("");
                        startImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
                    } else {
                        ScanDocService.pauseScan();
                        statusText.setText("");
                        startImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                    }
                }
            }
        });

        GridView gridView = findViewById(R.id.gridView);
        adapter = new DocGridAdapter(this, fileItems, false);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the item's flag and its check overlay straight on the clicked view
                // without notifying the adapter, and keeps selectedCount in step.
                if (fileItems.get(position).isSelected()) {
                    fileItems.get(position).setSelected(false);
                    selectedCount--;
                    view.findViewById(R.id.im_select).setVisibility(View.GONE);
                } else {
                    fileItems.get(position).setSelected(true);
                    selectedCount++;
                    view.findViewById(R.id.im_select).setVisibility(View.VISIBLE);
                }
                if (selectedCount > 0) {
                    recoverButton.setText("" + selectedCount + "");
                } else {
                    recoverButton.setText("");
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.logInfo("long click = " + position);
                // Once scanning has finished, returning true consumes the long press, so no item
                // click follows it.
                return !scanning;
            }
        });

        recoverButton = findViewById(R.id.tv_recover);
        recoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A vipType of 1 is sent to PayActivity instead of copying.
                if (AppConfig.vipType == 1) {
                    Intent intent = new Intent(ShowFileActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 6003);
                    startActivity(intent);
                    return;
                }
                SyncLogger.syncLog(6001);

                // The path ends with a separator, so an item's name is appended directly to build
                // each destination.
                final String recoverPath = Environment.getExternalStorageDirectory()
                        + "/数据恢复管家/微信文档恢复/";

                File destinationFile = new File(recoverPath);
                if (!destinationFile.exists()) {
                    destinationFile.mkdirs();
                }

                //如果没有选择的文件
                maskLayout.setVisibility(View.VISIBLE);
                // The mask is shown before this check and hidden again below if nothing is
                // selected.
                boolean hasSelectedFile = false;
                for (FileItem item : fileItems) {
                    if (item.isSelected()) {
                        hasSelectedFile = true;
                        break;
                    }
                }
                if (hasSelectedFile) {
                    // Snapshot of the list, so the worker's loop is not affected by changes to
                    // fileItems; the items are shared, so clearing their flags also clears the
                    // selection in the grid.
                    final List<FileItem> copyList = new ArrayList<>();
                    copyList.addAll(fileItems);
                    Thread recoverThread = new Thread() {
                        public void run() {
                            LogUtil.logInfo("copy start");
                            copyProgress = 0;
                            int count = 0;
                            for (FileItem item : copyList) {
                                if (item.isSelected()) {
                                    Func.copyFile(item.getPath(), recoverPath + item.getName());
                                    item.setSelected(false);
                                    count++;
                                    // Gives a percentage with two decimals: for 1 of 3 items, 100
                                    // / 3 * 100 is 3333.33, truncated to 3333, then divided by 100
                                    // gives 33.33.
                                    float p = (int) ((float) count * 100 / selectedCount * 100);
                                    p = p / 100;
                                    if (p > 100) {
                                        p = 100;
                                    }
                                    // Posts a label update only when the percentage rises, then
                                    // caps it at 100.
                                    if (p > copyProgress) {
                                        copyProgress = p;
                                        handler.postDelayed(recoverProgressTask, 10);
                                    }
                                }
                            }
                            LogUtil.logInfo("copy end");
                            // Forces 100% for the label and opens the result screen 100 ms later,
                            // after the last progress update has run.
                            copyProgress = 100;
                            handler.postDelayed(recoverProgressTask, 10);
                            handler.postDelayed(recoverEndTask, 10 * 10);
                        }
                    };
                    recoverThread.start();
                } else {
                    maskLayout.setVisibility(View.GONE);
                    Toast.makeText(ShowFileActivity.this, "请选择要恢复的文档", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recoveredText = findViewById(R.id.tv_recovered);
        // Opens the list of recovered files, or PayActivity when vipType is 1.
        recoveredText.setBackgroundDrawable(new RoundedGradientDrawable(ShowFileActivity.this, 22, R.color.gray_button2));
        recoveredText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (AppConfig.vipType == 1) {
                    intent = new Intent(ShowFileActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 6003);
                } else {
                    SyncLogger.syncLog(6002);
                    intent = new Intent(ShowFileActivity.this, RecoverFileActivity.class);
                }
                startActivity(intent);
            }
        });

        TextView deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setBackgroundDrawable(new RoundedGradientDrawable(ShowFileActivity.this, 22, R.color.red_word2));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting needs a selection, and it is refused while a scan is running unless the
                // status label's text passes the check.
                if (selectedCount == 0) {
                    Toast.makeText(ShowFileActivity.this, "请选择要删除的文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (scanning && !"".equals(statusText.getText().toString())) {
                    Toast.makeText(ShowFileActivity.this, "请等待扫描完成", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ShowFileActivity.this);
                builder.setTitle("");
                builder.setMessage("是否彻底删除这" + selectedCount + "");
                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a vipType of 3 may delete; any other value opens PayActivity and
                        // stops here.
                        if (AppConfig.vipType != 3) {
                            Intent intent = new Intent(ShowFileActivity.this, PayActivity.class);
                            intent.putExtra("sta_type", 9003);
                            startActivity(intent);
                            return;
                        }

                        dialog.dismiss();
                        // The worker removes from this copy while it walks it; the visible list is
                        // changed only through the posted runnables.
                        final List<FileItem> deleteList = new ArrayList<>(fileItems);
                        Thread deleteThread = new Thread() {
                            public void run() {
                                int count = 0;
                                copyProgress = 0;
                                // The index is moved back after each removal, so the item that
                                // shifts into the same slot is checked next: for [A selected, B
                                // selected, C], removing A leaves i at 0, so B is checked.
                                for (int i = 0; i < deleteList.size(); ) {
                                    if (deleteList.get(i).isSelected()) {
                                        File delFile = new File(deleteList.get(i).getPath());
                                        if (delFile.exists()) {
                                            delFile.delete();
                                        }
                                        final FileItem deleted = deleteList.remove(i);
                                        // Removes the same object from the adapter's list on the
                                        // main thread through List.remove(Object), then refreshes
                                        // the grid.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                fileItems.remove(deleted);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        i--;
                                        count++;
                                        // Guards the division; the percentage uses the same
                                        // two-decimal truncation as the copy worker.
                                        if (selectedCount > 0) {
                                            float p = (int) ((float) count * 100 / selectedCount * 100);
                                            p = p / 100;
                                            if (p > 100) {
                                                p = 100;
                                            }
                                            if (p > copyProgress) {
                                                copyProgress = p;
                                                handler.postDelayed(deleteProgressTask, 10);
                                            }
                                        }
                                    }
                                    i++;
                                }
                                copyProgress = 100;
                                handler.postDelayed(deleteProgressTask, 10);
                                // Both runnables are posted with the same delay, so the handler
                                // runs them in the order posted: the final label, then the
                                // cleanup.
                                handler.postDelayed(deleteEndTask, 10);
                            }
                        };
                        deleteThread.start();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * The back icon shows the tip dialog only while the first_file_tip preference is still unset
     * or true, then clears it; after that, back simply finishes.
     */
    private void initTitleBar() {
        titleText = findViewById(R.id.tv_title);
        titleText.setText("");
        operationText = findViewById(R.id.tv_operation);
        operationText.setText("");

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SettingsPrefs.getBoolean(ShowFileActivity.this, "first_file_tip", true)) {
                    tipDialog.show();
                    SettingsPrefs.putBoolean(ShowFileActivity.this, "first_file_tip", false);
                } else {
                    finish();
                }
            }
        });
        operationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The count is rebuilt from zero: select-all sets every flag and counts each item,
                // while deselect clears every flag and leaves the count at zero.
                selectedCount = 0;
                if (!allSelected) {
                    allSelected = true;
                    operationText.setText("");
                    for (FileItem fileItem : fileItems) {
                        fileItem.setSelected(true);
                        selectedCount++;
                    }
                } else {
                    allSelected = false;
                    operationText.setText("");
                    for (FileItem fileItem : fileItems) {
                        fileItem.setSelected(false);
                    }
                }
                if (selectedCount > 0) {
                    recoverButton.setText("" + selectedCount + "");
                } else {
                    recoverButton.setText("");
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Uses reflection to turn off the bar's indeterminate-only flag so that determinate progress
     * shows. It then builds a rounded 7 dp bar: a ClipDrawable clipped from the left shows the
     * filled part in proportion to progress, over a rounded background of the same shape.
     */
    private void initProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        float cornerRx = DensityUtil.dp2px(7);
        float cornerRy = DensityUtil.dp2px(7);
        // Eight values, an x and a y radius for each of the four corners.
        float[] radiusArray = {cornerRx, cornerRy, cornerRx, cornerRy, cornerRx, cornerRy, cornerRx, cornerRy};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
        shapeDrawable.getPaint().setColor(getResources().getColor(R.color.yellow_word));
        ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clipDrawable);

        ShapeDrawable shapeDrawable2 = new ShapeDrawable(new RoundRectShape(radiusArray, null, null));
        shapeDrawable2.getPaint().setColor(getResources().getColor(R.color.yellow_bk));
        progressBar.setBackgroundDrawable(shapeDrawable2);

        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));

        progressBar.setMax(totalCount);
        progressBar.setProgress(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the service's scan and drops every pending runnable on the handler, so no
        // scheduled tick or progress task runs after the activity is gone.
        ScanDocService.stopScan();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Time of the last back press that showed the close prompt; a second press within 2000 ms
     * finishes the activity.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After the first-time tip, a press at time t shows a toast and is recorded; a press
        // before t+2000 ms finishes the activity, while a later press shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SettingsPrefs.getBoolean(this, "first_file_tip", true)) {
                tipDialog.show();
                SettingsPrefs.putBoolean(ShowFileActivity.this, "first_file_tip", false);
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), "再次点击关闭页面", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                }
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        // Event 108 carries one found FileItem in data, and event 208 ends the scan.
        switch (event.type) {
            case 108://本次扫描到的文件
                FileItem item = (FileItem) event.data;
                fileItems.add(item);
                scannedCount++;
                // Real items move the bar only below 96% of totalCount, 96 of 100 during a scan,
                // so the bar fills only when the finish event arrives.
                if ((scannedCount + extraProgress) < (totalCount * 96 / 100)) {
                    int p = scannedCount + extraProgress;
                    if (p > totalCount) {
                        p = totalCount;
                    }
                    progressBar.setProgress(p);
                    percentText.setText((p * 100) / totalCount + "%");
                }
                // While scanning, the grid is refreshed only when the sixth item arrives; later
                // items appear at the finish refresh or at onResume.
                if (scannedCount == 6) {//刷新一下
                    adapter.notifyDataSetChanged();
                }
                titleText.setText("" + scannedCount + "");
                break;
            case 208:
                LogUtil.logInfo("doc scan finish");
                titleText.setText("" + scannedCount + "");
                // Making the maximum equal to the item count lets the bar show full below.
                totalCount = scannedCount;
                Collections.sort(fileItems, new Comparator<FileItem>() {
                    public int compare(FileItem lhs, FileItem rhs) {
                        return compareBySize(lhs, rhs);
                    }

                    // Sorts by size, largest first, using the difference of the sizes cast to int.
                    private int compareBySize(FileItem lhs, FileItem rhs) {
                        int size2 = (int) rhs.getSize();
                        int size1 = (int) lhs.getSize();
                        return (size2 - size1);
                    }
                });

                scanning = false;
                progressBar.setMax(totalCount);
                progressBar.setProgress(totalCount);
                statusText.setText("");
                percentText.setText("100%");
                maskLayout.setVisibility(View.GONE);
                scanMaskLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                startImage.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                break;
            default:
                break;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1002) {
            if (grantResults.length == 0) {
                LogUtil.logError("用户取消了权限弹窗");
                Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
            } else {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        LogUtil.logError("用户拒绝了某些权限");
                        Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                startScan();
                LogUtil.logError("所需的权限均正常获取");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the operation mask and refreshes the grid whenever the user returns, for example
        // from the pay or recovered-files screens, so flags cleared by the copy worker are shown.
        maskLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }
}
