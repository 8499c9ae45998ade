package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs A1-A8 of the media screens, each started from MainActivity on files made on external storage. */
public class MediaJobsTest extends MediaTestSupport {

    /**
     * Compared as sets of paths, so these tests do not depend on the order the grid lists files
     * in.
     */
    private static Set<String> paths(File... files) {
        Set<String> set = new HashSet<>();
        for (File f : files) {
            set.add(f.getPath());
        }
        return set;
    }

    /** Byte sizes of the files a Recover* screen lists. */
    private static Set<Long> listedSizes(Activity a) {
        // Goes by length because a restored copy has another path and name but the same bytes.
        Set<Long> sizes = new HashSet<>();
        for (String p : gridPaths(a)) {
            sizes.add(new File(p).length());
        }
        return sizes;
    }

    @Test
    public void allImagesScreenListsEveryImageOnStorageOnce() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        // The set alone would hide a duplicate entry; the count below shows that each image is
        // listed once.
        assertEquals(paths(wxImage, wxDataImage, albumImage, otherImage), new HashSet<>(gridPaths(a)));
        assertEquals(4, gridPaths(a).size());
    }

    @Test
    public void imageRestoreCopiesTheSelectionToTheRootAndTheCamera() throws Exception {
        otherImage.setLastModified(wxImage.lastModified()); // same second: each copy keeps its own name
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        assertEquals(RecoverImageActivity.class.getName(), restoreEach(a, wxImage, otherImage).getComponent().getClassName());
        // Both copies also land in DCIM/Camera. A count of 2 shows that neither overwrote the
        // other.
        assertEquals(2, names(new File(ext, "DCIM/Camera")).size());
    }

    @Test
    public void aDeletedImageIsListedFromTheScanCacheAndRestoredIntact() throws Exception {
        byte[] original = Files.readAllBytes(wxImage.toPath());
        // wxImage is gone from storage now, so it can only be listed through the copy the first
        // scan cached.
        ShowImageActivity a = rescanWithOnlyTheCachedCopy();
        File cached = cachedEntry(a);
        // Read before the restore, since copyAtRoot builds the copy's name from this item.
        FileItem item = item(a, cached);
        tap(a, cached);
        click(a, R.id.tv_recover);
        // The restore runs on a worker, so the copy is read only once that worker has started the
        // next screen.
        nextScreen(a);
        // the cache name's .txt is dropped, so the restore adds .jpg
        assertArrayEquals(original, Files.readAllBytes(new File(copyAtRoot(item) + ".jpg").toPath()));
    }

    @Test
    public void imageDetailRestoresTheImageAndTheRecoveredScreenListsAndShowsIt() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        longTap(a, albumImage);
        DetailImageActivity d = launch(shadowOf(a).getNextStartedActivity());
        // The fixture images are 40x30 pixels.
        assertTrue(((TextView) d.findViewById(R.id.tv_measure)).getText().toString().startsWith("尺寸:40x30"));
        // vipType is 3 from the set-up, so no watermark shows. With vipType 1 it does (see the pay
        // test).
        assertEquals(View.GONE, d.findViewById(R.id.im_water_mark).getVisibility());

        click(d, R.id.tv_recover);
        RecoverImageActivity r = launch(shadowOf(d).getNextStartedActivity());
        assertEquals(1, restored("图片恢复").size());
        assertEquals(1, names(new File(ext, "DCIM/Camera")).size());
        // The recovered screen scans on its own thread. Wait for its flag to clear, then idle so
        // the UI-thread refresh lands.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(r, "scanning"));
        idle();
        // Only the one restored copy is listed, and it matches albumImage by size.
        assertEquals(new HashSet<>(Arrays.asList(albumImage.length())), listedSizes(r));

        grid(r).performItemClick(cell(r, 0), 0, 0);
        ImagePageViewActivity viewer = launch(shadowOf(r).getNextStartedActivity());
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void videoScreenListsVideosRestoresAndDeletes() throws Exception {
        // This file goes straight into the restore folder. Day 11 makes it 1511 bytes.
        File kept = file("数据恢复管家/微信视频恢复/kept.mp4", new byte[0], 11); // restored earlier
        // Starts with v1's first 12 bytes and is 1512 bytes in all, so its size differs from
        // video's 1505.
        File video2 = file("tencent/MicroMsg/0a1b/video/v2.mp4", Arrays.copyOf(Files.readAllBytes(video.toPath()), 12), 12);
        video2.setLastModified(video.lastModified()); // same second: each copy keeps its own name
        ShowVideoActivity a = open(R.id.tv_video);
        runScan();
        // rawVideo is listed although its name has no extension.
        assertEquals(paths(video, video2, rawVideo), new HashSet<>(gridPaths(a)));

        RecoverVideoActivity r = launch(restoreEach(a, video, video2));
        waitUntil(() -> grid(r).getAdapter().getCount() > 0); // listed once its scan thread is done
        // Only kept.mp4 is listed here. The two new copies went to the storage root, not to this
        // folder.
        assertEquals(Arrays.asList(kept.getPath()), gridPaths(r));

        tap(a, rawVideo);
        click(a, R.id.tv_delete);
        confirmDialog();
        // The delete runs on a worker. Wait until the file is gone and the grid is down to video
        // and video2.
        waitUntil(() -> !rawVideo.exists() && grid(a).getAdapter().getCount() == 2);
        // video was selected for the restore above. It survives, so that selection did not carry
        // over into the delete.
        assertTrue(video.exists());
    }

    @Test
    public void videoDetailPlaysAndAnUnpaidPreviewStopsAfterThreeSeconds() throws Exception {
        // vipType 1 is an unpaid user; 3 is the full membership from the set-up.
        AppConfig.vipType = 1;
        ShowVideoActivity a = open(R.id.tv_video);
        runScan();
        longTap(a, video);
        DetailVideoActivity d = launch(shadowOf(a).getNextStartedActivity());
        assertEquals(video.getPath(), shadowOf((VideoView) d.findViewById(R.id.video_view)).getVideoURIString());
        // At 2.9 s the preview still plays. 0.2 s more passes the 3 s limit and the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(d.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(d.isFinishing());
        assertEquals("未付费只能播放前3秒", ShadowToast.getTextOfLatestToast());

        AppConfig.vipType = 3;
        longTap(a, video);
        DetailVideoActivity paid = launch(shadowOf(a).getNextStartedActivity());
        // A paid user plays on past 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(paid.isFinishing());
    }

    @Test
    public void voiceScreenListsPlaysAndRestoresVoiceNotes() throws Exception {
        // Robolectric's media player needs a registered duration for a data source; this one is
        // 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        File voice2 = file("tencent/MicroMsg/0a1b/voice2/3c/msg_2.amr", "#!AMR\n".getBytes(), 12);
        // Same modification time as voice, so each copy must keep its own name.
        voice2.setLastModified(voice.lastModified());
        ShowVoiceActivity a = open(R.id.tv_voice);
        runScan();
        assertEquals(paths(voice, voice2), new HashSet<>(gridPaths(a)));

        longTap(a, voice);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_play).getVisibility());
        // The bar counts 100 ms steps plus one, so 2000 ms gives a max of 21.
        assertEquals(2000 / 100 + 1, ((ProgressBar) a.findViewById(R.id.voice_progress_bar)).getMax());
        // 3 s outlasts the 2 s note, so the player bar hides when it ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, a.findViewById(R.id.ll_play).getVisibility());

        File kept = file("数据恢复管家/微信语音恢复/kept.amr", "#!AMR\n".getBytes(), 11); // restored earlier
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecoverVoiceActivity r = launch(restoreEach(a, voice, voice2));
        assertEquals(Arrays.asList(kept.getPath()), gridPaths(r));
        grid(r).performItemClick(cell(r, 0), 0, 0);
        idle();
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_play).getVisibility());
    }

    @Test
    public void documentScreenListsTheMessengerDocumentsAndRestoresThem() throws Exception {
        ShowFileActivity a = open(R.id.tv_file);
        runScan();
        // otherDoc lies outside the messenger folders and must not be listed.
        assertEquals(paths(wxDoc, wxDataDoc), new HashSet<>(gridPaths(a)));

        // No file is tapped first. Both documents are restored, so tv_operation selects them all.
        click(a, R.id.tv_operation);
        click(a, R.id.tv_recover);
        RecoverFileActivity r = launch(nextScreen(a));
        assertEquals(new HashSet<>(Arrays.asList(wxDoc.getName(), wxDataDoc.getName())), new HashSet<>(restored("微信文档恢复")));
        assertEquals(2, grid(r).getAdapter().getCount());
    }

    /** Restore (and voice preview) needs a paid user, deletion the full membership; else PayActivity opens. */
    @Test
    public void unpaidRestoreAndNotFullDeleteAreSentToPay() throws Exception {
        // Each screen sends a different restore code to PayActivity. The delete code is 9003 on
        // every screen.
        checkGates(open(R.id.tv_image_all), wxImage, 4003);
        checkGates(open(R.id.tv_video), video, 3003);
        checkGates(open(R.id.tv_file), wxDoc, 6003);
        ShowVoiceActivity v = open(R.id.tv_voice);
        checkGates(v, voice, 5003);
        // On the voice screen, even the long-tap preview needs a paid user.
        AppConfig.vipType = 1;
        longTap(v, voice);
        assertSentToPay(v, 5003);

        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        longTap(a, wxImage);
        DetailImageActivity d = launch(shadowOf(a).getNextStartedActivity());
        // vipType is still 1 from checkGates, so the detail screen shows the watermark.
        assertEquals(View.VISIBLE, d.findViewById(R.id.im_water_mark).getVisibility());
        click(d, R.id.tv_recover);
        assertSentToPay(d, 4003);
        assertTrue(d.isFinishing());
        // Being sent to pay writes nothing to the image restore folder.
        assertTrue(restored("图片恢复").isEmpty());
    }

    /**
     * vipType 1 is stopped at restore. vipType 2 gets past that but is stopped at delete, and the
     * file stays.
     */
    private void checkGates(Activity a, File f, int restoreCode) throws Exception {
        runScan();
        AppConfig.vipType = 1;
        tap(a, f);
        click(a, R.id.tv_recover);
        assertSentToPay(a, restoreCode);
        // Resumes the screen as on returning from PayActivity, so the next click is handled.
        backTo(a);
        AppConfig.vipType = 2;
        // The file is still selected from the tap above.
        click(a, R.id.tv_delete);
        confirmDialog();
        assertSentToPay(a, 9003);
        assertTrue(f.exists());
        backTo(a);
    }

    /**
     * Deletes the files on the screen; until the main thread runs, the list the grid reads must stay as it was
     * (the delete worker used to remove items from it itself, while the grid drew from it).
     */
    private void deleteLeavesTheGridToTheMainThread(Activity a, String endTask, File... files) throws Exception {
        for (File f : files) {
            tap(a, f);
        }
        // Taken before the delete. gridPaths builds a new list, so this is a snapshot.
        List<String> shown = gridPaths(a);
        click(a, R.id.tv_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog's listener: it starts the worker
        Handler handler = ReflectionHelpers.getField(a, "handler");
        Runnable end = ReflectionHelpers.getField(a, endTask);
        // Polls up to 500 x 10 ms for the worker to post its end task, without running the main
        // looper.
        for (int i = 0; i < 500 && !handler.hasCallbacks(end); i++) {
            Thread.sleep(10);
        }
        assertTrue(handler.hasCallbacks(end));
        // The worker has finished, yet the grid's list is unchanged.
        assertEquals(shown, gridPaths(a));
        // Running the end task now drops just the deleted files, leaving the others in order.
        idle();
        for (File f : files) {
            assertFalse(f.exists());
            shown.remove(f.getPath());
        }
        assertEquals(shown, gridPaths(a));
    }

    @Test
    public void imageDeleteChangesTheGridOnlyOnTheMainThread() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        // The end-task field name differs per screen and is looked up by reflection, so renaming
        // it breaks these tests.
        deleteLeavesTheGridToTheMainThread(a, "deleteDoneTask", wxImage, otherImage);
    }

    @Test
    public void videoDeleteChangesTheGridOnlyOnTheMainThread() throws Exception {
        ShowVideoActivity a = open(R.id.tv_video);
        runScan();
        deleteLeavesTheGridToTheMainThread(a, "deleteFinishedRunnable", video, rawVideo);
    }

    @Test
    public void documentDeleteChangesTheGridOnlyOnTheMainThread() throws Exception {
        ShowFileActivity a = open(R.id.tv_file);
        runScan();
        deleteLeavesTheGridToTheMainThread(a, "deleteEndTask", wxDoc);
    }

    @Test
    public void voiceDeleteChangesTheGridOnlyOnTheMainThread() throws Exception {
        ShowVoiceActivity a = open(R.id.tv_voice);
        runScan();
        deleteLeavesTheGridToTheMainThread(a, "deleteFinishRunnable", voice);
    }
}
