// Stand-in for the simulated devices' own video and sound (used by SimDevice).
package com.tutk.IOTC;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the simulated camera's own video and sound (used by SimDevice): each channel shows
 * a card in a colour of its own with the channel's number (channel + 1) and a square moving along
 * its foot, WIDTH x HEIGHT, FPS frames a second; its FRAMES frames are encoded once with jcodec's
 * H.264 encoder (the first an I-frame) and then sent in a loop. The sound is a tone whose pitch
 * depends on the channel, 16-bit PCM at AVFrame.AUDIO_SAMPLE_RATE in AUDIO_FRAME_MS frames. Frames
 * carry their timestamp in ms (AVFrame); a client that does not read loses frames beyond QUEUE_MAX.
 * Talk-back sound is taken and counted.
 */
class SimMedia {
	static final int WIDTH = 320, HEIGHT = 240, FPS = 10, FRAMES = 10;
	static final int AUDIO_FRAME_MS = 40;
	static final int QUEUE_MAX = 50;

	/** 3x5 digits, row by row */
	private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };
	/** the card's colour (U, V) for each channel */
	private static final int[][] COLOURS = { { -40, 60 }, { 60, -40 }, { -60, -20 }, { 20, 60 }, { 60, 20 }, { -20, -60 },
			{ 40, 40 }, { -40, -40 } };
	private static final Map<Integer, byte[][]> encoded = new HashMap<Integer, byte[][]>();
	private static final Map<SimDevice.Link, Stream> streams = new ConcurrentHashMap<SimDevice.Link, Stream>();

	/** The looped H.264 frames of a channel's picture. */
	static synchronized byte[][] video(int channel) {
		byte[][] frames = encoded.get(channel);
		if (frames == null) {
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(FRAMES);
			frames = new byte[FRAMES][];
			for (int i = 0; i < FRAMES; i++) {
				ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 2);
				VideoEncoder.EncodedFrame f = encoder.encodeFrame(picture(channel, i), out);
				ByteBuffer data = f.getData();
				frames[i] = new byte[data.remaining()];
				data.get(frames[i]);
			}
			encoded.put(channel, frames);
		}
		return frames;
	}

	private static Picture picture(int channel, int frame) {
		Picture p = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		int[] colour = COLOURS[channel % COLOURS.length];
		Arrays.fill(p.getPlaneData(0), (byte) -28);
		Arrays.fill(p.getPlaneData(1), (byte) colour[0]);
		Arrays.fill(p.getPlaneData(2), (byte) colour[1]);
		String number = String.valueOf(channel + 1);
		int cell = 20, width = number.length() * 4 * cell - cell;
		for (int d = 0; d < number.length(); d++) {
			String digit = DIGITS[number.charAt(d) - '0'];
			for (int i = 0; i < 15; i++)
				if (digit.charAt(i) == '1')
					white(p, (WIDTH - width) / 2 + (d * 4 + i % 3) * cell, 50 + i / 3 * cell, cell);
		}
		white(p, frame * (WIDTH - 32) / (FRAMES - 1), HEIGHT - 44, 32);
		return p;
	}

	private static void white(Picture p, int x, int y, int size) {
		for (int row = y; row < y + size; row++) {
			Arrays.fill(p.getPlaneData(0), row * WIDTH + x, row * WIDTH + x + size, (byte) 107);
			if (row % 2 == 0)
				for (int plane = 1; plane < 3; plane++)
					Arrays.fill(p.getPlaneData(plane), row / 2 * WIDTH / 2 + x / 2, row / 2 * WIDTH / 2 + (x + size) / 2, (byte) 0);
		}
	}

	/** One audio frame of a channel's tone, starting at sample `first`. */
	private static byte[] audio(int channel, long first) {
		int samples = AVFrame.AUDIO_SAMPLE_RATE * AUDIO_FRAME_MS / 1000;
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		double hz = 400 + 100 * channel;
		for (int i = 0; i < samples; i++)
			b.putShort((short) (3000 * Math.sin(2 * Math.PI * hz * (first + i) / AVFrame.AUDIO_SAMPLE_RATE)));
		return b.array();
	}

	/** How many clients the device's channel is sending video to: its viewers online. */
	static int viewers(SimDevice device, int channel) {
		int n = 0;
		for (Stream s : streams.values())
			if (s.link.session.device == device && s.link.channel == channel && s.video)
				n++;
		return n;
	}

	/** The link's stream (started on first use): the live picture of the link's channel. */
	static synchronized Stream of(SimDevice.Link link) {
		Stream s = streams.get(link);
		if (s == null)
			s = start(link, link.channel, -1);
		return s;
	}

	/** Starts a stream on the link: the picture of channel `picture`, from timestamp startMs (-1: live, the clock). */
	static synchronized Stream start(SimDevice.Link link, int picture, long startMs) {
		Stream s = new Stream(link, picture, startMs);
		Stream old = streams.put(link, s);
		if (old != null)
			old.stopped = true;
		s.start();
		return s;
	}

	/**
	 * One link's stream, sent on its own thread until the link closes: video while `video` is set,
	 * sound while `audio` is set, nothing while `paused`. Talk-back sound sent on the link is counted
	 * in `heard`.
	 */
	static class Stream extends Thread {
		final SimDevice.Link link;
		final int picture;
		final boolean live;
		volatile boolean video, audio, paused, stopped;
		/** timestamp of the next video frame, in ms (not live) */
		volatile long time;
		/** bytes of talk-back sound the device got */
		volatile long heard;

		Stream(SimDevice.Link link, int picture, long startMs) {
			super("SimMedia-" + link.avIndex);
			setDaemon(true);
			this.link = link;
			this.picture = picture;
			this.live = startMs < 0;
			this.time = startMs;
		}

		@Override
		public void run() {
			byte[][] frames = video(picture);
			long nextVideo = 0, nextAudio = 0;
			int n = 0, seq = 0, a = 0, samples = AVFrame.AUDIO_SAMPLE_RATE * AUDIO_FRAME_MS / 1000;
			boolean sending = false;
			while (!stopped && !link.closed) {
				long now = System.currentTimeMillis();
				boolean on = video && !paused;
				if (on && !sending) {
					n = 0; // a stream (re)starts with an I-frame
					nextVideo = now;
				}
				sending = on;
				if (on && now >= nextVideo) {
					if (link.video.size() < QUEUE_MAX)
						link.video.add(new SimDevice.Frame(frames[n % FRAMES], AVFrame.info(AVFrame.MEDIA_CODEC_VIDEO_H264, n % FRAMES == 0,
								viewers(link.session.device, link.channel), live ? now : time), seq));
					n++;
					seq++;
					time += 1000 / FPS;
					nextVideo += 1000 / FPS;
				}
				if (audio && !paused && now >= nextAudio) {
					if (link.audio.size() < QUEUE_MAX)
						link.audio.add(new SimDevice.Frame(audio(picture, (long) a * samples),
								AVFrame.info(link.session.device.audioCodec, false, 0, live ? now : time), a));
					a++;
					nextAudio = Math.max(nextAudio, now - AUDIO_FRAME_MS) + AUDIO_FRAME_MS;
				}
				try {
					Thread.sleep(video || audio ? 5 : 20);
				} catch (InterruptedException e) {
					break;
				}
			}
			synchronized (SimMedia.class) {
				streams.remove(link, this);
			}
		}
	}
}
