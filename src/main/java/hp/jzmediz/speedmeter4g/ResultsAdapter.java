/*
 * Turns a list of test results into list rows and into text for summary and detail views,
 * converting speeds by a unit mode fixed at construction. The adapter and the caller share the
 * same ArrayList, so getSummary, getDetailsHtml, getIcon and the per-index getters read whatever
 * it holds at call time, and clear empties that shared list before asking the list view to redraw.
 * Speeds are stored in kbps: mode 0 shows them as stored and mode 1 divides by 1000 for Mbps, both
 * with two decimals and a dot separator.
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class ResultsAdapter extends ArrayAdapter<TestResult> {
    /**
     * The same list object is passed to the ArrayAdapter superclass, so changes made through
     * either one are seen by both.
     */
    private ArrayList<TestResult> results;
    /**
     * 0 means kbps and 1 means Mbps. Any other value makes the text builders return the no-data
     * string and leaves the speed cells in getView unset.
     */
    private long unitMode;
    Context context;

    public ResultsAdapter(Context context, int tvResId, ArrayList<TestResult> results, long unitMode) {
        super(context, tvResId, results);
        this.results = results;
        this.unitMode = unitMode;
        this.context = context;
    }

    /**
     * Builds a one-line summary of download, upload and ping for the result at index, which must
     * be in range or results.get throws. For example, in mode 1 a download of 12345.678 kbps is
     * divided to 12.345678 and formatted as 12.35 Mbps.
     */
    public String getSummary(int index) {
        // Default returned for unit modes other than 0 and 1.
        String out = context.getString(R.string.brakDanychTxt);
        DecimalFormat formatter = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forces a dot as the decimal separator whatever the device locale, so 12.35 never becomes
        // 12,35.
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);

        if (unitMode == 0) {
            out = context.getString(R.string.downloadTxt) + ": " + (formatter.format(results.get(index).getDownload())) + " kbps | " + context.getString(R.string.uploadTxt) + ": " + (formatter.format(results.get(index).getUpload())) + " kbps | " + context.getString(R.string.pingTxt) + ": " + (results.get(index).getPing()) + " ms";
        } else if (unitMode == 1) {
            out = context.getString(R.string.downloadTxt) + ": " + (formatter.format(results.get(index).getDownload() / 1000)) + " Mbps | " + context.getString(R.string.uploadTxt) + ": " + (formatter.format(results.get(index).getUpload() / 1000)) + " Mbps | " + context.getString(R.string.pingTxt) + ": " + (results.get(index).getPing()) + " ms";
        }

        return out;
    }

    /**
     * A null IP stays null.
     */
    public String getIp(int index) {
        return results.get(index).getIp();
    }

    public int getId(int index) {
        return results.get(index).getId();
    }

    @Override
    public void clear() {
        results.clear();
        // Redraws the list after the shared list is emptied; without this the view keeps showing
        // the old rows.
        notifyDataSetChanged();
    }

    public int getRank(int index) {
        return results.get(index).getRank();
    }

    /**
     * Returns 0 for a null entry instead of throwing, but the index must still be in range.
     */
    public int getRowId(int index) {
        if (results.get(index) != null) {
            return results.get(index).getRowId();
        } else {
            return 0;
        }
    }

    /**
     * Maps network type 1 to the wifi icon, 2 to mobile_fast, 3 to mobile and any other value to
     * blank. getView uses the same mapping for the row icon.
     */
    public Drawable getIcon(int index) {
        Drawable icon = getContext().getResources().getDrawable(R.drawable.blank);

        if (results.get(index).getNetworkType() == 1) {
            icon = getContext().getResources().getDrawable(R.drawable.wifi);
        } else {
            if (results.get(index).getNetworkType() == 2) {
                icon = getContext().getResources().getDrawable(R.drawable.mobile_fast);
            } else {
                if (results.get(index).getNetworkType() == 3) {
                    icon = getContext().getResources().getDrawable(R.drawable.mobile);
                }
            }
        }

        return icon;
    }

    /**
     * Builds an HTML fragment with bold labels and br separators; the caller must render it as
     * HTML for the tags to take effect. A null IP is concatenated as the text null, and latitude
     * 91 or longitude 181 appear as a dash through TestResult.
     */
    public String getDetailsHtml(int index) {
        String out = context.getString(R.string.brakDanychTxt);
        DecimalFormat formatter = new DecimalFormat("0.00");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);

        if (unitMode == 0) {
            out = "<b>" + context.getString(R.string.downloadTxt) + ":</b> " + (formatter.format(results.get(index).getDownload())) + " kbps<br><b>" + context.getString(R.string.uploadTxt) + ":</b> " + (formatter.format(results.get(index).getUpload())) + " kbps<br><b>" + context.getString(R.string.pingTxt) + ":</b> " + (results.get(index).getPing()) + " ms<br><b>" + context.getString(R.string.dataTxt) + ":</b> " + (results.get(index).getTime()) + "<br><b>" + context.getString(R.string.ipTxt) + ":</b> " + (results.get(index).getIp()) + "<br><b>" + context.getString(R.string.latitudeInfoTxt) + ":</b> " + (results.get(index).getLatitude()) + "<br><b>" + context.getString(R.string.longitudeInfoTxt) + ":</b> " + (results.get(index).getLongitude());
        } else if (unitMode == 1) {

            out = "<b>" + context.getString(R.string.downloadTxt) + ":</b> " + (formatter.format(results.get(index).getDownload() / 1000)) + " Mbps<br><b>" + context.getString(R.string.uploadTxt) + ":</b> " + (formatter.format(results.get(index).getUpload() / 1000)) + " Mbps<br><b>" + context.getString(R.string.pingTxt) + ":</b> " + (results.get(index).getPing()) + " ms<br><b>" + context.getString(R.string.dataTxt) + ":</b> " + (results.get(index).getTime()) + "<br><b>" + context.getString(R.string.ipTxt) + ":</b> " + (results.get(index).getIp()) + "<br><b>" + context.getString(R.string.latitudeInfoTxt) + ":</b> " + (results.get(index).getLatitude()) + "<br><b>" + context.getString(R.string.longitudeInfoTxt) + ":</b> " + (results.get(index).getLongitude());
        }

        return out;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.results_list_item, null);
        }

        // Guards against a position past the end of the shared list, for example after it shrank;
        // the row is then returned unfilled.
        if (results.size() > pos) {
            TestResult result = results.get(pos);

            if (result != null) {
                TextView dateTxt = (TextView) row.findViewById(R.id.results_item_date_txt);
                TextView pingTxt = (TextView) row.findViewById(R.id.results_item_ping_txt);
                TextView downloadTxt = (TextView) row.findViewById(R.id.results_item_download_txt);
                TextView uploadTxt = (TextView) row.findViewById(R.id.results_item_upload_txt);
                ImageView icon = (ImageView) row.findViewById(R.id.results_item_icon);
                // Alternates backgrounds by position parity: positions 0, 2 and 4 use results_row,
                // and 1, 3 and 5 use results_row_alternate.
                if (pos % 2 == 0) {
                    row.setBackgroundResource(R.drawable.results_row);
                } else {
                    row.setBackgroundResource(R.drawable.results_row_alternate);
                }

                // Each view is filled only if the layout contains it, so a layout missing one of
                // these ids still renders.
                if (dateTxt != null) {
                    dateTxt.setText(result.getTime());
                }

                if (pingTxt != null) {
                    pingTxt.setText(result.getPing());
                }

                if (downloadTxt != null) {
                    DecimalFormat formatter = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    formatter.setDecimalFormatSymbols(symbols);

                    // Uses the same kbps and Mbps conversion as getSummary, but sets the number
                    // alone without a unit suffix.
                    if (unitMode == 0) {
                        downloadTxt.setText(formatter.format(result.getDownload()));
                    } else if (unitMode == 1) {
                        downloadTxt.setText(formatter.format(result.getDownload() / 1000));
                    }
                }

                if (uploadTxt != null) {
                    DecimalFormat formatter = new DecimalFormat("0.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    formatter.setDecimalFormatSymbols(symbols);

                    if (unitMode == 0) {
                        uploadTxt.setText(formatter.format(result.getUpload()));
                    } else if (unitMode == 1) {
                        uploadTxt.setText(formatter.format(result.getUpload() / 1000));
                    }
                }

                if (icon != null) {
                    int type = result.getNetworkType();

                    if (type == 1) {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.wifi));
                    } else if (type == 2) {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.mobile_fast));
                    } else if (type == 3) {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.mobile));
                    } else {
                        icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.blank));
                    }
                }
            }
        }

        return row;
    }

}
