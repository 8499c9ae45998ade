package com.weldeza.wechat.app.thread;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weldeza.wechat.app.model.AccountInfo;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.model.ChatMessage;
import com.weldeza.wechat.app.model.ContactInfo;
import com.weldeza.wechat.app.model.ScanEvent;
import com.weldeza.wechat.app.util.MessageDao;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads the unpacked databases (plain SQLite): type 1 the accounts under "path" (203), type 2 the
 * contacts and conversations of an account (204), type 3 one conversation (205 first page, 105
 * older pages, 209 when none are left), type 5 older pages of a QQ conversation. Messages flagged
 * isDeleted are marked deleted. What is read is kept in the MessageDao cache: the contacts, QQ
 * conversations, and the messages not yet shown, which wait there under "more" + key.
 */
public class ScanDBService extends IntentService {
    /**
     * Each open or load more returns at most this many messages: the newest ones of the list,
     * still oldest first.
     */
    private static final int PAGE = 20;

    public ScanDBService() {
        super("ScanDBService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra("type", 0);
        String accountParent = intent.getStringExtra("account_parent");
        String uid = intent.getStringExtra("uid");
        String qqDbPath = intent.getStringExtra("qq_db_path");
        // QQ reads its per-account database file; otherwise EnMicroMsg.db in the account folder is
        // read.
        String dbPath = qqDbPath != null ? qqDbPath : accountParent + "/EnMicroMsg.db";
        switch (type) {
            case 1: {
                File root = new File(intent.getStringExtra("path"));
                // QQ passes the backup file itself
                if (!root.isDirectory()) {
                    root = root.getParentFile();
                }
                List<AccountInfo> accounts = new ArrayList<>();
                findAccounts(root, accounts);
                EventBus.getDefault().post(new ScanEvent(203, 0, accounts));
                break;
            }
            case 2: {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                List<ContactInfo> contacts = readContacts(db);
                // For QQ, every conversation with at least one message is read now, before db
                // closes. It is cached under dbPath + uid, the key ChatFragment reads back.
                if (qqDbPath != null) {
                    // QQ chats open with their messages in the intent, taken from this cache
                    for (ContactInfo contact : contacts) {
                        if (contact.getLastTime() > 0) {
                            MessageDao.insertChatMsg(this, dbPath + contact.getUid(), readChat(db, contact.getUid(), uid, new File(dbPath).getParent()));
                        }
                    }
                }
                db.close();
                MessageDao.insertContact(this, dbPath, contacts);
                EventBus.getDefault().post(new ScanEvent(204, 0, contacts));
                break;
            }
            case 3:
            case 5: {
                // The shown page comes from this key; the messages not yet shown wait under "more"
                // + key.
                String key = dbPath + uid;
                // Only a fresh type 3 open reads the database. Type 5 and load_more page through
                // what waits in the cache.
                if (type == 3 && !intent.getBooleanExtra("load_more", false)) {
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                    List<ChatMessage> messages = readChat(db, uid, intent.getStringExtra("self_uid"), accountParent);
                    db.close();
                    ScanEvent event = new ScanEvent(205, 0, firstPage(this, key, messages));
                    event.uid = uid;
                    EventBus.getDefault().post(event);
                    break;
                }
                // Each load more takes the newest 20 still waiting and stores the rest back. With
                // 45 messages: the open shows 25..44, then 5..24, then 0..4, and after that 209.
                List<ChatMessage> older = MessageDao.getChatList(this, "more" + key);
                if (older.size() == 0) {
                    EventBus.getDefault().post(new ScanEvent(209));
                    break;
                }
                ScanEvent event = new ScanEvent(105, 0, firstPage(this, key, older));
                event.uid = uid;
                EventBus.getDefault().post(event);
                break;
            }
        }
    }

    /**
     * Returns the newest page of the messages and keeps the older ones for the next load more.
     */
    public static ArrayList<ChatMessage> firstPage(Context context, String key, List<ChatMessage> messages) {
        // Split point: 45 messages give 25, and 12 give 0, so the whole list is returned and an
        // empty list is stored.
        int from = Math.max(0, messages.size() - PAGE);
        MessageDao.insertChatMsg(context, "more" + key, messages.subList(0, from));
        // The page is copied so it is not a view of the caller's list.
        return new ArrayList<>(messages.subList(from, messages.size()));
    }

    /**
     * Depth-first walk adding one AccountInfo per match: QQ files named digits.db, otherwise each
     * EnMicroMsg.db. A folder whose listFiles returns null is skipped.
     */
    private void findAccounts(File dir, List<AccountInfo> accounts) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                findAccounts(file, accounts);
            } else if (AppConfig.isQq ? file.getName().matches("\\d+\\.db") : file.getName().equals("EnMicroMsg.db")) {
                AccountInfo account = new AccountInfo();
                account.setAccountParent(file.getParent());
                if (AppConfig.isQq) {
                    // Uid and account id are the number in the file name, so 12345.db gives 12345.
                    String uin = file.getName().replace(".db", "");
                    account.setUid(uin);
                    account.setAccountId(uin);
                    account.setQqDbPath(file.getAbsolutePath());
                } else {
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                    Cursor cursor = db.rawQuery("select id, value from userinfo", null);
                    while (cursor.moveToNext()) {
                        // Only these ids are read; other userinfo rows are ignored.
                        switch (cursor.getInt(0)) {
                            case 2:
                                account.setUid(cursor.getString(1));
                                break;
                            case 4:
                                account.setNickname(cursor.getString(1));
                                break;
                            case 6:
                                account.setPhone(cursor.getString(1));
                                break;
                            case 42:
                                account.setAccountId(cursor.getString(1));
                                break;
                        }
                    }
                    cursor.close();
                    db.close();
                    // An account without id 42 falls back to its uid.
                    if (TextUtils.isEmpty(account.getAccountId())) {
                        account.setAccountId(account.getUid());
                    }
                }
                accounts.add(account);
            }
        }
    }

    /**
     * One entry per person: the contacts (contactType 1) in quanPin order, then the talkers of
     * conversations who are not contacts. lastTime and content come from the newest message;
     * status 0 means the conversation holds a deleted message.
     */
    private List<ContactInfo> readContacts(SQLiteDatabase db) {
        // LinkedHashMap keeps the contacts in quanPin order and appends non-contact talkers after
        // them, in the order of their first message.
        Map<String, ContactInfo> contacts = new LinkedHashMap<>();
        Cursor cursor = db.rawQuery("select username, nickname, conRemark, alias, quanPin from rcontact order by quanPin", null);
        while (cursor.moveToNext()) {
            ContactInfo contact = new ContactInfo();
            contact.setUid(cursor.getString(0));
            contact.setMarkName(cursor.getString(2));
            contact.setName(TextUtils.isEmpty(cursor.getString(2)) ? cursor.getString(1) : cursor.getString(2));
            contact.setWxId(cursor.getString(3));
            contact.setQuanPin(cursor.getString(4));
            contact.setContactType(1);
            contact.setStatus(1);
            contacts.put(contact.getUid(), contact);
        }
        cursor.close();

        // Rows come oldest first, so each later row overwrites lastTime, leaving the newest. A
        // deleted message sets status 0 for good and leaves content at the last kept message.
        cursor = db.rawQuery("select talker, content, createTime, isDeleted from message order by createTime", null);
        while (cursor.moveToNext()) {
            ContactInfo contact = contacts.get(cursor.getString(0));
            if (contact == null) {
                contact = new ContactInfo();
                contact.setUid(cursor.getString(0));
                // A talker who is not in rcontact is named by the talker id and is not given
                // contactType 1.
                contact.setName(cursor.getString(0));
                contact.setStatus(1);
                contacts.put(contact.getUid(), contact);
            }
            // createTime is in ms and stored as seconds, so 5500 gives 5.
            contact.setLastTime((int) (cursor.getLong(2) / 1000));
            if (cursor.getInt(3) == 1) {
                contact.setStatus(0);
            } else {
                contact.setContent(cursor.getString(1));
            }
        }
        cursor.close();
        return new ArrayList<>(contacts.values());
    }

    /**
     * The messages with one talker, oldest first. Media paths in imgPath are relative to the
     * account folder.
     */
    private List<ChatMessage> readChat(SQLiteDatabase db, String uid, String selfUid, String accountParent) {
        List<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = db.rawQuery("select msgId, type, isSend, createTime, content, imgPath, isDeleted from message where talker = ? order by createTime", new String[]{uid});
        while (cursor.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.setMsgId(cursor.getString(0));
            message.setContentType(cursor.getInt(1));
            // type 0 is the user's own message
            message.setType(cursor.getInt(2) == 1 ? 0 : 1);
            message.setUid(cursor.getInt(2) == 1 ? selfUid : uid);
            message.setTime((int) (cursor.getLong(3) / 1000));
            message.setContent(cursor.getString(4));
            // The path is built for every row, but only image (3), voice (34) and video (43)
            // messages keep it.
            String mediaPath = accountParent + "/" + cursor.getString(5);
            if (message.getContentType() == 3) {
                message.setImgPath(mediaPath);
            } else if (message.getContentType() == 34) {
                message.setVoicePath(mediaPath);
            } else if (message.getContentType() == 43) {
                message.setVideoPath(mediaPath);
            }
            message.setDeleted(cursor.getInt(6) == 1);
            messages.add(message);
        }
        cursor.close();
        return messages;
    }
}
