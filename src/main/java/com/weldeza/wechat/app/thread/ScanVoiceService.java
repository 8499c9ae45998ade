package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Recursively scans external storage for .amr files larger than 1000 bytes. Each one is posted as
 * a ScanEvent 107, followed by 207 when the scan finishes while still running. The pause and stop
 * state is static and shared by all instances.
 */
public class ScanVoiceService extends IntentService {
    private static volatile boolean paused = false;
    private static Map<Integer, Boolean> runningServices = new ConcurrentHashMap();
    int index = 0;
    private int serviceId;

    class VoiceScanFilter implements FilenameFilter {
        VoiceScanFilter() {
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Waits in 500 ms steps while paused, and leaves once this id is stopped. stop() also
            // clears the pause flag.
            while (ScanVoiceService.paused) {
                try {
                    Thread.sleep(500);
                    if (!ScanVoiceService.this.isRunning()) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // A stopped scan posts nothing more, not even the rest of this folder.
            if (!ScanVoiceService.this.isRunning()) {
                return false;
            }
            File fileEntry = new File(dir, filename);
            String path = fileEntry.getAbsolutePath();
            if (!fileEntry.isDirectory()) {
                long size = fileEntry.length();
                // The extension check is case-sensitive, and files of exactly 1000 bytes are
                // skipped.
                if (filename.endsWith(".amr") && size > 1000) {
                    LogUtil.logInfo("scan voice = " + path);
                    FileItem file = new FileItem();
                    file.setId(ScanVoiceService.this.index++);
                    file.setTime((int) (fileEntry.lastModified() / 1000));
                    file.setPath(path);
                    file.setSize(size);
                    file.setSizeText(Func.formatFileSize(size));
                    file.setName(fileEntry.getName());
                    EventBus.getDefault().post(new ScanEvent(107, ScanVoiceService.this.serviceId, file));
                }
            } else {
                // Recursion has no depth limit, and each level checks isRunning() before listing.
                ScanVoiceService.this.scanDirectory(path);
            }
            // Always false, so listFiles only drives the walk and collects nothing.
            return false;
        }
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Pause is shared across ids, so stopping one scan also resumes the others.
     */
    public static void stop(int id) {
        runningServices.put(Integer.valueOf(id), Boolean.valueOf(false));
        paused = false;
    }

    public static void resume() {
        paused = false;
    }

    public ScanVoiceService() {
        super("ScanVoiceService");
        LogUtil.logInfo("ScanVoiceService");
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
        LogUtil.logInfo("ScanVoiceService onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningServices.remove(Integer.valueOf(this.serviceId));
        LogUtil.logInfo("ScanVoiceService onDestroy");
    }

    private void scanDirectory(String path) {
        if (isRunning()) {
            new File(path).listFiles(new VoiceScanFilter());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.logInfo("onHandleIntent");
        // A missing id defaults to 0. It must be marked running before scanDirectory, which checks
        // the flag first.
        this.serviceId = intent.getIntExtra("service_id", 0);
        runningServices.put(Integer.valueOf(this.serviceId), Boolean.valueOf(true));
        scanDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (isRunning()) {
            EventBus.getDefault().post(new ScanEvent(207, this.serviceId, null));
        }
    }
}
