/*
 * Edits the event's court rows in memory and writes them back as one batch of Firestore calls. A
 * snapshot listener on the court collection fills items and ids through showRows, and the add
 * buttons append blank rows. save turns each row into a write and counts them in pendingWrites;
 * once the last write answers, finishSave reports the result and reloads the collection. The back
 * button asks before leaving only while unsavedChanges is 1.
 */
package com.mivedor.wedding.Court;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Editor of the entourage: main and regular rows of two people each. items and ids are parallel
 * lists ("" = not stored yet); SAVE writes every row to events/event<n>/court with its position as
 * "number": a new row with text is added, a stored row is updated, or deleted once all its texts
 * are empty. Photos are uploaded per person through UploadPhotos (CourtEditAdapter).
 */
public class CourtEdit extends AppCompatActivity {

    String logTag = "CourtEdit";
    WeddingViewHelper helper = new WeddingViewHelper();

    /** Set to 1 by the adapter's watchers when the user types, and by the add buttons. */
    int unsavedChanges = 0;
    ArrayList<Target> photoCache = new ArrayList<>();

    List<Map<String, Object>> items = new ArrayList<>();
    /**
     * Index i of ids belongs to row i of items, so showRows and addRow always change both lists
     * together and hand both to the adapter.
     */
    List<String> ids = new ArrayList<>();
    CourtEditAdapter adapter;
    RecyclerView recyclerView;
    CollectionReference court;
    ListenerRegistration registration;
    /** Writes of the current save that have not answered yet. */
    int pendingWrites;
    /**
     * Set by any failed write of the current save and cleared when the next save starts;
     * finishSave reads it once all writes have answered.
     */
    boolean saveFailed;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    Button addMainButton, addRegularButton, saveButton;
    ProgressBar savePB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.court_edit);

        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        headerTitle = findViewById(R.id.headerTitle);
        addMainButton = findViewById(R.id.addMainButton);
        addRegularButton = findViewById(R.id.addRegularButton);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);
        recyclerView = findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        helper.styleOutlineButton(addMainButton, 0, 0, 0);
        helper.styleOutlineButton(addRegularButton, 0, 0, 0);
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(headerTitle, "regular", getBaseContext());
        helper.applyFont(addMainButton, "bold", getBaseContext());
        helper.applyFont(addRegularButton, "bold", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        headerTitle.setText(helper.localize(
                "Añade a las personas de vuestro séquito. Guarda antes de subir sus fotos.",
                "Add the people of your entourage. Save before uploading their photos.",
                "Adicione as pessoas do seu séquito. Salve antes de carregar as fotos.",
                "Ajoutez les personnes de votre entourage. Sauvegardez avant de télécharger leurs photos.",
                "Füge die Personen eurer Entourage hinzu. Speichere, bevor du ihre Fotos hochlädst.",
                "Добавьте людей вашего окружения. Сохраните перед загрузкой их фото.",
                getBaseContext()));
        addMainButton.setText(helper.localize("+PRINCIPAL", "+MAIN", "+PRINCIPAL", "+PRINCIPAL", "+HAUPT", "+ГЛАВНЫЕ", getBaseContext()));
        addRegularButton.setText(helper.localize("+FILA", "+ROW", "+LINHA", "+LIGNE", "+REIHE", "+РЯД", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After typing or added rows the helper's exit dialog is shown instead of closing;
                // right after showRows the button closes at once.
                if (unsavedChanges == 1) {
                    helper.showExitDialog(CourtEdit.this);
                } else {
                    finish();
                }
            }
        });
        addMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow("main");
            }
        });
        addRegularButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow("regular");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        adapter = new CourtEditAdapter(this, items, ids);
        recyclerView.setAdapter(adapter);

        String eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
        court = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("court");
        // Listens for the life of the screen; each accepted snapshot replaces the rows on screen,
        // including edits not yet saved.
        registration = court.orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                // Snapshots of this screen's own writes wait until the whole save has answered.
                if (e != null) {
                    AppLog.e(logTag, "Listen failed.", e);
                } else if (pendingWrites == 0) {
                    showRows(snapshot);
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // registration is always set in onCreate, so it is removed here without a null check.
        registration.remove();
        super.onDestroy();
    }

    /**
     * Rebuilds both lists in query order, so document k becomes row k with its id; unsavedChanges
     * returns to 0 because the screen now matches the stored data.
     */
    void showRows(QuerySnapshot snapshot) {
        items = new ArrayList<>();
        ids = new ArrayList<>();
        for (QueryDocumentSnapshot doc : snapshot) {
            items.add(doc.getData());
            ids.add(doc.getId());
        }
        adapter.setItems(items, ids);
        unsavedChanges = 0;
    }

    void addRow(String type) {
        // A new row carries its type ("main" or "regular" from the buttons), empty strings for all
        // six person fields and id "", so save skips it while its four texts stay empty.
        Map<String, Object> row = new HashMap<>();
        row.put("type", type);
        for (String key : new String[]{"title1", "name1", "photo1", "title2", "name2", "photo2"}) {
            row.put(key, "");
        }
        items.add(row);
        ids.add("");
        adapter.addItems(items, ids);
        // Set at once, so leaving asks first even before anything is typed into the new row.
        unsavedChanges = 1;
    }

    void save() {
        // The button stays in its loading state until finishSave resets it; saveFailed is cleared
        // so an earlier save's error is not reported again.
        helper.showLoadingButton(saveButton, savePB, 76, 218, 100);
        saveFailed = false;
        List<Task<?>> writes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            // The adapter stores the EditTexts' Editables: write their text.
            Map<String, Object> row = new HashMap<>();
            String text = "";
            // Every row needs non-null type, title1, name1, title2 and name2, or toString throws;
            // text joins only the four person texts, so a row counts as blank whatever its type.
            for (String key : new String[]{"type", "title1", "name1", "title2", "name2"}) {
                row.put(key, item.get(key).toString());
                text += key.equals("type") ? "" : item.get(key).toString();
            }
            // number is the row's index in items, so the saved order matches the screen; skipped
            // blank rows leave gaps, e.g. rows [stored "Ana", new blank, new "Luis"] are written
            // with numbers 0 and 2.
            row.put("number", i);
            if (ids.get(i).length() > 0) {
                // A stored row with text is merged, which keeps its stored photo1 and photo2
                // because row holds neither; a stored row whose four texts are all empty is
                // deleted.
                writes.add(text.length() > 0 ? court.document(ids.get(i)).set(row, SetOptions.merge()) : court.document(ids.get(i)).delete());
            } else if (text.length() > 0) {
                row.put("photo1", "");
                row.put("photo2", "");
                writes.add(court.add(row));
            }
        }
        // The count is set before any listener is attached, so each completion counts down from
        // the full number of writes; with no writes the save ends at once.
        pendingWrites = writes.size();
        if (pendingWrites == 0) {
            finishSave();
        }
        for (Task<?> write : writes) {
            // Listeners added without an executor run on the main thread, so pendingWrites and
            // saveFailed are only changed there; the write that brings the count to 0 calls
            // finishSave.
            write.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (!task.isSuccessful()) {
                        saveFailed = true;
                        AppLog.e(logTag, "Error saving document", task.getException());
                    }
                    pendingWrites--;
                    if (pendingWrites == 0) {
                        finishSave();
                    }
                }
            });
        }
        // appAction goes up by one on every save tap, whether or not any write succeeds.
        helper.saveIntPreference("appAction", helper.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
    }

    /** Ends the save once every write answered, and reloads the rows with their new ids. */
    void finishSave() {
        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
        // On failure the rows stay as edited and unsavedChanges keeps its value, so the edits
        // remain on screen.
        if (saveFailed) {
            helper.showErrorToast("Error al guardar el séquito", "Entourage saving error", "Erro ao salvar o séquito",
                    "Erreur de sauvegarde de l'entourage", "Beim Speichern der Entourage ist ein Fehler aufgetreten",
                    "Ошибка при сохранении окружения", getBaseContext());
            return;
        }
        helper.showSuccessToast("Has guardado el séquito", "You have saved the entourage", "Você salvou o séquito",
                "Vous avez sauvegardé l'entourage", "Du hast die Entourage gespeichert", "Вы сохранили окружение", getBaseContext());
        // Rows added with court.add still hold "" in ids; this one-time read replaces both lists,
        // so a later save updates those documents instead of adding them again.
        court.orderBy("number").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                showRows(snapshot);
            }
        });
    }
}
