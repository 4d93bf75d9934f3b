package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A camera or DVR reached through the P2P library (IOTCAPIs) and its AV channels (AVAPIs).
 * connect() opens the session, start() an AV channel; each channel sends the IO control requests
 * queued by sendIOCtrl once it is up and hands every reply to the registered listeners. All
 * callbacks come from the camera's own threads.
 */
public class Camera {
	private static final String TAG = "IOTCamera";

	public static final int CONNECTION_STATE_NONE = 0;
	public static final int CONNECTION_STATE_CONNECTING = 1;
	public static final int CONNECTION_STATE_CONNECTED = 2;
	public static final int CONNECTION_STATE_DISCONNECTED = 3;
	public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
	public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
	public static final int CONNECTION_STATE_TIMEOUT = 6;
	public static final int CONNECTION_STATE_UNSUPPORTED = 7;
	public static final int CONNECTION_STATE_CONNECT_FAILED = 8;

	private static final int IOCTRL_BUF_SIZE = 16 * 1024;
	private static final int START_TIMEOUT_SEC = 30;

	protected final CopyOnWriteArrayList<IRegisterIOTCListener> mIOTCListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	protected final List<AVChannel> mAVChannels = Collections.synchronizedList(new ArrayList<AVChannel>());
	protected volatile int mSID = -1;
	protected volatile int mSessionState = CONNECTION_STATE_NONE;
	protected String mDevUID;
	private ThreadConnectDev mThreadConnectDev;
	private final String mUUID = UUID.randomUUID().toString();

	public int debugSID = -1;
	public int debugavIndex = -1;
	public int debugavIOType;
	public int debugavIOret;

	// media: see ChannelMedia for each channel's video, sound and talk threads
	/** the last picture decoded on each channel */
	final Map<Integer, Bitmap> mLastBitmaps = new ConcurrentHashMap<Integer, Bitmap>();
	volatile CameraListener mCameraListener;
	private volatile OnPlayTimestampListener mTimestampListener;
	private volatile Mp4Recorder mRecorder;
	/** the channel shown last (startShow): the one a recording takes */
	private volatile int mShowChannel = -1;
	private volatile int mRecordChannel = -1;
	private volatile int mResend;

	public static st_LanSearchInfo[] SearchLAN() {
		return IOTCAPIs.IOTC_Lan_Search(new int[1], 2000);
	}

	/** A listener registered twice is called once. */
	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		return mIOTCListeners.addIfAbsent(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mIOTCListeners.remove(listener);
	}

	public String getUID() {
		return mDevUID;
	}

	/** Unique per instance. */
	public String getUUID() {
		return mUUID;
	}

	public int getMSID() {
		return mSID;
	}

	public boolean isSessionConnected() {
		return mSID >= 0 && mSessionState == CONNECTION_STATE_CONNECTED;
	}

	public boolean isChannelConnected(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		return isSessionConnected() && ch != null && ch.mAvIndex >= 0;
	}

	/** Opens the session, unless one is open or being opened. The result goes to receiveSessionInfo. */
	public synchronized void connect(String uid) {
		mDevUID = uid;
		if (mThreadConnectDev != null)
			return;
		mSessionState = CONNECTION_STATE_CONNECTING;
		mThreadConnectDev = new ThreadConnectDev();
		mThreadConnectDev.start();
	}

	/** Stops every channel and closes the session; reports nothing. */
	public void disconnect() {
		List<AVChannel> channels;
		synchronized (mAVChannels) {
			channels = new ArrayList<AVChannel>(mAVChannels);
			mAVChannels.clear();
		}
		for (AVChannel ch : channels)
			ch.stop();
		synchronized (this) {
			if (mThreadConnectDev != null) {
				mThreadConnectDev.mRunning = false;
				mThreadConnectDev = null;
			}
			if (mSID >= 0)
				IOTCAPIs.IOTC_Session_Close(mSID);
			mSID = -1;
			mSessionState = CONNECTION_STATE_NONE;
		}
	}

	/**
	 * Starts an AV channel with the device's view account and password, unless it is started. It
	 * waits for the session; the result goes to receiveChannelInfo.
	 */
	public void start(int avChannel, String viewAccount, String viewPasswd) {
		AVChannel ch;
		synchronized (mAVChannels) {
			if (getAVChannel(avChannel) != null)
				return;
			ch = new AVChannel(avChannel, viewAccount, viewPasswd);
			mAVChannels.add(ch);
		}
		ch.start();
	}

