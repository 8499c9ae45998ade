package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.weldeza.wechat.app.MainActivity;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.FileItem;
import com.weldeza.wechat.app.thread.ScanDocService;
import com.weldeza.wechat.app.thread.ScanImageService;
import com.weldeza.wechat.app.thread.ScanVideoService;
import com.weldeza.wechat.app.thread.ScanVoiceService;
import com.weldeza.wechat.app.util.Func;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Shared set-up for the media screen tests: real files on external storage, screens opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MediaTestSupport {
    /**
     * The restore folder under the storage root; restored() appends a subfolder name.
     */
    static final String RESTORE = "/数据恢复管家/";
    private static final long DAY0 = 1577872800000L; // 2020-01-01 10:00 UTC

    Application app;
    File ext;
    File wxImage, wxDataImage, albumImage, otherImage, video, rawVideo, voice, wxDoc, wxDataDoc, otherDoc;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void makeFiles() throws Exception {
        // Sends the app's network calls to the local machine rather than to a real server.
        System.setProperty("api.base", "http://127.0.0.1:1/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AppConfig fields are static and outlive a test, so each is set again here. Tests lower
        // vipType to reach the pay gates.
        AppConfig.vipType = 3;
        AppConfig.forceUpdate = 0;
        // The pause state is held by the service classes. Resuming keeps a pause left by an
        // earlier test from stalling this one.
        ScanImageService.resume();
        ScanVideoService.resumeScan();
        ScanVoiceService.resume();
        ScanDocService.resumeScan();
        ext = Environment.getExternalStorageDirectory();
        // The day number sets each fixture's date, and day 1 is the oldest.
        wxImage = image("tencent/MicroMsg/0a1b/image2/3c/wx_a.png", Bitmap.CompressFormat.PNG, 1);
        wxDataImage = image("Android/data/com.tencent.mm/MicroMsg/0a1b/image2/wx_b.jpg", Bitmap.CompressFormat.JPEG, 2);
        albumImage = image("Pictures/album.jpg", Bitmap.CompressFormat.JPEG, 3);
        otherImage = image("Download/saved.png", Bitmap.CompressFormat.PNG, 4);
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        video = file("tencent/MicroMsg/0a1b/video/v1.mp4", ftyp, 5);
        // No extension, on purpose.
        rawVideo = file("Movies/clip", ftyp, 6);
        voice = file("tencent/MicroMsg/0a1b/voice2/3c/msg_1.amr", "#!AMR\n".getBytes(), 7);
        wxDoc = file("tencent/MicroMsg/Download/report.pdf", "%PDF-1.4\n".getBytes(), 8);
        wxDataDoc = file("Android/data/com.tencent.mm/MicroMsg/Download/plan.doc", new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, 9);
        otherDoc = file("Documents/other.pdf", "%PDF-1.4\n".getBytes(), 10);
    }

    @After
    public void closeScreens() {
        // Leaves vipType at 1 between tests; makeFiles sets it back to 3.
        AppConfig.vipType = 1;
        System.clearProperty("api.base");
        for (ActivityController<?> c : screens) {
            // A test may already have finished or destroyed a screen. Errors are ignored so every
            // controller still gets closed.
            try {
                c.pause().stop().destroy();
            } catch (Throwable ignored) {
            }
        }
    }

    private File image(String rel, Bitmap.CompressFormat format, int day) throws Exception {
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Seeded by day, so the pixels repeat from run to run and differ from image to image.
        Random r = new Random(day);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                // Opaque alpha with random RGB.
                bm.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
            }
        }
        File f = new File(ext, rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(format, 95, out);
        }
        // The fixtures are one day apart: day 3 is DAY0 + 259,200,000 ms.
        f.setLastModified(DAY0 + day * 86400000L);
        return f;
    }

    File file(String rel, byte[] head, int day) throws Exception {
        // 1500 + day bytes, so each fixture has its own size: day 5 gives 1505. The header must
        // fit in 1500 bytes.
        byte[] data = new byte[1500 + day];
        System.arraycopy(head, 0, data, 0, head.length);
        File f = new File(ext, rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        f.setLastModified(DAY0 + day * 86400000L);
        return f;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens MainActivity, clicks the button and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int buttonId) throws Exception {
        MainActivity main = launch(new Intent(app, MainActivity.class));
        main.findViewById(buttonId).performClick();
        return (T) launch(shadowOf(main).getNextStartedActivity());
    }

    /** The user comes back to the screen (e.g. from PayActivity). */
    void backTo(Activity a) {
        for (ActivityController<?> c : screens) {
            if (c.get() == a) {
                // Only the controller of this exact instance is paused and resumed.
                c.pause().resume();
            }
        }
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible. The controller is kept so
        // closeScreens can end it.
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    /** Runs the scan service the screen started, as the host would, and delivers its events. */
    @SuppressWarnings("unchecked")
    void runScan() throws Exception {
        // Robolectric records started services without running them. This takes the next one off
        // that queue.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> sc = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        // Idling the service's own looper runs its queued scan work.
        Looper looper = ReflectionHelpers.getField(sc.get(), "mServiceLooper");
        shadowOf(looper).idle();
        // Then the main looper delivers what the scan posted to the screen.
        idle();
        sc.destroy();
    }

    /** Lets worker threads run while the main looper keeps going, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // At most 500 rounds, about 5 s of real time. Each round also moves the main looper's
            // clock on by 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the screen's worker to start the next screen and returns its intent. */
    static Intent nextScreen(Activity a) throws InterruptedException {
        // peek leaves the intent queued for the get below.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static GridView grid(Activity a) {
        return a.findViewById(R.id.gridView);
    }

    static List<String> gridPaths(Activity a) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
            paths.add(((FileItem) grid(a).getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    /** Scans once so that today's messenger image is copied to the scan cache, deletes it, and opens a new scan. */
    ShowImageActivity rescanWithOnlyTheCachedCopy() throws Exception {
        wxImage.setLastModified(System.currentTimeMillis());
        open(R.id.tv_image_wx);
        runScan();
        // Deleted after the first scan, so the second scan can list only the cached copy.
        wxImage.delete();
        ShowImageActivity a = open(R.id.tv_image_wx);
        runScan();
        return a;
    }

    /** The grid's entry that is the scan cache's copy of an image (the last one listed). */
    File cachedEntry(Activity a) {
        File cached = null;
        // Keeps the last match; null if none is under the backup directory.
        for (String p : gridPaths(a)) {
            if (p.startsWith(Func.getBackupDirectory(app))) {
                cached = new File(p);
            }
        }
        return cached;
    }

    static int indexOf(Activity a, File f) {
        // Absolute path, as the grid lists them; -1 if the file is not listed.
        return gridPaths(a).indexOf(f.getAbsolutePath());
    }

    static FileItem item(Activity a, File f) {
        return (FileItem) grid(a).getAdapter().getItem(indexOf(a, f));
    }

    /** Where the image, video and voice restores copy to: storage root + their blank folder literal. */
    File copyAtRoot(FileItem item) {
        // Joined as text rather than as a child File, since the built name carries its own leading
        // path.
        return new File(ext + Func.buildFileNameWithExtension(item));
    }

    /** Selects the files and restores them; each must have its own intact copy at the root. Returns the next screen. */
    Intent restoreEach(Activity a, File... files) throws Exception {
        FileItem[] items = new FileItem[files.length];
        for (int i = 0; i < files.length; i++) {
            // Collected before the screen moves on, so copyAtRoot can use them afterwards.
            items[i] = item(a, files[i]);
            tap(a, files[i]);
        }
        click(a, R.id.tv_recover);
        Intent next = nextScreen(a);
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(copyAtRoot(items[i]).toPath()));
        }
        return next;
    }

    static View cell(Activity a, int pos) {
        // A fresh cell each time, with no view to recycle.
        return grid(a).getAdapter().getView(pos, null, grid(a));
    }

    static void tap(Activity a, File f) {
        int pos = indexOf(a, f);
        grid(a).performItemClick(cell(a, pos), pos, 0);
        idle();
    }

    static void longTap(Activity a, File f) {
        int pos = indexOf(a, f);
        // Calls the long-click listener directly, with a fresh cell.
        grid(a).getOnItemLongClickListener().onItemLongClick(grid(a), cell(a, pos), pos, 0);
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void assertSentToPay(Activity a, int code) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        // Defaults to 0, so a missing extra fails the check.
        assertEquals(code, next.getIntExtra("sta_type", 0));
    }

    /** Names of the files in a restore folder under the app's own directory. */
    List<String> restored(String folder) {
        // Gives the storage root, then 数据恢复管家, then the folder name, as a string.
        return names(new File(ext + RESTORE + folder));
    }

    static List<String> names(File dir) {
        List<String> names = new ArrayList<>();
        String[] list = dir.list();
        // list() is null when the folder does not exist, which counts as empty.
        if (list != null) {
            for (String n : list) {
                names.add(n);
            }
        }
        return names;
    }
}
