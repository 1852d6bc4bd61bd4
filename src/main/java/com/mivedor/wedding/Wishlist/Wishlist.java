/*
 * Shows a single wishlist gift, lets this device reserve it or cancel its own reservation, and
 * keeps the screen in step with the gift's Firestore document. onCreate loads the event number and
 * the locally saved list of own reservation ids, fills the gift fields from the intent extras and
 * draws them, then attaches a document listener that overwrites those fields and redraws on every
 * change. A reserve tap writes the toggled flag to the document; on success it updates the saved
 * id list and sets the "reservationsUpdated" preference that WishlistCollection checks in
 * onResume. onDestroy detaches the listener, and onResume closes the screen when the "giftDeleted"
 * preference is 1.
 */
package com.mivedor.wedding.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;

public class Wishlist extends AppCompatActivity {
    // ENTITIES

    FirebaseFirestore db;
    /**
     * Handle of the single-document snapshot listener, kept so onDestroy can detach it.
     */
    ListenerRegistration wishlistListener;

    WeddingViewHelper helper = new WeddingViewHelper();

    SharedPreferences prefs;

    // CONSTRAINS AND VARIABLES

    String logTag = "Wishlist";

    /**
     * Read from the "profile" preferences; it builds the "event"+eventNumber path used by both the
     * listener and the reservation update.
     */
    String eventNumber;
    /**
     * Ids of the gifts this device has reserved, loaded from the saved "reservations" list. The
     * reserve rule counts and checks against it, and refreshView uses it to tell an own
     * reservation from another guest's.
     */
    List<String> reservedIds;

    /**
     * Gift fields, first set from the intent extras and then replaced by each document snapshot.
     * refreshView draws from them, and the edit button passes them on.
     */
    String idString = "";
    String photo = "";
    String title = "";
    String description = "";
    String link = "";
    /**
     * 0 means free and 1 means reserved; refreshView hides the reserve controls for any other
     * value.
     */
    int reservation = 0;

    /* VIEWS */

    ImageButton backButton;
    ImageButton editButton;

    ImageView photoView;
    TextView titleView;

    RelativeLayout reserveLayout;
    Button reserveButton;
    TextView reserveTitle;

    RelativeLayout linkLayout;
    Button linkButton;

    TextView descriptionView;

    // FUNCTIONS

