package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups: the resource a theme attribute names (such as the toolbar's theme), a colour
 * the theme sets, a context in another theme, and the colours of text in it.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource (a style, a colour …) that a theme attribute refers to; 0 when unset. */
	public static int getThemeAttrResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour a theme attribute sets (a colour list gives its default colour); 0 when unset. */
	public static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The context in the given theme (style) laid over the context's own. */
	public static Context obtainThemeContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of the context's theme. */
	public static int getPrimaryTextColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * A secondary colour to the given one in the context's theme: the colour at the opacity of
	 * the theme's secondary text; the colour itself when the theme sets none.
	 */
	public static int getSecondaryColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			if (!values.hasValue(0)) {
				return color;
			}
			int alpha = Color.alpha(values.getColor(0, color)) * Color.alpha(color) / 255;
			return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		} finally {
			values.recycle();
		}
	}

	/** Whether grids fit their number of columns to their width (ColumnGridLayoutManager). */
	public static boolean useDynamicColumns(Context context) {
		return context.getResources().getBoolean(R.bool.use_dynamic_columns);
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
