/*
 * Shows the guests of the event stored at events/"event"+eventNumber/guests in three tabs, kept
 * live by a Firestore snapshot listener registered in onCreate. Each snapshot rebuilds every group
 * list from scratch, moves delegated answers into the confirmed and declined lists next to their
 * agent, and then calls refreshList. refreshList hands the list pair of the selected tab to one
 * GuestlistAdapter, and tab changes call it again with whatever the last snapshot left.
 * purchasedIds, read from preferences in onCreate and onResume, decides whether an empty tab
 * offers a purchase button, and onDestroy removes the listener.
 */
package com.mivedor.wedding.Rsvp;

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

public class Guestlist extends AppCompatActivity {

    SharedPreferences preferences;
    FirebaseFirestore firestore;
    ListenerRegistration guestsListener;
    /**
     * Document data maps per group, paired index by index with the names list of the same group
     * below (loginGuests with loginGuestNames and so on); each snapshot replaces all of them with
     * new lists.
     */
    List<Map<String, Object>> allGuests;
    List<Map<String, Object>> confirmedGuests;
    List<Map<String, Object>> declinedGuests;
    List<Map<String, Object>> loginGuests;
    List<Map<String, Object>> delegatedGuests;
    String eventNumber;
    LinearLayout header;
    TextView totalTitle;
    ImageView emptyImageView;
    TextView emptyTextView;
    Button emptyButton;
    /**
     * Starts empty and is replaced from preferences in onCreate and onResume; the null checks in
     * the methods below cover a null result of that read.
     */
    List<String> purchasedIds = new ArrayList<>();
    /**
     * Passed to loadBackgroundImage; as a final field the list stays referenced for the life of
     * the activity.
     */
    final ArrayList<Target> targets = new ArrayList<>();
    RecyclerView recyclerView;
    GuestlistAdapter adapter;
    String logTag = "Guestlist";
    WeddingViewHelper utils = new WeddingViewHelper();
    ImageView backgroundImage;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TabLayout tabs;
    /**
     * Document ids parallel to the data lists above; a delegated guest inserted after its agent
     * gets an empty string here instead of its id.
     */
    List<String> allGuestNames;
    List<String> confirmedNames;
    List<String> declinedNames;
    List<String> loginGuestNames;
    List<String> delegatedNames;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * Clears the empty state only when "idRsvp" is purchased and the last snapshot had at least
     * one guest; before the first snapshot allGuests is null and nothing changes.
     */
    public void updateEmptyState() {
        if(purchasedIds != null) {
            if(purchasedIds.contains("idRsvp")) {
                if(allGuests != null && allGuests.size() > 0) {
                    utils.hideViews(emptyImageView, emptyTextView, emptyButton);
                }
            }
        }
    }

