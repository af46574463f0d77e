package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void theGridFitsItsColumnsToItsWidth() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int screenWidth = ThemeUtils.getScreenWidth(activity);
		RecyclerView grid = new RecyclerView(activity);
		GridLayoutManager columns = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(columns);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(grid, new FrameLayout.LayoutParams(2 * screenWidth, 100));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		// columns as wide as two columns of the screen are: twice as many
		assertEquals(4, columns.getSpanCount());
		// attached again, it counts from the two columns it was given, not from the four it fitted
		frame.removeView(grid);
		frame.addView(grid, new FrameLayout.LayoutParams(2 * screenWidth, 100));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, columns.getSpanCount());
	}
}
