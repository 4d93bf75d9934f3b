package com.tutk.kalay;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The app's storage: table "device" (one row per added device), table "channel" (one row per
 * channel of a device, channel_monitor -1 when the channel is not shown) and the remove list
 * (table "remove_list", cleared per UID by delete_remove_list). The screens read the tables with their own queries, by column
 * name, so the column names below are fixed by them.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	public static final String DB_NAME = "device.db";
	public static final int DB_VERSION = 1;

	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_CHANNEL = "channel";
	public static final String TABLE_REMOVE_LIST = "remove_list";

	/** 1 while InitCamActivity is started, else 0. */
	public static int n_mainActivity_Status = 0;

	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_nickname TEXT, "
				+ "dev_uid TEXT, dev_name TEXT, dev_pwd TEXT, view_acc TEXT, view_pwd TEXT, event_notification INTEGER, "
				+ "camera_channel INTEGER, snapshot BLOB, ask_format_sdcard INTEGER DEFAULT 1, audioformat INTEGER DEFAULT 0, "
				+ "dev_type INTEGER DEFAULT 0, debug_mode INTEGER DEFAULT 0, notification_mode INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE " + TABLE_CHANNEL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT, "
				+ "channel_name TEXT, channel_index INTEGER, channel_monitor INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_REMOVE_LIST + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, dev_uid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores a new device and returns its row id. A new device has no snapshot, audio format 0,
	 * debug mode off and notification mode 1, as NewMultiViewActivity builds its DeviceInfo.
	 */
	public long addDevice(String dev_nickname, String dev_uid, String dev_name, String dev_pwd, String view_acc,
			String view_pwd, int event_notification, int camera_channel, int dev_type) {
		ContentValues values = new ContentValues();
		values.put("dev_nickname", dev_nickname);
		values.put("dev_uid", dev_uid);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", camera_channel);
		values.put("dev_type", dev_type);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_DEVICE, null, values);
		db.close();
		return id;
	}

	public void removeDeviceByUID(String dev_uid) {
		delete(TABLE_DEVICE, "dev_uid = ?", dev_uid);
	}

	public void updateDeviceInfoByDBID(long db_id, String dev_uid, String dev_nickname, String dev_name, String dev_pwd,
			String view_acc, String view_pwd, int event_notification, int camera_channel) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		values.put("dev_nickname", dev_nickname);
		values.put("dev_name", dev_name);
		values.put("dev_pwd", dev_pwd);
		values.put("view_acc", view_acc);
		values.put("view_pwd", view_pwd);
		values.put("event_notification", event_notification);
		values.put("camera_channel", camera_channel);
		update(TABLE_DEVICE, values, "_id = ?", String.valueOf(db_id));
	}

	/** Stores the device's new view password after the device accepted it. */
	public void updateDeviceLocalPW(String dev_uid, String view_pwd) {
		ContentValues values = new ContentValues();
		values.put("view_pwd", view_pwd);
		update(TABLE_DEVICE, values, "dev_uid = ?", dev_uid);
	}

	public void updateDeviceAudioFormat(String dev_uid, int audioformat) {
		ContentValues values = new ContentValues();
		values.put("audioformat", audioformat);
		update(TABLE_DEVICE, values, "dev_uid = ?", dev_uid);
	}

	public void updateDeviceModeByDBID(long db_id, String dev_uid, int debug_mode, int notification_mode) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		values.put("debug_mode", debug_mode);
		values.put("notification_mode", notification_mode);
		update(TABLE_DEVICE, values, "_id = ?", String.valueOf(db_id));
	}

	/** Stores one channel of a device; channel_monitor is -1 for a channel that is not shown. */
	public long addChannel(String dev_uid, String channel_name, int channel_index, int channel_monitor) {
		ContentValues values = new ContentValues();
		values.put("dev_uid", dev_uid);
		values.put("channel_name", channel_name);
		values.put("channel_index", channel_index);
		values.put("channel_monitor", channel_monitor);
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_CHANNEL, null, values);
		db.close();
		return id;
	}

	public void removeAllChannelByUID(String dev_uid) {
		delete(TABLE_CHANNEL, "dev_uid = ?", dev_uid);
	}

	/** Sets the monitor place and name of the device's channel with this index. */
	public void updateChannelInfoByUID(String dev_uid, int channel_index, int channel_monitor, String channel_name) {
		ContentValues values = new ContentValues();
		values.put("channel_monitor", channel_monitor);
		values.put("channel_name", channel_name);
		update(TABLE_CHANNEL, values, "dev_uid = ? AND channel_index = ?", dev_uid, String.valueOf(channel_index));
	}

	public void delete_remove_list(String dev_uid) {
		delete(TABLE_REMOVE_LIST, "dev_uid = ?", dev_uid);
	}

	public static Bitmap getBitmapFromByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private void update(String table, ContentValues values, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		db.update(table, values, where, args);
		db.close();
	}

	private void delete(String table, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(table, where, args);
		db.close();
	}
}
