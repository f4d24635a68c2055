/*
 * Robolectric test of the questionnaire's paths: answer views are clicked in turn and the test
 * checks which of the three question panels is visible and which title and question drawables
 * show. answer() is static so SignUpAndDownloadTest can fill in answers before submitting the
 * form.
 */
package land.meditation.chakrahealing;

import static land.meditation.chakrahealing.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;

import land.meditation.chakra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

	/**
	 * Exactly the given panel must be VISIBLE and the other two INVISIBLE rather than GONE, with
	 * the matching title and question drawables.
	 */
	private void assertShows(Questionnaire activity, int panel, int title, int question) {
		int[] panels = {R.id.question1, R.id.question2, R.id.question3};
		for (int id : panels) {
			assertEquals(id == panel ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(title, shown((ImageView) activity.findViewById(R.id.maintitle)));
		assertEquals(question, shown((ImageView) activity.findViewById(R.id.question)));
	}

	static Questionnaire answer(int... answers) {
		Questionnaire activity = Robolectric.buildActivity(Questionnaire.class).setup().get();
		for (int answer : answers) {
			activity.findViewById(answer).performClick();
		}
		return activity;
	}

	@Test
	public void answerOneLeadsToQuestionTwoEveryOtherAnswerToTheForm() {
		assertShows(answer(), R.id.question1, R.drawable.q1title, R.drawable.q1q);
		assertShows(answer(R.id.q1a1), R.id.question2, R.drawable.q2title, R.drawable.q2q);
		// Answer 2 or 3 of question 1, or any of the four answers to question 2, leads to the
		// third panel with the form.
		int[][] paths = {{R.id.q1a2}, {R.id.q1a3}, {R.id.q1a1, R.id.q2a1}, {R.id.q1a1, R.id.q2a2},
				{R.id.q1a1, R.id.q2a3}, {R.id.q1a1, R.id.q2a4}};
		for (int[] path : paths) {
			assertShows(answer(path), R.id.question3, R.drawable.q3title, R.drawable.q3q);
		}
	}
}
