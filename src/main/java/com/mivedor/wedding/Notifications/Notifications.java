/*
 * Shows an event's notifications and contacts, which are read live from Firestore under
 * events/event<eventNumber>, and lets one kind of user send new notifications. onCreate loads the
 * "profile" preferences first, because initViews reads userId from them to decide whether the
 * compose header is shown. It then attaches two snapshot listeners. The notifications listener
 * rebuilds the list adapter on every change, newest date first. The contacts listener refills
 * contactItems, sets the heading text, and shows or hides the footer through updateFooter. The
 * contact button reads contactItems to build an action sheet of phone and mail entries. onDestroy
 * detaches both listeners.
 */
package com.mivedor.wedding.Notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Notifications extends AppCompatActivity {

    String tag = "Notifications";
    //VARIABLES
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    ImageButton editButton;
    ImageView backgroundImage, emptyImageView;
    TextView emptyTextView, contactsTextView;
    LinearLayout header, footer;
    EditText notificationEditText;
    Button sendButton, contactButton;
    ProgressBar sendProgress;


    WeddingViewHelper uiHelper = new WeddingViewHelper();

    /**
     * Read from preferences with a default of 1 when the key is missing; only the value 2 reveals
     * the compose header.
     */
    int userId;

    //FIREBASE
    FirebaseFirestore firestore;
    ListView listView;
    /**
     * Rebuilt from scratch on every notifications snapshot. It stays index-aligned with
     * notificationDates, which holds the document IDs in the same order.
     */
    List<Map<String, Object>> notificationItems;
    List<String> notificationDates;
    NotificationsAdapter adapter;
    String eventNumber;

    /**
     * Replaced wholesale on each contacts snapshot and never holds "title" documents. contactDates
     * keeps the matching document IDs at the same indexes.
     */
    List<Map<String, Object>> contactItems;
    List<String> contactDates;

    SharedPreferences prefs;

    /**
     * Kept so that onDestroy can stop both snapshot streams.
     */
    ListenerRegistration notificationsListener, contactsListener;

    final ArrayList<Target> pendingTargets = new ArrayList<>();


    /**
     * prefs must already be set when this runs, because it reads userId before Firestore or the
     * listeners exist.
     */
    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        editButton = findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editIntent = new Intent(Notifications.this, NotificationsEdit.class);
                startActivity(editIntent);
            }
        });


        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        emptyImageView = findViewById(R.id.emptyImageView);
        emptyTextView = findViewById(R.id.emptyTextView);
        notificationEditText = findViewById(R.id.notificationEditText);
        sendButton = findViewById(R.id.sendButton);
        sendProgress = findViewById(R.id.sendPB);
        contactsTextView = findViewById(R.id.contactsTextView);
        contactButton = findViewById(R.id.contactButton);
        header = findViewById(R.id.header);
        // The header starts hidden and is shown only for userId 2, so every other user sees the
        // list without the send controls.
        header.setVisibility(View.GONE);
        userId = prefs.getInt("userId", 1);
        if (userId == 2)
            header.setVisibility(View.VISIBLE);
        footer = findViewById(R.id.footer);
        // The footer stays hidden until a contacts snapshot arrives and updateFooter finds at
        // least one contact.
        footer.setVisibility(View.GONE);

        //TEXT
        notificationEditText.setHint(uiHelper.localize("Texto de notificación", "Notification text", "Texto de notificação", "Texte de la notification", "Text der Mitteilung", "Текст уведомления", getBaseContext()));
        sendButton.setText(uiHelper.localize("ENVIAR", "SEND", "ENVIAR", "ENVOYER", "SENDEN", "ОТПРАВИТЬ", getBaseContext()));
        contactButton.setText(uiHelper.localize("CONTACTAR", "CONTACT", "CONTATAR", "CONTACTER", "KONTAKTIEREN", "СВЯЗАТЬСЯ", getBaseContext()));

        //STYLES
        uiHelper.styleRoundedEditText(notificationEditText, 15);
        uiHelper.styleWhiteButton(sendButton);
        uiHelper.styleTranslucentButton(contactButton, getBaseContext());
        uiHelper.applyTextColor(contactButton, getBaseContext());

        uiHelper.applyFont(notificationEditText, "regular", getBaseContext());
        uiHelper.applyFont(sendButton, "bold", getBaseContext());
        uiHelper.applyFont(contactsTextView, "regular", getBaseContext());
        uiHelper.applyFont(contactButton, "bold", getBaseContext());

        uiHelper.applyTextColor(contactsTextView, getBaseContext());


        notificationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The empty-state image and text are hidden as soon as typing starts, so they
                // don't overlap the keyboard and input area.
                uiHelper.hideViews(emptyImageView, emptyTextView, null);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // With empty text, an alert toast is shown and nothing is written. Otherwise the button
        // switches to its loading state and the keyboard is hidden before the new document is
        // added.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notificationEditText.getText().length() > 0) {
                    uiHelper.showLoadingButton(sendButton, sendProgress, 76, 218, 100);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(notificationEditText.getWindowToken(),0);

                    Map<String, Object> notification = new HashMap<>();
                    // Captured as final so the success callback can send the same text even after
                    // the field has been cleared.
                    final String notificationText = notificationEditText.getText().toString();
                    notification.put("notification", notificationText);
                    // The server sets the timestamp, and that is the field the notifications
                    // listener sorts by, so a new entry shows up at the top once the server stores
                    // it.
                    notification.put("date", FieldValue.serverTimestamp());


