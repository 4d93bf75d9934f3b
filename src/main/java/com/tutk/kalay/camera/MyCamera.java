package com.tutk.kalay.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.kalay.CameraAllChannel;
import com.tutk.kalay.ChannelInfo;
import com.tutk.kalay.InitCamActivity;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;

/**
 * The app's camera: a Camera with the device's name, UID and view account, the IO control
 * requests the screens send, and the shared channel lists it keeps up to date from the replies.
 */
public class MyCamera extends Camera {
	/** listen/talk mode last used in live view: 0 none, 1 listen, 2 talk */
	public int LastAudioMode;
	/** set while live view shows this camera, on channel mInLiveChannel */
	public boolean bIsInLive;
	public int mInLiveChannel = -1;
	public String mUID;
	public IState iState;
	public boolean mEnableDither;

	private final String mName;
	private final String mAccount;
	private String mPassword;
	private boolean mSDFormatSupported;
	private int mTimeZone;
	/** channel names the device reported, by channel */
	private final Map<Integer, String> mChannelNames = new HashMap<Integer, String>();

	public MyCamera(String name, String uid, String account, String password) {
		mName = name;
		mUID = uid;
		mDevUID = uid;
		mAccount = account;
		mPassword = password;
	}

	public static void init(Context context) {
		IOTCAPIs.IOTC_Initialize2(0);
		AVAPIs.avInitialize(32);
	}

	public static void uninit() {
		AVAPIs.avDeInitialize();
		IOTCAPIs.IOTC_DeInitialize();
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/** Whether the device said it can format its SD card (device info reply). */
	public boolean getSDCardFormatSupported(int channel) {
		return mSDFormatSupported;
	}

	public int getTimeZone(int channel) {
		return mTimeZone;
	}

	private void sendChannelReq(int type, int channel) {
		sendIOCtrl(0, type, payload(8).putInt(channel).array());
	}

	public void commandGetSupportStremReq() {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, new byte[8]);
	}

	public void commandGetChannelNameReq() {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ, new byte[8]);
	}

	public void commandGetDeviceInfo() {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_DEVINFO_REQ, new byte[8]);
	}

	public void commandSetPasswordWithOld(String oldPassword, String newPassword) {
		ByteBuffer buf = payload(64);
		putString(buf, oldPassword.getBytes(StandardCharsets.UTF_8), 32);
		putString(buf, newPassword.getBytes(StandardCharsets.UTF_8), 32);
		sendIOCtrl(0, IOTYPE_USER_IPCAM_SETPASSWORD_REQ, buf.array());
	}

	public void commandGetMotionDetect() {
		sendChannelReq(IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, 0);
	}

	public void commandSetMotionDetectReq(int channel, int sensitivity) {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, payload(8).putInt(channel).putInt(sensitivity).array());
	}

	public void commandGetRecordMode() {
		sendChannelReq(IOTYPE_USER_IPCAM_GETRECORD_REQ, 0);
	}

	public void commandSetRecordReq(int channel, int mode) {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_SETRECORD_REQ, payload(8).putInt(channel).putInt(mode).array());
	}

	public void commandGetQVGAWithChannel(int channel) {
		sendChannelReq(IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, channel);
	}

	public void commandSetStreamReq(int channel, byte quality) {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, payload(8).putInt(channel).put(quality).array());
	}

	public void commandGetAudioOutFormatWithChannel(int channel) {
		sendChannelReq(IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, channel);
	}

	public void commandListWifiApReq() {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_LISTWIFIAP_REQ, new byte[8]);
	}

	public void commandSetWifiReq(byte[] ssid, byte[] password, byte mode, byte enctype) {
		ByteBuffer buf = payload(68);
		putString(buf, ssid, 32);
		putString(buf, password, 32);
		sendIOCtrl(0, IOTYPE_USER_IPCAM_SETWIFI_REQ, buf.put(mode).put(enctype).array());
	}

	public void commandRecordPlayControl(int channel, int command, int param, byte[] eventTime) {
		sendIOCtrl(0, IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL,
				payload(24).putInt(channel).putInt(command).putInt(param).put(eventTime, 0, 8).array());
	}

	/**
	 * Fills the shared channel list from the channel list and name replies before the listeners get
	 * them, and puts the names on it once more just before the main thread handles them.
	 */
	@Override
	protected void onIOCtrlReceived(int avChannel, int type, byte[] data) {
		switch (type) {
		case IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP:
			if (data.length >= 4)
				fillChannelList(data);
			break;
		case IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP:
			if (data.length >= 4) {
				fillChannelNames(data);
				// again on the main thread, ahead of the listeners' messages: a screen may have
				// reloaded the list from its table (with the old names) since
				new Handler(Looper.getMainLooper()).post(() -> fillChannelNames(data));
			}
			break;
		case IOTYPE_USER_IPCAM_DEVINFO_RESP:
			if (data.length >= 52)
				mSDFormatSupported = (data[48] & 1) != 0;
			break;
		case IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP:
			if (data.length >= 4)
				mTimeZone = Packet.byteArrayToInt_Little(data, 0);
			break;
		}
		super.onIOCtrlReceived(avChannel, type, data);
	}

	private ArrayList<ChannelInfo> channelList() {
		for (CameraAllChannel all : InitCamActivity.AllChannelArrayList)
			if (all.devUid.equals(mUID))
				return all.mChannelInfoList;
		return null;
	}

	/**
	 * The device's channels in its order. A channel already listed keeps its entry (name, monitor
	 * index, selection); a new one gets the name the device reported, or "CH n".
	 */
	private void fillChannelList(byte[] data) {
		synchronized (InitCamActivity.AllChannelArrayList) {
			ArrayList<ChannelInfo> list = channelList();
			if (list == null)
				return;
			ArrayList<ChannelInfo> old = new ArrayList<ChannelInfo>(list);
			list.clear();
			int count = Packet.byteArrayToInt_Little(data, 0);
			for (int i = 0; i < count && 4 + 4 * i < data.length; i++) {
				int index = data[4 + 4 * i] & 0xFF;
				ChannelInfo info = null;
				for (ChannelInfo o : old)
					if (o.ChannelIndex == index)
						info = o;
				if (info == null) {
					String name = mChannelNames.get(index);
					info = new ChannelInfo(-1, mUID, name != null ? name : "CH" + (index + 1), index, -1);
				}
				list.add(info);
			}
		}
	}

	private void fillChannelNames(byte[] data) {
		int count = Packet.byteArrayToInt_Little(data, 0);
		synchronized (InitCamActivity.AllChannelArrayList) {
			ArrayList<ChannelInfo> list = channelList();
			for (int i = 0; i < count && 4 + 28 * (i + 1) <= data.length; i++) {
				int index = Packet.byteArrayToInt_Little(data, 4 + 28 * i);
				String name = getString(data, 8 + 28 * i, 24);
				mChannelNames.put(index, name);
				if (list != null)
					for (ChannelInfo info : list)
						if (info.ChannelIndex == index)
							info.setChannelName(name);
			}
		}
	}
}
