/*
 * Shows recovered pictures in a selectable grid and fills it from a background walk of a fixed
 * external-storage folder. loadImages first renames an older folder to the current one. It then
 * starts a thread that runs scanFiles recursively, turning each file into a FileItem in scanned.
 * refreshTask runs on the main-thread handler in batches during the scan and once more after a
 * newest-first sort, copying scanned into files, the list the adapter draws. The scanning flag
 * gates both a second scan and long-press deletion, and a tap opens a window of paths in
 * ImagePageViewActivity.
 */
package com.weldeza.wechat.app.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.SelectableMediaAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.ActionCallback;
import com.weldeza.wechat.app.util.Func;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 已恢复的微信图片
 */
public class RecoverImageActivity extends BaseActivity {
    /**
     * The adapter's own list; it changes only on the UI thread, either in refreshTask or in a
     * confirmed delete.
     */
    private List<FileItem> files = new ArrayList<FileItem>();
    // Filled by the scan thread; refreshTask copies it into files, the grid's list, on the UI thread.
    private List<FileItem> scanned = Collections.synchronizedList(new ArrayList<FileItem>());
    private SelectableMediaAdapter adapter;
    private String dirName = "数据恢复管家/图片恢复/";

    /**
     * Built during construction on the main thread, so runnables posted from the scan thread still
     * run on the main thread.
     */
    private Handler handler = new Handler();

    /**
     * Uses listFiles only as a walker: the filter records each regular file and recurses into each
     * directory, and the false return keeps the returned array empty. If the path is missing or
     * unreadable, listFiles yields nothing and the filter never runs.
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
                    long fileSize = f.length();
                    FileItem fileItem = new FileItem();
                    fileItem.setPath(filePath);
                    fileItem.setSize(fileSize);
                    fileItem.setSizeText(Func.formatFileSize(fileSize));
                    fileItem.setName(f.getName());

                    // A timestamp parsed from the name wins; zero or less falls back to
                    // last-modified seconds, e.g. 1,600,000,000,000 ms becomes 1,600,000,000.
                    int utc = Func.parseFileTimestamp(f.getName());
                    if(utc<=0){
                        utc = (int)(f.lastModified()/1000);
                    }
                    fileItem.setTime(utc);

                    scanned.add(fileItem);
                    //分批刷新列表
                    if(scanned.size()==100 || scanned.size()%200==0){
                        // Fires at 100 items and then at each multiple of 200 (200, 400, 600), so
                        // the grid fills in batches rather than once per file. The copy runs 100
                        // ms later and takes whatever scanned holds by then.
                        handler.postDelayed(refreshTask,100);
                    }
                }
                //目录
                else {
                    scanFiles(filePath);
                }
                return false;
            }
        });
    }
    private boolean scanning = false;
    /**
     * A call while a scan is running still does the folder move, then returns without starting a
     * second thread.
     */
    private void loadImages() {

        //从旧目录移动到新目录
        String oldDir = Environment.getExternalStorageDirectory()+"/数据恢复管家/微信图片恢复/";
        // The rename result is ignored, so if it fails, for example because the new folder already
        // exists, only the new folder is scanned.
        File file = new File(oldDir);
        if(file.exists()){
            String newDir = Environment.getExternalStorageDirectory()+"/数据恢复管家/图片恢复/";
            file.renameTo(new File(newDir));
        }

        if(scanning){
            return;
        }
        scanning = true;
        // Emptied before the worker starts, so the scan begins from nothing while files keeps
        // showing the previous results until the next refresh.
        scanned.clear();
        new Thread() {
            public void run() {
                //扫描图片
                scanFiles(Environment.getExternalStorageDirectory() + "/" + dirName);

                // Newest first: compare(200, 300) returns 300 - 200 = 100, so the item with time
                // 300 sorts ahead.
                Collections.sort(scanned, new Comparator<FileItem>() {
                    public int compare(FileItem o1, FileItem o2) {
                        return o2.getTime()-o1.getTime();
                    }
                });

                // Final refresh after the sort, so the grid ends with every scanned item in date
                // order.
                handler.postDelayed(refreshTask,100);

                // Cleared on the UI thread right after that refresh, so no delete runs before the
                // sorted list has been drawn.
                handler.postDelayed(new Runnable(){
                    public void run(){
                        scanning = false;
                    }
                },100);


            }
        }.start();
    }

    Runnable refreshTask = new Runnable(){
        public void run(){
            // Replaces rather than appends, so repeated batch refreshes never show an item twice.
            files.clear();
            files.addAll(scanned);
            adapter.notifyDataSetChanged();
        }
    };

    private void initView() {
        setTitleText("已恢复的图片");
        GridView gridView = findViewById(R.id.gridView);
        adapter = new SelectableMediaAdapter(this,files);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] filePaths = new String[files.size()];

                //图片预览属性
                int pvSize = 500;


                // The window starts up to 500 items before the tap and holds at most 1000 paths.
                // For example, tapping item 30 gives start 0, and tapping item 700 gives start
                // 200.
                int start = position-pvSize;
                if(start<0){
                    start = 0;
                }
                int cnt = 0;
                List<FileItem> tmpFiles = new ArrayList<FileItem>();
                tmpFiles.addAll(files);//复制一份，避免扫描线程同时修改列表
                // The array is sized to the full list, so slots past cnt stay null when the window
                // is smaller; e.g. 1200 files tapped at 700 gives start 200 and 1000 filled slots
                // with 200 nulls at the end.
                for(int i=start;i<tmpFiles.size()&&cnt<pvSize*2;i++) {
                    filePaths[cnt] = tmpFiles.get(i).getPath();
                    cnt++;
                }
                Intent intent = new Intent(RecoverImageActivity.this, ImagePageViewActivity.class);
                intent.putExtra("image_path", filePaths);
                // Relative to start, so it indexes the tapped path inside the passed array, e.g.
                // 700 - 200 = 500.
                intent.putExtra("position", position-start);
                startActivity(intent);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Func.showDeleteConfirmDialog(RecoverImageActivity.this, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // While scanning, a pending refresh would copy scanned back over files, so
                        // the delete waits for the scan to finish. The list entry is removed
                        // whether or not file.delete returns true.
                        if(!scanning){
                            File file = new File(files.get(position).getPath());
                            file.delete();
                            files.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            Toast.makeText(RecoverImageActivity.this,"请等待扫描完成",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                return true;
            }
        });
        TextView tv_note = findViewById(R.id.tv_note);
        tv_note.setText("图片存储在：相册和目录\""+dirName+"\"下");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);
        initView();

        // Runs after initView so the adapter exists before any refresh touches it.
        loadImages();
    }
}
