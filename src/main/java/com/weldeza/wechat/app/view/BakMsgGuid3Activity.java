/*
 * Lists the backup folders found by ScanFileService so the user can pick one to restore WeChat or
 * QQ messages from. Each onResume clears the list and starts a scan. Found folders arrive one at a
 * time as event 102 and are appended to backupFolders, and event 202 marks the end of the scan. At
 * the end, an empty result shows a hint. A single folder opens BakMsgUserActivity directly and
 * closes this screen. Several folders are sorted newest first and wait for a tap.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.BackupInfoAdapter;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.BackupFolder;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ScanFileService;
import com.weldeza.wechat.app.util.SettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BakMsgGuid3Activity extends BaseActivity {
    /**
     * Handed to backupAdapter at creation and changed in place afterwards, with
     * notifyDataSetChanged called after each change. Click handlers use the list position as an
     * index into it.
     */
    private List<BackupFolder> backupFolders = new ArrayList<>();
    private BackupInfoAdapter backupAdapter;

    private void initViews() {
        // Starts as the WeChat tool name and the QQ branch swaps it. It only appears in the
        // PC-connected hint below.
        String exeName = "BackupWX.exe";
        if (AppConfig.isQq) {
            setTitleText("恢复QQ消息");
            exeName = "BackupQQ.exe";
        } else {
            setTitleText("恢复微信消息");
        }

        ListView listView = findViewById(R.id.list_view);
        backupAdapter = new BackupInfoAdapter(BakMsgGuid3Activity.this, backupFolders);
        listView.setAdapter(backupAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BakMsgGuid3Activity.this, BakMsgUserActivity.class);
                // The clicked position is used directly as an index into backupFolders, so it
                // relies on the adapter showing the list in its current order.
                intent.putExtra("path", backupFolders.get(position).getPath());
                startActivity(intent);
            }
        });

        TextView tvBackup = findViewById(R.id.tv_backup1);
        TextView tvBackupGuide = findViewById(R.id.tv_backup);

        // With a PC connected, the guide link is hidden and the text suggests restarting the
        // desktop tool. Otherwise the link opens the second guide step with from_guid3 set to
        // true.
        if (AppConfig.pcConnected) {
            tvBackup.setText("如果连接电脑备份失败，\n您可以尝试重启电脑上的" + exeName);
            tvBackupGuide.setVisibility(View.GONE);
        } else {
            tvBackupGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BakMsgGuid3Activity.this, BakMsgGuid2Activity.class);
                    intent.putExtra("from_guid3", true);
                    startActivity(intent);
                }
            });
        }
    }

    private void startScan() {
        // Cleared before each scan so results from an earlier resume are not listed twice.
        backupFolders.clear();
        backupAdapter.notifyDataSetChanged();

        Intent intent = new Intent(this, ScanFileService.class);
        intent.putExtra("type", 1);
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bak_msg_guid3);
        // Read before initViews because the title and the tool name both depend on AppConfig.isQq.
        AppConfig.isQq = SettingsPrefs.getBoolean(this, "is_qq", false);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanEvent event) {
        switch (event.type) {
            // a backup folder was found
            case 102: {
                BackupFolder backupFolder = (BackupFolder) event.data;
                backupFolders.add(backupFolder);
                backupAdapter.notifyDataSetChanged();
                break;
            }
            // scanning for backup folders has finished
            case 202: {
                if (backupFolders.size() == 0) {
                    TextView textView = findViewById(R.id.tv_shouming);
                    textView.setText("未检测到备份数据，请按照操作说明进行备份");
                } else if (backupFolders.size() == 1) {
                    // A single folder needs no choice, so it opens at once and finish removes this
                    // screen from the back stack.
                    Intent intent = new Intent(this, BakMsgUserActivity.class);
                    intent.putExtra("path", backupFolders.get(0).getPath());
                    startActivity(intent);
                    finish();
                } else {
                    // Sorts descending by time. For times 5 and 9, compare returns 9 - 5 = 4, so
                    // the folder with time 9 comes first.
                    Collections.sort(backupFolders, new Comparator() {
                        public int compareByTimeDesc(BackupFolder p1, BackupFolder p2) {
                            return p2.getTime() - p1.getTime();
                        }

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByTimeDesc((BackupFolder) o1, (BackupFolder) o2);
                        }
                    });

                    backupAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans on every resume, not just on create, so the list is rebuilt when the user comes
        // back from another screen. startScan clears the old results first.
        startScan();
    }
}
