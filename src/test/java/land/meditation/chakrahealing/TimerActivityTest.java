/*
 * Robolectric tests of TimerActivity and MediaHandler on chakra 1's guided track, whose file
 * ShadowMediaPlayer is told lasts 587000 ms. The create listener keeps each new MediaPlayer in
 * player so tests can check its state and volume. Timer time passes on the paused main looper
 * through pass(), while await() polls in real time for conditions met on other threads and is
 * shared with SignUpAndDownloadTest.
 */
package land.meditation.chakrahealing;

import static land.meditation.chakrahealing.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import handler.Chakras;
import handler.MediaHandler;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import land.meditation.chakra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** The timer session and MediaHandler's fades, on chakra 1's guided track. */
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaPlayer player;
	private ActivityController<TimerActivity> controller;

	@Before
	public void putTheTrackOnDisk() throws Exception {
		// The host's part: the track's file is on disk and the player is told what it holds.
		File track = new File(app.getExternalFilesDir(null), "rootchakrameditation.mp3");
		track.createNewFile();
		// 587000 ms is 9 min 47 s; the timer is then expected to show 09:46 right after starting
		// and to finish 587 seconds in.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()), new ShadowMediaPlayer.MediaInfo(587000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			player = created;
			// EMULATE makes calls made in the wrong player state act as they would on a device
			// rather than being ignored.
			shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		});
	}

	private TimerActivity start() {
		Intent intent = new Intent(app, TimerActivity.class).putExtra("currentChakra", 1).putExtra("currentAudio", 1);
		// setup() runs create, start and resume; idling the looper then runs work the activity
		// posted while starting.
		controller = Robolectric.buildActivity(TimerActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private void pass(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for at most about 10 s, then asserts, so a timeout fails with the
		// condition still false.
		for (int wait = 0; !condition.getAsBoolean() && wait < 1000; wait++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The player and the wake lock run together, and the text view shows the time left. */
	private void assertSession(boolean running, String shown, TextView left) {
		// Playback, wake lock and text must agree, which lets one check cover pause, resume and
		// leaving the activity.
		assertEquals(running, player.isPlaying());
		assertEquals(running, ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(shown, left.getText().toString());
	}

	private void assertFinishedTimerOpened(TimerActivity activity) {
		assertEquals(FinishedTimer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void countsDownAndPauseResumeAndLeavingControlIt() {
		TimerActivity activity = start();
		TextView left = activity.findViewById(R.id.fullscreen_content);
		ImageButton pause = activity.findViewById(R.id.buttonpause);
		assertSession(true, "09:46", left);
		// One second takes 09:46 to 09:45; while paused, five seconds pass with no change and the
		// button shows resume.
		pass(1);
		assertEquals("09:45", left.getText().toString());

		pause.performClick();
		pass(5);
		assertSession(false, "09:45", left);
		assertEquals(R.drawable.resumebutton, shown(pause));

		pause.performClick();
		pass(1);
		assertSession(true, "09:44", left);
		assertEquals(R.drawable.pausebutton, shown(pause));

		// Leaving the activity (onPause) is expected to stop playback and the countdown just as
		// the pause button does.
		controller.pause();
		pass(5);
		assertSession(false, "09:44", left);
	}

	@Test
	public void stopEndsAudioAndScreen() {
		TimerActivity activity = start();
		activity.findViewById(R.id.buttonstop).performClick();
		controller.pause().stop().destroy();
		// State END means the player was released; the wake lock must be let go and no
		// FinishedTimer opens.
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void zeroOrAStoppedTrackEndsTheSession() {
		TimerActivity counted = start();
		// 586 of the 587 seconds pass without the finished screen; the last second opens it.
		pass(586);
		assertNull(shadowOf(counted).getNextStartedActivity());
		pass(1);
		assertFinishedTimerOpened(counted);

		TimerActivity broken = start();
		// A player error also ends the session and opens the finished screen.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFinishedTimerOpened(broken);
	}

	@Test
	public void playFadesInAndStopFadesOutAndReleases() throws Exception {
		MediaHandler audio = new MediaHandler(app);
		audio.load(new Chakras(1, 1, app));
		ShadowMediaPlayer shadow = shadowOf(player);
		long started = System.currentTimeMillis();
		// play(500) starts at volume 0 and should reach full volume no sooner than 450 ms, leaving
		// 50 ms slack.
		audio.play(500);
		assertEquals(0f, shadow.getLeftVolume(), 0f);
		await(() -> shadow.getLeftVolume() == 1f);
		assertTrue(System.currentTimeMillis() - started >= 450);

		// stop(500) fades back to volume 0 and then releases the player.
		audio.stop(500);
		await(() -> shadow.getState() == State.END);
		assertEquals(0f, shadow.getLeftVolume(), 0f);

		audio.load(new Chakras(1, 1, app));
		// With no fade, stop is expected to release at once, so END is checked without waiting.
		audio.stop(0);
		assertEquals(State.END, shadowOf(player).getState());
	}
}
