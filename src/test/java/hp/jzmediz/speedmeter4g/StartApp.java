/*
 * Runs the app once and prints what a user would see, without asserting anything. It starts
 * StandInServers, points the API at them, launches Main and runs one test. It then opens
 * AfterTestActivity with the Intent that run produced and prints its labelled fields. Last it
 * switches to the results tab and prints the header titles, each row's text and the number of
 * posts the API received.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServers;

/**
 * The app's start here (README): the stand-in servers, then Main as the launcher starts it; Start
 * is pressed, and what the after-test screen and the results tab show is printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PassThroughTabActivity.class, AppHost.PassThroughTabHost.class,
		AppHost.PassThroughTabSpec.class, AppHost.TabActivities.class})
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.reset();
		StandInServers servers = new StandInServers(80);
		try {
			AppHost.pointApiAt(servers.apiUrl(), servers.ipUrl());
			final Main main = AppHost.startMain();
			Intent afterTest = AppHost.runTest(main);

			// The activity receives the run's Intent with its result extras, as it would after a
			// test.
			Activity screen = Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get();
			System.out.println("After the test:");
			print(screen, R.id.after_test_ping_txt, R.string.pingTxt);
			print(screen, R.id.after_test_download_txt, R.string.downloadTxt);
			print(screen, R.id.after_test_upload_txt, R.string.uploadTxt);
			print(screen, R.id.after_test_tech_txt, R.string.technologiaTxt);
			print(screen, R.id.after_test_ip_txt, R.string.ipTxt);
			print(screen, R.id.after_test_isp_txt, R.string.ispTxt);

			main.findViewById(R.id.wynikiMenuBtn).performClick();
			final Activity results = main.getLocalActivityManager().getCurrentActivity();
			final ListView list = (ListView) results.findViewById(R.id.scoresList);
			// The results list fills asynchronously; printing waits until it has at least one row.
			AppHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter() != null && list.getAdapter().getCount() > 0;
				}
			});
			System.out.println("Results tab (" + text(results.findViewById(R.id.results_title_date_txt)) + " | "
					+ text(results.findViewById(R.id.results_title_ping_txt)) + " | "
					+ text(results.findViewById(R.id.results_title_download_txt)) + " | "
					+ text(results.findViewById(R.id.results_title_upload_txt)) + "):");
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				System.out.println("  " + text(list.getAdapter().getView(i, null, list)));
			System.out.println("Posts received by the stand-in API: " + servers.received().size());
		} finally {
			// Stopping in finally frees the servers' ports even if the run throws.
			servers.stop();
		}
	}

	private static void print(Activity screen, int view, int label) {
		System.out.println("  " + screen.getString(label) + ": " + text(screen.findViewById(view)));
	}

	/** The text of a view, or of the text views in it, joined. */
	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().replace('\n', ' ');
		StringBuilder all = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup gives the empty string.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String part = text(((ViewGroup) view).getChildAt(i));
				// Empty children are skipped so no doubled " | " separators appear.
				if (!part.isEmpty())
					all.append(all.length() > 0 ? " | " : "").append(part);
			}
		return all.toString();
	}
}
