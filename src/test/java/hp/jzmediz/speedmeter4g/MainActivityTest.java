/*
 * Drives the start tab end to end under Robolectric. Each test resets AppHost and points its API
 * and IP-lookup URLs either at StandInServers or at a closed port. It then starts Main and runs
 * one measurement through AppHost.runTest. The checks cover the returned Intent extras, the posts
 * the servers received, the row saved in ResultsDatabase and the stored preferences. The cases are
 * a full run, the animation setting, the built-in server list when the API cannot be reached, and
 * init data kept in preferences.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PassThroughTabActivity.class, AppHost.PassThroughTabHost.class,
		AppHost.PassThroughTabSpec.class, AppHost.TabActivities.class})
public class MainActivityTest {
	/** Nothing listens on port 1. */
	private static final String CLOSED = "http://127.0.0.1:1";
	// Created fresh in setUp and stopped in tearDown, so each test sees only the posts its own run
	// sent.
	private StandInServers servers;

	@Before
	public void setUp() throws IOException {
		// The tests read and write static state such as Main.results and Main.testServer, so each
		// one relies on this reset running before anything starts.
		AppHost.reset();
		servers = new StandInServers(80);
		// Takes the API base URL and the IP-lookup URL separately; two tests call it again
		// afterwards to swap in the closed port.
		AppHost.pointApiAt(servers.apiUrl(), servers.ipUrl());
	}

	@After
	public void tearDown() throws IOException {
		// Running in @After means the servers stop even when an assertion fails, so the next test
		// can open its own.
		servers.stop();
	}

	@Test
	public void startMeasuresAgainstTheServersAndSavesTheResult() {
		Main main = AppHost.startMain();
		Intent result = AppHost.runTest(main);

		// Latency can be 0 on loopback, hence >= 0; the -1 default makes a missing extra fail.
		assertTrue(result.getIntExtra("result_latency", -1) >= 0);
		assertTrue(result.getIntExtra("result_download", -1) > 0);
		assertTrue(result.getIntExtra("result_upload", -1) > 0);
		assertEquals("WIFI", result.getStringExtra("technology"));
		// The IP lookup is answered locally, so the reported address is the loopback address.
		assertEquals("127.0.0.1", result.getStringExtra("ip_address"));
		assertEquals("1", result.getStringExtra("test_id"));
		assertEquals("1", result.getStringExtra("test_id_pl"));
		List<String> actions = new ArrayList<String>();
		for (Map<String, String> post : servers.received())
			actions.add(post.get("action"));
		// Comparing the joined list pins both the count and the order of the five posts, so an
		// extra, missing or reordered post fails.
		assertEquals("[init, mresult, mobile-result, android, android]", actions.toString());

		// Sorting on time descending puts the newest row at position 0; after a single run it is
		// the only row.
		ResultsDatabase db = new ResultsDatabase(RuntimeEnvironment.getApplication()).open();
		Cursor cursor = db.queryTests("time", "DESC");
		TestResult row = db.readResult(cursor, 0);
		cursor.close();
		db.close();
		assertEquals(1, row.getId());
		assertEquals(1, row.getRank());
		// 1 is ConnectivityManager.TYPE_WIFI, which agrees with the "WIFI" technology extra.
		assertEquals(1, row.getNetworkType());
		// Download is read back as a floating value; the int cast compares it with the integer
		// extra, so the saved and reported results must match to the integer.
		assertEquals(result.getIntExtra("result_download", -1), (int) row.getDownload());
		assertEquals(1, Prefs.getTestsCounter(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void theAnimationsBoxDecidesWhetherTheResultsFadeIn() {
		// The box cleared in the settings tab: the results are set with no animation.
		Main main = AppHost.startMain();
		main.findViewById(R.id.ustawieniaMenuBtn).performClick();
		PreferencesActivity settings = (PreferencesActivity) main.getLocalActivityManager().getCurrentActivity();
		// performClick toggles the check box; this first toggle clears it, as the comment above
		// states.
		settings.findPreference("animationCbx").performClick(settings.getPreferenceScreen());
		main.findViewById(R.id.startMenuBtn).performClick();
		AppHost.runTest(main);
		// The same reference is checked after the second run as well, which relies on tab
		// switching keeping this MainActivity instance.
		MainActivity start = (MainActivity) main.getLocalActivityManager().getCurrentActivity();
		int[] results = {R.id.ping_value_txt, R.id.download_value_txt, R.id.upload_value_txt};
		for (int id : results)
			assertTrue(shadowOf(start.<View>findViewById(id)).getAnimations().isEmpty());

		// Checked again: each result fades in for the setting's time.
		main.findViewById(R.id.ustawieniaMenuBtn).performClick();
		// The settings reference from the first pass is reused; the second toggle checks the box
		// again.
		settings.findPreference("animationCbx").performClick(settings.getPreferenceScreen());
		main.findViewById(R.id.startMenuBtn).performClick();
		AppHost.runTest(main);
		// get(0) is safe only because the first pass left every view with no animation, so the
		// first recorded one belongs to this run.
		for (int id : results)
			assertEquals(Prefs.getAnimationDuration(main), shadowOf(start.<View>findViewById(id)).getAnimations().get(0).getDuration());
	}

	@Test
	public void withTheApiUnreachableTheTestRunsOnTheBuiltInList() {
		// Both URLs use the closed port, so the init request and the IP lookup both fail.
		AppHost.pointApiAt(CLOSED + "/api/", CLOSED + "/ip.php");
		Main main = AppHost.startMain();
		// Confirms that Main filled Main.results from the built-in list once the API failed.
		assertTrue(ApiClient.hasBuiltInServer(Main.results));

		// The built-in servers are not reachable from here: no phase gets a server.
		Intent result = AppHost.runTest(main);
		// Each phase reports -1; the 0 default keeps a missing extra from passing.
		assertEquals(-1, result.getIntExtra("result_latency", 0));
		assertEquals(-1, result.getIntExtra("result_download", 0));
		assertEquals(-1, result.getIntExtra("result_upload", 0));
		assertEquals("", result.getStringExtra("test_id"));
		// The history shows the phases with no result as the results tab knows them.
		ResultsDatabase db = new ResultsDatabase(RuntimeEnvironment.getApplication()).open();
		// A run in which every phase failed is still saved as exactly one row.
		assertEquals(1, db.count());
		Cursor cursor = db.queryTests("time", "DESC");
		TestResult row = db.readResult(cursor, 0);
		cursor.close();
		db.close();
		// The saved row turns the failed ping into the text "> 3000" and the failed throughput
		// into 0.0 rather than -1.
		assertEquals("> 3000", row.getPing());
		assertEquals(0.0, row.getDownload(), 0);
		assertEquals(0.0, row.getUpload(), 0);
	}

	@Test
	public void keptInitDataServesTheChosenServerAndAServerThatFailsIsLeftOut() {
		// Every shared server is down; the chosen user server 0 is up but for its latency port.
		String host = "\"http://127.0.0.1/speedtest.php\"";
		// The port on which StandInServers answers test requests; the JSON below gives it only to
		// the user server's download and upload.
		int up = servers.testPort();
		// Stored before Main starts. Every shared server and the user server's latency point at
		// port 1, where nothing listens.
		Prefs.setInitData(RuntimeEnvironment.getApplication(), "{\"status\":\"OK\","
				+ "\"serverLatency\":" + host + ",\"serverLatencyPort\":1,"
				+ "\"serversDownload\":{\"1\":" + host + "},\"serversDownloadPort\":{\"1\":1},"
				+ "\"serversUpload\":{\"1\":" + host + "},\"serversUploadPort\":{\"1\":1},"
				+ "\"userServers\":[{\"name\":\"Kept\",\"latency\":" + host + ",\"download\":" + host + ",\"upload\":" + host + "}],"
				+ "\"userServersPort\":[{\"latency\":1,\"download\":" + up + ",\"upload\":" + up + "}]}");
		// With the API unreachable, Main can only use the init data kept in preferences.
		AppHost.pointApiAt(CLOSED + "/api/", CLOSED + "/ip.php");
		Main main = AppHost.startMain();
		assertEquals("Kept", Main.results.get(0).getName());
		// Selects user server 0 for the coming run instead of automatic choice.
		Main.testServer = "0";

		Intent result = AppHost.runTest(main);
		// Only latency fails, on port 1, while download and upload still measure against testPort:
		// a failing phase does not stop the others.
		assertEquals(-1, result.getIntExtra("result_latency", 0));
		assertTrue(result.getIntExtra("result_download", -1) > 0);
		assertTrue(result.getIntExtra("result_upload", -1) > 0);
	}
}
