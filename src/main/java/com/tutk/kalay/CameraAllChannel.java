package com.tutk.kalay;

import java.util.ArrayList;

/**
 * All channels of one device (InitCamActivity.AllChannelArrayList holds one per device). The
 * list is filled from the device's channel list reply and from table "channel".
 */
public class CameraAllChannel {

	public String devUid;
	public ArrayList<ChannelInfo> mChannelInfoList = new ArrayList<ChannelInfo>();

	public CameraAllChannel(String uid) {
		devUid = uid;
	}
}
