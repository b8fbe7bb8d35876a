/*
 * Checks the results tab against three rows that setUp writes into ResultsDatabase. It covers
 * sorting through the header titles, the network icons, when the context menu offers sharing,
 * deleting through the menu, and the summary and details text in each unit. Helpers build a menu
 * item that carries a list position and join the adapter's ids in their shown order.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PassThroughTabActivity.class, AppHost.PassThroughTabHost.class,
		AppHost.PassThroughTabSpec.class, AppHost.TabActivities.class})
public class ResultsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.pointApiAt("http://127.0.0.1:1/api/", "http://127.0.0.1:1/ip.php");
		// The rows are written before Main starts, so the results tab loads them when it opens.
		ResultsDatabase db = new ResultsDatabase(app).open();
		// id_server is the test id and the last field the rank; the middle row has neither.
		db.insertTest("11", "1000", "2000", "30", "0", "0", "0", "0", "0", "2026-01-01 10:00", "1", "WIFI", "192.0.2.1", 52.25, 21.0, "5");
		// With an empty test id this row shows as id 0. The coordinates 91 and 181 lie outside the
		// latitude and longitude ranges.
		db.insertTest("", "3000", "500", "40", "0", "0", "0", "0", "0", "2026-01-02 10:00", "2", "LTE", "192.0.2.2", 91, 181, "");
		// A ping of 3001 is above 3000, so the summary shows it as "> 3000".
		db.insertTest("13", "2000", "100", "3001", "0", "0", "0", "0", "0", "2026-01-03 10:00", "3", "EDGE", "192.0.2.3", 91, 181, "");
		db.close();
	}

	private static MenuItem menuItem(int id, final int position) {
		// A plain RoboMenuItem carries no menu info, so this override supplies an
		// AdapterContextMenuInfo whose position the activity uses as the row.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	private static String ids(ResultsAdapter adapter) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.append(adapter.getId(i)).append(' ');
		// Ids are joined with single spaces and trimmed, for example "13 0 11".
		return ids.toString().trim();
	}

	@Test
	public void listSortsByItsHeadersAndDeletesThroughTheMenu() {
		Main main = AppHost.startMain();
		main.findViewById(R.id.wynikiMenuBtn).performClick();
		final ResultsActivity results = (ResultsActivity) main.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) results.findViewById(R.id.scoresList);
		// The list fills asynchronously, so the test waits until all three rows are in.
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});
		// The default order is time descending: 13 is newest and the row with no id reads as 0.
		assertEquals("13 0 11", ids((ResultsAdapter) list.getAdapter()));

		TextView downloadTitle = (TextView) results.findViewById(R.id.results_title_download_txt);
		// Sorting by download ascending gives 1000 (11), 2000 (13), 3000 (0).
		downloadTitle.performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ids((ResultsAdapter) list.getAdapter()).equals("11 13 0");
			}
		});
		// The header click saves the new direction under "sort" and the column under "ord".
		assertEquals("ASC", app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("sort", ""));
		assertEquals("download", app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("ord", ""));
		assertEquals(Typeface.BOLD, downloadTitle.getTypeface().getStyle());

		ResultsAdapter adapter = (ResultsAdapter) list.getAdapter();
		// Icons follow technology in the current order: WIFI gives wifi, EDGE gives mobile, and
		// LTE gives mobile_fast.
		assertEquals(R.drawable.wifi, shadowOf(adapter.getIcon(0)).getCreatedFromResId());
		assertEquals(R.drawable.mobile, shadowOf(adapter.getIcon(1)).getCreatedFromResId());
		assertEquals(R.drawable.mobile_fast, shadowOf(adapter.getIcon(2)).getCreatedFromResId());

		// Share needs a test id or a rank: the last row has neither.
		ContextMenuBuilder menu = new ContextMenuBuilder(results);
		// Position 2 is now the row with neither a test id nor a rank, so no share item is added;
		// position 0 is row 11, which has both.
		results.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 2, 0));
		assertNull(menu.findItem(R.id.shareMenuBtn));
		menu = new ContextMenuBuilder(results);
		results.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertNotNull(menu.findItem(R.id.shareMenuBtn));

		// Deleting position 0 removes row 11 and keeps the download order for the two rows left.
		results.onContextItemSelected(menuItem(R.id.deleteMenuBtn, 0));
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ids((ResultsAdapter) list.getAdapter()).equals("13 0");
			}
		});

		results.onBackPressed();
		// Back from the results tab returns to the start tab.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainActivity);
	}

	@Test
	public void summaryAndDetailsFollowTheUnit() {
		ResultsDatabase db = new ResultsDatabase(app).open();
		// Time ascending makes positions 0 and 2 the first and the third inserted rows.
		Cursor cursor = db.queryTests("time", "ASC");
		ArrayList<TestResult> rows = new ArrayList<TestResult>();
		rows.add(db.readResult(cursor, 0));
		rows.add(db.readResult(cursor, 2));
		cursor.close();
		db.close();

		// Unit 0 shows the stored values in kbps with two decimals: 1000 becomes "1000.00 kbps".
		ResultsAdapter kbps = new ResultsAdapter(app, R.layout.results_list_item, rows, 0);
		assertEquals("Download: 1000.00 kbps | Upload: 2000.00 kbps | Ping: 30 ms", kbps.getSummary(0));
		assertTrue(kbps.getDetailsHtml(0).contains("<b>Latitude:</b> 52.25<br><b>Longitude:</b> 21.0"));

		ResultsAdapter mbps = new ResultsAdapter(app, R.layout.results_list_item, rows, 1);
		// Unit 1 divides by 1000, so 2000 becomes "2.00" and 100 becomes "0.10"; ping 3001 reads
		// "> 3000 ms".
		assertEquals("Download: 2.00 Mbps | Upload: 0.10 Mbps | Ping: > 3000 ms", mbps.getSummary(1));
		// Coordinates outside the valid ranges show as "-" in the details.
		assertTrue(mbps.getDetailsHtml(1).contains("<b>Date:</b> 2026-01-03 10:00<br><b>IP:</b> 192.0.2.3<br><b>Latitude:</b> -"));
	}
}
