package com.tutk.IOTC;

/**
 * Receives the frames of a file that LargeDownloadManager downloads from a device, and the end of
 * each file of a multi download.
 */
public interface LargeDownloadListener {
	void getDownload(byte[] data, int size, boolean isStart, boolean isEnd);

	void getFinish(String requestPath);
}
