package com.weldeza.wechat.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldeza.wechat.app.MainActivity;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.DeviceInfo;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.thread.ReleaseBakService;
import com.weldeza.wechat.app.thread.ScanDBService;
import com.weldeza.wechat.app.thread.ScanFileService;
import com.weldeza.wechat.app.thread.ScanImageService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Chat backups from the guide to one conversation, and the rules that chain rests on. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backups are looked for in this folder under external storage, and they are unpacked into it.
     */
    private final File appDir = new File(Environment.getExternalStorageDirectory(), "数据恢复管家");
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The brand is read when the test object is built, and tearDown puts it back.
     */
    private final String brand = DeviceInfo.brand;

    @After
    public void tearDown() {
        // Each activity a test opened is taken down so none stays running into the next test.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        DeviceInfo.brand = brand;
        // AppConfig.isQq is static and outlives the test, so it goes back to the messaging-app
        // default.
        AppConfig.isQq = false;
    }

    /** The messaging app's database: own account, contacts Alice and Bob, chats with both (one message deleted) and a
     * long chat with wxid_c (22 messages, m0 oldest). */
    private File makeDb(File dir) {
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "EnMicroMsg.db"), null);
        db.execSQL("create table userinfo(id INTEGER, value TEXT)");
        db.execSQL("create table rcontact(username TEXT, nickname TEXT, conRemark TEXT, alias TEXT, quanPin TEXT)");
        db.execSQL("create table message(msgId INTEGER, talker TEXT, content TEXT, type INTEGER, createTime INTEGER,"
                + " isSend INTEGER, imgPath TEXT, isDeleted INTEGER)");
        // Keys 2, 4, 6 and 42 hold the values the assertions read: wxid_me as self_uid, Me as the
        // nickname, the phone number, and me01 as the account name.
        db.execSQL("insert into userinfo values(2,'wxid_me'),(4,'Me'),(6,'13800000000'),(42,'me01')");
        // Bob has the remark Bobby, and the remark is the name shown for him.
        db.execSQL("insert into rcontact values('wxid_a','Alice','','alice01','alice'),('wxid_b','Bob','Bobby','bob01','bob')");
        // Message 3 is flagged deleted. Last message times put Alice's chat newest, then Bob's,
        // then wxid_c's, which gives the chat order asserted below.
        db.execSQL("insert into message values(1,'wxid_a','hi',1,1600000000000,0,'',0),(2,'wxid_a','hello',1,1600000060000,1,'',0),"
                + "(3,'wxid_a','secret',1,1600000120000,0,'',1),(4,'wxid_b','yo',1,1500000000000,0,'',0)");
        // 22 is one page of 20 plus 2, so exactly one older page exists. Times are 1 s apart, so
        // m0 is oldest.
        for (int i = 0; i < 22; i++) {
            db.execSQL("insert into message values(" + (10 + i) + ",'wxid_c','m" + i + "',1," + (1400000000000L + i * 1000) + ",0,'',0)");
        }
        db.close();
        return dir;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms real time plus 100 ms looper time, about 10 s of real time
        // before the assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A wrong screen fails here instead of being built as cls.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /** The host's part: runs the service the app started last. */
    private <T extends Service> Intent runService(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself. This builds the next queued start
        // with its intent and runs one startCommand.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        return intent;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(ListView list, int i) {
        // Builds a fresh row from the adapter, so rows can be checked without a layout pass.
        return list.getAdapter().getView(i, null, list);
    }

    private ListView tabList(BakMsgContactActivity a, int tab) {
        // Tab fragments are found by the tag "mainTab" plus their index: 0 is the chats and 1 is
        // the contacts.
        return a.getSupportFragmentManager().findFragmentByTag("mainTab" + tab).getView().findViewById(R.id.list_view);
    }

    @Test
    public void guideFindsUnpacksAndShowsAccountChatsContactsAndOneConversation() throws Exception {
        File db = makeDb(new File(app.getCacheDir(), "apps/com.tencent.mm/r/MicroMsg/abc123"));
        appDir.mkdirs();
        File zip = new File(appDir, "wx.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("apps/com.tencent.mm/r/MicroMsg/abc123/EnMicroMsg.db"));
            out.write(Files.readAllBytes(new File(db, "EnMicroMsg.db").toPath()));
        }

        // main screen: a brand without a backup app opens the guide plainly, one with it passes its backup app
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // With "unknown" the guide gets no cls extra. With "gionee" it gets one, and tv_open
        // shows.
        DeviceInfo.brand = "unknown";
        main.findViewById(R.id.tv_chat_backup).performClick();
        Intent plain = nextActivity();
        assertEquals(BakMsgGuid2Activity.class.getName(), plain.getComponent().getClassName());
        assertNull(plain.getStringExtra("cls"));
        DeviceInfo.brand = "gionee";
        main.findViewById(R.id.tv_chat_backup).performClick();
        BakMsgGuid2Activity guide = open(BakMsgGuid2Activity.class, nextActivity());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.tv_open).getVisibility());
        guide.findViewById(R.id.tv_next).performClick();

        // the backup list finds the one backup and opens it
        BakMsgGuid3Activity list = open(BakMsgGuid3Activity.class, nextActivity());
        runService(ScanFileService.class);
        // With one backup found, the list opens it and finishes by itself, with no tap.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(list.isFinishing());
        Intent toUser = nextActivity();
        assertEquals(zip.getAbsolutePath(), toUser.getStringExtra("path"));

        // unpacking with its progress, then the accounts scan
        BakMsgUserActivity user = open(BakMsgUserActivity.class, toUser);
        assertEquals(zip.getAbsolutePath(), runService(ReleaseBakService.class).getStringExtra("bak_file"));
        // Unpacking is over once the app starts its next service, the account scan.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("正在解压备份文件100%", ((TextView) user.findViewById(R.id.tv_wait)).getText().toString());
        assertTrue(new File(appDir, "apps/com.tencent.mm/r/MicroMsg/abc123/EnMicroMsg.db").isFile());
        runService(ScanDBService.class);
        ListView accounts = user.findViewById(R.id.list_view);
        waitFor(() -> accounts.getAdapter().getCount() == 1);
        assertEquals(View.GONE, user.findViewById(R.id.rl_mask).getVisibility());
        View account = row(accounts, 0);
        assertEquals("昵称:Me", text(account, R.id.tv_name));
        assertEquals("手机号:13800000000", text(account, R.id.tv_phone));
        assertEquals("微信号:me01", text(account, R.id.tv_wx));
        accounts.performItemClick(account, 0, 0);

        // the account: conversations newest first (Alice's marked for its deleted message), contacts, buy bar
        BakMsgContactActivity contact = open(BakMsgContactActivity.class, nextActivity());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.tv_buy).getVisibility());
        runService(ScanDBService.class);
        ListView chats = tabList(contact, 0);
        // Three chats: Alice, Bob and wxid_c. Alice is first as the newest and red for her deleted
        // message.
        waitFor(() -> chats.getAdapter().getCount() == 3);
        View alice = row(chats, 0);
        assertEquals("Alice", text(alice, R.id.tv_name));
        assertEquals("hello", text(alice, R.id.tv_content));
        assertEquals(app.getColor(R.color.red_word), ((TextView) alice.findViewById(R.id.tv_name)).getCurrentTextColor());
        // Bob's row shows his remark, not his nickname.
        assertEquals("Bobby", text(row(chats, 1), R.id.tv_name));
        ((ViewGroup) contact.findViewById(R.id.ll_bottom_menu)).getChildAt(1).findViewById(R.id.ll_menu).performClick();
        idle();
        ListView contacts = tabList(contact, 1);
        // Only rcontact rows are contacts, so wxid_c is in the chats but not here.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("Alice", text(row(contacts, 0), R.id.tv_name));
        assertEquals("Bobby", text(row(contacts, 1), R.id.tv_name));
        chats.performItemClick(alice, 0, 0);

        // one conversation: own message on the right, the deleted one red and masked for an unpaid user, buy bar
        Intent toChat = nextActivity();
        assertEquals("wxid_me", toChat.getStringExtra("self_uid"));
        BakMsgChatActivity chat = open(BakMsgChatActivity.class, toChat);
        assertEquals("Alice", ((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tv_buy).getVisibility());
        runService(ScanDBService.class);
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // Alice has three messages, the deleted one included.
        waitFor(() -> messages.getChildCount() == 3);
        assertEquals("hi", text(messages.getChildAt(0), R.id.tv_content));
        assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.im_head_right).getVisibility());
        TextView deleted = messages.getChildAt(2).findViewById(R.id.tv_content);
        // "secret" keeps its first two characters and stars the rest.
        assertEquals("se****", deleted.getText().toString());
        assertEquals(app.getColor(R.color.red_word), deleted.getCurrentTextColor());
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back returns 101 with has_del set, since this chat held a deleted message.
        assertEquals(101, shadowOf(chat).getResultCode());
        assertTrue(shadowOf(chat).getResultIntent().getBooleanExtra("has_del", false));
    }

    @Test
    public void qqEntryShowsTheQqAccountItsConversationsAndOneConversationWithLoadMore() throws Exception {
        // a QQ backup as the app reads it: the backup file, and beside it the unpacked QQ folder with <uin>.db
        File dbDir = makeDb(new File(appDir, "apps/com.tencent.mobileqq/databases"));
        File qqDb = new File(dbDir, "12345.db");
        // The QQ database is named after the account number, and 12345 is what the account row
        // shows.
        assertTrue(new File(dbDir, "EnMicroMsg.db").renameTo(qqDb));
        // An empty backup file: the folder beside it is already unpacked, so no unpack service
        // runs before the account scan.
        new File(appDir, "qq.zip").createNewFile();

        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        DeviceInfo.brand = "unknown";
        main.findViewById(R.id.tv_chat_backup_qq).performClick();
        BakMsgGuid2Activity guide = open(BakMsgGuid2Activity.class, nextActivity());
        assertEquals("恢复QQ消息", text(guide.getWindow().getDecorView(), R.id.tv_title));
        guide.findViewById(R.id.tv_next).performClick();
        open(BakMsgGuid3Activity.class, nextActivity());
        runService(ScanFileService.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // the QQ account is found in the unpacked folder, listed, and its only account opened
        BakMsgUserActivity user = open(BakMsgUserActivity.class, nextActivity());
        runService(ScanDBService.class);
        ListView accounts = user.findViewById(R.id.list_view);
        waitFor(() -> accounts.getAdapter().getCount() == 1);
        assertEquals("QQ号:12345", text(row(accounts, 0), R.id.tv_qq));
        // With a single account, the screen opens it without a tap.
        Intent toContact = nextActivity();
        assertEquals(qqDb.getAbsolutePath(), toContact.getStringExtra("qq_db_path"));

        BakMsgContactActivity contact = open(BakMsgContactActivity.class, toContact);
        runService(ScanDBService.class);
        ListView chats = tabList(contact, 0);
        waitFor(() -> chats.getAdapter().getCount() == 3);
        ((ViewGroup) contact.findViewById(R.id.ll_bottom_menu)).getChildAt(2).findViewById(R.id.ll_menu).performClick();
        idle();
        assertTrue(runService(ScanImageService.class).getStringExtra("path").endsWith("/tencent/MobileQQ"));
        // Row 2 is wxid_c, the oldest chat, with 22 messages.
        chats.performItemClick(row(chats, 2), 2, 0);

        // the conversation opens with its newest page from the intent; at the top the older page is read
        BakMsgChatActivity chat = open(BakMsgChatActivity.class, nextActivity());
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // The intent carries the newest 20. The other 2 come from the older-page read.
        assertEquals(20, messages.getAdapter().getItemCount());
        messages.scrollToPosition(0);
        idle();
        messages.smoothScrollBy(0, -100);
        idle();
        assertEquals(5, runService(ScanDBService.class).getIntExtra("type", 0));
        waitFor(() -> messages.getAdapter().getItemCount() == 22);
    }

    /** Sees what the backup list's ListView has been told after each found backup. */
    public static class Probe {
        ListView list;
        List<Integer> counts = new ArrayList<>();

        /**
         * Priority -1 runs after subscribers at the default priority 0, so the count seen is the
         * list's count after the app handled the event.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onMessageEvent(ScanEvent event) {
            if (event.type == 102) {
                counts.add(list.getCount());
            }
        }
    }

    @Test
    public void backupListTellsItsListOfEachChangeSortsNewestFirstAndReturnsFromTheGuide() throws Exception {
        appDir.mkdirs();
        File old = new File(appDir, "old.zip");
        File recent = new File(appDir, "new.zip");
        old.createNewFile();
        recent.createNewFile();
        old.setLastModified(1000000000000L);
        // recent is the newer file, so it must be listed first.
        recent.setLastModified(1600000000000L);

        ActivityController<BakMsgGuid3Activity> c = Robolectric.buildActivity(BakMsgGuid3Activity.class).setup();
        opened.add(c);
        Probe probe = new Probe();
        probe.list = c.get().findViewById(R.id.list_view);
        EventBus.getDefault().register(probe);
        try {
            runService(ScanFileService.class);
            waitFor(() -> probe.counts.size() == 2);
            // [1, 2] means the list was told after each found backup, not only at the end.
            assertEquals(Arrays.asList(1, 2), probe.counts);
            assertEquals("new.zip", text(row(probe.list, 0), R.id.tv_name));
            probe.list.performItemClick(null, 0, 0);
            assertEquals(recent.getAbsolutePath(), nextActivity().getStringExtra("path"));

            // back on the list: it starts over, empty until the new scan's results come
            c.pause().resume();
            assertEquals(0, probe.list.getCount());
            runService(ScanFileService.class);
            // The second scan sends two more events, four in all.
            waitFor(() -> probe.counts.size() == 4);
            assertEquals(2, probe.list.getCount());

            // its guide button opens the guide, which goes back to it rather than opening another list
            c.get().findViewById(R.id.tv_backup).performClick();
            BakMsgGuid2Activity guide = open(BakMsgGuid2Activity.class, nextActivity());
            guide.findViewById(R.id.tv_next).performClick();
            assertTrue(guide.isFinishing());
            // No new activity: the guide finished back to the list already open.
            assertNull(nextActivity());
        } finally {
            EventBus.getDefault().unregister(probe);
        }
    }

    @Test
    public void conversationLoadsOlderPagesAtTheTopUntilNoneAreLeft() throws Exception {
        Intent intent = new Intent(app, BakMsgChatActivity.class);
        intent.putExtra("uid", "wxid_c");
        intent.putExtra("self_uid", "wxid_me");
        intent.putExtra("account_parent", makeDb(new File(app.getCacheDir(), "acc")).getAbsolutePath());
        BakMsgChatActivity chat = open(BakMsgChatActivity.class, intent);
        runService(ScanDBService.class);
        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        // The first page holds 20 of the 22.
        waitFor(() -> messages.getAdapter().getItemCount() == 20);

        // at the top: the older page is put before, then a last try finds none left and scanning stops
        messages.scrollToPosition(0);
        idle();
        // Scrolling up while at the top is what asks for the older page.
        messages.smoothScrollBy(0, -100);
        idle();
        assertTrue(runService(ScanDBService.class).getBooleanExtra("load_more", false));
        waitFor(() -> messages.getAdapter().getItemCount() == 22);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        messages.scrollToPosition(0);
        idle();
        // m0, the oldest, is now first.
        assertEquals("m0", text(messages.getChildAt(0), R.id.tv_content));
        messages.smoothScrollBy(0, -100);
        idle();
        // This last try finds nothing. After it the mask hides and further scrolling starts no
        // scan.
        runService(ScanDBService.class);
        waitFor(() -> chat.findViewById(R.id.rl_mask).getVisibility() == View.GONE);
        messages.smoothScrollBy(0, -100);
        idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(22, messages.getAdapter().getItemCount());
        // ShadowCloseGuard records resources dropped without close, so a cursor left open would
        // show up here.
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor")); // the pages read from the store left no cursor open
    }

    @Test
    public void accountScreenRebuiltAfterRotationShowsOneChatListAndFillsIt() throws Exception {
        Intent intent = new Intent(app, BakMsgContactActivity.class);
        intent.putExtra("account_parent", makeDb(new File(app.getCacheDir(), "acc")).getAbsolutePath());
        intent.putExtra("uid", "wxid_me");
        ActivityController<BakMsgContactActivity> c = Robolectric.buildActivity(BakMsgContactActivity.class, intent).setup();
        opened.add(c);
        runService(ScanDBService.class);
        waitFor(() -> tabList(c.get(), 0).getAdapter().getCount() == 3);

        // recreate rebuilds the activity as rotation does. The restored fragments must not add a
        // second visible chat list.
        c.recreate();
        runService(ScanDBService.class);
        waitFor(() -> tabList(c.get(), 0).getAdapter().getCount() == 3);
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.isVisible()).count());
    }

    @Test
    public void qqBackupNotYetUnpackedIsUnpackedAndItsAccountListed() throws Exception {
        File db = new File(makeDb(new File(app.getCacheDir(), "qq")), "EnMicroMsg.db");
        appDir.mkdirs();
        File zip = new File(appDir, "qq.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // This entry path is where the unpacked QQ folder is looked for.
            out.putNextEntry(new ZipEntry("apps/com.tencent.mobileqq/databases/12345.db"));
            out.write(Files.readAllBytes(db.toPath()));
        }
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        DeviceInfo.brand = "unknown";
        main.findViewById(R.id.tv_chat_backup_qq).performClick();
        open(BakMsgGuid2Activity.class, nextActivity()).findViewById(R.id.tv_next).performClick();
        open(BakMsgGuid3Activity.class, nextActivity());
        runService(ScanFileService.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        BakMsgUserActivity user = open(BakMsgUserActivity.class, nextActivity());
        // Not yet unpacked, so here the unpack service runs, unlike in the QQ entry test.
        assertEquals(zip.getAbsolutePath(), runService(ReleaseBakService.class).getStringExtra("bak_file"));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runService(ScanDBService.class);
        ListView accounts = user.findViewById(R.id.list_view);
        waitFor(() -> accounts.getAdapter().getCount() == 1);
        assertEquals("QQ号:12345", text(row(accounts, 0), R.id.tv_qq));
    }
}
