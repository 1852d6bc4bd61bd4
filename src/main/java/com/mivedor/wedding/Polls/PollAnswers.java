/*
 * Watches one poll document and the event's whole guest collection through two live Firestore
 * listeners, and turns them into one flat list of rows for PollResultsAdapter: a question row,
 * followed by one answer row for each option or typed answer, with how many guests gave it. Each
 * listener stores its latest data in a field and calls refreshResults, which waits until both have
 * arrived and then rebuilds every row from scratch. A change to the poll or to any guest therefore
 * redraws the counts. The empty state shows when no guest has answered or a listener fails, and
 * onDestroy detaches both listeners.
 */
package com.mivedor.wedding.Polls;

import android.content.Context;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answer statistics of one poll (extra "pollId"): for each question, each option with the number
 * of guests who chose it, then each free-text answer with its count. Answers come from the guest
 * documents, stored under the poll id as {answers: {questionNumber: answer}, updated}.
 */
public class PollAnswers extends AppCompatActivity {
    String logTag = "PollAnswers";
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;
    String eventNumber, pollId;
    /**
     * Latest data of the poll document, null until its first snapshot; refreshResults reads its
     * "questions" list.
     */
    Map<String, Object> poll;
    /**
     * Data of every guest document from the latest snapshot, null until the first one arrives.
     */
    List<Map<String, Object>> guests;
    PollResultsAdapter adapter;
    /**
     * Keeps the Picasso targets for the background image referenced while the screen lives.
     */
    final ArrayList<Target> targets = new ArrayList<>();
    ListenerRegistration pollListener, guestsListener;

    ImageView backgroundImage, emptyImageView;
    LinearLayout navigationLayout;
    TextView navigationTitle, emptyTextView;
    ImageButton backButton, editButton;
    RecyclerView recyclerView;

    /** Builds the rows once both the poll and the guests have arrived. */
    public void refreshResults() {
        // The two listeners fire in no fixed order, so the first one to arrive returns here and
        // the second triggers the build.
        if (poll == null || guests == null) {
            return;
        }
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> questions = (List<Map<String, Object>>) poll.get("questions");
        // Counts the guests who have any answers map for this poll; the number only decides
        // between the list and the empty state.
        int answered = 0;
        for (Map<String, Object> guest : guests) {
            if (guest.get(pollId) instanceof Map && ((Map) guest.get(pollId)).get("answers") != null) {
                answered++;
            }
        }
        for (int i = 0; questions != null && i < questions.size(); i++) {
            Map<String, Object> row = new HashMap<>();
            // Question rows carry a "question" key, while answer rows carry "answer" and "rating";
            // these keys are what tell the two kinds apart in the item list.
            row.put("question", questions.get(i).get("question").toString());
            items.add(row);
            // Options first, in their order, then each other (typed) answer as it first appears
            Map<String, Integer> counts = new LinkedHashMap<>();
            List<String> options = (List<String>) questions.get(i).get("options");
            for (int j = 0; options != null && j < options.size(); j++) {
                // The "[text answer]" option marks a free-text field and gets no zero row; what
                // guests typed is counted below as entries of its own.
                if (!options.get(j).equals("[text answer]")) {
                    counts.put(options.get(j), 0);
                }
            }
            // Answers are looked up by the question's "questionNumber" field, not by its position
            // in the list.
            String key = questions.get(i).get("questionNumber").toString();
            for (Map<String, Object> guest : guests) {
                if (guest.get(pollId) instanceof Map) {
                    Object answers = ((Map) guest.get(pollId)).get("answers");
                    if (answers instanceof Map && ((Map) answers).get(key) != null) {
                        String answer = ((Map) answers).get(key).toString();
                        // Example: options A and B, and guests who answered A, A and typed "C",
                        // give rows A=2, B=0, C=1 in that order; LinkedHashMap keeps insertion
                        // order, and a key that is already present keeps its slot.
                        counts.put(answer, counts.containsKey(answer) ? counts.get(answer) + 1 : 1);
                    }
                }
            }
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                row = new HashMap<>();
                row.put("answer", count.getKey());
                row.put("rating", count.getValue());
                items.add(row);
            }
        }
        // The rows are always set; only the empty-state views depend on whether anyone answered.
        adapter.setItems(items);
        if (answered > 0) {
            helper.hideViews(emptyImageView, emptyTextView, null);
        } else {
            helper.showEmptyState(emptyImageView, emptyTextView, null, "Polls_Statistics", 0, "", this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll_answers);

        backgroundImage = findViewById(R.id.backgroundImage);
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        editButton = findViewById(R.id.editButton);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // INVISIBLE keeps the button's space in the layout, so the navigation bar keeps its shape
        // without the edit action.
        editButton.setVisibility(View.INVISIBLE);

        firestore = FirebaseFirestore.getInstance();
        eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
        // The same id names the poll document and the key inside each guest document where that
        // guest's answers for it are stored.
        pollId = getIntent().getStringExtra("pollId");

        helper.loadBackgroundImage(backgroundImage, targets, this);
        helper.styleNavigationBar(navigationLayout, navigationTitle, backButton, null, null, "Polls", getBaseContext());
        navigationTitle.setText(helper.localize("RESPUESTAS", "ANSWERS", "RESPOSTAS", "RÉPONSES", "ANTWORTEN", "ОТВЕТЫ", this));

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PollResultsAdapter(this, new ArrayList<Map<String, Object>>());
        recyclerView.setAdapter(adapter);

        pollListener = firestore.collection("events").document("event" + eventNumber).collection("polls").document(pollId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        // A missing poll document is handled like a failure: it is logged and the
                        // empty state is shown, while the last poll data stays in the field.
                        if (e != null || snapshot == null || !snapshot.exists()) {
                            AppLog.e(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, null, "Polls_Statistics", 1, "", PollAnswers.this);
                            return;
                        }
                        poll = snapshot.getData();
                        refreshResults();
                    }
                });
        guestsListener = firestore.collection("events").document("event" + eventNumber).collection("guests")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        if (e != null) {
                            AppLog.e(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, null, "Polls_Statistics", 1, "", PollAnswers.this);
                            return;
                        }
                        // A new list is built for each snapshot, so guests removed from the
                        // collection drop out of the counts.
                        guests = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshots) {
                            guests.add(doc.getData());
                        }
                        refreshResults();
                    }
                });
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the listeners stops snapshots from reaching the views of a destroyed screen.
        if (pollListener != null) {
            pollListener.remove();
        }
        if (guestsListener != null) {
            guestsListener.remove();
        }
        super.onDestroy();
    }
}