    public void bindViews() {
        // findViewById only resolves after setContentView, so onCreate must call bindViews after
        // setting the layout.
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editButton = (ImageButton) findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen receives the current values, including idString, which
                // identifies the document to edit.
                Intent intent = new Intent(Wishlist.this, WishlistEdit.class);

                intent.putExtra("title", title);
                intent.putExtra("description", description);
                intent.putExtra("link", link);
                intent.putExtra("reservation", reservation);
                intent.putExtra("photo", photo);
                intent.putExtra("idString", idString);

                startActivity(intent);
            }
        });

        photoView = (ImageView) findViewById(R.id.imageView);
        titleView = (TextView) findViewById(R.id.title);
        reserveLayout = (RelativeLayout) findViewById(R.id.reserveLayout);
        reserveButton = (Button) findViewById(R.id.reserveButton);
        reserveTitle = (TextView) findViewById(R.id.reserveTitle);
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reserving is allowed below two own reservations; an own reservation can always be cancelled
                if ((reservedIds.size() < 2 && !reservedIds.contains(idString)) || (reservedIds.size() < 3 && reservedIds.contains(idString))) {
                    // Example: with two saved ids that do not include this gift, the check fails
                    // and the alert shows. With two saved ids that include it, the check passes,
                    // so cancelling is still possible.
                    int newReservation = 0;
                    // Toggles the flag: 0 becomes 1, and any other value becomes 0.
                    if (reservation == 0) { newReservation = 1; }

                    // Updates only the "reservation" field. Local state changes only after the
                    // write succeeds, so a failed write leaves the saved list untouched.
                    db.collection("events").document("event"+eventNumber).collection("wishlist").document(idString)
                            .update("reservation", newReservation)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Membership decides the direction: an id already in the list
                                    // means this tap cancelled that reservation, so it is removed.
                                    // Otherwise the tap reserved the gift, and the id is added.
                                    if (reservedIds.contains(idString)) {
                                        reservedIds.remove(idString);
                                    } else {
                                        reservedIds.add(idString);
                                    }
                                    // Saves the list and raises the flag that makes
                                    // WishlistCollection re-split its gifts when it resumes.
                                    helper.saveStringList("reservations", reservedIds, getBaseContext());
                                    helper.saveIntPreference("reservationsUpdated", 1, getBaseContext());
                                    // The reservation field itself is not changed here; the
                                    // document listener sets it when the updated snapshot arrives.
                                    refreshView();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    helper.showErrorToast("Error al reservar el regalo",
                                            "Gift reservation error",
                                            "Erro ao reservar um presente",
                                            "Erreur de réservation du cadeau",
                                            "Beim Reservieren des Geschenks ist ein Fehler aufgetreten",
                                            "Ошибка при резервировании подарка",
                                            getBaseContext());
                                    AppLog.e(logTag, "Error updating document", e);
                                }
                            });
                } else {
                    // Reached when the limit rule fails, for example when this device already
                    // holds two other reservations.
                    helper.showAlertToast("Ya has reservado 2 regalos",
                            "You have already reserved 2 gifts",
                            "Você já reservou 2 presentes",
                            "Vous avez déjà réservé deux cadeaux",
                            "Du hast schon 2 Geschenke reserviert",
                            "Вы уже зарезервировали 2 подарка",
                            getBaseContext());
                }
            }
        });

        linkLayout = (RelativeLayout) findViewById(R.id.linkLayout);
        linkButton = (Button) findViewById(R.id.linkButton);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Wishlist.this, WebController.class);
                // The link field is handed to the web screen under the "url" key.
                intent.putExtra("url", link);
                startActivity(intent);
            }
        });

        descriptionView = (TextView) findViewById(R.id.description);

        helper.applyFont(titleView, "demi", getBaseContext());
        helper.applyFont(reserveButton, "bold", getBaseContext());
        helper.applyFont(reserveTitle, "regular", getBaseContext());
        helper.applyFont(linkButton, "bold", getBaseContext());
        helper.applyFont(descriptionView, "regular", getBaseContext());
    }

    /**
     * Redraws every view from the current fields. It is called after the intent extras are read,
     * on each document snapshot, and after a successful reservation toggle.
     */
    public void refreshView() {
        // TEXT

        titleView.setText(title);
        descriptionView.setText(description);

        // Re-enables the button first, because an earlier call may have disabled it for a gift
        // held by another guest.
        reserveButton.setEnabled(true);
        if (reservation == 0) {
            // Unreserved state: green outline and text, with the reserve prompt.
            helper.styleOutlineButton(reserveButton, 76, 218, 100);
            reserveButton.setTextColor(Color.argb(255, 76, 218, 100));
            reserveButton.setText(helper.localize("RESERVAR",
                                                "RESERVE",
                                                "RESERVAR",
                                                "RÉSERVER",
                                                "RESERVIEREN",
                                                "ЗАРЕЗЕРВИРОВАТЬ",
                                                getBaseContext()));
            reserveTitle.setText(helper.localize("Reserva el regalo si lo vas a regalar",
                                                "Reserve the gift if you plan to give it",
                                                "Reserve um presente se você quiser dá-lo",
                                                "Réservez le cadeau que vous allez offrir",
                                                "Reserviere das Geschenk, wenn du es schenken willst",
                                                "Зарезервируйте подарок, если собираетесь его подарить",
                                                getBaseContext()));
            reserveButton.setVisibility(View.VISIBLE);
            reserveTitle.setVisibility(View.VISIBLE);
        } else if (reservation == 1) {
            // Reserved state: red styling. The label then depends on whether this device holds the
            // reservation.
            helper.styleOutlineButton(reserveButton, 251, 0, 73);
            reserveButton.setTextColor(Color.argb(255, 251, 0, 73));
            // An own reservation keeps the button active so it can be cancelled.
            if (reservedIds.contains(idString)) {
                reserveButton.setText(helper.localize("CANCELAR",
                                                    "CANCEL",
                                                    "CANCELAR",
                                                    "ANNULER",
                                                    "STORNIEREN",
                                                    "ОТМЕНИТЬ",
                                                    getBaseContext()));
                reserveTitle.setText(helper.localize("Puedes cancelar tu reserva",
                                                    "You can cancel your reservation",
                                                    "Você pode cancelar sua reserva",
                                                    "Vous pouvez annuler votre réserve",
                                                    "Du kannst deine Reservierung stornieren",
                                                    "Вы можете отменить свой резерв",
                                                    getBaseContext()));
                reserveButton.setVisibility(View.VISIBLE);
            } else {
                // A gift reserved by another guest stays visible but cannot be tapped.
                reserveButton.setEnabled(false);
                reserveButton.setText(helper.localize("RESERVADO",
                                                    "RESERVED",
                                                    "RESERVADO",
                                                    "RÉSERVÉ",
                                                    "RESERVIERT",
                                                    "ЗАРЕЗЕРВИРОВАНО",
                                                    getBaseContext()));
                reserveTitle.setText(helper.localize("El regalo está reservado por otro invitado",
                                                    "The gift is reserved by other guest",
                                                    "Este presente foi reservado por outro convidado",
                                                    "Ce cadeau est réservé par un(e) autre invité(e)",
                                                    "Dieses Geschenk ist bereits von einem Gast reserviert",
                                                    "Этот подарок зарезервирован другим гостем",
                                                    getBaseContext()));
            }
            reserveButton.setVisibility(View.VISIBLE);
            reserveTitle.setVisibility(View.VISIBLE);
        } else {
            // Any reservation value other than 0 or 1 hides and disables the controls.
            reserveButton.setVisibility(View.INVISIBLE);
            reserveTitle.setVisibility(View.INVISIBLE);
            reserveButton.setEnabled(false);
        }

        // PHOTO

        helper.loadImageIntoView(photo, "emptygiftphoto", photoView,null, true, this);

        // The link row appears only for links longer than 4 characters. For example, an empty link
        // or a 4-character string such as "http" hides it.
        if (link.length() > 4) {
            linkLayout.setVisibility(View.VISIBLE);
            linkButton.setText(helper.localize("Link de compra",
                                            "Buy link",
                                            "Link para compra",
                                            "Site web du magasin",
                                            "Link zum Online-Shop",
                                            "Ссылка на магазин",
                                            getBaseContext()));
        } else {
            linkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.wishlist);
        bindViews();

        db = FirebaseFirestore.getInstance();
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber","");
        // Loaded before the first refreshView, which checks this list when the gift is reserved.
        reservedIds = helper.getStringList("reservations", getBaseContext());

        helper.setButtonVisibleForUser(editButton, this);

        Intent i = getIntent();
        // The extras give an immediate first draw before the document listener delivers data.
        idString = i.getStringExtra("idString");
        photo = i.getStringExtra("photo");
        title = i.getStringExtra("title");
        description = i.getStringExtra("description");
        link = i.getStringExtra("link");
        reservation = i.getIntExtra("reservation", 0);

        // First draw, using the extra values.
        refreshView();

        // Each snapshot replaces all five fields by calling toString on them, so the document is
        // expected to contain photo, title, description, link and reservation. The stored
        // reservation number is parsed from its string form, for example 1 to "1" to 1.
        wishlistListener = db.collection("events").document("event"+eventNumber).collection("wishlist").document(idString).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e == null && snapshot != null) {
                    // If the document no longer exists, the old fields are kept and redrawn
                    // unchanged.
                    if (snapshot.exists()) {
                        photo = snapshot.get("photo").toString();
                        title = snapshot.get("title").toString();
                        description = snapshot.get("description").toString();
                        link = snapshot.get("link").toString();
                        reservation = Integer.parseInt(snapshot.get("reservation").toString());
                    }
                    refreshView();
                } else {
                    // On a listen error, the failure is logged and the view is left as it was.
                    AppLog.e(logTag, "Listen failed.", e);
                }
            }
        });

        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the "giftDeleted" preference is 1, it is reset to 0 before the screen closes. The
        // flag therefore closes one screen only and does not close this one again on a later
        // resume.
        int giftDeleted = helper.getIntPreference("giftDeleted", getBaseContext());
        if (giftDeleted == 1) {
            helper.saveIntPreference("giftDeleted", 0, getBaseContext());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops snapshot delivery after the activity is gone, so refreshView is not called on
        // destroyed views.
        if (wishlistListener != null) {
            wishlistListener.remove();
        }
        super.onDestroy();
    }
}