// Add a new document with a generated ID
                    firestore.collection("events").document("event" + eventNumber).collection("notifications")
                        .add(notification)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            // On success the button is restored, a toast is shown, the push is
                            // sent, and the input is cleared last.
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                uiHelper.resetLoadingButton(sendButton, sendProgress, 76, 218, 100);
                                uiHelper.showSuccessToast("Has enviado la notificación", "You have sent the notification", "Você enviou a notificação", "Vous avez envoyé la notification", "Du hast die Mitteilung abgesandt", "Вы отправили уведомление", getBaseContext());
                                // The push carries the same text that was stored.
                                uiHelper.sendPushNotification(notificationText, "event", Notifications.this);
                                notificationEditText.setText("");

                            }

                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // On failure only the button is restored and an error is shown;
                                // the typed text stays in the field so the user can retry.
                                uiHelper.resetLoadingButton(sendButton, sendProgress, 76, 218, 100);
                                uiHelper.showErrorToast("Error al enviar la notificación", "Notification sending error", "Erro ao enviar a notificação", "Erreur d'envoi de la notification", "Beim Absenden der Mitteilung ist ein Fehler aufgetreten", "Ошибка при отправке уведомления", getBaseContext());
                                AppLog.error(tag, "Error adding document", e);
                            }
                        });
                }
                else {
                    uiHelper.showAlertToast("Introduce el texto para enviar la notificación", "Enter a notification text to send it", "Digite o texto para enviar a notificação", "Entrez le texte pour envoyer la notification", "Gib den Text ein, um die Mitteilung abzusenden", "Введите текст, чтобы отправить уведомление", Notifications.this);
                }
            }
        });

        // Only "phone" and "mail" contacts are listed. A non-empty person is put in front, so
        // {person "Host", text "555"} shows as "Host - 555". shownContacts keeps the same order as
        // the labels, so the index of the tapped item leads back to its contact. The size check
        // runs before filtering, so the sheet can open with no items if every contact has another
        // type.
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactItems.size() >= 1) {
                    ArrayList<String> contactItemsText =new ArrayList<String> ();
                    final ArrayList<Map<String, Object>> shownContacts = new ArrayList<>();
                    for (int i = 0; i < contactItems.size(); i++){
                        if (contactItems.get(i).get("type").toString().equals("phone") || contactItems.get(i).get("type").toString().equals("mail")) {
                            String text = contactItems.get(i).get("text").toString();
                            if (contactItems.get(i).get("person").toString().length() > 0)
                                text = contactItems.get(i).get("person").toString() + " - " + text;
                            contactItemsText.add(text);
                            shownContacts.add(contactItems.get(i));
                        }
                    }
                    new ui.dialog.actionsheet.view.widget.list.ActionSheet(Notifications.this, contactItemsText)
                        .setTitle(uiHelper.localize("Contactar", "Contact", "Contatar", "Contacter", "Kontaktieren", "Связаться", Notifications.this))
                        .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", Notifications.this))
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(String s, int i) {
                                // Phone entries open the dialer with a tel: URI already filled in;
                                // they don't place the call. A failure to start the dialer is
                                // logged and shown as an error toast.
                                if (shownContacts.get(i).get("type").toString().equals("phone")) {
                                    try {
                                        Intent intentCall = new Intent(Intent.ACTION_DIAL);
                                        intentCall.setData(Uri.parse("tel:" + shownContacts.get(i).get("text").toString()));
                                        startActivity(intentCall);
                                    }
                                    catch (Exception e)
                                    {
                                        AppLog.debug("phone exception", " " + e);
                                        uiHelper.showErrorToast("", "", "", "", "", "", Notifications.this);
                                    }
                                }
                                else if (shownContacts.get(i).get("type").toString().equals("mail")) {
                                    try {
                                        // Mail entries pass the address as the one-element
                                        // EXTRA_EMAIL array with type text/plain, and go through a
                                        // chooser so the user picks the mail app.
                                        Intent intentMail = new Intent(Intent.ACTION_SEND);
                                        intentMail.putExtra(Intent.EXTRA_EMAIL, new String[] {
                                            shownContacts.get(i).get("text").toString()
                                        });
                                        intentMail.setType("text/plain");
                                        startActivity(Intent.createChooser(intentMail, ""));
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        uiHelper.showErrorToast("", "", "", "", "", "", Notifications.this);

                                    }
                                }
                            }
                        });
                }
                else {
                    uiHelper.showAlertToast("Los contactos aun no están disponibles", "Contacts are not available at the moment", "Contatos não estão disponíveis", "Les contacts ne sont pas encore affichés", "Noch keine Kontakte vorhanden", "Контакты пока не указаны", Notifications.this);
                }
                }
        });

    }

    /**
     * The footer is shown exactly when at least one phone or mail-type contact is held. It is
     * called after each successful contacts snapshot.
     */
    public void updateFooter() {
        if (contactItems.size() == 0)
            footer.setVisibility(View.GONE);
        else
            footer.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        // Preferences are loaded before initViews, which reads userId from them.
        prefs = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        initViews();
        firestore = FirebaseFirestore.getInstance();
        // eventNumber defaults to an empty string. Both listener paths below are built from it, so
        // it must be read before they are attached.
        eventNumber = prefs.getString("eventNumber", "");

        uiHelper.loadBackgroundImage(backgroundImage, pendingTargets, this);
        uiHelper.styleNavigationBar(navigation, navigationTitle, backButton, editButton, null, "Notifications", getBaseContext());
        uiHelper.setButtonVisibleForUser(editButton, Notifications.this);
        listView = findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);

        // Each snapshot replaces both lists and sets a new adapter instead of updating the old
        // one. On error the lists stay empty and the empty state is shown with 1; an empty result
        // shows it with 0.
        notificationsListener = firestore.collection("events").document("event" + eventNumber).collection("notifications")
            .orderBy("date", Query.Direction.DESCENDING)
            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                    notificationItems = new ArrayList<>();
                    notificationDates= new ArrayList<>();
                    if (error != null){
                        AppLog.error(tag, "Listen failed.", error);
                        uiHelper.showEmptyState(emptyImageView, emptyTextView, null, "Notifications", 1, "", getBaseContext());
                    }
                    else {
                        for (QueryDocumentSnapshot doc : value)
                        {
                            notificationItems.add(doc.getData());
                            notificationDates.add(doc.getId());
                        }

                        adapter = new NotificationsAdapter(Notifications.this, notificationItems, notificationDates);
                        try{
                            listView.setAdapter(adapter);

                        } catch (Exception e){
                            e.printStackTrace();

                        }

                        // Any item hides the empty-state views; an empty list brings them back, so
                        // the state follows the latest snapshot.
                        if (notificationItems.size() > 0) {
                            uiHelper.hideViews(emptyImageView, emptyTextView, null);
                        }

                        else {
                            uiHelper.showEmptyState(emptyImageView, emptyTextView, null, "Notifications", 0, "",  getBaseContext());
                        }

                    }
                }
            });




        // The contacts query has no ordering, so contacts appear in Firestore's default order. On
        // error the lists are reset to empty but updateFooter is not called, so the footer keeps
        // its previous visibility.
        contactsListener = firestore.collection("events").document("event" + eventNumber).collection("contacts")
            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                    contactItems = new ArrayList<>();
                    contactDates = new ArrayList<>();
                    if (error != null){
                        AppLog.error(tag, "Listen failed.", error);
                    }
                    else {
                        for (QueryDocumentSnapshot doc : value)
                        {
                            // a "title" entry holds the heading text, not a contact
                            if (doc.getData().get("type").toString().equals("title"))
                                contactsTextView.setText(doc.getData().get("text").toString());
                            else {
                                contactItems.add(doc.getData());
                                contactDates.add(doc.getId());
                            }}
                        // Runs after the loop so visibility reflects the full new list.
                        updateFooter();


                    }
                }
            });



        uiHelper.setFullscreenSystemUi(getWindow());


    }

    @Override
    protected void onDestroy() {
        // The null checks cover an activity destroyed before a registration was stored; removing
        // them stops callbacks into views that are gone.
        if (notificationsListener != null)
            notificationsListener.remove();
        if (contactsListener != null)
            contactsListener.remove();
        super.onDestroy();
    }
}
