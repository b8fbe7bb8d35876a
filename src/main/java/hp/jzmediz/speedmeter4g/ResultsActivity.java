/*
 * Shows the stored speed-test history as a list inside a parent Main tab host, where the user can
 * sort it by tapping column headers and act on a row through a context menu. Each load runs a
 * ResultsLoadTask. It shows a progress dialog, opens ResultsDatabase, may delete one row, refills
 * the static results list in the order given by Main.order and Main.sort, and then binds a fresh
 * ResultsAdapter to the list. onResume installs the header listeners and starts a load, and
 * onPause removes the listeners, closes the database and dismisses the progress dialog. Row
 * actions read the adapter by the menu's list position, so they depend on the adapter built by the
 * last load.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ResultsActivity extends Activity {
	/**
	 * Rebuilt on every load; the context-menu handlers read row data from it by list position.
	 */
	private ResultsAdapter resultsAdapter;
	/**
	 * Set by each load and closed again by that load, by onPause and by onDestroy; it stays null
	 * until the first load runs.
	 */
	private ResultsDatabase db;

	ListView listView;
	/**
	 * Holds the loading dialog from the latest ResultsLoadTask, so onPostExecute and onPause can
	 * dismiss it.
	 */
	Dialog dialog;
	/**
	 * Static, so it outlives the activity and is shared by every instance; each load clears and
	 * refills this same list, and the adapter is handed the list itself.
	 */
	private static ArrayList<TestResult> results = new ArrayList<TestResult>();
	
	/**
	 * Inflates custom_toast_layout instead of using a plain text toast, then shows it briefly at
	 * the bottom of the screen.
	 */
	private void showToast(CharSequence text) {
        LayoutInflater inflater = getLayoutInflater(); 
        View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
        // set a message
        TextView textView = (TextView) layout.findViewById(R.id.toastText);
        textView.setText(text);

        // Toast...
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
	}
	
	/**
	 * Requires this activity to run embedded in a Main host, because getParent() is cast to Main
	 * without a check.
	 */
	public void showTab(int index) {

	    Main host = (Main)getParent();
	    host.selectTab(index);
	}
	
	/**
	 * The share text ends with a ranking link when the row has a positive rank, and otherwise with
	 * a result link built from the server id; the chooser lets the user pick the app that sends
	 * it.
	 */
	public void shareResult(int id, int rank)
    {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain"); 
		String resultUrl = "http://www.speed-results.example/result/" + id;       
		if(rank > 0) {
			resultUrl = "http://www.score-ranking.example/wynik/" + rank;
		}
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mojeWynikiTxt)); // TITLE
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_score_txt) + " " + resultUrl); // CONTENT = RESULT + LINK
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
    }
	
	/**
	 * Walks back through Main.tabHistory. With history [0, 2, 1], the current entry 1 is removed,
	 * 2 is read and also removed, leaving [0], and tab 2 is shown. With one entry or none, nothing
	 * happens and super is not called, so Back neither switches tab nor closes the activity.
	 */
	@Override
	public void onBackPressed() {  
		if(Main.tabHistory!=null && Main.tabHistory.size()>1) {
			Main.tabHistory.remove(Main.tabHistory.size()-1);
			int index = Main.tabHistory.get(Main.tabHistory.size()-1);
			Main.tabHistory.remove(Main.tabHistory.size()-1);
			showTab(index);
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
	    
		// position is the list row that was tapped or long-pressed, and every action below uses it
		// as the index into resultsAdapter.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch(item.getItemId()) { 
		case R.id.moreMenuBtn:
			((NetTestApp)getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("i_results_view").build());
			// A local dialog for the details view, separate from the dialog field that the loading
			// task and onPause use.
			final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.setContentView(R.layout.test_results_dialog);
		    dialog.setCancelable(true); 			
			((TextView) dialog.findViewById(R.id.testResultsTitleTxt)).setText(getResources().getString(R.string.szczegoloweInformacjeTxt));
			((TextView) dialog.findViewById(R.id.testResultsTxt)).setText(Html.fromHtml(resultsAdapter.getDetailsHtml(info.position)));
			((ImageView) dialog.findViewById(R.id.testResultsIcon)).setImageDrawable(resultsAdapter.getIcon(info.position));
			Button closeButton = (Button) dialog.findViewById(R.id.closeResultsDialogBtn);
        	// if button is clicked, close the custom dialog
        	closeButton.setOnClickListener(new OnClickListener() { 
        		@Override 
        		public void onClick(View v) { 
        			dialog.dismiss(); 
        		} 
        	});
        	dialog.setCancelable(true); 
			dialog.setCanceledOnTouchOutside(true);
			// Skips showing the dialog while the activity is finishing, so no dialog is put over a
			// window that is going away.
			if(!isFinishing())
				dialog.show();
			break;
		case R.id.deleteMenuBtn:
			// Passing the row's database id makes the load task delete that row before reloading,
			// so the list refreshes without it.
			new ResultsLoadTask(resultsAdapter.getRowId(info.position), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.copyScoresMenuBtn:
			ClipboardManager scoresClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			scoresClipboard.setText(resultsAdapter.getSummary(info.position));
			showToast(getResources().getString(R.string.raportSkopiowanyTxt));
			break;			
		case R.id.copyIpMenuBtn:
			ClipboardManager ipClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ipClipboard.setText(resultsAdapter.getIp(info.position));
			showToast(getResources().getString(R.string.ipSkopiowanyTxt));
			break;
		case R.id.shareMenuBtn:
			shareResult(resultsAdapter.getId(info.position), resultsAdapter.getRank(info.position));
			break;
		} 
	// Returns true for every item, including ids not handled above, so the event is always
	// consumed here.
	return true; } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listlayout);
		listView = (ListView) findViewById(R.id.scoresList);	
		listView.setSelector(R.drawable.list_selector);
		listView.setDivider(null);		
		
		// The screen name is set only for this screen-view hit and cleared right after, so later
		// hits sent through the same app tracker are not tagged with the results screen.
		Tracker tracker = ((NetTestApp)getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER);
		tracker.setScreenName("results");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		tracker.setScreenName(null);
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) { 
	    
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
	    // These are the same two values that shareResult builds its link from.
	    int id = resultsAdapter.getId(info.position);
	    int rank = resultsAdapter.getRank(info.position);
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.list_item_menu, menu); 
		// Share is removed only when both id and rank are zero or less; one positive value keeps
		// it.
		if(id <= 0 && rank <= 0)
			menu.removeItem(R.id.shareMenuBtn);
			
		menu.setHeaderTitle(getResources().getString(R.string.wybierzAkcjeTxt)); 
	} 
	
	/**
	 * Releases drawables through Main and closes any database still held from the last load.
	 */
	@Override
	protected void onDestroy() {
		// Clear drawables
		Main.releaseDrawables(this);
		
		if(db!=null)
			db.close();
		super.onDestroy();		
	}    

	/**
	 * Clears the header click listeners, which onResume installs afresh on every resume. It then
	 * closes the database and dismisses a loading dialog that is still showing before clearing the
	 * field.
	 */
	@Override  
	protected void onPause() {
		TextView dateTitle = (TextView)findViewById(R.id.results_title_date_txt);
		TextView pingTitle = (TextView)findViewById(R.id.results_title_ping_txt);
		TextView downloadTitle = (TextView)findViewById(R.id.results_title_download_txt);
		TextView uploadTitle = (TextView)findViewById(R.id.results_title_upload_txt);
		if(dateTitle!=null) dateTitle.setOnClickListener(null);
		if(pingTitle!=null) pingTitle.setOnClickListener(null);
		if(downloadTitle!=null) downloadTitle.setOnClickListener(null);
		if(uploadTitle!=null) uploadTitle.setOnClickListener(null);
		if(db!=null) db.close();
		if(dialog!=null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
		super.onPause();
	}	

	@Override  
	protected void onResume() {
		// Marks the results button as selected and bold in the parent's tab bar and resets the
		// other two; nothing changes unless all three buttons are found.
		Button startMenuButton = (Button)getParent().findViewById(R.id.startMenuBtn);
		Button resultsMenuButton = (Button)getParent().findViewById(R.id.wynikiMenuBtn);
		Button settingsMenuButton = (Button)getParent().findViewById(R.id.ustawieniaMenuBtn);
		if(startMenuButton!=null && resultsMenuButton!=null && settingsMenuButton!=null) {
			startMenuButton.setSelected(false);
			resultsMenuButton.setSelected(true);
			settingsMenuButton.setSelected(false);
			
			startMenuButton.setTypeface(Typeface.create(startMenuButton.getTypeface(), Typeface.NORMAL));
			resultsMenuButton.setTypeface(Typeface.create(resultsMenuButton.getTypeface(), Typeface.BOLD));
			settingsMenuButton.setTypeface(Typeface.create(settingsMenuButton.getTypeface(), Typeface.NORMAL));
		}
		
		
		final TextView dateTitle = (TextView)findViewById(R.id.results_title_date_txt);
		final TextView pingTitle = (TextView)findViewById(R.id.results_title_ping_txt);
		final TextView downloadTitle = (TextView)findViewById(R.id.results_title_download_txt);
		final TextView uploadTitle = (TextView)findViewById(R.id.results_title_upload_txt);
		
		// Every header tap flips the shared sort direction, whichever column was sorted before,
		// and then sets the column. From DESC by time, tapping ping gives latency ASC, and tapping
		// ping again gives latency DESC.
		if(dateTitle!=null)
			dateTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Main.sort.equals("DESC"))
					Main.sort = "ASC";
				else Main.sort = "DESC";
				Main.order = "time";
				// Direction and column are saved under the myPrefs keys sort and ord, and commit()
				// writes them synchronously before the reload starts.
				SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sort", Main.sort);
				editor.putString("ord", Main.order);	
				
				// Commit the edits.
				editor.commit();
				if(dateTitle!=null && pingTitle != null && downloadTitle != null && uploadTitle != null) {
					dateTitle.setTypeface(null, Typeface.BOLD);
					pingTitle.setTypeface(null, Typeface.NORMAL);
					downloadTitle.setTypeface(null, Typeface.NORMAL);
					uploadTitle.setTypeface(null, Typeface.NORMAL);
				}
				// -1 means no row is deleted; the task only reloads with the new order.
				new ResultsLoadTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}
			});		
		
		// Same toggle as the date header, sorting by the latency column.
		if(pingTitle!=null)
			pingTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Main.sort.equals("DESC"))
					Main.sort = "ASC";
				else Main.sort = "DESC";
				Main.order = "latency";
				SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sort", Main.sort);
				editor.putString("ord", Main.order);	
				// Commit the edits.
				editor.commit();
				if(dateTitle!=null && pingTitle != null && downloadTitle != null && uploadTitle != null) {
					dateTitle.setTypeface(null, Typeface.NORMAL);
					pingTitle.setTypeface(null, Typeface.BOLD);
					downloadTitle.setTypeface(null, Typeface.NORMAL);
					uploadTitle.setTypeface(null, Typeface.NORMAL);
				}
				new ResultsLoadTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			});	
		
		// Same toggle, sorting by the download column.
		if(downloadTitle!=null)
			downloadTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Main.sort.equals("DESC"))
					Main.sort = "ASC";
				else Main.sort = "DESC";
				Main.order = "download";
				SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sort", Main.sort);
				editor.putString("ord", Main.order);	
				// Commit the edits.
				editor.commit();
				if(dateTitle!=null && pingTitle != null && downloadTitle != null && uploadTitle != null) {
					dateTitle.setTypeface(null, Typeface.NORMAL);
					pingTitle.setTypeface(null, Typeface.NORMAL);
					downloadTitle.setTypeface(null, Typeface.BOLD);
					uploadTitle.setTypeface(null, Typeface.NORMAL);
				}
				new ResultsLoadTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			});	
		
		// Same toggle, sorting by the upload column.
		if(uploadTitle!=null)
			uploadTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Main.sort.equals("DESC"))
					Main.sort = "ASC";
				else Main.sort = "DESC";
				Main.order = "upload";
				SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sort", Main.sort);
				editor.putString("ord", Main.order);	
				// Commit the edits.
				editor.commit();
				if(dateTitle!=null && pingTitle != null && downloadTitle != null && uploadTitle != null) {
					dateTitle.setTypeface(null, Typeface.NORMAL);
					pingTitle.setTypeface(null, Typeface.NORMAL);
					downloadTitle.setTypeface(null, Typeface.NORMAL);
					uploadTitle.setTypeface(null, Typeface.BOLD);
				}
				new ResultsLoadTask(-1, ResultsActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			});	
		
		// Header labels carry the unit: 0 shows speeds in kbps and 1 in Mbps; any other value
		// leaves the labels from the layout unchanged.
		if(Main.unit == 0) {
			if(dateTitle != null)
				dateTitle.setText(getResources().getString(R.string.dataCzasTxt).toUpperCase(Locale.getDefault()));
			if(pingTitle != null)		
				pingTitle.setText(getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.msTxt)+")");
			if(downloadTitle != null)	
				downloadTitle.setText(getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.kbpsTxt)+")");		
			if(uploadTitle != null)	
				uploadTitle.setText(getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.kbpsTxt)+")");	
		} else if(Main.unit == 1){
			if(dateTitle != null)
				dateTitle.setText(getResources().getString(R.string.dataCzasTxt).toUpperCase(Locale.getDefault()));
			if(pingTitle != null)		
				pingTitle.setText(getResources().getString(R.string.pingTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.msTxt)+")");
			if(downloadTitle != null)	
				downloadTitle.setText(getResources().getString(R.string.downloadTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.mbpsTxt)+")");		
			if(uploadTitle != null)	
				uploadTitle.setText(getResources().getString(R.string.uploadTxt).toUpperCase(Locale.getDefault())+"\n("+getResources().getString(R.string.mbpsTxt)+")");	
		}
		// Bolds the header of the current sort column; order "type" or any unlisted value leaves
		// every header normal.
		if(dateTitle!=null && pingTitle != null && downloadTitle != null && uploadTitle != null) {
			if(Main.order.equals("type")) {
				dateTitle.setTypeface(null, Typeface.NORMAL);
				pingTitle.setTypeface(null, Typeface.NORMAL);
				downloadTitle.setTypeface(null, Typeface.NORMAL);
				uploadTitle.setTypeface(null, Typeface.NORMAL);			
			} else if(Main.order.equals("time")) {	
				dateTitle.setTypeface(null, Typeface.BOLD);
				pingTitle.setTypeface(null, Typeface.NORMAL);
				downloadTitle.setTypeface(null, Typeface.NORMAL);
				uploadTitle.setTypeface(null, Typeface.NORMAL);
			} else if(Main.order.equals("latency")) {	
				dateTitle.setTypeface(null, Typeface.NORMAL);
				pingTitle.setTypeface(null, Typeface.BOLD);
				downloadTitle.setTypeface(null, Typeface.NORMAL);
				uploadTitle.setTypeface(null, Typeface.NORMAL);
			} else if(Main.order.equals("download")) {	
				dateTitle.setTypeface(null, Typeface.NORMAL);
				pingTitle.setTypeface(null, Typeface.NORMAL);
				downloadTitle.setTypeface(null, Typeface.BOLD);
				uploadTitle.setTypeface(null, Typeface.NORMAL);
			} else if(Main.order.equals("upload")) {	
				dateTitle.setTypeface(null, Typeface.NORMAL);
				pingTitle.setTypeface(null, Typeface.NORMAL);
				downloadTitle.setTypeface(null, Typeface.NORMAL);
				uploadTitle.setTypeface(null, Typeface.BOLD);
			} else {
				dateTitle.setTypeface(null, Typeface.NORMAL);
				pingTitle.setTypeface(null, Typeface.NORMAL);
				downloadTitle.setTypeface(null, Typeface.NORMAL);
				uploadTitle.setTypeface(null, Typeface.NORMAL);
			}
		}		    
		 
		super.onResume();
		// Loads after super.onResume() with -1, so nothing is deleted and the list is read again
		// in the saved order.
		new ResultsLoadTask(-1, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	} 	
	
	/**
	 * Runs one load cycle: loading dialog, optional delete, refill of results, then rebinding of
	 * the list. As an inner class it reaches the activity's fields directly.
	 */
	public class ResultsLoadTask extends AsyncTask<Void, Void, Void> {
		  private final WeakReference<ResultsActivity> activityRef;
		  /**
		   * Row id to delete before reloading; any negative value, such as -1, skips the delete.
		   */
		  private long testId;
		  public ResultsLoadTask(long testId, ResultsActivity activity) {
		    this.activityRef = new WeakReference<ResultsActivity>(activity);
		    this.testId = testId;
		  }
		  
			@Override
			protected void onPreExecute() {
				// Stored in the activity field so onPostExecute and onPause can close it; it is
				// not cancelable, so the user cannot dismiss it while the list is rebuilt.
				dialog = new Dialog(ResultsActivity.this, R.style.Theme_Dialog_Translucent);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dialog.setContentView(R.layout.progress_dialog);
			    dialog.setCancelable(false);
			    ((TextView) dialog.findViewById(R.id.progressDialogTxt)).setText(getResources().getString(R.string.ladowanieTxt));
				if(!isFinishing())
					dialog.show();				  
			};

			@Override
			protected void onPostExecute(Void v) {
				// Builds a new adapter on every load instead of updating the old one, and
				// registers the list for the context menu again.
				if(dialog!=null)
					dialog.dismiss();
				if(results.size() >= 0) {
					resultsAdapter = new ResultsAdapter(ResultsActivity.this, R.layout.results_list_item, results, Main.unit);
					listView.setAdapter(resultsAdapter);		
					registerForContextMenu(listView);		

					// A plain tap opens the same context menu as a long press, so every row action
					// is one tap away.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener()  
					{
					  public void onItemClick(AdapterView parent, View v, int position, long id)
					  {
						  listView.showContextMenuForChild(v);
					  }
					});
				}	
				return;
			}

			@Override
			protected Void doInBackground(Void... params) {

					// The database work is posted with runOnUiThread, so reading and refilling
					// results run on the main thread, not in this background method.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							db = new ResultsDatabase(getApplicationContext());
							db.open();
							
							// The delete comes before the count, so both the count and the query
							// already exclude the removed row.
							if(testId > -1)
								db.deleteTest(testId);
							
							// count bounds the loop, and each readResult call moves the cursor to
							// row i; rows it cannot read come back null and are skipped rather
							// than added.
							int count = db.count();
							results.clear();
							Cursor cursor = db.queryTests(Main.order, Main.sort);
							for(int i=0; i < count; i++)
							{
								TestResult result = db.readResult(cursor, i);
								if(result!=null) results.add(result);
							}
							// The cursor and database are closed here, so the next load opens them
							// again.
							cursor.close();
							db.close();
						}
					});
				return null;
			}

	//END OF CLASS
	}

}
