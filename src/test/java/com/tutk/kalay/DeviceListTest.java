/*
 * Exercises the start screen and the device list under Robolectric. Devices are written straight
 * into the database with store, then a new NewMultiViewActivity is built, and its cards, dialogs
 * and started intents are checked. Time-based behaviour (the splash delay, the long press, the
 * menu opening) is driven by idling the main looper for set amounts. The static device and camera
 * lists are emptied before each test. A test that needs a restart clears them itself and builds
 * the list again, so it reloads from storage.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, the device list, its menu, sharing and removing a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * UIDs of the simulated devices. Here they are only stored and shown; no connection is made.
	 */
	private static final String DVR = "SIMDVR00000000000001", CAM = "SIMCAM00000000000002";

	@Before
	public void clearLists() {
		// The lists are static and the test JVM, unlike the app's process, lives on between tests.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		InitCamActivity.AllChannelArrayList.clear();
	}

	/**
	 * Advances the main looper's clock by ms and runs everything due in that time.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static NewMultiViewActivity deviceList() {
		return Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
	}

	/**
	 * Writes a device row with the admin login and the same trailing settings the add tests store.
	 */
	private static void store(String nickname, String uid) {
		new DatabaseManager(RuntimeEnvironment.getApplication())
				.addDevice(nickname, uid, "", "", "admin", "888888", 3, 0, 2);
	}

	private static String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogMessage)).getText().toString();
	}

	@Test
	public void splashShowsVersionThenEmptyDeviceList() {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(BuildConfig.VERSION_NAME, ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
		// Two seconds of looper time pass the splash delay, after which the splash starts the list
		// and finishes.
		idle(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewMultiViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Built from the splash's intent with nothing stored, so only the empty layout shows and
		// the gallery button is off.
		NewMultiViewActivity list = Robolectric.buildActivity(NewMultiViewActivity.class, next).setup().get();
		assertTrue(list.findViewById(R.id.layout_no_device).isShown());
		assertEquals(0, ((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildCount());
		assertFalse(list.findViewById(R.id.btn_more_photo).isEnabled());
	}

	@Test
	public void storedDevicesAreCardsAndLongPressYesRemovesOne() {
		store("Shop", DVR);
		store("Home", CAM);
		NewMultiViewActivity list = deviceList();
		LinearLayout cards = list.findViewById(R.id.cam_list_ll);
		assertEquals(2, cards.getChildCount());
		assertEquals("Shop", ((TextView) cards.getChildAt(0).findViewById(R.id.btn_left)).getText().toString());
		assertEquals("Home", ((TextView) cards.getChildAt(1).findViewById(R.id.btn_left)).getText().toString());
		assertFalse(list.findViewById(R.id.layout_no_device).isShown());

		View image = cards.getChildAt(0).findViewById(R.id.item_image);
		long now = SystemClock.uptimeMillis();
		// The press is held for 700 ms of looper time before UP is sent, long enough to count as a
		// long press rather than a tap.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(700);
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(100);
		// The long press opens no screen. Instead it shows the remove dialog, whose right button
		// confirms.
		assertNull(shadowOf(list).getNextStartedActivity());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogRight).performClick();

		assertEquals(1, cards.getChildCount());
		assertEquals("Home", ((TextView) cards.getChildAt(0).findViewById(R.id.btn_left)).getText().toString());
		assertEquals(1, InitCamActivity.DeviceList.size());
		// Clearing the static lists and building the list again reloads from storage, which proves
		// the removal was persisted.
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		deviceList();
		assertEquals(CAM, InitCamActivity.DeviceList.get(0).UID);
		assertEquals(1, InitCamActivity.DeviceList.size());
	}

	@Test
	public void shareShowsTheUidAsQrCode() throws Exception {
		store("Shop", DVR);
		NewMultiViewActivity list = deviceList();
		((LinearLayout) list.findViewById(R.id.cam_list_ll)).getChildAt(0).findViewById(R.id.img_dev_share).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DialogCorner && dialog.isShowing());
		// The share dialog's image is decoded back with ZXing, and its text must equal the stored
		// UID.
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imgView)).getDrawable()).getBitmap();
		// getPixels gives packed ARGB ints, the form RGBLuminanceSource reads.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(DVR, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
	}

	@Test
	public void galleryAndNoFunctionButtons() {
		store("Shop", DVR);
		NewMultiViewActivity list = deviceList();
		list.findViewById(R.id.btn_more_photo).performClick();
		// The gallery intent is recognised by its selector's category, not by its own.
		assertTrue(shadowOf(list).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_GALLERY));
		String noFunction = list.getString(R.string.txt_no_function);
		list.findViewById(R.id.btn_more_event).performClick();
		assertEquals(noFunction, dialogText());
		// Dismissed so that dialogText next reads the dialog opened by btn_live.
		ShadowDialog.getLatestDialog().dismiss();
		list.findViewById(R.id.btn_live).performClick();
		assertEquals(noFunction, dialogText());
	}

	@Test
	public void menuOpensAboutAndExitEndsTheApp() {
		NewMultiViewActivity list = deviceList();
		View about = list.findViewById(R.id.btnAbout);
		// About sits in a menu that stays hidden until bar_btn opens it; 500 ms lets the opening
		// finish.
		assertFalse(about.isShown());
		list.findViewById(R.id.bar_btn).performClick();
		idle(500);
		assertTrue(about.isShown());
		about.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Tapping About also closes the menu.
		assertFalse(about.isShown());
		Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(list.getString(R.string.app_name),
				((TextView) aboutScreen.findViewById(R.id.txtAboutName)).getText().toString());
		assertTrue(((TextView) aboutScreen.findViewById(R.id.txtAboutVersion)).getText().toString()
				.contains(BuildConfig.VERSION_NAME));

		// Exit ends the process with System.exit(0); here the exit is caught instead.
		SecurityManager old = System.getSecurityManager();
		// checkExit throws, turning System.exit into an exception this test catches. The empty
		// checkPermission allows everything else, including putting the old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			list.findViewById(R.id.btnExit).performClick();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			// Restored even when the click fails, so later code runs under the JVM's usual
			// manager.
			System.setSecurityManager(old);
		}
		assertEquals("exit 0", exit);
		assertTrue(list.isFinishing());
		// Exit also finishes the list and starts a home-category intent before the exit call.
		assertTrue(shadowOf(list).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
