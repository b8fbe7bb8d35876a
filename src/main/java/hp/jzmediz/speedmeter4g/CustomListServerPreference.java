/*
 * Shows a list preference's choices in a translucent custom dialog instead of the stock one.
 * showDialog lets the superclass build its dialog, dismisses it at once, builds the custom dialog,
 * and starts a thread that shows the custom dialog only once NetTestApp.serverCheckState becomes
 * 1. A tapped row goes to onItemClick, which stores the position in selectedIndex and calls
 * onDialogClosed(true). There the matching entry value is saved if the change listener accepts it.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListServerPreference extends ListPreference implements AdapterView.OnItemClickListener {
	/**
	 * Row whose value gets saved. onPrepareDialogBuilder sets it from the stored value, and
	 * findIndexOfValue gives -1 when nothing matches; onItemClick sets it from the tapped row.
	 */
	private int selectedIndex;
	/**
	 * Kept so onItemClick can dismiss it and so showDialog can see whether it is already showing.
	 */
	private Dialog dialog;
	private CharSequence dialogTitle;

	public CustomListServerPreference(Context context) {
		super(context);
	}

	public CustomListServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean posBtnClick) {
		super.onDialogClosed(posBtnClick);

		// A negative index or missing entry values saves nothing; a nonnegative index is assumed
		// to lie within getEntryValues().
		if (posBtnClick && selectedIndex >= 0 && getEntryValues() != null) {
			String val = getEntryValues()[selectedIndex].toString();

			// setValue runs only when the registered change listener accepts the new value.
			if (callChangeListener(val)) {
				setValue(val);
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		selectedIndex = pos;
		// The custom dialog has no positive button, so a tap itself counts as a positive close,
		// and the dialog is dismissed afterwards.
		onDialogClosed(true);
		dialog.dismiss();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		if (getEntries() == null || getEntryValues() == null) {
			super.onPrepareDialogBuilder(builder);

			return;
		}

		// When entries exist the builder is left unchanged; only selectedIndex is synced to the
		// stored value.
		selectedIndex = findIndexOfValue(getValue());
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// super.showDialog built and showed the stock dialog, calling onPrepareDialogBuilder on
		// the way; dismissing it leaves only the custom dialog on screen.
		getDialog().dismiss();
		// Skips building when the custom dialog is already showing, so a repeated call opens
		// nothing more.
		if (dialog == null || !dialog.isShowing()) {
			Context context = getContext();
			dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			LayoutInflater inflater = LayoutInflater.from(context);
			View viewer = inflater.inflate(R.layout.custom_list_dialog, null);

			dialogTitle = getDialogTitle();

			if (dialogTitle == null)
				dialogTitle = getTitle();

			TextView titleView = (TextView) viewer.findViewById(R.id.customListTitle);

			titleView.setText(dialogTitle);

			ListView list = (ListView) viewer.findViewById(android.R.id.list);
			ArrayAdapter listAdapter = new ArrayAdapter(getContext(), R.layout.radio_btn, getEntries());

			list.setAdapter(listAdapter);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Marks the row of the stored value; with no match the index is -1.
			list.setItemChecked(findIndexOfValue(getValue()), true);
			list.setOnItemClickListener(this);
			
			dialog.setContentView(viewer);
			onBindDialogView(viewer);

			if (state != null) {
				dialog.onRestoreInstanceState(state);
			}

			// DialogPreference's own dismiss handling also runs when the custom dialog closes.
			dialog.setOnDismissListener(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			
			// Polls every 100 ms while serverCheckState is -1, rebuilding the list on the UI thread
			// each pass; once serverCheckState is 1 the dialog is shown. One pass runs after the state
			// has left -1, so an answer that came before or between passes is shown too. If
			// serverCheckState never leaves -1 the thread ends when the activity is destroyed.
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					boolean waiting = true;
					while (waiting && !((Activity)getContext()).isDestroyed()) {  // waiting...
						waiting = NetTestApp.serverCheckState == -1;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
						((Activity)getContext()).runOnUiThread(new Runnable() {
							public void run() {
							// A new adapter on each pass picks up entries that changed while the
							// server check was running.
							ListView refreshedList = (ListView) dialog.findViewById(android.R.id.list);
							ArrayAdapter refreshedAdapter = new ArrayAdapter(getContext(), R.layout.radio_btn, getEntries());

							refreshedList.setAdapter(refreshedAdapter);
							refreshedList.setItemChecked(findIndexOfValue(getValue()), true);
								if (!dialog.isShowing() && NetTestApp.serverCheckState == 1
										&& !((Activity)getContext()).isDestroyed())
									dialog.show();
						}});
					}  // end while
				}
			};
			new Thread(r).start();
		}
	}
}
