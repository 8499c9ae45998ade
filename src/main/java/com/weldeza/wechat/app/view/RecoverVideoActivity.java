/*
 * Lists recovered videos in a grid and opens or deletes them. onCreate builds the grid and then
 * runs loadVideos on a new thread. There, scanFiles walks a fixed external-storage folder
 * recursively into scanned, which is sorted newest first and appended to videos on the UI thread
 * before the adapter redraws. A tap passes the chosen FileItem to DetailVideoActivity, and a
 * confirmed long press deletes the file and its entry.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.MediaGridAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.ActionCallback;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 已恢复的微信视频
 */
public class RecoverVideoActivity extends BaseActivity {
    /**
     * The adapter's list; it changes only on the UI thread, either in the post from loadVideos or
     * in a delete.
     */
    private List<FileItem> videos = new ArrayList<FileItem>();
    // Filled by the scan thread; handed to videos, the grid's list, on the UI thread.
    private List<FileItem> scanned = new ArrayList<FileItem>();
    private MediaGridAdapter adapter;
    private String dirName = "数据恢复管家/微信视频恢复/";

    /**
     * Same traversal as the other screens: the filter collects every file into scanned and always
     * returns false, recursing into subfolders.
     */
    private void scanFiles(String filePath) {
        File file = new File(filePath);
        file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File f = new File(dir, filename);
                String filePath = f.getAbsolutePath();

                //文件
                if (!f.isDirectory()) {
                        // Unlike the image and voice screens, the name is left unset; only path,
                        // size, size text and time are filled.
                        long fileSize = f.length();
                        FileItem fileItem = new FileItem();
                        fileItem.setPath(filePath);
                        fileItem.setSize(fileSize);
                        fileItem.setSizeText(Func.formatFileSize(fileSize));

                        // A timestamp parsed from the name wins; zero or less falls back to
                        // last-modified seconds.
                        int utc = Func.parseFileTimestamp(f.getName());
                        if(utc<=0){
                            utc = (int)(f.lastModified()/1000);
                        }
                        fileItem.setTime(utc);

                        scanned.add(fileItem);

                }
                //目录
                else {
                    scanFiles(filePath);
                }
                return false;
            }
        });
    }
    /**
     * Runs the scan on the calling thread, a worker thread started by onCreate, so a large folder
     * does not hold up the main thread; the sorted result reaches the grid on the UI thread.
     */
    private void loadVideos() {
        LogUtil.logInfo("scanDisk start");
        //扫描视频
        String dirPath = Environment.getExternalStorageDirectory() + "/" + dirName;
        scanFiles(dirPath);
        LogUtil.logInfo("scanDisk end = "+scanned.size());

        // Sorted on the worker before the hand-off, so times 300, 100, 200 reach the grid as 300,
        // 200, 100.
        Collections.sort(scanned, new Comparator<FileItem>() {
            public int compare(FileItem o1, FileItem o2) {
                return o2.getTime()-o1.getTime();
            }
        });
        runOnUiThread(new Runnable() {
            public void run() {
                // Appends rather than replaces; loadVideos runs once per onCreate, so videos
                // starts empty and receives each item once.
                videos.addAll(scanned);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initView() {
        setTitleText("已恢复的视频");
        GridView gridView = findViewById(R.id.gridView);
        adapter = new MediaGridAdapter(this,videos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(RecoverVideoActivity.this,DetailVideoActivity.class);
                // Sends the whole FileItem as an extra, which only compiles if FileItem is
                // Serializable or Parcelable.
                intent.putExtra("image_info",videos.get(position));
                startActivity(intent);

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Func.showDeleteConfirmDialog(RecoverVideoActivity.this, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // The list entry is removed even when file.delete returns false.
                        File file = new File(videos.get(position).getPath());
                        file.delete();
                        videos.remove(position);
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
        tvNote.setText("视频存储在："+dirName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_video);
        initView();

        // Starts after initView, so the adapter exists when the UI-thread post in loadVideos runs.
        new Thread() {
            public void run() {
                loadVideos();
            }
        }.start();
    }
}
