package hp.jzmediz.speedmeter4g;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.widget.TabHost;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric: Main started as the launcher starts it, with its tab
 * activities really running inside it (see ../shared/NOTES.md), and a clock that goes on while a
 * test waits.
 */
public class AppHost {

	/** Lets the real TabActivity code run on Main's own layout. */
	@Implements(TabActivity.class)
	public static class PassThroughTabActivity extends ShadowActivity {
	}

	/**
	 * An empty shadow, as above, lets the real TabHost and TabSpec code build the tabs.
	 */
	@Implements(TabHost.class)
	public static class PassThroughTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PassThroughTabSpec {
	}

	/** Starts each tab's activity with Robolectric, as a child of Main, one resumed at a time. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private Activity parent;
		private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> controller = controllers.get(id);
			// The tab being left is paused before another one is shown, so only one tab is resumed
			// at a time.
			if (current != null && current != controller)
				current.pause();
			if (controller == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent);
				// The parent is set before onCreate, so the start tab's onResume finds Main's menu
				// buttons.
				shadowOf(controller.get()).setParent(parent);
				// A first visit runs the whole start-up; later visits only resume.
				controller.create().start().postCreate(null).resume();
				controllers.put(id, controller);
			} else if (current != controller) {
				controller.resume();
			}
			current = controller;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return controllers.containsKey(id) ? controllers.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		/**
		 * The controllers drive each tab's lifecycle, so Main's own dispatch calls do nothing
		 * here.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected void dispatchResume() {
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
		}

		@Implementation
		protected void dispatchStop() {
		}

		/** Main closing closes its tabs. */
		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : controllers.values())
				controller.destroy();
		}

		@Implementation
		protected Bundle saveInstanceState() {
			// No tab state is saved.
			return null;
		}
	}

	/** Points every URL of ApiClient at base, so no run calls the addresses that the code names. */
	public static void pointApiAt(String base, String ipUrl) {
		// Call this before startMain, since the start tab posts its init request as soon as it is
		// created.
		ApiClient.apiUrl = base;
		ApiClient.failoverUrl = base;
		ApiClient.statsUrl = base;
		ApiClient.androidUrl = base;
		ApiClient.mobileResultUrl = base;
		ApiClient.ipUrl = ipUrl;
	}

	/** Clears what the app keeps in static fields, which outlive one test. */
	public static void reset() {
		Main.results.clear();
		Main.tabHistory.clear();
		MainActivity.testRunning = false;
		// Short phases, and no data cap: loopback reaches the caps before any speed is shown.
		SpeedDownloader.maxBytes = Long.MAX_VALUE;
		SpeedUploader.maxTransferBytes = Long.MAX_VALUE;
		// 1500 ms per phase, with 3 threads each for download and upload.
		SpeedDownloader.testDurationMs = 1500;
		SpeedDownloader.threadCount = 3;
		SpeedUploader.testDurationMs = 1500;
		SpeedUploader.defaultThreadCount = 3;
		LatencyTester.samplesPerHost = 5;
	}

	/** Starts Main as the launcher does, on a device on Wi-Fi, and waits until its start tab is ready. */
	public static Main startMain() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Makes getTypeName() return "WIFI", which runTest stores as the technology.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Start is enabled only by loadInitData's last step, so this waits for the server
				// list.
				return ((MainActivity) main.getLocalActivityManager().getCurrentActivity()).findViewById(R.id.start_btn).isEnabled();
			}
		});
		return main;
	}

	/** Presses Start on the start tab and waits for the after-test screen, whose intent it returns. */
	public static Intent runTest(Main main) {
		MainActivity start = (MainActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.startTabTxt));
		start.findViewById(R.id.start_btn).performClick();
		// MainActivity sets the flag before its test thread starts, so it holds right after the
		// click.
		if (!MainActivity.testRunning)
			throw new AssertionError("Start did not start a test");
		final ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Main's permission requests are started activities too.
				for (Intent next; (next = shadow.getNextStartedActivity()) != null; )
					if (next.getComponent() != null && next.getComponent().getClassName().equals(AfterTestActivity.class.getName()))
						started[0] = next;
				return started[0] != null;
			}
		});
		if (MainActivity.testRunning)
			throw new AssertionError("the test still runs");
		return started[0];
	}

	/** Runs the main looper, with its clock, until the condition holds; fails after a minute. */
	public static void waitFor(Callable<Boolean> condition) {
		// A minute of real time, not of the looper's clock.
		long deadline = System.currentTimeMillis() + 60000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("timed out");
				// Moves the looper's clock on by 200 ms, running posted tasks and timers. The real
				// sleep gives the background threads time to work.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition that throws fails the test the same way as a timeout.
			throw new AssertionError(e);
		}
	}
}
