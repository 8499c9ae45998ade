/*
 * Lists recovered voice files, plays one on tap and shows a timed progress overlay. onCreate
 * builds the grid and overlay, then loadVoices walks a fixed external-storage folder into voices,
 * sorts it newest first and refreshes the adapter, all on the calling thread. A tap starts a
 * FileTask whose onStart callback calls showProgress with a tick count derived from the duration.
 * progressTask then advances the bar every 100 ms on handler until progress passes the maximum,
 * and then calls hideProgress. The stop label and onDestroy hide the overlay and stop the current
 * player.
 */
package com.weldeza.wechat.app.view;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.adapter.VoiceRecordAdapter;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.ActionCallback;
import com.weldeza.wechat.app.util.DensityUtil;
import com.weldeza.wechat.app.util.FileTask;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.LogUtil;
import com.weldeza.wechat.app.util.ReflectionHelper;
import com.weldeza.wechat.app.util.RoundedGradientDrawable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 已恢复的微信语音
 */
public class RecoverVoiceActivity extends BaseActivity {
    private List<FileItem> voices = new ArrayList<FileItem>();
    private VoiceRecordAdapter adapter;
    private String dirName = "数据恢复管家/微信语音恢复/";
    private Handler handler = new Handler();
    /**
     * Holds only the latest player, since each tap replaces it; stop and onDestroy reach only this
     * one.
     */
    private FileTask player;
    private RelativeLayout maskLayout;
    private LinearLayout playLayout;
    private ProgressBar progressBar;



    /**
     * Recurses from inside the listFiles filter and adds each regular file straight to voices, the
     * adapter's list. The false return keeps listFiles' own result empty.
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
                    LogUtil.logInfo("voice scanDisk = "+filePath);

                    FileItem fileItem = new FileItem();
                    fileItem.setPath(filePath);
                    fileItem.setSize(fileSize);
                    fileItem.setSizeText(Func.formatFileSize(fileSize));
                    fileItem.setName(f.getName());


                    // A timestamp parsed from the name wins; zero or less falls back to
                    // last-modified seconds.
                    int utc = Func.parseFileTimestamp(f.getName());
                    if(utc<=0){
                        utc = (int)(f.lastModified()/1000);
                    }
                    fileItem.setTime(utc);

                    voices.add(fileItem);
                }
                //目录
                else {
                    scanFiles(filePath);
                }
                return false;
            }
        });
    }

    private void loadVoices() {

        LogUtil.logInfo("scanDisk start");
        //扫描语音
        String dirPath = Environment.getExternalStorageDirectory() + "/" + dirName;
        scanFiles(dirPath);
        LogUtil.logInfo("scanDisk end");

        // Newest first: compare(100, 300) returns 200, so the item with time 300 sorts ahead.
        Collections.sort(voices, new Comparator<FileItem>() {
            public int compare(FileItem o1, FileItem o2) {
                return o2.getTime()-o1.getTime();
            }
        });
        // A single redraw after the whole scan, because items were added to voices directly.
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        setTitleText("已恢复的语音");
        GridView gridView = findViewById(R.id.gridView);
        adapter = new VoiceRecordAdapter(this,voices);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                player = new FileTask(new FileTask.PlayListener() {
                    @Override
                    public void onStop() {
                        LogUtil.logInfo("onStop");

                    }

                    @Override
                    public void onStart(int duration) {
                        LogUtil.logInfo("onStart = "+duration);
                        // Converts the duration into 100 ms ticks: 2500 gives 26. The +1 keeps any
                        // value under 100 from giving a maximum of 0.
                        showProgress(duration/100+1);

                    }
                });
                player.execute(voices.get(position).getPath());
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                Func.showDeleteConfirmDialog(RecoverVoiceActivity.this, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        File file = new File(voices.get(position).getPath());
                        file.delete();
                        voices.remove(position);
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
        tvNote.setText("语音存储在："+dirName);

        maskLayout = findViewById(R.id.rl_mask);
        // An empty click handler makes the mask clickable, so it absorbs taps meant for the grid
        // beneath while the overlay shows.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        playLayout = findViewById(R.id.ll_play);
        playLayout.setBackgroundDrawable(new RoundedGradientDrawable(this, 15, R.color.white));
        progressBar = findViewById(R.id.voice_progress_bar);


        // mOnlyIndeterminate is a private ProgressBar field; while it is true,
        // setIndeterminate(false) has no effect, so it is cleared by reflection first.
        ReflectionHelper.setFieldValue(progressBar, "mOnlyIndeterminate", new Boolean(false));
        progressBar.setIndeterminate(false);
        // Eight radii, an x and a y for each of the four corners, all 8 dp.
        float[] roundedCorners = new float[]{DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F), DensityUtil.dp2px(8.0F)};
        ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
        pgDrawable.getPaint().setColor(getResources().getColor(R.color.blue_word));//设置进度条颜色
        // Clips the fill from the left in proportion to the level ProgressBar derives from
        // progress and max.
        ClipDrawable clip = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        progressBar.setProgressDrawable(clip);

        ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));//圆角矩形
        bgDrawable.getPaint().setColor(getResources().getColor(R.color.gray_bk));//设置背景色
        progressBar.setBackgroundDrawable(bgDrawable);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));

        // Placeholder values; showProgress sets the real maximum for each clip.
        progressBar.setMax(100);
        progressBar.setProgress(0);


        TextView tvStop = findViewById(R.id.tv_stop);
        tvStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProgress();
                if(player!=null){
                    player.stop();
                }
            }
        });


    }
    private int progress = 0;
    private int maxProgress = 0;
    /**
     * Advances one step per 100 ms. Below max it draws and reposts. At max it draws a full bar,
     * reposts and leaves progress one past max, so the tick after that hides. With max 3, ticks
     * show 1, 2 and 3, then progress 5 exceeds 3 and the overlay hides.
     */
    Runnable progressTask = new Runnable() {
        public void run() {
            progress++;

            if(progress<maxProgress){
                progressBar.setProgress(progress);
                handler.postDelayed(progressTask, 100);
            }
            else if(progress>maxProgress){
                hideProgress();
            }
            //到达最大值，再显示一轮后隐藏
            else{
                progress = maxProgress;
                progressBar.setProgress(maxProgress);
                handler.postDelayed(progressTask, 100);
                // Runs after the repost but before that tick fires, so the next run takes the
                // progress > maxProgress branch.
                progress++;
            }
        }
    };
    /**
     * Resets the counter and drops a tick still pending from an earlier playback before posting,
     * so only one chain advances the bar.
     */
    private void showProgress(int max){
        if(playLayout!=null){
            playLayout.setVisibility(View.VISIBLE);
        }
        if(maskLayout!=null){
            maskLayout.setVisibility(View.VISIBLE);
        }
        progress = 0;
        maxProgress = max;
        progressBar.setProgress(0);
        progressBar.setMax(maxProgress);
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 100);
    }
    private void hideProgress(){
        if(playLayout!=null){
            playLayout.setVisibility(View.GONE);
        }
        if(maskLayout!=null){
            maskLayout.setVisibility(View.GONE);
        }
        // Zeroing both stops a tick that is still pending: it sees 1 > 0 and calls hideProgress
        // instead of reposting, so the chain ends.
        progress = 0;
        maxProgress = 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_voice);
        initView();

        // Scans on the main thread right after the views exist, so voices is filled and sorted
        // before onCreate returns.
        loadVoices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();

        // Null until the first tap, so closing the screen without playing anything skips the stop.
        if(player!=null){
            player.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }
}
