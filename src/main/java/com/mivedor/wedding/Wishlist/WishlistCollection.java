/*
 * Lists the event's wishlist gifts in a horizontal, centered RecyclerView. Tabs select all gifts,
 * unreserved gifts, or this device's own reservations. A Firestore listener on the wishlist,
 * ordered by "number" and capped at 101 documents, rebuilds giftData and giftIds on each change.
 * splitGifts then partitions them using the saved reservation ids, adds or removes the third tab
 * and computes nextNumber. refreshList hands the selected tab's lists to the adapter. Tab
 * selection and a resume with "reservationsUpdated" set rerun these steps, the add buttons open
 * the edit screen with nextNumber, and onDestroy removes the listener.
 */
package com.mivedor.wedding.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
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

public class WishlistCollection extends AppCompatActivity {
    // ENTITIES

    FirebaseFirestore db;
    /**
     * Handle of the collection query listener; onDestroy removes it and clears the field.
     */
    ListenerRegistration wishlistRegistration;

    WishlistAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Horizontal, non-reversed layout, so gifts scroll sideways one after another.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

    WeddingViewHelper helper = new WeddingViewHelper();

    SharedPreferences prefs;

    // CONSTRAINS AND VARIABLES

    String logTag = "WishlistCollection";

    String eventNumber;
    /**
     * giftIds and giftData are parallel lists: the id at index i belongs to the map at index i.
     * The reserved and unreserved pairs follow the same rule.
     */
    List<String> giftIds;
    List<Map<String, Object>> giftData;

    /**
     * Unlike the saved id list, this holds only gifts that are reserved on the server and whose
     * ids are also saved on this device.
     */
    List<String> reservedIds;
    List<Map<String, Object>> reservedData;

    List<String> unreservedIds;
    List<Map<String, Object>> unreservedData;

    /**
     * Ids from the saved "reservations" list, reread in each splitGifts call.
     */
    List<String> reservedGiftIds;
    /**
     * One more than the last gift's number, so a new gift goes after it. It stays 1 while there
     * are no gifts.
     */
    int nextNumber = 1;

    /* VIEWS */
    ImageView backgroundImage;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton addButton;

    TabLayout tabs;
    TextView numberTitle;

    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;

    /**
     * Holds the targets used by loadBackgroundImage for as long as the activity exists.
     */
    final ArrayList<Target> backgroundTargets = new ArrayList<>();
    // FUNCTIONS

