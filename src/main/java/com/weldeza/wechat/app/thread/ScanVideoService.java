package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Recursively scans external storage for video files, whatever their name (the messenger keeps
 * some without an extension or as .tmp). Each one is posted as a ScanEvent 106, followed by 206
 * when the scan finishes while still running. The pause and stop state is static.
 */
public class ScanVideoService extends IntentService {
    private static volatile boolean paused = false;
    /**
     * Running flag per service_id. An id absent from the map counts as stopped, and onDestroy
     * drops the entry.
     */
    private static Map<Integer, Boolean> runningServices = new ConcurrentHashMap();
    /**
     * Never reset, so FileItem ids keep rising across intents handled by the same instance.
     */
    int index = 0;
    private int serviceId;

    class VideoScanFilter implements FilenameFilter {
        VideoScanFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            while (ScanVideoService.paused) {
                try {
                    Thread.sleep(500);
                    if (!ScanVideoService.this.isRunning()) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stopped scan posts nothing more, not even the rest of this folder.
            if (!ScanVideoService.this.isRunning()) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            String path = fileEntry.getAbsolutePath();
            if (!fileEntry.isDirectory()) {
                // Every file is opened and its first 12 bytes read; names and extensions play no
                // part.
                if (isVideo(fileEntry)) {
                    long size = fileEntry.length();
                    FileItem file = new FileItem();
                    file.setId(ScanVideoService.this.index++);
                    file.setTime((int) (fileEntry.lastModified() / 1000));
                    file.setSortValue(file.getTime());
                    file.setPath(path);
                    file.setSize(size);
                    file.setSizeText(Func.formatFileSize(size));
                    file.setName(fileEntry.getName());
                    EventBus.getDefault().post(new ScanEvent(106, ScanVideoService.this.serviceId, file));
                }
            } else {
                ScanVideoService.this.scanDirectory(path);
            }
            return false;
        }
    }

    /**
     * MP4, MOV and 3GP files carry an "ftyp" box at byte 4. HEIF and AVIF images use the same box,
     * so their brands are left out.
     */
    private static boolean isVideo(File file) {
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(file)) {
            // Unreadable files and files shorter than 12 bytes are not videos.
            if (in.read(head) < 12) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // ISO_8859_1 maps each byte to one char, so bytes 4..11 become an 8-char box type plus
        // brand.
        String box = new String(head, 4, 8, StandardCharsets.ISO_8859_1);
        return box.startsWith("ftyp") && !box.startsWith("ftyphei") && !box.startsWith("ftypmif1") && !box.startsWith("ftypavif");
    }

    public static void pauseScan() {
        paused = true;
    }

    /**
     * Pause is shared across ids, so stopping one scan also resumes the others.
     */
    public static void stopScan(int id) {
        // Sets false rather than removing the entry, so the id stays stopped until onHandleIntent
        // for it sets true again.
        runningServices.put(Integer.valueOf(id), Boolean.valueOf(false));
        paused = false;
    }

    public static void resumeScan() {
        paused = false;
    }

    public ScanVideoService() {
        super("ScanVideoService");
    }

    private boolean isRunning() {
        if (runningServices.get(Integer.valueOf(this.serviceId)) == null) {
            return false;
        }
        return runningServices.get(Integer.valueOf(this.serviceId)).booleanValue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningServices.remove(Integer.valueOf(this.serviceId));
    }

    private void scanDirectory(String path) {
        if (isRunning()) {
            new File(path).listFiles(new VideoScanFilter());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.serviceId = intent.getIntExtra("service_id", 0);
        // Registered before scanning, so a stopScan for this id that came earlier is overwritten.
        runningServices.put(Integer.valueOf(this.serviceId), Boolean.valueOf(true));
        scanDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        // 206 is posted only when this id was not stopped during the scan.
        if (isRunning()) {
            EventBus.getDefault().post(new ScanEvent(206, this.serviceId, null));
        }
    }
}
