/*
 * Extends the support-library checkbox preference so that, each time its row view is bound, the
 * title text view is switched to multi-line display and long titles can wrap.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may span multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {


	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}


	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		// The superclass binds the row first, so the line mode is changed on the view as already
		// bound.
		super.onBindViewHolder(holder);
		
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // The null check skips row layouts that contain no view with the platform title id.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
	}

}
