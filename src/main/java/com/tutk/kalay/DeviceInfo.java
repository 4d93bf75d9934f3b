package com.tutk.kalay;

import android.graphics.Bitmap;

/**
 * A stored device as the screens share it (InitCamActivity.DeviceList). DBID is its row in table
 * "device"; UUID ties it to its MyCamera; the other persistent fields mirror that row's columns.
 */
public class DeviceInfo {

	public long DBID;
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public String Status;
	public int EventNotification;
	public int ChannelIndex;
	public Bitmap Snapshot;
	public int AudioFormat;
	public int Type;
	public int DebugMode;
	public int NotificationMode;

	public boolean Online = false;
	public boolean ChangePassword = false;
	public boolean ShowTipsForFormatSDCard = true;
	public boolean isGetSnapshot = false;
	public int connect_count = 0;

	public DeviceInfo(long dbid, String uuid, String nickname, String uid, String view_acc, String view_pwd,
			String status, int event_notification, int channel, Bitmap snapshot, int audioformat, int type,
			int debug_mode, int notification_mode) {
		DBID = dbid;
		UUID = uuid;
		NickName = nickname;
		UID = uid;
		View_Account = view_acc;
		View_Password = view_pwd;
		Status = status;
		EventNotification = event_notification;
		ChannelIndex = channel;
		Snapshot = snapshot;
		AudioFormat = audioformat;
		Type = type;
		DebugMode = debug_mode;
		NotificationMode = notification_mode;
	}
}
