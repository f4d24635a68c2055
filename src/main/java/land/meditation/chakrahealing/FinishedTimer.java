package land.meditation.chakrahealing;

import android.app.Activity;
import android.os.Bundle;

import land.meditation.chakra.R;

/** Opened by TimerActivity when the countdown reaches zero; says the meditation is finished. */
public class FinishedTimer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finished_timer);
	}
}
