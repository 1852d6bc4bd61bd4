/*
 * Lists the Snapchat filters of the current event in a two-column grid, reading two Firestore
 * queries through live snapshot listeners. The event's own filters are split into purchased and
 * saved, and a shared catalogue supplies the templates. Each listener stores its results in
 * parallel item and key lists and calls buildItemList. That method waits until both have answered,
 * then merges the lists into one sectioned list and hands it to the adapter through
 * refreshAdapter. The listeners are detached in onDestroy, and the class also reacts to denied
 * photo and camera permission requests.
 */
package com.mivedor.wedding.Snapchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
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
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapchatGallery extends AppCompatActivity {
    String logTag = "SnapchatGallery";

    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayout navigationBar;

    ImageView emptyImageView;
    TextView emptyTextView;

    TextView headerTextView;
    TextView footerTextView;
    Button footerButton;

    TextView navigationTitle;
    ImageButton backButton;

    NestedScrollView scrollView;

    RecyclerView recyclerView;
    /**
     * Two columns, where rows whose adapter view type is 1 span both columns through the lookup
     * set in onCreate.
     */
    GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

    final ArrayList<Target> picassoTargets = new ArrayList<>();

    FirebaseFirestore firestore;
    /**
     * Kept so that onDestroy can detach both snapshot listeners opened in loadData.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();

    SharedPreferences preferences;

    String eventNumber;

    /**
     * Each item list has a key list beside it, and the key at index i is the Firestore document id
     * of the map at the same index.
     */
    ArrayList<Map<String,Object>> savedItems;
    ArrayList<String> savedKeys;
    ArrayList<Map<String,Object>> templates;
    ArrayList<String> templateKeys;
    ArrayList<Map<String,Object>> purchasedItems;
    ArrayList<String> purchasedKeys;

    /**
     * Each flag is set once its query has answered, and buildItemList does nothing until both are
     * true.
     */
    boolean eventLoaded;
    boolean settingsLoaded;
    /**
     * Runs parallel to items: section headers get an empty key and every other entry gets its
     * document id.
     */
    List<String> itemKeys;
    List<Map<String, Object>> items;

    SnapchatGalleryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snapchat_gallery);

        bindViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        // The stored event number picks the events/event<number> document that loadData reads.
        eventNumber = preferences.getString("eventNumber", "");
        preferences.getInt("userId", 1);
        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("FILTROS DE SNAPCHAT","SNAPCHAT FILTERS","FILTROS SNAPCHAT","FILTRES SNAPCHAT","SNAPCHAT FILTER","SNAPCHAT ФИЛЬТРЫ", getBaseContext()));

        scrollView = findViewById(R.id.scrollView);

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        // The lookup reads the adapter only when layout runs, which happens after refreshAdapter
        // has attached one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == 1 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // loadData must come after the views are bound, because its callbacks update the empty
        // state and the list.
        loadData();
        helper.setFullscreenSystemUi(getWindow());
    }

    public void bindViews() {
        navigationBar = findViewById(R.id.navigation);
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
        footerTextView = findViewById(R.id.footerTextView);
        footerButton = findViewById(R.id.footerButton);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the in-app WebController with the Snapchat filter help page passed as the
                // url extra.
                Intent intent = new Intent(SnapchatGallery.this, WebController.class);
                intent.putExtra("url", helper.localize("https://businesshelp.snapchat.com/en-US/a/ad-products-filters", "https://businesshelp.snapchat.com/en-US/a/ad-products-filters", "https://businesshelp.snapchat.com/en-US/a/ad-products-filters", "https://businesshelp.snapchat.com/en-US/a/ad-products-filters", "https://businesshelp.snapchat.com/en-US/a/ad-products-filters", "https://businesshelp.snapchat.com/en-US/a/ad-products-filters", getBaseContext()));
                startActivity(intent);
            }
        });

        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(headerTextView, "regular", getBaseContext());
        helper.applyFont(footerTextView, "regular", getBaseContext());
        helper.applyFont(footerButton, "bold", getBaseContext());

        scrollView = findViewById(R.id.scrollView);

        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);

        // Every localize call takes its texts in Spanish, English, Portuguese, French, German and
        // Russian order, followed by a context.
        headerTextView.setText(helper.localize("Elige un modelo de filtros y personalízalo, indicándo vuestros nombres, fecha del evento y cambiando el tipo de letra y el color. Puedes ver cualquier filtro previamente.", "Choose a filter template and customize it by specifying your names, event date and by changing fonts and colors. You can preview any filter.", "Escolha um modelo de filtro e personalize-o especificando seus nomes, data do evento, alterando fontes e cores. Você pode visualizar qualquer filtro.", "Choisissez un modèle du filtre et personnalisez-le en spécifiant vos noms, la date de l'événement, et en ajustant les polices et les couleurs. Vous pouvez prévisualiser tout filtre choisi.", "Wähle eine Filtervorlage aus und passe sie an, indem du eure Namen und das Event-Datum angibst, sowie Schriftarten und Farben änderst. Du kannst jeden Filter in der Vorschau anzeigen lassen.", "Выберите шаблон фильтра и кастомизируйте его, указав ваши имена, дату мероприятия, изменив шрифты и цвета. Вы можете предварительно просмотреть любой фильтр.", getBaseContext()));
        footerTextView.setText(helper.localize("Comprueba si está disponible la función de filtros de Snapchat en tu país y infórmate del proceso de su publicación", "Check whether the Snapchat filter function is available in your country and familiarize yourself with the filter submission process", "Verifique se a função de filtro Snapchat está disponível em seu país e conheça o processo de submissão dos filtros", "Vérifiez si la fonction de filtres Snapchat est disponible dans votre pays et renseignez-vous sur la procédure de la soumission des filtres", "Überprüfe, ob die Snapchat Filter Feature in deinem Land verfügbar ist, und mache dich mit den Einreichungsrichtlinien bekannt", "Проверьте, доступна ли функция Snapchat фильтров в вашей стране, и ознакомьтесь с процессом подачи фильтров", getBaseContext()));
        footerButton.setText(helper.localize("Descripción general de los filtros", "Snapchat filter overview", "Descrição geral dos filtros", "Revue des filtres Snapchat", "Übersicht der Snapchat-Filter", "Обзор Snapchat фильтров", getBaseContext()));
    }

    public void loadData() {
        // The list is built only after both queries have answered
        eventLoaded = false;
        settingsLoaded = false;
        // Listens to this event's snapchat documents, newest date first. The callback fires again
        // on every change and rebuilds the purchased and saved lists each time.
        registrations.add(firestore.collection("events").document("event" + eventNumber).collection("snapchat").orderBy("date", Query.Direction.DESCENDING).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                // The assignment marks the event query as answered and yields true, so the body
                // runs on every callback, including error callbacks.
                if (eventLoaded = true) {
                    if (error != null) {
                        AppLog.e(logTag, "event downloaded failed.", error);
                        // On failure the list is cleared directly and refreshAdapter is called
                        // without buildItemList. The headers and the other query's results stay
                        // hidden until the next successful snapshot rebuilds the list from the
                        // stored lists.
                        helper.showEmptyState(emptyImageView, emptyTextView, null, "Snapchat", 1, null, getBaseContext());
                        items = new ArrayList<>();
                        itemKeys = new ArrayList<>();
                        refreshAdapter();
                    } else {
                        savedItems = new ArrayList<>();
                        savedKeys = new ArrayList<>();
                        purchasedItems = new ArrayList<>();
                        purchasedKeys = new ArrayList<>();
                        // A document goes to the purchased section when its purchased field reads
                        // true, either as a Boolean or as that text in any case. Everything else,
                        // including a missing field, counts as saved.
                        for (QueryDocumentSnapshot snapshot : value) {
                            if (snapshot.get("purchased") != null && Boolean.parseBoolean(snapshot.get("purchased").toString())) {
                                purchasedItems.add(snapshot.getData());
                                purchasedKeys.add(snapshot.getId());
                            } else {
                                savedItems.add(snapshot.getData());
                                savedKeys.add(snapshot.getId());
                            }
                        }
                        buildItemList();
                    }
                }
            }
        }));

        // Listens to the shared template catalogue, ordered by its number field. It refills only
        // templates and templateKeys and leaves the event's lists untouched.
        registrations.add(firestore.collection("purchase").document("settings").collection("snapchat").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                // As in the event listener, the assignment marks the templates as answered and the
                // body always runs.
                if (settingsLoaded = true) {
                    if (error != null) {
                        AppLog.e(logTag, "event downloaded failed.", error);
                        // Uses the same error handling as the event query, so a catalogue failure
                        // also empties the purchased and saved sections on screen.
                        helper.showEmptyState(emptyImageView, emptyTextView, null, "Snapchat", 1, null, getBaseContext());
                        items = new ArrayList<>();
                        itemKeys = new ArrayList<>();
                        refreshAdapter();
                    } else {
                        templates = new ArrayList<>();
                        templateKeys = new ArrayList<>();
                        for (QueryDocumentSnapshot snapshot : value) {
                            templates.add(snapshot.getData());
                            templateKeys.add(snapshot.getId());
                        }
                        buildItemList();
                    }
                }
            }
        }));
    }

    /**
     * Merges the stored results in a fixed order: purchased, saved, then templates. Each section
     * is preceded by a header map whose only entry is "header", and a section is skipped when it
     * is null or empty. For 2 purchased, 0 saved and 3 templates, the list has 7 entries (header,
     * two purchased, header, three templates), and itemKeys holds "" at indexes 0 and 3.
     */
    public void buildItemList(){
        if (eventLoaded == true && settingsLoaded == true) {
            items = new ArrayList<>();
            itemKeys = new ArrayList<>();
            if (purchasedItems != null && purchasedItems.size() > 0) {
                Map<String, Object> purchasedItem = new HashMap<>();
                purchasedItem.put("header", helper.localize("Comprados", "Purchased", "Comprados", "Achetés", "Gekaufte", "Купленные", getBaseContext()));
                items.add(purchasedItem);
                // The empty key keeps itemKeys aligned index by index with items for the header
                // row.
                itemKeys.add("");
                items.addAll(purchasedItems);
                itemKeys.addAll(purchasedKeys);
            }
            if (savedItems != null && savedItems.size() > 0) {
                Map<String, Object> savedItem = new HashMap<>();
                savedItem.put("header", helper.localize("Guardados", "Saved", "Salvos", "Sauvegardés", "Gespeicherte", "Сохраненные", getBaseContext()));
                items.add(savedItem);
                itemKeys.add("");
                items.addAll(savedItems);
                itemKeys.addAll(savedKeys);
            }
            if (templates != null && templates.size() > 0) {
                Map<String, Object> templateItem = new HashMap<>();
                templateItem.put("header", helper.localize("Plantillas", "Templates", "Modelos", "Modèles", "Filtervorlagen", "Шаблоны", getBaseContext()));
                items.add(templateItem);
                itemKeys.add("");
                items.addAll(templates);
                itemKeys.addAll(templateKeys);
            }
            // When no section has entries, the empty state is shown with code 0, unlike the code 1
            // passed on the error paths.
            if (items.size() > 0){
                helper.hideViews(emptyImageView, emptyTextView, null);
            } else {
                helper.showEmptyState(emptyImageView, emptyTextView, null, "Snapchat", 0, null, getBaseContext());
            }
            refreshAdapter();
        }
    }
    /**
     * The first call creates the adapter and attaches it to the list. Later calls pass the new
     * lists through updateData, so the same adapter instance stays attached.
     */
    public void refreshAdapter(){
        if (adapter == null){
            adapter = new SnapchatGalleryAdapter(this, items, itemKeys);
            // Any exception while attaching is caught and printed. Because adapter is already
            // assigned, later calls still go to updateData.
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            adapter.updateData(items, itemKeys);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 101 covers the photo permission and 102 the camera permission. A denial
        // counts as an empty result array or a first result that is not granted.
        switch (requestCode) {
            case 101:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A denied photo request is handed to the shared helper dialog.
                    helper.showPhotoPermissionDialog(this);
                }
                break;
            case 102: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) { 
                    // A denied camera request builds a dialog that cannot be cancelled, so the
                    // user must pick Settings or Cancel.
                    AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    builder.setTitle(helper.localize("No hay acceso a Cámara", "No access to Camera", "Sem acesso à Câmera", "Pas d'accès à la caméra", "Kein Zugriff auf Kamera", "Нет доступа к камере", getBaseContext()));
                    builder.setMessage(helper.localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", "Passez aux Réglages pour ajuster", "Um das zu beheben, gehe zu den Einstellungen", "Перейдите в Настройки, чтобы разрешить доступ", getBaseContext()));
                    builder.setCancelable(false);
                    builder.setPositiveButton(helper.localize("Ajustes", "Settings", "Ajustes", "Réglages", "Einstellungen", "Настройки", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens this app's system details page, identified by its package
                            // name, where the permission can be granted by hand.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    // Cancel only dismisses the dialog and leaves the permission denied.
                    builder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show(); 
                } 
            } 
        } 
    } 

    @Override
    protected void onDestroy() {
        // Removing the registrations stops Firestore from calling back into this activity after
        // its views are gone.
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }
}
