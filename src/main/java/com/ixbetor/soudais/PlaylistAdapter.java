/*
 * Binds a Playlist to a RecyclerView: the adapter asks the playlist for its size and each row's
 * track, and each holder passes taps and context-menu requests to the two listeners with the row's
 * position at that moment. setPlaylist swaps the list and rebinds every row. The current-track
 * mark is set only at bind time, so it moves only when the rows are rebound.
 */
package com.ixbetor.soudais;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and the current track's row is marked. A
 * tap selects a track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface TrackSelectionListener {
		void onTrackSelected(int selectedIndex);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex);
	}

	private final LayoutInflater inflater;
	private final TrackSelectionListener selectionListener;
	private final TrackContextMenuListener contextMenuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectionListener selectionListener,
			TrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectionListener = selectionListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when no playlist is set or the position is out of range, since Playlist.getItem checks
	 * the bounds.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list has zero rows, so no row is bound without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		holder.titleView.setText(getItem(position).title);
		// Marks the cursor's row as activated: with currentIndex 2 only the third row is
		// activated, and -1 marks none.
		holder.itemView.setActivated(position == playlist.currentIndex());
	}

	final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		TrackHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.track_row_title);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time, so it follows rows that moved since
					// binding; RecyclerView gives NO_POSITION (-1) while the row is being removed.
					selectionListener.onTrackSelected(getAdapterPosition());
				}
			});
			view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
