/*
 * Runs MyCamera against a SimDevice in Robolectric, checking per-channel pictures, PNG snapshots,
 * MP4 recording with a thumbnail, and listening and talking. The Listener turns callbacks into
 * entries of a shared queue, which each step polls with a timeout. It also keeps each channel's
 * latest bitmap for awaitPicture. Before each test the device is registered, and channel 0 is
 * connected and started; afterwards the camera disconnects.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tutk.kalay.camera.MyCamera;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Native graphics make Bitmap pixels and BitmapFactory decoding real, which the pixel and PNG
 * checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraMediaTest {
	/**
	 * Latest bitmap per AV channel. It is a concurrent map because callbacks write it while the
	 * test thread polls it.
	 */
	private final Map<Integer, Bitmap> pictures = new ConcurrentHashMap<Integer, Bitmap>();
	/**
	 * Connection states, listen results and start-channel results in arrival order; each assertion
	 * takes the next entry, so the order of steps matters.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
	private MyCamera cam;

	@Before
	public void connect() throws Exception {
		// The simulated device is registered under the same UID the camera then connects to.
		SimDevice.add(new SimDevice("TESTMEDIA00000000001", "Door", "Yard"));
		cam = new MyCamera("dvr", "TESTMEDIA00000000001", "admin", "888888");
		cam.registerIOTCListener(new Listener());
		cam.connect(cam.getUID());
		cam.start(0, "admin", "888888");
		// Channel 0 must report connected within 20 seconds before any test runs.
		assertEquals("connected0", results.poll(20, TimeUnit.SECONDS));
	}

	private class Listener implements IRegisterIOTCListener {
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
			// Only connected states are queued, as "connected" followed by the AV channel; other
			// states are dropped.
			if (resultCode == Camera.CONNECTION_STATE_CONNECTED)
				results.add("connected" + avChannel);
		}

		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame) {
			pictures.put(avChannel, bmp);
		}

		public void retStartListen(Camera camera, int avChannel, Boolean ok) {
			results.add("listen " + ok);
		}

		public void retStartChannel(Camera camera, int avChannel, int result) {
			// Queued as a bare Integer, which the talking test reads as the result of
			// startSpeaking.
			results.add(result);
		}

		public void receiveFrameDataForMediaCodec(Camera c, int ch, byte[] buf, int len, int no, byte[] info, boolean key, int codec) {
		}

		public void receiveFrameInfo(Camera c, int ch, long bitRate, int fps, int online, int frames, int incomplete) {
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {
		}

		public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
		}

		public void debugSessionInfo(Camera camera, int sid) {
		}

		public void debugChannelInfo(Camera camera, int avIndex, int result) {
		}

		public void debugIOCtrlData(Camera camera, int avIndex, int ioType, int ret, byte[] data) {
		}
	}

	@After
	public void disconnect() {
		cam.disconnect();
	}

	private Bitmap awaitPicture(int channel) throws InterruptedException {
		// Waits up to 400 × 50 ms = 20 s for a channel's first picture, and returns null if none
		// arrived.
		for (int i = 0; i < 400 && !pictures.containsKey(channel); i++)
			Thread.sleep(50);
		return pictures.get(channel);
	}

	@Test
	public void softShowGivesEachChannelsOwnPicture() throws Exception {
		// Setup starts only channel 0, so channel 1 is started here.
		cam.start(1, "admin", "888888");
		assertEquals("connected1", results.poll(20, TimeUnit.SECONDS));
		cam.startShow(0, true, true, false);
		cam.startShow(1, true, true, false);
		Bitmap ch0 = awaitPicture(0), ch1 = awaitPicture(1);
		assertEquals(320, ch0.getWidth());
		assertEquals(240, ch0.getHeight());
		// Different pixels at (5,5) show that each channel decodes its own stream, and
		// getLastBitmap(1) must return the very object the listener received.
		assertNotEquals(ch0.getPixel(5, 5), ch1.getPixel(5, 5));
		assertSame(pictures.get(1), cam.getLastBitmap(1));
	}

	@Test
	public void snapshotIsPngAndRecordingIsMp4OfTheChannel() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File png = new File(dir, "snap.png"), mp4 = new File(dir, "rec.mp4"), thumb = new File(dir, "rec.png");
		// Completion is queued as "snapshot"; setSnapshot and setThumbnailPath both report through
		// this callback.
		cam.SetCameraListener(new CameraListener() {
			public void OnSnapshotComplete() {
				results.add("snapshot");
			}
		});
		cam.startShow(0, true, true, false);
		assertNotNull(awaitPicture(0));
		cam.setSnapshot(RuntimeEnvironment.getApplication(), 0, png.getPath());
		assertEquals("snapshot", results.poll(20, TimeUnit.SECONDS));
		byte[] bytes = Files.readAllBytes(png.toPath());
		Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(320, decoded.getWidth());
		// The saved PNG keeps the 320-pixel width and matches the live picture at (5,5).
		assertEquals(pictures.get(0).getPixel(5, 5), decoded.getPixel(5, 5));

		assertEquals(AVFrame.MEDIA_CODEC_VIDEO_H264, cam.getVideoCodecId(0));
		assertTrue(cam.startRecording(mp4.getPath(), true));
		cam.setThumbnailPath(mp4.getPath(), RuntimeEnvironment.getApplication());
		assertEquals("snapshot", results.poll(20, TimeUnit.SECONDS));
		Thread.sleep(2500); // more than a loop of the device's frames, which starts with an I-frame
		cam.stopRecording();
		assertTrue(thumb.length() > 0);
		DemuxerTrack track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack();
		assertEquals(Codec.H264, track.getMeta().getCodec());
		assertEquals(320, track.getMeta().getVideoCodecMeta().getSize().getWidth());
		// At least five frames, the first of them a key frame, show the recording spans the
		// device's frames and starts on an I-frame.
		assertTrue(track.getMeta().getTotalFrames() >= 5);
		assertTrue(track.nextFrame().isKeyFrame());
	}

	@Test
	public void listeningAndTalkingReportSuccessAndTalkNeedsPcm() throws Exception {
		cam.startListening(0, true);
		assertEquals("listen true", results.poll(20, TimeUnit.SECONDS));
		cam.startSpeaking(0);
		Object talk = results.poll(20, TimeUnit.SECONDS);
		assertTrue((Integer) talk >= 0);
		Thread.sleep(300);
		// After 300 ms of talking, SimMedia's heard value for this channel's link must be above
		// zero.
		assertTrue(SimMedia.of(AVAPIs.link(cam.getAVChannel(0).mAvIndex)).heard > 0);
		cam.stopSpeaking(0);
		// With the input codec set to 0x89, starting to talk again must report
		// ChannelMedia.ERR_AUDIO_FORMAT.
		cam.setAudioInputCodecId(0, 0x89);
		cam.startSpeaking(0);
		assertEquals(ChannelMedia.ERR_AUDIO_FORMAT, results.poll(20, TimeUnit.SECONDS));
	}
}
