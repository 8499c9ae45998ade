package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.StorageUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Walks storage folders on the IntentService worker thread and posts each found file as a
 * ScanEvent 101, then posts 201 when the walk ends while still running. Scan state lives in static
 * fields, so pause() and stop() reach every instance.
 */
public class ScanImageService extends IntentService {
    private static volatile boolean paused = false;
    /**
     * Maps a service id to its running flag. stop() writes false and onDestroy() removes the
     * entry, and isRunning() treats a missing entry as stopped.
     */
    private static Map<Integer, Boolean> runningServices = new ConcurrentHashMap();
    private String cacheDir;
    private int scanType;
    // Sizes of images already reported, so cached copies of them are skipped
    private Map<Long, Integer> scannedSizes = new HashMap();
    int index = 0;
    private int serviceId;
    private int retryCount = 0;
    /**
     * Set once when the instance is built, in whole seconds.
     */
    private int startTimeSeconds = (int) (System.currentTimeMillis() / 1000);

    /**
     * Listing a folder with this filter is what drives the recursive walk. It always returns
     * false, so listFiles builds no result array, and every file is handled as a side effect.
     */
    class DirectoryScanFilter implements FilenameFilter {
        DirectoryScanFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            // While paused, the worker polls every 500 ms, and it quits the entry as soon as this
            // id has been stopped. stop() also clears the pause flag, so a stopped scan leaves the
            // loop.
            while (paused) {
                try {
                    Thread.sleep(500);
                    if (!ScanImageService.this.isRunning()) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stopped scan posts nothing more, not even the rest of this folder.
            if (!ScanImageService.this.isRunning()) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            String path = fileEntry.getAbsolutePath();
            if (!fileEntry.isDirectory()) {
                long size = fileEntry.length();
                if (ScanImageService.this.shouldScan(size, path)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Reads only the header to get width, height and MIME type, without allocating
                    // pixel memory.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    // Rejects files that fail to decode (width or height is 0 or less, or the MIME
                    // type is null), along with WebP images.
                    if (opts.outWidth > 0 && opts.outHeight > 0 && opts.outMimeType != null && opts.outMimeType.toLowerCase().contains("image") && !opts.outMimeType.toLowerCase().contains("webp")) {
                        FileItem file = new FileItem();
                        file.setId(ScanImageService.this.index++);
                        file.setTime((int) (fileEntry.lastModified() / 1000));
                        file.setPath(path);
                        file.setSize(size);
                        file.setSizeText(Func.formatFileSize(size));
                        file.setWidth(opts.outWidth);
                        file.setHeight(opts.outHeight);
                        file.setName(fileEntry.getName());
                        // Keep a copy of the image in the cache folder of the current scan type
                        if (Func.isWithinOneDay(fileEntry.lastModified()) && (ScanImageService.this.scanType <= 2 || !Func.isWithinOneHour(fileEntry.lastModified()))) {
                            String localFilename = Func.buildBackupFileName(file);
                            String backupFolder = "/rtx4/";
                            // The folder defaults to /rtx4/ for any type outside 1 to 4. This
                            // keeps the cache folders in step with the ones read by
                            // scanCachedFiles.
                            switch (ScanImageService.this.scanType) {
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
                                default:
                                    break;
                            }
                            localFilename = ScanImageService.this.cacheDir + backupFolder + localFilename;
                            if (!new File(localFilename).exists()) {
                                Func.copyFileXor(file.getPath(), localFilename);
                            }
                        }
                        // Records the byte size so the cache passes skip files of equal size. Two
                        // different images of the same size count as one, so the cached copy of
                        // the second is hidden.
                        ScanImageService.this.scannedSizes.put(file.getSize(), Integer.valueOf(1));
                        EventBus.getDefault().post(new ScanEvent(101, ScanImageService.this.serviceId, file));
                    }
                }
            } else {
                // Recursion has no depth limit, so a very deep tree or a symlink loop can exhaust
                // the stack.
                ScanImageService.this.scanDirectory(path);
            }
            return false;
        }
    }

