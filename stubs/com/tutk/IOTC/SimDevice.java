// Stand-in for the cameras and DVRs themselves: simulated devices behind IOTCAPIs and AVAPIs.
package com.tutk.IOTC;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;

/**
 * Stand-in for the camera or DVR at the other end of the P2P link, reached through the stand-ins
 * IOTCAPIs (sessions) and AVAPIs (AV channels). The devices come from sim_devices.properties beside
 * this file; a test may add its own with add(). Each device keeps its own state (view password,
 * channel names, motion sensitivity, record mode, stream quality, Wi-Fi, files) and answers each
 * IO control request from it on its own worker thread, in handleIOCtrl.
 */
public class SimDevice {
	static final String TAG = "SimDevice";
	static final String LOOPBACK = "127.0.0.1";
	/** time the device takes to answer a request */
	static final int REPLY_DELAY_MS = 20;
	/** largest frame of a file download */
	static final int DOWNLOAD_FRAME_SIZE = 60000;

	private static final Map<String, SimDevice> devices = new LinkedHashMap<String, SimDevice>();
	private static boolean loaded;

	public final String uid;
	public String account = "admin";
	public String password = "888888";
	public String model = "";
	public String vendor = "";
	/** found by LAN search */
	public boolean lan;
	public int port;
	public int natType;
	public int version = 1;
	/** 0 the SD card is ready, -1 it is not formatted */
	public int sdState;
	public boolean sdFormatSupported = true;
	/** the audio codec the device sends, and its sample rate code */
	public int audioCodec = AVFrame.MEDIA_CODEC_AUDIO_PCM;
	public int audioSampleRate;
	public final List<Channel> channels = new ArrayList<Channel>();
	/** the networks the device sees; the one with status 1 is in use */
	public final List<SWifiAp> wifi = new ArrayList<SWifiAp>();
	public String wifiPassword = "";
	public final List<Event> events = new ArrayList<Event>();
	/** files that can be downloaded, by path */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	private volatile boolean online = true;
	private final List<Session> sessions = new ArrayList<Session>();
	private final ExecutorService worker;

	/** A device channel and its settings. */
	public static class Channel {
		public final int index;
		public String name;
		/** 0 motion detection off, else 1..100 */
		public int sensitivity = 50;
		/** 0 off, 1 full time, 2 on alarm */
		public int recordMode = 1;
		public int quality = 1;

		public Channel(int index, String name) {
			this.index = index;
			this.name = name;
		}
	}

	/** A recorded event: channel, type, start time (UTC) and length in seconds. */
	public static class Event {
		public final int channel;
		public final int type;
		public final STimeDay time;
		public final int seconds;

		public Event(int channel, int type, STimeDay time, int seconds) {
			this.channel = channel;
			this.type = type;
			this.time = time;
			this.seconds = seconds;
		}
	}

	/** A media frame on its way to the client: data, 16-byte frame info and sequence number. */
	public static class Frame {
		public final byte[] data;
		public final byte[] info;
		public final int seq;

		public Frame(byte[] data, byte[] info, int seq) {
			this.data = data;
			this.info = info;
			this.seq = seq;
		}
	}

	static class IOMsg {
		final int type;
		final byte[] data;

