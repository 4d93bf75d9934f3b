package com.tutk.kalay;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The storage rules the screens rest on, read back with the screens' own queries: InitCamActivity's
 * device query (columns by index, "_id LIMIT 16") and ChannelViewActivity.initChannelInfo's channel
 * query. Each read opens a new DatabaseManager, as a restarted app does.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** InitCamActivity.loadDevices' query. */
	private Cursor devices() {
		SQLiteDatabase db = new DatabaseManager(context).getReadableDatabase();
		return db.query("device", new String[] { "_id", "dev_nickname", "dev_uid", "dev_name", "dev_pwd", "view_acc",
				"view_pwd", "event_notification", "camera_channel", "snapshot", "ask_format_sdcard", "audioformat",
				"dev_type", "debug_mode", "notification_mode" }, null, null, null, null, "_id LIMIT 16");
	}

	/** ChannelViewActivity.initChannelInfo's query, as "uid:name:index:monitor" in row order. */
	private String channels(String uid) {
		SQLiteDatabase db = new DatabaseManager(context).getReadableDatabase();
		Cursor c = db.query("channel", new String[] { "_id", "dev_uid", "channel_name", "channel_index",
				"channel_monitor" }, "dev_uid = ?", new String[] { uid }, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(1)).append(':').append(c.getString(2)).append(':').append(c.getInt(3)).append(':')
					.append(c.getInt(4)).append(' ');
		c.close();
		db.close();
		return sb.toString().trim();
	}

	@Test
	public void addedDeviceLoadsBackWithItsSettingsAndPassword() {
		DatabaseManager db = new DatabaseManager(context);
		long id = db.addDevice("Shop", "AAAAAAAAAAAAAAAAAAA1", "", "", "admin", "abc123", 3, 0, 2);
		db.addDevice("Home", "BBBBBBBBBBBBBBBBBBB2", "", "", "admin", "home99", 3, 0, 2);
		db.updateDeviceLocalPW("AAAAAAAAAAAAAAAAAAA1", "new456");
		db.updateDeviceAudioFormat("AAAAAAAAAAAAAAAAAAA1", 0x8A);
		db.updateDeviceModeByDBID(id, "AAAAAAAAAAAAAAAAAAA1", 1, 0);

		Cursor c = devices();
		assertEquals(2, c.getCount());
		c.moveToNext();
		assertEquals(id, c.getLong(0));
		assertEquals("Shop", c.getString(1));
		assertEquals("AAAAAAAAAAAAAAAAAAA1", c.getString(2));
		assertEquals("admin", c.getString(5));
		assertEquals("new456", c.getString(6));
		assertEquals(3, c.getInt(7));
		assertNull(c.getBlob(9));
		assertEquals(1, c.getInt(10)); // SD card format tip on, as a new DeviceInfo has it
		assertEquals(0x8A, c.getInt(11));
		assertEquals(2, c.getInt(12));
		assertEquals(1, c.getInt(13));
		assertEquals(0, c.getInt(14));
		c.moveToNext();
		assertEquals("home99", c.getString(6)); // the other device keeps its password
		assertEquals(0, c.getInt(11));
		assertEquals(0, c.getInt(13));
		assertEquals(1, c.getInt(14));
		c.close();

		// Renaming the device (ChannelViewActivity) rewrites its row by id.
		db.updateDeviceInfoByDBID(id, "AAAAAAAAAAAAAAAAAAA1", "Shop front", "", "", "admin", "new456", 3, 0);
		c = devices();
		c.moveToNext();
		assertEquals("Shop front", c.getString(1));
		c.close();
	}

	@Test
	public void removingDeviceWithChannelsLeavesOtherDevices() {
		DatabaseManager db = new DatabaseManager(context);
		db.addDevice("A", "UIDA", "", "", "admin", "a1", 3, 0, 2);
		db.addDevice("B", "UIDB", "", "", "admin", "b1", 3, 0, 2);
		db.addChannel("UIDA", "CH1", 0, -1);
		db.addChannel("UIDB", "CH1", 0, -1);

		// NewMultiViewActivity.removeCamera for a DVR
		db.removeAllChannelByUID("UIDA");
		db.removeDeviceByUID("UIDA");

		Cursor c = devices();
		assertEquals(1, c.getCount());
		c.moveToNext();
		assertEquals("UIDB", c.getString(2));
		c.close();
		assertEquals("", channels("UIDA"));
		assertEquals("UIDB:CH1:0:-1", channels("UIDB"));
	}

	@Test
	public void channelSelectionAndNamesAreRewrittenPerDevice() {
		DatabaseManager db = new DatabaseManager(context);
		for (int i = 0; i < 3; i++) {
			db.addChannel("UIDA", "CH" + (i + 1), i, -1);
			db.addChannel("UIDB", "CH" + (i + 1), i, -1);
		}

		// SelectChannelActivity.saveChannelSelection: shown channels 0 and 2 renumbered 0 and 1
		db.removeAllChannelByUID("UIDA");
		db.addChannel("UIDA", "CH1", 0, 0);
		db.addChannel("UIDA", "CH2", 1, -1);
		db.addChannel("UIDA", "CH3", 2, 1);
		assertEquals("UIDA:CH1:0:0 UIDA:CH2:1:-1 UIDA:CH3:2:1", channels("UIDA"));

		// A channel name from the device (reply 1457) or a rename in the live view
		db.updateChannelInfoByUID("UIDA", 2, 1, "Gate");
		assertEquals("UIDA:CH1:0:0 UIDA:CH2:1:-1 UIDA:Gate:2:1", channels("UIDA"));
		assertEquals("UIDB:CH1:0:-1 UIDB:CH2:1:-1 UIDB:CH3:2:-1", channels("UIDB"));
	}
}
