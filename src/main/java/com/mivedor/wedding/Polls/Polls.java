/*
 * Lists the current event's polls live and decides which of them this user may see. Two Firestore
 * listeners feed it: loadPolls keeps every poll ordered by "number" as parallel lists of data and
 * ids and tracks the highest number, while loadGuest keeps the guest's own document, and is
 * started only when a usable guest id is stored. Each snapshot calls refreshList, which filters by
 * confirmation and passes the result to PollListAdapter, creating the adapter on the first call.
 * The add button opens PollEdit with the next number, and onDestroy removes both listeners.
 */
package com.mivedor.wedding.Polls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Poll list of the current event (events/event<eventNumber>/polls, by "number"). PollListAdapter
 * reads guestId, userId, userType and guestData from here to colour each poll by the guest's own
 * answers (stored in the guest document under the poll id). Polls for confirmed guests only are
 * hidden from guests who have not confirmed. The admin's add button opens PollEdit for a new poll.
 */
public class Polls extends AppCompatActivity {
    String logTag = "Polls";
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    String eventNumber;

    /** The guest's own document id, "" when none is stored. */
    String guestId = "";
    /** Set to guestId once that guest document has been read. */
    String userId = "";
    /** 1 guest, 2 admin, 0 demo. */
    int userType;
    /** Fields of the guest document: "name", and per poll id a map with "answers" and "updated". */
    Map<String, Object> guestData = new HashMap<>();

    /**
     * polls and allPollIds are parallel: index i of one holds the id of index i of the other,
     * which refreshList relies on when filtering.
     */
    List<Map<String, Object>> polls = new ArrayList<>();
    List<String> allPollIds = new ArrayList<>();
    /**
     * Highest "number" seen in any poll snapshot; it is never lowered while the screen lives.
     */
    int lastNumber = 0;
    PollListAdapter adapter;
    ListenerRegistration guestRegistration, pollsRegistration;
    final ArrayList<Target> targets = new ArrayList<>();

    ImageView backgroundImage, emptyImageView;
    LinearLayout navigationLayout;
    TextView navigationTitle, emptyTextView;
    ImageButton backButton, addButton;
    RecyclerView recyclerView;

    /** Rebuilds the shown list from the loaded polls and the guest's confirmation. */
    public void refreshList() {
        List<Map<String, Object>> items = new ArrayList<>();
        List<String> pollIds = new ArrayList<>();
        // Confirmation compares the text of the guest's "confirm" field with "1", so a stored
        // number 1 and a stored string "1" both count; guestData stays empty until the guest
        // document is read.
        boolean confirmed = guestData.get("confirm") != null && guestData.get("confirm").toString().equals("1");
        for (int i = 0; i < polls.size(); i++) {
            Object group = polls.get(i).get("group");
            // Example: a poll whose group is "confirmed" is shown to an admin (userType 2) or a
            // confirmed guest and hidden from everyone else; a poll with no group or any other
            // group is shown to all.
            if (userType == 2 || confirmed || group == null || !group.toString().equals("confirmed")) {
                items.add(polls.get(i));
                pollIds.add(allPollIds.get(i));
            }
        }
        // The adapter is created on the first call, from whichever listener answers first, and is
        // only updated after that.
        if (adapter == null) {
            adapter = new PollListAdapter(this, items, pollIds);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateData(items, pollIds);
        }
        if (items.size() > 0) {
            helper.hideViews(emptyImageView, emptyTextView, null);
        } else {
            helper.showEmptyState(emptyImageView, emptyTextView, null, "Polls", 0, "", this);
        }
    }

    public void loadGuest() {
        // If the guest document is missing or the listen fails, guestData keeps its last value and
        // only the polls listener refreshes the list.
        guestRegistration = firestore.collection("events").document("event" + eventNumber).collection("guests").document(guestId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null || snapshot == null || !snapshot.exists()) {
                            AppLog.e(logTag, "Listen failed.", e);
                            return;
                        }
                        guestData = snapshot.getData();
                        userId = guestId;
                        // Refreshing here as well makes a change in the guest's confirmation show
                        // or hide confirmed-only polls straight away.
                        refreshList();
                    }
                });
    }

    public void loadPolls() {
        pollsRegistration = firestore.collection("events").document("event" + eventNumber).collection("polls").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        // Both lists are rebuilt for each snapshot so that deleted polls vanish;
                        // they are cleared before the error check, so they stay empty after a
                        // failed listen.
                        polls = new ArrayList<>();
                        allPollIds = new ArrayList<>();
                        if (e != null) {
                            AppLog.e(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, null, "Polls", 1, "", Polls.this);
                            return;
                        }
                        for (QueryDocumentSnapshot doc : snapshots) {
                            polls.add(doc.getData());
                            allPollIds.add(doc.getId());
                            if (doc.get("number") != null) {
                                // The field's text is parsed as an int whatever type it is stored
                                // as. Example: polls numbered 1, 2 and 5 give lastNumber 5, so the
                                // add button passes 6.
                                lastNumber = Math.max(lastNumber, Integer.parseInt(doc.get("number").toString()));
                            }
                        }
                        refreshList();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.polls);

        backgroundImage = findViewById(R.id.backgroundImage);
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        addButton = findViewById(R.id.editButton);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Polls.this, PollEdit.class);
                intent.putExtra("nextNumber", lastNumber + 1);
                startActivity(intent);
            }
        });

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        // The "userId" preference holds the user type number read by refreshList, while the
        // guest's document id comes separately from guestId.
        userType = preferences.getInt("userId", 0);
        guestId = helper.getStringPreference("guestId", this);

        helper.loadBackgroundImage(backgroundImage, targets, this);
        helper.styleNavigationBar(navigationLayout, navigationTitle, backButton, addButton, null, "Polls", getBaseContext());
        // The helper decides whether this user sees the add button.
        helper.setButtonVisibleForUser(addButton, this);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Same rule as Rsvp: a stored id of 5 characters or fewer counts as none.
        if (guestId.length() > 5) {
            loadGuest();
        } else {
            // Cleared, so every later use sees "" when there is no guest.
            guestId = "";
        }
        // Polls load whether or not a guest document is watched.
        loadPolls();
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A poll deleted from an editor opened here leaves no Poll screen to consume the flag.
        if (helper.getIntPreference("pollDeleted", this) == 1) {
            helper.saveIntPreference("pollDeleted", 0, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing both registrations stops snapshots from reaching the views of a destroyed
        // screen; guestRegistration is null when no guest was loaded.
        if (guestRegistration != null) {
            guestRegistration.remove();
        }
        if (pollsRegistration != null) {
            pollsRegistration.remove();
        }
        super.onDestroy();
    }
}
