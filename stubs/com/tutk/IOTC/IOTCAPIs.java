// Stand-in for the vendor's native P2P library (its Java face), talking to the simulated devices of SimDevice.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Java face of the vendor's native P2P library (sessions to a device by UID, LAN
 * search), which can't be had. It runs in-process: a session is opened to one of the simulated
 * devices of SimDevice, and the device answers from its own state. Only the members the app calls.
 */
public class IOTCAPIs {
	public static final int IOTC_ER_NoERROR = 0;
	/** no device has this UID */
	public static final int IOTC_ER_UNKNOWN_DEVICE = -1;
	/** the device exists but is not online */
	public static final int IOTC_ER_DEVICE_OFFLINE = -2;
	public static final int IOTC_ER_INVALID_SID = -3;

	/** time a connect takes on this link */
	static final int CONNECT_DELAY_MS = 50;

	private static final Map<Integer, SimDevice.Session> sessions = new HashMap<Integer, SimDevice.Session>();
	private static int nextSid = 0;
	private static int aliveTimeoutSec = 60;
	private static int autoWakeUp = 0;

	public static synchronized int IOTC_Initialize2(int udpPort) {
		return IOTC_ER_NoERROR;
	}

	/** Closes every open session. */
	public static int IOTC_DeInitialize() {
		for (SimDevice.Session s : openSessions())
			IOTC_Session_Close(s.sid);
		return IOTC_ER_NoERROR;
	}

	/** Seconds without traffic after which a session counts as lost. */
	public static synchronized void IOTC_Setup_Session_Alive_Timeout(int seconds) {
		aliveTimeoutSec = seconds;
	}

	/** 1 lets a sleeping device be woken by a connect. */
	public static synchronized void IOTC_WakeUp_Setup_Auto_WakeUp(int enable) {
		autoWakeUp = enable;
	}

	/** This phone's NAT type; the stand-in runs on loopback, which has none (0). */
	public static int IOTC_Get_Nat_Type() {
		return 0;
	}

	/** Opens a session to the device with this UID: a session id >= 0, or an IOTC_ER_* code. */
	public static int IOTC_Connect_ByUID(String uid) {
		try {
			Thread.sleep(CONNECT_DELAY_MS);
		} catch (InterruptedException e) {
			return IOTC_ER_DEVICE_OFFLINE;
		}
		SimDevice device = SimDevice.find(uid);
		if (device == null)
			return IOTC_ER_UNKNOWN_DEVICE;
		if (!device.isOnline())
			return IOTC_ER_DEVICE_OFFLINE;
		synchronized (IOTCAPIs.class) {
			SimDevice.Session s = device.openSession(nextSid++);
			sessions.put(s.sid, s);
			return s.sid;
		}
	}

	public static int IOTC_Session_Close(int sid) {
		SimDevice.Session s;
		synchronized (IOTCAPIs.class) {
			s = sessions.remove(sid);
		}
		if (s == null)
			return IOTC_ER_INVALID_SID;
		s.close();
		return IOTC_ER_NoERROR;
	}

	/** Fills info with the session's mode and the device's NAT type. */
	public static int IOTC_Session_Check(int sid, St_SInfo info) {
		SimDevice.Session s = session(sid);
		if (s == null)
			return IOTC_ER_INVALID_SID;
		info.Mode = (byte) (s.device.lan ? 2 : 0);
		info.NatType = (byte) s.device.natType;
		return IOTC_ER_NoERROR;
	}

	/** The online devices on this LAN, with their loopback addresses. */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] count, int timeoutMs) {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (SimDevice d : SimDevice.all()) {
			if (d.lan && d.isOnline())
				found.add(new st_LanSearchInfo(d.uid.getBytes(StandardCharsets.US_ASCII),
						SimDevice.LOOPBACK.getBytes(StandardCharsets.US_ASCII), d.port));
		}
		count[0] = found.size();
		return found.toArray(new st_LanSearchInfo[0]);
	}

	/** The open session with this id, or null. */
	static synchronized SimDevice.Session session(int sid) {
		SimDevice.Session s = sessions.get(sid);
		return s != null && !s.closed ? s : null;
	}

	static synchronized List<SimDevice.Session> openSessions() {
		return new ArrayList<SimDevice.Session>(sessions.values());
	}
}
