package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.thread.ScanDocService;
import com.weldeza.wechat.app.thread.ScanVoiceService;
import com.weldeza.wechat.app.util.Func;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Slips in the media screens: each of these fails when its fault comes back. */
public class MediaSlipsTest extends MediaTestSupport {

    @Test
    public void imageDeletedOnTheDetailScreenLeavesTheGrid() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        longTap(a, wxImage);
        Intent detailIntent = shadowOf(a).getNextStartedActivity();
        DetailImageActivity d = launch(detailIntent);
        click(d, R.id.tv_delete);
        confirmDialog();
        assertFalse(wxImage.exists());
        assertTrue(d.isFinishing());

        // Robolectric does not pass results between screens, so the detail screen's result is
        // handed back here.
        shadowOf(a).receiveResult(detailIntent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
        assertFalse(gridPaths(a).contains(wxImage.getPath()));
        // Four images less the deleted one.
        assertEquals(3, grid(a).getAdapter().getCount());
    }

    @Test
    public void dismissingTheBackTipKeepsTheScreenWorking() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        runScan();
        click(a, R.id.im_back);
        // The tip's tv_confirm closes it. The screen must stay open and still respond to taps.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertFalse(a.isFinishing());
        longTap(a, wxImage);
        assertEquals(DetailImageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAllEmptiesTheGridAndListsEachImageOnce() throws Exception {
        // Starts on the messenger-only filter.
        ShowImageActivity a = open(R.id.tv_image_wx);
        runScan();
        assertTrue(gridPaths(a).contains(wxImage.getPath()));

        click(a, R.id.rl_all);
        // Switching to all clears the grid at once, and the next scan fills it.
        assertEquals(0, grid(a).getAdapter().getCount());
        runScan();
        assertEquals(4, gridPaths(a).size());
        // Four distinct paths: entries from the earlier filtered scan are not kept alongside.
        assertEquals(4, new HashSet<>(gridPaths(a)).size());
    }

    @Test
    public void newestFirstTimeSortIsKeptWhenTheScanEnds() throws Exception {
        ShowImageActivity a = open(R.id.tv_image_all);
        click(a, R.id.ll_time); // oldest first
        click(a, R.id.ll_time); // newest first
        runScan();
        // Days 4, 3, 2, 1: the reverse of the order the fixtures were dated in.
        assertEquals(Arrays.asList(otherImage.getPath(), albumImage.getPath(), wxDataImage.getPath(), wxImage.getPath()), gridPaths(a));
    }

    @Test
    public void withoutStoragePermissionTheScreensAskForItAndScanOnceGranted() throws Exception {
        // Only this test denies storage; the set-up grants it for the rest.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        ShowVoiceActivity voice = open(R.id.tv_voice);
        assertAsked(voice, storage[0], 1002);
        // No scan service starts before the permission is granted.
        assertNull(shadowOf(app).getNextStartedService());
        voice.onRequestPermissionsResult(1002, storage, granted);
        assertEquals(ScanVoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShowFileActivity file = open(R.id.tv_file);
        assertAsked(file, storage[0], 1002);
        assertNull(shadowOf(app).getNextStartedService());
        file.onRequestPermissionsResult(1002, storage, granted);
        assertEquals(ScanDocService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Each helper asks with its own request code: 1002 for storage, 1003 for the retry, 1001
        // for phone state.
        Func.requestStoragePermission(file);
        assertAsked(file, storage[0], 1002);
        Func.requestExternalStorageRetry(file);
        assertAsked(file, storage[0], 1003);
        Func.getDeviceImei(file);
        assertAsked(file, Manifest.permission.READ_PHONE_STATE, 1001);
    }

    private static void assertAsked(Activity a, String permission, int code) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(code, request.requestCode);
    }

    /** A loop that retried the same undeletable file would never end (here it gives in after 50 tries). */
    @Test
    public void deleteRecursivelyGoesPastAFileItCannotDelete() throws Exception {
        final int[] tries = {0};
        final File folder = new File(ext, "backup");
        final File stuck = new File(folder, "kept.png") {
            @Override
            public boolean delete() {
                // Fails for the first 50 tries; only a 51st would delete.
                return ++tries[0] > 50 && super.delete();
            }
        };
        final File gone = new File(folder, "gone.png");
        folder.mkdirs();
        stuck.createNewFile();
        gone.createNewFile();
        // Hands out the overriding stuck file, so its delete is the one called. Like a real
        // folder, it lists only files still present.
        File dir = new File(folder.getPath()) {
            @Override
            public File[] listFiles() {
                List<File> left = new ArrayList<>();
                for (File f : new File[]{stuck, gone}) {
                    if (f.exists()) {
                        left.add(f);
                    }
                }
                return left.toArray(new File[0]);
            }
        };
        assertFalse(Func.deleteRecursively(dir));
        // One try only: the stuck file is passed over, not retried.
        assertEquals(1, tries[0]);
        assertFalse(gone.exists());
        assertTrue(stuck.exists());
    }

    /** A thumbnail made in the background is not put into a cell recycled for another image meanwhile. */
    @Test
    public void aLateThumbnailStaysOutOfARecycledCell() throws Exception {
        ShowImageActivity a = rescanWithOnlyTheCachedCopy();
        File cached = cachedEntry(a);
        File thumb = new File(item(a, cached).getThumbPath());
        // Give the thumbnail work started by the scan time to finish before its output is removed.
        Thread.sleep(200);
        idle();
        thumb.delete(); // not made yet when the cell is first drawn
        // Bound to the cached entry. With no thumb on disk, this draw starts a background make.
        View cell = grid(a).getAdapter().getView(indexOf(a, cached), null, grid(a));
        grid(a).getAdapter().getView(indexOf(a, wxDataImage), cell, grid(a)); // scrolled: the cell shows another image
        // Wait for the thumb to be written, then idle so any late delivery to the cell runs.
        waitUntil(thumb::exists);
        Thread.sleep(200);
        idle();
        // The cell must still be tagged with wxDataImage, the image it was rebound to.
        assertEquals(wxDataImage.getPath(), ReflectionHelpers.getField(cell.findViewById(R.id.im_image).getTag(), "model"));
    }

    /** The recovered-image scan fills its own list; the grid's list changes only on the UI thread, with a refresh. */
    @Test
    public void recoveredImagesReachTheGridOnlyFromTheUiThread() throws Exception {
        File kept = file("数据恢复管家/图片恢复/kept.jpg", new byte[0], 11);
        RecoverImageActivity r = launch(new Intent(app, RecoverImageActivity.class));
        Thread.sleep(300); // the scan thread is done; the UI thread has not run since
        assertEquals(0, grid(r).getAdapter().getCount());
        // waitUntil runs the main looper, which delivers the scan's list to the grid.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(r, "scanning"));
        assertEquals(Arrays.asList(kept.getPath()), gridPaths(r));
    }

    /** The recovered-video screen scans its folder on a worker, not in onCreate on the main thread. */
    @Test
    public void recoveredVideosAreScannedOffTheMainThread() throws Exception {
        File kept = file("数据恢复管家/微信视频恢复/kept.mp4", new byte[0], 11);
        // Only create(), to check that onCreate itself leaves the grid empty.
        ActivityController<RecoverVideoActivity> c = Robolectric.buildActivity(RecoverVideoActivity.class).create();
        assertEquals(0, grid(c.get()).getAdapter().getCount());
        waitUntil(() -> grid(c.get()).getAdapter().getCount() == 1);
        assertEquals(Arrays.asList(kept.getPath()), gridPaths(c.get()));
        // This controller is not in the shared list closed after each test, so it is destroyed
        // here.
        c.destroy();
    }
}
