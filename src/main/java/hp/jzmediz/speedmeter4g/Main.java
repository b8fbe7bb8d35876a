/*
 * Hosts three tabs (start, results, settings) in a TabActivity and keeps app-wide state in static
 * fields: settings from shared preferences, tab history, a paused flag and a phone signal
 * listener. onCreate registers the listener, loads the settings, installs the analytics exception
 * handler, builds the tabs and wires three buttons to selectTab, which switches tab, records it
 * and sends an analytics event. onResume asks for location permission first and phone-state
 * permission second, each at most once per onCreate; onRequestPermissionsResult follows the
 * location answer with the phone request. onDestroy stops the listener and frees ad and drawable
 * resources.
 */
package hp.jzmediz.speedmeter4g;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class Main extends TabActivity {
	public static ArrayList<ServerEntry2> results = new ArrayList<ServerEntry2>();
	/**
	 * onCreate adds 0 and each selectTab call appends its index; nothing here removes entries, and
	 * being static the list keeps growing across re-created activities in one process.
	 */
	public static List<Integer> tabHistory = new ArrayList<Integer>();

	public static String testServer;
	public static boolean tweenAnimations;
	/**
	 * Parsed in onCreate with Long.valueOf from a string preference, so a non-numeric stored value
	 * throws NumberFormatException there.
	 */
	public static long unit;
	public static String order;
	public static String sort;
	public static boolean sentStatisticsEnabled;
	public static String testMethod;
	public static String measurementMethod;
	public static boolean optimizeData;
	/**
	 * Replaced by a new listener on every onCreate; onDestroy unregisters whichever one is
	 * current.
	 */
	public static SignalListener signalListener;
	/**
	 * Cleared in onResume and set in onPause.
	 */
	public static boolean paused;
	/**
	 * Reset in onCreate and set when the first request is made, so each permission is asked for at
	 * most once per activity creation.
	 */
	private static boolean locationPermissionRequested;
	private static boolean phonePermissionRequested;

	private SharedPreferences prefs;

	/**
	 * Width in pixels of the default display, read through a fresh DisplayMetrics.
	 */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.widthPixels;
	}

	/**
	 * Inflates the custom toast layout and shows the message briefly at the bottom of the screen.
	 */
	private void showToast(CharSequence message) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);

		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.heightPixels;
	}

	/**
	 * Starts from the first child of the content view; any exception on the way, such as a failed
	 * ViewGroup cast, leaves nothing to release. unloadDrawables runs first and empties
	 * non-adapter groups, so recycleBitmaps then reaches only the views still attached.
	 */
	public static void releaseDrawables(Activity activity) {
		View ll = null;

		try {
			ll = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		} catch (Exception e) {
			ll = null;
		}
		if (ll != null) {
			unloadDrawables(ll);
			recycleBitmaps(ll);
		}
	}

	/**
	 * Walks the tree depth first, clearing each background's callback before removing a group's
	 * children. AdapterView is skipped because its removeAllViews throws; other exceptions from
	 * removal are swallowed.
	 */
	public static void unloadDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unloadDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				if (!(view instanceof AdapterView))
					((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Casts every background to BitmapDrawable, so any other drawable type throws
	 * ClassCastException, which is caught and ends the walk for that view. Children are visited
	 * only when the view has no background. For example, a ViewGroup with a background has its
	 * bitmap recycled but its children are not visited.
	 */
	public static void recycleBitmaps(View view) {
		try {
			View viewLeaf = null;

			if (view.getBackground() != null) {
				if (!((BitmapDrawable) view.getBackground()).getBitmap().isRecycled()) {
					((BitmapDrawable) view.getBackground()).getBitmap().recycle();
					view.getBackground().setCallback(null);
				} else {
					view.getBackground().setCallback(null);
				}
			} else {
				viewLeaf = view;
			}

			if (viewLeaf instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) viewLeaf).getChildCount(); i++) {
					recycleBitmaps(((ViewGroup) viewLeaf).getChildAt(i));
				}

				((ViewGroup) viewLeaf).removeAllViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the tab, appends the index to tabHistory and sends an analytics event for indices
	 * 0, 1 and 2; any other index sends no event.
	 */
	public void selectTab(int i) {
		getTabHost().setCurrentTab(i);

		tabHistory.add(Integer.valueOf(i));

		// google analytics
		// Get tracker.
		if (i == 0) {
			Tracker t = ((NetTestApp) getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER);
			t.send(
					new HitBuilders.EventBuilder()
							.setAction("i_start_tab")
							.build());
		} else if (i == 1) {
			Tracker t = ((NetTestApp) getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER);
			t.send(
					new HitBuilders.EventBuilder()
							.setAction("i_results_tab")
							.build());
		} else if (i == 2) {
			Tracker t = ((NetTestApp) getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER);
			t.send(
					new HitBuilders.EventBuilder()
							.setAction("i_settings_tab")
							.build());
		}
	}
	
	/**
	 * Fields hold their start values until the first callback, then are overwritten on every
	 * signal change.
	 */
	public static class SignalListener extends PhoneStateListener {
		public int signalLevel = 0;
		public int signalDbm = 99;
		public int signalAsuLevel = 99;
		
		@Override
		public void onSignalStrengthsChanged (SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
		
			signalLevel = DeviceInfoCollector.getSignalLevel(signalStrength);
			signalDbm = DeviceInfoCollector.getSignalDbm(signalStrength);
			signalAsuLevel = DeviceInfoCollector.getSignalAsuLevel(signalStrength);
		}		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset so that each new activity instance may ask for each permission once more.
		locationPermissionRequested = false;
		phonePermissionRequested = false;
		
		// get signal strength params
		signalListener = new SignalListener();
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		
		// Seeds the history with the start tab, which the TabHost shows first.
		tabHistory.add(Integer.valueOf(0));

		// Each read below has a fallback value that is used when the key is missing from the
		// "myPrefs" file.
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		testServer = prefs.getString("tests_server", "-1");
		tweenAnimations = prefs.getBoolean("animationCbx", true);
		unit = Long.valueOf(prefs.getString("unit", "1"));
		order = prefs.getString("ord", "time");
		sort = prefs.getString("sort", "DESC");
		sentStatisticsEnabled = prefs.getBoolean("sentStatisticsCbx", true);
		testMethod = prefs.getString("test_method", "0");
		measurementMethod = prefs.getString("measurement_method", "0");
		optimizeData = prefs.getBoolean("optimize_data", true);

		// Obtain the shared Tracker instance.
		NetTestApp application = (NetTestApp) getApplication();
		final Tracker t = application.getTracker(NetTestApp.TrackerId.APP_TRACKER);

		// Wraps the current default handler once, so uncaught exceptions pass through the analytics
		// handler and then reach the previous one.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter))
			Thread.setDefaultUncaughtExceptionHandler(new
					ExceptionReporter(t,
							Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		super.onCreate(savedInstanceState);

		setTheme(R.style.SpeedTestTheme);

		setContentView(R.layout.main);
		// With readAgain false, the XML defaults are written only if they have never been applied
		// before.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		final Button startButton = (Button) findViewById(R.id.startMenuBtn);
		final Button resultsButton = (Button) findViewById(R.id.wynikiMenuBtn);
		final Button settingsButton = (Button) findViewById(R.id.ustawieniaMenuBtn);
		FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

		tabContent.setVerticalScrollBarEnabled(false);
		tabContent.setHorizontalScrollBarEnabled(false);

		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec;
		Intent intent;

		// setup must precede addTab when the TabHost has not already been set up.
		tabHost.setup();

		// Tabs are added in the order start, results, settings, which fixes the indices 0, 1 and 2
		// used by selectTab and the buttons.
		intent = new Intent().setClass(this, MainActivity.class);

		spec = tabHost.newTabSpec(getResources().getString(R.string.startTabTxt)).setIndicator(getResources().getString(R.string.startTabTxt)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ResultsActivity.class);

		spec = tabHost.newTabSpec(getResources().getString(R.string.wynikiTabTxt)).setIndicator(getResources().getString(R.string.wynikiTabTxt)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PreferencesActivity.class);

		spec = tabHost.newTabSpec(getResources().getString(R.string.ustawieniaTabTxt)).setIndicator(getResources().getString(R.string.ustawieniaTabTxt)).setContent(intent);
		tabHost.addTab(spec);

		// Each button selects its tab, marks only itself as selected and makes only its own label
		// bold.
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(0);
				startButton.setSelected(true);
				resultsButton.setSelected(false);
				settingsButton.setSelected(false);
				startButton.setTypeface(Typeface.create(startButton.getTypeface(), Typeface.BOLD));
				resultsButton.setTypeface(Typeface.create(resultsButton.getTypeface(), Typeface.NORMAL));
				settingsButton.setTypeface(Typeface.create(settingsButton.getTypeface(), Typeface.NORMAL));
			}
		});
		resultsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(1);
				startButton.setSelected(false);
				resultsButton.setSelected(true);
				settingsButton.setSelected(false);
				startButton.setTypeface(Typeface.create(startButton.getTypeface(), Typeface.NORMAL));
				resultsButton.setTypeface(Typeface.create(resultsButton.getTypeface(), Typeface.BOLD));
				settingsButton.setTypeface(Typeface.create(settingsButton.getTypeface(), Typeface.NORMAL));
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(2);
				startButton.setSelected(false);
				resultsButton.setSelected(false);
				settingsButton.setSelected(true);
				startButton.setTypeface(Typeface.create(startButton.getTypeface(), Typeface.NORMAL));
				resultsButton.setTypeface(Typeface.create(resultsButton.getTypeface(), Typeface.NORMAL));
				settingsButton.setTypeface(Typeface.create(settingsButton.getTypeface(), Typeface.BOLD));
			}
		});
	}

	/**
	 * Frees the ad view and drawables before super.onDestroy, while the views can still be found
	 * by id, and stops the signal readings that onCreate registered.
	 */
	protected void onDestroy() {
		// Destroy the AdView
		AdView adView = (AdView) findViewById(R.id.main_ad);
		if (adView != null) {
			adView.destroy();
		}
		// Runs before super.onDestroy, while findViewById still finds the views.
		unloadDrawables(findViewById(android.R.id.tabhost));
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
		System.gc();

		super.onDestroy();
	}

	/**
	 * Pauses the ad and raises the shared paused flag before the superclass pauses.
	 */
	protected void onPause() {
		// Pause the AdView.
		AdView adView = (AdView) findViewById(R.id.main_ad);
		if (adView != null) {
			adView.pause();
		}

		paused = true;

		super.onPause();
	}

	/**
	 * Code 1 is the location request made in onResume. When it was not cancelled, the phone
	 * permission was not yet asked for and is not granted, the phone request follows with code 2.
	 * Code 2 results go unhandled. The rationale branch only adds a toast before making the same
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& !phonePermissionRequested
						&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					phonePermissionRequested = true;
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.READ_PHONE_STATE)) {
						showToast(getResources().getString(R.string.permissionDecription));
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.READ_PHONE_STATE},
								2);
					} else {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.READ_PHONE_STATE},
								2);
					}
				}
			}
		}
	}

	/**
	 * Resumes the ad and clears paused, then requests at most one permission. For example, on a
	 * first resume with neither permission granted, location is asked for with code 1 and the
	 * phone request comes from onRequestPermissionsResult.
	 */
	public void onResume() {
		// Resume the AdView.
		AdView adView = (AdView) findViewById(R.id.main_ad);
		if (adView != null) {
			adView.resume();
		}

		paused = false;

		super.onResume();

		if (!locationPermissionRequested
				&& ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			locationPermissionRequested = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				showToast(getResources().getString(R.string.permissionDecription));
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
			}
		} else if  (!phonePermissionRequested
				&& ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			phonePermissionRequested = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_PHONE_STATE)) {
				showToast(getResources().getString(R.string.permissionDecription));
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						2);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						2);
			}
		}
	}
}
