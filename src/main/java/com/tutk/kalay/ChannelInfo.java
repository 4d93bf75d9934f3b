/*
 * Holds one channel's row and carries it between screens as a Parcelable. writeToParcel writes the
 * six fields in a fixed order, and CREATOR reads them back in that same order.
 */
package com.tutk.kalay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of a device, as stored in table "channel". MonitorIndex is the channel's place on
 * the monitor pages, or -1 when it is not shown; select marks a shown channel.
 */
public class ChannelInfo implements Parcelable {

	public long DBID;
	public String UID;
	public String ChannelName;
	public int ChannelIndex;
	public int MonitorIndex;
	public boolean select;

	/**
	 * select is not a constructor argument, so it starts false and callers set it afterwards.
	 */
	public ChannelInfo(long dbid, String uid, String name, int channelIndex, int monitorIndex) {
		DBID = dbid;
		UID = uid;
		ChannelName = name;
		ChannelIndex = channelIndex;
		MonitorIndex = monitorIndex;
	}

	public String getUID() {
		return UID;
	}

	public String getChannelName() {
		return ChannelName;
	}

	public void setChannelName(String name) {
		ChannelName = name;
	}

	public int getChannelIndex() {
		return ChannelIndex;
	}

	public int getMonitorIndex() {
		return MonitorIndex;
	}

	public void setMonitorIndex(int monitorIndex) {
		MonitorIndex = monitorIndex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(DBID);
		dest.writeString(UID);
		dest.writeString(ChannelName);
		dest.writeInt(ChannelIndex);
		dest.writeInt(MonitorIndex);
		// select is written as an int, 1 or 0, and read back by comparing it with 1.
		dest.writeInt(select ? 1 : 0);
	}

	public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
		@Override
		public ChannelInfo createFromParcel(Parcel in) {
			// Java evaluates constructor arguments left to right, so these reads match the write
			// order; reordering either side would swap fields such as ChannelIndex and
			// MonitorIndex.
			ChannelInfo info = new ChannelInfo(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readInt());
			info.select = in.readInt() == 1;
			return info;
		}

		@Override
		public ChannelInfo[] newArray(int size) {
			return new ChannelInfo[size];
		}
	};
}
