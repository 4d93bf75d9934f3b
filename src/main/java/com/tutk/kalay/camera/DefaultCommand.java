package com.tutk.kalay.camera;

import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * Payloads of the playback requests the app sends with Camera.sendIOCtrl (layouts in
 * AVIOCTRLDEFs).
 */
public class DefaultCommand {
	/** IOTYPE_USER_IPCAM_GET_RECORD_REQ: ch@0, STimeDay@4 */
	public static class SMsgAVIoctrlGetRecordReq {
		public static byte[] parseContent(int channel, byte[] eventTime) {
			return AVIOCTRLDEFs.payload(12).putInt(channel).put(eventTime, 0, 8).array();
		}
	}

	/** IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ: ch@0, STimeDay@4, progress in seconds@12 */
	public static class SMsgAVIoctrlSetRecordProgessReq {
		public static byte[] parseContent(int channel, byte[] eventTime, int progress) {
			return AVIOCTRLDEFs.payload(16).putInt(channel).put(eventTime, 0, 8).putInt(progress).array();
		}
	}
}
