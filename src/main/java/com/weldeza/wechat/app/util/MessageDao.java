/*
 * Stores and reloads chat data in a local SQLite database through DbHelper: a flat list of
 * customer messages, plus chat messages and contacts grouped under a caller-chosen msg_key. Every
 * public method builds its own DbHelper, opens the writable database, does its work and closes it
 * before returning, so no connection is shared between calls. Writes for a key replace that key's
 * whole group: old rows are deleted first, then the list is inserted row by row. Reads map each
 * row's columns back onto new model objects by column name.
 */
package com.weldeza.wechat.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldeza.wechat.app.model.ChatMessage;
import com.weldeza.wechat.app.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageDao
{
	/**
	 * Appends one row to table_customer_msg and returns its new row ID, or -1 when SQLite reports
	 * an insert error; the table's id column is left unset.
	 */
	public static long insertCustomerMsg(Context ctx, ChatMessage message)
	{
		LogUtil.logInfo("insertCustomerMsg");
        DbHelper db = new DbHelper(ctx);
        SQLiteDatabase writableDatabase = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("content",message.getContent());
        values.put("img_path",message.getImgPath());
        values.put("content_type",message.getContentType());
        values.put("time",message.getTime());

        long insert = writableDatabase.insert("table_customer_msg", null, values);

        writableDatabase.close();
        return insert;
	}

	/**
	 * Replaces every chat row stored under msgKey with the given list, in list order. Returns the
	 * row ID of the last insert, so -1 means the list was empty or that final insert failed;
	 * earlier failures are not reported. Inserts run without an explicit transaction, so each row
	 * commits on its own after the delete.
	 */
	public static long insertChatMsg(Context ctx, String msgKey,List<ChatMessage> list)
	{
		LogUtil.logInfo("insertChatMsg");
		DbHelper db = new DbHelper(ctx);
		SQLiteDatabase writableDatabase = db.getWritableDatabase();
		// The delete runs first so saving the same key again does not accumulate duplicate rows.
		writableDatabase.delete("table_chat_msg", "msg_key=?", new String[]{String.valueOf(msgKey)});
		long insert = -1;
		for(ChatMessage chat : list){
			ContentValues values = new ContentValues();
			values.put("msg_key",msgKey);
			values.put("head_path",chat.getHeadPath());
			values.put("name",chat.getName());
			values.put("content",chat.getContent());
			values.put("img_path",chat.getImgPath());
			values.put("video_path",chat.getVideoPath());
			values.put("voice_path",chat.getVoicePath());
			values.put("uid",chat.getUid());
			values.put("content_type",chat.getContentType());
			values.put("type",chat.getType());
			values.put("time",chat.getTime());
			values.put("voice_sec",chat.getVoiceSec());
			values.put("msg_id",chat.getMsgId());
			// The deleted flag is kept as text in the spare reserved1 column: true becomes "1",
			// false becomes "0".
			values.put("reserved1",chat.isDeleted() ? "1" : "0");//已删除
			insert = writableDatabase.insert("table_chat_msg", null, values);
		}

		writableDatabase.close();
		LogUtil.logInfo("insertChatMsg result = " + insert);
		return insert;
	}

	/**
	 * Loads every customer message with no filter and no ORDER BY, so rows come back in whatever
	 * order SQLite returns them; an empty table gives an empty list.
	 */
	public static List<ChatMessage> getCustomerChatList(Context context)
	{
		LogUtil.logInfo("getCustomerChatList");
		List<ChatMessage> messages = new ArrayList<>();
		DbHelper db = new DbHelper(context);
		SQLiteDatabase writableDatabase = db.getWritableDatabase();
		Cursor cursor = writableDatabase.query("table_customer_msg", new String[]{"content", "img_path", "content_type", "time"}, null, null, null, null, null);
		while(cursor.moveToNext()){
			ChatMessage msg = new ChatMessage();
			msg.setContent(cursor.getString(cursor.getColumnIndex("content")));
			msg.setImgPath(cursor.getString(cursor.getColumnIndex("img_path")));
			msg.setContentType(cursor.getInt(cursor.getColumnIndex("content_type")));
			msg.setTime(cursor.getInt(cursor.getColumnIndex("time")));
			messages.add(msg);
		}
		cursor.close();
		writableDatabase.close();
		return messages;
	}

	/**
	 * Loads all chat rows saved under msgKey and rebuilds each ChatMessage, the counterpart of
	 * insertChatMsg; an unknown key yields an empty list.
	 */
	public static List<ChatMessage> getChatList(Context context, String msgKey)
	{
		LogUtil.logError("getChatList");
		List<ChatMessage> messages = new ArrayList<>();
		DbHelper db = new DbHelper(context);
		SQLiteDatabase writableDatabase = db.getWritableDatabase();

		Cursor cursor = writableDatabase.rawQuery("select * from table_chat_msg where msg_key = ?", new String[]{String.valueOf(msgKey)});
		while(cursor.moveToNext()){
			ChatMessage msg = new ChatMessage();
			msg.setHeadPath(cursor.getString(cursor.getColumnIndex("head_path")));
			msg.setName(cursor.getString(cursor.getColumnIndex("name")));
			msg.setContent(cursor.getString(cursor.getColumnIndex("content")));
			msg.setImgPath(cursor.getString(cursor.getColumnIndex("img_path")));
			msg.setVideoPath(cursor.getString(cursor.getColumnIndex("video_path")));
			msg.setVoicePath(cursor.getString(cursor.getColumnIndex("voice_path")));
			msg.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			msg.setContentType(cursor.getInt(cursor.getColumnIndex("content_type")));
			msg.setType(cursor.getInt(cursor.getColumnIndex("type")));
			msg.setTime(cursor.getInt(cursor.getColumnIndex("time")));
			msg.setVoiceSec(cursor.getInt(cursor.getColumnIndex("voice_sec")));
			msg.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
			// Only the exact text "1" reads back as deleted; "0", NULL or any other value gives
			// false.
			msg.setDeleted("1".equals(cursor.getString(cursor.getColumnIndex("reserved1"))));
			messages.add(msg);
		}
		cursor.close();
		writableDatabase.close();
		LogUtil.logInfo("getChatList list size = " + messages.size());
		return messages;
	}

	/**
	 * Replaces every contact row under msgKey with the given list, using the same
	 * delete-then-insert pattern as insertChatMsg; returns the last row ID, or -1 for an empty
	 * list or a failed final insert. The reserved columns are not written.
	 */
	public static long insertContact(Context ctx,String msgKey,List<ContactInfo> list){
		LogUtil.logInfo("insertContact");
		DbHelper db = new DbHelper(ctx);
		SQLiteDatabase writableDatabase = db.getWritableDatabase();
		writableDatabase.delete("table_contact_msg", "msg_key=?", new String[]{String.valueOf(msgKey)});
		long insert = -1;
		for(ContactInfo contact : list){
			ContentValues values = new ContentValues();
			values.put("msg_key",msgKey);
			values.put("head_path",contact.getHeadPath());
			values.put("name",contact.getName());
			values.put("content",contact.getContent());
			values.put("last_time",contact.getLastTime());
			values.put("uid",contact.getUid());
			values.put("phone",contact.getPhone());
			values.put("mark_name",contact.getMarkName());
			values.put("wx_id", contact.getWxId());
			values.put("contact_type",contact.getContactType());
			values.put("quan_pin",contact.getQuanPin());
			insert = writableDatabase.insert("table_contact_msg", null, values);
		}
		writableDatabase.close();
		LogUtil.logInfo("insertContact result = " + insert);
		return insert;
	}

	/**
	 * Loads all contacts saved under msgKey, the counterpart of insertContact; results follow
	 * SQLite's row order, since the query has no ORDER BY.
	 */
	public static List<ContactInfo> getContactList(Context ctx,String msgKey){
		LogUtil.logError("getContactList");
		List<ContactInfo> contactInfos = new ArrayList<>();
		DbHelper helper = new DbHelper(ctx);
		SQLiteDatabase writableDatabase = helper.getWritableDatabase();


		Cursor cursor = writableDatabase.rawQuery("select * from table_contact_msg where msg_key = ?", new String[]{String.valueOf(msgKey)});
		while(cursor.moveToNext()){
			ContactInfo contact = new ContactInfo();
			contact.setHeadPath(cursor.getString(cursor.getColumnIndex("head_path")));
			contact.setName(cursor.getString(cursor.getColumnIndex("name")));
			contact.setContent(cursor.getString(cursor.getColumnIndex("content")));
			contact.setLastTime(cursor.getInt(cursor.getColumnIndex("last_time")));
			contact.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			contact.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			contact.setMarkName(cursor.getString(cursor.getColumnIndex("mark_name")));
			contact.setWxId(cursor.getString(cursor.getColumnIndex("wx_id")));
			contact.setContactType(cursor.getInt(cursor.getColumnIndex("contact_type")));
			contact.setQuanPin(cursor.getString(cursor.getColumnIndex("quan_pin")));
			contactInfos.add(contact);
		}
		cursor.close();
		LogUtil.logInfo("getContactList list size = " + contactInfos.size());
		writableDatabase.close();
		return contactInfos;
	}

    /**
     * Opens or creates rwxbase.db at schema version 1 and owns the table definitions that every
     * DAO method above relies on; column names here must match the strings used in the put and
     * getColumnIndex calls.
     */
    public static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context) {
			super(context, "rwxbase.db", null, 1);
		}
	
		/**
		 * Runs when the database file is first created; the create table if not exists form also
		 * lets onUpgrade call it again after dropping the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//客服消息表
            String sql1 = "create table if not exists table_customer_msg(" +
                    "_id integer PRIMARY KEY AUTOINCREMENT, " +//id
                    "id text, " +
                    "content text, " +//内容
                    "img_path text, " +//图片
                    "content_type integer, " +//内容类型
                    "time integer" +//时间
					")";
			db.execSQL(sql1);

			// Contact rows carry msg_key so insertContact and getContactList can replace and load
			// one group at a time.
			String table_contact_msg = "create table if not exists table_contact_msg(" +
					"_id integer PRIMARY KEY AUTOINCREMENT, " +//id
					"msg_key text, " +//key
					"head_path text, " +//头像
					"name text, " +//名称
					"content text, " +//内容
					"last_time integer, " +//时间
					"uid text," +//uid
					"phone text, " +//手机号
					"mark_name text, " +//备注
					"wx_id text, " +//wxid
					"contact_type integer, " +//类型
					"reserved1 text, " +//备用1
					"reserved2 text, " +//备用2
					"reserved3 text, " +//备用3
					"quan_pin text" +//全拼
					")";
			db.execSQL(table_contact_msg);

			// In this table reserved1 holds the chat message's deleted flag written by
			// insertChatMsg; reserved2 and reserved3 are not written by the methods here.
			String table_chat_msg = "create table if not exists table_chat_msg(" +
					"_id integer PRIMARY KEY AUTOINCREMENT, " + //id
					"msg_key text, " +//key
					"head_path text, " +//头像路径
					"name text, " +//名称
					"content text, " +//内容
					"img_path text, " +//图片
					"video_path text, " +//视频
					"voice_path text, " +//语音
					"uid text, " +//uid
					"content_type integer, " +//内容类型
					"type integer, " +//消息类型
					"time integer, " +//时间
					"voice_sec integer, " +//语音时长
					"reserved1 text, " +//备用1
					"reserved2 text, " +//备用2
					"reserved3 text, " +//备用3
					"msg_id text" +//消息id
					")";
			db.execSQL(table_chat_msg);
		}
	
		/**
		 * Any version increase drops all three tables and recreates them empty, so every saved
		 * message and contact is lost on upgrade.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 删除之前的表
			db.execSQL("DROP TABLE IF EXISTS table_customer_msg");
			db.execSQL("DROP TABLE IF EXISTS table_contact_msg");
			db.execSQL("DROP TABLE IF EXISTS table_chat_msg");
			// 重新创建之后的表
			onCreate(db);
		}

	}
}
