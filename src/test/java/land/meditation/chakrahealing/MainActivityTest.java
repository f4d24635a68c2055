/*
 * Robolectric tests of MainActivity: each test launches it with no saved user or with a user
 * written to the "PREFERENCE" shared preferences first, then clicks its arrows, spinner or start
 * button and checks the drawables shown or the intent started. registered() and shown() are static
 * so QuestionnaireTest, SignUpAndDownloadTest and TimerActivityTest reuse them. Track files are
 * made empty on disk so start can open the timer without downloading.
 */
package land.meditation.chakrahealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;

import land.meditation.chakra.R;

import objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Builds the activity from the package's own launch intent and runs setup(), which drives it
	 * through create, start and resume, as if it were opened from the launcher.
	 */
	private static MainActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/**
	 * commit() writes synchronously, so the saved user is stored before launch builds the
	 * activity; no gender is written, and the first test expects it back as an empty string.
	 */
	static MainActivity registered() {
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
				.putString("name", "Ann").putString("email", "ann@example.org").putString("type", "20").commit();
		return launch();
	}

	/**
	 * Gives the resource id that Robolectric's shadow recorded for the view's drawable, so a test
	 * can compare it with R.drawable ids.
	 */
	static int shown(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/**
	 * An empty file named slug in the app's external files folder counts as the track being on
	 * disk; the intent returned is whatever the start click launched.
	 */
	private Intent startWithTrackFile(MainActivity activity, String slug) throws Exception {
		new File(activity.getExternalFilesDir(null), slug).createNewFile();
		activity.findViewById(R.id.starthealingmeditation).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstRunOpensQuestionnaireThenASavedNameStays() throws Exception {
		MainActivity first = launch();
		// With no saved user the activity is expected to finish itself and hand over to
		// Questionnaire.
		assertTrue(first.isFinishing());
		assertEquals(Questionnaire.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		MainActivity again = registered();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		// The user field is private, so reflection reads it.
		Field field = MainActivity.class.getDeclaredField("user");
		field.setAccessible(true);
		User user = (User) field.get(again);
		assertEquals("Ann", user.getName());
		assertEquals("ann@example.org", user.getEmail());
		assertEquals("", user.getGender());
		assertEquals("20", user.getType());
	}

	@Test
	public void arrowsStepThroughTheSevenChakrasAndWrap() {
		int[] images = {R.drawable.chakra1, R.drawable.chakra2, R.drawable.chakra3, R.drawable.chakra4,
				R.drawable.chakra5, R.drawable.chakra6, R.drawable.chakra7};
		int[] texts = {R.drawable.chakra1text, R.drawable.chakra2text, R.drawable.chakra3text, R.drawable.chakra4text,
				R.drawable.chakra5text, R.drawable.chakra6text, R.drawable.chakra7text};
		MainActivity activity = registered();
		ImageView image = activity.findViewById(R.id.chakraArea);
		ImageView text = activity.findViewById(R.id.chakraText);
		assertEquals(images[0], shown(image));

		// Left from the first chakra wraps to index 6; the first of the seven right clicks then
		// wraps back to index 0 and the rest step up to 6, checking picture and text together.
		activity.findViewById(R.id.leftArrow).performClick();
		assertEquals(images[6], shown(image));
		assertEquals(texts[6], shown(text));
		for (int n = 0; n < 7; n++) {
			activity.findViewById(R.id.rightArrow).performClick();
			assertEquals(images[n], shown(image));
			assertEquals(texts[n], shown(text));
		}
	}

	@Test
	public void spinnerChoosesTheGuidedOrTheFrequencyTrack() throws Exception {
		MainActivity activity = registered();
		Spinner spinner = activity.findViewById(R.id.spinnerchoose);
		spinner.setSelection(1);
		// Spinner reports a selection through the main looper, so the looper is idled before the
		// start click; position 1 is expected to pick audio 2 and position 0 audio 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, startWithTrackFile(activity, "396hzrootchakra10min.mp3").getIntExtra("currentAudio", 0));

		spinner.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.currentAudio);
	}

	@Test
	public void startOpensTheTimerWhenTheTrackIsOnDisk() throws Exception {
		MainActivity activity = registered();
		// Two right clicks move from chakra 1 to chakra 3, so the solar plexus guided track is put
		// on disk and currentChakra is expected to be 3.
		activity.findViewById(R.id.rightArrow).performClick();
		activity.findViewById(R.id.rightArrow).performClick();

		Intent timer = startWithTrackFile(activity, "solarplexuschakrameditation.mp3");
		assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
		assertEquals(1, timer.getIntExtra("currentAudio", 0));
		assertEquals(3, timer.getIntExtra("currentChakra", 0));
	}
}
