/*
 * Shows the event's dress codes live in a RecyclerView over the section background. A snapshot
 * listener on the dresscode collection replaces items and ids, tracks nextNumber and toggles the
 * empty state. It then tells the inner adapter to redraw, and the adapter reads items and ids
 * straight from the activity. The add and empty buttons start DresscodeEdit for a new entry, and a
 * row tap starts it for that document when userId is 2. onDestroy removes the listener.
 */
package com.mivedor.wedding.Dresscode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * The dress code section: the event's dress codes (events/event<n>/dresscode ordered by "number")
 * with their theme, dresses, description, colours and photo. The admin opens DresscodeEdit with
 * "nextNumber" from the add button for a new one, and with "idString" by tapping an existing one.
 */
public class Dresscode extends AppCompatActivity {

    String logTag = "Dresscode";
    WeddingViewHelper helper = new WeddingViewHelper();
    final ArrayList<Target> backgroundTargets = new ArrayList<>();

    /**
     * Replaced, not changed, on each snapshot; the inner adapter reads whichever lists these
     * fields hold, so notifyDataSetChanged after the swap is enough. ids.get(i) is the document id
     * of items.get(i).
     */
    List<Map<String, Object>> items = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    /**
     * One more than the last stored "number"; it stays 1 until a snapshot has rows, and an empty
     * snapshot leaves the last value unchanged.
     */
    int nextNumber = 1;
    int userId;
    DresscodeListAdapter adapter = new DresscodeListAdapter();
    ListenerRegistration registration;

    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_list_background);

        LinearLayout navigation = findViewById(R.id.navigation);
        TextView navigationTitle = findViewById(R.id.navigationTitle);
        ImageButton backButton = findViewById(R.id.backButton);
        ImageButton addButton = findViewById(R.id.editButton);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = findViewById(R.id.emptyButton);
        RecyclerView recyclerView = findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        addButton.setImageResource(R.drawable.add);
        View.OnClickListener addNew = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Dresscode.this, DresscodeEdit.class);
                intent.putExtra("nextNumber", nextNumber);
                startActivity(intent);
            }
        };
        addButton.setOnClickListener(addNew);
        emptyButton.setOnClickListener(addNew);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.loadBackgroundImage((ImageView) findViewById(R.id.backgroundImage), backgroundTargets, this);
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, addButton, "Dresscode", getBaseContext());
        helper.setButtonVisibleForUser(addButton, this);

        SharedPreferences prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // userId is read once here, so a change to it shows only when the screen is created again.
        userId = prefs.getInt("userId", 0);
        registration = FirebaseFirestore.getInstance().collection("events").document("event" + prefs.getString("eventNumber", ""))
                .collection("dresscode").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // On a failed listen the error empty state (code 1) is shown, and the
                        // adapter keeps the old items because the method returns before replacing
                        // them.
                        if (e != null || snapshot == null) {
                            AppLog.e(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Dresscode", 1, "", getBaseContext());
                            return;
                        }
                        items = new ArrayList<>();
                        ids = new ArrayList<>();
                        for (QueryDocumentSnapshot doc : snapshot) {
                            items.add(doc.getData());
                            ids.add(doc.getId());
                            // The query is ordered by "number", so after the loop nextNumber holds
                            // the last number plus one, e.g. numbers 1, 2 and 5 give 6. The value
                            // must print as a whole number: a Long 5 gives "5", while a value
                            // printed as "5.0" makes parseInt throw.
                            nextNumber = Integer.parseInt(doc.get("number").toString()) + 1;
                        }
                        // With no rows the empty-state button gets ADD in the user's language;
                        // otherwise all three empty-state views are hidden.
                        if (items.size() == 0) {
                            helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Dresscode", 0,
                                    helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", getBaseContext()),
                                    getBaseContext());
                        } else {
                            helper.hideViews(emptyImageView, emptyTextView, emptyButton);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        if (registration != null) {
            registration.remove();
        }
        super.onDestroy();
    }

    class DresscodeListAdapter extends RecyclerView.Adapter<DresscodeListAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            ImageView photo;
            TextView title, theme, description;
            LinearLayout colors;

            Holder(View itemView) {
                super(itemView);
                photo = itemView.findViewById(R.id.photo);
                title = itemView.findViewById(R.id.title);
                theme = itemView.findViewById(R.id.theme);
                description = itemView.findViewById(R.id.description);
                colors = itemView.findViewById(R.id.colors);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The editor opens only when userId is 2 and the row still has a position,
                        // with that row's document id as "idString".
                        if (userId == 2 && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            Intent intent = new Intent(Dresscode.this, DresscodeEdit.class);
                            intent.putExtra("idString", ids.get(getAdapterPosition()));
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dresscode_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Map<String, Object> item = items.get(position);
            holder.title.setText(String.valueOf(item.get("title")));
            // Theme and dresses share one line, joined by a middle dot.
            holder.theme.setText(item.get("theme") + " · " + item.get("dresses"));
            holder.description.setText(String.valueOf(item.get("description")));
            helper.applyFont(holder.title, "demi", Dresscode.this);
            helper.applyFont(holder.theme, "bold", Dresscode.this);
            helper.applyFont(holder.description, "regular", Dresscode.this);
            helper.loadImageIntoView(String.valueOf(item.get("photo")), "emptyphoto", holder.photo, null, true, Dresscode.this);
            // "colors" holds red1..5, green1..5, blue1..5 as fractions of 1.
            holder.colors.removeAllViews();
            // The cast needs "colors" to be a map when present. removeAllViews just above matters
            // because holders are recycled: without it, the previous row's swatches would stay
            // beside the new ones.
            Map<String, Object> colors = (Map<String, Object>) item.get("colors");
            // Swatches are added for i = 1, 2 and so on until red<i> is missing, so a gap ends the
            // list: with red1, red2 and red4 only two swatches appear.
            for (int i = 1; colors != null && colors.get("red" + i) != null; i++) {
                View swatch = new View(Dresscode.this);
                swatch.setBackgroundColor(Color.rgb(channel(colors, "red" + i), channel(colors, "green" + i), channel(colors, "blue" + i)));
                // Width 0 with weight 1 gives every swatch an equal share of the row, e.g. a
                // quarter each for four swatches.
                holder.colors.addView(swatch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }

        /**
         * Turns a stored fraction into a 0..255 channel by rounding: 0.5 gives 127.5, which rounds
         * to 128; a missing channel counts as 0.
         */
        private int channel(Map<String, Object> colors, String key) {
            Object value = colors.get(key);
            return value == null ? 0 : Math.round(Float.parseFloat(value.toString()) * 255);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
