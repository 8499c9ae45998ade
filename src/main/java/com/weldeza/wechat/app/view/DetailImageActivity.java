/*
 * Shows one image from a FileItem passed by intent, with its time, size and pixel dimensions, and
 * offers recover, view-recovered and delete actions that depend on AppConfig.vipType. onCreate
 * copies the intent extras into fields and builds the views only when the item is present.
 * initViews then prepares a preview file at the thumb path when one is set, loads it with Glide,
 * and schedules deleteTempRunnable to remove that file five seconds later. Recovering writes the
 * image into two folders on external storage and registers the camera-folder copy with the media
 * store. Deleting removes the item's files and its backup copy, then returns the list position to
 * the caller with result code 100.
 */
package com.weldeza.wechat.app.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.customView.GestureImageView;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;

import java.io.File;

public class DetailImageActivity extends BaseActivity {
    /**
     * Created on the main thread when the activity is constructed, so deleteTempRunnable also runs
     * on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Set from the "is_scan" extra (default false); while it is true, the delete button only shows
     * a toast.
     */
    private boolean isScan;
    /**
     * Set from the "scan_type" extra (default 0); it picks the backup subfolder on delete and adds
     * the extra warning text when it is 1.
     */
    private int scanType;
    private FileItem imageInfo;
    private boolean noDelete;
    private boolean isPause;
    /**
     * Set from the "pos" extra, or -1 when absent; it is sent back unchanged as "delete_pos" after
     * a delete.
     */
    private int position;

