package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * IO control types between the app and a device, and the layouts of their payloads. A reply's type
 * is its request's type + 1. Ints are little-endian; strings are NUL-padded to their field size.
 * Layouts (offsets in bytes) are given beside each type; "ch" is the device channel.
 */
public class AVIOCTRLDEFs {
	/** ch@0, mode@4 -> result@0 (0 = done) */
	public static final int IOTYPE_USER_IPCAM_SETRECORD_REQ = 784;
	public static final int IOTYPE_USER_IPCAM_SETRECORD_RESP = 785;
	/** ch@0 -> ch@0, mode@4 (0 off, 1 full time, 2 on alarm) */
	public static final int IOTYPE_USER_IPCAM_GETRECORD_REQ = 786;
	public static final int IOTYPE_USER_IPCAM_GETRECORD_RESP = 787;
	/** ch@0 (-1: every channel) -> ch@0 (as asked), count@4, then SAvEvent records (12 bytes each) from 8 */
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 0x318;
	public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 0x319;
	/** ch@0, command@4, param@8, STimeDay@12 -> command@0, result@4 (START: the playback channel) */
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 794;
	public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP = 795;
	/** ch@0, quality byte@4 -> result@0 */
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 800;
	public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP = 801;
	/** ch@0 -> ch@0, quality byte@4 */
	public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ = 802;
	public static final int IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP = 803;
	/** ch@0, sensitivity@4 (0 = off, 1..100) -> result@0 */
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ = 804;
	public static final int IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP = 805;
	/** ch@0 -> ch@0, sensitivity@4 */
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ = 806;
	public static final int IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP = 807;
	/** (no fields) -> count@0, then 4 bytes a channel from 4: channel index byte, 3 reserved */
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ = 808;
	public static final int IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_RESP = 809;
	/** ch@0 -> ch@0, audio codec@4, sample rate code byte@8 */
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ = 810;
	public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 811;
	/**
	 * (no fields) -> model[16]@0, vendor[16]@16, IP@32 (first octet in the high byte), version@36,
	 * SD state@40 (0 ready, -1 no card), port@44, flags@48 (bit 0: the SD card can be formatted)
	 */
	public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 816;
	public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 817;
	/** old password[32]@0, new password[32]@32 -> result@0 (0 = changed) */
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_REQ = 818;
	public static final int IOTYPE_USER_IPCAM_SETPASSWORD_RESP = 819;
	/** ch@0, STimeDay@4 -> total time in seconds@0, size@4 */
	public static final int IOTYPE_USER_IPCAM_GET_RECORD_REQ = 826;
	public static final int IOTYPE_USER_IPCAM_GET_RECORD_RESP = 827;
	/** ch@0, STimeDay@4, progress in seconds@12 -> status byte@0 (0 = done) */
	public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ = 828;
	public static final int IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_RESP = 829;
	/** (no fields) -> count@0, then SWifiAp records (36 bytes each) from 4 */
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_REQ = 832;
	public static final int IOTYPE_USER_IPCAM_LISTWIFIAP_RESP = 833;
	/** ssid[32]@0, password[32]@32, mode byte@64, enctype byte@65 -> result@0 */
	public static final int IOTYPE_USER_IPCAM_SETWIFI_REQ = 834;
	public static final int IOTYPE_USER_IPCAM_SETWIFI_RESP = 835;
	/** storage@0 (0 = the SD card) -> result@0 (0 = formatted) */
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ = 896;
	public static final int IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP = 897;
	/** ch@0 -> time zone@0, DST mode@4, reserved@8, zone name[256]@12 */
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ = 928;
	public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP = 929;
	/** (no fields) -> count@0, then 28-byte records from 4: ch@+0, name[24]@+4 */
	public static final int IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_REQ = 1456;
	public static final int IOTYPE_USER_IPCAM_GET_CHANNEL_NAME_RESP = 1457;
	/** ch@0, name[24]@4 -> result@0 */
	public static final int IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_REQ = 1458;
	public static final int IOTYPE_USER_IPCAM_SET_CHANNEL_NAME_RESP = 1459;
	/** session index@0: the client is ready for the download frames on that channel; no reply */
	public static final int IOTYPE_USER_IPCAM_SET_CLIENT_RECV_READY_REQ = 0x7F000002;
	/**
	 * ch@0, path[72]@4, purpose byte@76 (0 = download) -> result@0, session index@4 (the channel the
	 * file's frames come on), purpose byte@8. The first frame starts with the path[72].
	 */
	public static final int IOTYPE_USER_IPCAM_DOWNLOAD_FILE_REQ = 0x7F000004;
	public static final int IOTYPE_USER_IPCAM_DOWNLOAD_FILE_RESP = 0x7F000005;

