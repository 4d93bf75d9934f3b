/*
 * Drives the settings screen of a simulated device through Robolectric. Each test starts from the
 * device list, taps the device's card, waits for its channel view to connect and opens settings
 * from there, then works through one settings row against the SimDevice registered under UID. The
 * device's own fields (recording mode, sensitivity, password, sdState) are read back to prove what
 * reached it. The static lists in InitCamActivity and the local database are what the screens load
 * from. One push server serves the whole class, and each test's camera is disconnected afterwards.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;
import com.tutk.kalay.push.TPNSManager;
import com.tutk.kalay.push.TPNSServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device settings and the screens they open, against a simulated DVR. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	private static final String UID = "TESTSETTINGS00000001";
	private SimDevice dev;
	private NewMultiViewActivity list;
	private MyCamera cam;
	private ActivityController<ChannelViewActivity> view;
	private ActivityController<EditDeviceActivity> settingsController;
	private EditDeviceActivity settings;
	/**
	 * Started once for the class and shared by every test; only TPNSManager.URL ties the app to
	 * it.
	 */
	private static TPNSServer push;

	@BeforeClass
	public static void startPushServer() throws Exception {
		// The app's push requests go to whatever address the started server reports.
		push = TPNSServer.start(0);
		TPNSManager.URL = push.url();
	}

	@AfterClass
	public static void stopPushServer() {
		push.stop();
	}

	@Before
	public void openSettings() {
		// The lists are static and outlive a test in this JVM, so they are emptied before the
		// device is stored again; otherwise CameraList.get(0) could pick a camera from an earlier
		// test.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		InitCamActivity.AllChannelArrayList.clear();
		dev = new SimDevice(UID, "Door", "Yard");
		dev.model = "SIM-DVR2";
		dev.vendor = "SimVision";
		// -1 leaves the card unformatted, which the device-info test needs to see the format tip;
		// formatting then sets it to 0.
		dev.sdState = -1;
		SimDevice.add(dev);
		// Stored with view password 888888, which the password tests take as the old password and
		// expect unchanged after every refusal.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Shop", UID, "", "", "admin", "888888", 3, 0, 2);

		// list -> card -> channel view (connects) -> settings button
		list = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
		((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildAt(0).findViewById(R.id.item_image).performClick();
		// The card's tap starts the channel view for a result, but Robolectric starts nothing
		// itself, so the intent is taken from the shadow and the screen is built from it.
		view = Robolectric.buildActivity(ChannelViewActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup();
		cam = InitCamActivity.CameraList.get(0);
		// Settings reads from this camera, so the channel must be connected before the settings
		// button is pressed.
		await(() -> cam.isChannelConnected(0));
		long settled = System.currentTimeMillis() + 1000; // the channel list and names reach the channel view first
		await(() -> System.currentTimeMillis() > settled);
		view.get().findViewById(R.id.bar_right_imgBtn).performClick();
		// Pausing and stopping the channel view plays its being covered; the remove test later
		// hands settings' result back to it.
		view.pause().stop(); // covered by the settings screen
		settingsController = Robolectric.buildActivity(EditDeviceActivity.class,
				shadowOf(view.get()).getNextStartedActivityForResult().intent).setup();
		settings = settingsController.get();
	}

	@After
	public void disconnect() {
		// Only the camera from setup is disconnected here; a test that makes another camera
		// disconnects that one itself.
		cam.disconnect();
	}

	/**
	 * Polls for up to 8 seconds of wall time. Each round runs the main looper's queued work so
	 * replies posted by the camera's threads get handled, and the 20 ms sleep gives those threads
	 * time to answer. A timeout fails the test through the assertion.
	 */
	private static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a row of the settings screen (or of one it opened) and starts the screen it opens. */
	private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		View view = from.findViewById(row);
		// A disabled row would ignore the click and start nothing, so the failure shows here
		// rather than as a missing intent.
		assertTrue(view.isEnabled());
		view.performClick();
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// Fails early if the row opens a different screen than the caller expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that opened it. */
	private static void back(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		// Delivers the child's result code and data to the opener's onActivityResult, matched by
		// the intent that started the child.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one was dismissed, so a test can assert
		// that nothing is on screen.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.txtDialogMessage)).getText().toString() : null;
	}

	@Test
	public void showsTheRecordingModeAndTheDeviceKeepsAChangedOne() {
		// The label is filled from the device's reply, so the test waits for it instead of reading
		// it at once.
		await(() -> text(settings, R.id.tvRecording).equals("Full-time recording"));
		SetRecModeActivity modes = open(settings, R.id.layoutRecording, SetRecModeActivity.class);
		ListView rows = modes.findViewById(R.id.lvTimeZone);
		// Row 2 is the alarm mode: the device's recordMode becomes 2 and the label reads Alarm
		// recording.
		shadowOf(rows).performItemClick(2);
		// The mode screen closes itself only after the device answers.
		await(modes::isFinishing);
		assertEquals(2, dev.channel(0).recordMode);
		// Settings sets its label from the returned result, so the result is delivered before the
		// label is checked.
		back(settings, modes);
		assertEquals("Alarm recording", text(settings, R.id.tvRecording));
	}

	@Test
	public void recordingModeTheDeviceDidNotTakeCanBeChosenAgain() {
		await(() -> text(settings, R.id.tvRecording).equals("Full-time recording"));
		SetRecModeActivity modes = open(settings, R.id.layoutRecording, SetRecModeActivity.class);
		ListView rows = modes.findViewById(R.id.lvTimeZone);
		View loading = modes.findViewById(R.id.layout_loading);
		// Taken offline only after the mode screen opened, so its rows already show the current
		// mode.
		dev.setOnline(false); // the request goes unanswered
		shadowOf(rows).performItemClick(2);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Advancing the looper clock by 20 seconds lets the screen's timeout fire without waiting
		// in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(modes.getString(R.string.txtTimeout), dialogText());
		assertEquals(View.GONE, loading.getVisibility());
		// Lays out the ListView's rows so getChildAt can reach them.
		shadowOf(rows).populateItems();
		// The check mark stays on row 1 and is not moved to the refused row 2, and row 2 can then
		// be tapped again to send a new request.
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.imgRight).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.imgRight).getVisibility());
		shadowOf(rows).performItemClick(2);
		assertEquals(View.VISIBLE, loading.getVisibility());
	}

	@Test
	public void motionDetectionTurnsOffAndOnWithAChosenSensitivity() {
		EventSettingsActivity motion = open(settings, R.id.layoutEvent, EventSettingsActivity.class);
		Switch on = motion.findViewById(R.id.swMain);
		// Both the switch and the label are filled from the device's reply.
		await(() -> on.isChecked() && text(motion, R.id.tvSens).equals("Medium low"));
		on.performClick();
		// Turning detection off sends sensitivity 0 and disables the sensitivity row; turning it
		// back on sends 50 and enables the row again.
		await(() -> dev.channel(0).sensitivity == 0 && !motion.findViewById(R.id.layoutSens).isEnabled());
		on.performClick();
		await(() -> dev.channel(0).sensitivity == 50 && motion.findViewById(R.id.layoutSens).isEnabled());

		SensitivityActivity levels = open(motion, R.id.layoutSens, SensitivityActivity.class);
		// Row 3 sends sensitivity 100, which the motion screen then shows as High.
		shadowOf((ListView) levels.findViewById(R.id.lvTimeZone)).performItemClick(3);
		await(levels::isFinishing);
		assertEquals(100, dev.channel(0).sensitivity);
		back(motion, levels);
		assertTrue(on.isChecked());
		assertEquals("High", text(motion, R.id.tvSens));
	}

	@Test
	public void motionSettingsOfADeviceNoLongerListedCloseOnBack() {
		// Neither id matches a listed device, so the screen opens with no device to load.
		Intent intent = new Intent(settings, EventSettingsActivity.class).putExtra("dev_uuid", "gone").putExtra("dev_uid", "GONE");
		EventSettingsActivity motion = Robolectric.buildActivity(EventSettingsActivity.class, intent).setup().get();
		motion.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(motion.isFinishing());
	}

	/**
	 * Fills the three password fields, presses save and runs queued main-looper work, so any
	 * refusal dialog is already up when this returns.
	 */
	private static void submit(Activity screen, String old, String pwd, String confirm) {
		((TextView) screen.findViewById(R.id.edtOldPwd)).setText(old);
		((TextView) screen.findViewById(R.id.edtNewPwd)).setText(pwd);
		((TextView) screen.findViewById(R.id.edtConfirmPwd)).setText(confirm);
		screen.findViewById(R.id.bar_right_imgBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void passwordChangeRefusals() {
		SecurityPasswordActivity screen = open(settings, R.id.layoutSecurity, SecurityPasswordActivity.class);
		// Each row holds the old, new and confirm password, then the expected dialog text. The
		// last four rows are all refused with the same txt_Change_Password text: five characters,
		// twenty-one characters, letters only, and one with an underscore.
		String[][] refused = {
				{"", "abc123", "abc123", "Please fill in all fields"},
				{"111111", "abc123", "abc123", "The old password is wrong"},
				{"888888", "abc123", "abc124", "The new passwords do not match"},
				{"888888", "888888", "888888", "The new password is the same as the old one"},
				{"888888", "abc12", "abc12", screen.getString(R.string.txt_Change_Password)},
				{"888888", "abq473ozv167sav053laf", "abq473ozv167sav053laf", screen.getString(R.string.txt_Change_Password)},
				{"888888", "abcdefg", "abcdefg", screen.getString(R.string.txt_Change_Password)},
				{"888888", "abc_123", "abc_123", screen.getString(R.string.txt_Change_Password)}};
		for (String[] c : refused) {
			submit(screen, c[0], c[1], c[2]);
			// The new password is used as the failure message, so a failure names the case that
			// broke.
			assertEquals(c[1], c[3], dialogText());
			// Dismissed so that the next case's dialogText reads a fresh dialog and not this one.
			ShadowDialog.getLatestDialog().dismiss();
			assertEquals(View.GONE, screen.findViewById(R.id.layout_loading).getVisibility());
		}
		assertFalse(screen.isFinishing());
		// No refused change reached the device.
		assertEquals("888888", dev.password);
	}

	@Test
	public void passwordChangeIsAcceptedStoredAndNeededToConnect() {
		SecurityPasswordActivity screen = open(settings, R.id.layoutSecurity, SecurityPasswordActivity.class);
		submit(screen, "888888", "abc123", "abc123");
		await(screen::isFinishing);
		assertEquals("abc123", dev.password);
		// The session id from before the change, so the test can see a new session replace it.
		int session = cam.getMSID();
		back(settings, screen);
		// settings opens a new session with the new password
		await(() -> cam.getMSID() != session && cam.isChannelConnected(0));

		// Clearing the static lists and building a new list screen makes the app reload its
		// devices from the database, so the stored password is read back instead of the in-memory
		// one.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		Robolectric.buildActivity(NewMultiViewActivity.class).setup();
		assertEquals("abc123", InitCamActivity.DeviceList.get(0).View_Password);
		// This list screen made a camera of its own, which the @After method does not disconnect.
		InitCamActivity.CameraList.get(0).disconnect();
	}

	@Test
	public void deviceInfoShowsModelVendorAndIp() {
		DeviceInfoActivity info = open(settings, R.id.layoutInfo, DeviceInfoActivity.class);
		await(() -> text(info, R.id.txtDeviceModel).equals("SIM-DVR2"));
		assertEquals("SimVision", text(info, R.id.txtVenderName));
		// The IP address shows in the field whose id names the version.
		assertEquals("127.0.0.1", text(info, R.id.txtDeviceVersion));
	}

	@Test
	public void unformattedSdCardTipFormatsAndTellsTheResult() {
		open(settings, R.id.layoutInfo, DeviceInfoActivity.class);
		// The tip comes from the device reporting the card as unformatted (sdState -1 from setup).
		await(() -> list.getString(R.string.tips_format_sdcard).equals(dialogText()));
		// The right button confirms the format; the success tip then replaces the first one.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogRight).performClick();
		await(() -> list.getString(R.string.tips_format_sdcard_ok).equals(dialogText()));
		assertEquals(0, dev.sdState);
	}

	@Test
	public void removeTakesTheDeviceOffTheList() {
		settings.findViewById(R.id.layoutRemove).performClick();
		// Confirms the removal in the dialog that the remove row opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogRight).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildCount());
		assertTrue(list.findViewById(R.id.layout_no_device).isShown());
		assertTrue(InitCamActivity.DeviceList.isEmpty());
		assertTrue(InitCamActivity.CameraList.isEmpty());
		// Settings is torn down as the system would do once it has finished, before its listener
		// is checked.
		settingsController.pause().stop().destroy();
		assertFalse(cam.unregisterIOTCListener(settings)); // the closed screen no longer listens
		// Settings' result code and data go back to the channel view that opened it.
		back(view.get(), settings);
		assertTrue(view.get().isFinishing()); // the removed device's channel view closes too
	}
}
