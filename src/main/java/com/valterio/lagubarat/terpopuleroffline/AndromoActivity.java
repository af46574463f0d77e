package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * What every screen of the app stands on: it lays out the screen (setContentView()), makes the
 * layout's toolbar the action bar, shows Up when the parent screen can be reached and goes there,
 * and once the screen is up hands it the toolbar's colours (onToolbarSwatchReady) and calls
 * onDelayedAdLoad().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** A detail screen's Up goes back to the screen that opened it, not to the parent class. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether the toolbar shows Up. */
	protected boolean isParentReachable() {
		return false;
	}

	/** The parent screens' class names; Up goes to the first. */
	public String[] getParentClassNamesArray() {
		return null;
	}

	/** Whether the window's status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/**
	 * Called once the screen is up with the toolbar's background colour and the colour of its
	 * title. -1 (also opaque white) stands for none: the screen takes its own from the theme.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int activeColor) {
	}

	/** Called once the screen is up (after onResume), to load the ads. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			int primary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
			if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(primary);
			}
			onToolbarSwatchReady(primary, ThemeUtils.getPrimaryTextColor(toolbar.getContext()));
		}
		handler.post(delayedAdLoad);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the toolbar's title. */
	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The screens' options menu, once they have filled it with the inflater; show tells whether
	 * it is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		String[] parents = getParentClassNamesArray();
		if (!isDetailActivity() && parents != null && parents.length > 0) {
			startActivity(new Intent().setClassName(this, parents[0])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		finish();
		return true;
	}

	/** Tells whether a screen's parent can be reached with Up. */
	public static class ParentChecker {

		/**
		 * In the "material" navigation style a screen's Up leads to its parent: reachable when the
		 * first parent class the screen names is an activity of the app.
		 */
		public boolean isReachable(Context context, String navigationStyle) {
			if (!"material".equals(navigationStyle) || !(context instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
			return parents != null && parents.length > 0
					&& new Intent().setClassName(context, parents[0]).resolveActivityInfo(context.getPackageManager(), 0) != null;
		}
	}
}