		IOMsg(int type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	/** A P2P session of a client with this device. */
	public class Session {
		public final int sid;
		public final SimDevice device = SimDevice.this;
		final Map<Integer, Link> links = new HashMap<Integer, Link>();
		/** channels the device opened for this session beyond its own (downloads, playback) */
		final List<Integer> opened = new ArrayList<Integer>();
		volatile boolean closed;
		int downloadChannel = -1;
		String downloadPath;
		byte[] downloadFile;

		Session(int sid) {
			this.sid = sid;
		}

		synchronized Link openLink(int avIndex, int channel) {
			Link link = new Link(avIndex, this, channel);
			links.put(channel, link);
			return link;
		}

		/** The started link on this channel, or null. */
		public synchronized Link link(int channel) {
			Link link = links.get(channel);
			return link != null && !link.closed ? link : null;
		}

		/** Opens a channel number of its own for this session, after the device's channels. */
		public synchronized int openChannel() {
			int ch = channels.size();
			while (opened.contains(ch))
				ch++;
			opened.add(ch);
			return ch;
		}

		void close() {
			closed = true;
			synchronized (this) {
				for (Link link : links.values())
					link.close();
			}
			synchronized (SimDevice.this) {
				sessions.remove(this);
			}
		}
	}

	/** The device side of one started AV channel (one avIndex) of a session. */
	public class Link {
		public final int avIndex;
		public final Session session;
		public final int channel;
		public final LinkedBlockingQueue<Frame> video = new LinkedBlockingQueue<Frame>();
		public final LinkedBlockingQueue<Frame> audio = new LinkedBlockingQueue<Frame>();
		final LinkedBlockingQueue<IOMsg> io = new LinkedBlockingQueue<IOMsg>();
		public volatile boolean closed;

		Link(int avIndex, Session session, int channel) {
			this.avIndex = avIndex;
			this.session = session;
			this.channel = channel;
		}

		/** Sends an IO control message to the client. */
		public void reply(int type, byte[] data) {
			if (!closed)
				io.add(new IOMsg(type, data));
		}

		void close() {
			closed = true;
		}
	}

	public SimDevice(String uid, String... channelNames) {
		this.uid = uid;
		for (String name : channelNames)
			channels.add(new Channel(channels.size(), name.trim()));
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "SimDevice-" + uid);
			t.setDaemon(true);
			return t;
		});
	}

	/** Adds a device (replacing one with the same UID). */
	public static synchronized void add(SimDevice device) {
		load();
		devices.put(device.uid.toUpperCase(Locale.US), device);
	}

	public static synchronized SimDevice find(String uid) {
		load();
		return uid == null ? null : devices.get(uid.trim().toUpperCase(Locale.US));
	}

	static synchronized List<SimDevice> all() {
		load();
		return new ArrayList<SimDevice>(devices.values());
	}

	public boolean isOnline() {
		return online;
	}

	/** Switching a device off ends its sessions. */
	public void setOnline(boolean on) {
		online = on;
		if (!on) {
			List<Session> open;
			synchronized (this) {
				open = new ArrayList<Session>(sessions);
			}
			for (Session s : open)
				s.close();
		}
	}

	synchronized Session openSession(int sid) {
		Session s = new Session(sid);
		sessions.add(s);
		return s;
	}

	/** Whether a client may start this channel: 0, or an AVAPIs error code. */
	synchronized int checkStart(Session s, String account, String password, int channel) {
		if (!this.account.equals(account) || !this.password.equals(password))
			return AVAPIs.AV_ER_WRONG_VIEWACCorPWD;
		if (channel < 0 || (channel >= channels.size() && !s.opened.contains(channel)))
			return AVAPIs.AV_ER_NO_SUCH_CHANNEL;
		return 0;
	}

	/** A request from the client; the device answers it on its worker thread. */
	void request(final Link link, final int type, final byte[] data) {
		worker.execute(() -> {
			try {
				Thread.sleep(REPLY_DELAY_MS);
				handleIOCtrl(link, type, data);
			} catch (InterruptedException | RuntimeException e) {
				Log.w(TAG, uid + " request " + type + " failed: " + e);
			}
		});
	}

	public synchronized Channel channel(int index) {
		return index >= 0 && index < channels.size() ? channels.get(index) : null;
	}

	/** Answers one IO control request from the device's state. Requests too short read as zeros. */
	protected synchronized void handleIOCtrl(Link link, int type, byte[] request) {
		byte[] d = Arrays.copyOf(request, Math.max(request.length, 80));
		ByteBuffer in = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		Channel c = channel(in.getInt(0));
		switch (type) {
		case IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ: {
			ByteBuffer b = payload(4 + 4 * channels.size()).putInt(channels.size());
			for (Channel ch : channels)
				b.put((byte) ch.index).put(new byte[3]);
			link.reply(type + 1, b.array());
			break;
		}
		case IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ: {
			ByteBuffer b = payload(4 + 28 * channels.size()).putInt(channels.size());
			for (Channel ch : channels) {
				b.putInt(ch.index);
				putString(b, ch.name.getBytes(StandardCharsets.UTF_8), 24);
			}
			link.reply(type + 1, b.array());
			break;
		}
		case IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_REQ:
			if (c != null)
				c.name = getString(d, 4, 24);
			link.reply(type + 1, result(c != null));
			break;
		case IOTYPE_USER_IPCAM_DEVINFO_REQ: {
			ByteBuffer b = payload(52);
			putString(b, model.getBytes(StandardCharsets.UTF_8), 16);
			putString(b, vendor.getBytes(StandardCharsets.UTF_8), 16);
			b.putInt(0x7F000001).putInt(version).putInt(sdState).putInt(port).putInt(sdFormatSupported ? 1 : 0);
			link.reply(type + 1, b.array());
			break;
		}
		case IOTYPE_USER_IPCAM_SETPASSWORD_REQ: {
			boolean ok = getString(d, 0, 32).equals(password);
			if (ok)
				password = getString(d, 32, 32);
			link.reply(type + 1, result(ok));
			break;
		}
		case IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ:
			if (c != null)
				link.reply(type + 1, payload(8).putInt(c.index).putInt(c.sensitivity).array());
			break;
		case IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ: {
			int sens = in.getInt(4);
			boolean ok = c != null && sens >= 0 && sens <= 100;
			if (ok)
				c.sensitivity = sens;
			link.reply(type + 1, result(ok));
			break;
		}
		case IOTYPE_USER_IPCAM_GETRECORD_REQ:
			if (c != null)
				link.reply(type + 1, payload(8).putInt(c.index).putInt(c.recordMode).array());
			break;
		case IOTYPE_USER_IPCAM_SETRECORD_REQ: {
			int mode = in.getInt(4);
			boolean ok = c != null && mode >= 0 && mode <= 2;
			if (ok)
				c.recordMode = mode;
			link.reply(type + 1, result(ok));
			break;
		}
		case IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ:
			if (c != null)
				link.reply(type + 1, payload(8).putInt(c.index).put((byte) c.quality).array());
			break;
		case IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ:
			if (c != null)
				c.quality = d[4];
			link.reply(type + 1, result(c != null));
			break;
		case IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ:
			if (c != null)
				link.reply(type + 1, payload(12).putInt(c.index).putInt(audioCodec).put((byte) audioSampleRate).array());
			break;
		case IOTYPE_USER_IPCAM_LISTWIFIAP_REQ: {
			ByteBuffer b = payload(4 + SWifiAp.getTotalSize() * wifi.size()).putInt(wifi.size());
			for (SWifiAp ap : wifi) {
				putString(b, ap.ssid, 32);
				b.put(ap.mode).put(ap.enctype).put(ap.signal).put(ap.status);
			}
			link.reply(type + 1, b.array());
			break;
		}
		case IOTYPE_USER_IPCAM_SETWIFI_REQ: {
			String ssid = getString(d, 0, 32);
			SWifiAp chosen = null;
			for (SWifiAp ap : wifi)
				if (getString(ap.ssid, 0, 32).equals(ssid))
					chosen = ap;
			if (chosen != null) {
				for (SWifiAp ap : wifi)
					ap.status = (byte) (ap == chosen ? 1 : 0);
				wifiPassword = getString(d, 32, 32);
			}
			link.reply(type + 1, result(chosen != null));
			break;
		}
		case IOTYPE_USER_IPCAM_DOWNLOAD_FILE_REQ: {
			Session s = link.session;
			String path = getString(d, 4, 72);
			byte[] file = files.get(path);
			if (file != null) {
				if (s.downloadChannel < 0)
					s.downloadChannel = s.openChannel();
				s.downloadPath = path;
				s.downloadFile = file;
			}
			link.reply(type + 1, payload(12).putInt(file != null ? 0 : -1).putInt(file != null ? s.downloadChannel : -1)
					.put(d[76]).array());
			break;
		}
		case IOTYPE_USER_IPCAM_SET_CLIENT_RECV_READY_REQ: {
			Session s = link.session;
			Link target = s.link(in.getInt(0));
			if (target != null && target.channel == s.downloadChannel && s.downloadFile != null) {
				sendFile(target, s.downloadPath, s.downloadFile);
				s.downloadFile = null;
			}
			break;
		}
		case IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ:
			if (sdFormatSupported)
				sdState = 0;
			link.reply(type + 1, result(sdFormatSupported));
			break;
		case IOTYPE_USER_IPCAM_START:
			SimMedia.of(link).video = true;
			break;
		case IOTYPE_USER_IPCAM_STOP:
			SimMedia.of(link).video = false;
			break;
		case IOTYPE_USER_IPCAM_AUDIOSTART:
			SimMedia.of(link).audio = true;
			break;
		case IOTYPE_USER_IPCAM_AUDIOSTOP:
			SimMedia.of(link).audio = false;
			break;
		case IOTYPE_USER_IPCAM_LISTEVENT_REQ: // playback: events and their playback in SimPlayback
		case IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL:
		case IOTYPE_USER_IPCAM_GET_RECORD_REQ:
		case IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ:
			SimPlayback.handle(this, link, type, d);
			break;
		default:
			Log.i(TAG, uid + " ignores IO type " + type);
		}
	}

	private static byte[] result(boolean ok) {
		return payload(8).putInt(ok ? 0 : -1).array();
	}

	/** Sends a file as frames: the first starts with the path[72], info byte 12/13 mark first/last. */
	private static void sendFile(Link link, String path, byte[] file) {
		ByteBuffer all = ByteBuffer.allocate(72 + file.length);
		putString(all, path.getBytes(StandardCharsets.UTF_8), 72);
		all.put(file);
		byte[] bytes = all.array();
		for (int off = 0, seq = 0; off < bytes.length; off += DOWNLOAD_FRAME_SIZE, seq++) {
			byte[] info = new byte[AVFrame.FRAMEINFO_SIZE];
			info[FRAMEINFO_START_FLAG] = (byte) (off == 0 ? 1 : 0);
			info[FRAMEINFO_END_FLAG] = (byte) (off + DOWNLOAD_FRAME_SIZE >= bytes.length ? 1 : 0);
			link.video.add(new Frame(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + DOWNLOAD_FRAME_SIZE)), info, seq));
		}
	}

	/** Loads the devices of sim_devices.properties once. */
	private static void load() {
		if (loaded)
			return;
		loaded = true;
		Properties p = new Properties();
		try (InputStream in = SimDevice.class.getResourceAsStream("sim_devices.properties")) {
			if (in != null)
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "no device settings: " + e);
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (String id : p.getProperty("devices", "").split(",")) {
			id = id.trim();
			if (id.isEmpty())
				continue;
			SimDevice d = new SimDevice(p.getProperty(id + ".uid"), p.getProperty(id + ".channels", "CH1").split(","));
			d.account = p.getProperty(id + ".account", d.account);
			d.password = p.getProperty(id + ".password", d.password);
			d.model = p.getProperty(id + ".model", d.model);
			d.vendor = p.getProperty(id + ".vendor", d.vendor);
			d.lan = Boolean.parseBoolean(p.getProperty(id + ".lan", "false"));
			d.port = Integer.parseInt(p.getProperty(id + ".port", "0"));
			d.sdState = Integer.parseInt(p.getProperty(id + ".sd", "0"));
			for (String w : p.getProperty(id + ".wifi", "").split(",")) {
				String[] f = w.trim().split(":");
				if (f.length == 4)
					d.wifi.add(new SWifiAp(f[0].getBytes(StandardCharsets.UTF_8), Byte.parseByte(f[1]), Byte.parseByte(f[2]),
							Byte.parseByte(f[3]), (byte) (d.wifi.isEmpty() ? 1 : 0)));
			}
			for (String e : p.getProperty(id + ".events", "").split(";")) {
				String[] f = e.trim().split(",");
				if (f.length != 4)
					continue;
				try {
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					cal.setTime(fmt.parse(f[2].trim()));
					STimeDay t = new STimeDay(STimeDay.parseContent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
							cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK) - 1, cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
					d.events.add(new Event(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), t,
							Integer.parseInt(f[3].trim())));
				} catch (ParseException ex) {
					Log.w(TAG, "bad event " + e);
				}
			}
			String filePrefix = id + ".file.";
			for (String key : p.stringPropertyNames())
				if (key.startsWith(filePrefix))
					d.files.put(key.substring(filePrefix.length()), p.getProperty(key).getBytes(StandardCharsets.UTF_8));
			devices.put(d.uid.toUpperCase(Locale.US), d);
		}
	}
}
