package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.QrCodeUtil;
import com.weldeza.wechat.app.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 根据微信号恢复好友
 */
public class Reserved3Activity extends BaseActivity {


    private EditText editInput;
    private TextView confirmButton;
    private ImageView qrImage;
    private TextView waitText;
    private TextView saveButton;


    /**
     * Null until the first successful confirm and replaced on each later one; the save button
     * writes whatever this holds.
     */
    private Bitmap qrBitmap;

    /**
     * Uses findViewById, so it must run after setContentView in onCreate.
     */
    private void initViews() {

        setTitleText("微信好友恢复");

        editInput = findViewById(R.id.edt_input);
        confirmButton = findViewById(R.id.tv_confirm);
        qrImage = findViewById(R.id.iv_qr_code);
        waitText = findViewById(R.id.tv_wait);
        saveButton = findViewById(R.id.tv_save);

        SpannableStringBuilder builder = new SpannableStringBuilder("请输入好友的微信号(非好友昵称)");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.red_word5));
        // Indices 10..15 cover the five characters "非好友昵称" of the 16-character hint, so the red
        // span lands on that parenthetical; changing the hint text means recomputing these
        // offsets.
        builder.setSpan(redSpan, 10, 15, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        editInput.setHint(builder);
    }


    private void bindListeners() {
        confirmButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }


    /**
     * A single listener for both buttons that dispatches on the clicked view's id. It is a field
     * initializer, so it already exists when bindListeners runs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_confirm: {
                    String wxId = editInput.getText().toString();
                    // TextUtils.isEmpty rejects only null or zero-length text, so an input of
                    // spaces still produces a code.
                    if (TextUtils.isEmpty(wxId)) {
                        Toast.makeText(Reserved3Activity.this, "请输入正确的微信号", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The bitmap is sized to the ImageView's measured width and height so the code
                    // fills the view.
                    qrBitmap = QrCodeUtil.createQrCode("weixin://contacts/profile/" + wxId, qrImage.getMeasuredWidth(), qrImage.getMeasuredHeight());
                    qrImage.setImageBitmap(qrBitmap);

                    // Once an image is shown the waiting text is hidden, and it stays hidden on
                    // later confirms.
                    waitText.setVisibility(View.GONE);

                    hideKeyboard();
                    break;
                }
                case R.id.tv_save: {
                    if (qrBitmap != null) {
                        // The file name is the current time in milliseconds plus ".jpeg", so each
                        // save normally makes a new file.
                        saveBitmap(qrBitmap, new Date().getTime() + ".jpeg");
                    } else {
                        Toast.makeText(Reserved3Activity.this, "请生成二维码", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };


    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Hiding the keyboard needs the window token of the focused view; with no focused view
        // nothing happens.
        View v = getCurrentFocus();
        IBinder token = null;
        if (v != null)
            token = v.getWindowToken();
        if (token != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token,InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Writes the bitmap to a brand-dependent path, then registers it with the media store. Any
     * exception, including a missing storage permission, is caught and shown as a failure toast.
     */
    public void saveBitmap(Bitmap bitmap, String imageName) {

        String fileName;
        File file;
        FileOutputStream os = null;
        try {
            // BRAND is compared with case-sensitive equals, so only the exact strings "Xiaomi" and
            // "Huawei" select DCIM/Camera; every other brand writes to the DCIM root.
            if (Build.BRAND.equals("Xiaomi")) {
                fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + imageName;
            } else if (Build.BRAND.equals("Huawei")) {
                fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + imageName;
            } else {
                fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + imageName;
            }

            file = new File(fileName);

            // A file with the same name is deleted so the new JPEG replaces it.
            if (file.exists()) {
                file.delete();
            }
            os = new FileOutputStream(file);
            // JPEG quality 90. If compress returns false, the throw routes control to the failure
            // toast instead of reporting success.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                os.flush();
                // The stream is closed before insertImage reads the file, so the whole image is on
                // disk. The close in finally then runs on an already closed stream, which has no
                // effect.
                os.close();
                MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), imageName, null);
            } else {
                throw new IOException("compress failed");
            }
            String path = "file://" + fileName;
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(path)));
            Func.insertToMediaStore(this, file);
            Toast.makeText(Reserved3Activity.this, "保存成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(Reserved3Activity.this, "保存失败", Toast.LENGTH_SHORT).show();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved3);

        // Storage access is requested before any save can happen; onRequestPermissionsResult below
        // handles the reply for code 1003.
        Func.requestExternalStorageRetry(this);

        initViews();

        bindListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String dialogMessage;
        switch (requestCode) {
            // Only request code 1003 is handled; all other codes are ignored.
            case 1003: {
                // An empty results array means the permission request was cancelled and no choice
                // was made.
                if (grantResults.length == 0) {
                    dialogMessage = "用户取消了权限弹窗";
                    LogUtil.logError(dialogMessage);
                    Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
                } else {
                    for (int result : grantResults) {
                        // The break stops at the first denied permission, so the toast appears
                        // only once.
                        if (result == PackageManager.PERMISSION_DENIED) {
                            dialogMessage = "用户拒绝了某些权限";
                            LogUtil.logError(dialogMessage);
                            Toast.makeText(this, "请开通存储权限，否则无法正常使用！", Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }

                break;
            }
        }
    }
}
