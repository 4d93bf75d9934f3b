// Stand-in for the vendor's native P2P library's session information structure.
package com.tutk.IOTC;

/**
 * Stand-in for the P2P library's session information structure (filled by
 * IOTCAPIs.IOTC_Session_Check). Only the members the app reads.
 */
public class St_SInfo {
	/** how the session runs: 0 peer to peer, 1 relayed, 2 on the LAN */
	public byte Mode;
	/** the device's NAT type */
	public byte NatType;
}
