/*
 * Reads a QR code from the phone camera's preview frames and hands the text to AddDeviceActivity.
 * That screen's result is passed back to this activity's caller. The camera runs only while the
 * activity is resumed and the surface exists: surfaceCreated and onResume each try to start it,
 * and onPause and surfaceDestroyed close it. After the first decode, isDecoded stays set, so later
 * frames and restarts are ignored.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the phone camera's preview and reads a QR code from its frames. The text found opens
 * AddDeviceActivity as SCAN_RESULT with the caller's dev_tmptype; its result goes back to the caller.
 */
public class qr_codeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final int REQUEST_CODE_ADD_DEVICE = 0;

	private Camera mCamera = null;
	private SurfaceHolder mHolder;
	/**
	 * Set between surfaceCreated and surfaceDestroyed; onResume starts the camera only while it is
	 * set.
	 */
	private boolean hasSurface = false;
	/**
	 * Set after the first code is read; it stops startCamera and onPreviewFrame from acting again,
	 * so AddDeviceActivity opens only once.
	 */
	private boolean isDecoded = false;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_code);
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface)
			startCamera();
	}

	@Override
	protected void onPause() {
		stopCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		stopCamera();
	}

	private void startCamera() {
		// Both resume and surface creation call this, so an already open camera or an already read
		// code ends the call here.
		if (mCamera != null || isDecoded)
			return;
		try {
			mCamera = Camera.open();
			Camera.Parameters params = mCamera.getParameters();
			// Continuous focus is set only when the camera lists it; the list can be null.
			if (params.getSupportedFocusModes() != null
					&& params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(params);
			}
			// The rotation turns only the on-screen preview; the frames passed to onPreviewFrame
			// keep the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			// Any failure while opening or setting up the camera is logged, and whatever was
			// opened is released.
			Debug_Log.e("qr_codeActivity", "camera: " + e);
			stopCamera();
		}
	}

	private void stopCamera() {
		if (mCamera != null) {
			// The callback is cleared before the preview stops, so no frame is delivered for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/** Preview frames are NV21: the first width*height bytes are the luminance plane that is decoded. */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isDecoded || mCamera == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			// The luminance plane is wrapped as a whole frame: no crop offset, full width and
			// height, and no horizontal flip.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false))));
			text = result.getText();
		} catch (Exception e) {
			return; // no code in this frame, wait for the next one
		} finally {
			// The reader is reset after every attempt, whether or not a code was found.
			reader.reset();
		}
		// Marking the code as read and stopping the camera before starting the next screen ends
		// the frame stream, so no second result is handled.
		isDecoded = true;
		stopCamera();
		Debug_Log.i("qr_codeActivity", "SCAN_RESULT = " + text);

		Intent intent = new Intent();
		intent.putExtra("SCAN_RESULT", text);
		// dev_tmptype is passed through unchanged, or as 0 when the caller gave none.
		intent.putExtra("dev_tmptype", getIntent().getIntExtra("dev_tmptype", 0));
		intent.setClass(this, AddDeviceActivity.class);
		startActivityForResult(intent, REQUEST_CODE_ADD_DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AddDeviceActivity's answer (added, duplicate 21, or cancelled) goes to the caller as it is.
		setResult(resultCode, data);
		// The scanner closes after forwarding the result, since isDecoded would keep it from
		// scanning again anyway.
		finish();
	}
}