	public void stop(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null) {
			mAVChannels.remove(ch);
			ch.stop();
		}
	}

	/** Queues an IO control request on a started channel; it is sent once the channel is up. */
	public void sendIOCtrl(int avChannel, int type, byte[] data) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mIOCtrlQueue.add(new IOCtrl(type, data));
		else
			Glog.I(TAG, "sendIOCtrl " + type + ": channel " + avChannel + " not started");
	}

	/**
	 * Receives the channel's video: with runSoft each frame is decoded and goes to receiveFrameData,
	 * otherwise the frame itself goes to receiveFrameDataForMediaCodec. With sendIOCtrl the device is
	 * asked to start sending it (playback channels send without being asked).
	 */
	public void startShow(int avChannel, boolean sendIOCtrl, boolean runSoft, boolean dropFrame) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch == null) {
			Glog.I(TAG, "startShow: channel " + avChannel + " not started");
			return;
		}
		if (sendIOCtrl)
			sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel));
		mShowChannel = avChannel;
		ch.mMedia.startShow(runSoft);
	}

	public void startShowWithoutIOCtrl(int avChannel, boolean runSoft, boolean dropFrame) {
		startShow(avChannel, false, runSoft, dropFrame);
	}

	public void stopShow(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null) {
			ch.mMedia.stopShow();
			sendIOCtrl(avChannel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel));
		}
	}

	public Bitmap getLastBitmap(int avChannel) {
		return mLastBitmaps.get(avChannel);
	}

	/** The codec of the channel's video (AVFrame.MEDIA_CODEC_*), 0 before its first frame. */
	public int getVideoCodecId(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		return ch != null ? ch.mMedia.videoCodecId : 0;
	}

	public void SetCameraListener(CameraListener listener) {
		mCameraListener = listener;
	}

	/**
	 * Writes the channel's picture as PNG at path, then tells the CameraListener: the picture shown
	 * now if the channel is shown in software, else its next picture.
	 */
	public void setSnapshot(Context context, int avChannel, String path) {
		AVChannel ch = getAVChannel(avChannel);
		Bitmap shown = mLastBitmaps.get(avChannel);
		if (ch == null)
			Glog.I(TAG, "setSnapshot: channel " + avChannel + " not started");
		else if (ch.mMedia.isShowingSoft() && shown != null)
			ch.mMedia.saveSnapshot(shown, path);
		else
			ch.mMedia.snapshots.add(path);
	}

	/**
	 * Records the shown channel's video, with withAudio also the sound received on it, into an MP4
	 * file until stopRecording; false if it can't start.
	 */
	public boolean startRecording(String mp4Path, boolean withAudio) {
		synchronized (this) {
			if (mRecorder != null || getAVChannel(mShowChannel) == null)
				return false;
			try {
				mRecorder = new Mp4Recorder(mp4Path, withAudio);
				mRecordChannel = mShowChannel;
				return true;
			} catch (IOException e) {
				Glog.I(TAG, "startRecording " + mp4Path + " failed: " + e);
				return false;
			}
		}
	}

	public void stopRecording() {
		Mp4Recorder recorder;
		synchronized (this) {
			recorder = mRecorder;
			mRecorder = null;
		}
		if (recorder != null) {
			try {
				recorder.close();
			} catch (IOException e) {
				Glog.I(TAG, "stopRecording failed: " + e);
			}
		}
	}

	/** The recording's thumbnail: its channel's picture, beside it as .png. */
	public void setThumbnailPath(String mp4Path, Context context) {
		int dot = mp4Path.lastIndexOf('.');
		setSnapshot(context, mRecordChannel, (dot > 0 ? mp4Path.substring(0, dot) : mp4Path) + ".png");
	}

	/** Receives the channel's sound, played when play is set; the start's result goes to retStartListen. */
	public void startListening(int avChannel, boolean play) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mMedia.startListening(play);
		else
			notifyStartListen(avChannel, false);
	}

	public void stopListening(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mMedia.stopListening();
	}

	/** Sends the microphone's sound to the channel; the start's result goes to retStartChannel. */
	public void startSpeaking(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mMedia.startSpeaking();
		else
			notifyStartChannel(avChannel, AVAPIs.AV_ER_INVALID_INDEX);
	}

	public void stopSpeaking(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mMedia.stopSpeaking();
	}

	/** The codec the channel's talk-back is sent in. */
	public int getAudioInputCodecId(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		return ch != null ? ch.mMedia.audioInputCodecId : AVFrame.MEDIA_CODEC_AUDIO_PCM;
	}

	public void setAudioInputCodecId(int avChannel, int codecId) {
		AVChannel ch = getAVChannel(avChannel);
		if (ch != null)
			ch.mMedia.audioInputCodecId = codecId;
	}

	/** The codec of the sound the channel receives, 0 before its first frame. */
	public int getAudioOutputCodecId(int avChannel) {
		AVChannel ch = getAVChannel(avChannel);
		return ch != null ? ch.mMedia.audioOutputCodecId : 0;
	}

	/** Whether the AV library resends lost packets on the channel started last. */
	public int getbResend() {
		return mResend;
	}

	/** Hears each video frame's timestamp (ms). */
	public void setOnPlayTimestampListener(OnPlayTimestampListener listener) {
		mTimestampListener = listener;
	}

	/** Counts the frames of receiveFrameInfo from 0 again. */
	public void resetEventCount() {
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels) {
				ch.mMedia.frameCount = 0;
				ch.mMedia.incompleteFrameCount = 0;
			}
		}
	}

	/** A received video frame, before it is decoded: to the recording and the timestamp listener. */
	void onVideoFrame(int avChannel, byte[] frame, int length, boolean isIFrame, long timestampMs) {
		Mp4Recorder recorder = mRecorder;
		if (recorder != null && avChannel == mRecordChannel) {
			try {
				recorder.addFrame(frame, length, isIFrame, timestampMs);
			} catch (IOException e) {
				Glog.I(TAG, "recording failed: " + e);
			}
		}
		OnPlayTimestampListener listener = mTimestampListener;
		if (listener != null)
			listener.onTimestamp(timestampMs);
	}

	/** A received sound frame (PCM): to the recording. */
	void onAudioFrame(int avChannel, byte[] pcm, int length, long timestampMs) {
		Mp4Recorder recorder = mRecorder;
		if (recorder != null && avChannel == mRecordChannel) {
			try {
				recorder.addAudio(pcm, length, timestampMs);
			} catch (IOException e) {
				Glog.I(TAG, "recording failed: " + e);
			}
		}
	}

	void notifyStartListen(int avChannel, boolean ok) {
		for (IRegisterIOTCListener l : mIOTCListeners)
			l.retStartListen(this, avChannel, ok);
	}

	void notifyStartChannel(int avChannel, int result) {
		for (IRegisterIOTCListener l : mIOTCListeners)
			l.retStartChannel(this, avChannel, result);
	}

	protected AVChannel getAVChannel(int avChannel) {
		synchronized (mAVChannels) {
			for (AVChannel ch : mAVChannels)
				if (ch.mChannel == avChannel)
					return ch;
		}
		return null;
	}

	/** An IO control reply from the device; subclasses read it before the listeners get it. */
	protected void onIOCtrlReceived(int avChannel, int type, byte[] data) {
		for (IRegisterIOTCListener l : mIOTCListeners)
			l.receiveIOCtrlData(this, avChannel, type, data);
	}

	protected void notifySessionInfo(int state) {
		for (IRegisterIOTCListener l : mIOTCListeners)
			l.receiveSessionInfo(this, state);
	}

	protected void notifyChannelInfo(int avChannel, int state) {
		for (IRegisterIOTCListener l : mIOTCListeners)
			l.receiveChannelInfo(this, avChannel, state);
	}

	private static int sessionState(int iotcError) {
		switch (iotcError) {
		case IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE:
			return CONNECTION_STATE_UNKNOWN_DEVICE;
		case IOTCAPIs.IOTC_ER_DEVICE_OFFLINE:
			return CONNECTION_STATE_TIMEOUT;
		default:
			return CONNECTION_STATE_CONNECT_FAILED;
		}
	}

	private static int channelState(int avError) {
		switch (avError) {
		case AVAPIs.AV_ER_WRONG_VIEWACCorPWD:
			return CONNECTION_STATE_WRONG_PASSWORD;
		case AVAPIs.AV_ER_TIMEOUT:
			return CONNECTION_STATE_TIMEOUT;
		case AVAPIs.AV_ER_INVALID_SID:
		case AVAPIs.AV_ER_SESSION_CLOSED:
			return CONNECTION_STATE_DISCONNECTED;
		default:
			return CONNECTION_STATE_CONNECT_FAILED;
		}
	}

	/** The device ended the session: reported once, to the session and to the channel. */
	private void onSessionLost(int avChannel) {
		synchronized (this) {
			if (mSessionState != CONNECTION_STATE_CONNECTED)
				return;
			mSessionState = CONNECTION_STATE_DISCONNECTED;
		}
		notifySessionInfo(CONNECTION_STATE_DISCONNECTED);
		notifyChannelInfo(avChannel, CONNECTION_STATE_DISCONNECTED);
	}

	private class ThreadConnectDev extends Thread {
		volatile boolean mRunning = true;

		ThreadConnectDev() {
			super("ConnectDev");
		}

		@Override
		public void run() {
			notifySessionInfo(CONNECTION_STATE_CONNECTING);
			int sid = IOTCAPIs.IOTC_Connect_ByUID(mDevUID);
			int state;
			synchronized (Camera.this) {
				if (!mRunning) {
					if (sid >= 0)
						IOTCAPIs.IOTC_Session_Close(sid);
					return;
				}
				state = sid >= 0 ? CONNECTION_STATE_CONNECTED : sessionState(sid);
				if (sid >= 0)
					mSID = sid;
				else
					mThreadConnectDev = null; // a later connect() tries again
				mSessionState = state;
				debugSID = sid;
			}
			Glog.I(TAG, "connect " + mDevUID + ": " + sid);
			for (IRegisterIOTCListener l : mIOTCListeners)
				l.debugSessionInfo(Camera.this, sid);
			notifySessionInfo(state);
		}
	}

	protected static class IOCtrl {
		final int type;
		final byte[] data;

		IOCtrl(int type, byte[] data) {
			this.type = type;
			this.data = data != null ? data : new byte[0];
		}
	}

	/** One AV channel of the session: its index, state and threads. */
	protected class AVChannel {
		public final int mChannel;
		public final String mViewAcc;
		public final String mViewPwd;
		/** the AV library's index of this channel; -1 until it is started */
		public volatile int mAvIndex = -1;
		public volatile boolean mRunning = true;
		final LinkedBlockingQueue<IOCtrl> mIOCtrlQueue = new LinkedBlockingQueue<IOCtrl>();
		final ChannelMedia mMedia = new ChannelMedia(Camera.this, this);
		private final List<Thread> mThreads = new CopyOnWriteArrayList<Thread>();

		AVChannel(int channel, String viewAcc, String viewPwd) {
			mChannel = channel;
			mViewAcc = viewAcc;
			mViewPwd = viewPwd;
		}

		void start() {
			startThread(new ThreadStartDev(), "StartDev");
		}

		protected void startThread(Runnable r, String name) {
			Thread t = new Thread(r, name + "-" + mChannel);
			mThreads.add(t);
			t.start();
		}

		/** Ends the channel's threads and stops it in the AV library. */
		public synchronized void stop() {
			mRunning = false;
			// media threads are in mThreads too and end on mRunning
			for (Thread t : mThreads)
				t.interrupt();
			if (mAvIndex >= 0)
				AVAPIs.avClientStop(mAvIndex);
			mAvIndex = -1;
		}

		private class ThreadStartDev implements Runnable {
			@Override
			public void run() {
				notifyChannelInfo(mChannel, CONNECTION_STATE_CONNECTING);
				// waits for the session
				while (mRunning && mSID < 0) {
					int state = mSessionState;
					if (state > CONNECTION_STATE_CONNECTED) {
						mAVChannels.remove(AVChannel.this);
						notifyChannelInfo(mChannel, state);
						return;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!mRunning)
					return;
				int[] resend = new int[1];
				int avIndex = AVAPIs.avClientStart2(mSID, mViewAcc, mViewPwd, START_TIMEOUT_SEC, new int[1], mChannel, resend);
				mResend = resend[0];
				Glog.I(TAG, "start channel " + mChannel + ": " + avIndex);
				synchronized (AVChannel.this) {
					if (!mRunning) {
						if (avIndex >= 0)
							AVAPIs.avClientStop(avIndex);
						return;
					}
					if (avIndex >= 0)
						mAvIndex = avIndex;
				}
				debugavIndex = avIndex;
				for (IRegisterIOTCListener l : mIOTCListeners)
					l.debugChannelInfo(Camera.this, mChannel, avIndex);
				if (avIndex < 0) {
					mAVChannels.remove(AVChannel.this);
					notifyChannelInfo(mChannel, channelState(avIndex));
					return;
				}
				startThread(new ThreadSendIOCtrl(), "SendIOCtrl");
				startThread(new ThreadRecvIOCtrl(), "RecvIOCtrl");
				notifyChannelInfo(mChannel, CONNECTION_STATE_CONNECTED);
			}
		}

		private class ThreadSendIOCtrl implements Runnable {
			@Override
			public void run() {
				while (mRunning) {
					IOCtrl io;
					try {
						io = mIOCtrlQueue.poll(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						return;
					}
					if (io == null || !mRunning)
						continue;
					int ret = AVAPIs.avSendIOCtrl(mAvIndex, io.type, io.data, io.data.length);
					debugavIOType = io.type;
					debugavIOret = ret;
					for (IRegisterIOTCListener l : mIOTCListeners)
						l.debugIOCtrlData(Camera.this, mAvIndex, io.type, ret, io.data);
				}
			}
		}

		private class ThreadRecvIOCtrl implements Runnable {
			@Override
			public void run() {
				byte[] buf = new byte[IOCTRL_BUF_SIZE];
				int[] type = new int[1];
				while (mRunning) {
					int ret = AVAPIs.avRecvIOCtrl(mAvIndex, type, buf, buf.length, 100);
					if (!mRunning)
						return;
					if (ret >= 0) {
						onIOCtrlReceived(mChannel, type[0], Arrays.copyOf(buf, ret));
					} else if (ret == AVAPIs.AV_ER_SESSION_CLOSED) {
						mRunning = false;
						onSessionLost(mChannel);
					}
				}
			}
		}
	}
}
