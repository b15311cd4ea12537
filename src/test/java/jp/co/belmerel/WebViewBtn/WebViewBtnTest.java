/*
 * Robolectric tests of the close button that WebViewBtn adds over the game. They check its image
 * and default area, how SetArea scales an area from a design size to the screen, how it grows
 * while pressed, and that a click or Dispose takes it out of its layout. Init and the removal
 * after a click take effect only once the main looper is idled.
 */
package jp.co.belmerel.WebViewBtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.belmerel.UGC.PluginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewBtnTest {
	private static void assertArea(View button, int x, int y, int width, int height) {
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) button.getLayoutParams();
		assertEquals(x + "," + y + " " + width + "x" + height, params.x + "," + params.y + " " + params.width + "x" + params.height);
	}

	private static void touch(View button, int action) {
		// A touch at (1,1), inside the button; only the action matters to these tests.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void closeButtonScalesOnTouchAndGoesAwayOnClick() {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		WebViewBtn btn = new WebViewBtn();
		btn.Init(activity);
		shadowOf(Looper.getMainLooper()).idle();

		AbsoluteLayout layout = (AbsoluteLayout) content.getChildAt(1);
		View button = layout.getChildAt(0);
		int closeBtn = activity.getResources().getIdentifier("close_btn", "drawable", activity.getPackageName());
		assertNotEquals(0, closeBtn);
		assertEquals(closeBtn, shadowOf(button.getBackground()).getCreatedFromResId());
		// Before SetArea the button sits at 100,100 and is 100 by 100.
		assertArea(button, 100, 100, 100, 100);

		// The screen is 320x470: an area given for 160x235 doubles.
		btn.SetArea(10, 20, 60, 40, 160, 235);
		assertArea(button, 20, 40, 120, 80);
		touch(button, MotionEvent.ACTION_DOWN);
		// Pressing grows the button by a fifth about its centre: 120x80 becomes 144x96, x goes
		// from 20 to 20 - 12 = 8, and y from 40 to 40 - 8 = 32.
		assertArea(button, 8, 32, 144, 96);
		touch(button, MotionEvent.ACTION_UP);
		assertArea(button, 20, 40, 120, 80);

		// The click is handled in a posted step, so IsClick stays 0 until the looper runs.
		assertEquals(0, btn.IsClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, btn.IsClick());
		assertNull(button.getParent());
	}

	@Test
	public void disposeRemovesTheButtonOnce() {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
		WebViewBtn btn = new WebViewBtn();
		btn.Init(activity);
		shadowOf(Looper.getMainLooper()).idle();
		View button = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);

		btn.Dispose();
		// A second Dispose must neither fail nor remove anything again.
		btn.Dispose();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(button.getParent());
		// Disposing does not count as a click.
		assertEquals(0, btn.IsClick());
	}
}
