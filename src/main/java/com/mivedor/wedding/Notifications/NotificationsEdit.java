/*
 * Keeps two parallel lists, contacts and contactIds, in step with the Firestore contacts
 * collection through a snapshot listener, and hands contacts to NotificationsEditAdapter for
 * display and editing. The listener reloads the lists and the heading field only while hasChanges
 * is 0, so edits in progress stay on screen. saveContacts copies the lists, adds the heading as a
 * last row, issues one write per row and waits for all of them. It then reports success, or sets
 * hasChanges back to 1 on the first failure. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.mivedor.wedding.Notifications;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits the event's contacts (events/event<n>/contacts) that the Notifications footer offers: phone
 * and mail rows (person and number or address) and the footer heading, stored as a "title" document.
 * Rows keep their document id in the parallel contactIds list ("" = not stored yet). SAVE adds new
 * rows, updates stored ones and deletes stored rows whose contact was emptied.
 */
public class NotificationsEdit extends AppCompatActivity {

    String tag = "NotificationsEdit";
    WeddingViewHelper uiHelper = new WeddingViewHelper();

    LinearLayout navigation;
    TextView navigationTitle, headerTitle;
    ImageButton backButton;
    EditText titleEditText;
    Button addPhoneButton, addMailButton, saveButton;
    ProgressBar saveProgress;
    RecyclerView recyclerView;

    FirebaseFirestore firestore;
    /**
     * Read from the "profile" preferences in onCreate; an empty value gives the document id
     * "event".
     */
    String eventNumber;
    List<Map<String, Object>> contacts = new ArrayList<>();
    /**
     * Same length and order as contacts: contactIds[i] is the document id of contacts[i], or ""
     * for a row added on this screen. Every add and reload changes both lists together.
     */
    List<String> contactIds = new ArrayList<>();
    /**
     * Id of the heading document, or "" when none is stored. In that case a save creates one if
     * the heading text is not empty.
     */
    String titleId = "";
    NotificationsEditAdapter adapter;
    /**
     * Kept so onDestroy can stop the snapshot callbacks.
     */
    ListenerRegistration contactsListener;

    /**
     * 1 when there are edits that have not been saved, otherwise 0. The adapter sets it on typing.
     */
    public int hasChanges = 0;

    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved edits the helper's exit dialog is shown instead of finishing at
                // once.
                if (hasChanges == 1) {
                    uiHelper.showExitDialog(NotificationsEdit.this);
                } else {
                    finish();
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);
        titleEditText = findViewById(R.id.titleEditText);
        addPhoneButton = findViewById(R.id.addPhoneButton);
        addMailButton = findViewById(R.id.addMailButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);

        uiHelper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        uiHelper.styleOutlineButton(addPhoneButton, 0, 0, 0);
        uiHelper.styleOutlineButton(addMailButton, 0, 0, 0);
        uiHelper.styleOutlineButton(saveButton, 76, 218, 100);
        uiHelper.applyFont(headerTitle, "regular", getBaseContext());
        uiHelper.applyFont(titleEditText, "demi", getBaseContext());
        uiHelper.applyFont(addPhoneButton, "bold", getBaseContext());
        uiHelper.applyFont(addMailButton, "bold", getBaseContext());
        uiHelper.applyFont(saveButton, "bold", getBaseContext());

