package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.weldeza.wechat.app.model.BackupFolder;
import com.weldeza.wechat.app.model.ScanEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * Type 1: lists the backup zips lying in the app folder (where BakMsgUserActivity unpacks them
 * and looks beside them), posting a ScanEvent 102 with a BackupFolder for each and 202 at the end.
 */
public class ScanFileService extends IntentService {

    public ScanFileService() {
        super("ScanFileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the top level is listed. A missing folder gives null, and then only 202 is posted.
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "数据恢复管家").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".zip")) {
                    BackupFolder backupFolder = new BackupFolder();
                    backupFolder.setPath(file.getAbsolutePath());
                    // Modified time in seconds.
                    backupFolder.setTime((int) (file.lastModified() / 1000));
                    EventBus.getDefault().post(new ScanEvent(102, 0, backupFolder));
                }
            }
        }
        EventBus.getDefault().post(new ScanEvent(202));
    }
}
