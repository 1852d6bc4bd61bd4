/*
 * Collects a track title and artist in a form and writes one new document for them into the
 * current event's Firestore tracks collection. onCreate finds the views, reads the target playlist
 * number from the launching intent, localizes every label and hint, and wires the back, typing and
 * save handlers. saveTrack checks the title, swaps the button for its loading state, builds the
 * document map and adds it asynchronously. Both callbacks restore the button; success closes the
 * screen with a toast, while failure leaves it open so the user can try again.
 */
package com.mivedor.wedding.Playlist;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds one track (title and artist) to playlist number "playlistNumber" of the event. Tracks are
 * stored beside the playlists, at playlists/tracks/tracks, with the playlist's number, no votes
 * yet and the time they were added, by which the Playlist screen orders them.
 */
public class PlaylistAdd extends AppCompatActivity {
    String tag = "PlaylistAdd";
    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayout navigation;
    TextView navigationTitle, titleTextView;
    ImageButton backButton;
    EditText titleEditText, artistEditText;
    Button saveButton;
    ProgressBar savePB;
    /**
     * Read once from the launching intent and written into each new track's "playlist" field; it
     * is the only link between a track and its playlist.
     */
    int playlistNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_add);
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        titleEditText = findViewById(R.id.titleEditText);
        artistEditText = findViewById(R.id.artistEditText);
        titleTextView = findViewById(R.id.titleTextView);
        saveButton = findViewById(R.id.saveButton);
        savePB = findViewById(R.id.savePB);
        // An intent without the extra targets playlist 1.
        playlistNumber = getIntent().getIntExtra("playlistNumber", 1);

        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", this);
        navigationTitle.setText(helper.localize("NUEVO TRACK", "NEW TRACK", "NOVA FAIXA", "NOUVEAU TITRE", "NEUER TRACK", "НОВЫЙ ТРЕК", this));
        titleEditText.setHint(helper.localize("Título", "Title", "Título", "Titre", "Titel", "Название", this));
        artistEditText.setHint(helper.localize("Artista", "Artist", "Artista", "Artiste", "Künstler", "Исполнитель", this));
        titleTextView.setText(helper.localize("Indica el título del track y su artista", "Enter the track title and its artist", "Indique o título da faixa e o artista", "Indiquez le titre et l'artiste", "Gib den Titel des Tracks und den Künstler an", "Укажите название трека и исполнителя", this));
        saveButton.setText(helper.localize("AÑADIR", "ADD", "ADICIONAR", "AJOUTER", "HINZUFÜGEN", "ДОБАВИТЬ", this));
        helper.applyFont(titleEditText, "demi", this);
        helper.applyFont(artistEditText, "regular", this);
        helper.applyFont(titleTextView, "regular", this);
        helper.applyFont(saveButton, "bold", this);
        helper.styleOutlineButton(saveButton, 76, 218, 100);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any edit to the title turns the instruction label gray again, undoing the error colour
        // that saveTrack sets when the title was blank.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                helper.setGrayTextColor(titleTextView);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrack();
            }
        });
    }

    /** A track needs a title; without one nothing is written and the label turns red. */
    void saveTrack() {
        // Trimmed before the check, so a title of only spaces counts as empty: "   " becomes ""
        // and the method returns before any write.
        String title = titleEditText.getText().toString().trim();
        if (title.isEmpty()) {
            helper.setErrorTextColor(titleTextView);
            return;
        }
        // The loading state starts only after validation passes, so a rejected title never leaves
        // the button stuck loading; both callbacks below reset it.
        helper.showLoadingButton(saveButton, savePB, 76, 218, 100);
        Map<String, Object> track = new HashMap<>();
        track.put("title", title);
        // The artist is trimmed but not checked, so a track may be saved with an empty artist.
        track.put("artist", artistEditText.getText().toString().trim());
        track.put("playlist", playlistNumber);
        // Every new track starts with zero votes.
        track.put("votes", 0);
        // Milliseconds since the epoch taken from this device's clock, not a server timestamp, so
        // devices with wrong clocks place their tracks out of order.
        track.put("date", System.currentTimeMillis());
        // The event is picked by the same "profile" preference key that the poll screens read.
        String eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
        // add() lets Firestore generate the document id, so pressing the button twice after
        // separate successes creates two separate tracks rather than overwriting one.
        FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("playlists").document("tracks").collection("tracks")
                .add(track)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // The button is restored before finish() in this callback as well as in
                        // the failure one, so it never stays in its loading state.
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        helper.showSuccessToast("Has añadido el track", "You have added the track", "Você adicionou a faixa", "Vous avez ajouté le titre", "Du hast den Track hinzugefügt", "Вы добавили трек", getBaseContext());
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the screen stays open with the typed text intact, so pressing
                        // the button again repeats the whole write with a fresh timestamp.
                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        helper.showErrorToast("Error al añadir el track", "Track adding error", "Erro ao adicionar a faixa", "Erreur d'ajout du titre", "Beim Hinzufügen des Tracks ist ein Fehler aufgetreten", "Ошибка при добавлении трека", getBaseContext());
                        AppLog.error(tag, "Error adding track", e);
                    }
                });
    }
}
