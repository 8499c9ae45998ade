/*
 * Lists every file under the recovery folder on external storage in a grid and lets a long press
 * delete one after confirmation. onCreate builds the adapter over the shared files list first;
 * scanDisk then fills that list on the calling thread and notifies the adapter. The long-press
 * handler removes entries from the same list, so list indexes and grid positions always match.
 */
package com.weldeza.wechat.app.view;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.DocGridAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.ActionCallback;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class RecoverFileActivity extends BaseActivity {
    private DocGridAdapter adapter;

    private List<FileItem> files = new ArrayList<>();
    private String recoverDir = "数据恢复管家/微信文档恢复/";

    // Walks the directory tree; the filter collects files as a side effect
    private void scanDirectory(String filePath) {
        // accept returns false for every entry, so the array from listFiles is always empty and
        // only the files list fills up; directories are descended into but never added, and the
        // time is stored in whole seconds cast to int.
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                File file = new File(current, name);
                String path = file.getAbsolutePath();
                if (!file.isDirectory()) {
                    long size = file.length();
                    FileItem fileItem = new FileItem();
                    long timestamp = file.lastModified() / 1000;
                    fileItem.setTime((int) timestamp);
                    fileItem.setPath(path);
                    fileItem.setSize(size);
                    fileItem.setSizeText(Func.formatFileSize(size));
                    fileItem.setName(file.getName());
                    files.add(fileItem);
                } else {
                    scanDirectory(path);
                }
                return false;
            }
        };
        File file = new File(filePath);
        // The return value is discarded, so a missing folder, for which listFiles returns null,
        // simply leaves the grid empty.
        file.listFiles(filenameFilter);
    }

    private void scanDisk() {
        LogUtil.logInfo("scanDisk start");
        String path = Environment.getExternalStorageDirectory() + "/" + recoverDir;
        scanDirectory(path);
        LogUtil.logInfo("scanDisk end");
        // The adapter was built over this same list before the scan, so one notify is enough to
        // show all results.
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        setTitleText("已恢复的文件");
        GridView gridView = findViewById(R.id.gridView);
        adapter = new DocGridAdapter(this, files, false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                Func.showDeleteConfirmDialog(RecoverFileActivity.this, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // pos indexes both the file path and the list entry, which holds because
                        // the adapter reads from this same list.
                        File file = new File(files.get(pos).getPath());
                        file.delete();
                        files.remove(pos);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                return true;
            }
        });
        TextView tvNote = findViewById(R.id.tv_note);
        // Shows the folder relative to external storage, matching the path that scanDisk uses.
        tvNote.setText("文件存储在：" + recoverDir);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_file);
        initView();
        scanDisk();
    }
}
