/*
 * Two checks of the app's view setup under Robolectric: that binding CustomCheckboxPreference
 * lifts the single-line limit on its title, and that GlideConfiguration sets Glide to decode
 * bitmaps as ARGB_8888.
 */
package com.valterio.lagubarat.terpopuleroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	@Test
	public void checkboxPreferenceLetsALongTitleWrap() {
		Context context = RuntimeEnvironment.getApplication();
		// A minimal row whose TextView carries android.R.id.title. setSingleLine(true) sets max
		// lines to 1, so any change made by binding is visible.
		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title far too long to stand on one line of a narrow settings screen");
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		// Any max-lines value other than 1 passes.
		assertNotEquals(1, title.getMaxLines());
	}

	@Test
	public void glideDecodesInArgb8888() throws Exception {
		GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
		new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
		// The private field "decodeFormat" is read by reflection, so the test depends on that
		// field name inside GlideBuilder.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
