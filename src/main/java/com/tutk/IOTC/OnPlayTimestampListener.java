package com.tutk.IOTC;

public interface OnPlayTimestampListener {
	/**
	 * 回传录像播放时间戳
	 * 
	 * @param timestampMS
	 *            : 目前播放的影像时间
	 **/

	void onTimestamp(long timestampMS);
}
