/*
 * Lets the user create or edit one wedding-event playlist stored in Firestore under
 * events/event{eventNumber}/playlists/titles/playlists. The extras passed in choose the mode:
 * nextNumber 0 edits the existing document idString, while any other value starts a new playlist
 * that is given that number when first saved. bindViews wires the widgets and their listeners, and
 * onCreate reads the extras and the tracks JSON before calling refreshLabels to label the screen
 * for that mode. The listeners share the fields votesEnabled, suggestionsEnabled, idString,
 * nextNumber and changeState, and each Firestore write reports its result through a loading button
 * and a localized toast.
 */
package com.mivedor.wedding.Playlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;
import ui.dialog.actionsheet.view.widget.list.ActionSheet;
import ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistEdit extends AppCompatActivity {

    /**
     * View references are null until bindViews runs, so any method that touches them, including
     * hideKeyboard, must only be called after bindViews in onCreate.
     */
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    EditText titleEditText;
    TextView titleTextView;
    Button votesButton;
    TextView votesTitle;
    Button suggestionsButton;
    TextView suggestionsTitle;
    Button saveButton;
    ProgressBar savePB;
    Button deleteButton;
    ProgressBar deletePB;
    RelativeLayout deleteLayout;
    Button addTrackButton;
    RecyclerView recyclerView;

    /**
     * Created in onCreate only when the tracks JSON holds at least one entry; with no tracks the
     * RecyclerView is left without an adapter.
     */
    PlaylistTrackAdapter adapter;
    FirebaseFirestore firestore;
    SharedPreferences preferences;
    /**
     * Supplies localization, fonts, button styling, toasts and int preferences; every localize
     * call passes Spanish, English, Portuguese, French, German and Russian text in that order.
     */
    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayoutManager layoutManager;

    /**
     * Number of the playlist being edited; it is sent to PlaylistAdd only in edit mode (nextNumber
     * 0) and defaults to 1 when the extra is missing.
     */
    int playlistNumber;
    String playlistTitle;
    /**
     * Toggled by the two buttons and written to Firestore as the "votes" and "open" fields on
     * save.
     */
    boolean votesEnabled;
    boolean suggestionsEnabled;
    /**
     * 0 means the screen edits an existing playlist; any other value is the "number" field given
     * to the next newly added playlist document and is incremented by the NEW button.
     */
    int nextNumber;
    String eventNumber;
    /**
     * Firestore document id of the playlist; an empty string means it has not been saved yet,
     * which makes save call add instead of update and blocks adding tracks.
     */
    String idString;
    List<String> trackIds = new ArrayList<String>();
    /**
     * Dirty flag: 1 after an unsaved edit to the title or a toggle, reset to 0 after a successful
     * save; the back button checks it to decide whether to ask before leaving.
     */
    int changeState = 0;
    final ArrayList<Target> imageTargets = new ArrayList<>();
    /**
     * Track rows decoded from the "tracksList" extra, shown by the adapter together with trackIds,
     * which comes from the "idsList" extra.
     */
    List<Map<String, Object>> tracks = new ArrayList<Map<String, Object>>();

    String TAG = "PlaylistEdit";

    /**
     * The layout manager is built when the activity object is constructed and only attached to the
     * RecyclerView in onCreate.
     */
    public PlaylistEdit() {
        layoutManager = new LinearLayoutManager(this);
    }

    /**
     * Hides the soft keyboard using the title field's window token, so titleEditText must already
     * be bound.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(),0);
    }

    /**
     * In edit mode this fills the title and makes the lower button a red DELETE. In new mode it
     * turns that button into a green NEW and hides its layout until the first save succeeds. Both
     * modes then sync the two toggle labels with their flags.
     */
    public void refreshLabels() {
        if (nextNumber == 0) {
            titleEditText.setText(playlistTitle);
            helper.styleOutlineButton(deleteButton, 251, 0, 73);
            deleteButton.setText(helper.localize("ELIMINAR", "DELETE", "EXCLUIR", "SUPPRIMER", "ENTFERNEN", "УДАЛИТЬ", getBaseContext()));
        }
        else {
            navigationTitle.setText(helper.localize("NUEVA PLAYLIST", "NEW PLAYLIST", "NOVA PLAYLIST", "NOUVELLE PLAYLIST", "NEUE PLAYLIST", "НОВЫЙ ПЛЕЙЛИСТ", getBaseContext()));
            deleteButton.setText(helper.localize("NUEVA", "NEW", "NOVA", "NOUVELLE", "NEU", "НОВЫЙ", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleOutlineButton(deleteButton, 76, 218, 100);
            deleteLayout.setVisibility(View.GONE);
        }
        updateVotesButton();
        updateSuggestionsButton();
    }

    /**
     * Binds every widget, applies fonts, styles and localized labels, and installs all listeners;
     * it must run before refreshLabels or any update method, since those use the bound views.
     */
    public void bindViews() {
        navigation = (LinearLayout)findViewById(R.id.navigation);
        navigationTitle = (TextView)findViewById(R.id.navigationTitle);

        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved changes the helper's exit dialog is shown instead of closing the
                // screen right away.
                if (changeState == 1) {
                    helper.showExitDialog(PlaylistEdit.this);
                }
                else {
                    finish();
                }
            }
        });
        titleEditText = (EditText)findViewById(R.id.titleEditText);
        titleTextView = (TextView)findViewById(R.id.titleTextView);
        votesButton = (Button)findViewById(R.id.votesButton);
        votesTitle = (TextView)findViewById(R.id.votesTitle);
        suggestionsButton = (Button)findViewById(R.id.suggestionsButton);
        suggestionsTitle = (TextView)findViewById(R.id.suggestionsTitle);
        saveButton = (Button)findViewById(R.id.saveButton);
        savePB = (ProgressBar)findViewById(R.id.savePB);
        deleteButton = (Button)findViewById(R.id.deleteButton);
        deletePB = (ProgressBar)findViewById(R.id.deletePB);
        deleteLayout = (RelativeLayout)findViewById(R.id.deleteLayout);
        addTrackButton = (Button)findViewById(R.id.addTrackButton);

        //Fonts
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(titleEditText, "demi", getBaseContext());
        helper.applyFont(titleTextView, "regular", getBaseContext());
        helper.applyFont(votesButton, "bold", getBaseContext());
        helper.applyFont(votesTitle, "regular", getBaseContext());
        helper.applyFont(suggestionsButton, "bold", getBaseContext());
        helper.applyFont(suggestionsTitle, "regular", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(deleteButton, "bold", getBaseContext());
        helper.applyFont(addTrackButton, "bold", getBaseContext());
        //Styling
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.styleOutlineButton(addTrackButton, 0, 0, 0);
        //Labels
        titleEditText.setHint(helper.localize("Título", "Title", "Título", "Nom", "Name", "Название", getBaseContext()));
        titleTextView.setText(helper.localize("Indica el título de la playlist. Este título aparecerá si añades más de una playlist.", "Specify the playlist title. This title will appear only if you add more than 1 playlist.", "Especifique o título da playlist. Este título só será exibido se você adicionar mais de uma playlist.", "Spécifiez le nom de la playlist. Ce nom ne sera affiché que dans le cas où vous ajoutez plus de 1 playlist.", "Gib den Namen der Playlist an. Dieser Name wird den Gästen erst dann angezeigt, wenn du mehr als eine Playlist hinzufügst.", "Укажите название плейлиста. Это название будет показываться, только если вы добавите больше 1 плейлиста.", getBaseContext()));
        votesTitle.setText(helper.localize("Puedes permitir a tus invitados votar por los tracks que les gustan. Así podrás tener en cuenta sus gustos.", "You can allow guests to vote for their favorite tracks. Then you will know their preferences.", "Você pode permitir que os convidados votem em suas faixas favoritas. Assim você saberá suas preferências.", "Vous pouvez permettre à vos invités de voter pour leurs titres préférés. Dans ce cas, vous connaîtrez leurs préférences.", "Du kannst den Gästen erlauben für die Lieblingstracks abzustimmen. So lernst du ihre Vorzüge kennen.", "Вы можете разрешить гостям голосовать за понравившиеся треки. Тогда вы будете знать их предпочтения.", getBaseContext()));
        suggestionsTitle.setText(helper.localize("Si la playlist es privada, solo tú puedes añadir los tracks. Si es pública, tus invitados podrán añadir sus tracks favoritos. En ambos casos solo tú puedes eliminarlos de la playlist.", "If the playlist is private, only you can add tracks to it. If it is public, your guests will also be able to add their favorite tracks. In both cases, only you can delete tracks from the playlist.", "Se a playlist for privada, somente você poderá adicionar faixas a ela. Se for pública, seus convidados também poderão adicionar suas faixas favoritas. Em ambos os casos, somente você pode excluir faixas da playlist.", "Si la playlist est privée, ce n'est qu'à vous d'y ajouter des titres. Si la playlist est publique, les invités pourront aussi y ajouter leurs titres préférés. Dans les deux cas ce n'est que vous qui pourrez supprimer des titres.", "Wenn die Playlist privat ist, dann kannst nur du Tracks hinzufügen. Wenn es eine öffentliche Playlist ist, dann können auch die Gäste ihre Lieblingstracks hinzufügen. In beiden Fällen kannst nur du Tracks aus der Playlist entfernen.", "Если плейлист приватный, то только вы можете добавлять в него треки. Если публичный - то гости тоже смогут добавить их любимые треки. В обоих случаях только вы можете удалять треки из плейлиста.", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
        addTrackButton.setText(helper.localize("+TRACK", "+TRACK", "+FAIXA", "+TITRE", "+TRACK", "+ТРЕК", getBaseContext()));

        //Listeners
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke returns the hint text to gray, clearing the error color that an
                // empty-title save attempt sets.
                helper.setGrayTextColor(titleTextView);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the field has focus mark the screen dirty, so text set
                // while it lacks focus, such as by refreshLabels, leaves changeState unchanged.
                if (titleEditText.hasFocus())
                    changeState = 1;
            }
        });
        votesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag; the new value is only kept locally until the user presses save.
                if (!votesEnabled)
                    votesEnabled = true;
                else
                    votesEnabled = false;
                updateVotesButton();
                changeState = 1;
            }
        });
        suggestionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!suggestionsEnabled)
                    suggestionsEnabled = true;
                else
                    suggestionsEnabled = false;
                updateSuggestionsButton();
                changeState = 1;
            }
        });
        // Saving requires a non-empty title; otherwise only the hint text turns to the error color
        // and nothing is written.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                if (titleEditText.getText().toString().length() > 0) {
                    helper.showLoadingButton(saveButton, savePB, 76, 218, 100);

                    // A known document id means an update of just title, votes and open, leaving
                    // number and deleted untouched; an empty id means a new document is added.
                    if (idString.length() > 0) {
                        firestore.collection("events").document("event" + eventNumber).collection("playlists").document("titles").collection("playlists").document(idString)
                                .update("title", titleEditText.getText().toString(), "votes", votesEnabled, "open", suggestionsEnabled)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                        helper.showSuccessToast("Has actualizado la playlist", "You have updated the playlist", "Você atualizou a playlist", "Vous avez actualisé la playlist", "Du hast die Playlist aktualisiert", "Вы обновили плейлист", getBaseContext());
                                        // The screen is marked clean only once Firestore confirms
                                        // the write; on failure changeState keeps its previous
                                        // value so the back-button prompt still applies.
                                        changeState = 0;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                helper.showErrorToast("Error al actualizar la playlist", "Playlist updating error", "Erro ao atualizar a playlist", "Erreur d'actualisation de la playlist", "Bei der Aktualisierung der Playlist ist ein Fehler aufgetreten", "Ошибка при обновлении плейлиста", getBaseContext());
                                AppLog.e(TAG, "Error updating document", e);
                            }
                        });
                    }
                    else {
                        // A new playlist document gets its number from nextNumber and starts with
                        // deleted false; deletion later only flips that flag.
                        Map<String, Object> docData = new HashMap<>();
                        docData.put("title", titleEditText.getText().toString());
                        docData.put("votes", votesEnabled);
                        docData.put("open", suggestionsEnabled);
                        docData.put("number", nextNumber);
                        docData.put("deleted", false);

                        firestore.collection("events").document("event" + eventNumber).collection("playlists").document("titles").collection("playlists")
                                .add(docData)
                                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                                    @Override
                                    public void onSuccess(DocumentReference documentReference) {
                                        // Storing the generated id makes later saves update this
                                        // same document, and showing deleteLayout reveals the NEW
                                        // button for starting another playlist.
                                        deleteLayout.setVisibility(View.VISIBLE);
                                        idString = documentReference.getId();
                                        helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                        helper.showSuccessToast("Has guardado la playlist", "You have saved the playlist", "Você salvou a playlist", "Vous avez sauvegardé la playlist", "Du hast die Playlist gespeichert", "Вы сохранили плейлист", getBaseContext());
                                        changeState = 0;
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                helper.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                helper.showErrorToast("Error al guardar la playlist", "Playlist saving error", "Erro ao salvar a playlist", "Erreur de sauvegarde de la playlist", "Beim Speichern der Playlist ist ein Fehler aufgetreten", "Ошибка при сохранении плейлиста", getBaseContext());
                                AppLog.e(TAG, "Error updating document", e);
                            }
                        });
                    }

                    // Increase application actions counter
                    helper.saveIntPreference("appAction", helper.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
                }
                else {
                    helper.setErrorTextColor(titleTextView);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In new mode this button acts as NEW: it moves to the next number and clears the
                // form. For example, after saving playlist 3, pressing it sets nextNumber to 4 and
                // idString to "", so the next save adds a separate document numbered 4.
                if (nextNumber != 0) {
                    nextNumber += 1;
                    titleEditText.setText("");
                    votesEnabled = false;
                    suggestionsEnabled = false;
                    updateVotesButton();
                    updateSuggestionsButton();
                    // Clearing the id is what makes the following save call add rather than
                    // overwrite the playlist just saved.
                    idString = "";
                    deleteLayout.setVisibility(View.GONE);
                }
                else {
                    // In edit mode the deletion is first confirmed through an action sheet whose
                    // only item is Delete, at index 0; cancelling fires no write.
                    ArrayList<String> buttons = new ArrayList<String>();
                    buttons.add(helper.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", getBaseContext()));

                    new ActionSheet(PlaylistEdit.this, buttons)
                            .setTitle(helper.localize("Eliminar playlist\n\n¿Estás segura de que quieres eliminar esta playlist?", "Delete playlist\n\nAre you sure you want to delete this playlist?", "Excluir a playlist\n\nTem certeza de que deseja excluir esta playlist?", "Supprimer la playlist\n\nVous voulez supprimer la playlist ?", "Playlist entfernen\n\nSicher, dass du diese Playlist entfernen möchtest?", "Удалить плейлист\n\nВы уверены, что хотите удалить этот плейлист?", getBaseContext()))
                            .setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()))
                            .setTitleColor(Color.argb(255, 170, 170, 170))
                            .setCancelColor(Color.argb(255, 21, 125, 249))
                            .setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new OnItemClickListener() {
                                @Override
                                public void onItemClick(String text, int index) {
                                    // Deletion is a soft delete that sets the document's deleted
                                    // field to true; the activity closes only when the update
                                    // succeeds and stays open on failure.
                                    if (index == 0) {
                                        helper.showLoadingButton(deleteButton, deletePB, 251, 0, 73);

                                        firestore.collection("events").document("event" + eventNumber).collection("playlists").document("titles").collection("playlists").document(idString)
                                                .update("deleted", true)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        helper.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                                        helper.showSuccessToast("Has eliminado la playlist", "You have deleted the playlist", "Você excluiu a playlist", "Vous avez supprimé la playlist", "Du hast die Playlist entfernt", "Вы удалили плейлист", getBaseContext());
                                                        finish();
                                                    }
                                                }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                helper.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                                helper.showErrorToast("Error al eliminar la playlist", "Playlist deleting error", "Erro ao excluir a playlist", "Erreur de suppression de la playlist", "Beim Entfernen der Playlist ist ein Fehler aufgetreten", "Ошибка при удалении плейлиста", getBaseContext());
                                                AppLog.e(TAG, "Error updating document", e);
                                            }
                                        });
                                    }
                                }
                            });
                }
            }
        });
        addTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracks can only be added to a saved playlist. The number passed is
                // playlistNumber when editing or nextNumber in new mode, and this screen finishes
                // right after starting PlaylistAdd.
                if (idString.length() > 0) {
                    Intent intent = new Intent(PlaylistEdit.this, PlaylistAdd.class);
                    if (nextNumber == 0)
                        intent.putExtra("playlistNumber", playlistNumber);
                    else
                        intent.putExtra("playlistNumber", nextNumber);
                    startActivity(intent);
                    finish();
                }
                else {
                    helper.showAlertToast("Guarda la playlist antes de añadir tracks", "Save the playlist before adding tracks", "Salve a playlist antes de adicionar faixas", "Sauvegardez la playlist avant d'ajouter des titres", "Speichere die Playlist, bevor du Tracks hinzufügst", "Сохраните плейлист, прежде чем добавлять треки", getBaseContext());
                }
            }
        });
    }

    /**
     * Re-labels and re-colors the suggestions toggle from suggestionsEnabled, with green for
     * public and gray for private, and hides the keyboard so a tap on the toggle dismisses it.
     */
    public void updateSuggestionsButton() {
        hideKeyboard();
        if (suggestionsEnabled) {
            suggestionsButton.setText(helper.localize("Playlist pública", "Public playlist", "Playlist pública", "Playlist publique", "Öffentliche Playlist", "Публичный плейлист", getBaseContext()));
            suggestionsButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else {
            suggestionsButton.setText(helper.localize("Playlist privada", "Private playlist", "Playlist privada", "Playlist privée", "Private Playlist", "Приватный плейлист", getBaseContext()));
            suggestionsButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Re-labels the votes toggle from votesEnabled, red when enabled and gray when disabled; like
     * the suggestions update it also hides the keyboard.
     */
    public void updateVotesButton() {
        hideKeyboard();
        if (votesEnabled) {
            votesButton.setText(helper.localize("Votación activada", "Votes enabled", "Votação ativada", "Le vote est activé", "Abstimmung aktiviert", "Голосование включено", getBaseContext()));
            votesButton.setTextColor(Color.argb(255, 251, 0, 73));
        }
        else {
            votesButton.setText(helper.localize("Votación desactivada", "Votes disabled", "Votação desativada", "Le vote est désactivé", "Abstimmung deaktiviert", "Голосование выключено", getBaseContext()));
            votesButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before bindViews looks up views by id.
        setContentView(R.layout.playlist_edit);

        bindViews();

        firestore = FirebaseFirestore.getInstance();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The event number selects the Firestore event document; when the preference is missing it
        // is "", giving the document path "event".
        eventNumber = preferences.getString("eventNumber", "");

        helper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        recyclerView = (RecyclerView) findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Missing extras fall back to playlist number 1, both flags false, and nextNumber 1, which
        // puts the screen in new-playlist mode.
        playlistNumber = getIntent().getIntExtra("playlistNumber", 1);
        playlistTitle = getIntent().getStringExtra("playlistTitle");
        votesEnabled = getIntent().getBooleanExtra("votesEnabled", false);
        suggestionsEnabled = getIntent().getBooleanExtra("suggestionsEnabled", false);
        nextNumber = getIntent().getIntExtra("nextNumber", 1);
        idString = getIntent().getStringExtra("idString");
        trackIds = getIntent().getStringArrayListExtra("idsList");

        // Get tracks data
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Map<String, Object>>>(){}.getType();
        // Gson decodes the JSON string into a list of maps; with Object values its default mapping
        // turns JSON numbers into Double, and a missing extra yields null, which the check below
        // skips.
        tracks = gson.fromJson(getIntent().getStringExtra("tracksList"), listType);
        if (tracks != null) {
            if (tracks.size() > 0) {
                if (adapter == null) {
                    adapter = new PlaylistTrackAdapter(PlaylistEdit.this, tracks, trackIds);
                    try {
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    adapter.updateTracks(tracks, trackIds);
                }
            }
        }

        // Labels are applied last because they depend on nextNumber, playlistTitle and both flags
        // read from the intent above.
        refreshLabels();
        helper.setFullscreenSystemUi(getWindow());
    }
}
