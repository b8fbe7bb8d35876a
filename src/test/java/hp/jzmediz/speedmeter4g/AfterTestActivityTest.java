/*
 * Robolectric tests that open AfterTestActivity with the extras MainActivity sends. They check how
 * results are formatted in each unit, and what the share and continue buttons do.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AfterTestActivityTest {

	/**
	 * Main.unit is set before the activity is built because the screen reads this static while it
	 * sets up: 0 for kbps, 1 for Mbps.
	 */
	private static Activity show(long unit, int download, int upload, int latency, String testId, String testIdPl) {
		Main.unit = unit;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfterTestActivity.class)
				.putExtra("result_download", download)
				.putExtra("result_upload", upload)
				.putExtra("result_latency", latency)
				.putExtra("technology", "LTE")
				.putExtra("ip_address", "192.0.2.7")
				.putExtra("isp_name", "Example ISP")
				.putExtra("test_id", testId)
				.putExtra("test_id_pl", testIdPl);
		return Robolectric.buildActivity(AfterTestActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsMbpsAndSharesTheRankLinkFirst() {
		// 5 kbps is 0.005 Mbps, so it shows as "< 0.01". 12345 kbps / 1000 = 12.345, shown as
		// "12.35". 3001 is the value MainActivity stores for a latency above 3000 or no answer,
		// shown as "> 3000".
		Activity screen = show(1, 5, 12345, 3001, "77", "88");
		assertEquals("< 0.01 Mbps", text(screen, R.id.after_test_download_txt));
		assertEquals("12.35 Mbps", text(screen, R.id.after_test_upload_txt));
		assertEquals("> 3000 ms", text(screen, R.id.after_test_ping_txt));
		assertEquals("LTE", text(screen, R.id.after_test_tech_txt));
		assertEquals("192.0.2.7", text(screen, R.id.after_test_ip_txt));
		assertEquals("Example ISP", text(screen, R.id.after_test_isp_txt));
		assertNotNull(((ImageView) screen.findViewById(R.id.after_test_header_img)).getDrawable());

		assertEquals(View.VISIBLE, screen.findViewById(R.id.after_test_share_btn).getVisibility());
		screen.findViewById(R.id.after_test_share_btn_img).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the ranking link built from test_id_pl, here 88.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.scoreboard.example/wynik/88"));
	}

	@Test
	public void showsKbpsHidesShareWithoutANumericIdAndContinueReturnsOk() {
		// Neither id is numeric here ("" and "error"), so sharing is hidden. An upload of 0 shows
		// as a bare "0" with no unit, and a latency of -1 shows as "-".
		Activity screen = show(0, 1500, 0, -1, "", "error");
		assertEquals("1500 kbps", text(screen, R.id.after_test_download_txt));
		assertEquals("0", text(screen, R.id.after_test_upload_txt));
		assertEquals("-", text(screen, R.id.after_test_ping_txt));
		assertEquals(View.GONE, screen.findViewById(R.id.after_test_share_btn).getVisibility());

		screen.findViewById(R.id.after_test_continue_btn_img).performClick();
		// RESULT_OK is what MainActivity's startActivityForResult with request code 1 gets back
		// when Continue is pressed.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}
}
