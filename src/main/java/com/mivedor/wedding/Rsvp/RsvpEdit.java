/*
 * Lets the user edit an event's RSVP settings: the most extra people each guest may bring, and
 * whether RSVP notifications are on. The event number comes from the "profile" shared preferences.
 * A live listener on events/event<N>/guests/settings fills the two local fields and redraws the
 * screen. The buttons change only the local fields and set changed to 1. Save merges both fields
 * back into that document. Only after a successful write does it subscribe to or unsubscribe from
 * the "rsvp<N>" messaging topic and clear changed. The back button uses changed to decide between
 * closing and showing the exit dialog.
 */
package com.mivedor.wedding.Rsvp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.Map;

public class RsvpEdit extends AppCompatActivity {

    ImageButton backButton, plusButton, minusButton;
    LinearLayout navigation;
    TextView navigationTitle, guestsNumberTitle, guestsNumber, notificationsTitle, openListTitle;
    Button notificationsButton, openListButton, saveButton;
    String eventNumber;
    /**
     * Mirrors "rsvp-notifications". The toggle and snapshots change it, and save and the topic
     * subscription read it.
     */
    boolean notificationsEnabled;
    ProgressBar saveProgressBar;

    FirebaseFirestore firestore;
    ListenerRegistration settingsListener;
    String logTag = "RsvpEdit";
    WeddingViewHelper utils = new WeddingViewHelper();
    SharedPreferences preferences;
    // changed is 1 while there are unsaved edits
    int guestsCount = 0, changed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsvp_edit);

        bindViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        firestore = FirebaseFirestore.getInstance();

        // bindViews must have run first, since the navigation views passed here are found there.
        utils.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        final DocumentReference docRef = firestore.collection("events").document("event" + eventNumber)
                    .collection("guests").document("settings");
        // Runs at once with the current document and again on each later change. Each run
        // overwrites the local values and clears changed, so an edit in progress is replaced by
        // the stored values when the document changes.
        settingsListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    return;
                }

                // If the document does not exist, the fields keep their current values (false and
                // 0 on a fresh screen), and the UI is still refreshed below.
                if (snapshot != null && snapshot.exists()) {
                    AppLog.debug(logTag, "snapshot "+snapshot.getData());
                    try {
                        // getBoolean fails when the field holds another type. It also fails when
                        // the field is missing, because its null cannot be unboxed into the
                        // primitive field. Both cases fall through to the numeric read below.
                        notificationsEnabled = snapshot.getBoolean("rsvp-notifications");
                    } catch (Exception exception){
                        // the flag may be stored as a number instead of a boolean
                        Long notifications = snapshot.getLong("rsvp-notifications");
                        // Null or 0 means off, and any other number means on; for example, a
                        // stored 2 gives true.
                        if (notifications == null || notifications.intValue() == 0){
                            notificationsEnabled = false;
                        } else {
                            notificationsEnabled = true;
                        }
                    }
                    Long rsvpGuests = snapshot.getLong("rsvp-guests");
                    // A missing "rsvp-guests" leaves guestsCount unchanged. The stored value is
                    // not clamped, so something like 12 is shown as is.
                    if (rsvpGuests != null) {
                        guestsCount = rsvpGuests.intValue();
                    }
                }
                refreshNotificationsUi();
                changed = 0;
            }
        });

        utils.setFullscreenSystemUi(getWindow());
    }

    /**
     * Removing the registration stops snapshot callbacks from touching views after the activity is
     * gone.
     */
    @Override
    protected void onDestroy(){
        if (settingsListener != null) {
            settingsListener.remove();
        }
        super.onDestroy();
    }

    public void bindViews(){
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsaved toggles or count changes send the user to the exit dialog instead of
                // closing straight away.
                if (changed == 1){
                    utils.showExitDialog(RsvpEdit.this);
                } else {
                    finish();
                }
            }
        });
        guestsNumberTitle = findViewById(R.id.guestsNumberTitle);
        guestsNumber = findViewById(R.id.guestsNumber);
        minusButton = findViewById(R.id.minusButton);
        plusButton = findViewById(R.id.plusButton);
        notificationsButton = findViewById(R.id.notificationsButton);
        notificationsTitle = findViewById(R.id.notificationsTitle);
        saveButton = findViewById(R.id.saveButton);
        saveProgressBar = findViewById(R.id.savePB);
        openListButton = findViewById(R.id.openListButton);
        openListTitle = findViewById(R.id.openListTitle);

        // The save button's colour matches the green used for "notifications enabled".
        utils.styleOutlineButton(saveButton, 76, 218, 100);
        utils.styleOutlineButton(openListButton, 0, 122, 255);

        utils.applyFont(navigationTitle, "demi", getBaseContext());
        utils.applyFont(saveButton, "bold", getBaseContext());
        utils.applyFont(openListButton, "bold", getBaseContext());
        utils.applyFont(notificationsButton, "bold", getBaseContext());
        utils.applyFont(guestsNumberTitle, "regular", getBaseContext());
        utils.applyFont(guestsNumber, "demi", getBaseContext());
        utils.applyFont(notificationsTitle, "regular", getBaseContext());
        utils.applyFont(openListTitle, "regular", getBaseContext());

        guestsNumberTitle.setText(utils.localize(
                "Puedes permitir que tus invitados vayan acompañados al evento y deberán confirmar la asistencia de sus acompañantes. Señala el máximo número de personas que puede agregar un invitado tuyo.",
                "You can allow your guests to invite their guests and RSVP for them. Specify the maximum number of guests one guest can invite.",
                "Você pode permitir que seus convidados chamem seus amigos e se responsabilizem por eles. Especifique o número máximo de pessoas que podem ser chamados por um de seus convidados.",
                "Vous pouvez permettre à vos invités d'inscrire d'autres personnes et d'accepter en leur nom. Spécifiez le nombre maximum de personnes qu'un(e) de vos invité(e)s peut inscrire.",
                "Du kannst euren Gästen erlauben, ihre Gäste einzuladen und deren Teilnahme zu bestätigen. Gib die maximale Anzahl der Gäste an, die jeder eurer Gäste einladen kann.",
                "Вы можете разрешить вашим гостям приглашать их гостей и подтверждать или отказываться от участия за них. Укажите максимальное количество гостей, которых может пригласить один ваш гость.",
                        getBaseContext()));
        notificationsTitle.setText(utils.localize(
                "Señala si deseas recibir las notificaciones sobre las confirmaciones de tus invitados",
                "Specify if you would like to be notified of your guests' RSVP",
                "Indique se você gostaria de receber notificações de RSVP de seus convidados",
                "Indiquez si vous voudriez recevoir des notifications sur RSVP de vos invités",
                "Gib an, ob du Mitteilungen über u.A.w.g. eurer Gäste erhalten möchtest",
                "Укажите если бы вы хотели получать уведомления о RSVP ваших гостей",
                getBaseContext()));
        saveButton.setText(utils.localize(
                "GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ",
                getBaseContext()));

        openListTitle.setText(utils.localize(
                "Aquí puedes ver la lista de los invitados que han instalado la app y que han confirmado o han rechazado la asistencia",
                "Here you can view the list of guests who installed the app, confirmed or declined particiption",
                "Aqui você pode ver a lista de convidados que instalaram o aplicativo, confirmaram ou recusaram a participação do evento",
                "Ici vous pouvez regarder qui de vos invités a installé l'application, qui a accepté et qui a rejeté",
                "Hier kannst du sehen, wer von den Gästen die App installiert, wer die Teilnahme bestätigt und wer abgelehnt hat",
                "Здесь вы можете посмотреть, кто из гостей установил приложение, кто подтвердил участие и кто отказался",
                getBaseContext()));
        openListButton.setText(utils.localize(
                "LISTA",
                "GUEST LIST",
                "LISTA",
                "LISTE",
                "GÄSTELISTE",
                "ГОСТИ",
                getBaseContext()));

        openListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(RsvpEdit.this, Guestlist.class);
                startActivity(i);
            }
        });

        // Writes the current local values, not whatever the document holds now.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                utils.showLoadingButton(saveButton, saveProgressBar, 76, 218, 100);

                // Holds the settings fields only, despite the variable name.
                Map<String, Object> guest = new HashMap<>();
                guest.put("rsvp-notifications", notificationsEnabled);
                guest.put("rsvp-guests", guestsCount);

                // SetOptions.merge writes only these two keys and leaves the document's other
                // fields as they are. It also creates the document if it is missing.
                firestore.collection("events").document("event" + eventNumber)
                        .collection("guests").document("settings").set(guest, SetOptions.merge())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void avoid) {
                                utils.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                utils.showSuccessToast(
                                        "Has actualizado los ajustes",
                                        "You have updated the settings",
                                        "Você atualizou as configurações",
                                        "Vous avez actualisé les paramètres",
                                        "Du hast die Einstellungen aktualisiert",
                                        "Вы обновили настройки",
                                        getBaseContext());
                                // Subscribing only after the write succeeds keeps the topic state
                                // in step with the stored flag. After a failure, the topic is left
                                // as it was and changed stays 1.
                                updateNotificationSubscription();
                                changed = 0;
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                utils.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                utils.showErrorToast(
                                        "Error al actualizar los ajustes",
                                        "Settings updating error",
                                        "Erro ao atualizar as configurações",
                                        "Erreur d'actualisation des paramètres",
                                        "Bei der Aktualisierung der Einstellungen ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении настроек",
                                        getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });

                // Runs as soon as the write is sent, whether it later succeeds or fails. For
                // example, an "appAction" of 4 becomes 5 on each tap.
                utils.saveIntPreference("appAction", utils.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });

        // Flips only the local flag and the button look. Nothing is stored, and the topic is not
        // touched, until Save succeeds.
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!notificationsEnabled){
                    notificationsButton.setText(utils.localize(
                            "Notificaciones activadas",
                            "Notifications enabled",
                            "Notificações ativadas",
                            "Les notifications sont activées",
                            "Mitteilungen aktiviert",
                            "Уведомления включены",
                            getBaseContext()));
                    notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
                    notificationsEnabled = true;
                } else {
                    notificationsButton.setText(utils.localize(
                            "Notificaciones desactivadas",
                            "Notifications disabled",
                            "Notificações desativadas",
                            "Les notifications sont désactivées",
                            "Mitteilungen deaktiviert",
                            "Уведомления отключены",
                            getBaseContext()));
                    notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
                    notificationsEnabled = false;
                }
                changed = 1;
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the count at 0 or above: at 0 the tap does nothing, and changed stays as
                // it was.
                if (guestsCount > 0){
                    guestsCount -= 1;
                    guestsNumber.setText(String.valueOf(guestsCount));
                    changed = 1;
                }
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Caps the count at 9: at 9 the tap does nothing. A stored value above 9 can only
                // be lowered, through minus.
                if (guestsCount < 9){
                    guestsCount += 1;
                    guestsNumber.setText(String.valueOf(guestsCount));
                    changed = 1;
                }
            }
        });
    }

    /**
     * Draws the same text and colour as the toggle for the current flag, and also shows
     * guestsCount. The snapshot listener calls it so the screen matches the stored values.
     */
    public void refreshNotificationsUi(){
        if (notificationsEnabled) {
            notificationsButton.setText(utils.localize(
                    "Notificaciones activadas",
                    "Notifications enabled",
                    "Notificações ativadas",
                    "Les notifications sont activées",
                    "Mitteilungen aktiviert",
                    "Уведомления включены",
                    getBaseContext()));
            notificationsButton.setTextColor(Color.argb(255, 76, 218, 100));
        } else {
            notificationsButton.setText(utils.localize(
                    "Notificaciones desactivadas",
                    "Notifications disabled",
                    "Notificações desativadas",
                    "Les notifications sont désactivées",
                    "Mitteilungen deaktiviert",
                    "Уведомления отключены",
                    getBaseContext()));
            notificationsButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
        guestsNumber.setText(String.valueOf(guestsCount));
    }

    /**
     * Pick subscribe or unsubscribe for topic "rsvp" followed by the event number. A failure is
     * only logged, so the topic can fall out of step with the saved flag with no message to the
     * user.
     */
    public void updateNotificationSubscription(){
        if (notificationsEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("rsvp" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.warn(logTag, "not subscribed");
                    }
                }
            });
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("rsvp" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.warn(logTag, "still subscribed");
                    }
                }
            });
        }
    }
}
