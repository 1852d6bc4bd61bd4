/*
 * Lists an event's playlists and their tracks from two live Firestore queries: playlists ordered
 * by number and tracks ordered by date. Each listener replaces its own list and calls refresh, so
 * rows are redrawn whenever either side changes. A row shows the playlist's title and the tracks
 * whose "playlist" number matches its "number". Clicking a row opens PlaylistEdit with the tracks
 * as JSON for a stored userId of 2, or PlaylistAdd for an open playlist. onDestroy removes both
 * registrations.
 */
package com.mivedor.wedding.Playlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The playlist section (storyboard "Playlist"/"Playlist"): the event's playlists that are not
 * deleted, each with its tracks. Playlists live at playlists/titles/playlists, tracks beside them
 * at playlists/tracks/tracks with the "playlist" number they belong to. An admin edits a playlist
 * in PlaylistEdit (with its tracks) or adds one; a guest adds tracks to a public playlist.
 */
public class Playlist extends AppCompatActivity {
    String tag = "Playlist";
    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayout navigation, emptyLayout;
    TextView navigationTitle, emptyText;
    ImageButton backButton, editButton;
    ImageView emptyImage;
    Button emptyButton;
    RecyclerView listView;
    /**
     * Both query registrations, held so onDestroy can remove them together.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    /**
     * Playlists that are not deleted, in number order; this is what the adapter shows.
     */
    List<DocumentSnapshot> playlists = new ArrayList<>();
    /**
     * Every track of the event, in date order, across all playlists.
     */
    List<DocumentSnapshot> allTracks = new ArrayList<>();
    /** Deleted playlists keep their number, so a new one never takes over their tracks. */
    int nextNumber = 1, userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_list);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        editButton = findViewById(R.id.editButton);
        emptyLayout = findViewById(R.id.emptyLayout);
        emptyImage = findViewById(R.id.emptyImage);
        emptyText = findViewById(R.id.emptyText);
        emptyButton = findViewById(R.id.emptyButton);
        listView = findViewById(R.id.listView);
        userId = getSharedPreferences("profile", Context.MODE_PRIVATE).getInt("userId", 0);

        helper.styleNavigationBar(navigation, navigationTitle, backButton, editButton, null, "Playlist", this);
        helper.setButtonVisibleForUser(editButton, this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // nextNumber and an empty idString tell PlaylistEdit that a new playlist is being created.
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Playlist.this, PlaylistEdit.class);
                intent.putExtra("nextNumber", nextNumber);
                intent.putExtra("idString", "");
                startActivity(intent);
            }
        };
        editButton.setOnClickListener(add);
        emptyButton.setOnClickListener(add);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new PlaylistAdapter());

        String eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
        CollectionReference root = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("playlists");
        registrations.add(root.document("titles").collection("playlists").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                if (error != null || snapshot == null) {
                    AppLog.error(tag, "Playlists failed.", error);
                    showEmpty(1);
                    return;
                }
                // The list is rebuilt on each snapshot, but nextNumber is not reset, so it only
                // grows while this screen is open.
                playlists = new ArrayList<>();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    // Deleted playlists still count toward nextNumber: numbers 1, 2 (deleted) and
                    // 3 show rows 1 and 3 and give nextNumber 4. Every document needs a "number"
                    // field.
                    nextNumber = Math.max(nextNumber, document.getLong("number").intValue() + 1);
                    // A missing "deleted" field reads as null, which Boolean.TRUE.equals treats as
                    // not deleted.
                    if (!Boolean.TRUE.equals(document.getBoolean("deleted"))) {
                        playlists.add(document);
                    }
                }
                refresh();
            }
        }));
        // Date order is what gives tracksOf, and the row subtitles, their order of addition.
        registrations.add(root.document("tracks").collection("tracks").orderBy("date").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                if (error != null || snapshot == null) {
                    AppLog.error(tag, "Tracks failed.", error);
                    // A tracks error is only logged; no empty state is shown, and the last tracks
                    // received stay in use.
                    return;
                }
                // Replacing the tracks also redraws the rows, so subtitles follow new or removed
                // tracks.
                allTracks = snapshot.getDocuments();
                refresh();
            }
        }));
    }

    /**
     * Called by both listeners in whatever order they fire; rows drawn before the tracks arrive
     * have empty subtitles.
     */
    void refresh() {
        listView.getAdapter().notifyDataSetChanged();
        // The empty state depends only on playlists, so it also shows if the tracks snapshot comes
        // first while playlists is still empty.
        if (playlists.isEmpty()) {
            showEmpty(0);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    void showEmpty(int error) {
        emptyLayout.setVisibility(View.VISIBLE);
        helper.showEmptyState(emptyImage, emptyText, emptyButton, "Playlist", error,
                helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "HINZUFÜGEN", "ДОБАВИТЬ", this), this);
    }

    /** The tracks of playlist number n, in the order they were added; their ids go into ids. */
    List<Map<String, Object>> tracksOf(long n, ArrayList<String> ids) {
        List<Map<String, Object>> tracks = new ArrayList<>();
        for (DocumentSnapshot track : allTracks) {
            // The null check avoids unboxing a missing field; otherwise the Long is unboxed and
            // compared, so tracks with playlist 2 belong to playlist number 2.
            if (track.getLong("playlist") != null && track.getLong("playlist") == n) {
                // Data and ids are appended together, so position i in both lists refers to the
                // same track.
                tracks.add(track.getData());
                ids.add(track.getId());
            }
        }
        return tracks;
    }

    void open(DocumentSnapshot playlist) {
        int number = playlist.getLong("number").intValue();
        // A stored userId of 2 goes to the editor; everyone else can only add tracks, and only to
        // open playlists.
        if (userId == 2) {
            ArrayList<String> ids = new ArrayList<>();
            Intent intent = new Intent(this, PlaylistEdit.class);
            // The list of maps is sent as a Gson JSON string, with the ids in a separate list in
            // the same order.
            intent.putExtra("tracksList", new Gson().toJson(tracksOf(number, ids)));
            intent.putStringArrayListExtra("idsList", ids);
            intent.putExtra("playlistNumber", number);
            intent.putExtra("playlistTitle", String.valueOf(playlist.get("title")));
            // Missing "votes" or "open" fields count as false; "open" is passed under the name
            // suggestionsEnabled.
            intent.putExtra("votesEnabled", Boolean.TRUE.equals(playlist.getBoolean("votes")));
            intent.putExtra("suggestionsEnabled", Boolean.TRUE.equals(playlist.getBoolean("open")));
            // nextNumber 0 plus the document id mark this as an edit of an existing playlist.
            intent.putExtra("nextNumber", 0);
            intent.putExtra("idString", playlist.getId());
            startActivity(intent);
        } else if (Boolean.TRUE.equals(playlist.getBoolean("open"))) {
            startActivity(new Intent(this, PlaylistAdd.class).putExtra("playlistNumber", number));
        }
    }

    @Override
    protected void onDestroy() {
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }

    class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final DocumentSnapshot playlist = playlists.get(position);
            TextView title = holder.itemView.findViewById(R.id.title);
            TextView subtitle = holder.itemView.findViewById(R.id.subtitle);
            title.setText(String.valueOf(playlist.get("title")));
            StringBuilder lines = new StringBuilder();
            // Scans all tracks for each bound row; the throwaway list only satisfies the ids
            // parameter.
            for (Map<String, Object> track : tracksOf(playlist.getLong("number"), new ArrayList<String>())) {
                // A newline is added only between entries, giving lines such as "title – artist"
                // with no trailing break.
                lines.append(lines.length() > 0 ? "\n" : "").append(track.get("title")).append(" – ").append(track.get("artist"));
            }
            subtitle.setText(lines.toString());
            helper.applyFont(title, "demi", Playlist.this);
            helper.applyFont(subtitle, "regular", Playlist.this);
            // Every row gets a listener, and open() decides what the click does.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(playlist);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts only the playlists that are not deleted.
            return playlists.size();
        }
    }
}
