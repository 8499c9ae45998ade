package com.weldeza.wechat.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldeza.wechat.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start command (README): {@code mvn -q test -Dtest=StartApp}. Not a test: it runs the app in its host (Robolectric,
 * looper paused) against the backend stand-in on 127.0.0.1 and prints what each screen shows until the main screen is up.
 * {@code -Dlatest.version=9.9} makes the server's latest version newer than the app's and sets force_update, so the main
 * screen shows the update panel; the runner then taps its button and lets the download run. The host's part only: launch the
 * launcher activity, run the main looper, let network answers arrive, start the activities the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The activity on screen. open stacks each new one over it, and startApp resets it so every
     * run begins with nothing under the launcher.
     */
    private static ActivityController<? extends Activity> current;

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        System.setProperty("api.base", server.getBaseUrl());
        // Empty when -Dlatest.version is not given. The server is then left alone, which is
        // printed as 1.0.
        String latest = System.getProperty("latest.version", "");
        if (!latest.isEmpty()) {
            server.setLatestVersion(latest);
            server.setSetting("force_update", 1);
            // 16 << 20 = 16,777,216 zero bytes.
            server.setApkBytes(new byte[16 << 20]);
        }
        System.out.println("backend stand-in: " + server.getBaseUrl() + " (latest version " + (latest.isEmpty() ? "1.0" : latest) + ")");
        try {
            Activity main = startApp(true);
            // findViewById returns null when the main screen did not show the update panel.
            if (main.findViewById(R.id.rl_update) != null) {
                System.out.println("[update panel] " + texts(main.findViewById(R.id.rl_update), new StringBuilder()));
                System.out.println("tap \"" + ((TextView) main.findViewById(R.id.tv_update_install)).getText() + "\"");
                download(main, true);
            }
        } finally {
            server.stop();
        }
    }

    /** Launches the manifest's launcher activity and runs the start until MainActivity shows (or a dialog shows, or 10 s of app time pass). */
    static Activity startApp(boolean print) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        current = null;
        Activity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), print);
        // At most 100 rounds of 100 ms of looper time, which is the 10 s named above. The loop
        // stops early at MainActivity or at a shown dialog.
        for (int i = 0; i < 100 && !(activity instanceof MainActivity); i++) {
            // Network first, then the clock, so timers never fire ahead of the answers they wait
            // on.
            awaitNetwork();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = open(next, print);
            } else if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                if (print) {
                    System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                    System.out.println("[dialog] " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder()));
                }
                break;
            }
        }
        return activity;
    }

    /**
     * The looper's clock stands still while the network runs: before the clock moves on, let the calls in flight (an OkHttp
     * call's thread carries its URL as its name) answer and run what they posted to the main thread, as a local server
     * answers well within the start page's first 100 ms.
     */
    static void awaitNetwork() throws InterruptedException {
        // Up to 1000 polls of 10 ms, about 10 s of real time, for the calls in flight to end.
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")); i++) {
            Thread.sleep(10);
        }
        // Runs the callbacks the answers posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity an intent names, over the current one (which is paused, and stopped and destroyed if finishing). */
    static Activity open(Intent intent, boolean print) throws ClassNotFoundException {
        ActivityController<? extends Activity> previous = current;
        if (previous != null) {
            // The old activity is paused before the new one is built and stopped after it is set
            // up. This is the order Android uses when one activity covers another.
            previous.pause();
        }
        // The intent must name its component. An intent without one makes this line throw.
        current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        if (previous != null) {
            previous.stop();
            // Only a finishing activity is destroyed. Any other stays stopped under the new one.
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        Activity activity = current.get();
        if (print) {
            StringBuilder shown = texts(activity.getWindow().getDecorView(), new StringBuilder());
            System.out.println("[" + activity.getClass().getSimpleName() + "] " + (shown.length() > 0 ? shown : "(no text)"));
        }
        return activity;
    }

    /** Taps the update panel's button and lets the download run until the app hands the file to the installer; returns its intent. */
    static Intent download(Activity main, boolean print) {
        main.findViewById(R.id.tv_update_install).performClick();
        ProgressBar bar = main.findViewById(R.id.pb_update);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int shown = -1;
        if (print) {
            System.out.print("download:");
        }
        // Up to 30 s of real time. Each round moves the looper 1 ms.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            looper.idleFor(Duration.ofMillis(1)); // the progress messages, then the install 0.5 s after the last one
            // Each progress value is printed once, when it changes.
            if (print && bar.getVisibility() == View.VISIBLE && bar.getProgress() != shown) {
                shown = bar.getProgress();
                System.out.print(" " + shown + "%");
            }
            Intent next = shadowOf(main).getNextStartedActivity();
            // The installer is reached through a VIEW intent, so other started activities are
            // skipped.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                if (print) {
                    System.out.println("\ninstaller: " + next.getData() + " " + next.getType()
                            + "; app process ended: " + ShadowProcess.wasKilled(Process.myPid()));
                }
                return next;
            }
        }
        // null means no installer intent came within 30 s.
        return null;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    static StringBuilder texts(View view, StringBuilder out) {
        // Empty texts are skipped, and so are hidden views, since isShown also checks the
        // ancestors.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
