/*
 * Displays a list of track maps as RecyclerView rows, each inflated from list_row with the track's
 * title above its artist. The owning screen passes in the track maps together with their document
 * ids, and later replaces both at once through updateTracks, which redraws every row.
 */
package com.mivedor.wedding.Playlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one playlist in PlaylistEdit: title over artist. trackIds runs parallel to tracks.
 */
public class PlaylistTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    List<Map<String, Object>> tracks;
    List<String> trackIds;
    WeddingViewHelper helper = new WeddingViewHelper();

    public PlaylistTrackAdapter(Context context, List<Map<String, Object>> tracks, List<String> trackIds) {
        this.context = context;
        this.tracks = tracks;
        // A null id list is replaced with an empty one, so the field is never null.
        this.trackIds = trackIds != null ? trackIds : new ArrayList<String>();
    }

    public void updateTracks(List<Map<String, Object>> tracks, List<String> trackIds) {
        this.tracks = tracks;
        this.trackIds = trackIds != null ? trackIds : new ArrayList<String>();
        // Redraws all rows, because the new lists may differ from the old ones in any position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false);
        // An empty anonymous subclass is enough: RecyclerView.ViewHolder is abstract, and binding
        // looks up the text views on itemView each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView title = holder.itemView.findViewById(R.id.title);
        TextView artist = holder.itemView.findViewById(R.id.subtitle);
        // String.valueOf shows a missing title or artist as the text "null" instead of throwing.
        title.setText(String.valueOf(tracks.get(position).get("title")));
        artist.setText(String.valueOf(tracks.get(position).get("artist")));
        helper.applyFont(title, "demi", context);
        helper.applyFont(artist, "regular", context);
    }

    @Override
    public int getItemCount() {
        // The row count follows tracks only, not trackIds.
        return tracks.size();
    }
}
