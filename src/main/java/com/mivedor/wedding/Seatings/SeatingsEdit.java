/*
 * Lets the user edit an event's seating tables, stored as documents in a Firestore "seatings"
 * subcollection, and manage one seating-chart image in Firebase Storage. onCreate reads
 * eventNumber from the "profile" preferences, then loadSeatings attaches a snapshot listener that
 * rebuilds two index-aligned lists: tables (each document's data) and guests (each document's id,
 * or "" for a row not yet stored). The add button, the drag callback, the adapter and the save
 * loop all work on those two lists. Save sends every row through saveSeating, where
 * seatingWriteDone counts down saveCounter so that only the last write to finish reloads and
 * reports success. The image is picked from the gallery, compressed to a private file, uploaded to
 * a fixed per-event path, and can be deleted from that same path.
 */
package com.mivedor.wedding.Seatings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Other.ImagePicker;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps view references, Firebase handles and the mutable row state shared by the
 * snapshot listener, the drag callback and the save path; all of these callbacks touch the fields
 * directly.
 */
public class SeatingsEdit extends AppCompatActivity {
    /**
     * Edits the event's seating plan and its image.
     */

    // TAG
    String TAG = "SeatingsEdit";

    // NAVIGATION BAR
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    // FORM
    TextView headerTitle;
    /**
     * Assigned in onCreate, not in initViews, so click handlers must only use it after onCreate
     * has finished.
     */
    RecyclerView recyclerView;
    /**
     * Stays null until the first snapshot arrives or the first row is added, whichever comes
     * first; both paths create it lazily.
     */
    SeatingsAdapter seatingsAdapter;
    Button addTableButton;
    Button saveButton;
    LinearLayoutManager layoutManager;
    ProgressBar savePB;

    // IMAGE
    TextView footerTitle;
    ImageView seatingImageView;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadPB;
    /**
     * Holds the delete button; it is shown after a successful upload and hidden when the view has
     * no image or after a delete.
     */
    RelativeLayout deleteLayout;
    Button deleteButton;
    ProgressBar deletePB;

    // WEDDING VIEW HELPER
    WeddingViewHelper appUtils = new WeddingViewHelper();

    // FIREBASE
    FirebaseFirestore firestore;
    FirebaseStorage storage;
    /**
     * Root of the default bucket; both the upload and the delete build the per-event seatings path
     * relative to it.
     */
    StorageReference storageRef;

    // SHARED PREFERENCES
    SharedPreferences profilePrefs;

    // GLOBAL VARIABLES
    String eventNumber;
    /**
     * Set to 1 only in onActivityResult, so an image that was merely restored from the saved URL
     * is not uploaded again.
     */
    int imageChanged = 0;
    /**
     * Set to 1 by a drag in onMove and back to 0 on every snapshot; the back button asks before
     * leaving only while it is 1, so text edits alone do not trigger the dialog.
     */
    int orderChanged = 0;
    /**
     * One map per row with "title" and "guests" strings, plus "number" once loaded from Firestore;
     * row i here pairs with guests.get(i).
     */
    List<Map<String, Object>> tables;
    /**
     * Holds Firestore document ids, not guest names; "" marks a row that saveSeating must add
     * rather than update or delete. Both lists must always change together, as add, load and
     * onMove do.
     */
    List<String> guests;

    // SAVE COUNTER
    int saveCounter;
    /**
     * Together with saveCounter it tracks one save round: the counter starts at the row count and
     * each finished row lowers it, while this flag, once set by any failing row, stops the last
     * row from reporting success.
     */
    boolean saveFailed;

    // SEATINGS LISTENER
    ListenerRegistration seatingsListener;

