package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void theLauncherListsTheSevenScreensAndOpensTheOneTapped() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(BuildConfig.APPLICATION_ID);
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView).getText().toString());
		}
		assertEquals("[Audio 1, Audio 2, Audio 3, Audio 4, Audio 5, Audio 6, Audio 7]", titles.toString());

		grid.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertEquals(BuildConfig.APPLICATION_ID + ".Audio560402", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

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
	}
}
