/*
 * Tests MyCamera's connection, IO-control and large-download paths against SimDevice simulations
 * without any screen. Each test registers a device under its own UID, attaches a Recorder, then
 * calls connect and start for channel 0 and awaits the connected state before sending requests.
 * Recorder turns callbacks made on the camera's threads into a queue of event strings, so
 * awaitState and awaitReply can block on them in arrival order. The tests cover device-info and
 * channel-name replies, a password change followed by reconnecting, an unknown UID, and
 * LargeDownloadManager copying device files to local paths.
 */
package com.tutk.kalay.camera;

import android.graphics.Bitmap;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.LargeDownloadListener;
import com.tutk.IOTC.LargeDownloadManager;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.CameraAllChannel;
import com.tutk.kalay.ChannelInfo;
import com.tutk.kalay.InitCamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyCameraTest {

	@Test
	public void connectsToDvrAndReadsInfoChannelsAndNames() throws Exception {
		SimDevice dvr = new SimDevice("TESTDVR0000000000001", "Door", "Yard", "Gate");
		dvr.model = "T-DVR3";
		SimDevice.add(dvr);
		// Provides the shared channel list for this UID, which the camera fills when it gets the
		// supported-stream reply.
		InitCamActivity.AllChannelArrayList.add(new CameraAllChannel(dvr.uid));
		MyCamera cam = new MyCamera("dvr", dvr.uid, "admin", "888888");
		Recorder rec = new Recorder(dvr.uid);
		cam.registerIOTCListener(rec);
		cam.connect(dvr.uid);
		cam.start(0, "admin", "888888");
		// awaitState skips CONNECTING, so this is the first settled channel 0 state.
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("channel0"));
		assertTrue(cam.isSessionConnected() && cam.isChannelConnected(0));

		cam.commandGetDeviceInfo();
		byte[] info = rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP);
		// The first 16 bytes hold the model string, and the little-endian int at offset 32 must
		// equal the value the simulator reports.
		assertEquals("T-DVR3", AVIOCTRLDEFs.getString(info, 0, 16));
		assertEquals(0x7F000001, Packet.byteArrayToInt_Little(info, 32));

		// the shared channel list is filled before the listeners get the reply
		cam.commandGetSupportStremReq();
		rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP);
		// The names are captured inside the callback, so this shows the list already held CH1 to
		// CH3 when the listener ran.
		assertEquals("[CH1, CH2, CH3]", rec.namesAtReply.get(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP));
		// Renames channel 1. A result of 0 in the first int means it was accepted, while a refused
		// request gives -1, as in the password test.
		cam.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_REQ, AVIOCTRLDEFs.SMsgAVIoctrlSetChannelNameReq.parseContent(1, "Porch"));
		assertEquals(0, Packet.byteArrayToInt_Little(rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_RESP)));
		cam.commandGetChannelNameReq();
		rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP);
		// Names read from the device replace the defaults, with Porch at index 1.
		assertEquals("[Door, Porch, Gate]", rec.namesAtReply.get(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP));
		cam.disconnect();
	}

	@Test
	public void changedPasswordRefusesTheOldOneOnNextConnect() throws Exception {
		SimDevice dvr = new SimDevice("TESTDVR0000000000002", "CH");
		SimDevice.add(dvr);
		MyCamera cam = new MyCamera("dvr", dvr.uid, "admin", "888888");
		Recorder rec = new Recorder(dvr.uid);
		cam.registerIOTCListener(rec);
		cam.connect(dvr.uid);
		cam.start(0, "admin", "888888");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("channel0"));
		// A wrong old password is refused with -1, and only the correct one returns 0.
		cam.commandSetPasswordWithOld("000000", "abc123");
		assertEquals(-1, Packet.byteArrayToInt_Little(rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP)));
		cam.commandSetPasswordWithOld("888888", "abc123");
		assertEquals(0, Packet.byteArrayToInt_Little(rec.awaitReply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP)));
		cam.disconnect();
		// Clearing the queue keeps awaitState from returning states left over from the first
		// connection.
		rec.events.clear();

		cam.connect(dvr.uid);
		cam.start(0, "admin", "888888");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("session"));
		// The session connects, but the channel rejects the old password. Starting again with the
		// new password connects it.
		assertEquals(Camera.CONNECTION_STATE_WRONG_PASSWORD, rec.awaitState("channel0"));
		assertFalse(cam.isChannelConnected(0));
		cam.start(0, "admin", "abc123");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("channel0"));
		cam.disconnect();
	}

	@Test
	public void unknownUidFailsSessionAndChannel() throws Exception {
		MyCamera cam = new MyCamera("none", "NOSUCHDEVICE00000000", "admin", "888888");
		Recorder rec = new Recorder(cam.getUID());
		cam.registerIOTCListener(rec);
		cam.connect(cam.getUID());
		cam.start(0, "admin", "888888");
		// An unregistered UID makes both the session and the channel report UNKNOWN_DEVICE.
		assertEquals(Camera.CONNECTION_STATE_UNKNOWN_DEVICE, rec.awaitState("session"));
		assertEquals(Camera.CONNECTION_STATE_UNKNOWN_DEVICE, rec.awaitState("channel0"));
		assertFalse(cam.isSessionConnected());
		cam.disconnect();
	}

	@Test
	public void largeDownloadWritesTheDevicesFile() throws Exception {
		SimDevice dvr = new SimDevice("TESTDVR0000000000003", "CH");
		byte[] content = new byte[150000]; // three frames
		// The fixed seed makes the content the same on every run.
		new Random(1).nextBytes(content);
		dvr.files.put("/sd/rec/0001.264", content);
		SimDevice.add(dvr);
		MyCamera cam = new MyCamera("dvr", dvr.uid, "admin", "888888");
		Recorder rec = new Recorder(dvr.uid);
		cam.registerIOTCListener(rec);
		cam.connect(dvr.uid);
		cam.start(0, "admin", "888888");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("channel0"));

		File out = File.createTempFile("download", ".264");
		final CountDownLatch finished = new CountDownLatch(1);
		LargeDownloadManager manager = new LargeDownloadManager(cam, 0);
		// Each request pairs a device path with a local path. startMultiDownload works through the
		// queue and calls getFinish for each file.
		manager.mRequestQuene.Enqueue("/sd/rec/0001.264", out.getPath());
		manager.startMultiDownload(new LargeDownloadListener() {
			public void getDownload(byte[] data, int size, boolean isStart, boolean isEnd) {
			}

			public void getFinish(String requestPath) {
				finished.countDown();
			}
		});
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		Thread.sleep(300); // the file is closed after getFinish
		assertArrayEquals(content, Files.readAllBytes(out.toPath()));
		manager.stopDownload();
		cam.disconnect();
	}

	@Test
	public void largeDownloadLogsInWithTheCamerasAccountAndReportsOnlyWrittenFiles() throws Exception {
		SimDevice dvr = new SimDevice("TESTDVR0000000000004", "CH");
		// The device's password differs from the one the other tests use, and the camera is given
		// it, so the download's login must use the camera's account to succeed.
		dvr.password = "abc123";
		dvr.files.put("/sd/log/a.log", "first".getBytes());
		dvr.files.put("/sd/log/b.log", "second".getBytes());
		SimDevice.add(dvr);
		MyCamera cam = new MyCamera("dvr", dvr.uid, "admin", "abc123");
		Recorder rec = new Recorder(dvr.uid);
		cam.registerIOTCListener(rec);
		cam.connect(dvr.uid);
		cam.start(0, "admin", "abc123");
		assertEquals(Camera.CONNECTION_STATE_CONNECTED, rec.awaitState("channel0"));

		File dir = Files.createTempDirectory("download").toFile();
		// getFinish is called from the download thread, hence a thread-safe list.
		final List<String> finished = new CopyOnWriteArrayList<String>();
		final CountDownLatch last = new CountDownLatch(1);
		LargeDownloadManager manager = new LargeDownloadManager(cam, 0);
		manager.mRequestQuene.Enqueue("/sd/log/a.log", new File(dir, "no/such/folder/a.log").getPath());
		manager.mRequestQuene.Enqueue("/sd/log/none.log", new File(dir, "none.log").getPath());
		manager.mRequestQuene.Enqueue("/sd/log/b.log", new File(dir, "b.log").getPath());
		manager.startMultiDownload(new LargeDownloadListener() {
			public void getDownload(byte[] data, int size, boolean isStart, boolean isEnd) {
			}

			public void getFinish(String requestPath) {
				finished.add(requestPath);
				if (requestPath.equals("/sd/log/b.log"))
					last.countDown();
			}
		});
		// a.log could not be stored and the device has no none.log: only b.log is finished
		assertTrue(last.await(10, TimeUnit.SECONDS));
		// Only b.log may be reported, so neither failed request produced a getFinish call.
		assertEquals(Arrays.asList("/sd/log/b.log"), finished);
		Thread.sleep(300); // the file is closed after getFinish
		assertEquals("second", new String(Files.readAllBytes(new File(dir, "b.log").toPath())));
		manager.stopDownload();
		cam.disconnect();
	}

	/** Records what a camera reports, from the camera's threads. */
	static class Recorder implements IRegisterIOTCListener {
		final String uid;
		/**
		 * Holds "session S", "channelN S" and "io T" strings in the order the camera reported
		 * them.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Holds the latest payload for each IO type; a later reply of the same type replaces it.
		 */
		final Map<Integer, byte[]> replies = new ConcurrentHashMap<Integer, byte[]>();
		/** names in the shared channel list when each reply reached this listener */
		final Map<Integer, String> namesAtReply = new ConcurrentHashMap<Integer, String>();

		Recorder(String uid) {
			this.uid = uid;
		}

		/** The next session ("session") or channel ("channel0") state after CONNECTING. */
		int awaitState(String what) throws InterruptedException {
			while (true) {
				String e = events.poll(5, TimeUnit.SECONDS);
				assertNotNull("no " + what + " state", e);
				if (e.startsWith(what + " ") && !e.endsWith(" " + Camera.CONNECTION_STATE_CONNECTING))
					return Integer.parseInt(e.substring(what.length() + 1));
			}
		}

		/**
		 * Discards events until "io type" arrives, then returns the payload stored for that type.
		 */
		byte[] awaitReply(int type) throws InterruptedException {
			while (true) {
				String e = events.poll(5, TimeUnit.SECONDS);
				assertNotNull("no reply " + type, e);
				if (e.equals("io " + type))
					return replies.get(type);
			}
		}

		public void receiveSessionInfo(Camera camera, int state) {
			events.add("session " + state);
		}

		public void receiveChannelInfo(Camera camera, int channel, int state) {
			events.add("channel" + channel + " " + state);
		}

		public void receiveIOCtrlData(Camera camera, int channel, int type, byte[] data) {
			// The names are read from the shared list at callback time, on the camera's thread.
			List<String> names = new ArrayList<String>();
			for (CameraAllChannel all : InitCamActivity.AllChannelArrayList)
				if (all.devUid.equals(uid))
					for (ChannelInfo info : all.mChannelInfoList)
						names.add(info.getChannelName());
			namesAtReply.put(type, names.toString());
			replies.put(type, data);
			// The event is queued only after the payload is stored, so awaitReply always finds the
			// data.
			events.add("io " + type);
		}

		/**
		 * Frame, start and debug callbacks are not needed by these tests and do nothing.
		 */
		public void receiveFrameData(Camera camera, int channel, Bitmap bmp, boolean isIFrame) {
		}

		public void receiveFrameDataForMediaCodec(Camera camera, int channel, byte[] buf, int length, int frameNo,
				byte[] frameInfo, boolean isIframe, int codecId) {
		}

		public void receiveFrameInfo(Camera camera, int channel, long bitRate, int frameRate, int onlineNm,
				int frameCount, int incompleteFrameCount) {
		}

		public void retStartChannel(Camera camera, int channel, int result) {
		}

		public void retStartListen(Camera camera, int channel, Boolean isSuccess) {
		}

		public void debugSessionInfo(Camera camera, int sid) {
		}

		public void debugChannelInfo(Camera camera, int avIndex, int result) {
		}

		public void debugIOCtrlData(Camera camera, int avIndex, int ioType, int ret, byte[] data) {
		}
	}
}
