/*
 * Shows the suggestions collection live, ordered by "number", and lets this device cast one vote
 * per suggestion and subscribe to its push topic. onCreate loads the saved votedIds and
 * notifiedPurchaseIds lists and builds the adapter. It then attaches a snapshot listener that
 * rebuilds items on every change and hands them to the adapter. vote and notifyMe take a row
 * position into that same items list and check the saved lists first, so a repeat sends nothing.
 * onDestroy detaches the listener.
 */
package com.mivedor.wedding.Administration;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the features and sections planned for later (top-level "suggestions", by "number"). The
 * admin votes for one (its "votes" counter at suggestions/{votesId} goes up once per device) or
 * asks to be told when it ships (topic "suggestion" + purchaseId). Both choices are kept in the
 * event's "votedIds" and "notifiedPurchaseIds" lists.
 */
public class Suggestions extends AppCompatActivity {

    String logTag = "Suggestions";
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;

    /**
     * Replaced by a fresh list on every snapshot; vote and notifyMe read whichever list the field
     * holds, which is the one last given to the adapter.
     */
    List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Both lists are loaded in onCreate and saved again whole after each addition, so they block
     * repeats across launches; vote and notifyMe need them loaded first.
     */
    List<String> votedIds;
    List<String> notifiedPurchaseIds;
    SuggestionsAdapter adapter;
    ListenerRegistration suggestionsListener;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    RecyclerView listView;
    ImageView emptyImageView;
    TextView emptyTextView;

    public void vote(int position) {
        // Ignores any position outside items, e.g. -1, or one past the end after a snapshot shrank
        // the list.
        if (position < 0 || position >= items.size()) {
            return;
        }
        // The listener fills votesId with the document id when the field is missing, so this names
        // the document whose votes counter is raised.
        String votesId = items.get(position).get("votesId").toString();
        if (votedIds.contains(votesId)) {
            helper.showAlertToast("Ya has votado", "You have already voted", "Você já votou", "Vous avez déjà voté", "Du hast schon abgestimmt", "Вы уже проголосовали", getBaseContext());
            return;
        }
        // The id is recorded and saved before the increment is sent, so a second tap fails the
        // contains check even while the update is in flight; FieldValue.increment adds on the
        // server, so votes from other devices are kept.
        votedIds.add(votesId);
        helper.saveStringList("votedIds", votedIds, getBaseContext());
        firestore.collection("suggestions").document(votesId).update("votes", FieldValue.increment(1));
    }

    public void notifyMe(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        String purchaseId = items.get(position).get("purchaseId").toString();
        // A purchaseId already stored does nothing; otherwise it is saved and the device
        // subscribes to "suggestion" followed by the id, e.g. purchaseId 7 gives topic
        // suggestion7.
        if (!notifiedPurchaseIds.contains(purchaseId)) {
            notifiedPurchaseIds.add(purchaseId);
            helper.saveStringList("notifiedPurchaseIds", notifiedPurchaseIds, getBaseContext());
            FirebaseMessaging.getInstance().subscribeToTopic("suggestion" + purchaseId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.suggestions);

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("SUGERENCIAS", "SUGGESTIONS", "SUGESTÕES", "SUGGESTIONS", "VORSCHLÄGE", "ПРЕДЛОЖЕНИЯ", getBaseContext()));
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        votedIds = helper.getStringList("votedIds", getBaseContext());
        notifiedPurchaseIds = helper.getStringList("notifiedPurchaseIds", getBaseContext());

        listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SuggestionsAdapter(this, items);
        listView.setAdapter(adapter);

        firestore = FirebaseFirestore.getInstance();
        suggestionsListener = firestore.collection("suggestions").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot values, FirebaseFirestoreException e) {
                // A new list is built even on error, so a failed listen shows no rows and the
                // error empty state rather than stale rows.
                items = new ArrayList<>();
                if (e != null || values == null) {
                    AppLog.logError(logTag, "Listen failed.", e);
                } else {
                    for (QueryDocumentSnapshot doc : values) {
                        Map<String, Object> item = doc.getData();
                        // Missing fields get defaults that the adapter and vote can read: votesId
                        // falls back to the document id and votes to 0.
                        if (item.get("votesId") == null) {
                            item.put("votesId", doc.getId());
                        }
                        if (item.get("votes") == null) {
                            item.put("votes", 0);
                        }
                        items.add(item);
                    }
                }
                adapter.updateItems(items);
                if (items.size() > 0) {
                    helper.hideViews(emptyImageView, emptyTextView, null);
                } else {
                    // The fifth argument is 1 when the listen failed and 0 when the collection is
                    // simply empty.
                    helper.showEmptyState(emptyImageView, emptyTextView, null, "Suggestions", e != null ? 1 : 0, "", getBaseContext());
                }
            }
        });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        if (suggestionsListener != null) {
            suggestionsListener.remove();
            suggestionsListener = null;
        }
        super.onDestroy();
    }
}