	/** media: the device starts/stops sending the channel's video (ch@0; no reply) */
	public static final int IOTYPE_USER_IPCAM_START = 0x1FF;
	public static final int IOTYPE_USER_IPCAM_STOP = 0x2FF;
	/** media: the device starts/stops sending the channel's sound (ch@0; no reply) */
	public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x3FF;
	public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x4FF;

	/** playback commands (IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL) */
	public static final int AVIOCTRL_RECORD_PLAY_PAUSE = 0;
	public static final int AVIOCTRL_RECORD_PLAY_STOP = 1;
	public static final int AVIOCTRL_RECORD_PLAY_END = 7;
	public static final int AVIOCTRL_RECORD_PLAY_START = 16;

	/** frame info: byte 12 marks a file's first frame, byte 13 its last */
	public static final int FRAMEINFO_START_FLAG = 12;
	public static final int FRAMEINFO_END_FLAG = 13;

	/** A little-endian buffer of the given size, for building payloads. */
	public static ByteBuffer payload(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Copies the bytes of s into a NUL-padded field of the given size. */
	public static void putString(ByteBuffer buf, byte[] s, int size) {
		byte[] field = new byte[size];
		if (s != null)
			System.arraycopy(s, 0, field, 0, Math.min(s.length, size));
		buf.put(field);
	}

	/** Reads a NUL-padded UTF-8 string field. */
	public static String getString(byte[] data, int offset, int size) {
		int end = offset;
		while (end < offset + size && end < data.length && data[end] != 0)
			end++;
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	public static class SMsgAVIoctrlSetChannelNameReq {
		public static byte[] parseContent(int channel, String name) {
			ByteBuffer buf = payload(28).putInt(channel);
			putString(buf, name.getBytes(StandardCharsets.UTF_8), 24);
			return buf.array();
		}
	}

	public static class SMsgAVIoctrlDownloadReq {
		public static byte[] parseContent(int channel, String path, byte purpose) {
			ByteBuffer buf = payload(80).putInt(channel);
			putString(buf, path.getBytes(StandardCharsets.UTF_8), 72);
			return buf.put(purpose).array();
		}
	}

	/** media: the START/STOP/AUDIOSTART/AUDIOSTOP request */
	public static class SMsgAVIoctrlAVStream {
		public static byte[] parseContent(int channel) {
			return payload(8).putInt(channel).array();
		}
	}

	public static class SMsgAVIoctrlSetClientRecvReadyReq {
		public static byte[] parseContent(int sessionIndex) {
			return payload(8).putInt(sessionIndex).array();
		}
	}

	public static class SMsgAVIoctrlListEventReq {
		public static byte[] parseContent(int channel) {
			return payload(8).putInt(channel).array();
		}
	}

	/** A recorded event (IOTYPE_USER_IPCAM_LISTEVENT_RESP): STimeDay@0, ch byte@8, event type byte@9, 2 reserved. */
	public static class SAvEvent {
		public static final int SIZE = 12;
		public final STimeDay time;
		public final int channel;
		public final int type;

		public SAvEvent(byte[] data, int offset) {
			time = new STimeDay(Arrays.copyOfRange(data, offset, offset + 8));
			channel = data[offset + 8] & 0xFF;
			type = data[offset + 9] & 0xFF;
		}
	}

	/** A Wi-Fi network the device sees: ssid[32], mode, enctype, signal (0..100), status (1..4 = in use). */
	public static class SWifiAp {
		public byte[] ssid;
		public byte mode;
		public byte enctype;
		public byte signal;
		public byte status;

		public SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
			this.ssid = ssid;
			this.mode = mode;
			this.enctype = enctype;
			this.signal = signal;
			this.status = status;
		}

		public static int getTotalSize() {
			return 36;
		}
	}

	/** A device time (UTC), 8 bytes: year short@0, month@2, day@3, weekday@4, hour@5, minute@6, second@7. */
	public static class STimeDay {
		public short year;
		public byte month;
		public byte day;
		public byte wday;
		public byte hour;
		public byte minute;
		public byte second;

		public STimeDay(byte[] data) {
			ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			year = buf.getShort();
			month = buf.get();
			day = buf.get();
			wday = buf.get();
			hour = buf.get();
			minute = buf.get();
			second = buf.get();
		}

		public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
			return payload(8).putShort((short) year).put((byte) month).put((byte) day).put((byte) wday).put((byte) hour)
					.put((byte) minute).put((byte) second).array();
		}

		public byte[] toByteArray() {
			return parseContent(year, month, day, wday, hour, minute, second);
		}

		public long getTimeInMillis() {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			cal.clear();
			cal.set(year, month - 1, day, hour, minute, second);
			return cal.getTimeInMillis();
		}

		/** The time in the phone's time zone, fit for a file name: yyyyMMdd_HHmmss. */
		public String getLocalTime2() {
			return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(getTimeInMillis());
		}
	}
}