    public void bindViews() {
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton = (ImageButton) findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WishlistCollection.this, WishlistEdit.class);
                // The edit screen gets nextNumber so a new gift is numbered after the existing
                // ones.
                intent.putExtra("nextNumber", nextNumber);
                startActivity(intent);
            }
        });

        tabs = (TabLayout) findViewById(R.id.tabs);
        // Only the "all" and "not reserved" tabs are created here. splitGifts adds the third tab
        // at index 2 when own reservations exist.
        TabLayout.Tab tab1 = tabs.newTab();
        tab1.setText(helper.localize("TODOS",
                "ALL",
                "TODOS",
                "TOUS",
                "ALLE",
                "ВСЕ",
                getBaseContext()));
        tabs.addTab(tab1);
        TabLayout.Tab tab2 = tabs.newTab();
        tab2.setText(helper.localize("Sin reserva",
                "Not reserved",
                "Não reservados",
                "Pas réservés",
                "Nicht reservierte",
                "Незарезервированные",
                getBaseContext()).toUpperCase());
        tabs.addTab(tab2);

        numberTitle = (TextView) findViewById(R.id.numberTitle);

        // Hidden until splitGifts finds at least one gift.
        tabs.setVisibility(View.GONE);

        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(numberTitle, "demi", getBaseContext());
        helper.styleTabLayoutWithTextColor(tabs, getBaseContext());
        helper.applyTextColor(numberTitle, getBaseContext());

        emptyImageView = (ImageView) findViewById(R.id.emptyImageView);
        emptyTextView = (TextView) findViewById(R.id.emptyTextView);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        // The empty-state button opens the edit screen the same way as the add button.
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WishlistCollection.this, WishlistEdit.class);
                intent.putExtra("nextNumber", nextNumber);
                startActivity(intent);
            }
        });
    }

    /**
     * Picks the lists for the selected tab position: 0 is all gifts, 1 is unreserved, and 2 is own
     * reservations, a position that exists only after splitGifts adds the third tab. Any other
     * position passes empty lists.
     */
    public void refreshList() {
        List<Map<String, Object>> displayData = new ArrayList<>();
        List<String> displayIds = new ArrayList<>();

        if (tabs.getSelectedTabPosition() == 0) {
            displayData = giftData;
            displayIds = giftIds;
            numberTitle.setText(helper.localize("REGALOS: ",
                    "GIFTS: ",
                    "PRESENTES: ",
                    "CADEAUX :",
                    "GESCHENKE:",
                    "ПОДАРКИ:",
                    getBaseContext()) + " " + String.valueOf(displayData.size()));
        } else if (tabs.getSelectedTabPosition() == 1) {
            displayData = unreservedData;
            displayIds = unreservedIds;
            numberTitle.setText(helper.localize("REGALOS: ",
                    "GIFTS: ",
                    "PRESENTES: ",
                    "CADEAUX :",
                    "GESCHENKE:",
                    "ПОДАРКИ:",
                    getBaseContext()) + " " + String.valueOf(displayData.size()));
        } else if (tabs.getSelectedTabPosition() == 2) {
            displayData = reservedData;
            displayIds = reservedIds;
            // The own-reservations tab shows no count.
            numberTitle.setText("");
        }

        // The adapter is created on the first call. Later calls pass it the new lists through
        // update.
        if (adapter == null) {
            adapter = new WishlistAdapter(this, displayData, displayIds);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) { e.printStackTrace(); }
        } else {
            adapter.update(displayData, displayIds);
        }

        // An empty selection hides the count line, for example when every gift is reserved and the
        // unreserved tab is open.
        if (displayData.size() == 0) {
            numberTitle.setVisibility(View.GONE);
        } else {
            numberTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the three parallel partitions from giftData each time, so repeated calls never
     * double entries.
     */
    public void splitGifts() {
        unreservedData = new ArrayList<>();
        unreservedIds = new ArrayList<>();
        reservedData = new ArrayList<>();
        reservedIds = new ArrayList<>();

        // Reread here so reservations made on the single-gift screen are seen when onResume calls
        // this.
        reservedGiftIds = helper.getStringList("reservations", getBaseContext());

        if (giftData != null && giftData.size() > 0) {

            for (int i = 0; i < giftData.size(); i++) {

                // Overwritten on every pass. Because the query sorts by "number", the final value
                // is the last number plus one. For example, numbers 1, 2 and 5 give 6.
                nextNumber = Integer.parseInt(giftData.get(i).get("number").toString()) + 1;

                // Any value other than 1 counts as unreserved, including 0.
                if (Integer.parseInt(giftData.get(i).get("reservation").toString()) != 1) {
                    unreservedData.add(giftData.get(i));
                    unreservedIds.add(giftIds.get(i));
                } else {
                    // Gifts reserved by other guests appear only under "all"; they go into neither
                    // partition.
                    if (reservedGiftIds.contains(giftIds.get(i))) {
                        reservedData.add(giftData.get(i));
                        reservedIds.add(giftIds.get(i));
                        // The third tab is added only while there are two tabs, so it appears
                        // once. Selecting it fires onTabSelected, which calls refreshList.
                        if (tabs.getTabCount() == 2) {
                            TabLayout.Tab tab3 = tabs.newTab();
                            tab3.setText(helper.localize("Mis reservas",
                                    "My reservations",
                                    "Minhas reservas",
                                    "Mes réserves",
                                    "Meine Reservierungen",
                                    "Мои резервы",
                                    getBaseContext()).toUpperCase());
                            tabs.addTab(tab3, 2);
                            tabs.getTabAt(2).select();
                        }
                    }
                }
            }

            tabs.setVisibility(View.VISIBLE);
        }
        helper.applyDemiFontToTabs(tabs, getBaseContext());
        // Drops the third tab once no own reservations remain, for example after the last one is
        // cancelled.
        if (reservedData.size() == 0 && tabs.getTabCount() == 3) {
            tabs.removeTabAt(2);
        }

        if (giftData != null && giftData.size() > 0) {
            helper.hideViews(emptyImageView, emptyTextView, emptyButton);
        }

        // giftData is null until the first snapshot arrives, for example when onResume runs before
        // any listener event. refreshList is skipped then.
        if (giftData != null) {
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wishlist_collection);
        bindViews();

        db = FirebaseFirestore.getInstance();
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber","");

        // Loaded early; splitGifts reloads it on each call anyway.
        reservedGiftIds = helper.getStringList("reservations", getBaseContext());

        helper.loadBackgroundImage(backgroundImage, backgroundTargets, this);
        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, addButton, "WishlistCollection", getBaseContext());
        helper.setButtonVisibleForUser(addButton, getBaseContext());

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Side padding that centers a 230dp wide item on screen
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Example: a 1080px-wide screen at density 3 is 360dp wide, so (360 - 230) / 2 = 65dp,
        // which gives 195px of padding on each side.
        int sidePadding = (int) Math.round(((dpWidth - 230.0) / 2) * density);
        recyclerView.setPadding(sidePadding,0,sidePadding,0);

        // Sorted by "number" so the list order and the nextNumber calculation follow that field.
        // At most 101 gifts are loaded.
        wishlistRegistration = db.collection("events").document("event"+eventNumber).collection("wishlist")
                .orderBy("number")
                .limit(101L)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // The lists are reset on every event, including errors, so a failed listen ends
                // with empty lists rather than stale ones.
                giftData = new ArrayList<>();
                giftIds = new ArrayList<>();
                if (e == null && snapshot != null) {
                    // No documents: show the empty state with an add label and hide the tabs and
                    // count.
                    if (snapshot.getDocuments().size() == 0) {
                        helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Wishlist", 0,
                                helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", getBaseContext()),
                                getBaseContext());
                        tabs.setVisibility(View.GONE);
                        numberTitle.setText("");
                    } else {
                        for (QueryDocumentSnapshot doc : snapshot) {
                            giftData.add(doc.getData());
                            giftIds.add(doc.getId());
                        }
                    }
                } else {
                    // A listen error shows the empty-state variant 1 without a button label.
                    AppLog.e(logTag, "Listen failed.", e);
                    tabs.setVisibility(View.GONE);
                    numberTitle.setText("");
                    helper.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Wishlist", 1, "", getBaseContext());
                }
                // Runs on every event, so tabs, partitions and nextNumber always match the latest
                // snapshot.
                splitGifts();
            }
        });

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab change redraws the list from the already-split data without querying
                // again.
                refreshList();
            }

        });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Wishlist sets this to 1 after a successful reservation change. The flag is reset to 0 on
        // every resume, whether or not a re-split ran.
        int isMineCount = helper.getIntPreference("reservationsUpdated", getBaseContext());
        if (isMineCount == 1) {
            splitGifts();
        }
        helper.saveIntPreference("reservationsUpdated", 0, getBaseContext());
    }

    @Override
    protected void onDestroy() {
        if (wishlistRegistration != null) {
            // Detaching stops callbacks into views after the activity is gone.
            wishlistRegistration.remove();
            wishlistRegistration = null;
        }
        super.onDestroy();
    }
}
