/*
 * Shows the event's court documents live in a RecyclerView over the section background. onCreate
 * wires the back, edit and empty-state buttons and styles the bar. It then listens to the court
 * collection of the event whose number is kept in the "profile" preferences. Each snapshot becomes
 * a list of document maps: the first one creates CourtAdapter and later ones replace its rows
 * through setItems. onDestroy removes the listener so no snapshot reaches a finished screen.
 */
package com.mivedor.wedding.Court;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The entourage section: rows of two people each (title, name, photo), read from
 * events/event<n>/court ordered by "number". The admin's edit button opens CourtEdit.
 */
public class Court extends AppCompatActivity {

    String logTag = "Court";
    WeddingViewHelper helper = new WeddingViewHelper();

    /** Keeps the Picasso targets of the row photos alive while they load (CourtAdapter). */
    ArrayList<Target> photoCache = new ArrayList<>();
    /**
     * Passed to loadBackgroundImage along with the background view; being final, the helper gets
     * this one list for the life of the screen.
     */
    final ArrayList<Target> backgroundTargets = new ArrayList<>();

    CourtAdapter adapter;
    ListenerRegistration courtListener;
    RecyclerView recyclerView;

    ImageView backgroundImage;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_list_background);

        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        editButton = findViewById(R.id.editButton);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        recyclerView = findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // One listener is shared by the toolbar edit button and the empty-state button, so both
        // open the same editor.
        View.OnClickListener openEditor = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Court.this, CourtEdit.class));
            }
        };
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editButton.setOnClickListener(openEditor);
        emptyButton.setOnClickListener(openEditor);

        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.loadBackgroundImage(backgroundImage, backgroundTargets, this);
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, editButton, "Court", getBaseContext());
        helper.setButtonVisibleForUser(editButton, this);

        SharedPreferences prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The event number comes from the "profile" preferences, so it must be stored before this
        // screen opens; ordering by "number" shows rows in the order CourtEdit saved them, since
        // it writes each row's position there.
        courtListener = FirebaseFirestore.getInstance().collection("events").document("event" + prefs.getString("eventNumber", ""))
                .collection("court").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // On a failed listen the error empty state (code 1, no button label) is
                        // shown and the method returns, leaving any rows from the last good
                        // snapshot in the adapter.
                        if (e != null || snapshot == null) {
                            AppLog.e(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Court", 1, "", getBaseContext());
                            return;
                        }
                        List<Map<String, Object>> items = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            items.add(doc.getData());
                        }
                        // An empty collection shows empty state code 0 with an ADD label in the
                        // user's language; any rows hide all three empty-state views.
                        if (items.size() == 0) {
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Court", 0,
                                    helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", getBaseContext()),
                                    getBaseContext());
                        } else {
                            helper.hideViews(emptyImageView, emptyTextView, emptyButton);
                        }
                        // The adapter is created on the first snapshot, so recyclerView has none
                        // until the listener first answers; later snapshots only swap the rows.
                        if (adapter == null) {
                            adapter = new CourtAdapter(Court.this, items);
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.setItems(items);
                        }
                    }
                });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a second call harmless; removing the registration stops
        // Firestore from calling onEvent after the views are gone.
        if (courtListener != null) {
            courtListener.remove();
            courtListener = null;
        }
        super.onDestroy();
    }
}
