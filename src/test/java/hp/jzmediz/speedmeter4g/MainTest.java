/*
 * Checks Main's tab host and the ProgressWheel view. setUp resets AppHost and makes the API
 * unreachable, so Main starts with whatever server list it can build without the API. The first
 * test presses each menu button in turn and checks several things: the current tab and activity,
 * that Main is the child's parent, that Main.tabHistory grows by one, and that only the pressed
 * button is selected and bold. The second test lays the wheel out alone and checks its derived
 * text size and that a size the caller sets survives a new layout.
 */
package hp.jzmediz.speedmeter4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PassThroughTabActivity.class, AppHost.PassThroughTabHost.class,
		AppHost.PassThroughTabSpec.class, AppHost.TabActivities.class})
public class MainTest {

	@Before
	public void setUp() {
		AppHost.reset();
		// Nothing listens on port 1, so the API is unreachable.
		AppHost.pointApiAt("http://127.0.0.1:1/api/", "http://127.0.0.1:1/ip.php");
	}

	@Test
	public void eachButtonShowsItsTabRunningInsideMain() {
		// The settings tab saves the animation setting as "animationCbx".
		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE)
				.edit().putBoolean("animationCbx", false).commit();
		// Main reads the stored "animationCbx" value at start into the static
		// Main.tweenAnimations.
		Main main = AppHost.startMain();
		assertFalse(Main.tweenAnimations);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MainActivity);
		// The wheel reads its own attributes by index.
		ProgressWheel wheel = (ProgressWheel) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.progress_wheel);
		// The bar and rim colours are read from the layout's attributes, so they match the accent
		// and rim colour resources.
		assertEquals(main.getColor(R.color.accent), wheel.getBarColor());
		assertEquals(main.getColor(R.color.rim), wheel.getBgColor());
		Class<?>[] tabs = {MainActivity.class, ResultsActivity.class, PreferencesActivity.class};
		int[] buttons = {R.id.startMenuBtn, R.id.wynikiMenuBtn, R.id.ustawieniaMenuBtn};
		// Start (0) is already current, so the order 1, 2, 0 makes every click a real tab change
		// and ends by returning to start.
		for (int i : new int[] {1, 2, 0}) {
			int history = Main.tabHistory.size();
			main.findViewById(buttons[i]).performClick();
			assertEquals(i, main.getTabHost().getCurrentTab());
			assertTrue(tabs[i].isInstance(main.getLocalActivityManager().getCurrentActivity()));
			assertSame(main, main.getLocalActivityManager().getCurrentActivity().getParent());
			// Every click adds exactly one history entry, including the return to tab 0.
			assertEquals(history + 1, Main.tabHistory.size());
			for (int b = 0; b < 3; b++) {
				Button button = (Button) main.findViewById(buttons[b]);
				assertEquals(b == i, button.isSelected());
				// The style is masked with BOLD because other style bits may also be set; only the
				// pressed button is bold.
				assertEquals(b == i, (button.getTypeface().getStyle() & Typeface.BOLD) != 0);
			}
		}
		// The server list is filled even though the API is unreachable.
		assertFalse(Main.results.isEmpty());
	}

	@Test
	public void theWheelFitsTheBoxItIsLaidOutIn() {
		// A bare Activity hosts the wheel so it is measured on its own, outside Main's tabs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressWheel wheel = (ProgressWheel) LayoutInflater.from(activity).inflate(R.layout.activity_main, null)
				.findViewById(R.id.progress_wheel);
		((ViewGroup) wheel.getParent()).removeView(wheel);
		wheel.setPadding(6, 6, 6, 6);
		activity.setContentView(wheel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending layout pass; before it the wheel has no size.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wheel.getHeight() > 0);
		// The default text size is a fifth of the height using integer division: for example, a
		// 403 px tall wheel gives 80.
		assertEquals(wheel.getHeight() / 5, wheel.getTextSize());
		assertEquals(6, wheel.getPaddingLeft());

		// A size that the caller sets outlasts a new layout.
		wheel.setTextSize(30);
		// By the fifth rule a 200 px box would give 40, but the size the caller set stays at 30.
		wheel.layout(0, 0, 200, 200);
		assertEquals(30, wheel.getTextSize());
		assertEquals(20, wheel.getTextUnitSize());
	}
}
