/*
 * Asks a guest to type their full name and registers them as a new guest document of the event,
 * then opens Menu. A valid name adds a document with name and login=1 under
 * events/"event"+eventNumber/guests, saves its generated id as the guestId preference, and then
 * writes that id into the document's agent field. goToMenu runs whichever way each of the two
 * writes ends, so a failed write only leaves a log entry. eventNumber is read in onCreate after
 * the click handler is set, and the handler reads it only when clicked.
 */
package com.mivedor.wedding.Rsvp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Installation extends AppCompatActivity {

    String eventNumber;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    ImageView backgroundImage;
    TextView welcomeTitle;
    EditText guestEditText;
    Button confirmButton;
    ProgressBar progressBar;
    final ArrayList<Target> targets = new ArrayList<>();
    WeddingViewHelper utils = new WeddingViewHelper();
    String logTag = "Installation";
    /**
     * Hides the soft keyboard through the field's window token and clears focus, then sets
     * focusability again so the field can be tapped later.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
    }

    /**
     * Resets the button with the same values passed to showLoadingButton, then finishes after
     * starting Menu so Back does not return to this screen.
     */
    public void goToMenu() {
        utils.resetLoadingButton(confirmButton, progressBar, 76, 218,100);
        startActivity(new Intent(Installation.this, Menu.class));
        finish();
    }

    public void initViews() {
        backgroundImage = findViewById(R.id.backgroundImage);
        welcomeTitle = findViewById(R.id.welcomeTitle);
        guestEditText = findViewById(R.id.guestEditText);
        confirmButton = findViewById(R.id.confirmButton);
        progressBar = findViewById(R.id.confirmPB);
        utils.applyFont(welcomeTitle, "regular", getBaseContext());
        utils.applyFont(guestEditText, "demi", getBaseContext());
        utils.applyFont(confirmButton, "bold", getBaseContext());
        utils.applyTextColor(welcomeTitle, getBaseContext());
        utils.styleWhiteButton(confirmButton);
        utils.styleRoundedEditText(guestEditText, 25);
        welcomeTitle.setText(utils.localize("Antes de entrar al perfil escribe tu nombre completo para que los organizadores sepan quién tiene la aplicación instalada", "Before to enter the profile, type your full name so the organizers know who installed the app", "Antes de acessar o perfil, digite seu nome completo para que os organizadores saibam quem instalou o aplicativo", "Entrez votre prénom avant d'accéder au profil, pour que les organisateurs sachent qui a installé l'application", "Bevor du dich einloggst, gib deinen Namen ein, damit die Organisatoren wissen, wer die App installiert hat", "Перед входом в профиль введите ваше имя, чтобы организаторы знали, кто установил приложение", Installation.this));
        confirmButton.setText(utils.localize("CONFIRMAR", "CONFIRM", "CONFIRMAR", "ACCEPTER", "BESTÄTIGEN", "ПОДТВЕРДИТЬ", getBaseContext()));
        guestEditText.setHint(utils.localize("Nombre completo", "Full name", "Nome completo", "Nom complet", "Voller Name", "Полное имя", getBaseContext()));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At least two characters are required: "A" shows the toast while "Al" is
                // accepted. The text is not trimmed, so spaces count toward the length.
                if(guestEditText.getText().toString().length() > 1) {
                    hideKeyboard(guestEditText);
                    utils.showLoadingButton(confirmButton, progressBar, 76, 218,100);
                    Map<String, Object> guestData = new HashMap<>();
                    guestData.put("name", guestEditText.getText().toString());
                    // login=1 is what places this guest in the installs tab of Guestlist.
                    guestData.put("login", 1);
                    firestore.collection("events").document("event" + eventNumber).collection("guests").add(guestData).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            // guestId is saved before the agent update, so it is kept even when
                            // that second write fails.
                            utils.saveStringPreference("guestId", documentReference.getId(), getBaseContext());
                            // Guestlist places an answer in the confirmed or declined tab only
                            // when agent equals doc.getId(). Here agent gets the same value that was
                            // just saved as guestId.
                            firestore.collection("events").document("event" + eventNumber).collection("guests").document(documentReference.getId()).update("agent", documentReference.getId()).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    goToMenu();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // The document stays without an agent field, so Guestlist
                                    // moves any confirm answer on it into the delegated path.
                                    AppLog.e(logTag, "Error updating document", e);
                                    goToMenu();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The document was not created, so no guestId is saved before moving
                            // on to Menu.
                            AppLog.e(logTag, "Error updating document", e);
                            goToMenu();
                        }
                    });
                } else {
                    utils.showAlertToast("Introduce tu nombre completo para confirmar", "Enter your full name to confirm", "Digite seu nome completo para confirmar", "Entrez votre nom complet", "Gib deinen vollen Namen ein", "Введите ваше полное имя, пожалуйста", Installation.this.getBaseContext());
                }
            }
        });

    }

    /**
     * initViews runs before firestore and eventNumber are set; this works because the click
     * handler reads them only after onCreate has finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installation);

        initViews();

        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        utils.loadBackgroundImage(backgroundImage, targets, this);
        utils.setFullscreenSystemUi(getWindow());
    }
}
