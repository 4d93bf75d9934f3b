// Stand-in for the vendor's native AV library (its Java face), talking to the simulated devices of SimDevice.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Java face of the vendor's native AV library (AV channels inside a P2P session:
 * IO control messages and media frames), which can't be had. An AV channel started here is a
 * SimDevice.Link to the simulated device of the session; the device answers IO control from its
 * own state and pushes frames into the link. Only the members the app calls.
 */
public class AVAPIs {
	public static final int AV_ER_NoERROR = 0;
	public static final int AV_ER_INVALID_SID = -101;
	public static final int AV_ER_WRONG_VIEWACCorPWD = -102;
	/** the device has no such channel */
	public static final int AV_ER_NO_SUCH_CHANNEL = -103;
	public static final int AV_ER_INVALID_INDEX = -104;
	/** the device or the other side closed the session */
	public static final int AV_ER_SESSION_CLOSED = -105;
	public static final int AV_ER_TIMEOUT = -106;
	/** no frame has arrived yet */
	public static final int AV_ER_DATA_NOREADY = -107;

	private static final Map<Integer, SimDevice.Link> links = new HashMap<Integer, SimDevice.Link>();
	private static int nextAvIndex = 0;

	public static int avInitialize(int maxChannels) {
		return AV_ER_NoERROR;
	}

	public static int avDeInitialize() {
		return AV_ER_NoERROR;
	}

	/**
	 * Starts AV channel `channel` of session sid with the device's view account and password: an
	 * avIndex >= 0, or an AV_ER_* code. serviceType[0] gets the device's services, resend[0] 0.
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] serviceType,
			int channel, int[] resend) {
		SimDevice.Session s = IOTCAPIs.session(sid);
		if (s == null)
			return AV_ER_INVALID_SID;
		int ret = s.device.checkStart(s, account, password, channel);
		if (ret < 0)
			return ret;
		synchronized (AVAPIs.class) {
			SimDevice.Link link = s.openLink(nextAvIndex++, channel);
			links.put(link.avIndex, link);
			if (serviceType != null)
				serviceType[0] = 0;
			if (resend != null)
				resend[0] = 0;
			return link.avIndex;
		}
	}

	public static void avClientStop(int avIndex) {
		SimDevice.Link link;
		synchronized (AVAPIs.class) {
			link = links.remove(avIndex);
		}
		if (link != null)
			link.close();
	}

	public static int avSendIOCtrl(int avIndex, int type, byte[] data, int size) {
		SimDevice.Link link = link(avIndex);
		if (link == null)
			return AV_ER_INVALID_INDEX;
		if (link.closed)
			return AV_ER_SESSION_CLOSED;
		link.session.device.request(link, type, Arrays.copyOf(data != null ? data : new byte[0], size));
		return AV_ER_NoERROR;
	}

	/** Waits up to timeoutMs for the device's next IO control message: its size, or an AV_ER_* code. */
	public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
		SimDevice.Link link = link(avIndex);
		if (link == null)
			return AV_ER_INVALID_INDEX;
		if (link.closed)
			return AV_ER_SESSION_CLOSED;
		SimDevice.IOMsg msg;
		try {
			msg = link.io.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return AV_ER_TIMEOUT;
		}
		if (msg == null)
			return link.closed ? AV_ER_SESSION_CLOSED : AV_ER_TIMEOUT;
		type[0] = msg.type;
		int n = Math.min(msg.data.length, maxSize);
		System.arraycopy(msg.data, 0, buf, 0, n);
		return n;
	}

	/**
	 * Takes the next video frame of the channel without waiting: its size, or AV_ER_DATA_NOREADY.
	 * frameInfo gets the frame's 16-byte info, frameIndex[0] its sequence number.
	 */
	public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] actualFrameSize,
			int[] expectedFrameSize, byte[] frameInfo, int frameInfoSize, int[] actualFrameInfoSize, int[] frameIndex) {
		SimDevice.Link link = link(avIndex);
		if (link == null)
			return AV_ER_INVALID_INDEX;
		SimDevice.Frame f = link.video.poll();
		if (f == null)
			return link.closed ? AV_ER_SESSION_CLOSED : AV_ER_DATA_NOREADY;
		int n = Math.min(f.data.length, bufSize);
		System.arraycopy(f.data, 0, buf, 0, n);
		System.arraycopy(f.info, 0, frameInfo, 0, Math.min(f.info.length, frameInfoSize));
		actualFrameSize[0] = n;
		expectedFrameSize[0] = f.data.length;
		actualFrameInfoSize[0] = f.info.length;
		frameIndex[0] = f.seq;
		return n;
	}

	/**
	 * Takes the next audio frame of the channel without waiting: its size, or AV_ER_DATA_NOREADY.
	 * frameInfo gets the frame's 16-byte info, frameIndex[0] its sequence number.
	 */
	public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int frameInfoSize, int[] frameIndex) {
		SimDevice.Link link = link(avIndex);
		if (link == null)
			return AV_ER_INVALID_INDEX;
		SimDevice.Frame f = link.audio.poll();
		if (f == null)
			return link.closed ? AV_ER_SESSION_CLOSED : AV_ER_DATA_NOREADY;
		int n = Math.min(f.data.length, bufSize);
		System.arraycopy(f.data, 0, buf, 0, n);
		System.arraycopy(f.info, 0, frameInfo, 0, Math.min(f.info.length, frameInfoSize));
		frameIndex[0] = f.seq;
		return n;
	}

	/** Sends talk-back sound to the device's channel: 0, or an AV_ER_* code. */
	public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
		SimDevice.Link link = link(avIndex);
		if (link == null)
			return AV_ER_INVALID_INDEX;
		if (link.closed)
			return AV_ER_SESSION_CLOSED;
		SimMedia.of(link).heard += size;
		return AV_ER_NoERROR;
	}

	/** Drops the frames waiting on the channel. */
	public static void avClientCleanBuf(int avIndex) {
		avClientCleanVideoBuf(avIndex);
		avClientCleanAudioBuf(avIndex);
	}

	public static void avClientCleanVideoBuf(int avIndex) {
		SimDevice.Link link = link(avIndex);
		if (link != null)
			link.video.clear();
	}

	public static void avClientCleanAudioBuf(int avIndex) {
		SimDevice.Link link = link(avIndex);
		if (link != null)
			link.audio.clear();
	}

	static synchronized SimDevice.Link link(int avIndex) {
		return links.get(avIndex);
	}
}
