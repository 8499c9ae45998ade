/*
 * Plays the video at the FileItem path from the "image_info" extra in a VideoView with standard
 * controls, starting as soon as the player is prepared. For vipType 1, stopRunnable is posted 3000
 * ms after onCreate; it stops playback, shows a toast and closes the screen.
 */
package com.weldeza.wechat.app.view;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.util.LogUtil;

public class DetailVideoActivity extends BaseActivity {
    private VideoView videoView;
    private FileItem videoInfo;

    private void initTitle() {
        setTitleText("视频播放");
    }

    private Handler handler = new Handler();

    /**
     * The 3000 ms delay counts from onCreate rather than from the start of playback, so time spent
     * preparing shortens what is actually played.
     */
    Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if(videoView != null) videoView.stopPlayback();
            Toast.makeText(DetailVideoActivity.this, "未付费只能播放前3秒", Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        videoInfo = (FileItem) getIntent().getSerializableExtra("image_info");
        LogUtil.logInfo("---path = " + videoInfo.getPath());
        initTitle();
        videoView = findViewById(R.id.video_view);
        Uri uri = Uri.parse(videoInfo.getPath());
        videoView.setVideoURI(uri);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        if(com.weldeza.wechat.app.model.AppConfig.vipType == 1) {
            handler.postDelayed(stopRunnable, 3000);
        }
    }
}
