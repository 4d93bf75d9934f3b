/*
 * Drives the add-device screens end to end under Robolectric, against simulated devices reached
 * through SimDevice and a push server started once for the class. Each test opens the device list
 * and follows each activity it starts by taking the intent from the shared started-activity queue
 * (next, tap). Because every screen is built separately, back passes each child's result to its
 * parent by hand. waitFor interleaves real sleeps with main-looper time, so both camera threads
 * and posted UI work make progress. Static app lists are cleared before each test, and the DVR's
 * login is restored after each one, because both outlive a test in the JVM.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device: found on the LAN, by typed UID, set up through its access point; the forms' rules. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
	/**
	 * UIDs of the two simulated devices. After adding, the DVR has 4 stored channels and the
	 * camera has 1. addFormRulesAddNothing breaks the UID rule by dropping one character from CAM.
	 */
	private static final String DVR = "SIMDVR00000000000001", CAM = "SIMCAM00000000000002";
	/**
	 * Shared by every test in the class: started before the first test and stopped after the last.
	 */
	private static TPNSServer push;
	/**
	 * The current test's device list. openSearch sets it, assertAdded replaces it on its simulated
	 * restart, and next reads the shared started-activity queue through it.
	 */
	private NewMultiViewActivity list;
	/**
	 * The LAN search screen opened from list. At the end of each add flow, its result is handed
	 * back to list.
	 */
	private Activity lan;

	@BeforeClass
	public static void startPushServer() throws Exception {
		// TPNSManager.URL is set from url() before any activity is built, so the app's push
		// requests reach this server.
		push = TPNSServer.start(0);
		TPNSManager.URL = push.url();
		SetUpDeviceActivity.PING_HOST = "internet.invalid"; // no answer: the phone is on the device's own network
	}

	@AfterClass
	public static void stopPushServer() {
		push.stop();
	}

	/**
	 * Also called from assertAdded, so that a newly built list must reload its devices from
	 * storage.
	 */
	@Before
	public void clearLists() {
		// The lists are static and the test JVM, unlike the app's process, lives on between tests.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		InitCamActivity.AllChannelArrayList.clear();
	}

	/**
	 * setUpThroughAccessPointAndSetWiFi switches the DVR to a guest login. Restoring it after
	 * every test, even a failed one, keeps the admin/888888 logins of the later tests valid.
	 */
	@After
	public void restoreAccount() {
		SimDevice.find(DVR).account = "admin";
		SimDevice.find(DVR).password = "888888";
	}

	/** Runs the main looper while the camera threads work, until done holds or 5 s passed. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms make the 5 s limit. The sleep gives device threads real time, while
		// idleFor advances the looper clock by the same step so posted callbacks and timeouts
		// fire. On timeout it returns quietly, and callers assert afterwards.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static String dialogText() {
		// Needs a dialog with the app's message view to have been shown. With no dialog at all,
		// getLatestDialog yields null and this throws.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString();
	}

	/** The device list, then its add button: the LAN search screen. */
	private void openSearch() {
		// setup() takes the list through create, start and resume, so its cards are built from the
		// stored devices before the add button is clicked.
		list = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
		list.findViewById(R.id.btnEmp).performClick();
		lan = Robolectric.buildActivity(LanSerchActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Opens the screen asked for next (the host keeps one queue for all screens). */
	private Activity next(Class<? extends Activity> screen) {
		// Throws NullPointerException when nothing was started since the last read, so a
		// navigation that never happens fails the test here.
		return Robolectric.buildActivity(screen, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps a button of a screen and opens the screen it asks for. */
	private Activity tap(Activity from, int button, Class<? extends Activity> screen) {
		from.findViewById(button).performClick();
		// Runs the click's posted work, so the start request is queued before next reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return next(screen);
	}

	/** Hands child's result to its parent, as the host does. */
	private static void back(Activity parent, Activity child) {
		// The child's own start intent is passed as the request, so the parent matches the result
		// to the request code it used. Result code and data are whatever the child set with
		// setResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/**
	 * A null uid leaves the UID field as the screen filled it, for flows where the UID comes from
	 * the search or setup screen.
	 */
	private static void fill(Activity add, String name, String uid, String user, String code) {
		((EditText) add.findViewById(R.id.edtNickName)).setText(name);
		if (uid != null)
			((EditText) add.findViewById(R.id.edtUID)).setText(uid);
		((EditText) add.findViewById(R.id.edtUserName)).setText(user);
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText(code);
	}

	/** Taps the form's check button and answers the message it gives with OK. */
	private static String check(Activity add) throws InterruptedException {
		// Remembering the current dialog lets waitFor notice the new one, since the check may
		// answer later from a device thread.
		Object before = ShadowDialog.getLatestDialog();
		add.findViewById(R.id.bar_right_imgBtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		String text = dialogText();
		// Dismisses the message, so each following check starts with no dialog open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSingle).performClick();
		return text;
	}

	/**
	 * Opens a fresh DatabaseManager, reading storage as a restarted app would. table is pasted
	 * into the SQL, so callers pass only fixed table names such as device or channel.
	 */
	private static int stored(String table, String uid) {
		SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE dev_uid = ?", new String[] { uid });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	/** The list shows one card, the device's, now and after a restart; the device's channels are stored. */
	private void assertAdded(String uid, String name, int channels) {
		// Two passes. Pass 0 checks the list as it is. Pass 1 clears the static lists and builds a
		// new list, so the card must come from storage.
		for (int start = 0; start < 2; start++) {
			if (start == 1) {
				clearLists();
				list = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
			}
			LinearLayout cards = list.findViewById(R.id.cam_list_ll);
			// Exactly one card also shows that the add did not create the device twice.
			assertEquals(1, cards.getChildCount());
			assertEquals(name, ((TextView) cards.getChildAt(0).findViewById(R.id.btn_left)).getText().toString());
			assertEquals(uid, InitCamActivity.DeviceList.get(0).UID);
		}
		// Example: 4 for the DVR and 1 for the camera, the channel counts each simulated device
		// reports in these tests.
		assertEquals(channels, stored("channel", uid));
	}

	@Test
	public void lanSearchAdd() throws Exception {
		openSearch();
		ListView found = lan.findViewById(R.id.lv);
		// The result list has no adapter until the search answers.
		waitFor(() -> found.getAdapter() != null);
		assertEquals(DVR, ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.uid)).getText().toString());
		// Tapping the first result opens the add form with that device's UID already filled in.
		shadowOf(found).performItemClick(0);
		Activity add = next(AddDeviceActivity.class);
		assertEquals(DVR, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
		fill(add, "Shop", null, "admin", "888888");
		// With a correct login, the form connects, stores the device and finishes itself;
		// isFinishing is the signal that the add is done.
		add.findViewById(R.id.bar_right_imgBtn).performClick();
		waitFor(add::isFinishing);
		// Results travel up one level at a time: form to search screen, then search screen to
		// list.
		back(lan, add);
		back(list, lan);
		assertAdded(DVR, "Shop", 4);
	}

	@Test
	public void typedUidAdd() throws Exception {
		openSearch();
		// btn_manual opens the form with an empty UID, which fill types in.
		Activity add = tap(lan, R.id.btn_manual, AddDeviceActivity.class);
		fill(add, "Home", CAM, "admin", "123456");
		add.findViewById(R.id.bar_right_imgBtn).performClick();
		waitFor(add::isFinishing);
		back(lan, add);
		back(list, lan);
		assertAdded(CAM, "Home", 1);
	}

	@Test
	public void setUpThroughAccessPointAndSetWiFi() throws Exception {
		// A non-default login shows that the typed account, not admin, is the one stored and used
		// after the restart.
		SimDevice.find(DVR).account = "guest";
		SimDevice.find(DVR).password = "gst123";
		openSearch();
		Activity setUp = tap(lan, R.id.btn_SetUpDevice, SetUpDeviceActivity.class);
		Activity add = tap(setUp, R.id.btn_SetUpNext, AddDeviceActivity.class);
		// On this path the setup screen passes dev_tmptype 2 and the DVR's UID to the form.
		assertEquals(2, add.getIntent().getIntExtra("dev_tmptype", 0));
		assertEquals(DVR, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
		fill(add, "Shop", null, "guest", "gst123");
		add.findViewById(R.id.bar_right_imgBtn).performClick();
		// On this path the check first asks about connecting the device to a router, and the right
		// button answers yes.
		assertEquals(add.getString(R.string.txt_connect_router), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogRight).performClick();
		// The Wi-Fi screen is requested only after the form's connection work, so the test polls
		// for it.
		waitFor(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
		Activity wifi = next(SetWiFiActivity.class);
		ListView networks = wifi.findViewById(R.id.lvWiFi);
		waitFor(() -> networks.getAdapter() != null);
		// The simulated DVR lists three networks. Item 1 is the one whose SSID is Office-2G.
		assertEquals(3, networks.getAdapter().getCount());
		shadowOf(networks).performItemClick(1);
		assertEquals("Office-2G", ((EditText) wifi.findViewById(R.id.edtSSID)).getText().toString());
		((EditText) wifi.findViewById(R.id.edtPW)).setText("secret");
		wifi.findViewById(R.id.btn_WifiCon).performClick();
		waitFor(() -> shadowOf(wifi).getResultCode() == Activity.RESULT_OK);
		// Status 1 on the picked network and the stored password show that the setting reached the
		// device.
		assertEquals(1, SimDevice.find(DVR).wifi.get(1).status);
		assertEquals("secret", SimDevice.find(DVR).wifiPassword);
		// Ten seconds of looper time let the Wi-Fi screen's own finish after success run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(wifi.isFinishing());
		// Four hand-offs, from the innermost screen out: Wi-Fi to form, form to setup, setup to
		// search, search to list.
		back(add, wifi);
		back(setUp, add);
		back(lan, setUp);
		back(list, lan);
		assertAdded(DVR, "Shop", 4);
		// after the restart: the stored account is the one typed, and it connects
		DeviceInfo device = InitCamActivity.DeviceList.get(0);
		assertEquals("guest", device.View_Account);
		MyCamera camera = InitCamActivity.CameraList.get(0);
		// Connecting with the account read back from storage proves that the device accepts the
		// stored login.
		camera.connect(DVR);
		camera.start(0, device.View_Account, device.View_Password);
		waitFor(() -> camera.isChannelConnected(0));
		assertTrue(camera.isChannelConnected(0));
		camera.disconnect();
	}

	/** A device that answers only after the form's 20 s timeout is not added by that late answer. */
	@Test
	public void addThatTimedOutAddsNothingLater() throws Exception {
		openSearch();
		Activity add = tap(lan, R.id.btn_manual, AddDeviceActivity.class);
		fill(add, "Home", CAM, "admin", "123456");
		synchronized (SimDevice.find(CAM)) { // the device takes no session yet
			add.findViewById(R.id.bar_right_imgBtn).performClick();
			// While this thread holds the device, twenty seconds of looper time reach the form's
			// timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals(add.getString(R.string.txtTimeout), dialogText());
		}
		// Once the lock is released the device can answer. waitFor gives that late answer up to 5
		// s to act; the form must still be open and nothing must be stored.
		waitFor(add::isFinishing);
		assertFalse(add.isFinishing());
		assertEquals(0, stored("device", CAM) + stored("channel", CAM));
	}

	@Test
	public void addFormRulesAddNothing() throws Exception {
		// Storing the DVR first sets up the duplicate case at the end of this test.
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Shop", DVR, "", "", "admin", "888888", 3, 0, 2);
		openSearch();
		Activity add = tap(lan, R.id.btn_manual, AddDeviceActivity.class);
		// Each fill fixes the previous fault and adds one new one: empty name, then 19-character
		// UID, then 13-character user name, then 7-character password. Each is refused before the
		// device is asked.
		fill(add, "", CAM, "admin", "123456");
		assertEquals(add.getString(R.string.tips_all_field_can_not_empty), check(add));
		fill(add, "Home", CAM.substring(1), "admin", "123456");
		assertEquals(add.getString(R.string.tips_dev_uid_character), check(add));
		fill(add, "Home", CAM, "administrator", "123456");
		assertEquals(add.getString(R.string.tips_dev_uidUsername_character), check(add));
		fill(add, "Home", CAM, "admin", "1234567");
		assertEquals(add.getString(R.string.tips_dev_uidPassword_character), check(add));
		fill(add, "Home", CAM, "admin", "654321");
		// This check is the first to reach the device, which refuses 654321; typedUidAdd is
		// accepted with 123456.
		assertEquals(add.getString(R.string.connstus_wrong_password), check(add));
		assertEquals(0, stored("device", CAM) + stored("channel", CAM));
		assertFalse(add.isFinishing());

		// A lower-case copy of the stored DVR's UID is still reported as a duplicate.
		fill(add, "Shop 2", DVR.toLowerCase(), "admin", "888888");
		assertEquals(add.getString(R.string.txt_add_camera_duplicated), check(add));
		// A duplicate sets RESULT_QR_DUPLICATED on the form, which then reaches the list through
		// the search screen.
		assertEquals(NewMultiViewActivity.RESULT_QR_DUPLICATED, shadowOf(add).getResultCode());
		back(lan, add);
		back(list, lan);
		// The list still shows a single card, and a single DVR row is stored.
		assertEquals(1, ((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildCount());
		assertEquals(1, stored("device", DVR));
	}

	@Test
	public void setUpOfAnAddedDeviceIsRefused() throws Exception {
		new DatabaseManager(RuntimeEnvironment.getApplication()).addDevice("Shop", DVR, "", "", "admin", "888888", 3, 0, 2);
		openSearch();
		Activity setUp = tap(lan, R.id.btn_SetUpDevice, SetUpDeviceActivity.class);
		Activity add = tap(setUp, R.id.btn_SetUpNext, AddDeviceActivity.class);
		fill(add, "Shop 2", null, "admin", "888888");
		// Even when the device is reached through its access point, a UID that is already stored
		// is refused.
		assertEquals(add.getString(R.string.txt_add_camera_duplicated), check(add));
		back(setUp, add);
		back(lan, setUp);
		// The search screen passes the duplicate result code on toward the list.
		assertEquals(NewMultiViewActivity.RESULT_QR_DUPLICATED, shadowOf(lan).getResultCode());
		back(list, lan);
		assertEquals(1, ((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildCount());
	}

	/** Without any network, Next can be tapped again once the phone is connected. */
	@Test
	public void setUpWithoutNetworkCanBeTappedAgain() {
		// Built on its own, without the list, since only its Next button is checked.
		Activity setUp = Robolectric.buildActivity(SetUpDeviceActivity.class).setup().get();
		// A null active network makes the phone look offline.
		shadowOf(setUp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		setUp.findViewById(R.id.btn_SetUpNext).performClick();
		assertTrue(setUp.findViewById(R.id.btn_SetUpNext).isEnabled());
	}

	/**
	 * The Wi-Fi screen: a first list that never comes can be asked for again; a network picked
	 * from a longer list is not looked up in a shorter one; leaving ends the screen's session.
	 */
	@Test
	public void wifiListAskedAgainRefreshedAndLeft() throws Exception {
		SimDevice dvr = SimDevice.find(DVR);
		// Extras the Wi-Fi screen is started with: UID, nickname, view account and password, and
		// device type.
		Intent toWiFi = new Intent().putExtra("dev_uid", DVR).putExtra("dev_nickname", "Shop")
				.putExtra("view_acc", "admin").putExtra("view_pwd", "888888").putExtra("dev_type", 2);
		// Built without setup, so setup can run while the device is held.
		ActivityController<SetWiFiActivity> screen = Robolectric.buildActivity(SetWiFiActivity.class, toWiFi);
		Activity wifi = screen.get();
		// Network 2 is removed below to shorten the list. The finally block puts it back at index
		// 2, so other tests again see three networks.
		AVIOCTRLDEFs.SWifiAp guest = dvr.wifi.get(2);
		try {
			synchronized (dvr) { // the device takes no session yet
				screen.setup();
				// Holding the device through 20 s of looper time makes the first list request time
				// out; the refresh button stays usable.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
				assertEquals(wifi.getString(R.string.tips_failed_get_wifilist), dialogText());
				assertTrue(wifi.findViewById(R.id.btn_refreshWifi).isEnabled());
			}
			ListView networks = wifi.findViewById(R.id.lvWiFi);
			waitFor(() -> networks.getAdapter() != null);
			// Item 2 is picked, then the refresh shrinks the list to 2 items, so that index no
			// longer exists when Connect is tapped with a typed SSID.
			shadowOf(networks).performItemClick(2);
			dvr.wifi.remove(guest);
			wifi.findViewById(R.id.btn_refreshWifi).performClick();
			waitFor(() -> networks.getAdapter().getCount() == 2);
			((EditText) wifi.findViewById(R.id.edtSSID)).setText("Office-2G");
			((EditText) wifi.findViewById(R.id.edtPW)).setText("secret");
			wifi.findViewById(R.id.btn_WifiCon).performClick();
			waitFor(() -> shadowOf(wifi).getResultCode() == Activity.RESULT_OK);
			assertEquals(1, dvr.wifi.get(1).status);
		} finally {
			dvr.wifi.add(2, guest);
		}
		// Taking the screen through pause, stop and destroy must close its camera session. camera
		// is read by reflection.
		screen.pause().stop().destroy();
		assertFalse(((MyCamera) ReflectionHelpers.getField(wifi, "camera")).isSessionConnected());
	}

	@Test
	public void wifiWithoutPasswordAsksFirst() throws Exception {
		Intent toWiFi = new Intent().putExtra("dev_uid", DVR).putExtra("dev_nickname", "Shop")
				.putExtra("view_acc", "admin").putExtra("view_pwd", "888888").putExtra("dev_type", 2);
		Activity wifi = Robolectric.buildActivity(SetWiFiActivity.class, toWiFi).setup().get();
		ListView networks = wifi.findViewById(R.id.lvWiFi);
		waitFor(() -> networks.getAdapter() != null);
		// Item 2 is the Guest network, tapped without typing a password.
		shadowOf(networks).performItemClick(2);
		assertEquals("Guest", ((EditText) wifi.findViewById(R.id.edtSSID)).getText().toString());
		wifi.findViewById(R.id.btn_WifiCon).performClick();
		assertEquals(wifi.getString(R.string.txtWifiPasswordInNeed), dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogRight).performClick(); // yes: type one
		// Answering yes closes the question without showing the loading overlay, so a password can
		// be typed.
		assertFalse(wifi.findViewById(R.id.layout_loading).isShown());

		wifi.findViewById(R.id.btn_WifiCon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogLeft).performClick(); // no: send without
		waitFor(() -> shadowOf(wifi).getResultCode() == Activity.RESULT_OK);
		// Status 1 on Guest and an empty stored password show the setting was sent without one;
		// afterwards a single DVR row exists.
		assertEquals(1, SimDevice.find(DVR).wifi.get(2).status);
		assertEquals("", SimDevice.find(DVR).wifiPassword);
		assertEquals(1, stored("device", DVR));
	}
}
