/*
 * Walks the add-by-QR-code flow across three activities. The LAN search screen starts the scanner
 * for a result, and the scanner's camera preview receives first a blank frame and then a frame
 * showing a QR code of a UID. On a successful decode the scanner releases the camera and starts
 * the add-device screen with the decoded text. Once the form is filled and saved, each result is
 * handed back up the chain by hand, because Robolectric does not route results between activities.
 * The LAN search screen must then finish with the new UID and nickname.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device by scanning its QR code: LanSerchActivity -> qr_codeActivity -> AddDeviceActivity. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeScanTest {
	/**
	 * The text encoded in the QR code, which is later expected in SCAN_RESULT and in the UID
	 * field.
	 */
	private static final String DVR = "SIMDVR00000000000001";

	/** An NV21 preview frame whose luminance shows the QR code of text, black on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// The code is a square with sides equal to the frame height, so it fits the shorter side
		// of a landscape preview.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		// An NV21 frame holds width*height luminance bytes followed by width*height/2 chroma
		// bytes, so 640x480 gives 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, which makes the frame grey-scale. The loop below overwrites only
		// the luminance plane.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				// cx centres the square horizontally: with width 640 and height 480 the offset is
				// 80, so columns 80 to 559 carry the code and the rest stay white (255).
				int cx = x - (width - height) / 2;
				frame[y * width + x] = (byte) (cx >= 0 && cx < height && code.get(cx, y) ? 0 : 255);
			}
		return frame;
	}

	@Test
	public void scannedUidOpensAddDeviceAndTheResultGoesBack() throws Exception {
		// Starts from an empty camera list, so the scanned UID is not already listed from another
		// test.
		InitCamActivity.CameraList.clear();
		// dev_tmptype 2 has to survive both hops and reach the add-device intent.
		Activity lan = Robolectric.buildActivity(LanSerchActivity.class, new Intent().putExtra("dev_tmptype", 2)).setup().get();
		lan.findViewById(R.id.btn_QRCode).performClick();
		ShadowActivity.IntentForResult toScan = shadowOf(lan).getNextStartedActivityForResult();
		Activity scan = Robolectric.buildActivity(qr_codeActivity.class, toScan.intent).setup().get();

		// The host creates the preview surface; then the phone camera delivers frames.
		SurfaceView preview = scan.findViewById(R.id.preview_view);
		// Robolectric's SurfaceView provides a fake holder. Calling its callbacks' surfaceCreated
		// stands in for the system creating the surface, and that is what opens the camera and
		// starts the preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame with no code in it must not lead to any activity being started.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertNull(shadowOf(scan).peekNextStartedActivityForResult());
		shadowOf(camera).invokePreviewCallback(frame(DVR, size.width, size.height));
		// After a successful decode the camera is released before the next screen starts.
		assertTrue(shadowOf(camera).isReleased());

		Intent toAdd = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(DVR, toAdd.getStringExtra("SCAN_RESULT"));
		assertEquals(2, toAdd.getIntExtra("dev_tmptype", 0));
		Activity add = Robolectric.buildActivity(AddDeviceActivity.class, toAdd).setup().get();
		assertEquals(DVR, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
		((EditText) add.findViewById(R.id.edtNickName)).setText("Shop");
		((EditText) add.findViewById(R.id.edtUserName)).setText("admin");
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText("888888");
		add.findViewById(R.id.bar_right_imgBtn).performClick();
		// Saving runs asynchronously. This waits at most 200 rounds, each of 20 ms real sleep plus
		// 20 ms of looper time (about 4 seconds), for the screen to finish.
		for (int i = 0; i < 200 && !add.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		// The host hands each result to the activity that asked for it.
		shadowOf(scan).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Receiving the add screen's OK result makes the scanner finish and pass the result on.
		assertTrue(scan.isFinishing());
		shadowOf(lan).receiveResult(toScan.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		assertTrue(lan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lan).getResultCode());
		assertEquals(DVR, shadowOf(lan).getResultIntent().getStringExtra("dev_uid"));
		assertEquals("Shop", shadowOf(lan).getResultIntent().getStringExtra("dev_nickname"));
	}
}
