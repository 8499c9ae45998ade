/*
 * Shows image files found by a background scan in a selectable grid, and lets the user filter,
 * sort, recover (copy out) or delete them. onCreate reads the "type" extra to pick the title and
 * the progress maximum, then builds the views. Once storage permission is granted it selects a
 * default type filter, which starts ScanImageService when fewer than 10 matching items are loaded.
 * The service reports back through EventBus ScanEvent messages tagged with the current serviceId:
 * type 101 adds one FileItem to both the full list and the adapter's display list, and type 201
 * ends the scan, sorts and re-filters. Recovery and deletion run on plain worker threads that
 * share the percent field with main-thread Runnables posted through handler; isPageChanging must
 * be set before opening another screen, because onPause otherwise deletes the backup directory.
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
import android.text.TextUtils;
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.SelectableMediaAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanImageService;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.ReflectionHelper;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.StorageUtil;
import com.weldeza.wechat.app.util.SyncLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowImageActivity extends BaseActivity {
    /**
     * Screen type from the launching Intent's "type" extra, 0 when absent; values 1 to 4 choose
     * the default filter, the permission-callback filter and the progress maximum, and any other
     * value selects no filter at all.
     */
    private int imageType;
    private String title;
    private String subTitle;
    private String cachePath;
    /**
     * Random id given to each scan in startScan; onMessageEvent drops every ScanEvent whose
     * serviceId differs, so results of an earlier scan never reach the lists, and onDestroy stops
     * the service using this id.
     */
    private int serviceId;

    private TextView tvTitle;
    private TextView tvOperation;
    private ProgressBar progressBar;
    private LinearLayout llProgress;
    private TextView tvStatus;
    private ImageView ivStart;
    private LinearLayout llOp;
    private RelativeLayout maskLayout;
    private TextView tvPercent;
    /**
     * Number of items marked selected, kept by hand in the click handlers rather than recomputed;
     * the recover and delete workers divide by it for percent, so it must hold the right value
     * when a run starts.
     */
    private int selectedCount = 0;
    /**
     * Full list of scan results, passed to the adapter's constructor; the adapter's display list
     * is the filtered view, and onMessageEvent appends each new item to both.
     */
    private List<FileItem> images = new ArrayList<>();
    private TextView tvRecover;
    private LinearLayout llTypeList;
    private ImageView imSelectedType;
    private SelectableMediaAdapter imageAdapter;
    /**
     * True from startScan until the 201 completion event; deletion is refused while it is set, and
     * it is forwarded to the detail screen as is_scan.
     */
    private boolean isScanning;
    Dialog tipDialog; // 第一次点击弹出提示对话框


    /**
     * Set by the recover click before its worker starts and read by recoverDoneTask to choose
     * between opening the recovered list and showing a toast.
     */
    boolean hasSelected = false;
    /**
     * Built during construction on the main thread, so Runnables posted from worker threads run on
     * the UI thread; onDestroy clears all of its pending posts.
     */
    private Handler handler = new Handler();
    /**
     * Progress value written by the recover and delete workers and shown by the progress
     * Runnables; within one run it only rises, since each worker posts only when the new value is
     * larger.
     */
    private float percent = 0;

    /**
     * When write access is missing this requests it with code 1002 and returns, so the default
     * filter and the first scan start later from onRequestPermissionsResult; when already granted
     * the default filter is applied at once.
     */
    private void checkStoragePermission(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            return;
        }
        applyDefaultFilter();
    }

    // 第一次点击弹出提示对话框
    private void showTipDialog(Context context) {
        // Builds the dialog once; it is shown later only by the back arrow or back key, the first
        // time, guarded by the first_image_tip preference. Cancel dismisses and finishes the
        // activity, while confirm only dismisses and keeps the user on the page.
        tipDialog = new Dialog(context, R.style.MyDialogStyle);
        tipDialog.setContentView(R.layout.dialog_tip);
        TextView tvContent = tipDialog.findViewById(R.id.tv_content);
        tvContent.setText("是否放弃恢复，下次恢复需要重新扫描");
        TextView tvCancel = tipDialog.findViewById(R.id.tv_cancel);
        TextView tvConfirm = tipDialog.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                finish();
            }
        });
        tvCancel.setText("");
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        tvConfirm.setText("");
        // Touching outside cancels the dialog, which acts like confirm: the page stays open.
        tipDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Applies the type filter picked from the dropdown. It moves the check mark, closes the list,
     * asks the adapter to filter its display list by the mask bit, and starts a rescan when fewer
     * than 10 items match. The selection is cleared on every call because the visible set has
     * changed.
     */
    private void selectFilter(ImageView view, byte type) {
        TextView tvType = findViewById(R.id.tv_type);
        final ImageView arrowView = findViewById(R.id.im_arr_type);
        if (imSelectedType != null) {
            imSelectedType.setImageDrawable(getResources().getDrawable(R.mipmap.list_unselect));
        }
        imSelectedType = view;
        imSelectedType.setImageDrawable(getResources().getDrawable(R.mipmap.list_select));
        tvType.setText(title);
        llTypeList.setVisibility(View.GONE);
        arrowView.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_on));
        // imageCount takes the value filterByMask returns and is shown in the title further down.
        imageCount = imageAdapter.filterByMask(type);

        // allScanned becomes true only after a scan started with filterType 1 completes, so until
        // then the all-types view is rebuilt from empty lists instead of from partial results, and
        // the count of 0 forces the scan below.
        if (!allScanned && type == 1) {
            imageCount = 0;
            images.clear();
            imageAdapter.getDisplayList().clear();
            imageAdapter.notifyDataSetChanged();
        }

        // 如果当前类型加载的文件数量少于10个，则重新启动扫描
        if (imageCount < 10) {
            int toScanType;
            // Mask 4 maps to scan type 1, 8 to 2, 2 to 3, anything else to 4. Example: choosing
            // the mask 8 row with 3 loaded matches gives toScanType 2, which startScan turns into
            // a scan of the two roots in its second case.
            switch (type) {
                case 4: {
                    toScanType = 1;
                    break;
                }
                case 8: {
                    toScanType = 2;
                    break;
                }
                case 2: {
                    toScanType = 3;
                    break;
                }
                default: {
                    toScanType = 4;
                    break;
                }
            }
            // Remembered so the 201 completion event can reapply this mask to the freshly scanned
            // items.
            filterType = type;
            startScan(toScanType);
        }
        tvTitle.setText(title + "(" + imageCount + "");
        allSelected = false;
        tvOperation.setText("");
        // Clears selection on the full list, not just the display list, so items hidden by the new
        // filter do not stay selected.
        for (FileItem item : images) {
            item.setSelected(false);
        }
        selectedCount = 0;
        tvRecover.setText("");
    }

    /**
     * Shows the progress row and resets imageCount and the bar, then launches ScanImageService
     * with the root paths for the scan type and a fresh serviceId. Scan type 1 passes five paths,
     * type 2 passes two, types 3 and 4 pass only the storage root, and any other value passes
     * none. images is not cleared here; only selectFilter's mask-1 branch does that.
     */
    private void startScan(int scanType) {
        llProgress.setVisibility(View.VISIBLE);
        llOp.setVisibility(View.GONE);
        isScanning = true;

        // 恢复照片扫描
        imageCount = 0;
        progressBar.setProgress(imageCount);
        tvStatus.setText("");
        ivStart.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
        // A new id on every call makes events still arriving from a previous service run fail the
        // id check in onMessageEvent.
        serviceId = Func.randomInt(1, 10000000);
        Intent intent = new Intent(this, ScanImageService.class);

        switch (scanType) {
            case 1: {
                intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MicroMsg");
                intent.putExtra("path2", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mm");
                intent.putExtra("path3", Environment.getExternalStorageDirectory().getAbsolutePath() + "");
                intent.putExtra("path4", Environment.getExternalStorageDirectory().getAbsolutePath() + "/数据恢复管家/apps");
                intent.putExtra("path5", Environment.getExternalStorageDirectory().getAbsolutePath() + "/数据恢复管家/com.tencent.mm");
                break;
            }
            case 2: {
                intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/tencent/MobileQQ");
                intent.putExtra("path2", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.tencent.mobileqq");
                break;
            }
            case 3:
            case 4: {
                intent.putExtra("path", Environment.getExternalStorageDirectory().getAbsolutePath());
                break;
            }

            default: {
                break;
            }
        }

        // 需要将恢复的图片加入缓存
        intent.putExtra("isNeedCache", true);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("scan_type", scanType);
        // The only stop call in this class is in onDestroy, and it uses the latest serviceId.
        startService(intent);

        tvOperation.setText("");
        selectedCount = 0;
        tvRecover.setText("");
    }

    /**
     * Wires every view on the screen. It must run after onCreate has set imageType, title and
     * maxCount, which initTitleBar and initProgressBar read, and before checkStoragePermission,
     * which needs imageAdapter and the type list views.
     */
    private void initViews() {
        initTitleBar();
        initProgressBar();

        llProgress = findViewById(R.id.ll_progress);
        llOp = findViewById(R.id.ll_op);

        llTypeList = findViewById(R.id.ll_type_list);


        final ImageView arrowView = findViewById(R.id.im_arr_type);

        LinearLayout llType = findViewById(R.id.ll_type);
        llType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type list works as a dropdown, and the arrow icon mirrors whether it is
                // open.
                if (llTypeList.getVisibility() == View.VISIBLE) {
                    llTypeList.setVisibility(View.GONE);
                    arrowView.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_on));
                } else {
                    llTypeList.setVisibility(View.VISIBLE);
                    arrowView.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_on));
                }
            }
        });
        TextView tvType = findViewById(R.id.tv_type);

        tvType.setText(title);
        // The all-types row starts as the checked one so the first selectFilter call has a
        // previous check mark to clear.
        imSelectedType = findViewById(R.id.im_all);

        RelativeLayout rlAll = findViewById(R.id.rl_all);
        // Each of the four type rows passes its own check image and mask bit: 1 for all, and 2, 4
        // or 8 for the other categories, matching the bits onMessageEvent sets on items.
        rlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title = "";
                selectFilter((ImageView) findViewById(R.id.im_all), (byte) 1);
            }
        });

        RelativeLayout rlAblum = findViewById(R.id.rl_xc);
        rlAblum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title = "";
                selectFilter((ImageView) findViewById(R.id.im_xc), (byte) 2);
            }
        });


        RelativeLayout rlWx = findViewById(R.id.rl_wx);
        rlWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title = "";
                selectFilter((ImageView) findViewById(R.id.im_wx), (byte) 4);
            }
        });

        RelativeLayout rlQQ = findViewById(R.id.rl_qq);
        rlQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title = "";
                selectFilter((ImageView) findViewById(R.id.im_qq), (byte) 8);
            }
        });

        final ImageView imTimeUp = findViewById(R.id.im_time_up);
        final ImageView imTimeDown = findViewById(R.id.im_time_down);
        final ImageView imSizeUp = findViewById(R.id.im_size_up);
        final ImageView imSizeDown = findViewById(R.id.im_size_down);

        LinearLayout llTime = findViewById(R.id.ll_time);
        llTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing time while it is already the active key flips its direction; pressing
                // it after the size sort keeps the last time direction and only switches keys.
                // Example: newest first, then two presses give oldest first and then newest first
                // again. The size arrows are turned off because only one key is active.
                if (lastSortByTime) {
                    timeNewestFirst = !timeNewestFirst;
                }
                lastSortByTime = true;

                if (timeNewestFirst) {
                    imTimeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_off));
                    imTimeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_on));
                } else {
                    imTimeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_on));
                    imTimeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_off));
                }

                imageAdapter.sortByTime(timeNewestFirst);
                imSizeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_off));
                imSizeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_off));
            }
        });

        LinearLayout llSize = findViewById(R.id.ll_size);
        llSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule for size: the direction flips only if size was already the active key,
                // and the time arrows are turned off afterwards.
                if (!lastSortByTime) {
                    sizeLargestFirst = !sizeLargestFirst;
                }
                lastSortByTime = false;

                if (sizeLargestFirst) {
                    imSizeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_off));
                    imSizeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_on));
                } else {
                    imSizeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_on));
                    imSizeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_off));
                }

                imageAdapter.sortBySize(sizeLargestFirst);
                imTimeUp.setImageDrawable(getResources().getDrawable(R.mipmap.arr_up_off));
                imTimeDown.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_off));
            }
        });

        maskLayout = findViewById(R.id.rl_mask);
        tvPercent = findViewById(R.id.tv_recover_percent);

        tvStatus = findViewById(R.id.tv_status);
        ivStart = findViewById(R.id.im_start);
        ivStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause and resume are static calls on ScanImageService, chosen by the status text
                // that each branch rewrites; the detail screen gets the same text test as
                // is_pause.
                if ("".equals(tvStatus.getText().toString())) {
                    ScanImageService.resume();
                    tvStatus.setText("");
                    ivStart.setImageDrawable(getResources().getDrawable(R.mipmap.image_pause));
                } else {
                    ScanImageService.pause();
                    tvStatus.setText("");
                    ivStart.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                    // Refreshing on pause shows items appended since the last periodic refresh in
                    // onMessageEvent.
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });

        final GridView gridView = findViewById(R.id.gridView);

        imageAdapter = new SelectableMediaAdapter(this, images);
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                llTypeList.setVisibility(View.GONE);
                arrowView.setImageDrawable(getResources().getDrawable(R.mipmap.arr_down_on));

                List<FileItem> imageList = imageAdapter.getDisplayList();
                if (imageList.get(position).isSelected()) {
                    imageList.get(position).setSelected(false);
                    selectedCount--;
                    v.findViewById(R.id.im_select).setVisibility(View.GONE);
                } else {
                    imageList.get(position).setSelected(true);
                    selectedCount++;
                    v.findViewById(R.id.im_select).setVisibility(View.VISIBLE);
                }
                if (selectedCount > 0) {
                    tvRecover.setText("" + selectedCount + "");
                } else {
                    tvRecover.setText("");
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a second detail screen from repeated long presses, and keeps
                // onPause from wiping the backup directory while the detail screen is in front.
                if (isPageChanging) {
                    return false;
                }
                isPageChanging = true;
                List<FileItem> imageList = imageAdapter.getDisplayList();
                Intent intent = new Intent(ShowImageActivity.this, DetailImageActivity.class);
                intent.putExtra("image_info", imageList.get(position));
                intent.putExtra("pos", position);
                intent.putExtra("is_scan", isScanning);
                intent.putExtra("scan_type", imageType);
                intent.putExtra("is_pause", "".equals(tvStatus.getText().toString()));
                // Request code 2001 is matched in onActivityResult, which removes the item when
                // the detail screen reports a deletion.
                startActivityForResult(intent, 2001);
                return true;
            }
        });

        // An empty listener makes the mask consume taps, so the grid underneath cannot be used
        // while a recover or delete runs.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvRecover = findViewById(R.id.tv_recover);
        tvRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 版本类型为 1 时跳转到支付页面
                if (AppConfig.vipType == 1) {
                    if (isPageChanging) {
                        return;
                    }
                    isPageChanging = true;
                    Intent intent = new Intent(ShowImageActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 4003);
                    startActivity(intent);
                    return;
                }
                // Reached only when vipType is not 1. hasSelected is computed on the display list,
                // but the worker below copies selected items from the full images list.
                SyncLogger.syncLog(4001);
                hasSelected = false;
                for (FileItem fileItem : imageAdapter.getDisplayList()) {
                    if (fileItem.isSelected()) {
                        hasSelected = true;
                        break;
                    }
                }
                // The mask appears only when something is selected; with nothing selected the
                // worker still runs, and recoverDoneTask shows the toast.
                if (hasSelected) {
                    maskLayout.setVisibility(View.VISIBLE);
                }
                // A snapshot of images lets the worker iterate while the main thread keeps
                // appending scan results.
                final List<FileItem> listImages = new ArrayList<FileItem>();
                listImages.addAll(images);
                new Thread() {
                    @Override
                    public void run() {
                        String desPath = Environment.getExternalStorageDirectory() + "";
                        // Each selected item is written twice, to desPath and to the camera
                        // folder, and only the camera copy is registered with the media store.
                        String desCameraPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
                        File desDir = new File(desPath);
                        if (!desDir.exists()) {
                            desDir.mkdirs();
                        }
                        new File(desCameraPath).mkdirs();
                        int count = 0;
                        percent = 0.f;
                        for (FileItem fileItem : listImages) {
                            if (fileItem.isSelected()) {
                                String desFilePath = desPath + Func.buildFileNameWithExtension(fileItem);
                                // Items that carry a thumbnail path are copied through
                                // Func.copyFileXor and all others through Func.copyFile; the same
                                // rule applies to both destinations.
                                if (!TextUtils.isEmpty(fileItem.getThumbPath())) {
                                    Func.copyFileXor(fileItem.getPath(), desFilePath);
                                } else {
                                    Func.copyFile(fileItem.getPath(), desFilePath);
                                }
                                String desCameraFilePath = desCameraPath + Func.buildFileNameWithExtension(fileItem);
                                if (!TextUtils.isEmpty(fileItem.getThumbPath())) {
                                    Func.copyFileXor(fileItem.getPath(), desCameraFilePath);
                                } else {
                                    Func.copyFile(fileItem.getPath(), desCameraFilePath);
                                }
                                // The snapshot holds the same FileItem objects, so clearing the
                                // flag here unselects the item in every list that holds it.
                                fileItem.setSelected(false);


                                if (!desFilePath.endsWith(".png") && !desFilePath.endsWith(".jpg") && !desFilePath.endsWith(".jpeg")) { // 给没有扩展名的添加图片扩展名
                                    File tmpFile = new File(desFilePath);
                                    tmpFile.renameTo(new File(desFilePath + ".jpg"));
                                }


                                if (!desCameraFilePath.endsWith(".png") && !desCameraFilePath.endsWith(".jpg") && !desFilePath.endsWith(".jpeg")) { // 给没有扩展名的添加图片扩展名
                                    File tmpFile = new File(desCameraFilePath);
                                    tmpFile.renameTo(new File(desCameraFilePath + ".jpg"));
                                    // The media store entry has to name the file after the rename,
                                    // which is why this branch appends .jpg.
                                    Func.insertToMediaStore(ShowImageActivity.this, new File(desCameraFilePath + ".jpg"));
                                } else {
                                    Func.insertToMediaStore(ShowImageActivity.this, new File(desCameraFilePath));
                                }

                                count++;
                                // Percent is truncated to two decimals: with count 3 and
                                // selectedCount 7, 300f/7 is 42.857..., times 100 is 4285.7, the
                                // cast gives 4285, and dividing by 100 gives 42.85. If
                                // selectedCount is 0 the float division gives infinity, the int
                                // cast gives Integer.MAX_VALUE, and the cap brings the value back
                                // to 100.
                                float val = (int) ((float) (count * 100) / selectedCount * 100) / 100f;
                                if (val > 100) val = 100;

                                // Posting only on a rise limits UI updates to changes in the
                                // truncated value.
                                if (val > percent) {
                                    percent = val;
                                    handler.postDelayed(recoverProgressTask, 10);
                                }
                            }
                        }
                        // The final post forces 100 even if truncation stopped short. The progress
                        // and done tasks are posted with the same delay, so they run on the main
                        // thread in posting order.
                        percent = 100;
                        selectedCount = 0;
                        handler.postDelayed(recoverProgressTask, 10);

                        handler.postDelayed(recoverDoneTask, 10);
                    }
                }.start();


            }
        });

        TextView tvRecovered = findViewById(R.id.tv_recovered);
        // Opens the list of already recovered images; for vipType 1 it sends the user to
        // PayActivity instead, with the same sta_type as the recover button.
        tvRecovered.setBackgroundDrawable(new RoundedGradientDrawable(this, 22,
                R.color.gray_button2));
        tvRecovered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.vipType == 1) {
                    if (isPageChanging) {
                        return;
                    }
                    isPageChanging = true;
                    Intent intent = new Intent(ShowImageActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 4003);
                    startActivity(intent);
                    return;
                }
                // Checked again outside the vipType branch so a double tap cannot start two
                // activities.
                if (isPageChanging) {
                    return;
                }
                isPageChanging = true;

                SyncLogger.syncLog(4002);

                Intent intent = new Intent(ShowImageActivity.this, RecoverImageActivity.class);
                startActivity(intent);
            }
        });

        TextView tvDelete = findViewById(R.id.tv_delete);
        tvDelete.setBackgroundDrawable(new RoundedGradientDrawable(this, 22,
                R.color.red_word2));
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses an empty selection first, and only then checks whether a scan is still
                // running.
                if (selectedCount == 0) {
                    Toast.makeText(ShowImageActivity.this, "请选择要删除的图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (isScanning) {
                    Toast.makeText(ShowImageActivity.this, "请等待扫描完成", Toast.LENGTH_SHORT).show();
                    return;
                }

                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShowImageActivity.this);
                alertDialog.setTitle("");

                String msg = "是否彻底删除这" + selectedCount + "";
                // The extra notice is appended only when vipType is 3 and imageType is 1.
                if ((AppConfig.vipType == 3) && imageType == 1) {
                    msg += "\n微信聊天记录中的缩略图需手动清除,\n否则可能会再次从服务端下载";
                }
                alertDialog.setMessage(msg);

                alertDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


                alertDialog.setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only vipType 3 goes on to delete; any other vipType opens PayActivity
                        // from the positive button.
                        if (AppConfig.vipType != 3) {
                            if (isPageChanging) return;
                            isPageChanging = true;
                            Intent intent = new Intent(ShowImageActivity.this, PayActivity.class);
                            intent.putExtra("sta_type", 9003);
                            startActivity(intent);
                            return;
                        }

                        dialog.dismiss();

                        maskLayout.setVisibility(View.VISIBLE);

                        // Works on a copy of the display list, so only items visible under the
                        // current filter can be deleted.
                        final List<FileItem> imageList = new ArrayList<>(imageAdapter.getDisplayList());
                        new Thread() {
                            @Override
                            public void run() {
                                String subPath = "";
                                switch (imageType) {
                                    case 1: {
                                        subPath = "";
                                        break;
                                    }
                                    case 2: {
                                        subPath = "";
                                        break;
                                    }
                                    case 3: {
                                        subPath = "";
                                        break;
                                    }
                                    case 4: {
                                        subPath = "";
                                        break;
                                    }
                                }

                                // subPath is appended to the backup directory to locate each
                                // item's cached copy by the name buildBackupFileName gives it.
                                String folder = Func.getBackupDirectory(ShowImageActivity.this) + subPath;
                                int index = 0;

                                percent = 0.f;

                                int count = 0;
                                // For each selected item it deletes the source file, its thumbnail
                                // when one is recorded, and its cached copy under folder, each
                                // only if it exists.
                                for (index = 0; index < imageList.size(); index++) {
                                    if (imageList.get(index).isSelected()) {
                                        File file = new File(imageList.get(index).getPath());
                                        if (file.exists()) {
                                            file.delete();
                                        }

                                        // 删除用于显示的缩略图
                                        if (!TextUtils.isEmpty(imageList.get(index).getThumbPath())) {
                                            File tbFile = new File(imageList.get(index).getThumbPath());
                                            if (tbFile.exists()) {
                                                tbFile.delete();
                                            }
                                        }

                                        String cacheFileName = folder + Func.buildBackupFileName(imageList.get(index));
                                        File cacheFile = new File(cacheFileName);
                                        if (cacheFile.exists()) {
                                            cacheFile.delete();
                                        }
                                        // Removing from the local copy shifts later items left, so
                                        // index-- makes the next pass read the item that moved
                                        // into this slot. Example: selected items at 2 and 3;
                                        // after removing 2, the former 3 sits at 2 and is checked
                                        // next.
                                        final FileItem deleted = imageList.remove(index);
                                        // Adapter lists are changed only on the main thread:
                                        // removeItem takes the item's stored index, and the
                                        // display list drops the same object.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageAdapter.removeItem(deleted.getIndex());
                                                imageAdapter.getDisplayList().remove(deleted);
                                                imageAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        index--;
                                        count++;
                                        // The guard skips percent updates when selectedCount is 0.
                                        if (selectedCount > 0) {
                                            float val = (int) ((float) (count * 100) / selectedCount * 100) / 100f;
                                            if (val > 100) val = 100;

                                            if (val > percent) {
                                                percent = val;
                                                handler.postDelayed(deleteProgressTask, 10);
                                            }
                                        }
                                    }
                                }

                                // As in recovery, 100 is forced at the end, and the progress and
                                // done tasks run in posting order.
                                percent = 100;
                                handler.postDelayed(deleteProgressTask, 10);

                                handler.postDelayed(deleteDoneTask, 10);

                            }
                        }.start();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Shows percent as written by the delete worker; it always runs on the main thread through
     * handler.
     */
    Runnable deleteProgressTask = new Runnable() {
        @Override
        public void run() {
            tvPercent.setText("正在删除图片..." + percent + "%");
            LogUtil.logError("mPercent = " + percent);
        }
    };
    /**
     * Hides the mask, redraws, and subtracts selectedCount from imageCount for the title. The
     * delete worker never changes selectedCount, so the subtraction uses the selection count from
     * before the run.
     */
    Runnable deleteDoneTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.logError("delete end");
            maskLayout.setVisibility(View.GONE);
            imageAdapter.notifyDataSetChanged();
            imageCount = imageCount - selectedCount;
            selectedCount = 0;
            tvTitle.setText(title + "(" + (imageCount) + "");
            tvRecover.setText("");
            tvOperation.setText("");
        }
    };
    Runnable recoverProgressTask = new Runnable() {
        @Override
        public void run() {
            tvPercent.setText("正在恢复图片..." + percent + "%");
        }
    };
    /**
     * Opens RecoverImageActivity when something was selected and no other screen switch is under
     * way, otherwise asks the user to pick images; the selection counters reset in both cases.
     */
    Runnable recoverDoneTask = new Runnable() {
        @Override
        public void run() {
            maskLayout.setVisibility(View.GONE);

            if (hasSelected) {
                if (!isPageChanging) {
                    isPageChanging = true;
                    Intent intent = new Intent(ShowImageActivity.this, RecoverImageActivity.class);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(ShowImageActivity.this, "请选择要恢复的图片", Toast.LENGTH_SHORT).show();
            }
            tvOperation.setText("");
            selectedCount = 0;
            tvRecover.setText("");
        }
    };

    /**
     * Set true before each screen switch started here and reset in onResume. While it is false,
     * onPause deletes the backup directory, so any new path that opens another screen must set it
     * first.
     */
    private boolean isPageChanging = false;

    /**
     * Count for the current view: reset by startScan, raised by each 101 event, replaced by
     * filterByMask's result in selectFilter, and lowered after deletions.
     */
    private int imageCount = 0;

    /**
     * Progress bar maximum: 10000 by default, 30000 for type 3 and 50000 for type 4. A completed
     * scan sets it to the final item count so the bar shows full.
     */
    private int maxCount = 10000;
    /**
     * Becomes true when a scan started with mask 1 completes; selectFilter then keeps the loaded
     * items for the all-types view instead of clearing them.
     */
    private boolean allScanned = false;

    /**
     * Direction flags for each sort key, plus which key was used last; a key's direction flips
     * only when it is pressed while already active.
     */
    private boolean timeNewestFirst = true;
    private boolean sizeLargestFirst = true;
    private boolean lastSortByTime = true;

    /**
     * Mask that started the current scan, 0 before any scan; the 201 event reapplies it to the
     * display list, and the value 1 sets allScanned.
     */
    private byte filterType = 0;

    /**
     * Sets up the title, the select-all toggle and the back arrow. The back arrow shows tipDialog
     * once, storing first_image_tip as false, and finishes directly after that; tipDialog itself
     * is built later in onCreate, after initViews.
     */
    private void initTitleBar() {
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        tvOperation = findViewById(R.id.tv_operation);
        tvOperation.setText("");

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SettingsPrefs.getBoolean(ShowImageActivity.this, "first_image_tip", true)) {
                    tipDialog.show();
                    SettingsPrefs.putBoolean(ShowImageActivity.this, "first_image_tip", false);
                } else {
                    isPageChanging = true;
                    finish();
                }
            }
        });
        tvOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all marks every item in the display list and sets selectedCount to its
                // size; the next press clears them and leaves the count at 0. Example: with 25
                // visible items the first press gives 25 and the second gives 0.
                selectedCount = 0;
                List<FileItem> list = imageAdapter.getDisplayList();
                if (!allSelected) {
                    allSelected = true;
                    tvOperation.setText("");
                    for (FileItem fileItem : list) {
                        fileItem.setSelected(true);
                        selectedCount++;
                    }
                } else {
                    allSelected = false;
                    tvOperation.setText("");
                    for (FileItem fileItem : list) {
                        fileItem.setSelected(false);
                    }
                }
                if (selectedCount > 0) {
                    tvRecover.setText("" + selectedCount + "");
                } else {
                    tvRecover.setText("");
                }
                imageAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * State of the select-all toggle; selectFilter resets it, so the next press selects the whole
     * new view.
     */
    private boolean allSelected = false;


    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms closes
     * the page.
     */
    private long lastBackPressTime = 0;


    /**
     * Replaces the bar's drawables with rounded coloured shapes and sets its max to maxCount, so
     * it must run after onCreate has set maxCount for the image type.
     */
    private void initProgressBar() {
        progressBar = findViewById(R.id.progressBar);

        // mOnlyIndeterminate must be false.
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(
                false));
        // ProgressBar ignores setIndeterminate(false) while mOnlyIndeterminate is true, which is
        // why that field is forced through reflection just above.
        progressBar.setIndeterminate(false);

        // set a rounded rectangle shape.
        float[] roundedCorners = new float[8];
        // The eight radii are four corners, each with an x and a y radius; all are 7 dp converted
        // to pixels.
        roundedCorners[0] = DensityUtil.dp2px(7);
        roundedCorners[1] = DensityUtil.dp2px(7);
        roundedCorners[2] = DensityUtil.dp2px(7);
        roundedCorners[3] = DensityUtil.dp2px(7);
        roundedCorners[4] = DensityUtil.dp2px(7);
        roundedCorners[5] = DensityUtil.dp2px(7);
        roundedCorners[6] = DensityUtil.dp2px(7);
        roundedCorners[7] = DensityUtil.dp2px(7);
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(
                roundedCorners, null, null));

        // set progress color.
        pgDrawable.getPaint().setColor(getResources().getColor(R.color.yellow_word));
        // The ClipDrawable reveals the shape from the left in proportion to its level, which
        // ProgressBar sets from progress over max.
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(progress);

        // set background color.
        ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(
                roundedCorners, null, null));
        bgDrawable.getPaint().setColor(getResources().getColor(R.color.yellow_bk));
        progressBar.setBackgroundDrawable(bgDrawable);

        progressBar.setIndeterminateDrawable(getResources().getDrawable(
                android.R.drawable.progress_indeterminate_horizontal));
        progressBar.setMax(maxCount);
        progressBar.setProgress(0);
    }

    /**
     * Maps imageType to a row and mask: 1 uses mask 4, 2 uses 8, 3 uses 2 and 4 uses 1. Through
     * selectFilter's mapping, each lands on the scan type equal to imageType; other values leave
     * the page with no filter and no scan.
     */
    public void applyDefaultFilter() {
        switch (imageType) {
            case 1: {
                selectFilter((ImageView) findViewById(R.id.im_wx), (byte) 4);
                break;
            }
            case 2: {
                selectFilter((ImageView) findViewById(R.id.im_qq), (byte) 8);
                break;
            }
            case 3: {
                selectFilter((ImageView) findViewById(R.id.im_xc), (byte) 2);
                break;
            }
            case 4: {
                selectFilter((ImageView) findViewById(R.id.im_all), (byte) 1);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 from the detail screen carries delete_pos, an index into the display
        // list. The item is removed from the adapter by its stored index and from the display list
        // by identity, and the title count drops by one; a missing position defaults to -1 and
        // changes nothing.
        if (requestCode == 2001 && resultCode == 100) { // 刷新返回的列表
            int pos = data.getIntExtra("delete_pos", -1);
            if (pos >= 0) {
                List<FileItem> imageList = imageAdapter.getDisplayList();
                FileItem deleted = imageList.get(pos);
                imageAdapter.removeItem(deleted.getIndex());
                imageList.remove(deleted);
                imageAdapter.notifyDataSetChanged();
                imageCount--;
                tvTitle.setText(title + "(" + imageCount + "");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        // Storage volume path kept in cachePath; nothing else in this class reads it.
        cachePath = StorageUtil.getVolumePath(this, true);
        Intent intent = getIntent();
        imageType = intent.getIntExtra("type", 0);

        switch (imageType) {
            case 1: {
                title = "";
                subTitle = "";
                break;
            }
            case 2: {
                title = "";
                subTitle = "";
                break;
            }
            case 3: {
                title = "";
                subTitle = "";
                // Types 3 and 4 scan the whole storage root, so they get larger progress maxima
                // than the default 10000.
                maxCount = 30000;
                break;
            }
            case 4: {
                title = "";
                subTitle = "";
                maxCount = 50000;
                break;
            }
            default: {
                break;
            }
        }

        // Order matters: initViews needs title and maxCount, checkStoragePermission needs the
        // views and adapter, and showTipDialog must run before any back press calls
        // tipDialog.show().
        initViews();
        checkStoragePermission(this);
        showTipDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭扫描服务
        ScanImageService.stop(serviceId);
        // Dropping all pending posts stops queued progress or done Runnables from touching views
        // after destruction.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key shows the tip once, then requires two presses within 2000 ms. It always
        // returns true for back, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SettingsPrefs.getBoolean(ShowImageActivity.this, "first_image_tip", true)) {
                tipDialog.show();
                SettingsPrefs.putBoolean(ShowImageActivity.this, "first_image_tip", false);
            } else {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastBackPressTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再次点击关闭页面", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = currentTime;
                } else {
                    isPageChanging = true;
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent msg) {
        // Handlers run on the main thread per the subscription, so this method touches views and
        // adapter lists directly.
        if (msg.serviceId != serviceId) {
            return;
        }

        switch (msg.type) {

            case 101: {
                FileItem item = (FileItem) msg.data;
                // The first test includes the roots startScan uses for scan type 1 and sets bit 4,
                // the second includes those of scan type 2 and sets bit 8, and otherwise a file of
                // at least 100000 bytes gets bit 2.
                if (item.getPath().contains("/tencent/MicroMsg") || item.getPath().contains("/Android/data/com.tencent.mm")
                        || item.getPath().contains("") || item.getPath().contains("/com.tencent.mm/r/MicroMsg") || item.getPath().contains("")) {
                    item.setTypeMask((byte) (item.getTypeMask() | 4));
                } else if (item.getPath().contains("/tencent/MobileQQ") || item.getPath().contains("/Android/data/com.tencent.mobileqq") || item.getPath().contains("")) {
                    item.setTypeMask((byte) (item.getTypeMask() | 8));
                } else if (item.getSize() >= 100000) {
                    item.setTypeMask((byte) (item.getTypeMask() | 2));
                }

                // Bit 1 is set on every item, so the all-types mask matches each of them.
                item.setTypeMask((byte) (item.getTypeMask() | 1));

                // Appending to both lists shows the item at once in the current view without
                // refiltering; the completion event refilters afterwards.
                images.add(item);
                imageAdapter.getDisplayList().add(item);
                imageCount++;
                // With maxCount 10000 the bar moves only while imageCount is below 9600 (integer
                // math 10000*96/100), leaving the rest for the completion event to fill.
                if (imageCount < maxCount * 96 / 100) {
                    progressBar.setProgress(imageCount);
                }
                // The grid redraws after the fifth item and then on every 40th, which limits
                // redraws during a large scan.
                if (imageCount == 5){
                    imageAdapter.notifyDataSetChanged();
                }
                if (imageCount % 40 == 0) {
                    imageAdapter.notifyDataSetChanged();
                }
                tvTitle.setText(title + "(" + imageCount + "");
                break;
            }
            case 201: {
                tvTitle.setText(title + "(" + imageCount + "");
                // Setting both max and progress to the final count makes the bar show full.
                maxCount = imageCount;
                // Sorts the full list newest first by getTime; the display list is rebuilt from it
                // by filterByMask only when filterType is non-zero.
                Collections.sort(images, new Comparator<FileItem>() {

                    @Override
                    public int compare(FileItem o1, FileItem o2) {
                        return compareItems(o1, o2);
                    }

                    public int compareItems(FileItem a, FileItem b) {
                        return b.getTime() - a.getTime();
                    }
                });
                isScanning = false;
                progressBar.setMax(maxCount);
                progressBar.setProgress(maxCount);
                tvStatus.setText("");

                if (filterType == 1) {
                    allScanned = true;
                }
                if (filterType != 0) {
                    imageAdapter.filterByMask(filterType);
                }
                // refreshIndices runs after sorting and filtering and before the redraw.
                imageAdapter.refreshIndices();
                imageAdapter.notifyDataSetChanged();

                ivStart.setImageDrawable(getResources().getDrawable(R.mipmap.image_start));
                llProgress.setVisibility(View.GONE);
                llOp.setVisibility(View.VISIBLE);
                break;
            }


            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logInfo("onPause mIsPageChange = " + isPageChanging);
        // Unless a screen switch was flagged, leaving the page deletes the backup directory tree
        // on a worker thread. This covers going to the background and the tip dialog's cancel,
        // which finishes without setting the flag; the back arrow and the double back press set it
        // first.
        if (!isPageChanging) {
            new Thread() {
                @Override
                public void run() {
                    Func.deleteRecursively(new File(Func.getBackupDirectory(ShowImageActivity.this) + ""));
                }
            }.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For request 1002, a non-empty result with no denial applies the same mapping as
        // applyDefaultFilter and returns; an empty result or any denial shows the storage toast,
        // and an unknown imageType returns with no toast.
        switch (requestCode) {
            case 1002: {
                boolean deny = false;
                if (grantResults.length != 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            deny = true;
                            break;
                        }
                    }

                    if (!deny) {
                        ImageView curCheckedImage = null;
                        // This local shadows the field of the same name; the field is set only
                        // inside selectFilter when a scan starts.
                        byte filterType = 0;
                        switch (imageType) {
                            case 1: {
                                curCheckedImage = findViewById(R.id.im_wx);
                                filterType = 4;
                                break;
                            }
                            case 2: {
                                curCheckedImage = findViewById(R.id.im_qq);
                                filterType = 8;
                                break;
                            }
                            case 3: {
                                curCheckedImage = findViewById(R.id.im_xc);
                                filterType = 2;
                                break;
                            }
                            case 4: {
                                curCheckedImage = findViewById(R.id.im_all);
                                filterType = 1;
                                break;
                            }
                            default: {
                                return;
                            }
                        }

                        selectFilter(curCheckedImage, filterType);

                        return;
                    }
                }

                Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();


                return;
            }


            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the flag on return means a later onPause cleans up the backup directory again;
        // the grid is redrawn on every resume.
        isPageChanging = false;
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
}
