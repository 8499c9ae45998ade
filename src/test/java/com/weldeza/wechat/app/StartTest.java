package com.weldeza.wechat.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;
import com.weldeza.wechat.app.util.SettingsPrefs;
import com.weldeza.wechat.app.util.UpdateManager;
import com.weldeza.wechat.app.view.StartPageActivity;
import com.weldeza.wechat.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

/** The start: launcher → update check and sync log against the backend stand-in → MainActivity (see StartApp). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BackendServer server = new BackendServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("api.base", server.getBaseUrl());
        UpdateManager.ourInstance = new UpdateManager(); // one panel per process: a fresh one for each test's start
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("api.base");
        // A start writes these AppConfig statics, and they outlive the test in the same process,
        // so they are reset here.
        AppConfig.forceUpdate = 0;
        AppConfig.forceUrl = null;
        AppConfig.vipType = 1;
    }

    @Test
    public void startChecksForUpdateSendsTheSyncLogAndOpensMain() throws Exception {
        String deviceId = Func.getMachineCode(RuntimeEnvironment.getApplication());
        // The membership is keyed on the machine code, so the app's sync log can bring it back on
        // this install.
        server.setVip(deviceId, 3); // bought on an earlier install: the server holds the membership

        Activity main = StartApp.startApp(false);

        assertTrue(main instanceof MainActivity);
        assertEquals(null, main.findViewById(R.id.rl_update));
        assertEquals(server.getBaseUrl() + "download/app.apk", AppConfig.forceUrl); // this server's update reply was read
        // The sync reply comes on a network thread and can land after MainActivity shows, so this
        // waits up to 5 s (500 × 10 ms).
        for (int i = 0; i < 500 && AppConfig.vipType != 3; i++) {
            Thread.sleep(10);
        }
        Map<String, String> log = server.getSyncLogs().get(0);
        assertEquals("1001", log.get("event_type"));
        assertEquals(deviceId, log.get("device_id"));
        assertEquals(3, AppConfig.vipType); // the sync log's reply brings the membership back
    }

    @Test
    public void forcedUpdateShowsThePanelAndDownloadsWithProgress() throws Exception {
        // The bytes run 0, 1, …, 255, 0, …, so the byte compare below catches reordered or dropped
        // data, not just a wrong length.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        server.setLatestVersion("9.9");
        server.setSetting("force_update", 1);
        server.setApkBytes(apk);

        Activity main = StartApp.startApp(false);

        assertTrue(main instanceof MainActivity);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_update).getVisibility());
        // With force_update 1 the cancel button is hidden. With 2 it shows, as
        // cancelStopsTheDownload relies on.
        assertEquals(View.GONE, main.findViewById(R.id.tv_update_cancel).getVisibility()); // forced: no way around it
        Intent install = StartApp.download(main, false);
        assertNotNull(install);
        ProgressBar bar = main.findViewById(R.id.pb_update);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, main.findViewById(R.id.ll_update_button).getVisibility());
        assertArrayEquals(apk, Files.readAllBytes(new File(main.getExternalFilesDir(null), "update/wxr_update.apk").toPath()));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void startWithoutNetworkShowsTheErrorDialogAndEndsTheApp() throws Exception {
        // a later start (is_first "1"): no patch query, so the update check alone decides
        SettingsPrefs.putString(RuntimeEnvironment.getApplication(), "is_first", "1");
        // The server is stopped before the start, so every call fails to connect.
        server.stop();

        Activity start = StartApp.startApp(false);

        assertFalse(start instanceof MainActivity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button ends the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Taps the update panel's install button (and at once cancel, if asked), waits for the download thread that the tap
     * started to end, and returns the downloaded file's length. */
    private static long tapInstall(Activity main, boolean cancel) throws InterruptedException {
        // Threads alive before the tap are recorded, so only the threads the tap started are
        // joined, each for at most 60 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main.findViewById(R.id.tv_update_install).performClick();
        if (cancel) {
            main.findViewById(R.id.tv_update_cancel).performClick();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                t.join(60000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // File.length() is 0 for a missing file, so a failed download reads as 0.
        return new File(main.getExternalFilesDir(null), "update/wxr_update.apk").length();
    }

    @Test
    public void failedDownloadLetsTheUserTapInstallAgain() throws Exception {
        server.setLatestVersion("9.9");
        server.setSetting("force_update", 1);
        server.setApkBytes(new byte[5000]);
        Activity main = StartApp.startApp(false);
        // The port is kept so the server can come back at the address the app already holds.
        int port = URI.create(server.getBaseUrl()).getPort();

        server.stop(); // the network is gone when the user taps
        assertEquals(0, tapInstall(main, false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_update_button).getVisibility());
        server.start(port);
        assertEquals(5000, tapInstall(main, false));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        server.setLatestVersion("9.9");
        server.setSetting("force_update", 2); // optional: the panel has a cancel button
        // 16 MiB, so the download is still running when cancel is tapped.
        server.setApkBytes(new byte[16 << 20]);
        Activity main = StartApp.startApp(false);

        tapInstall(main, true);
        assertEquals(View.GONE, main.findViewById(R.id.rl_update).getVisibility());
        // Under 50% shows that cancel cut the transfer short instead of letting it finish.
        assertTrue(((ProgressBar) main.findViewById(R.id.pb_update)).getProgress() < 50); // stopped at once (a whole download shows 99)
    }

    @Test
    public void updateCheckFailingWhileAwayShowsTheErrorDialogOnReturn() throws Exception {
        SettingsPrefs.putString(RuntimeEnvironment.getApplication(), "is_first", "1");
        server.stop();

        // Paused right after setup, so the update check fails while the screen is away.
        ActivityController<StartPageActivity> start = Robolectric.buildActivity(StartPageActivity.class).setup().pause();
        StartApp.awaitNetwork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No dialog shows while paused. It must wait for the resume.
        assertNull(ShadowDialog.getLatestDialog());
        start.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