    /**
     * Init layout views.
     */
    public void initViews() {
        // Navigation bar
        navigationLayout = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        // The exit dialog is shown only when rows were reordered and not yet reloaded; otherwise
        // the activity simply finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderChanged == 1) {
                    appUtils.showExitDialog(SeatingsEdit.this);
                } else {
                    finish();
                }
            }
        });

        // Header
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        addTableButton = (Button) findViewById(R.id.addTableButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        savePB = (ProgressBar) findViewById(R.id.savePB);

        // Footer
        footerTitle = (TextView) findViewById(R.id.footerTitle);
        seatingImageView = (ImageView) findViewById(R.id.seatingImageView);
        galleryButton = (Button) findViewById(R.id.galleryButton);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        uploadPB = (ProgressBar) findViewById(R.id.uploadPB);
        deleteLayout = (RelativeLayout) findViewById(R.id.deleteLayout);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        deletePB = (ProgressBar) findViewById(R.id.deletePB);

        // Apply font's to text views
        appUtils.applyFont(navigationTitle, "demi", getBaseContext());
        appUtils.applyFont(headerTitle, "regular", getBaseContext());
        appUtils.applyFont(footerTitle, "regular", getBaseContext());
        appUtils.applyFont(addTableButton, "bold", getBaseContext());
        appUtils.applyFont(saveButton, "bold", getBaseContext());
        appUtils.applyFont(galleryButton, "bold", getBaseContext());
        appUtils.applyFont(uploadButton, "bold", getBaseContext());
        appUtils.applyFont(deleteButton, "bold", getBaseContext());

        // Button styling
        appUtils.styleOutlineButton(addTableButton, 0, 0, 0);
        // The same colour triple is passed again to showLoadingButton and resetLoadingButton for
        // each button, so changing a button's colour means changing it in every call for that
        // button.
        appUtils.styleOutlineButton(saveButton, 76, 218, 100);
        appUtils.styleOutlineButton(galleryButton, 0, 0, 0);
        appUtils.styleOutlineButton(uploadButton, 76, 218, 100);
        appUtils.styleOutlineButton(deleteButton, 251, 0, 73);

        // Localize form
        headerTitle.setText(appUtils.localize(
                "Añade las mesas en su esquema de asientos. Luego indica los invitados separándolos con una coma. Se puede cambiar el lugar de las mesas deslizándolas.",
                "Add tables to your seating plan. Then specify guests separated by commas. Tables can be rearranged by dragging and dropping.",
                "Adicione as mesas ao seu plano de assentos. Depois digite os convidados separados por vírgulas. Mesas podem ser trocadas ao arrastá-las.",
                "Ajoutez les tables dans le plan de table. Ensuite spécifiez les noms des invités séparés par des virgules. Vous pouvez échanger les tables en les faisant glisser.",
                "Füge dem Sitzplan Tische hinzu. Gib die Gäste durch Komma an. Du kannst die Tische verschieben, indem du sie ziehst.",
                "Добавьте столы в схему рассадки. Потом укажите гостей через запятую. Вы можете менять столы местами, перетаскивая их.",
                getBaseContext()
        ));
        // localize takes the texts in the order Spanish, English, Portuguese, French, German,
        // Russian, followed by a context.
        addTableButton.setText(appUtils.localize("+MESA", "+TABLE", "+MESA", "+TABLE", "+TISCH", "+СТОЛ", getBaseContext()));
        saveButton.setText(appUtils.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
        footerTitle.setText(appUtils.localize(
                "Sube la imagen del esquema de asientos",
                "Upload an image of your seating chart",
                "Carregue a imagem do plano de assentos",
                "Téléchargez l'image de ce plan de table",
                "Lade das Bild mit dem Sitzplan",
                "Загрузите изображение схемы рассадки",
                getBaseContext()
        ));
        galleryButton.setText(appUtils.localize("GALERÍA", "GALLERY", "GALERIA", "GALERIE", "GALERIE", "ГАЛЕРЕЯ", getBaseContext()));
        uploadButton.setText(appUtils.localize("SUBIR", "UPLOAD", "UPLOAD", "TÉLÉCHARGER", "HOCHLADEN", "ЗАГРУЗИТЬ", getBaseContext()));
        deleteButton.setText(appUtils.localize("ELIMINAR", "DELETE", "EXCLUIR", "SUPPRIMER", "ENTFERNEN", "УДАЛИТЬ", getBaseContext()));

        // Add table button
        addTableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add empty table
                Map<String, Object> table = new HashMap<String, Object>();
                // A new row starts with empty title and guests and an empty id, so saveSeating
                // adds it only if text is entered and skips it otherwise.
                table.put("title", "");
                table.put("guests", "");
                tables.add(table);
                guests.add("");
                // The adapter may not exist yet if this tap comes before the first snapshot;
                // otherwise it is given the same list objects that were just extended.
                if (seatingsAdapter == null) {
                    seatingsAdapter = new SeatingsAdapter(SeatingsEdit.this, tables, guests);
                    try {
                        recyclerView.setAdapter(seatingsAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    seatingsAdapter.updateItems(tables, guests);
                }
            }
        });

        // Save button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show loading button
                appUtils.showLoadingButton(saveButton, savePB, 76, 218, 100);

                // Set to the row count on every save. Each finished row counts it down.
                saveCounter = tables.size();
                // Cleared on each tap so a failure in an earlier save round does not block the
                // success path of this one.
                saveFailed = false;
                // The loop index is passed as tableNumber, so after a drag the stored "number"
                // fields follow the on-screen order. With three rows, saveCounter becomes 3 and
                // three independent calls are started.
                for (int i = 0; i < tables.size(); i++) {
                    // Calls are not chained: all writes start at once and finish in any order;
                    // saveCounter lets the row that finishes last end the save.
                    saveSeating(
                            tables.get(i).get("title").toString(),
                            tables.get(i).get("guests").toString(),
                            i,
                            guests.get(i)
                    );
                }
                // Increments the "appAction" integer preference by one for every save tap,
                // whatever the outcome of the writes.
                appUtils.saveIntPreference("appAction", appUtils.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
            }
        });

        // Gallery button
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is the only code onActivityResult accepts.
                startActivityForResult(galleryIntent, 1);
            }
        });

        // Upload button
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This counts list entries, including unsaved "" placeholders, so it is false only
                // while the list is empty, for example before the first snapshot or after a failed
                // one.
                if (guests.size() > 0) {
                    // Both conditions are needed: an image must be shown, and it must have come
                    // from the gallery in this session.
                    if (seatingImageView.getDrawable() != null && imageChanged == 1) {
                        // Show loading button
                        appUtils.showLoadingButton(uploadButton, uploadPB, 76, 218, 100);

                        // Upload photo on Firebase
                        String path = "/events/event" + eventNumber + "/seatings";
                        final StorageReference reference = storageRef.child(path);

                        // UPLOAD IMAGE TO FIREBASE
                        Bitmap bitmap = appUtils.scaleBitmapToFill(((BitmapDrawable) seatingImageView.getDrawable()).getBitmap(), 1080, 1080);
                        // Save image
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // getDir returns an app-private directory, created if absent, so the
                        // temporary file needs no storage permission.
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        // Create image name
                        File mypath = new File(directory, "profile.jpg");

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(mypath);
                            // Use the compress method on the BitMap object to write image to the OutputStream
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On a write error the button is restored and the method returns
                            // before any upload starts.
                            appUtils.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                            appUtils.showImageUploadError(getBaseContext());
                            return;
                        } finally {
                            // The stream is closed whether or not compression succeeded; a close
                            // error is only printed.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Metadata
                        StorageMetadata metadata = new StorageMetadata.Builder()
                                .setContentType("image/jpg")
                                .build();

                        // The metadata sets the stored object's content type; putFile reads the
                        // file written just above.
                        UploadTask uploadTask = reference.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);

                        // Chaining getDownloadUrl onto the upload lets a single completion
                        // listener handle both the upload result and the URL lookup.
                        Task<Uri> uriTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (task.isSuccessful()) {
                                    return reference.getDownloadUrl();
                                } else {
                                    // Rethrowing makes uriTask fail, so its completion listener
                                    // resets the button, shows the error and logs it.
                                    throw task.getException();
                                }
                            }
                        });

                        uriTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    Uri downloadUri = task.getResult();
                                    // The download URL is only logged here.
                                    AppLog.debug(TAG, "metadata: " + String.valueOf(downloadUri));

                                    // Reset loading button
                                    appUtils.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                                    // Show success toast
                                    appUtils.showImageUploadedToast(getBaseContext());

                                    // Show delete layout
                                    deleteLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(uploadButton, uploadPB, 76, 218, 100);
                                    // Show error toast
                                    appUtils.showImageUploadError(getBaseContext());
                                    // Log error
                                    AppLog.error(TAG, "Error updating document", task.getException());
                                }
                            }
                        });
                    } else {
                        // Select image toast
                        appUtils.showImagePickPrompt(getBaseContext());
                    }
                } else {
                    // Save form prompt
                    appUtils.showAlertToast(
                            "Guarda el esquema de asientos antes de subir la imagen.",
                            "Save the seating plan before uploading the image",
                            "Salve os assentos antes de carregar a imagem",
                            "Sauvegardez le plan de table avant de télécharger l'image",
                            "Speichere den Sitzplan, bevor du ein Bild hochlädst",
                            "Сохраните рассадку, прежде чем загружать изображение",
                            getBaseContext()
                    );
                }
            }
        });

        // Delete button
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> optionsList = new ArrayList<String>();
                // The sheet has a single option, so position 0 is the only choice that deletes.
                optionsList.add(appUtils.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", SeatingsEdit.this));
                ui.dialog.actionsheet.view.widget.list.ActionSheet dialog = new ui.dialog.actionsheet.view.widget.list.ActionSheet(SeatingsEdit.this, optionsList);
                dialog.setTitle(appUtils.localize(
                        "Eliminar imagen\n\n¿Estás segura de que deseas eliminar la imagen del esquema de asientos?",
                        "Delete image\n\nAre you sure you want to delete this image?",
                        "Excluir a imagem\n\nTem certeza de que deseja excluir a imagem dos assentos?",
                        "Supprimer l'image\n\nVous voulez supprimer l'image du plan de table ?",
                        "Bild entfernen\n\nSicher, dass du das Sitzplan-Bild entfernen möchtest?",
                        "Удалить изображение\n\nВы уверены, что хотите удалить изображение схемы рассадки?",
                        SeatingsEdit.this
                )).setCancelText(
                        appUtils.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", SeatingsEdit.this)
                ).setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 251, 0, 73)).show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                    @Override
                    public void onItemClick(String str, int position) {
                        // Cancel does not reach this callback with position 0, so nothing is
                        // deleted unless the user picks the one option.
                        if (position == 0) {
                            // Show loading button
                            appUtils.showLoadingButton(deleteButton, deletePB, 251, 0, 73);

                            // Create a reference to the file to delete
                            StorageReference desertRef = storageRef.child("events/event" + eventNumber + "/seatings");

                            // Delete the file
                            desertRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                    // Show success toast
                                    appUtils.showSuccessToast(
                                            "Has eliminado la imagen",
                                            "You have deleted the image",
                                            "Você excluiu a imagem",
                                            "Vous avez supprimé l'image",
                                            "Du hast das Bild entfernt",
                                            "Вы удалили изображение",
                                            getBaseContext()
                                    );

                                    // Hide delete options
                                    deleteLayout.setVisibility(View.GONE);
                                    // Clear shared preferences photo URI
                                    appUtils.saveStringPreference("seatingsURL", "", SeatingsEdit.this);
                                    // Change ImageView
                                    seatingImageView.setImageDrawable(null);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(deleteButton, deletePB, 251, 0, 73);
                                    // Show error toast
                                    appUtils.showErrorToast(
                                            "Error al eliminar la imagen",
                                            "Image deleting error",
                                            "Erro ao excluir a imagem",
                                            "Erreur de suppression de l'image",
                                            "Beim Entfernen des Bildes ist ein Fehler aufgetreten",
                                            "Ошибка при удалении изображения",
                                            getBaseContext()
                                    );
                                    // Log error
                                    AppLog.error(TAG, "Error deleting image", exception);
                                }
                            });
                        }
                    }
                });
            }
        });

    }

    /**
     * Each call replaces the snapshot listener on the seatings collection, ordered by the "number"
     * field written in saveSeating. It is called from onCreate and after every completed save. The
     * previous listener is removed first, and the current one at destroy.
     */
    public void loadSeatings() {
        // Loading seatings
        if (seatingsListener != null) {
            // Removing the old registration first keeps two listeners from both replacing the
            // lists after a save triggers a reload.
            seatingsListener.remove();
        }
        // Ordering by "number" restores the row order that saveSeating stored from the on-screen
        // indexes.
        seatingsListener = firestore.collection("events").document("event"+eventNumber).collection("seatings").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                // Fresh lists are built on every event, so rows that were added but not saved, or
                // dragged but not saved, are dropped whenever a snapshot arrives. On an error the
                // lists stay empty.
                tables = new ArrayList<>();
                guests = new ArrayList<>();
                if (e != null) {
                    AppLog.error(TAG, "Listen failed.", e);
                    return;
                }
                for (QueryDocumentSnapshot doc : snapshots) {
                    // getData includes "number" as well as "title" and "guests"; the save loop
                    // reads only title and guests from these maps.
                    tables.add(doc.getData());
                    // The id is kept at the same index as its data so saveSeating can update or
                    // delete that exact document.
                    guests.add(doc.getId());
                }
                // With no stored tables a blank row is added so the user always has a row to type
                // into; it has an empty id and is skipped on save if left blank.
                if (tables.size() == 0) {
                    // Add empty table
                    Map<String, Object> table = new HashMap<String, Object>();
                    table.put("title", "");
                    table.put("guests", "");
                    tables.add(table);
                    guests.add("");
                }
                // The adapter is created once; later snapshots pass it the new list objects, since
                // the old ones are no longer the ones this activity edits.
                if (seatingsAdapter == null) {
                    seatingsAdapter = new SeatingsAdapter(SeatingsEdit.this, tables, guests);
                    try {
                        recyclerView.setAdapter(seatingsAdapter);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    seatingsAdapter.refreshItems(tables, guests);
                }
                // After a reload the shown order matches the stored order, so the back button no
                // longer needs to warn.
                orderChanged = 0;
            }
        });
    }

    /**
     * Writes one table row. guestsDocument selects the action: an existing id is updated, or
     * deleted when both title and guests are empty. An empty id is added as a new document only if
     * some text was entered, and is otherwise skipped. tableNumber is the row's current index, so
     * "number" stores the on-screen order. The row that finishes last ends the loading state,
     * reloads and shows the success toast, unless some row failed. Every failure resets the
     * button and shows its own toast.
     */
    public void saveSeating(String tableTitle, String tableGuests, int tableNumber, String guestsDocument) {
        // If we have document
        if (guestsDocument.length() > 0) {
            // If it is not empty
            if (tableTitle.length() > 0 || tableGuests.length() > 0) {
                // Update seating document
                firestore.collection("events").document("event"+eventNumber).collection("seatings").document(guestsDocument)
                        .update("title", tableTitle, "guests", tableGuests, "number", tableNumber)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // Only the last row to finish with no earlier failure passes this
                                // check; every other row just counts itself down.
                                if (seatingWriteDone(true)) {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);

                                    // Load seatings
                                    loadSeatings();

                                    // Show success toast
                                    appUtils.showSuccessToast(
                                            "Has actualizado el esquema de asientos",
                                            "You have updated the seating plan",
                                            "Você atualizou os assentos",
                                            "Vous avez actualisé le plan de table",
                                            "Du hast den Sitzplan aktualisiert",
                                            "Вы обновили рассадку",
                                            getBaseContext()
                                    );
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Reset loading button
                        appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        // Show update error toast
                        appUtils.showErrorToast(
                                "Error al actualizar el esquema de asientos",
                                "Seating plan updating error",
                                "Erro ao atualizar os assentos",
                                "Erreur d'actualisation du plan de table",
                                "Bei der Aktualisierung des Sitzplans ist ein Fehler aufgetreten",
                                "Ошибка при обновлении рассадки",
                                getBaseContext()
                        );
                        // Log error
                        AppLog.error(TAG, "Error updating document", e);
                        // A failed row still counts down so the counter can reach zero, but the
                        // flag it sets keeps the last row from reloading or showing success.
                        seatingWriteDone(false);
                    }
                });
            // If it is empty
            } else {
                // Delete document
                firestore.collection("events").document("event"+eventNumber).collection("seatings").document(guestsDocument).delete()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                if (seatingWriteDone(true)) {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);

                                    // Load seatings
                                    loadSeatings();

                                    // Show success toast
                                    appUtils.showSuccessToast(
                                            "Has actualizado el esquema de asientos",
                                            "You have updated the seating plan",
                                            "Você atualizou os assentos",
                                            "Vous avez actualisé le plan de table",
                                            "Du hast den Sitzplan aktualisiert",
                                            "Вы обновили рассадку",
                                            getBaseContext()
                                    );
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Reset loading button
                        appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                        // Show update error toast
                        appUtils.showErrorToast(
                                "Error al actualizar el esquema de asientos",
                                "Seating plan updating error",
                                "Erro ao atualizar os assentos",
                                "Erreur d'actualisation du plan de table",
                                "Bei der Aktualisierung des Sitzplans ist ein Fehler aufgetreten",
                                "Ошибка при обновлении рассадки",
                                getBaseContext()
                        );
                        // Log error
                        AppLog.error(TAG, "Error updating document", e);
                        seatingWriteDone(false);
                    }
                });
            }
        // If we don't have document
        } else {
            // If it is empty don't add it
            if (tableTitle.length() > 0 || tableGuests.length() > 0) {
                // Add new seating document
                Map<String, Object> guestMapData = new HashMap<>();
                guestMapData.put("title", tableTitle);
                guestMapData.put("guests", tableGuests);
                guestMapData.put("number", tableNumber);
                // add creates the document with a generated id; the id only reaches the guests
                // list through the reload after the last write.
                firestore
                        .collection("events")
                        .document("event"+eventNumber)
                        .collection("seatings")
                        .add(guestMapData)
                        .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                if (seatingWriteDone(true)) {
                                    // Reset loading button
                                    appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                    // Load seatings
                                    loadSeatings();
                                    // Show success toast
                                    appUtils.showSuccessToast(
                                            "Has actualizado el esquema de asientos",
                                            "You have updated the seating plan",
                                            "Você atualizou os assentos",
                                            "Vous avez actualisé le plan de table",
                                            "Du hast den Sitzplan aktualisiert",
                                            "Вы обновили рассадку",
                                            getBaseContext()
                                    );
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Reset loading button
                                appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                                // Show update error toast
                                appUtils.showErrorToast(
                                        "Error al actualizar el esquema de asientos",
                                        "Seating plan updating error",
                                        "Erro ao atualizar os assentos",
                                        "Erreur d'actualisation du plan de table",
                                        "Bei der Aktualisierung des Sitzplans ist ein Fehler aufgetreten",
                                        "Ошибка при обновлении рассадки",
                                        getBaseContext()
                                );
                                // Log error
                                AppLog.error(TAG, "Error adding document", e);
                                seatingWriteDone(false);
                            }
                        });
            } else {
                // Nothing is written here, so the row counts as done at once. This matters when
                // every pending row is blank.
                if (seatingWriteDone(true)) {
                    // Reset loading button
                    appUtils.resetLoadingButton(saveButton, savePB, 76, 218, 100);
                    // Load seatings
                    loadSeatings();
                    // Show success toast
                    appUtils.showSuccessToast(
                            "Has actualizado el esquema de asientos",
                            "You have updated the seating plan",
                            "Você atualizou os assentos",
                            "Vous avez actualisé le plan de table",
                            "Du hast den Sitzplan aktualisiert",
                            "Вы обновили рассадку",
                            getBaseContext()
                    );
                }
            }
        }
    }

    /**
     * Returns true only for the call that brings saveCounter to zero while no row has failed.
     * Example with 3 rows: B succeeds (2, false), A fails (1, flag set), C succeeds (0, but
     * flagged, so false); no reload or success toast follows, only A's error toast. Task listeners
     * run on the main thread, so the decrements do not interleave.
     */
    private boolean seatingWriteDone(boolean succeeded) {
        if (!succeeded) {
            saveFailed = true;
        }
        saveCounter--;
        return saveCounter == 0 && !saveFailed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes leave the current image and imageChanged as they
        // are.
        if (requestCode != 1 || resultCode != RESULT_OK) {
            return;
        }
        // Import image from ImagePicker
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        // Only a picked gallery image marks the image as changed.
        imageChanged = 1;
        // The picked bitmap is only displayed here; it is scaled, compressed and uploaded when the
        // upload button is tapped.
        seatingImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before Firebase and eventNumber are set up, which works because its
        // handlers read those fields only when tapped.
        super.onCreate(savedInstanceState);
        // Set layout
        setContentView(R.layout.seatings_edit);

        // Init views
        initViews();

        // Init firebase
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        // Load shared preferences
        profilePrefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // eventNumber selects the "event" document and the storage folder for every read and write
        // in this activity; with no stored value it falls back to an empty string.
        eventNumber = profilePrefs.getString("eventNumber", "");

        // Style navigation bar
        appUtils.styleNavigationBar(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // Init recycler view
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        // Rows can change height as guest text is edited, so the size is not fixed.
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keep the keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Load seatings list
        tables = new ArrayList();
        // Starting with empty lists lets the add button work before the first snapshot arrives;
        // loadSeatings later replaces both lists.
        guests = new ArrayList();
        // Must come after firestore and eventNumber are set, since the query path is built from
        // both.
        loadSeatings();

        // Load saved image
        final String seatingsURL = appUtils.getStringPreference("seatingsURL", this);
        // The delete option is hidden when the view has no drawable right after this call.
        appUtils.loadImageIntoView(seatingsURL, "null", seatingImageView, null, false, this);
        if (seatingImageView.getDrawable() == null) {
            deleteLayout.setVisibility(View.GONE);
        }

        // Reorder tables by dragging them up and down
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN) {
            @Override
            public boolean isLongPressDragEnabled() {
                // A long press starts the drag, so taps still reach the row's text fields.
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Both lists are swapped with the same positions so each row keeps its document
                // id; a long drag arrives as a series of swaps between neighbouring positions.
                Collections.swap(tables, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                Collections.swap(guests, viewHolder.getAdapterPosition(), target.getAdapterPosition());
                seatingsAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Marks unsaved reordering; the new order is stored only when Save writes each
                // row's index as "number".
                orderChanged = 1;
                return true;
            }

            // Left empty because swiping is disabled by the movement flags.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        ItemTouchHelper ith = new ItemTouchHelper(itemTouchHelperCallback);
        ith.attachToRecyclerView(recyclerView);

        // Applied after the layout and list are set up, at the end of creation.
        appUtils.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removing the registration stops snapshot callbacks from replacing lists and touching the
        // adapter after the activity is gone.
        if (seatingsListener != null) {
            seatingsListener.remove();
        }
        super.onDestroy();
    }
}
