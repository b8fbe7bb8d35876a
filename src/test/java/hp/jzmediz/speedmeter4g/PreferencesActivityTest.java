/*
 * Exercises the settings tab inside Main. setUp resets AppHost, makes the API unreachable and
 * starts Main. Helpers open the tab, click a preference, wait for a dialog's list and tap a row.
 * The tests cover the unit list and how it shows in Main and the results tab, the privacy policy
 * link, the server check that filters the tests_server list, the check's polling thread ending
 * with the tabs, and the offline toast.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PassThroughTabActivity.class, AppHost.PassThroughTabHost.class,
		AppHost.PassThroughTabSpec.class, AppHost.TabActivities.class})
public class PreferencesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	// Started anew in setUp for every test, after AppHost has been reset.
	private Main main;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.pointApiAt("http://127.0.0.1:1/api/", "http://127.0.0.1:1/ip.php");
		main = AppHost.startMain();
	}

	private PreferencesActivity openSettings() {
		main.findViewById(R.id.ustawieniaMenuBtn).performClick();
		// Each call clicks the settings button again, so it also brings the settings tab back from
		// another tab.
		return (PreferencesActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Clicks a preference as its row in the list would. */
	private static void click(PreferenceActivity settings, String key) {
		// Runs the preference's own click handling, for example opening a ListPreference's dialog,
		// without a real list row.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	/** The list of the latest dialog, once it shows with the given number of rows. */
	private static ListView dialogList(final int rows) {
		// The dialog can appear after the click returns, so the check is retried through
		// AppHost.waitFor until it holds.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				ListView list = dialog == null ? null : (ListView) dialog.findViewById(android.R.id.list);
				// Requiring the exact row count keeps a list that is still filling from being
				// returned early.
				return dialog.isShowing() && list != null && list.getAdapter().getCount() == rows;
			}
		});
		// Reads the dialog again after the wait rather than keeping a value found inside the
		// callable.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
	}

	private static void tap(ListView list, int row) {
		// Passes the adapter's view for the row and uses the row as both position and id, as a tap
		// on the list would.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void aChosenUnitIsSavedMirroredIntoMainAndShownInTheResultsTab() {
		PreferencesActivity settings = openSettings();
		assertTrue(main.findViewById(R.id.ustawieniaMenuBtn).isSelected());
		// The defaults before any change are unit "1" and sort "DESC".
		assertEquals("1", ((ListPreference) settings.findPreference("unit")).getValue());
		assertEquals("DESC", ((ListPreference) settings.findPreference("sort")).getValue());

		click(settings, "unit");
		tap(dialogList(2), 0);
		// Choosing row 0 updates Main.unit as the integer 0 and writes the string "0" into
		// myPrefs.
		assertEquals(0, Main.unit);
		assertEquals("0", app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("unit", ""));
		// Changing the unit leaves the results order at "time".
		assertEquals("time", Main.order);

		main.findViewById(R.id.wynikiMenuBtn).performClick();
		TextView download = (TextView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.results_title_download_txt);
		// Unit 0 is kbps, so the results tab labels its download column in kbps.
		assertTrue(download.getText().toString().endsWith("(kbps)"));

		settings = openSettings();
		click(settings, "privacy_policy");
		// Activities started earlier stay queued on the shadow application, so intents are drained
		// until the VIEW one appears.
		Intent link = shadowOf(app).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(link.getAction()))
			link = shadowOf(app).getNextStartedActivity();
		assertEquals("https://privacy-policy.example/", link.getDataString());
	}

	@Test
	public void theServerCheckOffersAutoAndTheServersThatAnswered() throws IOException {
		StandInServers servers = new StandInServers(80);
		try {
			// Two entries with the same URL that differ only in port: port 1 is closed and the
			// other is the port StandInServers answers on.
			Main.results.clear();
			Main.results.add(new ServerEntry2(0, "Down", new ServerAddress("http://127.0.0.1/speedtest.php", 1), false));
			Main.results.add(new ServerEntry2(1, "Up", new ServerAddress("http://127.0.0.1/speedtest.php", servers.testPort()), false));
			PreferencesActivity settings = openSettings();

			// The click starts the server check; the dialog shows once the check has built its
			// list.
			click(settings, "tests_server");
			ListView list = dialogList(2);
			ListPreference server = (ListPreference) settings.findPreference("tests_server");
			// The entries are "Auto" followed by each server that answered, so "Down" is left out.
			assertEquals("[Auto, Up]", java.util.Arrays.toString(server.getEntries()));
			// 1 is the state left after a finished check; the offline test waits for 0 instead.
			assertEquals(1, NetTestApp.serverCheckState);

			tap(list, 1);
			// The row "Up" stores its entry's id, the 1 passed to ServerEntry2, both in Main and
			// in myPrefs.
			assertEquals("1", Main.testServer);
			assertEquals("1", app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("tests_server", ""));

			// Asked for once the check has answered, the list still shows.
			((CustomListServerPreference) server).showDialog(null);
			// Once the check has answered, showing the dialog again gives the two-row list
			// straight away.
			assertEquals(2, dialogList(2).getAdapter().getCount());
		} finally {
			// Stopping in finally frees the servers' ports even when an assertion fails.
			servers.stop();
		}
	}

	/** Waits until the server list's polling thread runs, or until it has ended. */
	private static void waitForServerList(final boolean running) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Matches frames whose class name starts with CustomListServerPreference's name,
				// which also covers its inner and anonymous classes.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
					for (StackTraceElement frame : stack)
						if (frame.getClassName().startsWith(CustomListServerPreference.class.getName()))
							return running;
				// No matching frame in any thread counts as done when waiting for the end, and as
				// not yet started otherwise.
				return !running;
			}
		});
	}

	@Test
	public void aServerListWaitingBehindARunningTestEndsWithTheTabs() {
		PreferencesActivity settings = openSettings();
		// While the start tab measures, no server check starts, so the list waits.
		MainActivity.testRunning = true;
		click(settings, "tests_server");
		// A thread that has just started shows no frames yet.
		waitForServerList(true);

		// Destroying every activity Main hosts must also end the waiting thread; the following
		// wait checks that its frames disappear.
		main.getLocalActivityManager().dispatchDestroy(true);
		waitForServerList(false);
	}

	@Test
	public void offlineTheServerCheckOnlyShowsTheToast() {
		PreferencesActivity settings = openSettings();
		// With a null active network the app sees no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		click(settings, "tests_server");
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The check returns to state 0 when it ends without offering a list.
				return NetTestApp.serverCheckState == 0;
			}
		});
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText);
		assertEquals(app.getString(R.string.brakPolaczeniaTxt), toast.getText().toString());
		// The latency stays at -1, not the -2 a probe of a silent server leaves, so the offline
		// check ends before any probe runs.
		assertEquals(-1, Main.results.get(0).getLatency());
	}
}
