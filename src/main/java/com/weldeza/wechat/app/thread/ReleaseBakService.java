package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.ZipExtractor;

import org.greenrobot.eventbus.EventBus;

/**
 * Unpacks the backup zip "bak_file" into the app folder (giving apps/com.tencent.mm, ...),
 * posting the unpack progress as ScanEvent 302 and 200 once it is done.
 */
public class ReleaseBakService extends IntentService {

    public ReleaseBakService() {
        super("ReleaseBakService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String bakFile = intent.getStringExtra("bak_file");
        // This is the same folder ScanFileService lists zips from, so the unpacked tree lands
        // beside them.
        String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "数据恢复管家";
        // Every report posts 302 with the percentage cut to int, so 99.7 gives 99. A 200 follows
        // each report at or past 100.
        ZipExtractor.unzip(bakFile, appDir, null, new ZipExtractor.ProgressListener() {
            @Override
            public void onProgress(double progress) {
                EventBus.getDefault().post(new ScanEvent(302, 0, (int) progress));
                if (progress >= 100) {
                    EventBus.getDefault().post(new ScanEvent(200));
                }
            }
        });
    }
}
