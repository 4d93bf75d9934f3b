package com.tutk.kalay;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrLiveTest {
	private static final String DVR = "SIMDVR00000000000001";

	@Before
	public void clearLists() {
		InitCamActivity.CameraList.clear();
		InitCamActivity.DeviceList.clear();
		InitCamActivity.AllChannelArrayList.clear();
	}

	private static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void explore() throws Exception {
		com.tutk.kalay.push.TPNSManager.URL = com.tutk.kalay.push.TPNSServer.start(0).url();
		long t0=System.currentTimeMillis();
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		db.addDevice("Shop", DVR, "", "", "admin", "888888", 3, 0, 2);
		for (int i = 0; i < 4; i++)
			db.addChannel(DVR, "CH" + (i + 1), i, i);
		System.out.println("T db "+(System.currentTimeMillis()-t0));
		NewMultiViewActivity list = Robolectric.buildActivity(NewMultiViewActivity.class).setup().get();
		list.findViewById(R.id.cam_list_ll).findViewById(R.id.item_image).performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		System.out.println("T list "+(System.currentTimeMillis()-t0));
		ChannelViewActivity view = Robolectric.buildActivity(ChannelViewActivity.class, intent).setup().get();
		TextView status = view.findViewById(R.id.btn_ConnectionStatus);
		await(() -> status.getText().toString().equals(view.getString(R.string.connstus_connected)));
		System.out.println("T conn "+(System.currentTimeMillis()-t0));
		ViewPager pager = view.findViewById(R.id.channelviewpager);
		System.out.println("pages " + pager.getAdapter().getCount());
		await(() -> ((TextView) pager.findViewById(R.id.channel_name0)).getText().toString().equals("Front door"));
		await(() -> pager.findViewById(R.id.image_0).getVisibility() == View.GONE);
		System.out.println("T pic "+(System.currentTimeMillis()-t0));
		for (int i = 0; i < 4; i++)
			System.out.println("name " + ((TextView) pager.findViewById(new int[]{R.id.channel_name0, R.id.channel_name1, R.id.channel_name2, R.id.channel_name3}[i])).getText());
		pager.findViewById(R.id.mv_monitor_1).performClick();
		Intent live = shadowOf(view).getNextStartedActivityForResult().intent;
		System.out.println("live intent " + live.getExtras());
		org.robolectric.shadows.ShadowLog.stream = System.out; Debug_Log.isDebug = true;
		DvrLiveViewActivity lv = Robolectric.buildActivity(DvrLiveViewActivity.class, live).setup().get();
		await(() -> lv.findViewById(R.id.button_snapshot).isEnabled());
		System.out.println("T live "+(System.currentTimeMillis()-t0) + " soft=" + NewMultiViewActivity.isRunSoft);
		System.out.println("title " + ((TextView) lv.findViewById(R.id.bar_text)).getText());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		for (View v = lv.findViewById(R.id.softMonitor); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			System.out.println(v + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight());
		System.out.println("hard " + lv.findViewById(R.id.hardMonitorLayout).getVisibility());
		View mon = lv.findViewById(R.id.softMonitor);
		System.out.println("mon " + mon.getWidth() + "x" + mon.getHeight() + " shown " + mon.isShown());
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(mon.getWidth(), mon.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		mon.draw(new android.graphics.Canvas(shot));
		com.tutk.kalay.camera.MyCamera cam = InitCamActivity.CameraList.get(0);
		System.out.println("pix " + Integer.toHexString(shot.getPixel(3, 3)) + " ch1 " + Integer.toHexString(cam.getLastBitmap(1).getPixel(3,3)) + " inlive " + cam.mInLiveChannel);
		lv.findViewById(R.id.bar_right_imgBtn).performClick();
		android.widget.PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("popup " + pw);
		android.view.ViewGroup items = (android.view.ViewGroup) ((android.view.ViewGroup) pw.getContentView()).getChildAt(0);
		items.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		await(() -> lv.findViewById(R.id.button_snapshot).isEnabled());
		System.out.println("title " + ((TextView) lv.findViewById(R.id.bar_text)).getText() + " inlive " + cam.mInLiveChannel);
		mon.draw(new android.graphics.Canvas(shot));
		View mon2 = lv.findViewById(R.id.softMonitor);
		shot = android.graphics.Bitmap.createBitmap(mon2.getWidth(), mon2.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		mon2.draw(new android.graphics.Canvas(shot));
		System.out.println("pix " + Integer.toHexString(shot.getPixel(3, 3)) + " ch2 " + Integer.toHexString(cam.getLastBitmap(2).getPixel(3,3)));
	}
}
