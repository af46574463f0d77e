/*
 * Shows the app's screens as a two-column grid of titles and, on a tap, starts the activity whose
 * class name is the app's package name, a dot and the matching SCREENS entry. SCREENS and TITLES
 * are parallel arrays read by the same position, so they must stay in the same order and length.
 */
package com.valterio.lagubarat.terpopuleroffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The launcher: the app's screens by their titles, in a grid; a tap opens one. */
public class MainActivity extends AndromoActivity {

	/**
	 * Simple class names of the screens; the grid has one row per entry, and a tap looks the name
	 * up by that row's position.
	 */
	static final String[] SCREENS = { "Audio544805", "Audio544809", "Audio560402", "Audio571316",
			"Audio624193", "Audio624205", "Audio624207" };
	/**
	 * TITLES[i] labels SCREENS[i]; a shorter TITLES would throw when the last rows are bound.
	 */
	static final int[] TITLES = { R.string.Audio544805_activity_title, R.string.Audio544809_activity_title,
			R.string.Audio560402_activity_title, R.string.Audio571316_activity_title,
			R.string.Audio624193_activity_title, R.string.Audio624205_activity_title,
			R.string.Audio624207_activity_title };

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public int getItemCount() {
				return SCREENS.length;
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// ViewHolder is abstract, hence the empty subclass; simple_list_item_1 is itself a
				// TextView, which the cast in onBindViewHolder relies on.
				return new RecyclerView.ViewHolder(LayoutInflater.from(MainActivity.this)
						.inflate(android.R.layout.simple_list_item_1, parent, false)) {
				};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
				((TextView) holder.itemView).setText(TITLES[position]);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The position is read when the tap happens, not kept from binding, so it
						// follows the row if rows move.
						startActivity(new Intent().setClassName(MainActivity.this,
								getPackageName() + "." + SCREENS[holder.getAdapterPosition()]));
					}
				});
			}
		});
	}
}