    private void initViews() {
        setTitleText("照片详情");
        TextView tvTime = findViewById(R.id.tv_time);
        tvTime.setText("时间:" + Func.formatTimestamp("yyyy/MM/dd HH:mm:ss", imageInfo.getTime()));
        TextView tvSize = findViewById(R.id.tv_size);
        tvSize.setText("大小:" + imageInfo.getSizeText());
        GestureImageView imageView = findViewById(R.id.im_image);
        String path = imageInfo.getPath();
        // With a thumb path set, the preview is shown from that file instead of the original path,
        // and Func.copyFileXor creates it from the original only if it does not already exist.
        if(!TextUtils.isEmpty(imageInfo.getThumbPath())) {
            path = imageInfo.getThumbPath();
            if(!new File(imageInfo.getThumbPath()).exists()) {
                Func.copyFileXor(imageInfo.getPath(), imageInfo.getThumbPath());
            }
            // inJustDecodeBounds reads only the image header, so outWidth and outHeight are filled
            // without allocating a bitmap; the item's stored size is overwritten so the dimensions
            // label below reports the preview file.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageInfo.getThumbPath(), options);
            imageInfo.setWidth(options.outWidth);
            imageInfo.setHeight(options.outHeight);
        }
        Glide.with(DetailImageActivity.this)
                .load(path)
                .into(imageView);
        // Removes the preview file 5000 ms from now.
        handler.postDelayed(deleteTempRunnable, 5000);
        TextView tvMeasure = findViewById(R.id.tv_measure);
        tvMeasure.setText("尺寸:" + imageInfo.getWidth() + "x" + imageInfo.getHeight() + "(照片预览尺寸即恢复后尺寸)");
        imageView.setMaxZoom(10f);
        TextView tvRecover = findViewById(R.id.tv_recover);
        tvRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For vipType 1, the user is sent to PayActivity with sta_type 4003 and this
                // screen closes; nothing is copied.
                if (AppConfig.vipType == 1) {
                    Intent intent = new Intent(DetailImageActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 4003);
                    startActivity(intent);
                    finish();
                }else{
                    // Each recovery writes two copies, one under the app's recovery folder and one
                    // in DCIM/Camera, both named by Func.buildFileNameWithExtension(imageInfo).
                    String photoPath = Environment.getExternalStorageDirectory() + "/数据恢复管家/图片恢复/";
                    String cameraPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
                    File photoDir = new File(photoPath);
                    if (!photoDir.exists()) {
                        photoDir.mkdirs();
                    }
                    new File(cameraPath).mkdirs();
                    String path = photoPath + Func.buildFileNameWithExtension(imageInfo);
                    // Items with a thumb path go through copyFileXor, the same routine that made
                    // the preview; other items are copied as they are.
                    if(!TextUtils.isEmpty(imageInfo.getThumbPath())) {
                        Func.copyFileXor(imageInfo.getPath(), path);
                    } else {
                        Func.copyFile(imageInfo.getPath(), path);
                    }
                    String cameraFilePath = cameraPath + Func.buildFileNameWithExtension(imageInfo);
                    if(!TextUtils.isEmpty(imageInfo.getThumbPath())) {
                        Func.copyFileXor(imageInfo.getPath(), cameraFilePath);
                    } else {
                        Func.copyFile(imageInfo.getPath(), cameraFilePath);
                    }

                    // A name that does not end in .png, .jpg or .jpeg gets ".jpg" added by rename,
                    // so "a.dat" becomes "a.dat.jpg"; the check is case-sensitive, so "A.JPG"
                    // becomes "A.JPG.jpg".
                    if (!path.endsWith(".png") && !path.endsWith(".jpg") && !path.endsWith(".jpeg")) {
                        File oldFile = new File(path);
                        oldFile.renameTo(new File(path + ".jpg"));
                    }

                    if (!cameraFilePath.endsWith(".png") && !cameraFilePath.endsWith(".jpg") && !cameraFilePath.endsWith(".jpeg")) {
                        File oldFile = new File(cameraFilePath);
                        oldFile.renameTo(new File(cameraFilePath + ".jpg"));
                        // The media store gets the name the file has after the rename, so the
                        // entry points at a file that exists.
                        Func.insertToMediaStore(DetailImageActivity.this, new File(cameraFilePath + ".jpg"));
                    } else {
                        Func.insertToMediaStore(DetailImageActivity.this, new File(cameraFilePath));
                    }

                    // The activity stays open underneath the list of recovered images.
                    Intent intent = new Intent(DetailImageActivity.this, RecoverImageActivity.class);
                    startActivity(intent);
                }
            }
        });

        TextView tvRecovered = findViewById(R.id.tv_recovered);
        tvRecovered.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.gray_button2));
        tvRecovered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same vipType 1 paywall as the recover button.
                if (AppConfig.vipType == 1) {
                    Intent intent = new Intent(DetailImageActivity.this, PayActivity.class);
                    intent.putExtra("sta_type", 4003);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(DetailImageActivity.this, RecoverImageActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The watermark overlay stays visible only for vipType 1.
        if (AppConfig.vipType != 1) {
            findViewById(R.id.im_water_mark).setVisibility(View.GONE);
        }

        TextView tvDelete = findViewById(R.id.tv_delete);
        // With noDelete set, the button is hidden and no listener is attached.
        if(noDelete) {
            tvDelete.setVisibility(View.GONE);
        } else {
          tvDelete.setBackgroundDrawable(new RoundedGradientDrawable(this, 22, R.color.red_word2));
          tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isScan) {
                        Toast.makeText(DetailImageActivity.this,"请等待扫描完成", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(DetailImageActivity.this);
                    dialog.setTitle("文件粉碎");
                    String content = "是否彻底删除这个文件？";
                    // The extra note is added only for vipType 3 together with scanType 1.
                    if (AppConfig.vipType == 3 && scanType == 1) {
                        content += "\n微信聊天记录中的缩略图需手动清除,\n否则可能会再次从服务端下载";
                    }
                    dialog.setMessage(content);
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming with any vipType other than 3 opens PayActivity with
                            // sta_type 9003 and deletes nothing.
                            if(AppConfig.vipType != 3) {
                                Intent intent = new Intent(DetailImageActivity.this, PayActivity.class);
                                intent.putExtra("sta_type", 9003);
                                startActivity(intent);
                            } else {
                                dialog.dismiss();
                                // Files are removed in order: the item's path, then srcPath if one
                                // is set, then the backup copy.
                                File file = new File(imageInfo.getPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (!TextUtils.isEmpty(imageInfo.getSrcPath())) {
                                    LogUtil.logInfo("getSrcPath = "+imageInfo.getSrcPath());
                                    File srcFile = new File(imageInfo.getSrcPath());
                                    if (srcFile.exists()) {
                                        LogUtil.logInfo("getSrcPath delete");
                                        srcFile.delete();
                                    }
                                }
                                String fileName = Func.buildBackupFileName(imageInfo);
                                // The default "/rtx4/" also covers scanType 0, the extra's
                                // default, and any value outside 1 to 4; for example, scanType 2
                                // gives getBackupDirectory(this) + "/rtx2/" + fileName.
                                String backupFolder = "/rtx4/";
                                switch (scanType){
                                    case 1:
                                        backupFolder = "/rtx/";
                                        break;
                                    case 2:
                                        backupFolder = "/rtx2/";
                                        break;
                                    case 3:
                                        backupFolder = "/rtx3/";
                                        break;
                                    case 4:
                                        backupFolder = "/rtx4/";
                                        break;
                                }
                                String path = Func.getBackupDirectory(DetailImageActivity.this) + backupFolder + fileName;
                                File backFile = new File(path);
                                if (backFile.exists()) {
                                    backFile.delete();
                                }
                                // Result code 100 with "delete_pos" tells the caller which entry
                                // to drop; the value is -1 if "pos" was never passed.
                                Intent intent = new Intent();
                                intent.putExtra("delete_pos", position);
                                setResult(100, intent);
                                LogUtil.logInfo("delete_pos = "+position);
                                finish();
                            }
                        }
                    });
                    dialog.show();
                }

            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        // Every extra is read before initViews, which depends on isScan, noDelete, scanType and
        // position.
        isScan = getIntent().getBooleanExtra("is_scan", false);
        noDelete = getIntent().getBooleanExtra("no_delete", false);
        isPause = getIntent().getBooleanExtra("is_pause", false);
        position = getIntent().getIntExtra("pos", -1);
        imageInfo = (FileItem) getIntent().getSerializableExtra("image_info");
        scanType = getIntent().getIntExtra("scan_type", 0);
        // Without an "image_info" extra, the layout stays empty and no listeners are attached.
        if(imageInfo != null) {
            initViews();
        }
    }

    /**
     * Scan events are ignored on this screen.
     */
    @Override
    public void onMessageEvent(ScanEvent event) {
    }

    // Removes the decoded preview copy some time after it was shown
    Runnable deleteTempRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only when a thumb path is set, which is the same condition under which
            // initViews created the preview file.
            if(!TextUtils.isEmpty(imageInfo.getThumbPath())) {
                File file = new File(imageInfo.getThumbPath());
                if(file.exists()) {
                    file.delete();
                }
            }
        }
    };
}
