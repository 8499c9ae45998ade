package com.weldeza.wechat.app.util;

import android.media.MediaPlayer;

/**
 * Plays one voice note with MediaPlayer. onStart gets the duration in ms when playback begins;
 * onStop comes when it ends, fails to start or is stopped.
 */
public class FileTask {

    public interface PlayListener {
        void onStop();

        void onStart(int duration);
    }

    private PlayListener listener;
    private MediaPlayer player;

    public FileTask(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * The copy that is played and recovered. No decoder is bundled, so every voice file is used as
     * it is stored.
     */
    public static String getConvertedPath(String path) {
        return path;
    }

    public void execute(String path) {
        // The completion listener is set before start, so a short clip cannot finish unseen.
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            player.setDataSource(getConvertedPath(path));
            player.prepare();
            player.start();
            // Duration in ms, read once playback has begun.
            listener.onStart(player.getDuration());
        } catch (Exception e) {
            LogUtil.logError("play fail = " + path);
            // A failed start still ends with onStop, because the player was created before the
            // try.
            stop();
        }
    }

    /**
     * Acts once per player: it is nulled after release, so a completion after a manual stop calls
     * onStop only once.
     */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
            listener.onStop();
        }
    }
}