    /**
     * Reports files in a flat cache folder whose size was not seen during the live scan. It does
     * not recurse or check image bounds.
     */
    class UnseenFileFilter implements FilenameFilter {
        UnseenFileFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (!ScanImageService.this.isRunning()) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            if (fileEntry.isDirectory()) {
                return false;
            }
            String path = fileEntry.getAbsolutePath();
            long size = fileEntry.length();
            if (ScanImageService.this.scannedSizes.get(Long.valueOf(size)) == null || ScanImageService.this.scannedSizes.get(Long.valueOf(size)).intValue() != 1) {
                FileItem file = new FileItem();
                file.setId(ScanImageService.this.index++);
                file.setTime((int) (fileEntry.lastModified() / 1000));
                file.setPath(path);
                file.setSize(size);
                file.setSizeText(Func.formatFileSize(size));
                file.setName(fileEntry.getName());
                file.setThumbPath(ScanImageService.this.cacheDir + "/rtx/tmp/" + fileEntry.getName());
                EventBus.getDefault().post(new ScanEvent(101, ScanImageService.this.serviceId, file));
                return false;
            }
            return false;
        }
    }

    /**
     * Works like UnseenFileFilter, but it takes the time from the file name and falls back to the
     * modification time when Func.parseTime returns 0 or less.
     */
    class CachedFileFilter implements FilenameFilter {
        CachedFileFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            if (!ScanImageService.this.isRunning()) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            if (fileEntry.isDirectory()) {
                return false;
            }
            String path = fileEntry.getAbsolutePath();
            long size = fileEntry.length();
            if (ScanImageService.this.scannedSizes.get(Long.valueOf(size)) == null || ScanImageService.this.scannedSizes.get(Long.valueOf(size)).intValue() != 1) {
                FileItem file = new FileItem();
                file.setId(ScanImageService.this.index++);
                int tmpTime = Func.parseFileTimestamp(fileEntry.getName());
                if (tmpTime <= 0) {
                    tmpTime = (int) (fileEntry.lastModified() / 1000);
                }
                file.setTime(tmpTime);
                file.setPath(path);
                file.setSize(size);
                file.setSizeText(Func.formatFileSize(size));
                file.setName(fileEntry.getName());
                file.setThumbPath(ScanImageService.this.cacheDir + "/rtx/tmp/" + fileEntry.getName());
                EventBus.getDefault().post(new ScanEvent(101, ScanImageService.this.serviceId, file));
                return false;
            }
            return false;
        }
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Pause is shared across ids, so stopping any scan also resumes the others.
     */
    public static void stop(int id) {
        runningServices.put(Integer.valueOf(id), Boolean.valueOf(false));
        paused = false;
    }

    public static void resume() {
        paused = false;
    }

    public ScanImageService() {
        super("ScanImageService");
    }

