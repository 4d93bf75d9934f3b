package com.tutk.IOTC;

import android.graphics.Bitmap;

/**
 * What a Camera reports to the screens. Every call comes from one of the Camera's own threads, so
 * implementers hand the values to a Handler before touching views. Session and channel results
 * are Camera.CONNECTION_STATE_* values; IO control replies carry their IO type.
 */
public interface IRegisterIOTCListener {
	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp, boolean isIFrame);

	void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf,
			boolean isIframe, int codecId);

	void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);

	void retStartChannel(Camera camera, int avChannel, int result);

	void retStartListen(Camera camera, int avChannel, Boolean isSuccess);

	void debugSessionInfo(Camera camera, int sid);

	void debugChannelInfo(Camera camera, int avChannel, int avIndex);

	void debugIOCtrlData(Camera camera, int avIndex, int ioType, int ret, byte[] data);
}
