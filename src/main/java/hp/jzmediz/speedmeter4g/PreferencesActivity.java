/*
 * Implements the settings screen, hosted inside a parent activity. It loads stored choices into
 * its preference widgets, writes every change back to a "myPrefs" store and mirrors each value
 * into static fields on Main. The test-server list starts with an "Auto" entry followed by every
 * server in Main.results. Tapping that list starts ServerTestTask, which probes all servers on
 * background threads behind a progress dialog; a callback then sorts the servers by latency and
 * rebuilds the list from those that answered. NetTestApp.serverCheckState is set to -1 when a
 * check is requested, 1 when a check finds a working server, and 0 when it fails or a dialog is
 * already up. onCreate must run first, because it binds the widget fields and the static store the
 * other methods read.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static, so every instance shares the store opened in onCreate; every read and write in this
	 * class goes through it.
	 */
	private static SharedPreferences prefs;
	ListPreference testServerPref, unitPref, orderPref, sortPref, testMethodPref, measurementMethodPref;
	
	CheckBoxPreference sendStatisticsPref, animationPref, optimizeDataPref;
	Preference privacyPolicyPref;
    /**
     * Progress dialog for the server check. ServerTestTask.onPreExecute creates it, and onPause
     * sets it to null so a late onPostExecute finds nothing to dismiss.
     */
    Dialog progressDialog;

	/**
	 * Shows text at the bottom of the screen for a short time, using the custom toast layout on
	 * the application context. Must be called on the UI thread, as ServerTestTask does through
	 * runOnUiThread.
	 */
	private void showCustomToast(CharSequence text) {
		LayoutInflater inflater = getLayoutInflater();
	    
	    View layout = inflater.inflate(R.layout.custom_toast_layout,
	                                   (ViewGroup) findViewById(R.id.toast_layout_root));

	    TextView toastTxt = (TextView) layout.findViewById(R.id.toastText);
	    toastTxt.setText(text);

	    Toast toast = new Toast(getApplicationContext());
	    toast.setGravity(Gravity.BOTTOM, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    toast.show();
	}
	
	/**
	 * Returns true once no tester reports running. An empty list counts as done, so the wait loop
	 * in doInBackground ends at once when Main.results is empty.
	 */
	private boolean allTestsDone(List<ServerTester> pools) {
        for (int i=0; i<pools.size(); i++) {
            if (pools.get(i).running) {
                return false;
            }
        }
        return true;
    }

    /**
     * Receives the ServerTestTask result, an Integer that is 1 if at least one server answered and
     * 0 otherwise.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * Reaches the activity only through a weak reference; each step fetches it again and returns
     * early when it has been collected.
     */
    private static class ServerTestTask extends AsyncTask<Void, Void, Integer> {
        ResultCallback listener;
        private final WeakReference<PreferencesActivity> activityRef;

        public ServerTestTask(ResultCallback listener, PreferencesActivity activity) {
            this.listener = listener;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... param) {
            int workingServers = 0;
            final PreferencesActivity activity;
            
            if (activityRef != null) {
            	activity = activityRef.get();
            } else {
            	return 0;
            }
            
            if (activity != null) {
            	// This method runs on a worker thread, so without a connection the toast is posted
            	// to the UI thread, and the task reports 0 without probing.
            	if (!CountryProvider.isOnline(NetTestApp.getAppContext())) {
                	activity.runOnUiThread(new Runnable() {
		                public void run() {
		                    activity.showCustomToast(activity.getResources().
		                    		getString(R.string.brakPolaczeniaTxt));
		                }
		            });
		            return 0;
                }
            } else {
            	return 0;
            }
            
            // A Main.testMethod of "0" selects the socket method for every tester; any other value
            // passes false.
            boolean testSocketMethod = Main.testMethod.equals("0");
            List<ServerTester> servers = new ArrayList<ServerTester>();
            List<Thread> runners = new ArrayList<Thread>();

            // Creates one tester and one thread per entry of Main.results. All threads are started
            // before the wait begins, so the probes run in parallel.
            for (int i=0; i<Main.results.size(); i++) {
                servers.add(new ServerTester(testSocketMethod, Main.results.get(i), activity));
                runners.add(new Thread(servers.get(servers.size() - 1)));
            }

            for (int i=0; i<runners.size(); i++) {
                if (runners.get(i) != null)
                    runners.get(i).start();
            }
            
            // Polls every 100 ms until every tester has stopped or 3000 ms have passed, whichever
            // comes first. Threads still running at the limit are neither stopped nor joined.
            long timeStart = System.currentTimeMillis();
            while (!activity.allTestsDone(servers)
                    && System.currentTimeMillis() - timeStart < 3000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Counts working servers from the latency stored on each Main.results entry, not from
            // the testers, and a negative latency is not counted. Example: latencies 40, -1 and
            // 120 give 2, so the task returns 1.
            for (int i=0; i<Main.results.size(); i++) {
                if (Main.results.get(i).getLatency() >= 0)
                    workingServers++;
            }
            
            if (NetTestApp.debug) {
                Log.e("user server SUMMARY", "user servers working: " + workingServers);
            }
            
            return (workingServers > 0) ? 1 : 0;
        }

        /**
         * Runs on the UI thread before doInBackground. It builds a translucent, non-cancelable
         * dialog without a title and shows it only while the activity is not finishing.
         */
        @Override
        protected void onPreExecute() {
        	PreferencesActivity activity = null;
            
            if (activityRef != null) {
            	activity = activityRef.get();
            } else {
            	return;
            }
            
            if (activity != null) {
            	activity.progressDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
		        
		        //request no window title for dialog
		        activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		        activity.progressDialog.setContentView(R.layout.progress_dialog);
		        activity.progressDialog.setCancelable(false);
		        
		        TextView progressTxt = (TextView) activity.progressDialog.findViewById(R.id.progressDialogTxt);
		        progressTxt.setText(activity.getResources().getString(R.string.testowanieSerwerowTxt));
		        if (!activity.isFinishing())
		       	 	activity.progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The callback runs first, even when the activity has been collected. The dialog is
            // dismissed afterwards only if both the activity and its dialog still exist.
            listener.onResult(result);
            PreferencesActivity activity = null;
            if (activityRef != null) {
            	activity = activityRef.get();
            } else {
            	return;
            }
            
            if (activity != null)
            	if (activity.progressDialog != null)
            		activity.progressDialog.dismiss();
        }
    }

	/**
	 * Fills the server list and loads every other widget from the store. It needs the widget
	 * fields bound in onCreate, and onResume calls it again so each return to the screen reloads
	 * the stored values.
	 */
	private void populateFromPreferences() {
		testServerPref= (ListPreference) findPreference("tests_server");
		// Skipped while Main.results is null, which leaves the server list as the XML resource
		// defines it; the other widgets below are still loaded.
		if (testServerPref != null && Main.results != null)
		{
			// Index 0 is the "Auto" entry with value "-1", so both arrays are one longer than
			// Main.results. Entry values are the server ids as strings.
			String[] testServers = new String[Main.results.size() + 1];
			String[] testServersIndexes = new String[Main.results.size() + 1];
			
			testServers[0] = "Auto";
			testServersIndexes[0] = "-1";
			
			for (int i=0; i < Main.results.size(); i++)
			{
				testServers[i + 1] = Main.results.get(i).getName();
				testServersIndexes[i + 1] = Integer.toString(Main.results.get(i).getId());
			}
				
			testServerPref.setEntries(testServers);
			testServerPref.setEntryValues(testServersIndexes);
			
			// Restores the saved server id, falling back to "Auto". Each mismatch sets "-1", while
			// a match sets the id and stops, so an id no longer in the list ends as "Auto".
			// Example: with ids -1, 3 and 7, a saved "7" selects 7 and a saved "9" ends as "-1".
			String servers = prefs.getString("tests_server", 
					testServerPref.getEntryValues()[0].toString());
			for (int i=0; i < testServerPref.getEntryValues().length; i++)
			{
				if (testServerPref.getEntryValues()[i].equals(servers))
				{
					testServerPref.setValue(servers);
					break;
				} else {
					testServerPref.setValue("-1");
				}
			}
			
			testServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				 
		        public boolean onPreferenceClick(Preference preference) {
		        	// A second tap while the dialog is up only sets the check state to 0 and
		        	// starts nothing.
		        	if (progressDialog != null && progressDialog.isShowing())
		        	{
		        		NetTestApp.serverCheckState = 0;
		        	} else {
		        		// Marks a check as requested. No task starts while
		        		// MainActivity.testRunning is set, and the state then stays -1.
		        		NetTestApp.serverCheckState = -1;
		        		
		        		if (!MainActivity.testRunning)
					    {	 
							new ServerTestTask(new ResultCallback() {
						         @Override
						         public void onResult(Object object) {
							        // Only a result of 1 rebuilds the list. Any other result,
							        // including null, sets the state to 0 and keeps the current
							        // entries.
							        if (object != null && object.equals(1))
							        {
							        	// Orders entries by ascending latency, so entries with
							        	// negative latency sort first; the rebuild below drops
							        	// them.
							        	class ServerEntryComparator implements Comparator<Object>
							        	{
							        		public int compareLatency(ServerEntry2 server1, ServerEntry2 server2)
							        		{
							        			return Long.valueOf(server1.getLatency()).
							        					compareTo(server2.getLatency());
							        		}
							        		
							        		@Override
							        		public int compare(Object object1, Object object2)
							        		{
							        			return compareLatency((ServerEntry2)object1, (ServerEntry2)object2);
							        		}
							        	}
							        	
							        	// Sorts the shared Main.results in place, so every other
							        	// user of that list sees the new order.
							        	Collections.sort(Main.results, new ServerEntryComparator() );
							        	
										// wypelnianie listy serwerow
										List<CharSequence> testServers = new ArrayList<CharSequence>();
										List<CharSequence> testServersIndexes = new ArrayList<CharSequence>();
										
										testServers.add("Auto");
										testServersIndexes.add("-1");
										
										for (int i=0; i < Main.results.size(); i++) {
											// Unlike the initial fill, only servers with a
											// non-negative latency are offered. Example: sorted
											// latencies -1, 30 and 80 give Auto, then the 30 ms
											// server, then the 80 ms one.
											if (Main.results.get(i).getLatency() >= 0) {
												testServers.add(Main.results.get(i).getName());
												testServersIndexes.add(Integer.toString(Main.results.get(i).
														getId()));
											}
										}
											
										testServerPref.setEntries(testServers.
												toArray(new CharSequence[0]));
										testServerPref.setEntryValues(testServersIndexes.
												toArray(new CharSequence[0]));
										
										// Same restore as in the initial fill, so a saved server
										// that dropped out falls back to "Auto".
										String servers = prefs.getString("tests_server", 
												testServerPref.getEntryValues()[0].toString());
										for (int i=0; i < testServerPref.getEntryValues().length; i++)
										{
											if (testServerPref.getEntryValues()[i].equals(servers))
											{
												testServerPref.setValue(servers);
												break;
											} else {
												testServerPref.setValue("-1");
											}
										}
											
										NetTestApp.serverCheckState = 1;
							        } else {
							        	NetTestApp.serverCheckState = 0;
							        }
						         }}, PreferencesActivity.this ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					    }
		        	}
		            // Returning false lets the preference go on to open its normal choice dialog
		            // after the check has started.
		            return false;
		        }
		        
		    });
		}

		// A missing key falls back to a fixed position in the widget's own entry values: index 1
		// for unit and sort, 2 for order, and 0 for both method lists. The check boxes default to
		// checked.
		unitPref.setValue(prefs.getString("unit", unitPref.getEntryValues()[1].toString()));
		orderPref.setValue(prefs.getString("ord", orderPref.getEntryValues()[2].toString()));
		sortPref.setValue(prefs.getString("sort", sortPref.getEntryValues()[1].toString()));
		sendStatisticsPref.setChecked(prefs.getBoolean("sentStatisticsCbx", true));
		animationPref.setChecked(prefs.getBoolean("animationCbx", true));
		testMethodPref.setValue(prefs.getString("test_method", testMethodPref.getEntryValues()[0].toString()));
		measurementMethodPref.setValue(prefs.getString("measurement_method", measurementMethodPref.getEntryValues()[0].toString()));
		optimizeDataPref.setChecked(prefs.getBoolean("optimize_data", true));
	}
	
	/**
	 * Copies every widget's current value into the store and writes it synchronously with commit.
	 */
	private void saveToPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tests_server", testServerPref.getValue());
        editor.putString("unit", unitPref.getValue());
        editor.putString("ord", orderPref.getValue());
		editor.putString("sort", sortPref.getValue());
		editor.putBoolean("sentStatisticsCbx", sendStatisticsPref.isChecked());
		editor.putBoolean("animationCbx", animationPref.isChecked());
		editor.putString("test_method", testMethodPref.getValue());
		editor.putString("measurement_method", measurementMethodPref.getValue());
		editor.putBoolean("optimize_data", optimizeDataPref.isChecked());
		editor.commit();
	}
	
	/**
	 * Asks the hosting activity to show the tab at position. A parent that is not a Main fails the
	 * cast with ClassCastException.
	 */
	public void switchTab(int position) {
		Main parentActivity;
		parentActivity = (Main) this.getParent();
		parentActivity.selectTab(position);
	}
	
	/**
	 * Drops the last entry of Main.tabHistory, reads the position now last, drops that too and
	 * switches to it. Example: [0, 2, 1] becomes [0] and tab 2 is shown. With one entry or none,
	 * back does nothing, since super is not called.
	 */
	@Override
	public void onBackPressed() {
		if (Main.tabHistory != null && Main.tabHistory.size() > 1) {
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			int position = Main.tabHistory.get(Main.tabHistory.size() - 1).intValue();
			Main.tabHistory.remove(Main.tabHistory.size() - 1);
			switchTab(position);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML preferences must be added before findPreference can bind the fields below.
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.preferences_layout);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setSelector(R.drawable.list_selector);
		getListView().setDivider(null);
		
		// Opens the private "myPrefs" store used by all load and save code. The change listener is
		// registered on the preference screen's own store instead.
		prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		
		unitPref = (ListPreference) findPreference("unit");
		orderPref = (ListPreference) findPreference("ord");
		sortPref = (ListPreference) findPreference("sort");
		sendStatisticsPref = (CheckBoxPreference) findPreference("sentStatisticsCbx");
		animationPref = (CheckBoxPreference) findPreference("animationCbx");
		testMethodPref = (ListPreference) findPreference("test_method");
		measurementMethodPref = (ListPreference) findPreference("measurement_method");
		privacyPolicyPref = findPreference("privacy_policy");
		optimizeDataPref = (CheckBoxPreference) findPreference("optimize_data");
		
		// Opens the policy page in a viewer app. If no app can handle the intent, the exception is
		// swallowed and nothing happens; returning false keeps the default click handling.
		privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		 
	        public boolean onPreferenceClick(Preference preference) {
	            try {
	            	if (privacyPolicyPref.getKey().equals("privacy_policy")) {
	            		startActivity(
	            			new Intent(Intent.ACTION_VIEW, 
	            				Uri.parse("https://privacy-policy.example/")));
	            	}
	            } catch (ActivityNotFoundException e) {
	            }
	            return false;
	        }
	        
	    });
		
		// pobranie zapamietanych ustawien
		populateFromPreferences();
		
		// Also registered in onResume and removed in onPause, so changes are handled only while
		// the screen is resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
	    // Sends one screen view named "preferences", then clears the screen name so later hits on
	    // this tracker are not tagged with it.
	    Tracker tracker = ((NetTestApp) this.getApplication()).getTracker(
	            NetTestApp.TrackerId.APP_TRACKER);
	    
		tracker.setScreenName("preferences");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.setScreenName(null);
	}
	
	@Override
	protected void onDestroy() {
		// Releases drawables through Main before the framework tears the activity down.
		Main.releaseDrawables(this);
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		// Dismisses the dialog before the activity leaves the foreground and clears the field, so
		// onPostExecute will not dismiss it later.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
        progressDialog = null;
		
		super.onPause();
    	
    	getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		
		// The tab buttons live in the parent activity's layout. Only when all three are found is
		// the settings tab marked selected and bold, and the other two set to normal.
		Button startMenuButton = (Button) getParent().findViewById(R.id.startMenuBtn);
		Button resultsMenuButton = (Button) getParent().findViewById(R.id.wynikiMenuBtn);
        Button settingsMenuButton = (Button) getParent().findViewById(R.id.ustawieniaMenuBtn);
        
        if (startMenuButton != null && resultsMenuButton != null && settingsMenuButton != null) {
            startMenuButton.setSelected(false);
            resultsMenuButton.setSelected(false);
            settingsMenuButton.setSelected(true);
            startMenuButton.setTypeface(Typeface.create(startMenuButton.getTypeface(), Typeface.NORMAL));
            resultsMenuButton.setTypeface(Typeface.create(resultsMenuButton.getTypeface(), Typeface.NORMAL));
            settingsMenuButton.setTypeface(Typeface.create(settingsMenuButton.getTypeface(), Typeface.BOLD));
        }
		
		super.onResume();
		
		// Reloads the widgets on every resume before listening for changes again.
		populateFromPreferences();
		
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Ignores which key changed: it saves every widget to the store, then copies each value into
	 * Main's static fields, using defaults for missing keys. The unit is parsed with Long.valueOf,
	 * so a non-numeric unit value throws NumberFormatException here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		saveToPreferences();
		Main.testServer = prefs.getString("tests_server", "-1");
		Main.unit = Long.valueOf(prefs.getString("unit", "1"));
		Main.order = prefs.getString("ord", "time");
		Main.sort = prefs.getString("sort", "DESC");
        Main.sentStatisticsEnabled = prefs.getBoolean("sentStatisticsCbx", true);
        Main.tweenAnimations = prefs.getBoolean("animationCbx", true);
        Main.testMethod = prefs.getString("test_method", "0");
        Main.measurementMethod = prefs.getString("measurement_method", "0");
        Main.optimizeData = prefs.getBoolean("optimize_data", true);
	}

}