    private boolean isRunning() {
        if (runningServices.get(Integer.valueOf(this.serviceId)) == null) {
            return false;
        }
        return runningServices.get(Integer.valueOf(this.serviceId)).booleanValue();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.cacheDir = Func.getBackupDirectory(this);
        File file = new File(this.cacheDir + "/rtx/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Move files left in the old data folder into the cache folder
        file = new File(this.cacheDir + "/data/");
        if (file.exists()) {
            File[] files = file.listFiles();
            for (File f : files) {
                String localFilename = Func.buildBackupFileName((int) (f.lastModified() / 1000), f.length());
                if (!new File(this.cacheDir + "/rtx/" + localFilename).exists()) {
                    Func.copyFile(f.getAbsolutePath(), this.cacheDir + "/rtx/" + localFilename);
                }
            }
            Func.deleteRecursively(file);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningServices.remove(Integer.valueOf(this.serviceId));
    }

    private void scanCachedFiles(String path) {
        // Drops the trailing slash, so the argument must end with one character to remove, like
        // "/rtx/".
        new File(path.substring(0, path.length() - 1)).listFiles(new CachedFileFilter());
    }

    private void scanUnseenFiles(String path) {
        new File(path.substring(0, path.length() - 1)).listFiles(new UnseenFileFilter());
    }

    private boolean shouldScan(long size, String fullPath) {
        // Keeps files from 1024 bytes up to just under 60388608 bytes and rejects the listed
        // extensions. The match is case-sensitive, so ".GIF" still passes.
        boolean wanted = !fullPath.contains("/luckyMoneyEffect/") && !fullPath.endsWith(".gif") && !fullPath.endsWith(".mp4")
                && !fullPath.endsWith(".txt") && !fullPath.endsWith(".db") && !fullPath.endsWith(".apk") && !fullPath.endsWith(".ppm")
                && !fullPath.endsWith(".zip") && !fullPath.endsWith(".slk") && !fullPath.endsWith(".json") && !fullPath.endsWith(".so")
                && !fullPath.endsWith(".js") && !fullPath.endsWith(".log") && !fullPath.endsWith(".html") && !fullPath.endsWith(".amr")
                && !fullPath.endsWith(".xlog") && !fullPath.endsWith(".xml") && !fullPath.endsWith(".cnt") && !fullPath.endsWith(".2nd")
                && !fullPath.contains("com.sinyee.babybus") && size >= 1024 && size < 60388608;
        // Type 3 skips messenger and app-data folders, the first two cache folders and files under
        // 100000 bytes.
        if (this.scanType == 3 && (fullPath.contains("/tencent/MobileQQ") || fullPath.contains("/tencent/MicroMsg") || fullPath.contains("/Android/data/") || fullPath.contains("/rtx/") || fullPath.contains("/rtx2/") || size < 100000)) {
            wanted = false;
        }
        if (fullPath.contains("/MobileQQ/newpoke/") || fullPath.contains("/MobileQQ/poke/") || fullPath.contains("/MobileQQ/QWallet/") || fullPath.contains("/mobileqq/files/QWallet/") || fullPath.contains("/MobileQQ/pttPanelAnimations/") || fullPath.contains("/MobileQQ/DoutuRes/") || fullPath.contains("/MicroMsg/wxanewfiles/") || fullPath.contains("/MicroMsg/vusericon/") || fullPath.contains("/MicroMsg/wallet/mall/")) {
            wanted = false;
        }
        return wanted;
    }

    private void scanDirectory(String path) {
        if (isRunning()) {
            new File(path).listFiles(new DirectoryScanFilter());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The id defaults to 0 when the extra is missing. Marking it running must come before any
        // scanDirectory call, because scanDirectory checks isRunning().
        this.serviceId = intent.getIntExtra("service_id", 0);
        runningServices.put(Integer.valueOf(this.serviceId), Boolean.valueOf(true));
        this.scanType = intent.getIntExtra("scan_type", 0);
        // The field belongs to the instance, which an IntentService reuses across queued intents,
        // so it must be cleared per intent.
        this.scannedSizes.clear();
        String path = intent.getStringExtra("path");
        String path2 = intent.getStringExtra("path2");
        String path3 = intent.getStringExtra("path3");
        String path4 = intent.getStringExtra("path4");
        String path5 = intent.getStringExtra("path5");
        String sdCardPath = StorageUtil.getVolumePath(this, true);
        // The order is path3, path2, path, path4, path5. Because the size map fills as images are
        // found, this order decides which duplicate gets reported. Unlike the others, path is
        // scanned without an empty check.
        if (!TextUtils.isEmpty(path3)) {
            scanDirectory(path3);
        }
        if (!TextUtils.isEmpty(path2)) {
            scanDirectory(path2);
        }
        scanDirectory(path);
        if (!TextUtils.isEmpty(path4)) {
            scanDirectory(path4);
        }
        if (!TextUtils.isEmpty(path5)) {
            scanDirectory(path5);
        }
        // Cache passes run after the live scan, because their filters rely on scannedSizes being
        // filled.
        if (intent.getBooleanExtra("isNeedCache", false)) {
            switch (this.scanType) {
                case 1:
                    scanCachedFiles(this.cacheDir + "/rtx/");
                    break;
                case 2:
                    scanCachedFiles(this.cacheDir + "/rtx2/");
                    break;
                case 3:
                    scanCachedFiles(this.cacheDir + "/rtx3/");
                    scanUnseenFiles(this.cacheDir + "/rtx5/");
                    if (!TextUtils.isEmpty(sdCardPath)) {
                        scanDirectory(sdCardPath);
                        break;
                    }
                    break;
                case 4:
                    scanCachedFiles(this.cacheDir + "/rtx4/");
                    scanUnseenFiles(this.cacheDir + "/rtx5/");
                    if (!TextUtils.isEmpty(sdCardPath)) {
                        scanDirectory(sdCardPath);
                        break;
                    }
                    break;
            }
        }
        // The finish event is posted only when the scan was not stopped.
        if (isRunning()) {
            EventBus.getDefault().post(new ScanEvent(201, this.serviceId, null));
        }
    }
}
