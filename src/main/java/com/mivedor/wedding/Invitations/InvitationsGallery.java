/*
 * Shows the event's digital invitations in a two-column grid, grouped into purchased, saved and
 * template sections. loadInvitations attaches two Firestore snapshot listeners, one on the event's
 * own invitations and one on the shared template catalogue; each records that it has fired and
 * rebuilds its slice of data. buildItemList merges the slices only once both have fired, putting a
 * header entry before each non-empty section, and updateAdapter hands the result to the grid
 * adapter. The listener registrations are kept so that onDestroy can detach them.
 */
package com.mivedor.wedding.Invitations;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.R;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitationsGallery extends AppCompatActivity {

    com.mivedor.wedding.WeddingViewHelper utils = new com.mivedor.wedding.WeddingViewHelper();
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;
    NestedScrollView scrollView;
    TextView headerTextView,emptyTextView;
    ImageView emptyImageView;
    RecyclerView recyclerView;
    String logTag = "InvitationsGallery";
    /**
     * Two columns; the span lookup set in onCreate lets some rows take the full width.
     */
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this,2);
    InvitationsGalleryAdapter adapter;
    final ArrayList<Target> picassoTargets = new ArrayList<>();

    SharedPreferences preferences;
    FirebaseFirestore firestore;
    /**
     * Filled by loadInvitations and emptied of listeners in onDestroy; without that the snapshot
     * callbacks would keep firing into a finished activity.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    String eventNumber;

    /**
     * The merged, sectioned list shown by the adapter; invitationIds stays index-aligned with it,
     * and headers get an empty id so both lists keep the same length.
     */
    List<Map<String, Object>> invitationItems;
    List<String> invitationIds;

    /**
     * Per-source slices rebuilt by the listeners; they stay null until their listener first
     * succeeds, which buildItemList checks for.
     */
    ArrayList<Map<String, Object>> templateItems, savedItems, purchasedItems;
    ArrayList<String> templateIds, savedIds, purchasedIds;
    /**
     * Reset by loadInvitations and set by each listener whether it got data or an error;
     * buildItemList does nothing until both are true.
     */
    boolean eventsLoaded, purchasesLoaded;

    /**
     * Snapshot listeners fire once with the current data and again on every change, so the gallery
     * updates live; each callback rebuilds its slice from scratch rather than patching it.
     */
    public void loadInvitations() {
        eventsLoaded = false;
        purchasesLoaded = false;
        // The event's invitations live under events/event<eventNumber>/digital invitations, newest
        // date first.
        registrations.add(firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("digital invitations")
                .orderBy("date", Query.Direction.DESCENDING)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {

                        // Set even on error so that a failure here does not block buildItemList
                        // forever once the other listener succeeds.
                        eventsLoaded = true;

                        // On failure the empty state is shown and the adapter gets empty lists
                        // directly, bypassing buildItemList; a later snapshot from either listener
                        // can still rebuild the full list.
                        if (error != null) {
                            com.mivedor.wedding.AppLog.e(logTag, "event downloaded failed.", error);
                            utils.showEmptyState(emptyImageView,emptyTextView,null,"Invitations",1,null,getBaseContext());
                            invitationItems = new ArrayList<>();
                            invitationIds = new ArrayList<>();
                            updateAdapter();
                        } else {

                            savedItems = new ArrayList<>();
                            savedIds = new ArrayList<>();
                            purchasedItems = new ArrayList<>();
                            purchasedIds = new ArrayList<>();

                            for (QueryDocumentSnapshot doc : value) {

                                // An invitation is purchased only when its "purchased" field
                                // parses as true; a missing field or any other value puts it among
                                // the saved ones. Example: documents with true, false and no field
                                // give one purchased and two saved entries.
                                if (doc.get("purchased") != null && Boolean.parseBoolean(doc.get("purchased").toString())) {
                                    purchasedItems.add(doc.getData());
                                    purchasedIds.add(doc.getId());
                                } else {
                                    savedItems.add(doc.getData());
                                    savedIds.add(doc.getId());
                                }

                            }

                            buildItemList();

                        }

                    }
                }));

        // Templates come from the shared purchase/settings/invitations collection in ascending
        // "number" order, the same for every event.
        registrations.add(firestore
                .collection("purchase")
                .document("settings")
                .collection("invitations")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {

                        purchasesLoaded = true;

                        if (error != null) {
                            com.mivedor.wedding.AppLog.e(logTag, "event downloaded failed.", error);
                            utils.showEmptyState(emptyImageView,emptyTextView,null,"Invitations",1,null,getBaseContext());
                            invitationItems = new ArrayList<>();
                            invitationIds = new ArrayList<>();
                            updateAdapter();
                        } else {

                            templateItems = new ArrayList<>();
                            templateIds = new ArrayList<>();

                            for (QueryDocumentSnapshot doc : value) {
                                templateItems.add(doc.getData());
                                templateIds.add(doc.getId());
                            }

                            buildItemList();

                        }

                    }
                }));

    }

    /**
     * Creates the adapter on the first call and afterwards passes new lists through updateData, so
     * the RecyclerView keeps one adapter instance; called from buildItemList and from both error
     * paths.
     */
    public void updateAdapter() {

        if (adapter == null) {
            adapter = new InvitationsGalleryAdapter(this,invitationItems,invitationIds);
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateData(invitationItems,invitationIds);
        }

    }

    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
            }
        });

        headerTextView = findViewById(R.id.headerTextView);

        utils.applyFont(navigationTitle, "demi", getBaseContext());
        utils.applyFont(headerTextView, "regular", getBaseContext());

        scrollView = findViewById(R.id.scrollView);
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        headerTextView.setText(utils.localize(
            "Elige una plantilla de la invitación y personalízala, indicando vuestros nombres, fecha del evento y cambiando el tipo de letra y el color. Puedes ver y ampliar cualquier invitación en una pestaña nueva.",
            "Choose an invitation template and customize it by specifying your names, event date, by changing fonts and colors. You can view and zoom any invitation.",
            "Escolha um modelo de convite e personalize-o especificando seus nomes, data do evento, alterando fontes e cores. Você pode visualizar e aumentar qualquer convite.",
            "Choisissez un modèle de l'invitation et personnalisez-le en spécifiant vos noms, la date de l'événement, et en ajustant les polices et les couleurs. Vous pouvez prévisualiser toute invitation choisie.",
            "Wähle eine Einladungsvorlage aus und passe sie an, indem du eure Namen und das Event-Datum angibst, sowie Schriftarten und Farben änderst. Du kannst jede Einladung in der Vorschau anzeigen lassen.",
            "Выберите шаблон приглашения и кастомизируйте его, указав ваши имена, дату мероприятия, изменив шрифты и цвета. Вы можете рассмотреть любое приглашение.",
            getBaseContext()
        ));

    }

    public void buildItemList() {

        // Example: if the template snapshot arrives first, this call does nothing; when the event
        // snapshot follows, both flags are true and the list is built from both slices.
        if (eventsLoaded && purchasesLoaded) {

            invitationItems = new ArrayList<>();
            invitationIds = new ArrayList<>();

            // Sections go in fixed order (purchased, saved, templates), each only when non-empty
            // and each after a header map whose "header" value is the localized title. Example: 2
            // purchased, 0 saved and 5 templates give 9 entries: header, 2 items, header, 5 items.
            if (purchasedItems != null && purchasedItems.size() > 0) {
                Map<String, Object> headerMap = new HashMap<>();
                headerMap.put(
                    "header",
                    utils.localize(
                        "Comprados",
                        "Purchased",
                        "Comprados",
                        "Achetées",
                        "Gekaufte",
                        "Купленные",
                        getBaseContext()
                    )
                );
                invitationItems.add(headerMap);
                invitationIds.add("");
                invitationItems.addAll(purchasedItems);
                invitationIds.addAll(purchasedIds);
            }

            if (savedItems != null && savedItems.size() > 0) {
                Map<String, Object> headerMap = new HashMap<>();
                headerMap.put(
                    "header",
                    utils.localize(
                        "Guardados",
                        "Saved",
                        "Salvos",
                        "Sauvegardées",
                        "Gespeicherte",
                        "Сохраненные",
                        getBaseContext()
                    )
                );
                invitationItems.add(headerMap);
                invitationIds.add("");
                invitationItems.addAll(savedItems);
                invitationIds.addAll(savedIds);
            }

            if (templateItems != null && templateItems.size() > 0) {
                Map<String, Object> headerMap = new HashMap<>();
                headerMap.put(
                    "header",
                    utils.localize(
                        "Plantillas",
                        "Templates",
                        "Modelos",
                        "Modèles",
                        "Vorlagen",
                        "Шаблоны",
                        getBaseContext()
                    )
                );
                invitationItems.add(headerMap);
                invitationIds.add("");
                invitationItems.addAll(templateItems);
                invitationIds.addAll(templateIds);
            }

            // Empty only when all three slices are null or empty; this path passes 0 to
            // showEmptyState, where the error paths pass 1.
            if (invitationItems.size() > 0) {
                utils.hideViews(emptyImageView,emptyTextView,null);
            } else {
                utils.showEmptyState(emptyImageView,emptyTextView,null,"Invitations",0,null,getBaseContext());
            }

            updateAdapter();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitations_gallery);

        initViews();

        // DATABASE
        firestore = FirebaseFirestore.getInstance();

        // PROFILE PREFERENCES
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // The event number from the "profile" preferences selects which event's invitations are
        // loaded.
        eventNumber = preferences.getString("eventNumber","");
        int userId = preferences.getInt("userId",1);

        utils.styleNavigationBar(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("INVITACIONES", "INVITATIONS", "CONVITES", "INVITATIONS", "EINLADUNGEN", "ПРИГЛАШЕНИЯ", getBaseContext()));

        scrollView = findViewById(R.id.scrollView);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);

        // Example: a position whose view type is 1 takes both of the 2 spans and fills a row,
        // while two items of any other type sit side by side.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {

                // View type 1 spans both columns
                switch (adapter.getItemViewType(position)) {
                case 1: return 2;
                default: return 1;
                }

            }

        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // Loading starts after the layout manager is attached, so the adapter set later by
        // updateAdapter lands in a grid that is already set up.
        loadInvitations();

        utils.setFullscreenSystemUi(getWindow());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 101: {

                // For request code 101, an empty result (an interrupted request) or a denied first
                // permission shows the photo permission dialog.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    utils.showPhotoPermissionDialog(this);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches every snapshot listener that loadInvitations registered before the activity is
        // torn down.
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }
}
