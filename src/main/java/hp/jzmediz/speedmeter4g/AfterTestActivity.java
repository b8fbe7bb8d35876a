/*
 * Shows the results of a finished speed test. onCreate reads the download, upload and latency
 * figures, plus the technology, IP and ISP strings, from the launching intent's extras. It sizes
 * the header, buttons and result rows as fractions of the screen, formats the figures for the unit
 * in Main.unit and fills the text views. The continue button returns RESULT_OK and closes the
 * screen; the share button, visible only when a test id is numeric, opens a send chooser through
 * share. Analytics events are sent for viewing, continuing and sharing, onResume stamps the static
 * lastResumeTime, and onPause turns off the transition animation.
 */
package hp.jzmediz.speedmeter4g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AfterTestActivity extends Activity
{
  /**
   * Wall-clock milliseconds of the latest onResume of any instance; being static, it can be read
   * without a reference to this activity, and this class only writes it.
   */
  public static long lastResumeTime = 0L;

  /**
   * Raw figures from the intent: download and upload are shown as they are under the kbps label
   * and divided by 1000 under the Mbps label, and latency is shown under the ms label.
   */
  private int downloadResult;
  private int uploadResult;
  private int latencyResult;
  private String technology;
  private String ipAddress;
  private String ispName;
  private String testId;
  private String testIdPl;

  /**
   * Converts density-independent pixels to physical pixels by the display density; for example, 40
   * dp at density 3.0 gives 120.0.
   */
  public static float toPixels(Context context, float dp)
  {
    return dp * context.getResources().getDisplayMetrics().density;
  }

  /**
   * Logs "a_share", then builds a plain-text send intent whose body is the share_score_txt string,
   * a space and a result link, and opens it through a chooser so the user picks the target app.
   */
  public void share(String subject)
  {
    ((NetTestApp)getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("a_share").build());
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    String resultUrl = "http://www.results.example/result/" + this.testId;
    // The link built from testIdPl replaces the default one only when that id is non-empty and
    // numeric; otherwise testId is used, even when it is empty.
    if ((!TextUtils.isEmpty(this.testIdPl)) && (ApiClient.isNumeric(this.testIdPl)))
      resultUrl = "http://www.scoreboard.example/wynik/" + this.testIdPl;
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    String shareText = getResources().getString(R.string.share_score_txt) + " " + resultUrl;
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.wybierzAkcjePublikacjiTxt)));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_after_test);
    // These -1 defaults print as "-" below, but Bundle.getInt returns 0 for a missing key, so -1
    // survives only when the intent carries no extras at all.
    this.downloadResult = -1;
    this.uploadResult = -1;
    this.latencyResult = -1;
    this.technology = "";
    this.ipAddress = "";
    this.ispName = "";
    this.testId = "";
    this.testIdPl = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      this.downloadResult = extras.getInt("result_download");
      this.uploadResult = extras.getInt("result_upload");
      this.latencyResult = extras.getInt("result_latency");
      this.technology = extras.getString("technology");
      this.ipAddress = extras.getString("ip_address");
      this.ispName = extras.getString("isp_name");
      // The two ids fall back to "" when their key is absent, so the emptiness and numeric checks
      // below work on a string.
      this.testId = extras.getString("test_id", "");
      this.testIdPl = extras.getString("test_id_pl", "");
    }
    ImageView headerImage = (ImageView)findViewById(R.id.after_test_header_img);
    if (headerImage != null)
    {
      try
      {
        // The header image is loaded through Utils.loadDrawable from a named file; an IOException
        // is only printed, and the layout keeps its own image.
        headerImage.setImageDrawable(Utils.loadDrawable(getApplicationContext(), "after_test_header.png", true));
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(headerImage.getLayoutParams());
    // Heights are scaled as a share of a 2560-pixel reference height; for example, 730 * 1920 /
    // 2560 = 547 px on a 1920-pixel-tall screen.
    headerParams.height = (730 * Main.getScreenHeight(this) / 2560);
    headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    headerImage.setLayoutParams(headerParams);
    ImageView continueImage = (ImageView)findViewById(R.id.after_test_continue_btn_img);
    RelativeLayout.LayoutParams continueParams = new RelativeLayout.LayoutParams(continueImage.getLayoutParams());
    continueParams.height = (260 * Main.getScreenHeight(this) / 2560);
    // The width keeps the 512:112 artwork ratio; a height of 260 gives 260 * 512 / 112 = 1188 by
    // integer division.
    continueParams.width = (continueParams.height * 512 / 112);
    continueParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    continueImage.setLayoutParams(continueParams);
    StateListDrawable continueDrawable = new StateListDrawable();
    // Order matters: StateListDrawable uses the first entry that matches, so the pressed and
    // focused states must come before the empty state set, which matches every state.
    continueDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.after_test_button_hover_bg));
    continueDrawable.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(R.drawable.after_test_button_hover_bg));
    continueDrawable.addState(new int[0], getResources().getDrawable(R.drawable.after_test_button_bg));
    continueImage.setImageDrawable(continueDrawable);
    continueImage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        ((NetTestApp)AfterTestActivity.this.getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("a_continue").build());
        // The caller receives RESULT_OK with an empty intent, and then this activity closes.
        Intent resultIntent = new Intent();
        AfterTestActivity.this.setResult(RESULT_OK, resultIntent);
        AfterTestActivity.this.finish();
      }
    });
    AutoResizeTextView continueText = (AutoResizeTextView)findViewById(R.id.after_test_continue_btn_txt);
    RelativeLayout.LayoutParams continueTextParams = new RelativeLayout.LayoutParams(continueText.getLayoutParams());
    // A right padding of one fifth of the button width pushes the centred label toward the left
    // part of the button.
    continueText.setPadding(0, 0, continueParams.width / 5, 0);
    continueTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    continueText.setLayoutParams(continueTextParams);
    ImageView pingImage = (ImageView)findViewById(R.id.after_test_ping_img);
    RelativeLayout.LayoutParams pingImageParams = new RelativeLayout.LayoutParams(pingImage.getLayoutParams());
    pingImageParams.height = (217 * Main.getScreenHeight(this) / 2560);
    // 10 * width / 10 is simply the full screen width.
    pingImageParams.width = (10 * Main.getScreenWidth(this) / 10);
    pingImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    pingImage.setLayoutParams(pingImageParams);
    ImageView downloadImage = (ImageView)findViewById(R.id.after_test_download_img);
    RelativeLayout.LayoutParams downloadImageParams = new RelativeLayout.LayoutParams(downloadImage.getLayoutParams());
    downloadImageParams.height = (217 * Main.getScreenHeight(this) / 2560);
    downloadImageParams.width = (10 * Main.getScreenWidth(this) / 10);
    downloadImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    downloadImage.setLayoutParams(downloadImageParams);
    ImageView uploadImage = (ImageView)findViewById(R.id.after_test_upload_img);
    RelativeLayout.LayoutParams uploadImageParams = new RelativeLayout.LayoutParams(uploadImage.getLayoutParams());
    uploadImageParams.height = (217 * Main.getScreenHeight(this) / 2560);
    uploadImageParams.width = (10 * Main.getScreenWidth(this) / 10);
    uploadImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    uploadImage.setLayoutParams(uploadImageParams);
    TextView pingText = (TextView)findViewById(R.id.after_test_ping_txt);
    RelativeLayout.LayoutParams pingTextParams = new RelativeLayout.LayoutParams(pingText.getLayoutParams());
    pingTextParams.height = pingImageParams.height;
    // The value text takes 200/504 of the row width after 40 dp are removed; for example, at width
    // 1080 and density 3: (1080 - 120) * 200 / 504 = 380 px.
    pingTextParams.width = ((pingImageParams.width - (int) toPixels(this, 40.0F)) * 200 / 504);
    pingTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
    pingTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    pingText.setLayoutParams(pingTextParams);
    TextView downloadText = (TextView)findViewById(R.id.after_test_download_txt);
    RelativeLayout.LayoutParams downloadTextParams = new RelativeLayout.LayoutParams(downloadText.getLayoutParams());
    downloadTextParams.height = downloadImageParams.height;
    downloadTextParams.width = ((downloadImageParams.width - (int) toPixels(this, 40.0F)) * 200 / 504);
    downloadTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
    downloadTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    downloadText.setLayoutParams(downloadTextParams);
    TextView uploadText = (TextView)findViewById(R.id.after_test_upload_txt);
    RelativeLayout.LayoutParams uploadTextParams = new RelativeLayout.LayoutParams(uploadText.getLayoutParams());
    uploadTextParams.height = uploadImageParams.height;
    uploadTextParams.width = ((uploadImageParams.width - (int) toPixels(this, 40.0F)) * 200 / 504);
    uploadTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
    uploadTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    uploadText.setLayoutParams(uploadTextParams);
    ImageView shareImage = (ImageView)findViewById(R.id.after_test_share_btn_img);
    RelativeLayout.LayoutParams shareImageParams = new RelativeLayout.LayoutParams(shareImage.getLayoutParams());
    shareImageParams.height = (160 * Main.getScreenHeight(this) / 2560);
    // The width grows with the length of the podzielSieWynikiemTxt label: the height times the
    // length divided by 3 and rounded. For example, 20 characters give 7, so a 120 px height gives
    // 840 px; the result is capped at 80% of the screen width (864 px on a 1080-pixel screen).
    int shareWidth = shareImageParams.height * Math.round(getResources().getString(R.string.podzielSieWynikiemTxt).length() / 3.0F);
    if (shareWidth >= 8 * Main.getScreenWidth(this) / 10)
      shareWidth = 8 * Main.getScreenWidth(this) / 10;
    shareImageParams.width = shareWidth;
    shareImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    shareImage.setLayoutParams(shareImageParams);
    StateListDrawable shareDrawable = new StateListDrawable();
    shareDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.after_test_share_button_hover_bg));
    shareDrawable.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(R.drawable.after_test_share_button_hover_bg));
    shareDrawable.addState(new int[0], getResources().getDrawable(R.drawable.after_test_share_button_bg));
    shareImage.setImageDrawable(shareDrawable);
    RelativeLayout shareButton = (RelativeLayout)findViewById(R.id.after_test_share_btn);
    LinearLayout.LayoutParams shareButtonParams = new LinearLayout.LayoutParams(shareButton.getLayoutParams());
    // The outer share row uses the same height as its image, fills the parent width and gets a 5
    // dp top margin.
    shareButtonParams.height = (160 * Main.getScreenHeight(this) / 2560);
    shareButtonParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    shareButtonParams.setMargins(0, (int)toPixels(this, 5.0F), 0, 0);
    shareButton.setLayoutParams(shareButtonParams);
    // sharing needs at least one numeric test id
    if (((TextUtils.isEmpty(this.testId)) || (!ApiClient.isNumeric(this.testId))) && ((TextUtils.isEmpty(this.testIdPl)) || (!ApiClient.isNumeric(this.testIdPl))))
      shareButton.setVisibility(View.GONE);
    else
      shareButton.setVisibility(View.VISIBLE);
    shareImage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        AfterTestActivity.this.share(AfterTestActivity.this.getResources().getString(R.string.mojeWynikiTxt));
      }
    });
    // Mbps figures always use '.' as the decimal separator, whatever the locale, and always show
    // two decimals; for example, 12340 / 1000 gives "12.34". The "#" pattern for kbps prints whole
    // numbers only.
    DecimalFormat mbpsFormat = new DecimalFormat("0.00");
    DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
    formatSymbols.setDecimalSeparator('.');
    mbpsFormat.setDecimalFormatSymbols(formatSymbols);
    mbpsFormat.setMinimumFractionDigits(2);
    DecimalFormat kbpsFormat = new DecimalFormat("#");
    String uploadValue;
    String downloadValue;
    // Main.unit: 0 shows kbps, 1 shows Mbps
    if (Main.unit == 0L)
    {
      // Each speed has three cases: -1 prints "-", 0 prints a bare "0" with no unit, and any other
      // value prints the number followed by the unit label.
      if (this.downloadResult == -1)
        downloadValue = "-";
      else if (this.downloadResult == 0)
        downloadValue = "0";
      else
        downloadValue = kbpsFormat.format(this.downloadResult) + " " + getResources().getString(R.string.kbpsTxt);
      if (this.uploadResult == -1)
        uploadValue = "-";
      else if (this.uploadResult == 0)
        uploadValue = "0";
      else
        uploadValue = kbpsFormat.format(this.uploadResult) + " " + getResources().getString(R.string.kbpsTxt);
    }
    else if (Main.unit == 1L)
    {
      if (this.downloadResult == -1)
        downloadValue = "-";
      else if (this.downloadResult == 0)
        downloadValue = "0";
      else if (this.downloadResult / 1000.0D < 0.01D)
        downloadValue = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
      else
        downloadValue = mbpsFormat.format(this.downloadResult / 1000.0D) + " " + getResources().getString(R.string.mbpsTxt);
      if (this.uploadResult == -1)
        uploadValue = "-";
      else if (this.uploadResult == 0)
        uploadValue = "0";
      else if (this.uploadResult / 1000.0D < 0.01D)
        uploadValue = "< 0.01 " + getResources().getString(R.string.mbpsTxt);
      else
        uploadValue = mbpsFormat.format(this.uploadResult / 1000.0D) + " " + getResources().getString(R.string.mbpsTxt);
    }
    else
    {
      // Any Main.unit value other than 0 or 1 shows both speeds as "-".
      uploadValue = "-";
      downloadValue = "-";
    }
    // 3001 stands for any latency above 3000 ms
    String latencyValue;
    if (this.latencyResult == -1)
      latencyValue = "-";
    else if (this.latencyResult == 3001)
      latencyValue = "> 3000 " + getResources().getString(R.string.msTxt);
    else
      latencyValue = this.latencyResult + " " + getResources().getString(R.string.msTxt);
    TextView techTitleText = (TextView)findViewById(R.id.after_test_tech_title_txt);
    TextView techText = (TextView)findViewById(R.id.after_test_tech_txt);
    TextView ipTitleText = (TextView)findViewById(R.id.after_test_ip_title_txt);
    TextView ipText = (TextView)findViewById(R.id.after_test_ip_txt);
    TextView ispTitleText = (TextView)findViewById(R.id.after_test_isp_title_txt);
    TextView ispText = (TextView)findViewById(R.id.after_test_isp_txt);
    // Both fonts come from the assets and are applied only when both are non-null: titles and
    // result figures get bold, while the technology, IP and ISP values get regular.
    Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial.ttf");
    Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/arial-bold.ttf");
    if ((regularTypeface != null) && (boldTypeface != null))
    {
      if (continueText != null)
        continueText.setTypeface(boldTypeface);
      if (pingText != null)
        pingText.setTypeface(boldTypeface);
      if (downloadText != null)
        downloadText.setTypeface(boldTypeface);
      if (uploadText != null)
        uploadText.setTypeface(boldTypeface);
      if (techTitleText != null)
        techTitleText.setTypeface(boldTypeface);
      if (techText != null)
        techText.setTypeface(regularTypeface);
      if (ipTitleText != null)
        ipTitleText.setTypeface(boldTypeface);
      if (ipText != null)
        ipText.setTypeface(regularTypeface);
      if (ispTitleText != null)
        ispTitleText.setTypeface(boldTypeface);
      if (ispText != null)
        ispText.setTypeface(regularTypeface);
    }
    // The formatted figures go into the three result rows, while the technology, IP and ISP
    // strings are shown exactly as they arrived in the extras.
    if (pingText != null)
      pingText.setText(latencyValue);
    if (downloadText != null)
      downloadText.setText(downloadValue);
    if (uploadText != null)
      uploadText.setText(uploadValue);
    if (techText != null)
      techText.setText(this.technology);
    if (ipText != null)
      ipText.setText(this.ipAddress);
    // After the screen is filled, an "a_results" event is sent to the app tracker.
    if (ispText != null)
      ispText.setText(this.ispName);
    ((NetTestApp)getApplication()).getTracker(NetTestApp.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder().setAction("a_results").build());
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Passing 0, 0 suppresses the transition animation whenever this activity pauses, including
    // when the continue button finishes it.
    overridePendingTransition(0, 0);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Updated on every resume, including the return from the share chooser.
    lastResumeTime = System.currentTimeMillis();
  }
}
