/*
 * Lists an event's photo albums from a live Firestore query on the "photos" collection ordered by
 * albumNumber. Each snapshot rebuilds the album list, the total photo count across albums and
 * nextNumber, one past the highest album number, then redraws the RecyclerView or shows the empty
 * state. openEditor passes these values to PhotosEdit, either for a new album or with a copy of an
 * existing one's data. The listener registration is removed in onDestroy.
 */
package com.mivedor.wedding.Photos;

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

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo section (storyboard "Photos"/"Albums"): the event's albums by albumNumber. An admin
 * opens PhotosEdit from here: a row edits that album, the edit button adds one with the next
 * number. numberOfPhotos is the event's total, which PhotosEdit checks against its limit.
 */
public class Albums extends AppCompatActivity {
    String tag = "Albums";
    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayout navigation, emptyLayout;
    TextView navigationTitle, emptyText;
    ImageButton backButton, editButton;
    ImageView emptyImage;
    Button emptyButton;
    RecyclerView listView;
    /**
     * Kept so onDestroy can stop the live query.
     */
    ListenerRegistration registration;
    List<Map<String, Object>> albums = new ArrayList<>();
    /**
     * photosCount and nextNumber are recomputed on every snapshot; userId comes from the "profile"
     * preferences and defaults to 0.
     */
    int photosCount = 0, nextNumber = 1, userId;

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

        helper.styleNavigationBar(navigation, navigationTitle, backButton, editButton, null, "Albums", this);
        // The helper decides whether the edit button is shown for the stored user.
        helper.setButtonVisibleForUser(editButton, this);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The same listener serves the edit button and the empty-state button, and both open the
        // editor for a new album.
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(null);
            }
        };
        editButton.setOnClickListener(add);
        emptyButton.setOnClickListener(add);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new AlbumAdapter());

        String eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
        registration = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("photos")
                .orderBy("albumNumber").addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                        // On error the empty state is shown with error flag 1 and the previous
                        // list is left unchanged.
                        if (error != null || snapshot == null) {
                            AppLog.error(tag, "Albums failed.", error);
                            showEmpty(1);
                            return;
                        }
                        // A new list each time; the adapter reads the albums field on every bind,
                        // so replacing the reference is enough.
                        albums = new ArrayList<>();
                        photosCount = 0;
                        nextNumber = 1;
                        for (DocumentSnapshot document : snapshot.getDocuments()) {
                            Map<String, Object> album = document.getData();
                            albums.add(album);
                            // Each document needs numeric photosNumber and albumNumber fields.
                            // String.valueOf followed by parseInt turns the stored number into an
                            // int, and a missing field would throw here.
                            photosCount += Integer.parseInt(String.valueOf(album.get("photosNumber")));
                            // The highest number wins and gaps are not filled: albums 1, 2 and 5
                            // give nextNumber 6.
                            nextNumber = Math.max(nextNumber, Integer.parseInt(String.valueOf(album.get("albumNumber"))) + 1);
                        }
                        // Redraws every row after the data was replaced.
                        listView.getAdapter().notifyDataSetChanged();
                        // No documents is not an error, so the empty state gets flag 0.
                        if (albums.isEmpty()) {
                            showEmpty(0);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    void showEmpty(int error) {
        emptyLayout.setVisibility(View.VISIBLE);
        // The error flag is handed to the helper as it is, together with the localized label for
        // the add button.
        helper.showEmptyState(emptyImage, emptyText, emptyButton, "Albums", error,
                helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "HINZUFÜGEN", "ДОБАВИТЬ", this), this);
    }

    /** A null album opens the editor for a new one; only admins reach it. */
    void openEditor(Map<String, Object> album) {
        Intent intent = new Intent(this, PhotosEdit.class);
        // A new album gets the next free number; an existing one gets nextNumber 0, its id and a
        // copy of its data.
        if (album == null) {
            intent.putExtra("nextNumber", nextNumber);
            intent.putExtra("numberOfPhotos", photosCount);
        } else {
            intent.putExtra("nextNumber", 0);
            // The document id is built from the album's number: albumNumber 3 gives "album3".
            intent.putExtra("idString", "album" + album.get("albumNumber"));
            // The data is copied into a HashMap because putExtra needs a Serializable value, and a
            // HashMap is one.
            intent.putExtra("albumMap", new HashMap<>(album));
            // The event's total photo count goes along in both cases.
            intent.putExtra("numberOfPhotos", photosCount);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (registration != null) {
            registration.remove();
        }
        super.onDestroy();
    }

    class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Map<String, Object> album = albums.get(position);
            TextView title = holder.itemView.findViewById(R.id.title);
            TextView subtitle = holder.itemView.findViewById(R.id.subtitle);
            title.setText(String.valueOf(album.get("title")));
            // For example "12 photos" in English; the count is shown as it is stored.
            subtitle.setText(album.get("photosNumber") + " " + helper.localize("fotos", "photos", "fotos", "photos", "Fotos", "фото", Albums.this));
            helper.applyFont(title, "demi", Albums.this);
            helper.applyFont(subtitle, "regular", Albums.this);
            // Only a stored userId of 2 gets a click action. Other users get null, which also
            // clears a listener left on a recycled row.
            holder.itemView.setOnClickListener(userId != 2 ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor(album);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the current list, which each snapshot replaces.
            return albums.size();
        }
    }
}
