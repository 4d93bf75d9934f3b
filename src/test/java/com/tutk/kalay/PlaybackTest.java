/*
 * Drives the event-list and playback screens under Robolectric against a simulated DVR that
 * SimDevice holds under UID, with three recorded events on two channels. Each test's setup
 * registers the device, adds the camera and its channel list to InitCamActivity's static lists,
 * and waits for channel 0 to connect before any screen opens. Teardown closes any playback screen
 * and then removes those entries, so later tests start from the same shared lists. The main looper
 * is paused, so await keeps idling it while the camera's own threads deliver replies.
 * openEventList, tapEvent and playEvent build on one another to reach playback of the 60-second
 * event, which the tests use for filtering by channel, pausing, seeking to the end, snapshot and
 * recording files, a device that never answers and a camera that is no longer listed.
 */
package com.tutk.kalay;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.tutk.IOTC.SimDevice;
import com.tutk.kalay.camera.MyCamera;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Event list and playback of a simulated DVR's recorded events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
	/**
	 * One UID is shared by the simulated device, the camera, the intent extras and the Snapshot
	 * and Record folder paths below.
	 */
	private static final String UID = "TESTPLAYBACK00000001";
	private MyCamera cam;
	private CameraAllChannel channels;
	/**
	 * Kept in a field so teardown can destroy the screen even when a test fails partway; tests
	 * that close it themselves set it back to null.
	 */
	private ActivityController<?> playback;

	@Before
	public void connect() {
		// The channel names are given in channel order, so Door is channel 0 and Yard is channel
		// 1.
		SimDevice dvr = new SimDevice(UID, "Door", "Yard");
		// Each event is channel, event type, start time and length in seconds, as the assertions
		// show: type 1 is listed as Motion detection, 3 as I/O alarm and 0 as Full-time recording.
		// Channel 0 therefore has two events, at 10:00 and 12:00, and channel 1 has one.
		dvr.events.add(new SimDevice.Event(0, 1, time(10), 6));
		dvr.events.add(new SimDevice.Event(1, 3, time(11), 30));
		dvr.events.add(new SimDevice.Event(0, 0, time(12), 60));
		// The device must be registered before cam.connect so that the lookup by UID finds it.
		SimDevice.add(dvr);
		channels = new CameraAllChannel(UID);
		// There is one ChannelInfo per device channel. The channel chooser lists these plus a
		// final all-channels row, which gives the three rows counted in the first test.
		channels.mChannelInfoList.add(new ChannelInfo(-1, UID, "Door", 0, 0));
		channels.mChannelInfoList.add(new ChannelInfo(-1, UID, "Yard", 1, 1));
		// These static lists outlive the test, which is why disconnect removes exactly these two
		// objects again.
		InitCamActivity.AllChannelArrayList.add(channels);
		cam = new MyCamera("Test DVR", UID, "admin", "888888");
		InitCamActivity.CameraList.add(cam);
		cam.connect(UID);
		cam.start(0, "admin", "888888");
		// Setup blocks until channel 0 is up, so every test starts with a connected camera.
		await(() -> cam.isChannelConnected(0));
	}

	@After
	public void disconnect() {
		// The screen's lifecycle is ended before the camera is disconnected.
		if (playback != null)
			playback.pause().stop().destroy();
		cam.disconnect();
		InitCamActivity.CameraList.remove(cam);
		InitCamActivity.AllChannelArrayList.remove(channels);
	}

	private static STimeDay time(int hour) {
		// Every event falls on the same day at hour:00:00, which is why the list rows end in times
		// such as 10:00:00.
		return new STimeDay(STimeDay.parseContent(2024, 5, 1, 3, hour, 0, 0));
	}

	/**
	 * Polls for up to 8 seconds. Each round idles the main looper so posted UI work runs, then
	 * sleeps 20 ms of real time so the camera threads can progress. It fails with "timed out" once
	 * the deadline has passed, and an interrupt is rethrown as an AssertionError.
	 */
	private static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private EventListActivity openEventList() {
		// camera_channel 0 selects the Door channel, and dev_uuid is the camera's own UUID so the
		// screen can find it among the listed cameras.
		Intent intent = new Intent().putExtra("dev_uid", UID).putExtra("dev_uuid", cam.getUUID())
				.putExtra("dev_nickname", "Test DVR").putExtra("conn_status", "Online").putExtra("view_acc", "admin")
				.putExtra("view_pwd", "888888").putExtra("camera_channel", 0).putExtra("dev_type", 2);
		// setup runs create, start and resume, so the event search starts at once.
		return Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static String row(ListView list, int position) {
		// Each adapter item is a map with "type" and "time" keys, which are joined as "type |
		// time" to match the expected strings.
		Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(position);
		return row.get("type") + " | " + row.get("time");
	}

	@Test
	public void eventListShowsTheChosenChannelsEvents() {
		EventListActivity events = openEventList();
		ListView list = events.findViewById(R.id.lstEventList);
		// The list fills in asynchronously once the device answers, and only channel 0's two
		// events appear.
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("Motion detection | Door   2024/05/01 10:00:00", row(list, 0));
		assertEquals("Full-time recording | Door   2024/05/01 12:00:00", row(list, 1));

		// the channel button picks the channel in EventSelectChannelActivity
		events.findViewById(R.id.btnEventChannel).performClick();
		// getNextStartedActivity removes and returns the intent that the click started.
		Intent select = shadowOf(events).getNextStartedActivity();
		assertEquals(EventSelectChannelActivity.class.getName(), select.getComponent().getClassName());
		Activity chooser = Robolectric.buildActivity(EventSelectChannelActivity.class, select).setup().get();
		ListView channelList = chooser.findViewById(R.id.mChannelList);
		// The three rows are Door, Yard and the all-channels entry.
		assertEquals(3, channelList.getAdapter().getCount());
		// getView builds row 1 (Yard), whose channel_lyt is clicked. The right bar button then
		// confirms the choice and sets the chooser's result.
		channelList.getAdapter().getView(1, null, channelList).findViewById(R.id.channel_lyt).performClick();
		chooser.findViewById(R.id.bar_right_btn).performClick();
		// Robolectric does not pass results between activities, so the chooser's result intent is
		// handed to the event list by hand.
		shadowOf(events).receiveResult(select, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("I/O alarm | Yard   2024/05/01 11:00:00", row(list, 0));
		assertEquals("Channel: Yard", ((TextView) events.findViewById(R.id.btnEventChannel)).getText().toString());

		// the last position means all channels
		shadowOf(events).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("clickpos", 2));
		await(() -> list.getAdapter().getCount() == 3);
	}

	/** The intent the event list starts playback of its second event of channel 0 (60 s long) with. */
	private Intent tapEvent() {
		EventListActivity events = openEventList();
		ListView list = events.findViewById(R.id.lstEventList);
		await(() -> list.getAdapter().getCount() == 2);
		// Position 1 is the 12:00 Full-time recording event, hence event_type 0.
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(events).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("event_type", -1));
		return intent;
	}

	/** Taps the event and waits until the device has started playing it. */
	private PlaybackActivity playEvent() {
		// Stored in the field so teardown destroys it.
		playback = Robolectric.buildActivity(PlaybackActivity.class, tapEvent()).setup();
		PlaybackActivity activity = (PlaybackActivity) playback.get();
		// the snapshot button is enabled from the start; the total time comes only after the START reply
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_progress);
		// The maximum becomes the event's length of 60 seconds only after the device accepts the
		// START, so waiting for it means playback is running.
		await(() -> seek.getMax() == 60);
		return activity;
	}

	@Test
	public void tappedEventPlaysPausesSeeksAndEnds() throws Exception {
		PlaybackActivity activity = playEvent();
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_progress);
		View playPause = activity.findViewById(R.id.btn_playpause);
		await(() -> seek.getProgress() >= 1);
		assertEquals(60, seek.getMax());

		playPause.performClick();
		// When paused, play/pause is enabled again and snapshot is disabled.
		await(() -> playPause.isEnabled() && !activity.findViewById(R.id.btn_playsnap).isEnabled());
		// Updates already on their way are flushed before the paused position is read. The
		// 1.2-second wait that follows must leave the progress unchanged.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		int paused = seek.getProgress();
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(paused, seek.getProgress());
		playPause.performClick();
		await(() -> seek.getProgress() > paused);

		// a drag to 58 s: the device plays on from there and reports the end 2 s later
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seek);
		seek.setProgress(58);
		drag.onStopTrackingTouch(seek);
		// Advancing the looper clock by 500 ms lets delayed posts after the seek run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TextView time = (TextView) activity.findViewById(R.id.text_seek);
		// The label shows elapsed and total time as HH:MM:SS, here 58 of 60 seconds.
		await(() -> time.getText().toString().equals("00:00:58/00:01:00"));
		await(() -> activity.getString(R.string.tips_play_record_end).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.findViewById(R.id.btn_playsnap).isEnabled());
	}

	@Test
	public void snapshotAndRecordingWriteTheirFilesDuringPlayback() throws Exception {
		// The storage is made to look mounted and StatFs is given total, free and available block
		// counts, so the app sees room to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
		PlaybackActivity activity = playEvent();
		// Files for channel 0 go under CH1, the channel number plus one.
		File snapshots = new File(storage, "Snapshot/" + UID + "/CH1");
		File records = new File(storage, "Record/" + UID + "/CH1");

		activity.findViewById(R.id.btn_playsnap).performClick();
		// The snapshot is written asynchronously, so the test waits for exactly one file that is
		// no longer empty.
		await(() -> snapshots.list() != null && snapshots.list().length == 1 && snapshots.listFiles()[0].length() > 0);
		// The name must be playback_ followed by groups of 8 and 6 digits and a .png extension.
		assertTrue(snapshots.list()[0].matches("playback_\\d{8}_\\d{6}\\.png"));

		View record = activity.findViewById(R.id.btn_playrecord);
		File blocked = new File(storage, "Record");
		assertTrue(blocked.createNewFile()); // no folder can be made for the recording, so it can't start
		record.performClick();
		// The recording timer never showing means recording did not start.
		await(() -> !activity.findViewById(R.id.recordTime).isShown());
		assertTrue(blocked.delete());
		record.performClick();
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_progress);
		int start = seek.getProgress();
		await(() -> seek.getProgress() >= start + 2); // more than a loop of frames, which starts with an I-frame
		// The second click stops the recording. The test then waits for exactly one .mp4 file
		// larger than 1000 bytes.
		record.performClick();
		await(() -> {
			File[] files = records.listFiles((dir, name) -> name.endsWith(".mp4"));
			return files != null && files.length == 1 && files[0].length() > 1000;
		});
	}

	@Test
	public void recordingIsSavedWhenThePlaybackScreenIsClosed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		// The storage is made to look mounted with room to write, as in the previous test.
		ShadowStatFs.registerStats(storage, 1000000, 500000, 500000);
		PlaybackActivity activity = playEvent();
		// a timer another test stopped before it began runs on (its flag is set in run()): only this one counts
		Set<Thread> earlierTimers = recordTimers();
		activity.findViewById(R.id.btn_playrecord).performClick();
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_progress);
		int start = seek.getProgress();
		await(() -> seek.getProgress() >= start + 2);
		playback.pause().stop().destroy(); // e.g. closed by the system, not by Back
		// Nulling the field stops teardown from destroying the screen a second time.
		playback = null;
		// There is no await here: the file has to be complete as soon as destroy returns.
		File[] files = new File(storage, "Record/" + UID + "/CH1").listFiles((dir, name) -> name.endsWith(".mp4"));
		assertEquals(1, files.length);
		// ISO-8859-1 maps each byte to one char, so the binary file can be searched for the box
		// name.
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1).contains("moov")); // finished
		// jcodec must be able to parse the file, and its video track must last longer than 1.
		assertTrue(MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(files[0])).getVideoTrack().getMeta().getTotalDuration() > 1);
		// Waits until every RecordTimerThread still alive is one that existed before this
		// recording started, so the timer this test started has ended.
		await(() -> earlierTimers.containsAll(recordTimers()));
	}

	private static Set<Thread> recordTimers() {
		// Timer threads are picked out by the simple class name of the running thread.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getSimpleName().equals("RecordTimerThread")).collect(Collectors.toSet());
	}

	@Test
	public void playCanBePressedAgainWhenTheDeviceDoesNotAnswer() {
		// The intent is taken while the device is online. Only after that is the device taken
		// offline, so the START request from playback gets no answer.
		Intent intent = tapEvent();
		SimDevice.find(UID).setOnline(false);
		playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		PlaybackActivity activity = (PlaybackActivity) playback.get();
		// Six seconds of looper time are enough to pass the screen's wait, after which the timeout
		// toast is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(activity.getString(R.string.tips_play_record_timeout), ShadowToast.getTextOfLatestToast());
		View playPause = activity.findViewById(R.id.btn_playpause);
		playPause.performClick();
		// A second press disables the button until that request also times out, and then it is
		// enabled again.
		assertFalse(playPause.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(playPause.isEnabled());
	}

	@Test
	public void playbackOfACameraNoLongerListedClosesTheScreen() {
		// No listed camera has the UUID "removed", so the screen finishes during setup.
		Intent intent = tapEvent().putExtra("dev_uuid", "removed");
		playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
		assertTrue(((Activity) playback.get()).isFinishing());
	}
}