    /**
     * Shows the purchase empty state with the localized ADD label only while "idRsvp" is missing;
     * the click handler in initViews matches that same label to open Purchase.
     */
    public void showPurchaseButton() {
        if(purchasedIds != null) {
            if(!purchasedIds.contains("idRsvp")) {
                utils.showEmptyState(emptyImageView, emptyTextView, emptyButton, "RsvpPurchase", 0, utils.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", this), getBaseContext());
            }
        }
    }

    /**
     * Selected tab 0 maps to installs, 1 to confirmed and 2 to declined; any other position gives
     * empty lists and an empty status. If a tab is picked before the first snapshot, the group
     * lists are still null and tabData is null.
     */
    public void refreshList() {
        List<Map<String, Object>> tabData = new ArrayList<>();
        List<String> tabNames = new ArrayList<>();
        final String statusItem;
        if(tabs.getSelectedTabPosition() == 0) {
            tabData = loginGuests;
            tabNames = loginGuestNames;
            statusItem = "login";
        } else if(tabs.getSelectedTabPosition() == 1) {
            tabData = confirmedGuests;
            tabNames = confirmedNames;
            statusItem = "confirmed";
        } else if(tabs.getSelectedTabPosition() == 2) {
            tabData = declinedGuests;
            tabNames = declinedNames;
            statusItem = "declined";
        } else {
            statusItem = "";
        }
        // The adapter is created on the first call and only updated afterwards, so the
        // RecyclerView keeps a single adapter across snapshots and tab changes.
        if(adapter == null) {
            adapter = new GuestlistAdapter(this, tabData, tabNames, statusItem);
            try {
                recyclerView.setAdapter(adapter);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateData(tabData, tabNames, statusItem);
        }

        // For example, with three confirmed guests and English text the title reads "TOTAL: 3";
        // rows with an empty name, which are delegated answers, count as well.
        if(tabData != null && tabData.size() > 0) {
            totalTitle.setText(utils.localize("Total: ", "Total: ", "Total: ", "Total : ", "Gesamt: ", "Всего: ", getBaseContext()).toUpperCase() + String.valueOf(tabData.size()));
            utils.hideViews(emptyImageView, emptyTextView, emptyButton);
        } else {
            totalTitle.setText("");
            // The installs tab never shows the purchase button when empty; for the other two,
            // showPurchaseButton does nothing once "idRsvp" is purchased.
            if(tabs.getSelectedTabPosition() == 1 || tabs.getSelectedTabPosition() == 2) {
                showPurchaseButton();
            }
        }
    }

    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                finish();
            }
        });
        totalTitle = findViewById(R.id.totalTitle);
        tabs = findViewById(R.id.tabs);
        utils.applyFont(navigationTitle,"demi", getBaseContext());
        utils.applyFont(totalTitle,"demi", getBaseContext());
        utils.styleTabLayoutWithTextColor(tabs, getBaseContext());
        utils.applyTextColor(totalTitle, getBaseContext());
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        emptyButton = (Button) findViewById(R.id.emptyButton);
        // Routes by the button's current label: the ADD label set by showPurchaseButton opens
        // Purchase, while any other label, such as the INVITE label of the snapshot empty states,
        // or null text opens Invite.
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (emptyButton.getText() != null) {
                    String buttonText = emptyButton.getText().toString();
                    if (buttonText.equals(utils.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "EINFÜGEN", "ДОБАВИТЬ", Guestlist.this))) {
                        utils.openActivityByName("Purchase", "PurchaseSection", Guestlist.this);
                    } else {
                        utils.openActivityByName("Administration", "Invite", Guestlist.this);
                    }
                } else {
                    utils.openActivityByName("Administration", "Invite", Guestlist.this);
                }
            }
        });
        header = findViewById(R.id.header);
        utils.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Guestlist", getBaseContext());
        navigationTitle.setText(utils.localize("Lista de invitados", "GUEST LIST", "Lista de convidados", "Liste des invités", "Gästeliste", "Список гостей", getBaseContext()).toUpperCase());
    }

    /**
     * initViews runs before the listener is registered because the snapshot callback uses header
     * and the empty-state views. The tabs are added later in this method, before the first event
     * is delivered on the main thread, which refreshList depends on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guestlist);

        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile",MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        purchasedIds = utils.getStringList("purchasedIds", getBaseContext());
        utils.loadBackgroundImage(backgroundImage, targets, this);
        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // The registration is kept so onDestroy can stop updates; every change to the guests
        // collection calls onEvent again with the full current snapshot.
        guestsListener = firestore.collection("events").document("event" + eventNumber).collection("guests").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                // All lists are recreated on each event, including an error, so nothing from the
                // previous snapshot remains and a later tab change after an error sees empty
                // groups.
                allGuests = new ArrayList<>();
                allGuestNames = new ArrayList<>();
                confirmedGuests = new ArrayList<>();
                confirmedNames = new ArrayList<>();
                declinedGuests = new ArrayList<>();
                declinedNames = new ArrayList<>();
                loginGuests = new ArrayList<>();
                loginGuestNames = new ArrayList<>();
                delegatedGuests = new ArrayList<>();
                delegatedNames = new ArrayList<>();
                // On a listen error the header is hidden and the empty state shows the INVITE
                // label, which the empty button routes to Invite.
                if (e != null) {
                    AppLog.e(logTag, "Listen failed.", e);
                    header.setVisibility(View.GONE);
                    utils.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Statistics", 1, utils.localize("INVITAR", "INVITE", "CONVIDAR", "ENVOYER", "VERSENDEN", "ПРИГЛАСИТЬ", Guestlist.this), Guestlist.this.getBaseContext());
                } else {
                    for (QueryDocumentSnapshot doc : snapshots) {
                        allGuests.add(doc.getData());
                        allGuestNames.add(doc.getId());
                        // A guest whose confirm is 1 or -1 goes straight to the confirmed or
                        // declined tab only when its agent equals doc.getId(). Otherwise it is held as
                        // a delegated answer and placed below. Any other or missing confirm value
                        // puts the guest in neither tab.
                        if (doc.getLong("confirm") != null && doc.getLong("confirm").intValue() == 1) {
                            if (doc.get("agent").equals(doc.getId())) {
                                confirmedGuests.add(doc.getData());
                                confirmedNames.add(doc.getId());
                            } else {
                                delegatedGuests.add(doc.getData());
                                delegatedNames.add(doc.getId());
                            }
                        } else if (doc.getLong("confirm") != null && doc.getLong("confirm").intValue() == -1) {
                            if (doc.get("agent").equals(doc.getId())) {
                                declinedGuests.add(doc.getData());
                                declinedNames.add(doc.getId());
                            } else {
                                delegatedGuests.add(doc.getData());
                                delegatedNames.add(doc.getId());
                            }
                        }
                        // Independent of confirm, so one guest can appear in the installs tab and
                        // in the confirmed or declined tab at the same time.
                        if(doc.getLong("login") != null && doc.getLong("login").intValue() == 1) {
                            loginGuests.add(doc.getData());
                            loginGuestNames.add(doc.getId());
                        }
                    }
                    if (delegatedGuests.size() > 0) {
                        // Guests answered by another guest go right after that guest, or at the end if that guest is not listed
                        for (int i = 0; i < delegatedGuests.size(); i++) {
                            if (Integer.parseInt(delegatedGuests.get(i).get("confirm").toString()) == 1) {
                                if(confirmedNames.contains(delegatedGuests.get(i).get("agent"))) {
                                    confirmedGuests.add(confirmedNames.indexOf(delegatedGuests.get(i).get("agent")) + 1, delegatedGuests.get(i));
                                    // indexOf runs again here but still finds the same position,
                                    // because only the data list has changed so far.
                                    confirmedNames.add(confirmedNames.indexOf(delegatedGuests.get(i).get("agent")) + 1, "");
                                } else {
                                    delegatedGuests.get(i).put("agent", delegatedNames.get(i));
                                    confirmedGuests.add(delegatedGuests.get(i));
                                    confirmedNames.add(delegatedNames.get(i));
                                }
                            } else if (Integer.parseInt(delegatedGuests.get(i).get("confirm").toString()) == -1) {
                                if(declinedNames.contains(delegatedGuests.get(i).get("agent"))) {
                                    declinedGuests.add(declinedNames.indexOf(delegatedGuests.get(i).get("agent")) + 1, delegatedGuests.get(i));
                                    declinedNames.add(declinedNames.indexOf(delegatedGuests.get(i).get("agent")) + 1, "");
                                } else {
                                    delegatedGuests.get(i).put("agent", delegatedNames.get(i));
                                    declinedGuests.add(delegatedGuests.get(i));
                                    declinedNames.add(delegatedNames.get(i));
                                }
                            }
                        }
                        // More than ten delegated answers saves the flag and cancels the
                        // notification, on every snapshot that meets the count.
                        if(delegatedGuests.size() > 10) {
                            utils.saveIntPreference("inviteGuestsNotificationSent",1, getBaseContext());
                            utils.cancelNotification("inviteGuestsNotification", getBaseContext());
                        }
                    }
                    // An empty collection hides the header and shows the INVITE empty state;
                    // otherwise the empty views are hidden before refreshList shows the selected
                    // tab.
                    if (allGuests.size() == 0) {
                        header.setVisibility(View.GONE);
                        utils.showEmptyState(emptyImageView, emptyTextView, emptyButton, "Statistics", 0, utils.localize("INVITAR", "INVITE", "CONVIDAR", "ENVOYER", "VERSENDEN", "ПРИГЛАСИТЬ", getBaseContext()), getBaseContext());
                    } else {
                        utils.hideViews(emptyImageView, emptyTextView, emptyButton);
                        header.setVisibility(View.VISIBLE);
                        refreshList();
                    }
                }
            }
        });

        // Tabs are added in the order refreshList expects: 0 installs, 1 confirmed, 2 declined.
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(utils.localize("Usuarios", "Installs", "Instalações", "Installations", "Installiert", "Установки", getBaseContext()));
        tabs.addTab(tab);
        tab = tabs.newTab();
        tab.setText(utils.localize("Confirmados", "Confirmed", "Confirmados", "Acceptations", "Bestätigt", "Подтверждения", getBaseContext()));
        tabs.addTab(tab);
        tab = tabs.newTab();
        tab.setText(utils.localize("Rechazados", "Declined", "Recusados", "Rejets", "Abgelehnt", "Отказы", getBaseContext()));
        tabs.addTab(tab);
        // Only onTabSelected refreshes the list; the other two are left empty.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        utils.applyDemiFontToTabs(tabs, getBaseContext());
        utils.setFullscreenSystemUi(getWindow());
    }

    /**
     * Re-reads purchasedIds so a purchase made elsewhere takes effect on return, then clears the
     * empty state if guests exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        purchasedIds = utils.getStringList("purchasedIds", getBaseContext());
        updateEmptyState();
    }

    /**
     * Removing the listener stops callbacks from touching the views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (guestsListener != null) {
            guestsListener.remove();
        }
        super.onDestroy();
    }
}
