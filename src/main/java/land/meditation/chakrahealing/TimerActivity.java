/*
 * Plays a chakra audio track while a countdown of the same length runs on screen, holding a
 * partial wake lock during playback. The playing flag, timeRemaining and cdTimer are shared by the
 * pause and resume paths. Pausing cancels the timer, and resuming builds a new one from the last
 * ticked remaining time. The session ends through timerFinish, reached either when the countdown
 * hits zero or when the track stops, and opens FinishedTimer.
 */
package land.meditation.chakrahealing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import handler.Chakras;
import handler.MediaHandler;

import java.util.concurrent.TimeUnit;

import land.meditation.chakra.R;

public class TimerActivity extends Activity {
	private CountDownTimer cdTimer;
	/**
	 * Milliseconds left. It starts at the audio length and is updated on every tick.
	 */
	int timeRemaining;
	/**
	 * startCountdown loads the track only while this is false, so it separates a first start from
	 * a resume.
	 */
	private Boolean playing = false;
	private ImageButton buttonpause;
	private MediaHandler audio;
	private Chakras chakra;
	private PowerManager.WakeLock wl;
	
	public TimerActivity(){
		audio = new MediaHandler(this);
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  Intent i=getIntent();
	  // Both extras fall back to 1 when absent.
	  int currentChakra = i.getIntExtra("currentChakra", 1);
	  int currentAudio = i.getIntExtra("currentAudio", 1);
	  chakra = new Chakras(currentAudio, currentChakra, this);
	  // The track stopping ends the session as the countdown reaching zero does.
	  audio.setOnStopTrackEventListener(new MediaHandler.OnStopTrackEventListener() {
		  @Override
		  public void onStopTrack() {
			  timerFinish();
		  }
	  });
	  PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	  wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	  // Each resume acquires again; a single release must free the lock
	  wl.setReferenceCounted(false);
		timeRemaining = chakra.getAudioLength();
	    // requestWindowFeature has to come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timer);
		startCountdown();
		  ImageButton buttonstop = (ImageButton)findViewById(R.id.buttonstop);
		  buttonstop.setOnClickListener(new View.OnClickListener() {
		   
		   @Override
		   public void onClick(View v) {
		    
		    cdTimer.cancel();
		    if(playing){
		    	audio.stop(0);
		    }
		    playing = false;
		    finish();
		   }
		  });
		  buttonpause = (ImageButton)findViewById(R.id.buttonpause);
		  buttonpause.setOnClickListener(new View.OnClickListener() {
			   
			   @Override
			   public void onClick(View v) {
			    
			    // On a resume, playing is set true before resumeTimer runs, so startCountdown
			    // resumes the track instead of loading it again.
			    if(playing){
			    	playing = false;
			    	pauseTimer();
			    }else{
			    	playing = true;
			    	resumeTimer();
			    }
			   }
			  });
		
	 }
	 
	 /**
	  * A new CountDownTimer is built on each call because the timer cannot continue after cancel;
	  * it restarts from timeRemaining.
	  */
	 public void startCountdown(){
			wl.acquire();
			if(	!playing ){
				playMusic();
			}
			 final TextView mainText = (TextView) findViewById(R.id.fullscreen_content);
			 cdTimer = new CountDownTimer(timeRemaining, 1000){

			        public void onTick(long millisUntilFinished) {
			        	// Tracks the time left for the next restart.
			        	timeRemaining = (int) millisUntilFinished;
			        	// Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as
			        	// "02:05".
			        	mainText.setText(String.format("%02d:%02d", 
			        		    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
			        		    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
			        		    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
			        		));
			        	
			        }
			        
			        public void onFinish() {
			        	wl.release();
			        	timerFinish();
			        }
			     }.start();
	 }
	 public void playMusic(){
		 audio.load(chakra);
		 playing = true;
	 }
	 
	 @Override
	 protected void onPause() {
	  // onPause and onStop both pause. When the activity stops, the second call repeats the pause
	  // on an already cancelled timer.
	  pauseTimer();
	  super.onPause();
	 }
	 @Override
	  protected void onStop()
	  {
		  pauseTimer();
		  super.onStop();
	  }
	 
	 public void resumeTimer(){
		 audio.resume();
		 startCountdown();
		 playing = true;
		 buttonpause.setImageResource(R.drawable.pausebutton);
		
	 }
	 
	 /**
	  * Cancelling the timer leaves timeRemaining at the last tick, so a resume can repeat up to
	  * one second.
	  */
	 public void pauseTimer(){
		 playing = false;
		audio.pause();
		cdTimer.cancel();
		wl.release();
		buttonpause.setImageResource(R.drawable.resumebutton);
	 }
	 
	 private void timerFinish(){
		 pauseTimer();
		 Intent intent = new Intent(this, FinishedTimer.class); 
		 startActivity(intent);
		 finish();
	 }
}
