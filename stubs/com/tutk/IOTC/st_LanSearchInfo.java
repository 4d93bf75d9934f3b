// Stand-in for the vendor's native P2P library's LAN search result.
package com.tutk.IOTC;

/**
 * Stand-in for the P2P library's LAN search result (IOTCAPIs.IOTC_Lan_Search): a device's UID and
 * IP as NUL-padded bytes, and its port.
 */
public class st_LanSearchInfo {
	public byte[] UID;
	public byte[] IP;
	public int port;

	public st_LanSearchInfo(byte[] uid, byte[] ip, int port) {
		this.UID = uid;
		this.IP = ip;
		this.port = port;
	}
}
