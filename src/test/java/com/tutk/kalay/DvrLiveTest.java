/*
 * Exercises a simulated DVR with four named channels through Robolectric: its channel pages in
 * ChannelViewActivity, the channel picker, the live view of one channel, and password and name
 * changes. Each test stores the device and its channel rows with store, then opens the pages from
 * the device list or from a push intent. It then waits with await for states that the camera's
 * threads post to the main looper. Pictures are checked by drawing the monitor views with native
 * graphics and matching a colour from the camera's last frame. Stored data is checked by querying
 * the app's database directly.
 */
package com.tutk.kalay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSServer;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A DVR's channel pages, the choice of channels, and live view of one channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrLiveTest {
	private static final String DVR = "TESTLIVEDVR000000001";
	/**
	 * Channel-name and monitor view ids by slot on a page, so slot i uses NAMES[i] and
	 * MONITORS[i].
	 */
	private static final int[] NAMES = {R.id.channel_name0, R.id.channel_name1, R.id.channel_name2, R.id.channel_name3};
	private static final int[] MONITORS = {R.id.mv_monitor_0, R.id.mv_monitor_1, R.id.mv_monitor_2, R.id.mv_monitor_3};
	private SimDevice dvr;
	private DatabaseManager db;
	private TPNSServer push;
	private ActivityController<ChannelViewActivity> pagesController;
	private ChannelViewActivity pages;

	@Before
	public void storeDvr() throws Exception {
		// The lists are static and the test JVM, unlike the app's process, lives on between tests.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		InitCamActivity.AllChannelArrayList.clear();
		// The app's push requests are sent to this test's server.
		push = TPNSServer.start(0);
		TPNSManager.URL = push.url();
		// The device reports these four names; the database holds CH1 to CH4 until the names
		// arrive.
		dvr = new SimDevice(DVR, "Front door", "Backyard", "Garage", "Hall");
		SimDevice.add(dvr);
		db = new DatabaseManager(RuntimeEnvironment.getApplication());
	}

	@After
	public void disconnect() {
		// Every camera a test made, including ones built by a reloaded list, is disconnected so
		// that no session runs on into the next test.
		for (MyCamera camera : InitCamActivity.CameraList)
			camera.disconnect();
		push.stop();
	}

	/**
	 * Each round advances the looper clock by 100 ms, so delayed posts such as retries and
	 * timeouts can fire while the camera's threads answer in real time. Fails after 8 seconds of
	 * wall time.
	 */
	private static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Names the drawable resource the view's background was created from, for example
	 * btn_tb_sound_h, so that button states can be compared by name.
	 */
	private static String background(View view) {
		return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
	}

	private static MyCamera camera() {
		return InitCamActivity.CameraList.get(0);
	}

	/** Whether the monitor draws the channel's picture: its middle column passes the picture's top. */
	private static boolean shows(View monitor, int channel) {
		// The camera's last frame for that channel; null until one has arrived.
		Bitmap picture = camera().getLastBitmap(channel);
		// A monitor that is not yet laid out or is hidden counts as not showing the picture.
		if (picture == null || monitor.getWidth() == 0 || !monitor.isShown())
			return false;
		Bitmap drawn = Bitmap.createBitmap(monitor.getWidth(), monitor.getHeight(), Bitmap.Config.ARGB_8888);
		monitor.draw(new Canvas(drawn));
		// The reference colour is taken from the frame's middle column, five pixels from its top.
		int colour = picture.getPixel(picture.getWidth() / 2, 5);
		for (int y = 0; y < drawn.getHeight(); y++) {
			// Scans the drawn monitor's middle column from top to bottom; near counts how many of
			// blue, green and red lie within 6 of the reference. Alpha is not compared, because
			// shift stops at 16. Example: reference 0xFF8040C0 and pixel 0xFF8444C2 differ by 2, 4
			// and 4, so near is 3 and the picture counts as shown.
			int pixel = drawn.getPixel(drawn.getWidth() / 2, y), near = 0;
			for (int shift = 0; shift < 24; shift += 8)
				if (Math.abs((pixel >> shift & 255) - (colour >> shift & 255)) <= 6)
					near++;
			if (near == 3)
				return true;
		}
		return false;
	}

	/** The DVR as adding it stores it: its channels, shown at the monitor places given (-1 not shown). */
	private void store(String password, int... monitors) {
		// The connection uses the view password stored here; tests pass 111111 to get the
		// wrong-password state.
		db.addDevice("Shop", DVR, "", "", "admin", password, 3, 0, 2);
		// Channel rows are stored as CH1, CH2 and so on at the given monitor places, so a name the
		// device sent can be told from a stored default.
		for (int i = 0; i < monitors.length; i++)
			db.addChannel(DVR, "CH" + (i + 1), i, monitors[i]);
	}

	/** Opens the device list and taps the DVR's card. */
	private ChannelViewActivity openDvr() {
		NewMultiViewActivity list = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
		list.findViewById(R.id.cam_list_ll).findViewById(R.id.item_image).performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		pagesController = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup();
		pages = pagesController.get();
		return pages;
	}

	private void awaitStatus(int status) {
		await(() -> text(pages.findViewById(R.id.btn_ConnectionStatus)).equals(pages.getString(status)));
	}

	private String channelRow(int channel) {
		// Reads one stored channel row as name @monitor; for example, the fourth channel on place
		// 3 reads Hall @3.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT channel_name, channel_monitor FROM channel WHERE dev_uid = ? AND channel_index = ?",
				new String[]{DVR, String.valueOf(channel)});
		assertTrue(c.moveToFirst());
		String row = c.getString(0) + " @" + c.getInt(1);
		c.close();
		db.close();
		return row;
	}

	@Test
	public void dvrPagesShowThePicturesAndNamesOfItsChannels() {
		store("888888", 0, 1, 2, 3);
		openDvr();
		awaitStatus(R.string.connstus_connected);
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		String[] names = {"Front door", "Backyard", "Garage", "Hall"};
		for (int i = 0; i < 4; i++) {
			int slot = i;
			// Each slot must show both its channel's device name and that channel's own picture.
			await(() -> text(pager.findViewById(NAMES[slot])).equals(names[slot]) && shows(pager.findViewById(MONITORS[slot]), slot));
		}
		// The device's name for channel 3 has replaced the stored CH4 in the table.
		assertEquals("Hall @3", channelRow(3));

		// The current page fragments, kept so the test can check after the layout change that they
		// stopped listening.
		List<Fragment> replaced = new ArrayList<>(pages.getSupportFragmentManager().getFragments());
		// Choosing the two-monitor layout replaces the pager's pages.
		pages.findViewById(R.id.view2_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, pager.getAdapter().getCount()); // the second page is full, so an empty one follows
		for (Fragment page : replaced) // the replaced pages no longer listen to the camera
			assertFalse(camera().unregisterIOTCListener((ChannelFragment) page));
		assertEquals("Front door", text(pager.findViewById(R.id.channel_name0)));
		// The pages no longer hold a third name slot.
		assertNull(pager.findViewById(R.id.channel_name2));
		await(() -> shows(pager.findViewById(R.id.mv_monitor_1), 1));

		// a tap on the title renames the device
		pages.findViewById(R.id.bar_text).performClick();
		// The rename dialog that the title tap opened; OK sets both the title and the stored
		// nickname.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtText)).setText("Office");
		dialog.findViewById(R.id.btnOK).performClick();
		assertEquals("Office", text(pages.findViewById(R.id.bar_text)));
		Cursor c = db.getReadableDatabase().rawQuery("SELECT dev_nickname FROM device WHERE dev_uid = ?", new String[]{DVR});
		assertTrue(c.moveToFirst());
		assertEquals("Office", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void channelNamesThatLandWhileThePagesReloadTheirTableAreKept() throws Exception {
		store("888888", 0, 1, 2, 3);
		openDvr();
		awaitStatus(R.string.connstus_connected);
		// Waits until the device's names have replaced CH1 to CH4 in the table, so the race below
		// starts from stored names.
		await(() -> channelRow(3).equals("Hall @3"));
		// The device's names reach the shared list on the camera's thread just before the channel
		// list reply's handler rewrites table "channel" with the old names and reloads the list.
		List<ChannelInfo> shared = InitCamActivity.AllChannelArrayList.get(0).mChannelInfoList;
		// Puts the shared list and the table back to the CH defaults, as they are before any names
		// arrive.
		for (ChannelInfo info : shared) {
			info.setChannelName("CH" + (info.ChannelIndex + 1));
			db.updateChannelInfoByUID(DVR, info.ChannelIndex, info.MonitorIndex, info.ChannelName);
		}
		camera().commandGetChannelNameReq();
		// Waits on the real clock without running the looper, so the names land in the shared list
		// before any main-thread handler has run.
		for (long end = System.currentTimeMillis() + 5000; !shared.get(3).ChannelName.equals("Hall"); Thread.sleep(10))
			assertTrue("no names", System.currentTimeMillis() < end);
		// The reload runs after the names landed; the table and the page must end with the
		// device's names, not the CH defaults.
		pages.initChannelInfo();
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		await(() -> channelRow(3).equals("Hall @3") && text(pager.findViewById(R.id.channel_name3)).equals("Hall"));
		// Channel 0's row is checked as well, so it is not just the last channel that keeps its
		// name.
		assertEquals("Front door @0", channelRow(0));
	}

	@Test
	public void wrongPasswordIsAskedAgainAndRetryReconnects() {
		store("111111", 0, 1, 2, 3);
		openDvr();
		// 111111 does not match the device's password, so connecting ends in the wrong-password
		// state.
		awaitStatus(R.string.connstus_wrong_password);
		assertTrue(pages.findViewById(R.id.layout_err).isShown());
		// The error layout's button asks for the password again; the corrected password is stored
		// in DeviceList and used to reconnect.
		pages.findViewById(R.id.btn_errPW).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtText)).setText("888888");
		dialog.findViewById(R.id.btnOK).performClick();
		awaitStatus(R.string.connstus_connected);
		assertEquals("888888", InitCamActivity.DeviceList.get(0).View_Password);

		// Going offline after connecting brings up the retry layout; pressing retry once the
		// device is back must bring the pictures back.
		dvr.setOnline(false);
		await(() -> pages.findViewById(R.id.layout_retry).isShown());
		awaitStatus(R.string.connstus_disconnect);
		dvr.setOnline(true);
		pages.findViewById(R.id.btn_retry).performClick();
		awaitStatus(R.string.connstus_connected);
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		await(() -> shows(pager.findViewById(R.id.mv_monitor_2), 2));
	}

	/** Opens the pages' change-password dialog through clickyes, the password dialogs' callback, fills it and presses OK. */
	private void changePassword(String old, String pwd) {
		pages.clickyes(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtOldPassword)).setText(old);
		((EditText) dialog.findViewById(R.id.edtNewPassword)).setText(pwd);
		((EditText) dialog.findViewById(R.id.edtConfirmPassword)).setText(pwd);
		dialog.findViewById(R.id.btnOK).performClick();
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog can be the password form, which has no message view, so that case also
		// gives null.
		return d != null && d.isShowing() && d.findViewById(R.id.txtDialogMessage) != null
				? text(d.findViewById(R.id.txtDialogMessage)) : null;
	}

	@Test
	public void passwordChangeOnThePagesTakesTheDevicesPasswordAsOldAndLeavingEndsItsWait() {
		store("888888", 0, 1, 2, 3);
		openDvr();
		awaitStatus(R.string.connstus_connected);
		changePassword("888888", "abc123");
		// Success shows only after the device answers; both the device's password and the stored
		// one change.
		await(() -> pages.getString(R.string.txt_Change_Password_Success).equals(dialogText()));
		assertEquals("abc123", dvr.password);
		assertEquals("abc123", InitCamActivity.DeviceList.get(0).View_Password);
		// Dismissed so that the later check sees no dialog unless a new one appears.
		ShadowDialog.getLatestDialog().dismiss();

		// a change the device never answers, then the user leaves: no timeout notice comes later
		dvr.setOnline(false);
		changePassword("abc123", "def456");
		pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pagesController.pause().stop().destroy();
		// Runs 25 seconds of looper time so that any delayed work left by the unanswered change
		// fires now; no dialog may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertNull(dialogText());
	}

	/** Opens the DVR's pages as a push notification for one of its events does. */
	private void openForEvent() {
		// A push intent names the device and the event type; the list screen then starts the pages
		// itself, not for a result.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), NewMultiViewActivity.class)
				.putExtra("dev_uid", DVR).putExtra("event_type", "1");
		NewMultiViewActivity list = Robolectric.buildActivity(NewMultiViewActivity.class, push).setup().get();
		pagesController = Robolectric.buildActivity(ChannelViewActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		pages = pagesController.get();
	}

	@Test
	public void eventScreenConnectsADeviceThatIsSlowToAnswer() {
		// a device that takes a second to answer a connect, as one reached over the internet does
		SimDevice.add(new SimDevice(DVR, "Front door", "Backyard", "Garage", "Hall") {
			@Override
			public boolean isOnline() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return false;
				}
				return super.isOnline();
			}
		});
		store("888888", 0, 1, 2, 3);
		openForEvent();
		awaitStatus(R.string.connstus_connected);
	}

	@Test
	public void backOnAnEventScreenStopsItsConnecting() throws Exception {
		store("888888", 0, 1, 2, 3);
		// Offline from the start, so the event screen keeps trying to connect.
		dvr.setOnline(false);
		openForEvent();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pagesController.pause().stop().destroy();
		// Back online only after the screen is gone: twenty rounds give 10 seconds of looper time
		// with short real sleeps, enough for any leftover retry to run, yet no session may
		// connect.
		dvr.setOnline(true);
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		assertFalse(camera().isSessionConnected());
	}

	@Test
	public void chosenChannelsAreTheOnesShownAfterSaving() {
		store("888888", -1, -1, -1, -1); // as adding stores a DVR: no channel shown yet
		openDvr();
		awaitStatus(R.string.connstus_connected);
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		// With no channel on any place, the first monitor stays hidden.
		assertFalse(pager.findViewById(R.id.mv_monitor_0).isShown());

		// The empty place's button opens the channel picker for a result.
		pager.findViewById(R.id.btn_monitor_place_1).performClick();
		Intent intent = shadowOf(pages).getNextStartedActivityForResult().intent;
		Activity select = Robolectric.buildActivity(SelectChannelActivity.class, intent).setup().get();
		ListView list = select.findViewById(R.id.mChannelList);
		// Lays out the picker's rows so they can be reached by index.
		shadowOf(list).populateItems();
		assertEquals(4, list.getChildCount());
		assertEquals("Front door", text(list.getChildAt(0).findViewById(R.id.channel_name)));
		// Picks the second and fourth channels; saving then closes the picker.
		list.getChildAt(1).findViewById(R.id.channel_lyt).performClick();
		list.getChildAt(3).findViewById(R.id.channel_lyt).performClick();
		select.findViewById(R.id.bar_right_btn).performClick();
		assertTrue(select.isFinishing());

		// The picks fill places in order: Backyard on place 0 and Hall on place 1, while place 2
		// stays empty and the unpicked Front door keeps -1 in the table.
		await(() -> text(pager.findViewById(R.id.channel_name0)).equals("Backyard") && shows(pager.findViewById(R.id.mv_monitor_0), 1));
		assertEquals("Hall", text(pager.findViewById(R.id.channel_name1)));
		await(() -> shows(pager.findViewById(R.id.mv_monitor_1), 3));
		assertFalse(pager.findViewById(R.id.mv_monitor_2).isShown());
		assertEquals("Front door @-1", channelRow(0));
		assertEquals("Backyard @0", channelRow(1));
		assertEquals("Hall @1", channelRow(3));
	}

	/** Taps the channel's monitor on the DVR's first page and waits for the live picture. */
	private ActivityController<DvrLiveViewActivity> openLive(int channel) {
		// Every live-view test starts from connected pages with all four channels on the first
		// page, so MONITORS[channel] shows that channel.
		store("888888", 0, 1, 2, 3);
		openDvr();
		awaitStatus(R.string.connstus_connected);
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		await(() -> shows(pager.findViewById(MONITORS[channel]), channel));
		pager.findViewById(MONITORS[channel]).performClick();
		Intent intent = shadowOf(pages).getNextStartedActivityForResult().intent;
		pagesController.pause().stop(); // as the live view covers the pages
		ActivityController<DvrLiveViewActivity> live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup();
		// Returns only when the live picture is drawn and the snapshot button is enabled, the
		// state the tests start their taps from.
		await(() -> shows(live.get().findViewById(R.id.softMonitor), channel) && live.get().findViewById(R.id.button_snapshot).isEnabled());
		// The controller is returned so that a test can drive a configuration change.
		return live;
	}

	@Test
	public void liveViewShowsTheChannelAndSwitchesChannelAndQuality() {
		// Channel 2 starts at quality 3, which shows as btnMID once the live view switches to it;
		// channel 1 stays at 1, which shows as btnMAX.
		dvr.channel(2).quality = 3;
		DvrLiveViewActivity live = openLive(1).get();
		assertEquals("Backyard", text(live.findViewById(R.id.bar_text)));
		assertEquals(1, camera().mInLiveChannel);
		int highlight = live.getResources().getColor(R.color.bg_hightlight);
		await(() -> ((TextView) live.findViewById(R.id.btnMAX)).getCurrentTextColor() == highlight); // the channel's quality

		live.findViewById(R.id.bar_right_imgBtn).performClick();
		// The popup's first child holds one entry per channel; entry 2 switches the live view to
		// Garage.
		ViewGroup popup = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals(4, popup.getChildCount());
		popup.getChildAt(2).performClick();
		await(() -> shows(live.findViewById(R.id.softMonitor), 2) && ((TextView) live.findViewById(R.id.btnMID)).getCurrentTextColor() == highlight);
		assertEquals("Garage", text(live.findViewById(R.id.bar_text)));
		assertEquals(2, camera().mInLiveChannel);

		// The quality button opens the quality row; btnMIN sets quality 5 on channel 2 only.
		live.findViewById(R.id.button_QVGA).performClick();
		assertTrue(live.findViewById(R.id.video_quality_Layout).isShown());
		live.findViewById(R.id.btnMIN).performClick();
		await(() -> ((TextView) live.findViewById(R.id.btnMIN)).getCurrentTextColor() == highlight);
		assertEquals(5, dvr.channel(2).quality);
		assertEquals(1, dvr.channel(1).quality);
		await(() -> shows(live.findViewById(R.id.softMonitor), 2));
	}

	@Test
	public void renamedChannelKeepsItsNameOnTheDeviceAndInStorage() {
		DvrLiveViewActivity live = openLive(2).get();
		// The title tap opens a rename dialog for the live channel; the new name must reach the
		// device's channel 2 and its stored row.
		live.findViewById(R.id.bar_text).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edtText)).setText("Garden");
		dialog.findViewById(R.id.btnOK).performClick();
		await(() -> text(live.findViewById(R.id.bar_text)).equals("Garden"));
		assertEquals("Garden", dvr.channel(2).name);
		assertEquals("Garden @2", channelRow(2));
	}

	@Test
	public void snapshotAndRecordingAreWrittenUnderTheAppsFolders() throws Exception {
		// Mounted external storage with free blocks registered, so the storage reports room to
		// write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
		DvrLiveViewActivity live = openLive(0).get();
		// Files go under Snapshot/ or Record/, then the device uid, then CH1 for channel 0.
		File snapshots = new File(storage, "Snapshot/" + DVR + "/CH1"), records = new File(storage, "Record/" + DVR + "/CH1");

		live.findViewById(R.id.button_snapshot).performClick();
		await(() -> snapshots.list() != null && snapshots.list().length == 1 && snapshots.listFiles()[0].length() > 0);
		// A snapshot's name is its date and time: eight digits, an underscore, then six digits.
		assertTrue(snapshots.list()[0].matches("\\d{8}_\\d{6}\\.png"));

		View record = live.findViewById(R.id.button_recording);
		File blocked = new File(storage, "Record");
		assertTrue(blocked.createNewFile()); // no folder can be made for the recording, so it can't start
		record.performClick();
		// A failed start gives the controls back: snapshot is enabled again and no progress bar
		// shows.
		await(() -> live.findViewById(R.id.button_snapshot).isEnabled() && !live.findViewById(R.id.recodingprogressBar).isShown());
		assertTrue(blocked.delete());
		record.performClick();
		// Records for two seconds before stopping.
		await(() -> text(live.findViewById(R.id.tvRecording)).equals("00:02"));
		record.performClick();
		await(() -> {
			File[] files = records.listFiles((dir, name) -> name.endsWith(".mp4"));
			// Exactly one MP4 larger than 1000 bytes must be left.
			return files != null && files.length == 1 && files[0].length() > 1000;
		});
		assertEquals(live.getString(R.string.live_record_end), text(live.findViewById(R.id.recording_tip)));

		// the MP4 holds the picture and, beside it as long, the channel's tone (400 Hz: 20 samples a cycle)
		MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(records.listFiles((dir, name) -> name.endsWith(".mp4"))[0]));
		DemuxerTrack video = mp4.getVideoTrack(), sound = mp4.getAudioTracks().get(0);
		// The sound runs at 8000 samples a second, and its track must last as long as the
		// picture's within a quarter of a second.
		assertEquals(8000, sound.getMeta().getAudioCodecMeta().getSampleRate());
		assertEquals(video.getMeta().getTotalDuration(), sound.getMeta().getTotalDuration(), 0.25);
		// The allowed samples are 3000 times the sine at each of 20 steps, cut to short, plus 0.
		// At i = 0 and i = 10 the sine gives 0, so 2 of every 20 samples are silent.
		Set<Short> tone = new HashSet<>(Collections.singleton((short) 0));
		for (int i = 0; i < 20; i++)
			tone.add((short) (3000 * Math.sin(2 * Math.PI * i / 20)));
		int heard = 0;
		for (Packet p; (p = sound.nextFrame()) != null; )
			for (ShortBuffer samples = p.getData().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer(); samples.hasRemaining(); ) {
				short sample = samples.get();
				assertTrue(tone.contains(sample));
				heard += sample != 0 ? 1 : 0;
			}
		// About 7200 non-zero samples a second are expected (8000 less a tenth); the bound of 6000
		// a second leaves slack at the edges.
		assertTrue(heard > 6000 * sound.getMeta().getTotalDuration()); // the tone is silent in 1 sample of 10
	}

	@Test
	public void listeningAndTalkingReportSuccessAndTalkWaitsForThePermission() {
		DvrLiveViewActivity live = openLive(0).get();
		View sound = live.findViewById(R.id.btn_sound), talk = live.findViewById(R.id.btn_speaker);
		sound.performClick();
		// The sound button stays disabled until the device answers, then shows the listening
		// background.
		assertFalse(sound.isEnabled());
		await(() -> sound.isEnabled() && background(sound).equals("btn_tb_sound_h"));

		talk.performClick(); // no microphone permission yet
		assertEquals(live.getString(R.string.txt_permission), ShadowToast.getTextOfLatestToast());
		// After the refusal for the missing permission, the talk button stays usable for a second
		// try.
		assertTrue(talk.isEnabled());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		talk.performClick();
		await(() -> talk.isEnabled() && background(talk).equals("btn_lv_talking_h"));
		assertEquals("btn_tb_sound_switch", background(sound)); // talking stops listening
	}

	@Test
	public void landscapeFillsTheScreenAndSoundOffLeavesTheButtonUsable() {
		ActivityController<DvrLiveViewActivity> controller = openLive(3);
		DvrLiveViewActivity live = controller.get();
		live.findViewById(R.id.btn_FullScreen).performClick();
		// Full screen only requests landscape; the qualifiers and configuration change below play
		// out the rotation.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		View monitor = live.findViewById(R.id.softMonitor);
		// After rotation the monitor spans the full window width and still shows channel 3; the
		// landscape title is in tvTitle.
		await(() -> monitor.getWidth() == monitor.getRootView().getWidth() && shows(monitor, 3));
		assertEquals("Hall", text(live.findViewById(R.id.tvTitle)));

		View sound = live.findViewById(R.id.btn_sound);
		sound.performClick();
		await(() -> sound.isEnabled() && background(sound).equals("btn_lv_sound_s_h"));
		// Turning sound off changes the background at once and leaves the button enabled, without
		// waiting for the device.
		sound.performClick();
		assertEquals("btn_land_sound_switch", background(sound));
		assertTrue(sound.isEnabled());
		View talk = live.findViewById(R.id.btn_speaker);
		talk.performClick(); // no microphone permission
		assertEquals(live.getString(R.string.txt_permission), ShadowToast.getTextOfLatestToast());
		assertTrue(talk.isEnabled());
	}

	@Test
	public void passwordChangeWithTheRightOldPasswordReachesTheDevice() {
		DvrLiveViewActivity live = openLive(0).get();
		live.clickyes(0); // the password form, as its rejection dialogs open it again
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.edtOldPassword)).setText("888888");
		((EditText) form.findViewById(R.id.edtNewPassword)).setText("abc1234");
		((EditText) form.findViewById(R.id.edtConfirmPassword)).setText("abc1234");
		form.findViewById(R.id.btnOK).performClick();
		// Both the device and the stored DeviceList entry must take the new password before the
		// success message is checked.
		await(() -> dvr.password.equals("abc1234") && InitCamActivity.DeviceList.get(0).View_Password.equals("abc1234"));
		assertEquals(live.getString(R.string.txt_Change_Password_Success), text(ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)));
	}

	@Test
	public void leavingTheLiveViewBeforeTheDeviceAnswersStopsReconnecting() throws Exception {
		store("888888", 0, 1, 2, 3);
		openDvr();
		awaitStatus(R.string.connstus_connected);
		ViewPager pager = pages.findViewById(R.id.channelviewpager);
		await(() -> shows(pager.findViewById(MONITORS[0]), 0));
		pager.findViewById(MONITORS[0]).performClick();
		Intent intent = shadowOf(pages).getNextStartedActivityForResult().intent;
		pagesController.pause().stop();
		// The device drops while the pages are covered, so the live view opens on a lost session
		// and keeps reconnecting.
		dvr.setOnline(false);
		await(() -> !camera().isSessionConnected());
		ActivityController<DvrLiveViewActivity> live = Robolectric.buildActivity(DvrLiveViewActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // retrying every 500 ms
		// The live view is left, the camera is disconnected and the device comes back online; five
		// seconds of looper time must bring no new session.
		live.pause().stop().destroy();
		camera().disconnect();
		dvr.setOnline(true);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}
		assertFalse(camera().isSessionConnected());
	}
}
