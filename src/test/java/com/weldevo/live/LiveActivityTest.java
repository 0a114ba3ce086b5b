/*
 * Robolectric tests of LiveActivity against the JniIntf used in these tests, which records each
 * native command as text in JniIntf.received. Cameras are saved to the database, the live view is
 * opened from a tap on the main screen, and the tests wait on the status text, button visibility
 * or private fields until the device's answers arrive. Commands are matched as strings such as
 * "talk SID 1", where SID is replaced by camera 0's current session id. The tests cover the live
 * stream, snapshots, talk, swipe and tap gestures, the stream chooser, recording, refresh,
 * playback of events, a multi-channel recorder and a full memory card.
 */
package com.weldevo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotro.adpl.JniIntf;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends AppTestBase
{
	/** Taps row pos of the main screen and starts the live view it asks for. */
	static ActivityController<LiveActivity> openLive(int pos)
	{
		// Clicking the row makes MainActivity start the live view; pausing and stopping main first
		// mirrors what happens when one screen covers another.
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		shadowOf((ListView)main.findViewById(R.id.list_view)).performItemClick(pos);
		controller.pause().stop();
		return Robolectric.buildActivity(LiveActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}
	
	static String state(LiveActivity live)
	{
		return ((TextView)live.findViewById(R.id.stateinfo)).getText().toString();
	}
	
	static boolean sent(LiveActivity live, String command)
	{
		// Session ids change after a refresh, so the id is read when the check runs, not when the
		// command was sent.
		return JniIntf.received.contains(command.replace("SID", String.valueOf(app().GetCamera(0).getSessionId())));
	}
	
	static int recState(LiveActivity live)
	{
		// mRecState is private and is read by reflection, compared against LiveActivity's
		// REC_STATE_ constants.
		return ReflectionHelpers.getField(live, "mRecState");
	}
	
	@Test
	public void liveShowsLinkRateAndRecordButtonOrAuthFailure()
	{
		// The same DID opened with a wrong password must end in auth_failed and not in a stream.
		saveCamera("Front door", GOOD_DID, "admin123");
		saveCamera("Garden", WRONG_PWD_DID, "wrong");
		LiveActivity live = openLive(0).get();
		assertEquals("Front door", ((TextView)live.findViewById(R.id.top_title)).getText().toString());
		assertTrue(pumpUntil(() -> state(live).equals("P2P 25 fps 1000 kbps")
				&& live.findViewById(R.id.rec_btn).getVisibility() == View.VISIBLE, 8000));
		
		LiveActivity wrong = openLive(1).get();
		assertTrue(pumpUntil(() -> state(wrong).equals(wrong.getString(R.string.auth_failed)), 8000));
	}
	
	static void touch(View view, int action, float x, float y, long down, long at)
	{
		// MotionEvent.obtain takes the down time, the event time, the action, x, y and meta state;
		// every event of one gesture shares its down time.
		view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}
	
	@Test
	public void snapshotTalkSwipeTapAndThumbnail()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		ActivityController<LiveActivity> controller = openLive(0);
		LiveActivity live = controller.get();
		assertTrue(pumpUntil(() -> state(live).startsWith("P2P"), 8000));
		
		// The snapshot must be saved under CameraLive/<camera name> on external storage, exactly
		// one file.
		live.findViewById(LiveActivity.MENU_ID_SNAPSHOT).performClick();
		assertEquals(live.getString(R.string.snap_saved), ShadowToast.getTextOfLatestToast());
		File cameraDir = new File(new File(Environment.getExternalStorageDirectory(), "CameraLive"), "Front door");
		assertEquals(1, cameraDir.listFiles().length);
		
		View talk = live.findViewById(LiveActivity.MENU_ID_TALK);
		// A long click starts talk and shows the mic icon; lifting the finger stops it, so talk
		// lasts only while the button is held.
		talk.performLongClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.ic_mic).getVisibility());
		assertTrue(sent(live, "talk SID 1"));
		long t = SystemClock.uptimeMillis();
		touch(talk, MotionEvent.ACTION_UP, 1, 1, t, t);
		assertEquals(View.GONE, live.findViewById(R.id.ic_mic).getVisibility());
		assertTrue(sent(live, "talk SID 0"));
		
		View video = live.findViewById(R.id.live_view2);
		t = SystemClock.uptimeMillis();
		// A 300-pixel upward drag over 30 ms is expected to send "ptz SID 2 100".
		touch(video, MotionEvent.ACTION_DOWN, 100, 400, t, t);
		touch(video, MotionEvent.ACTION_MOVE, 100, 300, t, t + 10);
		touch(video, MotionEvent.ACTION_MOVE, 100, 200, t, t + 20);
		touch(video, MotionEvent.ACTION_UP, 100, 100, t, t + 30);
		assertTrue(sent(live, "ptz SID 2 100"));
		
		t = SystemClock.uptimeMillis();
		// A 50 ms tap with no movement; after 500 ms of idle time both bars are expected to be
		// hidden.
		touch(video, MotionEvent.ACTION_DOWN, 50, 50, t, t);
		touch(video, MotionEvent.ACTION_UP, 50, 50, t, t + 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.GONE, live.findViewById(R.id.statebar).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.bottom_bar).getVisibility());
		
		// Pausing writes CameraLive/thumbnail/<camera name>.jpg.
		controller.pause();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "CameraLive/thumbnail/Front door.jpg").isFile());
	}
	
	@Test
	public void streamChooserRecordAndRefresh()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		LiveActivity live = openLive(0).get();
		assertTrue(pumpUntil(() -> recState(live) == LiveActivity.REC_STATE_NORMAL, 8000));
		
		live.findViewById(LiveActivity.MENU_ID_SETTINGS).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The second stream choice must send "recv SID 1 3" and switch the settings button to the
		// 480p icon.
		shadowOf(chooser).clickOnItem(1);
		assertTrue(sent(live, "recv SID 1 3"));
		ImageButton settings = (ImageButton)live.findViewById(LiveActivity.MENU_ID_SETTINGS);
		assertEquals(R.drawable.ic_480p, shadowOf(settings.getDrawable()).getCreatedFromResId());
		
		// Each press waits for the state to settle; starting sends ioctrl 24 and stopping sends
		// ioctrl 25.
		live.findViewById(R.id.rec_btn).performClick();
		assertTrue(pumpUntil(() -> recState(live) == LiveActivity.REC_STATE_RECORDING, 8000));
		assertTrue(sent(live, "ioctrl SID 24 1"));
		live.findViewById(R.id.rec_btn).performClick();
		assertTrue(pumpUntil(() -> recState(live) == LiveActivity.REC_STATE_NORMAL, 8000));
		assertTrue(sent(live, "ioctrl SID 25 1"));
		
		// A refresh opens a new session, whose id is higher than the old one, and the stream
		// resumes.
		int sid = app().GetCamera(0).getSessionId();
		live.findViewById(LiveActivity.MENU_ID_REFRESH).performClick();
		assertTrue(app().GetCamera(0).getSessionId() > sid);
		assertTrue(pumpUntil(() -> state(live).startsWith("P2P"), 8000));
	}
	
	@Test
	public void refreshRetriesAFailedOpenAndAnUnlistedGuestCloses()
	{
		// The DID without dashes is expected to fail to open, leaving session id -1.
		saveCamera("Typo", "WDL000001ABCDE", "admin123");
		LiveActivity live = openLive(0).get();
		String open = "open WDL000001ABCDE";
		assertTrue(pumpUntil(() -> app().GetCamera(0).getSessionId() == -1 && JniIntf.received.contains(open), 8000));
		// Counting the open commands before the click shows that refresh retries a failed open
		// rather than doing nothing.
		int opens = java.util.Collections.frequency(JniIntf.received, open);
		live.findViewById(LiveActivity.MENU_ID_REFRESH).performClick();
		assertTrue(java.util.Collections.frequency(JniIntf.received, open) > opens);
		
		// Only create is run: a guest DID that is not listed makes the activity finish there, and
		// destroy then tears it down.
		ActivityController<LiveActivity> guest = Robolectric.buildActivity(LiveActivity.class,
				new android.content.Intent(live, LiveActivity.class).putExtra("guest", UNKNOWN_DID)).create();
		assertTrue(guest.get().isFinishing());
		guest.destroy();
	}
	
	@Test
	public void playbackPlaysPausesAndMovesToNextEvent()
	{
		saveCamera("Front door", GOOD_DID, "admin123");
		MainActivity main = startMain().get();
		// Two events are added straight to the app's list; the first is expected to show CH2, the
		// second no channel tag.
		app().GetEventList().add(new JCameraApp.Event(7, 1700000000L, 1));
		app().GetEventList().add(new JCameraApp.Event(8, 1700000600L, 5));
		LiveActivity live = Robolectric.buildActivity(LiveActivity.class,
				new android.content.Intent(main, LiveActivity.class).putExtra("focused", 0).putExtra("play", 0)).setup().get();
		// The status must read as a date and time, two spaces, the channel, then elapsed/total
		// time against a one-minute clip.
		assertTrue(pumpUntil(() -> sent(live, "play SID 7 0") && state(live).matches(
				"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  CH2 00:0\\d/01:00"), 8000));
		
		// Play/pause toggles, sending 2 and then 3 for the same event.
		live.findViewById(LiveActivity.MENU_ID_PLAYPAUSE).performClick();
		assertTrue(sent(live, "play SID 7 2"));
		live.findViewById(LiveActivity.MENU_ID_PLAYPAUSE).performClick();
		assertTrue(sent(live, "play SID 7 3"));
		
		// Next is expected to send 1 for the current event and then start the following one, event
		// 8.
		live.findViewById(LiveActivity.MENU_ID_NEXT).performClick();
		assertTrue(sent(live, "play SID 7 1"));
		assertTrue(pumpUntil(() -> sent(live, "play SID 8 0") && state(live).matches(".*  00:0\\d/01:00")
				&& !state(live).contains("CH"), 8000));
	}
	
	@Test
	public void multiChannelRecorderOffersChannelsAndHasNoTalkOrRecord()
	{
		// This DID with admin456 answers as a multi-channel recorder: the status starts at CH1 and
		// the talk button is gone.
		saveCamera("Garden", WRONG_PWD_DID, "admin456");
		LiveActivity live = openLive(0).get();
		assertTrue(pumpUntil(() -> state(live).equals("P2P CH1 25 fps 1000 kbps")
				&& live.findViewById(LiveActivity.MENU_ID_TALK).getVisibility() == View.GONE, 8000));
		live.findViewById(LiveActivity.MENU_ID_SETTINGS).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Four stream choices are offered; the third must send "recv SID 2 3" and switch the
		// status to CH3 at its own rate.
		assertEquals(4, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(2);
		assertTrue(sent(live, "recv SID 2 3"));
		assertTrue(pumpUntil(() -> state(live).equals("P2P CH3 15 fps 500 kbps"), 8000));
		assertEquals(View.GONE, live.findViewById(R.id.rec_btn).getVisibility());
	}
	
	@Test
	public void fullMemoryCardWarnsAndDisablesRecord()
	{
		// This third DID reports a full card: the record state and status show memory full.
		saveCamera("Garage", "WDL-000003-LMNPQ", "secret");
		LiveActivity live = openLive(0).get();
		assertTrue(pumpUntil(() -> recState(live) == LiveActivity.REC_STATE_MEMORY_FULL, 8000));
		assertEquals(live.getString(R.string.sdmemfull), state(live));
		// Pressing record while full must leave the state as it is and send no start-recording
		// command.
		live.findViewById(R.id.rec_btn).performClick();
		assertEquals(LiveActivity.REC_STATE_MEMORY_FULL, recState(live));
		assertTrue(!sent(live, "ioctrl SID 24 0"));
	}
}