        // Each localize call takes Spanish, English, Portuguese, French, German and Russian text,
        // in that order, and the helper picks one by context.
        headerTitle.setText(uiHelper.localize("Indica cómo pueden contactarte tus invitados", "Tell your guests how to contact you", "Indique como os convidados podem contatar você", "Indiquez comment les invités peuvent vous contacter", "Gib an, wie die Gäste dich kontaktieren können", "Укажите, как гости могут связаться с вами", getBaseContext()));
        titleEditText.setHint(uiHelper.localize("Título de los contactos", "Contacts title", "Título dos contatos", "Titre des contacts", "Titel der Kontakte", "Заголовок контактов", getBaseContext()));
        addPhoneButton.setText(uiHelper.localize("+TELÉFONO", "+PHONE", "+TELEFONE", "+TÉLÉPHONE", "+TELEFON", "+ТЕЛЕФОН", getBaseContext()));
        addMailButton.setText(uiHelper.localize("+EMAIL", "+E-MAIL", "+E-MAIL", "+E-MAIL", "+E-MAIL", "+EMAIL", getBaseContext()));
        saveButton.setText(uiHelper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));

        titleEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Text set while the field lacks focus does not mark the screen as changed. This
                // is what happens when the snapshot listener loads the heading.
                if (titleEditText.hasFocus()) {
                    hasChanges = 1;
                }
            }
        });
        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact("phone");
            }
        });
        addMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact("mail");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveContacts();
            }
        });
    }

    /** Appends an empty row of the given type; it is stored on the next save. */
    void addContact(String type) {
        Map<String, Object> contact = new HashMap<>();
        contact.put("type", type);
        contact.put("person", "");
        contact.put("text", "");
        contacts.add(contact);
        // Keeps the lists parallel. "" marks the row as new, so saveContacts adds it rather than
        // updating it.
        contactIds.add("");
        // Passes the same list object the activity edits, so the adapter and the activity share
        // the rows.
        adapter.insertNotifications(contacts);
        hasChanges = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_edit);
        initViews();

        eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();

        recyclerView = findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with this list object. Each reload builds a new list and passes it
        // through replaceNotifications.
        adapter = new NotificationsEditAdapter(this, contacts);
        recyclerView.setAdapter(adapter);

        // The listener fires once with the current documents and again on every change, including
        // changes caused by this screen's own saves.
        contactsListener = firestore.collection("events").document("event" + eventNumber).collection("contacts")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        if (error != null) {
                            AppLog.error(tag, "Listen failed.", error);
                            return;
                        }
                        // Edits in progress are not overwritten by the screen's own or remote writes.
                        if (hasChanges == 1) {
                            return;
                        }
                        // The lists and titleId are rebuilt from scratch, so remotely deleted rows
                        // disappear and a removed heading resets titleId to "".
                        contacts = new ArrayList<>();
                        contactIds = new ArrayList<>();
                        titleId = "";
                        for (QueryDocumentSnapshot doc : value) {
                            Map<String, Object> contact = doc.getData();
                            // A document whose type is "title" fills the heading field and is not
                            // a row. With several such documents, the last one in the snapshot
                            // wins.
                            if ("title".equals(String.valueOf(contact.get("type")))) {
                                titleId = doc.getId();
                                titleEditText.setText(String.valueOf(contact.get("text")));
                            } else {
                                // A missing person becomes "", so the adapter and the save both
                                // get a string.
                                if (contact.get("person") == null) {
                                    contact.put("person", "");
                                }
                                contacts.add(contact);
                                contactIds.add(doc.getId());
                            }
                        }
                        adapter.replaceNotifications(contacts);
                    }
                });

        uiHelper.setFullscreenSystemUi(getWindow());
        // The keyboard stays hidden when the screen opens, even though it holds text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from reaching this destroyed
        // activity.
        if (contactsListener != null) {
            contactsListener.remove();
        }
        super.onDestroy();
    }

    /**
     * Writes every row: stored rows are updated (or deleted when their contact is empty), new rows
     * with a contact are added; the heading goes to the "title" document the same way.
     */
    void saveContacts() {
        uiHelper.showLoadingButton(saveButton, saveProgress, 76, 218, 100);
        CollectionReference contactsRef = firestore.collection("events").document("event" + eventNumber).collection("contacts");
        List<Task<?>> writes = new ArrayList<>();
        // The snapshot listener refills the lists after the first write, so the rows are saved from copies.
        List<Map<String, Object>> rows = new ArrayList<>(contacts);
        List<String> ids = new ArrayList<>(contactIds);
        // The heading joins the copies as a last row, so the same add, update and delete rules
        // apply to it. For example, rows [phone with id a, mail with id ""] become three rows with
        // ids [a, "", titleId].
        rows.add(titleRow());
        ids.add(titleId);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            String text = String.valueOf(row.get("text")).trim();
            String id = ids.get(i);
            // A stored row whose text trims to empty, such as "  ", is deleted. An empty new row
            // is simply dropped and never written.
            if (text.length() == 0) {
                if (id.length() > 0) {
                    writes.add(contactsRef.document(id).delete());
                }
            } else if (id.length() > 0) {
                // update changes only these three fields. A missing document makes this write
                // fail.
                writes.add(contactsRef.document(id).update("type", row.get("type"), "person", String.valueOf(row.get("person")).trim(), "text", text));
            } else {
                Map<String, Object> contact = new HashMap<>();
                contact.put("type", row.get("type"));
                contact.put("person", String.valueOf(row.get("person")).trim());
                contact.put("text", text);
                // Firestore generates the id. The row receives it only when the snapshot listener
                // reloads the lists.
                writes.add(contactsRef.add(contact));
            }
        }
        // The lists are reloaded from the listener once everything is written.
        hasChanges = 0;
        // whenAllComplete finishes even when some writes fail, so each write's result is checked.
        // The first failure sets hasChanges back to 1, which stops reloads, shows the error and
        // skips the saved toast. Passing this ties the callback to the activity's lifecycle.
        Tasks.whenAllComplete(writes).addOnCompleteListener(this, task -> {
            uiHelper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
            for (Task<?> write : task.getResult()) {
                if (!write.isSuccessful()) {
                    hasChanges = 1;
                    AppLog.error(tag, "Error saving contact", write.getException());
                    uiHelper.showSaveError(getBaseContext());
                    return;
                }
            }
            uiHelper.showSavedToast(getBaseContext());
        });
    }

    /**
     * The heading as a row map, so saveContacts can treat it like any contact. Its text is read
     * untrimmed here and trimmed in the save loop.
     */
    Map<String, Object> titleRow() {
        Map<String, Object> title = new HashMap<>();
        title.put("type", "title");
        title.put("person", "");
        title.put("text", titleEditText.getText().toString());
        return title;
    }
}
