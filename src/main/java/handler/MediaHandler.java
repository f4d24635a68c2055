package handler;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MediaHandler {

	private final static float FLOAT_VOLUME_MAX = 1;
	private final static float FLOAT_VOLUME_MIN = 0;

	private final static int INT_VOLUME_MAX = 100;
	private final static int INT_VOLUME_MIN = 0;

	private int iVolume;


	private MediaPlayer mediaPlayer;
	private int position = 0;
	
	boolean loaded = false;
	
	// This is the object that implements the interface "OnStopTrackEventListener"
	private OnStopTrackEventListener mOnStopTrackEventListener ;

	// This is the interface itself that tells the parent when an event occured
	public static interface OnStopTrackEventListener {
		public void onStopTrack(); 
	}

	// This sets the listener object. It's called from the parent. 	
	public void setOnStopTrackEventListener(OnStopTrackEventListener eventListener)
	{
		mOnStopTrackEventListener = eventListener;
	}
	
	private Context context;
	
	public MediaHandler(Context context) {
		this.context = context;
	}
	
	
	public void load(Chakras chakra) {
		
		try {
			mediaPlayer = new MediaPlayer();
			// This path must match the one Chakras.checkExists tests and the one the download
			// writes.
			mediaPlayer.setDataSource(this.context.getExternalFilesDir(null) + "/" + chakra.getAudioSlug());
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setLooping(true);
		} catch(Exception e) {
			Log.i("info", e.toString());
		}
		
		afterLoad();
	}
	
	
	private void afterLoad() {

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Notify the listener that the track has stopped
				mOnStopTrackEventListener.onStopTrack();
			}
		});
	}
	
	
	/**
	 * Begins playback with a fade in of specified duration
	 *
	 * @param iMilliSeconds
	 *            Duration for volume to go from 0 -> 100
	 */
	public void play(int iMilliSeconds) {

		// A zero or negative duration starts at full volume with no fade.
		if (iMilliSeconds > 0) {
			iVolume = INT_VOLUME_MIN;
		} else {
			iVolume = INT_VOLUME_MAX;
		}
		
		// Applies the starting volume at once, before the first timer tick.
		updateVolume(0);

		if (iMilliSeconds > 0) {
			// Runs on a daemon timer thread, so ticks call setVolume off the main thread; ticking
			// stops once the volume reaches 100.
			final Timer timer = new Timer(true);
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {

					updateVolume(1);
					if (iVolume == INT_VOLUME_MAX) {

						// Cancel and Purge the Timer if the desired volume
						// has been reached
						timer.cancel();
						timer.purge();

					}
				}
			};

			// Calculate delay
			// Spread the total time over 100 volume steps
			int delay = iMilliSeconds / INT_VOLUME_MAX;

			// Integer division: 3000 ms gives 30 ms per step. Anything under 100 ms gives 0, which
			// is raised to 1 because Timer rejects a zero period.
			delay = (delay == 0) ? 1 : delay;

			timer.schedule(timerTask, delay, delay);
		}
	}

	/**
	 * Resumes playback from a "paused" state or the beginning of a fresh player
	 * object
	 */
	public void resume() {
		try {
			// position stays 0 until pause runs, so a fresh player starts from the beginning.
			mediaPlayer.seekTo(position);
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			// seekTo threw in the player's current state, so playback resumes from wherever the
			// player already is.
			mediaPlayer.start();
		}
	}

	/**
	 * Pauses playback and records position
	 */
	public void pause() {
		try {
			position = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
		} catch (IllegalStateException e) {
			// stop already released the player, so there is nothing left to pause.
		}
	}

	/**
	 * Stops playback, either at once or with an asynchronous fade down,
	 * then releases the player
	 * 
	 * @param iMilliSeconds
	 *            Duration of time to go from 100 to 0
	 */
	public void stop(int iMilliSeconds) {
		// A negative duration falls to the else branch: the volume is set to 0, no timer runs and
		// the player is not released.
		if(iMilliSeconds == 0) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			mediaPlayer.release();
		} else {
			// Determine if the volume is fading up or down
			if (iMilliSeconds > 0) {
				iVolume = INT_VOLUME_MAX;
			} else {
				iVolume = INT_VOLUME_MIN;
			}
	
			
			updateVolume(0);
	
			if (iMilliSeconds > 0) {
				final Timer timer = new Timer(true);
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
	
						updateVolume(-1);
						if (iVolume == INT_VOLUME_MIN) {
	
							// Pause the MediaPlayer if it is playing
							if (mediaPlayer.isPlaying()) {
								mediaPlayer.pause();
							}
							// Released on the timer thread after the last step; the player cannot
							// be reused afterwards.
							mediaPlayer.release();
	
	
							// Cancel and Purge the Timer if the desired volume
							// has been reached
							timer.cancel();
							timer.purge();
	
						}
					}
				};
	
				// Calculate delay
				// Spread the total time over 100 volume steps
				int delay = iMilliSeconds / INT_VOLUME_MAX;
	
				delay = (delay == 0) ? 1 : delay;
	
				timer.schedule(timerTask, delay, delay);
	
			}
		}
	}

	/**
	 * Adjusts current volume by amount, then updates the player using logarithmic 
	 * values because Android uses a scale from 0 to 1 for its volume instead of 0 to 100
	 * 
	 * @param iAmount can be either positive or negative
	 */
	private void updateVolume(int iAmount) {

		// Increment the volume
		iVolume += iAmount;

		// Ensure the volume is within the min/max range
		if (iVolume < INT_VOLUME_MIN) {
			iVolume = INT_VOLUME_MIN;
		} else if (iVolume > INT_VOLUME_MAX) {
			iVolume = INT_VOLUME_MAX;
		}
		// Convert to float value
		float fVolume = FLOAT_VOLUME_MAX - ((float) Math.log(INT_VOLUME_MAX - iVolume) / (float) Math.log(INT_VOLUME_MAX));

		// Again, ensure the volume is within the float min/max range
		if (fVolume < FLOAT_VOLUME_MIN) {
			fVolume = FLOAT_VOLUME_MIN;
		} else if (fVolume > FLOAT_VOLUME_MAX) {
			fVolume = FLOAT_VOLUME_MAX;
		}

		// Update the volume
		mediaPlayer.setVolume(fVolume, fVolume);
	}
}
