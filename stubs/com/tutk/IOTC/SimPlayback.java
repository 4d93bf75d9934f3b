// Stand-in for the simulated devices' recorded events and their playback (used by SimDevice).
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.tutk.IOTC.AVIOCTRLDEFs.*;

/**
 * Stand-in for a device's recorded events and their playback (used by SimDevice.handleIOCtrl): the
 * event list, playback control (START opens a playback channel for the session, PAUSE pauses and
 * resumes, STOP ends it, and END is sent when the recording has run out), the record length and
 * seeking. The recording is the event channel's picture from SimMedia, streamed on the playback
 * channel once the client starts it, with timestamps (ms) counted from the event's start time.
 */
class SimPlayback extends Thread {
	/** the playback of each session; one at a time */
	private static final Map<SimDevice.Session, SimPlayback> playbacks = new HashMap<SimDevice.Session, SimPlayback>();
	/** the playback channel the device opened for each session */
	private static final Map<SimDevice.Session, Integer> channels = new HashMap<SimDevice.Session, Integer>();

	final SimDevice.Event event;
	final int channel;
	/** where END is reported: the link the playback was started on */
	final SimDevice.Link control;
	final long startMs, endMs;
	volatile boolean paused, stopped;
	/** a seek to this timestamp waits for the playback thread; -1 none */
	volatile long seekMs = -1;

	private SimPlayback(SimDevice.Event event, int channel, SimDevice.Link control) {
		super("SimPlayback-" + channel);
		setDaemon(true);
		this.event = event;
		this.channel = channel;
		this.control = control;
		this.startMs = event.time.getTimeInMillis();
		this.endMs = startMs + event.seconds * 1000L;
	}

	/** Answers the event list, playback control, record length and seek requests. */
	static synchronized void handle(SimDevice device, SimDevice.Link link, int type, byte[] d) {
		ByteBuffer in = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		SimDevice.Session session = link.session;
		playbacks.keySet().removeIf(s -> s.closed);
		channels.keySet().removeIf(s -> s.closed);
		SimPlayback p = playbacks.get(session);
		switch (type) {
		case IOTYPE_USER_IPCAM_LISTEVENT_REQ: {
			int ch = in.getInt(0);
			ByteBuffer b = payload(8 + SAvEvent.SIZE * device.events.size()).putInt(ch).putInt(0);
			int count = 0;
			for (SimDevice.Event e : device.events)
				if (ch < 0 || e.channel == ch) {
					b.put(e.time.toByteArray()).put((byte) e.channel).put((byte) e.type).putShort((short) 0);
					count++;
				}
			b.putInt(4, count);
			link.reply(type + 1, Arrays.copyOf(b.array(), 8 + SAvEvent.SIZE * count));
			break;
		}
		case IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL: {
			int command = in.getInt(4);
			int result = 0;
			if (command == AVIOCTRL_RECORD_PLAY_START) {
				if (p != null)
					p.stopped = true;
				SimDevice.Event e = find(device, in.getInt(0), Arrays.copyOfRange(d, 12, 20));
				if (e == null) {
					playbacks.remove(session);
					result = -1;
				} else {
					Integer ch = channels.get(session);
					if (ch == null)
						channels.put(session, ch = session.openChannel());
					p = new SimPlayback(e, ch, link);
					playbacks.put(session, p);
					p.start();
					result = ch;
				}
			} else if (command == AVIOCTRL_RECORD_PLAY_PAUSE && p != null) {
				p.paused = !p.paused;
			} else if (command == AVIOCTRL_RECORD_PLAY_STOP) {
				if (p != null)
					p.stopped = true;
				playbacks.remove(session);
			} else {
				result = -1;
			}
			link.reply(type + 1, payload(8).putInt(command).putInt(result).array());
			break;
		}
		case IOTYPE_USER_IPCAM_GET_RECORD_REQ: {
			SimDevice.Event e = find(device, in.getInt(0), Arrays.copyOfRange(d, 4, 12));
			int seconds = e != null ? e.seconds : 0;
			int bytesPerSecond = 0;
			if (e != null)
				for (byte[] frame : SimMedia.video(e.channel))
					bytesPerSecond += frame.length * SimMedia.FPS / SimMedia.FRAMES;
			link.reply(type + 1, payload(8).putInt(seconds).putInt(seconds * bytesPerSecond).array());
			break;
		}
		case IOTYPE_USER_IPCAM_SET_RECORD_PROGRESS_REQ: {
			int seconds = in.getInt(12);
			boolean ok = p != null && !p.stopped && p.event == find(device, in.getInt(0), Arrays.copyOfRange(d, 4, 12))
					&& seconds >= 0 && seconds < p.event.seconds;
			if (ok)
				p.seekMs = p.startMs + seconds * 1000L;
			link.reply(type + 1, payload(8).put((byte) (ok ? 0 : 1)).array());
			break;
		}
		}
	}

	/** The device's event of that channel starting at that time, or null. */
	private static SimDevice.Event find(SimDevice device, int channel, byte[] time) {
		long ms = new STimeDay(time).getTimeInMillis();
		for (SimDevice.Event e : device.events)
			if (e.channel == channel && e.time.getTimeInMillis() == ms)
				return e;
		return null;
	}

	/** Waits for the client to start the playback channel, then streams until stopped or the end. */
	@Override
	public void run() {
		SimDevice.Link link = null;
		while (!stopped && !control.session.closed && (link = control.session.link(channel)) == null)
			pause(2); // before the client's first request on the channel (the device answers after 20 ms)
		SimMedia.Stream stream = null;
		long time = startMs;
		while (!stopped && link != null && !link.closed) {
			long seek = seekMs;
			if (stream == null || seek >= 0) {
				if (stream != null) {
					// the frames from before the seek are dropped
					stream.stopped = true;
					try {
						stream.join(500);
					} catch (InterruptedException e) {
						break;
					}
					link.video.clear();
					link.audio.clear();
					seekMs = -1;
					time = seek;
				}
				boolean audio = stream != null && stream.audio;
				stream = SimMedia.start(link, event.channel, time);
				stream.audio = audio;
			}
			// the playback channel's video follows the playback control alone
			stream.video = true;
			stream.paused = paused;
			if (stream.time >= endMs) {
				stopped = true;
				control.reply(IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP,
						payload(8).putInt(AVIOCTRL_RECORD_PLAY_END).putInt(0).array());
			}
			pause(10);
		}
		if (stream != null)
			stream.stopped = true;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// the playback ends on its own flags
		}
	}
}
