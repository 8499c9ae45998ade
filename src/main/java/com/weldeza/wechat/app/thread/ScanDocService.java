package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;

import java.io.File;
import java.io.FilenameFilter;

import org.greenrobot.eventbus.EventBus;

/**
 * Recursively scans the folders given as "path2" and "path" for documents (office files, PDF and
 * text). Each one is posted as a ScanEvent 108, followed by 208 when the scan finishes while still
 * running. Callers pass no id, so the pause and stop state is one static pair of flags.
 */
public class ScanDocService extends IntentService {
    private static final String[] DOC_TYPES = {".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt"};
    private static volatile boolean paused = false;
    private static volatile boolean running = false;

    /**
     * Used only for its side effects: accept posts matches and recurses into folders. It always
     * returns false, so listFiles builds an empty array.
     */
    class DocScanFilter implements FilenameFilter {
        DocScanFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Holds the scan thread while paused, checking every 500 ms whether the scan was
            // stopped.
            while (paused) {
                try {
                    Thread.sleep(500);
                    if (!running) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stopped scan posts nothing more, not even the rest of this folder.
            if (!running) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            String path = fileEntry.getAbsolutePath();
            if (!fileEntry.isDirectory()) {
                // Matching is by extension in any case; empty files are skipped.
                if (isDoc(filename) && fileEntry.length() > 0) {
                    long size = fileEntry.length();
                    FileItem file = new FileItem();
                    file.setTime((int) (fileEntry.lastModified() / 1000));
                    file.setSortValue(file.getTime());
                    file.setPath(path);
                    file.setSize(size);
                    file.setSizeText(Func.formatFileSize(size));
                    file.setName(fileEntry.getName());
                    EventBus.getDefault().post(new ScanEvent(108, 0, file));
                }
            } else {
                // Recursion happens inside the listFiles call, so deep trees deepen the stack.
                ScanDocService.this.scanDirectory(path);
            }
            return false;
        }
    }

    private static boolean isDoc(String filename) {
        String name = filename.toLowerCase();
        for (String type : DOC_TYPES) {
            if (name.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    public static void pauseScan() {
        paused = true;
    }

    public static void stopScan() {
        running = false;
        paused = false;
    }

    public static void resumeScan() {
        paused = false;
    }

    public ScanDocService() {
        super("ScanDocService");
    }

    private void scanDirectory(String path) {
        if (running) {
            new File(path).listFiles(new DocScanFilter());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before scanning, so a stopScan left from an earlier run is cleared here.
        running = true;
        String path = intent.getStringExtra("path");
        String path2 = intent.getStringExtra("path2");
        if (!TextUtils.isEmpty(path2)) {
            scanDirectory(path2);
        }
        if (!TextUtils.isEmpty(path)) {
            scanDirectory(path);
        }
        // 208 is posted only when stopScan did not run during the scan.
        if (running) {
            EventBus.getDefault().post(new ScanEvent(208, 0, null));
        }
    }
}
