/*
 * A ListPreference that replaces the stock selection dialog with its own translucent dialog,
 * holding a title and a single-choice radio list. showDialog lets the superclass open its dialog,
 * dismisses it, and then shows the custom one. Along the way, onPrepareDialogBuilder records the
 * index of the current value. Tapping a row stores its index, commits the matching entry value
 * through onDialogClosed and dismisses the custom dialog.
 */
package hp.jzmediz.speedmeter4g;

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

public class CustomListPreference extends ListPreference
  implements AdapterView.OnItemClickListener
{
  private Dialog dialog;
  private CharSequence dialogTitle;
  /**
   * Index into getEntryValues for the pending choice; findIndexOfValue gives -1 when the stored
   * value matches no entry, and onDialogClosed then saves nothing.
   */
  private int selectedIndex;

  public CustomListPreference(Context context)
  {
    super(context);
  }

  public CustomListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult)
  {
    super.onDialogClosed(positiveResult);
    // The value is saved only if the change listener accepts it, so a listener that returns false
    // keeps the old value.
    if ((positiveResult) && (this.selectedIndex >= 0) && (getEntryValues() != null))
    {
      String value = getEntryValues()[this.selectedIndex].toString();
      if (callChangeListener(value))
        setValue(value);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // A single tap counts as a confirmed choice, so the dialog needs no OK button.
    this.selectedIndex = position;
    onDialogClosed(true);
    this.dialog.dismiss();
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    // Without entries or values, the superclass prepares the builder; otherwise no items are
    // added, because the stock dialog is dismissed as soon as it appears.
    if ((getEntries() == null) || (getEntryValues() == null))
    {
      super.onPrepareDialogBuilder(builder);
      return;
    }
    this.selectedIndex = findIndexOfValue(getValue());
  }

  @Override
  protected void showDialog(Bundle state)
  {
    super.showDialog(state);
    // replace the stock dialog with the custom one
    getDialog().dismiss();
    // A new dialog is built only when none is showing, so a repeated call does not open a second
    // one on top.
    if ((this.dialog == null) || (!this.dialog.isShowing()))
    {
      Context context = getContext();
      this.dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
      // The layout draws its own title.
      this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LayoutInflater inflater = LayoutInflater.from(context);
      View view = inflater.inflate(R.layout.custom_list_dialog, null);
      this.dialogTitle = getDialogTitle();
      if (this.dialogTitle == null)
        this.dialogTitle = getTitle();
      ((TextView)view.findViewById(R.id.customListTitle)).setText(this.dialogTitle);
      ListView listView = (ListView)view.findViewById(android.R.id.list);
      listView.setAdapter(new ArrayAdapter(getContext(), R.layout.radio_btn, getEntries()));
      // One radio row is checked at a time.
      listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Pre-checks the row of the currently stored value.
      listView.setItemChecked(findIndexOfValue(getValue()), true);
      listView.setOnItemClickListener(this);
      this.dialog.setContentView(view);
      onBindDialogView(view);
      // When a saved state bundle is passed in, it is applied to the new dialog before the dialog
      // is shown.
      if (state != null)
        this.dialog.onRestoreInstanceState(state);
      // The preference itself receives the dismissal, through the dismiss handling it inherits
      // from its superclasses.
      this.dialog.setOnDismissListener(this);
      this.dialog.setCancelable(true);
      this.dialog.setCanceledOnTouchOutside(true);
      this.dialog.show();
    }
  }
}
