/*
 * Static helpers used across the app: MD5 hex strings and a machine code built from device
 * identifiers, package and manifest lookups, permission requests, file copy, delete and read,
 * media-store registration, building and parsing file names around second-based timestamps, string
 * masking, and launching per-brand system backup apps. The methods keep no state between calls, so
 * each call stands alone. Many failures are printed or swallowed and turned into a default return
 * value instead of being thrown. Hashing is layered: shortMd5 goes through md5OrFallback, which
 * tries md5Partial first and a native routine second. Names from buildBackupFileName are what
 * parseFileTimestamp reads back.
 */
package com.weldeza.wechat.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.view.BakMsgGuid2Activity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Func {

    static final char[] hexDigits = {};

    /**
     * Native MD5 routine bound at runtime; md5OrFallback calls it only when the Java MessageDigest
     * path returns null, and treats any Throwable from it, such as an unbound native method, as
     * failure.
     */
    static native byte[] getBufferMd5(byte[] bytes);

    /**
     * Converts the string to bytes as ISO-8859-1, falling back to the platform charset if that
     * encoding is unavailable, then hex-encodes the digest two nibbles per byte through the
     * hexDigits table. A null input returns null. An empty input gives a zero-length array, for
     * which md5OrFallback returns null, so the result is an empty string.
     */
    public static String shortMd5(String str) {
        if (str == null) {
            return null;
        }

        byte[] plainBytes = null;
        try {
            plainBytes = str.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException uee) {
            plainBytes = str.getBytes();
        }
        byte[] digest = md5OrFallback(plainBytes, 0, plainBytes.length);
        StringBuilder hexValue = new StringBuilder(32);
        if (null == digest) {
            return "";
        }
        for (int i = 0; i < 16; i++) {
            hexValue.append(hexDigits[(digest[i] >>> 4) & 0x0f]);
            hexValue.append(hexDigits[digest[i] & 0x0f]);
        }

        return hexValue.toString();
    }

    /**
     * Returns the MD5 of data[start, start+len) via md5Partial; only if that returns null does it
     * try the native getBufferMd5, which is given the whole array. Null data, a zero len or a
     * negative start return null before any hashing, while failure of both paths returns a 16-byte
     * all-zero array, so callers can tell bad arguments from hashing failure.
     */
    public static byte[] md5OrFallback(byte[] data, int start, int len) {
        if (data == null || len == 0 || start < 0) {
            return null;
        }
        byte[] ret = new byte[16];
        byte[] md5 = md5Partial(data, start, len);
        if (null != md5) {
            return md5;
        }
        // 失败时改用本地实现
        try {
            md5 = getBufferMd5(data);
        } catch (Throwable t) {
        }
        if (null == md5) {
            return ret;
        }

        return md5;

    }

    /**
     * Hashes len bytes from start with the JDK MD5 digester; the range must lie inside the array,
     * since update rejects one that does not, and an unavailable algorithm is printed and yields
     * null.
     */
    public static byte[] md5Partial(byte[] data, int start, int len) {
        if (data == null || len == 0) return null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(data, start, len);
            return digester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lowercase 32-character hex MD5 of the UTF-8 bytes; null becomes an empty string, while a
     * missing MD5 or UTF-8 is rethrown unchecked rather than returned as a value.
     */
    public static String md5Hash(String content) {
        if (content == null) {
            return "";
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        byte[] digestBytes = digest.digest();
        StringBuilder result = new StringBuilder(digestBytes.length * 2);
        for (byte b : digestBytes) {
            int intVal = b & 0xff;
            // Integer.toHexString drops leading zeros, so byte 0x0a alone would give "a"; the
            // padded zero keeps every byte at two characters, giving "0a".
            if (intVal < 0x10) {
                result.append("0");
            }
            result.append(Integer.toHexString(intVal));
        }

        return result.toString();
    }

    /**
     * Same two-digit lowercase hex encoding as md5Hash but for any byte array, padding one-digit
     * values such as 0x05 to "05"; null in gives null out.
     */
    private static String toHexString(byte[] digestBytes) {
        if (digestBytes == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(digestBytes.length * 2);
        for (int i = 0; i < digestBytes.length; ++i) {
            String hex = Integer.toString(digestBytes[i] & 0xFF, 16);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex);
        }
        return result.toString();
    }

    /**
     * Concatenates ANDROID_ID and Build.SERIAL, plus the package name when the diff_machine_code
     * string resource equals "true", hashes that with md5Hash and drops the first 12 hex digits,
     * leaving the last 20 of 32. With that resource enabled, each installed package gets a
     * different code on the same device.
     */
    public static String getMachineCode(Context context) {
        String id = getAndroidId(context);
        String serial = Build.SERIAL;
        String otherInfo = "";
        if (TextUtils.equals("true", context.getResources().getString(R.string.diff_machine_code))) {
            otherInfo = getAppPackageName(context);
        }
        return md5Hash(id + serial + "" + otherInfo).substring(12);
    }

    /**
     * A null context, or any exception from the content resolver, leaves the result null.
     */
    public static String getAndroidId(Context context) {
        String androidID = null;
        if (context != null) {
            try {
                androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return androidID;
    }

    /**
     * On any lookup failure returns the literal "0", which getMachineCode then hashes in place of
     * a real name.
     */
    public static synchronized String getAppPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Appending an empty string turns a null versionName into the text "null"; a lookup failure
     * leaves the initial empty string.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName + "";
    }

    /**
     * Loads the application label through PackageManager; returns null if the package cannot be
     * found.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fixed display name that buildEncodedAppInfo URL-encodes.
     */
    public static String getCompanyName() {
        return "示例软件工作室";
    }

    /**
     * MD5 hex of the first signing certificate read with GET_SIGNATURES; any exception, including
     * one from a missing package or an empty signature array, is swallowed and the initial empty
     * result is returned.
     */
    public static String getAppSignatureDigest(Context context) {
        String res = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo("", PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            byte[] sig_bytes = signs[0].toByteArray();
            res = digestHex(sig_bytes);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Declares NoSuchAlgorithmException instead of catching it, so the catch in
     * getAppSignatureDigest handles it.
     */
    private static String digestHex(byte[] bytes_arr) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(bytes_arr);
        return toHexString(digester.digest());
    }

    /**
     * 获取友盟渠道id
     *
     * @param context
     * @return
     */
    public static String getUmengChannel(Context context) {
        // A null context, a null PackageManager or a package without meta-data returns null; when
        // meta-data exists but lacks the UMENG_CHANNEL key, String.valueOf turns the null value
        // into the text "null".
        String umengChannel = null;
        if (context == null) {
            return null;
        }
        try {
            PackageManager mgr = context.getPackageManager();
            if (mgr == null) {
                return null;
            }
            ApplicationInfo info = mgr.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                if (info.metaData != null) {
                    umengChannel = String.valueOf(info.metaData.get("UMENG_CHANNEL"));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return umengChannel;
    }

    /**
     * Besides the prefix test, the channel text must be exactly four characters long.
     */
    public static Boolean hasValidChannel(Context context) {
        String channel = getUmengChannel(context);
        return channel.startsWith("") && channel.length() == 4;
    }

    /**
     * Deletes a file, or a directory depth-first with children before the directory itself; the
     * result is whether the directory itself was removed, which fails if any child could not be
     * deleted. A missing path returns false without touching anything.
     */
    public static synchronized boolean deleteRecursively(File dir) {
        if (!dir.exists()) {
            return false;
        }
        if (dir.isFile()) {
            return dir.delete();
        } else {
            // 每处理一项索引回退一位；删除后列表变短时索引再随之回退
            for (int i = -1 + dir.listFiles().length; i >= 0; i--) {
                while (i >= dir.listFiles().length) {
                    i--;
                }
                if (i < 0) {
                    break;
                }
                // listFiles is called again here instead of being cached, so the entry deleted
                // always comes from the current listing.
                deleteRecursively(dir.listFiles()[i]);
            }
        }
        return dir.delete();
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE only if not yet granted, with request code 1002;
     * requestExternalStorageRetry makes the same request with 1003, so the activity's permission
     * callback can tell which call produced a result.
     */
    public static void requestStoragePermission(Activity activity) {
        // Check permission
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
    }

    /**
     * Lets layout run under a transparent status bar on API 21 and later; earlier versions are
     * left unchanged.
     */
    public static void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21表示5.0
            Window window = activity.getWindow();
            // 非全屏状态下，透明状态栏（去除半透明状态，否则状态栏无法正确显示我们设置的颜色）
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 内容延伸到状态栏下方
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // This flag must be set for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Accepts one or more ASCII digits only, so an empty string, a sign or a decimal point gives
     * false; a null argument throws.
     */
    public static boolean isNumeric(String str) {
        return str.matches("^[0-9]+$");
    }

    public static void requestExternalStorageRetry(Activity activity) {
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
        }
    }

    /**
     * Returns the device ID only when READ_PHONE_STATE is already granted; otherwise it starts a
     * request with code 1001 and returns an empty string at once, so the caller must call again
     * after the grant. Any exception from the telephony service is printed and also yields an
     * empty string.
     */
    public static String getDeviceImei(Activity activity) {
        String deviceId = "";
        // 获取TelephonyManager引用
        try {
            TelephonyManager telephonyManager
                    = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission
                    (activity, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceId = telephonyManager.getDeviceId();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1001);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId;
    }

    /**
     * Copies oldPath to toPath, creating the destination's parent folders first, and XORs every
     * byte with a fixed constant; since XOR is its own inverse, running the output through this
     * method again restores the input. A missing source returns silently and exceptions are only
     * printed.
     */
    public static void copyFileXor(String oldPath, String toPath) {
        try {
            File file_to = new File(toPath);
            File dir_to = new File(file_to.getParent());
            if (!dir_to.exists())
                dir_to.mkdirs();

            File file_old = new File(oldPath);
            if (!file_old.exists()) {
                return;
            }

            InputStream inputStream_from = new FileInputStream(oldPath);
            FileOutputStream fileOutputStream_to = new FileOutputStream(toPath);
            int byteread = 0; // 读取的字节数
            byte[] buffer = new byte[1024];

            while ((byteread = inputStream_from.read(buffer)) != -1) {
                // The whole 1024-byte buffer is transformed each pass, but only the first byteread
                // bytes are written, so bytes left over from an earlier read never reach the
                // output.
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = (byte) (buffer[i] ^ 0x3df);
                }
                fileOutputStream_to.write(buffer, 0, byteread);
            }
            inputStream_from.close();
            fileOutputStream_to.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Copies with one FileChannel.transferFrom of the source's full size, overwriting any existing
     * target. Empty paths or a missing source are logged and skipped, and the finally block closes
     * whichever channels were opened.
     */
    public static void copyFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            LogUtil.logInfo("copyFile fail");
            return;
        }
        File fileOld = new File(oldPath);
        File fileNew = new File(newPath);
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!fileOld.exists()) {
                LogUtil.logInfo("copyFile fail");
                return;
            }
            inChannel = new FileInputStream(fileOld).getChannel();
            outChannel = new FileOutputStream(fileNew).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Either button dismisses the dialog before calling back, negative to onFailure and positive
     * to onSuccess, so the callback runs on the UI thread after the dialog is gone; callback must
     * be non-null.
     */
    public static void showDeleteConfirmDialog(final Context context, final ActionCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("");
        builder.setMessage("是否删除该文件？（仅恢复文件）");
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onFailure();
            }
        });
        builder.setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onSuccess();
            }
        });

        builder.show();
    }

    /**
     * Registers a new or changed file with the media scanner. KitKat and later scan only this
     * path, with no MIME type or completion callback. Older versions broadcast instead,
     * re-scanning the whole external storage for a directory or just the one file otherwise.
     */
    public static void insertToMediaStore(Context context, File file) {
        LogUtil.logInfo("insertToMediaStore = " + file.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{
                            file.getAbsolutePath()},
                    null,
                    null);
        } else {
            final Intent intent;
            if (file.isDirectory()) {
                intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                intent.setClassName("com.android.providers.media",
                        "com.android.providers.media.MediaScannerReceiver");
                intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
            } else {
                intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * URL-encodes the company name and the app label as UTF-8 and joins them; an encoding failure
     * returns an empty string.
     */
    public static String buildEncodedAppInfo(Context context) {
        String ua = "";
        try {
            ua += URLEncoder.encode(getCompanyName(), "UTF-8");
            ua += "";
            ua += URLEncoder.encode(getAppName(context), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return ua;
    }

    /**
     * Builds "<local time>-<msgId>.txt" from a timestamp in seconds, which parseFileTimestamp
     * reads back by cutting at the last hyphen; a zero timestamp gives just msgId plus ".txt".
     */
    public static String buildBackupFileName(int timestamp, long msgId) {
        String fileName = formatTimestamp("yyyy-MM-dd_HH-mm-ss-", timestamp);
        fileName += String.valueOf(msgId);
        fileName += ".txt";
        return fileName;
    }

    /**
     * Same name as the overload above, taking the time and ID from the FileItem.
     */
    public static String buildBackupFileName(FileItem fileItem) {
        String fileName = formatTimestamp("yyyy-MM-dd_HH-mm-ss-", fileItem.getTime());
        fileName += String.valueOf(fileItem.getId());
        fileName += ".txt";
        return fileName;
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date; zero is treated as unset and
     * gives an empty string. Each call builds its own formatter, so no SimpleDateFormat instance
     * is shared between threads.
     */
    public static String formatTimestamp(String format, long timestamp) {
        if (timestamp == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        return sdf.format(new Date(timestamp * 1000L));
    }

    /**
     * Like buildBackupFileName, but keeps only the last four digits of the ID and appends the
     * original extension unless it is ".txt". For ID 123456 and name "a.jpg" this gives
     * "<time>-3456.jpg". A name with no dot, or whose only dot is its first character, gets no
     * extension because lastIndex must be above zero.
     */
    public static String buildFileNameWithExtension(FileItem fileItem) {
        String fileName = formatTimestamp("yyyy-MM-dd_HH-mm-ss-", fileItem.getTime());
        String id = String.valueOf(fileItem.getId());
        int from = id.length() - 4;
        if (from < 0)
            from = 0;
        fileName += id.substring(from, id.length());
        int lastIndex = fileItem.getName().lastIndexOf(".");
        if (lastIndex > 0) {
            String extension
                    = fileItem.getName().substring(lastIndex, fileItem.getName().length());
            if (!TextUtils.equals(".txt", extension)) {
                fileName += extension;
            }
        }
        return fileName;
    }

    /**
     * 格式化文件大小
     *
     * @return 返回格式化后的文件大小
     */
    public static String formatFileSize(long byteSize) {
        // Scales to GB, MB or KB by the largest unit the size strictly exceeds and formats with
        // two decimals, but appends no unit, so callers must add one. For 1536 bytes the KB branch
        // gives "1.50"; exactly 1024 bytes stays in the last branch as "1024.00".
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String finalFileSize = null;
        if (byteSize > 1024 * 1024 * 1024) {
            finalFileSize = decimalFormat.format(byteSize / (float) (1024 * 1024 * 1024)) + "";
        } else if (byteSize > 1024 * 1024) {
            finalFileSize = decimalFormat.format(byteSize / (float) (1024 * 1024)) + "";
        } else if (byteSize > 1024) {
            finalFileSize = decimalFormat.format(byteSize / (float) 1024) + "";
        } else {
            finalFileSize = decimalFormat.format(byteSize) + "";
        }
        return finalFileSize;
    }

    /**
     * Returns a value in [min, max] inclusive by rounding a uniform double scaled to the span: for
     * min 3 and max 7, round(n*4) is 0 to 4, giving 3 to 7. If max is below min, the span is
     * clamped to zero and min is returned.
     */
    public static int randomInt(int min, int max) {
        int bigger = max - min;
        if (bigger < 0)
            bigger = 0;
        double n = Math.random();
        return min + (int) Math.round(n * bigger);
    }

    /**
     * True for letters and digits as Character defines them, for characters accepted by
     * matchesCharPattern, and for a listed set of separators that includes space, colon, newline,
     * comma, period, exclamation mark and question mark.
     */
    public static boolean isWordOrPunctuation(char ch) {
        return matchesCharPattern(ch)
                || " ".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || ":".charAt(0) == ch
                || "\n".charAt(0) == ch
                || ",".charAt(0) == ch
                || ".".charAt(0) == ch
                || "!".charAt(0) == ch
                || "?".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || "".charAt(0) == ch
                || Character.isDigit(ch)
                || Character.isLetter(ch);
    }

    /**
     * Recovers epoch seconds from a name made by buildBackupFileName by dropping everything from
     * the last hyphen, which removes the "-<msgId>.txt" suffix, and parsing the rest; a name with
     * no hyphen after its first character returns 0.
     */
    public static int parseFileTimestamp(String fileName) {
        String format = "yyyy-MM-dd_HH-mm-ss";
        int end = fileName.lastIndexOf("-");
        int sec = 0;
        if (end > 0) sec = parseSecondsFromFormat(format, fileName.substring(0, end));
        return sec;
    }

    /**
     * Parses with the default locale and time zone and returns epoch seconds; a ParseException is
     * printed and yields 0, the same value formatTimestamp treats as unset.
     */
    public static int parseSecondsFromFormat(String formatString, String value) {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        Date date = null;
        try {
            date = format.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            return (int) (date.getTime() / 1000);
        }
        return 0;
    }

    /**
     * Reads text line by line with the platform default charset and ends each line with "\n", even
     * when the file's last line had none. A directory or a missing file returns an empty string,
     * and a read error returns whatever was read before it.
     */
    public static String readFileToString(String filePath) {
        StringBuilder str = new StringBuilder();
        File file = new File(filePath);

        if (file.isDirectory()) {

        } else {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line;

                //分行读取
                while (( line = buffreader.readLine()) != null) {
                    str.append(line).append("\n");
                }
                instream.close();
            } catch (java.io.FileNotFoundException e) {

            } catch (IOException e) {
            }
        }

        return str.toString();
    }

    /**
     * Picks a backup app component by DeviceInfo.brand and hands it to BakMsgGuid2Activity.start;
     * two brands go straight to their own launch helpers instead, and any brand not listed does
     * nothing.
     */
    public static void openBackupApp(Context context) {
        String pkg = "";
        String cls = "";
        switch (DeviceInfo.brand) {
            case "xiaomi":
                pkg = "";
                cls = "com.miui.backup.BackupActivity";
                break;
            case "oppo":
                openOppoBackup(context);
                return;
            case "huawei":
            case "honor":
                pkg = "";
                cls = "com.huawei.KoBackup.InitializeActivity";
                break;
            case "meizu":
                openMeizuBackup(context);
                return;
            case "gionee":
                pkg = "gn.com.android.synchronizer";
                cls = "gn.com.android.synchronizer.SettingNaviActivity";
                break;
            default:
                return;
        }
        BakMsgGuid2Activity.start(context, pkg, cls);
    }

    /**
     * For one model matched by name substring, and whenever the backup activity cannot be found,
     * opens internal storage settings instead of the backup component.
     */
    private static void openMeizuBackup(Context context) {
        if (Build.MODEL.toLowerCase().contains("m1 metal")) {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            context.startActivity(intent);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName cn = new ComponentName("",
                    "com.meizu.backup.ui.MainBackupAct");
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Tries three backup-activity components in turn, moving on only on ActivityNotFoundException,
     * and shows a toast if none of them exists.
     */
    private static void openOppoBackup(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName cn = new ComponentName(
                    "com.coloros.backuprestore",
                    "com.coloros.backuprestore.BootActivity");
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                ComponentName cn = new ComponentName(
                        "com.oppo.backuprestore",
                        "com.oppo.backuprestore.BootActivity");
                intent.setComponent(cn);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    ComponentName cn = new ComponentName(
                            "com.coloros.backuprestore",
                            "com.coloros.backuprestore.activity.BootActivity");
                    intent.setComponent(cn);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(context, "未找到备份软件，请您自行使用系统的备份软件，完成后回到本软件解析.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static boolean matchesCharPattern(char ch) {
        final String pattern = "";
        String mStr = String.valueOf(ch);
        return mStr.matches(pattern);
    }

    /**
     * Time is in epoch milliseconds; a time in the future gives a negative difference and so also
     * counts as within the hour.
     */
    public static boolean isWithinOneHour(long time) {
        return System.currentTimeMillis() - time <= 60 * 60 * 1000L;
    }

    /**
     * Same test as isWithinOneHour with a 24-hour window.
     */
    public static boolean isWithinOneDay(long time) {
        return System.currentTimeMillis() - time <= 24 * 60 * 60 * 1000L;
    }

    /**
     * BitmapFactory returns null when the resource cannot be decoded as an image.
     */
    public static Bitmap loadBitmapResource(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Writes the bitmap as PNG, which is lossless, so the quality of 100 has no effect; an
     * IOException is printed and the File is returned anyway, so callers should check that it
     * exists.
     */
    public static File saveBitmapToFile(Bitmap bm, String filePathName) {
        File myCaptureFile = new File(filePathName);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));

            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);

            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myCaptureFile;
    }

    /**
     * Keeps the first two characters and replaces every later one with '*', so "abcdef" becomes
     * "ab****"; strings of two or fewer characters come back unchanged.
     */
    public static String maskString(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = str.length(); i < len; i++) {
            if (i == 0 || i == 1) {
                sb.append(str.charAt(i));
            } else {
                sb.append("*");
            }
        }
        return sb.toString();
    }

    // 每20个字符中只保留第2个
    public static String maskPeriodically(String str) {
        StringBuilder sb = new StringBuilder();
        int target = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            // target is reset at each multiple of 20 to the index after it, so for 25 characters
            // only indices 1 and 21 survive, and "abcd" gives "*b**".
            if (i % 20 == 0) {
                target = i + 1;
            }
            if (i == target) {
                sb.append(str.charAt(i));
            } else {
                sb.append("*");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text of the first clip item, or null when the clipboard is empty or that item
     * has no text; the value is logged either way.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboardManager
                = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipData.Item item = clipData != null ? clipData.getItemAt(0) : null;
        String paste = null;
        if (item != null && item.getText() != null) {
            paste = item.getText().toString();
        }
        LogUtil.logInfo("ClipboardManager content = " + paste);
        return paste;
    }

    /**
     * Prefers the app's external cache directory; when that is null, falls back to a named folder
     * at the external storage root.
     */
    public static String getBackupDirectory(Context context) {
        String path = "";
        if (context.getExternalCacheDir() == null) {
            path = Environment.getExternalStorageDirectory() + "/数据恢复管家";
        } else {
            path = context.getExternalCacheDir().getPath();
        }
        return path;
    }

}
