/*
 * Lets the user edit an ordered timeline of places and events stored in Firestore under
 * events/event<eventNumber>/timeline. onCreate builds the screen and calls loadTimeline, whose
 * snapshot listener fills the parallel lists items and itemIds and gives items to a
 * TimelineAdapter. The add buttons append blank rows, and a long-press drag swaps rows in both
 * lists. Tapping save pauses the listener through loadToken, then saveEvent or savePlace writes
 * each row with its list index as its "number", adding, updating or deleting its document
 * depending on whether it has an id and any text. The last row's callback resets the save button
 * and calls loadTimeline again, which rebuilds the lists from the stored order.
 */
package com.mivedor.wedding.Timeline;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineEdit extends AppCompatActivity {

    /**
     * Tag passed to AppLog for every message logged by this screen.
     */
    String logTag = "TimelineEdit";
    /**
     * One helper instance shared by every method here for styling, fonts, localized texts, toasts,
     * preferences and the save button's loading state.
     */
    WeddingViewHelper uiHelper = new WeddingViewHelper();

    /**
     * Set in onCreate; loadTimeline, saveEvent and savePlace all build the same collection path
     * from it and eventNumber.
     */
    FirebaseFirestore firestore;

    /**
     * Null until the first applied snapshot or the first add tap, whichever comes first; that path
     * creates it with the current items and sets it on recyclerView, and later calls hand lists
     * over through updateItems or reloadItems.
     */
    TimelineAdapter adapter;
    /**
     * Created with the activity as context when the field is initialized, and given to
     * recyclerView in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    /**
     * The "profile" preferences, read once in onCreate for eventNumber.
     */
    SharedPreferences preferences;
    /**
     * Parallel to items: entry i is the Firestore document id of row i, or "" for a row not yet
     * stored. Every add, swap and reload changes both lists together, so the same index always
     * refers to the same row.
     */
    List<String> itemIds;
    /**
     * Each row is a map whose "type" is "place" (with "title") or "event" (with "time" and
     * "description"); rows loaded from Firestore also carry their stored "number" and any other
     * stored fields.
     */
    List<Map<String, Object>> items;

    LinearLayout navigationLayout;
    TextView navigationTitleView;
    ImageButton backButton;

    TextView headerTitleView;
    Button addEventButton, addPlaceButton, saveButton;

    ProgressBar saveProgress;

    RecyclerView recyclerView;
    /**
     * 1 after a drag, reset to 0 whenever a snapshot is applied; the back button reads it. Only
     * onMove here sets it to 1, so rows added with the buttons do not count as a change.
     */
    int orderChanged = 0;

    /**
     * Read from preferences with "" as default and appended to "event" to name the parent document
     * of the timeline collection.
     */
    String eventNumber;
    /**
     * 1 while snapshot events should be applied, 0 while a save is running. loadTimeline sets it
     * to 1, the save click sets it to 0, and the listener checks it on every event.
     */
    int loadToken;
    /**
     * Registration of the current snapshot listener; replaced by each loadTimeline call and
     * removed in onDestroy.
     */
    ListenerRegistration timelineListener;

    /**
     * Finds, styles and localizes the header, navigation and button views and attaches their click
     * listeners. It must run after setContentView so findViewById finds the views; the listeners
     * use items, itemIds and recyclerView, which onCreate sets right after this call and before
     * any tap can be handled.
     */
    public void initViews() {

        navigationLayout = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A drag that has not been saved and reloaded leads to the exit dialog; otherwise
                // the screen closes at once.
                if (orderChanged == 1) {
                    uiHelper.showExitDialog(TimelineEdit.this);
                } else {
                    finish();
                }
            }
        });
        headerTitleView = findViewById(R.id.headerTitle);
        addEventButton = findViewById(R.id.addEventButton);
        addPlaceButton = findViewById(R.id.addPlaceButton);
        saveButton = findViewById(R.id.saveButton);

        saveProgress = findViewById(R.id.savePB);

        // Both add buttons get the outline style with all three values zero; the save button's
        // three values are the same ones passed to showLoadingButton and resetLoadingButton for it
        // below.
        uiHelper.styleOutlineButton(
                addEventButton,
                0,
                0,
                0);
        uiHelper.styleOutlineButton(
                addPlaceButton,
                0,
                0,
                0);
        uiHelper.styleOutlineButton(
                saveButton,
                76,
                218,
                100);
        // Fonts are chosen by weight name: the header regular, the title demi and every button
        // bold.
        uiHelper.applyFont(headerTitleView, "regular", getBaseContext());
        uiHelper.applyFont(navigationTitleView, "demi", getBaseContext());
        uiHelper.applyFont(addEventButton, "bold", getBaseContext());
        uiHelper.applyFont(addPlaceButton, "bold", getBaseContext());
        uiHelper.applyFont(saveButton, "bold", getBaseContext());

        // Each localize call passes the same text in six languages, always in the order Spanish,
        // English, Portuguese, French, German, Russian, followed by the context; every toast call
        // in this class uses that order as well.
        headerTitleView.setText(uiHelper.localize(
                "Añade lugares y eventos de tu día. Para cada evento puedes indicar la hora y la descripción. En cuanto los lugares te recomendamos usar los mismos que en la sección Navegación (si está incluido en su perfil) para orientar bien a tus invitados. Los eventos se pueden cambiar de sitio deslizándolos.",
                "Add places and events of your day. You can specify time and description for each event. As for locations, we recommend using the same location names as in the Navigation section (if it is included in your profile) in order to make it easier for guests to navigate. Events can be rearranged by dragging and dropping.",
                "Adicione os locais e eventos ao seu dia. Para cada evento, você pode especificar a hora e a descrição. Quanto aos locais, recomendamos usar os mesmos nomes dos locais da seção Navegação (se ela estiver incluída no seu perfil) para facilitar a navegação para os convidados. Os eventos podem ser alterados ao arrastá-los.",
                "Ajoutez les lieux de tenue et les événements de votre journée. Vous pouvez spécifier l'heure et la description de chaque événement. Nous vous recommandons d'utiliser les mêmes noms de lieux de tenue que vous avez utilisés dans la section Navigation (si elle est incluse dans votre profil) afin de ne pas désorienter les invités. Vous pouvez échanger les événements en les faisant glisser.",
                "Füge Orte und Event-Einheiten hinzu. Für jede Event-Einheit kannst du Zeit und Beschreibung angeben. Was die Orte betrifft, empfehlen wir die gleichen Ortsnamen zu benutzen, wie in der Navigation (wenn dieser Abschnitt in deinem Profil verfügbar ist), damit sich die Gäste besser orientieren können. Event-Einheiten kann man verschieben, indem man sie zieht.",
                "Добавьте места и мероприятия вашего дня. Для каждого мероприятия вы можете указать время и описание. Что касается мест, то мы рекомендуем использовать те же названия мест, что и в разделе Навигация (если он включен в ваш профиль), чтобы гостям было проще ориентироваться. Вы можете поменять мероприятия местами, перетаскивая их.",
                getBaseContext()));
        addEventButton.setText(uiHelper.localize(
                "+EVENTO",
                "+EVENT", "+EVENTO",
                "+ÉVÉNEMENT",
                "+EINHEITEN",
                "+МЕРОПРИЯТИЕ",
                getBaseContext()));
        addPlaceButton.setText(uiHelper.localize(
                "+LUGAR",
                "+PLACE",
                "+LOCAL",
                "+LIEU",
                "+ORT",
                "+МЕСТО",
                getBaseContext()));
        saveButton.setText(uiHelper.localize(
                "GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ",
                getBaseContext()));

        // Appends a blank event row. Its "" id means saveEvent adds a new document only if time or
        // description has been filled in, and skips it otherwise.
        addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, Object> addedItem = new HashMap<>();
                addedItem.put("type", "event");
                addedItem.put("time", "");
                addedItem.put("description", "");
                items.add(addedItem);
                // Keeps itemIds the same length as items, so index i still matches in the save
                // loop.
                itemIds.add("");

                // The adapter is still null when no snapshot has been applied yet, so the first
                // added row creates it; exceptions from setAdapter are printed and not rethrown.
                if (adapter == null) {
                    adapter = new TimelineAdapter(TimelineEdit.this, items);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Later taps pass the same list through updateItems.
                    adapter.updateItems(items);
                }
            }
        });

        // Appends a blank place row with an empty title; savePlace adds it as a document only once
        // the title is non-empty.
        addPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, Object> addedItem = new HashMap<>();
                addedItem.put("type", "place");
                addedItem.put("title", "");
                items.add(addedItem);
                itemIds.add("");

                if (adapter == null) {
                    adapter = new TimelineAdapter(TimelineEdit.this, items);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adapter.updateItems(items);
                }
            }
        });

        // Writes every row in its current order, with index i stored as the row's "number".
        // Example: rows [place, event, event] are saved with numbers 0, 1 and 2, and only index 2
        // gets isLast 1. Text is read from the maps in items, so edits reach Firestore only if
        // they are stored in those maps.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHelper.showLoadingButton(saveButton, saveProgress,76,218,100);
                // Pause the snapshot listener before the first write so the loop below runs over a
                // stable list. The last item's callback re-arms it through loadTimeline.
                loadToken = 0;
                // Rows whose "type" is neither "place" nor "event" are passed over without any
                // write.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).get("type").equals("place")) {
                        int isLast;
                        // isLast is 1 only for index items.size() - 1; that row's callback alone
                        // ends the save, while writes for earlier rows complete on their own.
                        if (i == items.size() - 1) {
                            isLast = 1;
                        } else {
                            isLast = 0;
                        }
                        AppLog.log(logTag,"uploadPlace text:" + items.get(i).get("title").toString() + " i " + i + " id " + itemIds.get(i) + " last " + isLast);
                        // The title is read with toString on the map value; the row's id decides
                        // between update, delete and add.
                        savePlace(items.get(i).get("title").toString(), i, itemIds.get(i), isLast);
                    } else if (items.get(i).get("type").equals("event")) {
                        int isLast;
                        if (i == items.size() - 1) {
                            isLast = 1;
                        } else {
                            isLast = 0;
                        }
                        AppLog.log(logTag,"uploadEvent text:" + items.get(i).get("description").toString() + " time: " + items.get(i).get("time").toString() + " i " + i + " id " + itemIds.get(i) + " last " + isLast);
                        // Description and time are read the same way; an event is kept if either
                        // of them is non-empty.
                        saveEvent(items.get(i).get("description").toString(), items.get(i).get("time").toString(), i, itemIds.get(i), isLast);
                    }
                }

                // The "appAction" counter goes up by one per tap, right after the writes are
                // started and before any of them finishes, whatever their outcome.
                uiHelper.saveIntPreference("appAction", uiHelper.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and findViewById run.
        setContentView(R.layout.timeline_edit);

        initViews();

        // eventNumber must be read before loadTimeline, because it names the document the query
        // reads.
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber","");

        firestore = FirebaseFirestore.getInstance();

        uiHelper.styleNavigationBar(navigationLayout, navigationTitleView, backButton, null, null, "Edit",
                getBaseContext());

        AppLog.log(logTag, "Timeline onCreate");
        // Fixed size is off because rows are added and removed; the vertical scrollbar is hidden.
        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        // Empty lists exist before the first snapshot arrives, so the add buttons have lists to
        // append to; an applied snapshot later replaces both lists.
        items = new ArrayList<>();
        itemIds = new ArrayList<>();

        // Registers the listener; the first snapshot arrives asynchronously and fills the list.
        loadTimeline();

        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The constructor's directions (no drag, swipe up/down) are used only by SimpleCallback's
        // default getMovementFlags, which is overridden below, so the effective setting is drag
        // up/down and no swipe.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
                    @Override
                    public boolean isLongPressDragEnabled() {
                        return true;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        Collections.swap(items, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        Collections.swap(itemIds, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                        // Marks the order as changed so the back button asks before leaving.
                        orderChanged = 1;
                        AppLog.log(logTag, " " + items);

                        // Returning true tells ItemTouchHelper the move was accepted.
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                    }

                    // Vertical dragging only, no swiping
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        return makeMovementFlags(3, 0);
                    }

                };
        // Attaching the helper is what makes rows draggable.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Applies the helper's full-screen system UI settings to the window.
        uiHelper.setFullscreenSystemUi(getWindow());
    }

    /**
     * Re-arms loadToken and registers a new snapshot listener; it is called from onCreate and from
     * the save callbacks. Results are ordered by "number", so rows come back in the order they
     * were saved; Firestore's orderBy leaves out documents that lack a "number" field.
     */
    public void loadTimeline() {

        loadToken = 1;
        Query timeline = firestore
                .collection("events")
                .document("event" + eventNumber)
                .collection("timeline")
                .orderBy("number");

        // Each call to loadTimeline replaces the previous listener on this query, so only one is
        // registered at a time. Its body is guarded by loadToken.
        if (timelineListener != null) {
            // Removing the old registration stops its callbacks before the new one is added.
            timelineListener.remove();
        }
        // The listener gets one event with the current results, then another after each change,
        // until it is removed.
        timelineListener = timeline.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(final QuerySnapshot snapshots, final FirebaseFirestoreException e) {
                // Events that arrive while loadToken is 0 are dropped, not queued; the next
                // loadTimeline registers a new listener whose first event carries the full current
                // state.
                if (loadToken == 1) {
                    // Fresh lists are created on every applied snapshot without an error. The adapter keeps
                    // whatever list it was last handed, so it is updated below with the new one.
                    if (e != null) {

                        // On error snapshots is null; the lists, the adapter and orderChanged stay
                        // as they were.
                        AppLog.logError(logTag, "Listen failed.", e);

                    } else {
                        // Replacing the lists drops rows that were added with the buttons but not
                        // saved, along with any order from a drag that was not saved.
                        items = new ArrayList<>();
                        itemIds = new ArrayList<>();

                        // Documents come in query order, and each one's data and id go to the same
                        // index.
                        for (QueryDocumentSnapshot doc : snapshots) {
                            items.add(doc.getData());
                            itemIds.add(doc.getId());
                        }

                        // An empty collection is shown as one blank place and one blank event with
                        // "" ids. Nothing is stored for them until they are filled in and saved.
                        if (items.size() == 0) {
                            Map<String, Object> placeItem = new HashMap<>();
                            placeItem.put("type", "place");
                            placeItem.put("title", "");

                            Map<String, Object> eventItem = new HashMap<>();
                            eventItem.put("type", "event");
                            eventItem.put("time", "");
                            eventItem.put("description", "");

                            items.add(placeItem);
                            items.add(eventItem);
                            itemIds.add("");
                            itemIds.add("");
                        }

                        // Creates the adapter if neither a snapshot nor an add tap has done so
                        // yet.
                        if (adapter == null) {
                            adapter = new TimelineAdapter(TimelineEdit.this, items);
                            try {
                                recyclerView.setAdapter(adapter);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Snapshots use reloadItems, while the add buttons use updateItems.
                            adapter.reloadItems(items);
                        }

                        // The shown order now matches the stored order, so leaving needs no
                        // prompt.
                        orderChanged = 0;
                    }

                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops snapshot events from reaching this activity after it is
        // destroyed.
        if (timelineListener != null) {
            timelineListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Applies one event row to Firestore in one of four ways: an id with text updates the
     * document, an id with no text deletes it, no id with text adds a document, and no id with no
     * text writes nothing. number is the row's list index, so skipped or deleted rows leave gaps:
     * if row 1 of three is blank and new, the others are stored as 0 and 2, which still sort
     * correctly.
     */
    public void saveEvent(String description, String time, final int number, String eventId, final int isLast) {
        if (eventId.length() > 0) {
            // Either field alone keeps the row; for example, a time with an empty description is
            // still written.
            if (description.length() > 0 || time.length() > 0) {
                // Only description, time and number are written, and the stored "type" is left as
                // is. A Firestore update fails if the document no longer exists, which goes to the
                // failure listener.
                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline").document(eventId)
                        .update("description", description, "time", time, "number", number)
                        .addOnSuccessListener( new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Only the last row's success ends the save: the button is reset,
                                // the listener is re-armed and the success toast is shown.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    // The new listener's first snapshot rebuilds items and itemIds
                                    // from the stored documents, so blank rows that were never
                                    // written and deleted rows disappear.
                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failure on any row resets the button and shows the error
                                // toast, but only the last row reloads; after a failure on an
                                // earlier row, the listener stays paused until the last row's
                                // callback runs.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error updating document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });

            } else {
                // Clearing both time and description deletes the stored event.
                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline").document(eventId).delete()
                        .addOnSuccessListener( new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // The same end-of-save steps as after an update, run only by the
                                // last row.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Same failure handling as for an update: reset and error toast
                                // for any row, reload only for the last.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error updating document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });
            }
        } else {
            if (description.length() > 0 || time.length() > 0) {
                // Builds the full document for a new row, including "type", because the update
                // branch never writes it.
                Map<String, Object> event = new HashMap<>();
                event.put("description", description);
                event.put("time", time);
                // Stores the list index so that the "number" ordering in loadTimeline returns the
                // row at this position.
                event.put("number", number);
                event.put("type", "event");
// Add a new document with a generated ID

                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline")
                        .add(event)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                // The generated DocumentReference is not kept; the reload below
                                // brings the new id into itemIds.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());

                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Same failure handling as the other branches, with an "adding"
                                // message in the log.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error adding document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });
            } else {
                // With nothing to write, the last row finishes at once, still inside the save
                // loop, so the listener is re-armed while earlier rows' writes may still be
                // pending.
                if (isLast == 1) {
                    uiHelper.resetLoadingButton(
                            saveButton,
                            saveProgress,
                            76, 218, 100);

                    loadTimeline();

                    uiHelper.showSuccessToast(
                            "Has actualizado el horario",
                            "You have updated the timeline",
                            "Você atualizou a programação",
                            "Vous avez actualisé l'horaire",
                            "Du hast das Programm aktualisiert",
                            "Вы обновили расписание",
                            getBaseContext());
                }
            }
        }
    }

    /**
     * Applies one place row in the same four ways as saveEvent, but decides on the title alone: an
     * id with a title updates it, an id with an empty title deletes it, no id with a title adds a
     * document, and no id with an empty title writes nothing. number is the list index, and isLast
     * decides who ends the save.
     */
    public void savePlace(String title, final int number, String placeId, final int isLast) {
        if (placeId.length() > 0) {
            if (title.length() > 0) {
                // Logs the index about to be stored, for checking the saved order.
                AppLog.log(logTag, "number: " + number);
                // Only title and number are written; the stored "type" stays as it was.
                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline").document(placeId)
                        .update("title", title, "number", number)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Last row only: reset the button, re-arm the listener through
                                // loadTimeline, then show the success toast.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failure on any row resets the button and shows the error
                                // toast; only the last row calls loadTimeline.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error updating document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });
            } else {
                // An empty title on a stored place deletes its document.
                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline").document(placeId).delete()
                        .addOnSuccessListener( new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Same end-of-save steps as after an update, for the last row
                                // only.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Delete failures are handled like update failures.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error updating document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });
            }
        } else {
            if (title.length() > 0) {
                // New places get "type" so a reload can tell them apart from events.
                Map<String, Object> place = new HashMap<>();
                place.put("title", title);
                // The row's list index becomes its "number", which sets its position when the
                // timeline is read back.
                place.put("number", number);
                place.put("type", "place");
// Add a new document with a generated ID

                firestore
                        .collection("events")
                        .document("event" + eventNumber)
                        .collection("timeline")
                        .add(place)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                // The new document's id is not used here; the reload brings it
                                // into itemIds.
                                if (isLast == 1) {
                                    uiHelper.resetLoadingButton(
                                            saveButton,
                                            saveProgress,
                                            76, 218, 100);

                                    loadTimeline();

                                    uiHelper.showSuccessToast(
                                            "Has actualizado el horario",
                                            "You have updated the timeline",
                                            "Você atualizou a programação",
                                            "Vous avez actualisé l'horaire",
                                            "Du hast das Programm aktualisiert",
                                            "Вы обновили расписание",
                                            getBaseContext());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Add failures reset the button and show the error toast; only the
                                // last row reloads.
                                uiHelper.resetLoadingButton(
                                        saveButton,
                                        saveProgress,
                                        76, 218, 100);
                                uiHelper.showErrorToast(
                                        "Error al actualizar el horario",
                                        "Timeline updating error",
                                        "Erro ao atualizar a programação",
                                        "Erreur d'actualisation de l'horaire",
                                        "Bei der Aktualisierung des Programms ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении расписания",
                                        getBaseContext());
                                AppLog.logError(logTag, "Error adding document", e);
                                if (isLast == 1) {
                                    loadTimeline();
                                }
                            }
                        });
            } else {
                // A blank new place writes nothing; as the last row it ends the save right away,
                // inside the save loop.
                if (isLast == 1) {
                    uiHelper.resetLoadingButton(
                            saveButton,
                            saveProgress,
                            76, 218, 100);

                    loadTimeline();

                    uiHelper.showSuccessToast(
                            "Has actualizado el horario",
                            "You have updated the timeline",
                            "Você atualizou a programação",
                            "Vous avez actualisé l'horaire",
                            "Du hast das Programm aktualisiert",
                            "Вы обновили расписание",
                            getBaseContext());
                }
            }
        }
    }
}
