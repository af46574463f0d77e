package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track list: one row per track of the playlist with its title, the current track in
 * bold. A tap on a row tells the screen its index; a long press opens the context menu that the
 * screen fills for that index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface PlaylistItemClickListener {
		void onPlaylistItemClick(int index);
	}

	public interface PlaylistContextListener {
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	/** rowLayout: a layout holding a TextView with the id android:id/text1 (or being one). */
	public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
			PlaylistContextListener contextListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the index; null when there is none. */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onPlaylistItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				contextListener.onTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String title = item != null ? item.title : null;
		holder.title.setText(title != null && !title.isEmpty() ? title : context.getString(R.string.track_has_no_title));
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(android.R.id.text1);
		}
	}
}
