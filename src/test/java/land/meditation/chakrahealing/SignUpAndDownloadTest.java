/*
 * Robolectric tests of sign-up and track download against a stub server run as a separate process
 * once per class, plus short-lived HttpServers inside the test for slow or dropped downloads.
 * Before each test, signup.url, which PostEmail reads, and media.url are pointed at the stub.
 * AsyncTasks run on a single-thread executor, so finishBackground() can wait for them and then
 * idle the main looper to deliver their results. The stub's tracks and subscribers.txt share one
 * temp folder for all tests.
 */
package land.meditation.chakrahealing;

import static land.meditation.chakrahealing.MainActivityTest.registered;
import static land.meditation.chakrahealing.QuestionnaireTest.answer;
import static land.meditation.chakrahealing.TimerActivityTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import land.meditation.chakra.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Sign-up and track download against stubs/StubServer.java, on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndDownloadTest {

	/**
	 * Folder handed to the stub: files written here are served under /app/, and each posted form
	 * is appended to subscribers.txt here.
	 */
	private static File folder;
	private static Process standIn;
	private static String address;
	private ExecutorService background;

	@BeforeClass
	public static void startStandIn() throws Exception {
		folder = Files.createTempDirectory("stand-in").toFile();
		// Runs the stub as a single-file source program with the running JVM's own java binary;
		// port 0 lets it take a free port, and stderr is merged so one reader sees all output.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0", folder.getPath())
				.redirectErrorStream(true).start();
		String first = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		address = "http://127.0.0.1:" + first.substring(first.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopStandIn() {
		// destroy() ends the stub process so it does not outlive the test run.
		standIn.destroy();
	}

	@Before
	public void pointTheAppAtTheStandIn() {
		System.setProperty("media.url", address);
		System.setProperty("signup.url", address + "/addsubscriber/regular");
		// A fresh executor for each test is needed because finishBackground() shuts it down;
		// AsyncTasks run on it rather than on Robolectric's default.
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/**
	 * Shutdown still lets queued tasks finish; waiting up to 20 s and then idling the main looper
	 * delivers their results and any UI work they posted.
	 */
	private void finishBackground() throws Exception {
		background.shutdown();
		assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * An empty list when nothing has been posted yet, so counts taken before and after can be
	 * compared.
	 */
	private List<String> subscribers() throws Exception {
		File file = new File(folder, "subscribers.txt");
		return file.exists() ? Files.readAllLines(file.toPath()) : Arrays.asList();
	}

	private Questionnaire submit(String name, String email, int... answers) {
		Questionnaire activity = answer(answers);
		((EditText) activity.findViewById(R.id.name)).setText(name);
		((EditText) activity.findViewById(R.id.email)).setText(email);
		activity.findViewById(R.id.submit).performClick();
		return activity;
	}

	/** A media server inside the test, on a free port of 127.0.0.1, that the app is pointed at. */
	private HttpServer serveMedia(HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", handler);
		server.start();
		// Overrides media.url for this test only; the @Before method points it back at the stub
		// for the next test.
		System.setProperty("media.url", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	private String latestAlertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void validSignUpPostsTheFormSavesTheUserAndOpensMain() throws Exception {
		// The spaces around the name are expected to be trimmed, and answers 1 then 3 give type
		// "13" and campaign "chakra13", which the stub writes as one tab-separated line.
		Questionnaire activity = submit("  Ann Lee  ", "ann@example.org", R.id.q1a1, R.id.q2a3);
		finishBackground();

		assertTrue(subscribers().contains("chakra13\tAnn Lee\tandroid\tann@example.org"));
		SharedPreferences saved = activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		assertEquals("Ann Lee", saved.getString("name", null));
		assertEquals("ann@example.org", saved.getString("email", null));
		// The questionnaire asks no gender, so an empty string is saved.
		assertEquals("", saved.getString("gender", null));
		assertEquals("13", saved.getString("type", null));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badEmailIsReportedBeforeTheNameAndPostsNothing() throws Exception {
		int before = subscribers().size();
		// Only the e-mail alert is expected here even though the name is "A"; the second submit,
		// with a valid address, shows that " A " is refused as a name.
		Questionnaire activity = submit("A", "ann@", R.id.q1a2);
		assertEquals("Invalid e-mail address", latestAlertTitle());

		submit(" A ", "ann@example.org", R.id.q1a3);
		assertEquals("Invalid name", latestAlertTitle());
		// Neither submit may post, so the subscriber count stays the same and no activity is
		// started.
		finishBackground();
		assertEquals(before, subscribers().size());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void missingTrackIsDownloadedThenTheTimerOpens() throws Exception {
		// Random bytes, so the saved file matches only if the whole track was copied byte for
		// byte.
		byte[] track = new byte[10000];
		new Random().nextBytes(track);
		// The stub serves this name under /app/, while the app is expected to save the track under
		// the lower-case name checked below.
		Files.write(new File(folder, "RootChakraMeditation.mp3").toPath(), track);
		MainActivity activity = registered();
		activity.findViewById(R.id.starthealingmeditation).performClick();

		// The progress dialog's message is expected to end, after its last newline, with one of
		// the randomquotes strings.
		String message = shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
		String quote = message.substring(message.lastIndexOf('\n') + 1);
		assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.randomquotes)).contains(quote));
		finishBackground();

		File saved = new File(activity.getExternalFilesDir(null), "rootchakrameditation.mp3");
		assertArrayEquals(track, Files.readAllBytes(saved.toPath()));
		Intent timer = shadowOf(activity).getNextStartedActivity();
		assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
		assertEquals(1, timer.getIntExtra("currentAudio", 0));
		assertEquals(1, timer.getIntExtra("currentChakra", 0));
	}

	@Test
	public void cancelDeletesThePartialDownloadAndOpensNothing() throws Exception {
		// A media server that holds back the rest of the track until Cancel has been pressed.
		CountDownLatch cancelled = new CountDownLatch(1);
		// Declares 8192 bytes but sends only the first 4096 until the latch opens, so the download
		// is still under way when Cancel is pressed.
		HttpServer slow = serveMedia(exchange -> {
			exchange.sendResponseHeaders(200, 8192);
			OutputStream body = exchange.getResponseBody();
			body.write(new byte[4096]);
			body.flush();
			try {
				cancelled.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(new byte[4096]);
			exchange.close();
		});

		MainActivity activity = registered();
		activity.findViewById(R.id.starthealingmeditation).performClick();
		File partial = new File(activity.getExternalFilesDir(null), "rootchakrameditation.mp3");
		// Polls until part of the track has been written, so Cancel hits a download in progress.
		await(() -> partial.length() > 0);
		((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling delivers the Cancel click before the server is allowed to send the rest of the
		// track.
		shadowOf(Looper.getMainLooper()).idle();
		cancelled.countDown();
		finishBackground();
		slow.stop(0);

		assertFalse(partial.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void droppedDownloadKeepsNoFileAndOpensNothing() throws Exception {
		// A media server whose connection drops after the first part of the track.
		HttpServer dropping = serveMedia(exchange -> {
			// Length 0 means a chunked body; throwing after 4096 bytes ends the exchange, so the
			// client sees the connection drop mid-track.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[4096]);
			exchange.getResponseBody().flush();
			throw new IOException("dropped");
		});

		MainActivity activity = registered();
		activity.findViewById(R.id.starthealingmeditation).performClick();
		finishBackground();
		dropping.stop(0);

		assertFalse(new File(activity.getExternalFilesDir(null), "rootchakrameditation.mp3").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The progress dialog must also be dismissed, not only the file removed.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutANetworkTheAppAsksForOne() {
		MainActivity activity = registered();
		// Clearing the active network makes the app see no connection, and the start click is then
		// expected to show an alert titled "No Internet Connection".
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.starthealingmeditation).performClick();
		assertEquals("No Internet Connection", latestAlertTitle());
	}
}
