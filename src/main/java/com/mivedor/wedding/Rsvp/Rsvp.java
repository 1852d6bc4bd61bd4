/*
 * Android screen where a guest confirms or declines attendance for an event and adds accompanying
 * guests, backed by Firestore. onCreate binds the views and reads the event number from the
 * "profile" preferences. It then listens on the event's "settings" guest document for the guest
 * cap and notification flag, and calls loadGuests, which either listens for guests whose "agent"
 * field equals the stored guest id or shows one blank row. Each successful snapshot rebuilds
 * guests and guestIds as parallel lists, with the user's own entry first, and hands them to a new
 * RsvpAdapter; the add button appends blank rows to those same lists. Both listener registrations
 * are removed in onDestroy.
 */
package com.mivedor.wedding.Rsvp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rsvp extends AppCompatActivity {
    String logTag = "Rsvp";
    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * Stays empty until loadGuests reads the "guestId" preference; a length above 5 is the test,
     * both there and in the add button, for whether the user already has a guest record.
     */
    String guestId = "";
    /**
     * The user's own record is the document whose id equals its own "agent" value;
     * announceConfirmation reads its name to say who invited a confirming guest.
     */
    Map<String, Object> ownGuest = null;
    String ownGuestId = "";
    FirebaseFirestore firestore;
    SharedPreferences profilePrefs;
    String eventNumber;
    /**
     * guests and guestIds are kept index-aligned: entry i in one belongs to entry i in the other,
     * and rows not yet saved carry the id "".
     */
    List<Map<String,Object>> guests;
    List<String> guestIds;

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    RecyclerView recyclerView;
    RsvpAdapter guestAdapter;
    /**
     * Holds the Picasso targets passed to loadBackgroundImage so they stay referenced for as long
     * as the activity lives.
     */
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    TextView headerTitleView, guestsTextView;
    ImageView backgroundImageView, emptyImageView;
    LinearLayout navigationLayout, footerLayout, headerLayout;
    Button addGuestButton;
    TextView navigationTitleView, emptyTextView;
    ImageButton backButton, guestlistButton, editButton;
    /**
     * Stays 0 until a settings snapshot supplies a positive "rsvp-guests"; the add button compares
     * it against guests.size().
     */
    int maxGuests;
    boolean rsvpNotifications;
    ListenerRegistration guestsRegistration, settingsRegistration;

    /**
     * Chooses between live data and a placeholder: with a stored guest id it registers a query
     * listener on the event's guests filtered by agent; otherwise it builds a single unsaved row
     * synchronously.
     */
    public void loadGuests() {
        guestId = helper.getStringPreference("guestId", this);
        helper.getStringPreference("guestName", this);

        if (guestId.length() > 5) {
            guestsRegistration = firestore.collection("events")
                    .document("event"+eventNumber)
                    .collection("guests")
                    .whereEqualTo("agent", guestId)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                
                @Override
                public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException error) {
                    // Fresh lists are built on every snapshot rather than cleared, so the new
                    // adapter never shares them with the previous one; rows added with the button
                    // but not yet saved disappear when a new snapshot arrives.
                    guests = new ArrayList<>();
                    guestIds = new ArrayList<>();
                    ownGuest = new HashMap<>();
                    ownGuestId = "";
                    if (error != null) {
                        AppLog.e(logTag, "Listen failed.", error);
                        // On a listen error the lists are left empty and the empty state is shown
                        // with code 1, whereas code 0 further down means the query returned
                        // nothing.
                        helper.showEmptyState(emptyImageView, emptyTextView, null, "Rsvp", 1, "", getBaseContext());
                    } else {
                        for (QueryDocumentSnapshot doc: snapshots) {
                            // Documents in the result that do not match their own agent are the
                            // guests this user invited.
                            if (doc.getId().equals(doc.get("agent"))) {
                                ownGuest = doc.getData();
                                ownGuestId = doc.getId();
                            } else {
                                guests.add(doc.getData());
                                guestIds.add(doc.getId());
                            }
                        }

                        // The own record is moved to the front: for documents B and C invited by A
                        // plus A itself, the lists become [A, B, C] in whatever order B and C
                        // arrived.
                        if (ownGuestId.length() > 0) {
                            guests.add(0, ownGuest);
                            guestIds.add(0, ownGuestId);
                        }
                        
                        // A new adapter is created per snapshot instead of calling setGuests;
                        // setAdapter is wrapped so a failure only prints a stack trace.
                        guestAdapter = new RsvpAdapter(Rsvp.this, guests, guestIds);
                        try {
                            recyclerView.setAdapter(guestAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The count includes the user's own record, so the empty state appears
                        // only when the query found no documents at all.
                        if (guests.size() > 0) {
                            helper.hideViews(emptyImageView, emptyTextView, null);
                        } else {
                            helper.showEmptyState(emptyImageView, emptyTextView, null, "Rsvp", 0, "", getBaseContext());
                        }
                    }
                }
            });

        } else {
            // Without a valid id no listener is registered, so guestsRegistration stays null, and
            // the only row is blank with confirm 0 and id "", letting the user answer for themself
            // first.
            guestId = "";
            guests = new ArrayList<>();
            guestIds = new ArrayList<>();
            Map<String, Object> guest = new HashMap<>();
            guest.put("name", "");
            guest.put("confirm", 0);
            guests.add(guest);
            guestIds.add("");

            guestAdapter = new RsvpAdapter(Rsvp.this, guests, guestIds);
            try {
                recyclerView.setAdapter(guestAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and sends the push text for a confirmation; nothing is sent when firstName equals the
     * localized word for "you".
     */
    public void announceConfirmation(String firstName, String guestId) {
        if (!firstName.equals(helper.localize("Tu", "You","Você","Vous","Du","Вы", getBaseContext()))) {
            String notificationText = firstName + " "+helper.localize("ha confirmado su participación", "has confirmed participation","confirmou sua participação","a accepté","hat ihre/seine Teilnahme bestätigt","подтвердил/а свое участие", getBaseContext());
            if (guestId != null) {
                AppLog.d(logTag, "MGid: " + ownGuestId + ". MG: " + ownGuest);
                // The inviter suffix is added only when the user's own record is known and the
                // confirmed guest is someone else, giving "firstName (from ownName) has confirmed
                // participation".
                if (ownGuestId.length() > 0 && !ownGuestId.equals(guestId)) {
                    if (ownGuest != null && ownGuest.get("name").toString().length() > 0) {
                        notificationText = firstName + " ("+helper.localize("de ", "from ","de ","invité(e) par ","von ","приглашил/а ", getBaseContext())+ownGuest.get("name").toString()+") " + helper.localize("ha confirmado su participación", "has confirmed participation","confirmou sua participação","a accepté","hat ihre/seine Teilnahme bestätigt","подтвердил/а свое участие", getBaseContext());
                    }
                }
            }
            // Whether a notification goes out follows the "rsvp-notifications" setting last
            // delivered by the settings listener.
            if (rsvpNotifications) {
                helper.sendPushNotification(notificationText, "rsvp", getBaseContext());
            }
        }
    }

    /**
     * Exactly 1 gets the singular sentence; any other value is spliced between two localized
     * pieces, e.g. 3 gives "You can invite up to 3 guests". It is called only after a positive cap
     * arrives.
     */
    public void updateInviteText() {
        if (maxGuests == 1) {
            guestsTextView.setText(helper.localize("Puedes invitar a 1 persona", "You can invite 1 guest", "Você pode convidar 1 pessoa", "Vous pouvez inscrire 1 personne", "Du kannst einen Gast einladen", "Вы можете пригласить 1 гостя", this));
        } else {
            guestsTextView.setText(             helper.localize("Puedes invitar hasta ", "You can invite up to ", "Você pode convidar até ", "Vous pouvez inscrire ", "Du kannst bis zu ", "Вы можете пригласить до ", this)+
                    maxGuests +
                            helper.localize(" personas", " guests", " pessoas", " personnes maximum", " Gäste einladen", " гостей", this));
        }
    }

    /**
     * Must run after setContentView because every field here comes from findViewById; it also
     * wires the back, edit, guest list and add buttons.
     */
    public void bindViews() {
        // View bindings
        backgroundImageView = findViewById(com.mivedor.wedding.R.id.backgroundImage);

        navigationLayout = findViewById(com.mivedor.wedding.R.id.navigation);
        navigationTitleView = findViewById(com.mivedor.wedding.R.id.navigationTitle);
        backButton = findViewById(com.mivedor.wedding.R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        editButton = findViewById(com.mivedor.wedding.R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Rsvp.this, RsvpEdit.class);
                startActivity(intent);
            }
        });
        guestlistButton = findViewById(com.mivedor.wedding.R.id.guestlistButton);
        guestlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Rsvp.this, Guestlist.class);
                startActivity(intent);
            }
        });
        helper.applyFont(navigationTitleView, "demi", getBaseContext());

        guestsTextView = findViewById(com.mivedor.wedding.R.id.guestsTextView);
        headerLayout = findViewById(com.mivedor.wedding.R.id.header);
        headerTitleView = findViewById(com.mivedor.wedding.R.id.headerTitle);
        addGuestButton = findViewById(com.mivedor.wedding.R.id.addGuestButton);
        footerLayout = findViewById(com.mivedor.wedding.R.id.footer);
        emptyImageView = findViewById(com.mivedor.wedding.R.id.emptyImageView);
        emptyTextView = findViewById(com.mivedor.wedding.R.id.emptyTextView);

        // Styling
        helper.styleWhiteButton(addGuestButton);
        helper.applyFont(headerTitleView, "regular", getBaseContext());
        helper.applyFont(guestsTextView, "regular", getBaseContext());
        helper.applyFont(addGuestButton, "bold", getBaseContext());
        helper.applyTextColor(headerTitleView, getBaseContext());
        helper.applyTextColor(guestsTextView, getBaseContext());

        // Initialize
        footerLayout.setVisibility(View.GONE);
        headerTitleView.setText(helper.localize("Por favor, confirma o rechaza tu asistencia", "Please, confirm your presence or decline participation in the event","Por favor, confirme sua presença ou recuse a participação do evento","S'il vous plaît, acceptez ou rejetez l'invitation","Bitte bestätige oder lehne die Teilnahme am Event ab","Пожалуйста, примите приглашение или откажитесь от участия в мероприятии", getBaseContext()));
        addGuestButton.setText(helper.localize("+INVITADO", "+GUEST","+CONVIDADO","+PERSONNE","+GAST","+ГОСТЬ", getBaseContext()));
        addGuestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding guests requires an existing guest id, so a new user has to answer for
                // themself first.
                if (guestId.length() > 5) {
                    // guests already holds the own record, so a cap of 2 lets the list grow from 1
                    // to 2 to 3 rows, and the next press finds 2 >= 3 false and shows the toast.
                    if (maxGuests >= guests.size()) {
                        Map<String, Object> guest = new HashMap<>();
                        guest.put("name", "");
                        guest.put("confirm", 0);
                        guests.add(guest);
                        guestIds.add("");

                        // The adapter is null until the first guest snapshot arrives, so a row
                        // added earlier lives only in the lists until that snapshot replaces them.
                        if (guestAdapter != null) {
                            guestAdapter.setGuests(guests, guestIds);
                        }
                    } else {
                        helper.showAlertToast("No puedes invitar a más personas", "You can not invite more guests","Você não pode mais convidar pessoas","Vous ne pouvez plus inscrire d'autres personnes","Du kannst keine Gäste mehr einladen","Вы больше не можете приглашать гостей", Rsvp.this);
                    }
                } else {
                    helper.showAlertToast("Confirma o rechaza tu asistencia antes de añadir a otros invitados", "Confirm or decline your attendance before adding other guests","Confirme ou recuse sua participação antes de convidar pessoas","Acceptez ou rejetez avant d'inscrire d'autres personnes","Bestätige oder lehne die Teilnahme ab, bevor du Gäste einlädst","Подтвердите или отмените свое участие, прежде чем приглашать гостей", Rsvp.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before bindViews looks up its views.
        setContentView(com.mivedor.wedding.R.layout.rsvp);
        bindViews();

        // Get event details
        firestore = FirebaseFirestore.getInstance();
        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // A missing "eventNumber" preference yields "", so every path below targets the document
        // "event".
        eventNumber = profilePrefs.getString("eventNumber", "");

        // Styling
        helper.loadBackgroundImage(backgroundImageView, picassoTargets, this);
        helper.styleNavigationBar(navigationLayout, navigationTitleView, backButton, editButton, guestlistButton,"Rsvp", getBaseContext());
        helper.setButtonVisibleForUser(editButton, this);
        helper.setButtonVisibleForUser(guestlistButton, this);

        recyclerView = findViewById(com.mivedor.wedding.R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Check number of maximum guests from database
        settingsRegistration = firestore.collection("events")
            .document("event"+eventNumber)
            .collection("guests")
            .document("settings")
            .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                // Listens on the "settings" document and updates maxGuests, rsvpNotifications, the
                // footer visibility and the invite text on every change.
                @Override
                public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                    if (e != null) {
                        AppLog.e(logTag, "Listen failed.", e);
                        footerLayout.setVisibility(View.GONE);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Long rsvpGuests = snapshot.getLong("rsvp-guests");
                        // The footer is shown only for a positive "rsvp-guests"; a zero, a missing
                        // field, a missing document or a listen error all hide it.
                        if(rsvpGuests != null && rsvpGuests.intValue() > 0) {
                            footerLayout.setVisibility(View.VISIBLE);
                            maxGuests = snapshot.getLong("rsvp-guests").intValue();
                            try {
                                // A missing field unboxes null here and throws, landing in the
                                // catch, as does any other failure of the boolean read; the
                                // fallback then reads the value as a number, where null or 0 means
                                // off and any other number means on.
                                rsvpNotifications = snapshot.getBoolean("rsvp-notifications");
                            } catch (Exception ex) {
                                Long notifications = snapshot.getLong("rsvp-notifications");
                                if(notifications == null || notifications.intValue() == 0) {
                                    rsvpNotifications = false;
                                } else {
                                    rsvpNotifications = true;
                                }
                            }
                            updateInviteText();
                        } else {
                            footerLayout.setVisibility(View.GONE);
                        }
                        
                    } else {
                        footerLayout.setVisibility(View.GONE);
                    }
                }
        });

        // Empty lists exist from the start, so the add button never sees null while the first
        // guest snapshot is still pending.
        guests = new ArrayList<>();
        guestIds = new ArrayList<>();
        loadGuests();
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing both listeners stops callbacks from touching this activity's views after it is
        // destroyed; guestsRegistration is null whenever loadGuests took the placeholder branch.
        if (guestsRegistration != null) {
            guestsRegistration.remove();
        }
        if (settingsRegistration != null) {
            settingsRegistration.remove();
        }
        super.onDestroy();
    }
}
