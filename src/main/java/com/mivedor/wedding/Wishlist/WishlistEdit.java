/*
 * Lets the user create or edit one wishlist gift of the current event. The gift is a Firestore
 * document in the event's wishlist subcollection, and its optional photo lives in Firebase
 * Storage. onCreate picks the mode from the nextNumber intent extra: zero loads an existing gift
 * from the other extras, and any other value starts a blank gift with that number. The save button
 * goes to saveNewGift, which adds a document and keeps its generated id in giftId, or to
 * updateGift once giftId is set. A photo travels from the gallery result, through the crop view
 * and a JPEG file, to an upload whose download URL is merged into the document, so it needs a
 * prior save.
 */
package com.mivedor.wedding.Wishlist;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.Other.ImagePicker;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Form state lives in instance fields that the click handlers and the asynchronous Firestore and
 * Storage callbacks read and write when their tasks complete. The order of the user's taps
 * therefore decides which document a write targets.
 */
public class WishlistEdit extends AppCompatActivity {

    /**
     * Opened in onCreate from the profile preferences file and read only for eventNumber.
     */
    SharedPreferences preferences;
    /**
     * Joined as "event" + eventNumber, it names the Firestore document and the Storage folder that
     * every write on this screen uses. It is empty when the preference is unset.
     */
    String eventNumber;
    LinearLayout navigationLayout;
    TextView navigationTitleView;
    ImageButton backButton;
    EditText titleEdit;
    TextView titleLabel;
    EditText descriptionEdit;
    TextView descriptionLabel;
    EditText linkEdit;
    TextView linkLabel;
    Button reservationButton;
    TextView reservationLabel;
    Button saveButton;
    ProgressBar saveProgress;
    RelativeLayout deleteLayout;
    Button deleteButton;
    ProgressBar deleteProgress;
    TextView addPhotoLabel;
    CropView cropView;
    Button galleryButton;
    Button uploadButton;
    ProgressBar uploadProgress;
    NestedScrollView scrollView;

    /**
     * The Firebase handles are set in onCreate after initViews. The handlers that use them run
     * only on taps after onCreate returns, so they find the handles set.
     */
    FirebaseFirestore database;
    FirebaseStorage storage;
    StorageReference storageReference;

    String TAG = "WishlistEdit";

    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * Firestore id of the gift document, where empty means the gift is not stored yet. An empty id
     * sends saves to saveNewGift and makes upload refuse. It is filled from the idString extra in
     * edit mode or from add() in saveNewGift.
     */
    String giftId = "";
    /**
     * Handed to the image loader in onCreate, and cleared when the New button starts another gift.
     */
    String photoUrl = "";
    /**
     * Holds the nextNumber extra: 0 selects edit mode, and any other value selects new-gift mode
     * and is stored as the gift's number field. The New button raises it by one per gift, so a
     * screen opened with 5 writes 5, then 6, then 7.
     */
    int giftNumber = 0;
    int reservation = 0;
    /**
     * Becomes 1 once a gallery image is loaded into the crop view. Upload refuses while it is 0,
     * so the photo first loaded from photoUrl is not sent again unchanged.
     */
    int photoChanged = 0;
    /**
     * Becomes 1 after the user edits a text field or toggles reservation, and returns to 0 only
     * when a save or update succeeds. The back button reads it to choose between the exit dialog
     * and closing at once.
     */
    int dirtyState = 0;


    /**
     * Adds a document with a Firestore-generated id holding the form text, giftNumber, the current
     * reservation and an empty photo, since a photo can only be uploaded once an id exists. The
     * save button calls it after validation and after switching itself to the loading state, which
     * both callbacks undo.
     */
    public void saveNewGift() {
        Map<String, Object> gift = new HashMap<>();
        gift.put("title", titleEdit.getText().toString());
        gift.put("description", descriptionEdit.getText().toString());
        // The link goes through helper.ensureHttpPrefix here and in updateGift, so both write
        // paths store it the same way.
        gift.put("link", helper.ensureHttpPrefix(linkEdit.getText().toString()));
        gift.put("number", giftNumber);
        gift.put("reservation", reservation);
        gift.put("photo", "");


        database.collection("events").document("event" + eventNumber).collection("wishlist").add(gift)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Keeping the generated id turns the next save into updateGift and enables
                        // photo upload. Without it, every further save would add another document.
                        giftId = documentReference.getId();

                        helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                        helper.showSuccessToast("Has guardado el regalo", "You have saved the gift", "Você salvou o presente", "Vous avez sauvegardé le cadeau", "Du hast das Geschenk gespeichert", "Вы сохранили подарок", getBaseContext());

                        // Shows the second button's layout; in new-gift mode this makes starting
                        // the next gift possible only after the current one is stored.
                        deleteLayout.setVisibility(View.VISIBLE);
                        // The stored document now matches the form, so leaving needs no
                        // confirmation.
                        dirtyState = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure giftId stays empty and dirtyState is untouched, so the next
                        // save tap retries the add.
                        helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al guardar el regalo", "Gift saving error", "Erro ao salvar o presente", "Erreur de sauvegarde du cadeau", "Beim Speichern des Geschenks ist ein Fehler aufgetreten", "Ошибка при сохранении подарка", getBaseContext());

                        AppLog.error(TAG, "Error adding document", e);
                    }
                });
    }

    // reservation: 0 = enabled, 1 = already reserved by a guest, 2 = disabled
    public void updateReservationButton() {
        // Any value other than 0, 1 or 2 leaves the button as it was. State 1 disables the button,
        // so the click handler only ever toggles between 0 and 2 and cannot overwrite a guest's
        // reservation.
        if (reservation == 2) {
            reservationButton.setText(helper.localize("Reserva desactivada", "Reservation disabled", "Reserva desativada", "Option Réserver désactivée", "Reservieren deaktiviert", "Резерв выключен", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 170, 170, 170));
            reservationButton.setEnabled(true);
        } else if (reservation == 0) {
            reservationButton.setText(helper.localize("Reserva activada", "Reservation enabled", "Reserva ativada", "Option Réserver activée", "Reservieren aktiviert", "Резерв включен", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 76, 218, 100));
            reservationButton.setEnabled(true);
        } else if (reservation == 1) {
            reservationButton.setText(helper.localize("Ya está reservado", "Already reserved", "Já está reservado", "Déjà réservé", "Bereits reserviert", "Уже зарезервирован ", getBaseContext()));
            reservationButton.setTextColor(Color.argb(255, 251, 0, 73));
            reservationButton.setEnabled(false);
        }

    }

    /**
     * Binds every view, styles them, installs all listeners and sets the localized texts. It runs
     * in onCreate before eventNumber and the Firebase handles are set, which works because the
     * listeners read those fields only when tapped. The mode-dependent text of the delete button
     * is left for onCreate to set afterwards.
     */
    public void initViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitleView = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved edits open helper.showExitDialog instead of closing the screen directly.
                if (dirtyState == 1) {
                    helper.showExitDialog(WishlistEdit.this);
                } else {
                    finish();
                }
            }
        });
        titleEdit = findViewById(R.id.title);
        titleLabel = findViewById(R.id.titleTextView);
        descriptionEdit = findViewById(R.id.description);
        descriptionLabel = findViewById(R.id.descriptionTitle);
        linkEdit = findViewById(R.id.link);
        linkLabel = findViewById(R.id.linkTitle);
        reservationButton = findViewById(R.id.reservationButton);
        reservationLabel = findViewById(R.id.reservationTitle);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgress = findViewById(R.id.deletePB);
        addPhotoLabel = findViewById(R.id.addPhotoTitle);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);
        scrollView = findViewById(R.id.scrollView);

        // Colors are given as RGB triples, and each button gets the same triple again in its
        // loading and reset calls so its look is restored after a request.
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.styleOutlineButton(deleteButton, 251, 0, 73);
        helper.styleOutlineButton(galleryButton, 0, 0, 0);
        helper.styleOutlineButton(uploadButton, 76, 218, 100);

        helper.applyFont(titleEdit, "demi", getBaseContext());
        helper.applyFont(titleLabel, "regular", getBaseContext());
        helper.applyFont(descriptionEdit, "regular", getBaseContext());
        helper.applyFont(descriptionLabel, "regular", getBaseContext());
        helper.applyFont(linkEdit, "bold", getBaseContext());
        helper.applyFont(linkLabel, "regular", getBaseContext());
        helper.applyFont(reservationButton, "bold", getBaseContext());
        helper.applyFont(reservationLabel, "regular", getBaseContext());
        helper.applyFont(addPhotoLabel, "regular", getBaseContext());
        helper.applyFont(navigationTitleView, "demi", getBaseContext());
        helper.applyFont(saveButton, "bold", getBaseContext());
        helper.applyFont(deleteButton, "bold", getBaseContext());
        helper.applyFont(galleryButton, "bold", getBaseContext());
        helper.applyFont(uploadButton, "bold", getBaseContext());

        // Keep the scroll view from stealing gestures meant for the crop view
        cropView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                scrollView.requestDisallowInterceptTouchEvent(true);
                // Returning false lets the crop view still receive and handle the gesture itself.
                return false;
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the error color that the save button puts on this label when the
                // title is empty.
                helper.setGrayTextColor(titleLabel);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only changes made while the field has focus count as user edits; text set while
                // it lacks focus does not mark the form dirty.
                if (titleEdit.hasFocus()) {
                    dirtyState = 1;
                }
            }
        });

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the description label's error color in the same way as the title label.
                helper.setGrayTextColor(descriptionLabel);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the same focus rule as the title field.
                if (descriptionEdit.hasFocus()) {
                    dirtyState = 1;
                }
            }
        });

        linkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The link is optional for saving, so there is no error color to clear here.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (linkEdit.hasFocus()) {
                    dirtyState = 1;
                }
            }
        });

        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 2. State 1 cannot reach this handler because
                // updateReservationButton disables the button then, and each toggle counts as an
                // unsaved change.
                if (reservation == 2) {
                    reservation = 0;
                    dirtyState = 1;
                } else {
                    reservation = 2;
                    dirtyState = 1;
                }

                updateReservationButton();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and description must both be non-empty, while the link may be blank.
                // Example: an empty title with a filled description skips to the else branch, and
                // only the title label turns to the error color.
                if (titleEdit.getText().length() > 0 && descriptionEdit.getText().length() > 0) {
                    helper.showLoadingButton(saveButton, saveProgress, 76, 218, 100);

                    // A non-empty giftId means the gift is already stored, so it is updated in
                    // place rather than added again.
                    if (giftId.length() > 0) {
                        updateGift();
                    } else {
                        saveNewGift();
                    }
                } else {
                    // Description is checked before title so that, with both empty, the title's
                    // requestFocus runs last and the title field ends up focused while both labels
                    // show the error color.
                    if (descriptionEdit.getText().length() == 0) {
                        descriptionEdit.requestFocus();
                        helper.setErrorTextColor(descriptionLabel);
                    }

                    if (titleEdit.getText().length() == 0) {
                        titleEdit.requestFocus();
                        helper.setErrorTextColor(titleLabel);
                    }
                }

                // The appAction counter in preferences grows on every save tap, whether or not
                // validation passed; a stored 3 becomes 4.
                int appActions = helper.getIntPreference("appAction", getBaseContext());
                appActions++;
                helper.saveIntPreference("appAction", appActions, getBaseContext());
            }
        });

        // In new-gift mode this button starts another gift instead of deleting
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: giftNumber moves from 5 to 6, the fields, reservation and photo are
                // reset, and giftId is emptied. The next save then adds a new document instead of
                // updating the previous gift.
                if (giftNumber != 0) {
                    giftNumber++;
                    titleEdit.setText("");
                    descriptionEdit.setText("");
                    linkEdit.setText("");
                    reservation = 0;
                    updateReservationButton();
                    // An empty giftId also makes upload refuse until this new gift is saved.
                    giftId = "";
                    photoUrl = "";
                    photoChanged = 0;
                    // Same loader call as in onCreate but with an empty URL, so the crop view
                    // shows the emptygiftphoto fallback again.
                    helper.loadImageIntoView("", "emptygiftphoto", cropView, null, true, WishlistEdit.this);
                    // Hidden again until saveNewGift stores the new gift.
                    deleteLayout.setVisibility(View.GONE);
                } else {
                    // Edit mode asks for confirmation in an action sheet whose only option,
                    // Delete, sits at position 0.
                    ArrayList<String> options = new ArrayList<String>();
                    options.add(helper.localize("Eliminar", "Delete", "Excluir", "Supprimer", "Entfernen", "Удалить", getBaseContext()));

                    ui.dialog.actionsheet.view.widget.list.ActionSheet deleteDialog = new ui.dialog.actionsheet.view.widget.list.ActionSheet(WishlistEdit.this, options);

                    deleteDialog = deleteDialog.setTitle(helper.localize("Eliminar regalo\n\n¿Estás segura de que quieres eliminar este regalo?", "Delete gift\n\nAre you sure you want to delete this gift?", "Excluir o presente\n\nTem certeza de que deseja excluir este presente?", "Supprimer le cadeau\n\nVous voulez supprimer le cadeau ?", "Geschenk entfernen\n\nSicher, dass du das Geschenk entfernen möchtest?", "Удалить подарок\n\nВы уверены, что хотите удалить этот подарок?", getBaseContext()));
                    deleteDialog = deleteDialog.setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()));

                    deleteDialog.setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 251, 0, 73))
                            .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                                @Override
                                public void onItemClick(String text, int position) {
                                    if (position == 0) {
                                        helper.showLoadingButton(deleteButton, deleteProgress, 251, 0, 73);
                                        // Deletes the document named by giftId; the button stays
                                        // in its loading state until either callback resets it.
                                        database.collection("events").document("event" + eventNumber).collection("wishlist").document(giftId)
                                                .delete()
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        helper.resetLoadingButton(deleteButton, deleteProgress, 251, 0, 73);

                                                        helper.showAlertToast("Has eliminado el regalo", "You have deleted the gift", "Você excluiu o presente", "Vous avez supprimé le cadeau", "Du hast das Geschenk entfernt", "Вы удалили подарок", getBaseContext());
                                                        // Stores giftDeleted = 1 in preferences before the
                                                        // activity finishes.
                                                        helper.saveIntPreference("giftDeleted", 1, getBaseContext());

                                                        finish();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        helper.resetLoadingButton(deleteButton, deleteProgress, 251, 0, 73);
                                                        helper.showErrorToast("Error al eliminar el regalo", "Gift deleting error", "Erro ao excluir o presente", "Erreur de suppression du cadeau", "Beim Entfernen des Geschenks ist ein Fehler aufgetreten", "Ошибка при удалении подарка", getBaseContext());
                                                        AppLog.error(TAG, "Error updating document", e);
                                                    }
                                                });
                                    }
                                }
                            });
                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system image picker on external media. Its result comes back to
                // onActivityResult under request code 1.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The storage path and the document to update both depend on giftId, so the gift
                // must be saved first; otherwise only an alert toast appears.
                if (giftId.length() > 0) {
                    // Upload needs both a crop result and a newly picked image; without them the
                    // user is prompted to pick one.
                    if (cropView.crop() != null && photoChanged == 1) {
                        helper.showLoadingButton(uploadButton, uploadProgress, 76, 218, 100);

                        // The object is named after the gift id inside the event's gifts folder,
                        // so uploading again for the same gift replaces the earlier file at that
                        // path.
                        String photoPath = "/events/event" + eventNumber + "/gifts/" + giftId;
                        final StorageReference photoRef = storageReference.child(photoPath);

                        // The cropped bitmap is written to profile.jpg in the app's private
                        // imageDir directory, which each upload overwrites; putFile then reads
                        // that file.
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File mypath=new File(directory,"profile.jpg");

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(mypath);

                            // Compresses as JPEG at quality 50 out of 100.
                            cropView.crop().compress(Bitmap.CompressFormat.JPEG, 50, fos);
                        } catch (Exception e) {
                            // A failed write stops here, before any upload, after restoring the
                            // button and showing the upload error.
                            e.printStackTrace();
                            helper.resetLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
                            helper.showImageUploadError(getBaseContext());
                            return;
                        } finally {
                            // The stream is closed on every path. A close failure is only printed,
                            // and the upload still goes ahead.
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Sets the content type stored with the uploaded object.
                        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                        metadataBuilder.setContentType("image/jpg");
                        StorageMetadata metadata = metadataBuilder.build();

                        UploadTask uploadTask = photoRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata);

                        // Chains the download-URL request onto the upload. Rethrowing the upload's
                        // exception makes urlTask fail with that cause, so one completion listener
                        // handles both steps.
                        Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                            @Override
                            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                if (task.isSuccessful()) {
                                    return photoRef.getDownloadUrl();
                                }

                                throw task.getException();
                            }
                        });

                        urlTask.addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(Task<Uri> task) {
                                // Success here means both the upload and the URL lookup worked.
                                if (task.isSuccessful()) {
                                    AppLog.debug(TAG, "metadata: " + String.valueOf(task.getResult()));

                                    Map<String, Object> find = new HashMap<>();
                                    find.put("photo", task.getResult().toString());

                                    // The merge writes only the photo field and keeps title,
                                    // description, number and reservation as stored.
                                    database.collection("events").document("event" + eventNumber).collection("wishlist").document(giftId)
                                            .set(find, SetOptions.merge())
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    helper.resetLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
                                                    helper.showImageUploadedToast(getBaseContext());
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    helper.resetLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
                                                    helper.showErrorToast("Error al actualizar el regalo", "Gift updating error", "Erro ao atualizar o presente", "Erreur d'actualisation du cadeau", "Bei der Aktualisierung des Geschenks ist ein Fehler aufgetreten", "Ошибка при обновлении подарка", getBaseContext());
                                                    AppLog.error(TAG, "Error updating document", e);
                                                }
                                            });
                                } else {
                                    // An upload or URL failure restores the button and shows the
                                    // error, leaving the Firestore document unchanged.
                                    helper.resetLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
                                    helper.showImageUploadError(getBaseContext());
                                    AppLog.error(TAG, "Error updating document", task.getException());
                                }
                            }
                        });
                    } else {
                        helper.showImagePickPrompt(getBaseContext());
                    }
                } else {
                    helper.showAlertToast("Guarda el regalo antes de subir la imagen", "Save the gift before uploading the image", "Salve o presente antes de carregar a imagem", "Sauvegardez le cadeau avant de télécharger l'image", "Speichere das Geschenk, bevor du ein Bild hochlädst", "Сохраните подарок, прежде чем загружать изображение", getBaseContext());
                }
            }
        });

        titleEdit.setHint(helper.localize("Nombre de regalo", "Gift title", "Nome do presente", "Nom du cadeau", "Geschenkname", "Название подарка", getBaseContext()));
        titleLabel.setText(helper.localize("Indica el nombre corto del regalo", "Specify the short title of the gift", "Especifique o nome curto do presente", "Spécifiez le nom court du cadeau", "Gib einen kurzen Geschenknamen an", "Укажите короткое название подарка", getBaseContext()));
        descriptionEdit.setHint(helper.localize("Descripción", "Description", "Descrição", "Description", "Beschreibung", "Описание", getBaseContext()));
        descriptionLabel.setText(helper.localize("Describe el regalo y explica por qué te gustaría recibirlo", "Describe the gift and tell why you would like to receive it", "Descreva o presente e diga por que você gostaria de recebê-lo", "Décrivez le cadeau et expliquez pourquoi est-ce que vous voudriez le recevoir", "Beschreib das Geschenk und erzähl, warum du es erhalten möchtest", "Опишите подарок и расскажите, почему вам хотелось бы его получить", getBaseContext()));
        linkEdit.setHint(helper.localize("Link de compra", "Buy link", "Link para compra", "Site web du magasin", "Link zum Online-Shop", "Ссылка на магазин", getBaseContext()));
        linkLabel.setText(helper.localize("Añade el enlace de la tienda online donde se puede comprar este regalo", "Add a link to the store, where this gift can be bought", "Adicione um link da loja onde será possível comprar este presente", "Ajoutez le site web du magasin où ce cadeau est disponible", "Füge einen Link zum Online-Shop hinzu, in dem man das Geschenk kaufen kann", "Добавьте ссылку на магазин, в котором можно купить этот подарок", getBaseContext()));
        reservationLabel.setText(helper.localize("Puedes activar la Reserva para este regalo, para que solo un invitado pueda reservarlo. De otra manera más de un invitado podrá decidir regalártelo. Te recomendamos apagar la Reserva para los regalos que deseas recibir en mucha cantidad.", "You can enable Reserve for this gift so that only one guest can reserve it. Otherwise, several guests may decide to buy it. We advise you to disable Reserve, if you would like to get many identical gifts.", "Você pode ativar a Reserva para esse presente, para que apenas um convidado possa reservá-lo. Senão vários convidados podem decidir comprá-lo. Aconselhamos a desabilitar a Reserva para aqueles presentes que você gostaria de receber repetido.", "Vous pouvez activer l'option Réserver pour ce cadeau pour qu'un(e) seul(e) invité(e) puisse le réserver. Sinon, plusieur(e)s invité(e)s pourront le choisir pour vous offrir. Nous vous conseillons de désactiver l'option Réserver pour ceux cadeaux que vous voudriez recevoir au pluriel.", "Du kannst Reservieren für ein Geschenkt aktivieren, damit nur ein Gast es reservieren kann. Sonst können sich gleichzeitig mehrere Gäste für dieses Geschenk entscheiden. Wir empfehlen, Reservieren für die Geschenke deaktivieren, die du in Menge erhalten möchtest.", "Вы можете включить Резерв для этого подарка, чтобы только один гость мог его зарезервировать. В обратном случае сразу несколько гостей могут решить купить его. Мы советуем отключать Резерв для тех подарков, которые вы хотели бы получить во множественном числе.", getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
        addPhotoLabel.setText(helper.localize("Añade la imagen del regalo para que los invitados puedan encontrarlo fácilmente y comprar lo correcto", "Add a gift image to make it easier for guests to find and buy the right one", "Adicione a imagem de presente para os convidados possam encontrar e comprar com mais facilidade o presente certo", "Ajoutez l'image du cadeau afin que les invités ne se trompent pas avec le choix", "Füge des Bild vom Geschenk hinzu, um es den Gästen zu erleichtern, das richtige zu finden und zu kaufen", "Добавьте изображение подарка, чтобы гостям было проще найти и купить правильный", getBaseContext()));
        galleryButton.setText(helper.localize("GALERÍA", "GALLERY", "GALERIA", "GALERIE", "GALERIE", "ГАЛЕРЕЯ", getBaseContext()));
        uploadButton.setText(helper.localize("SUBIR", "UPLOAD", "UPLOAD", "TÉLÉCHARGER", "HOCHLADEN", "ЗАГРУЗИТЬ", getBaseContext()));
    }

    /**
     * Writes the four editable fields onto the document named by giftId, leaving number and photo
     * as stored. Firestore's update fails when the document does not exist, which lands in the
     * failure callback. Save calls this only when giftId is non-empty.
     */
    public void updateGift() {
        database.collection("events").document("event" + eventNumber).collection("wishlist").document(giftId)
                .update("title", titleEdit.getText().toString(), "description", descriptionEdit.getText().toString(), "link", helper.ensureHttpPrefix(linkEdit.getText().toString()), "reservation", reservation)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                        helper.showSuccessToast("Has actualizado el regalo", "You have updated the gift", "Você atualizou o presente", "Vous avez actualisé le cadeau", "Du hast das Geschenk aktualisiert", "Вы обновили подарок", getBaseContext());

                        // Only a confirmed write clears the unsaved-changes flag; on failure it
                        // stays set.
                        dirtyState = 0;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                        helper.showErrorToast("Error al actualizar el regalo", "Gift updating error", "Erro ao atualizar o presente", "Erreur d'actualisation du cadeau", "Bei der Aktualisierung des Geschenks ist ein Fehler aufgetreten", "Ошибка при обновлении подарка", getBaseContext());

                        AppLog.error(TAG, "Error updating document", e);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result delivered to this activity is treated as
        // a gallery pick. A cancelled pick or a null bitmap returns without touching the crop view
        // or photoChanged.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        if (resultCode != RESULT_OK || bitmap == null) {
            return;
        }

        // Marks the crop view content as a newly picked image so the upload button accepts it.
        photoChanged = 1;
        cropView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views in this layout, so setContentView must run first.
        setContentView(R.layout.wishlist_edit);

        initViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Empty when the profile preferences hold no eventNumber.
        eventNumber = preferences.getString("eventNumber", "");

        database = FirebaseFirestore.getInstance();

        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();

        helper.styleNavigationBar(navigationLayout, navigationTitleView, backButton, null, null, "Edit", getBaseContext());

        // nextNumber is the mode switch: absent or 0 means edit an existing gift, and any other
        // value creates a new gift with that number.
        giftNumber = getIntent().getIntExtra("nextNumber", 0);

        if (giftNumber == 0) {
            // Edit mode fills the form from the caller's extras, and idString becomes giftId, so
            // saves update that document.
            titleEdit.setText(getIntent().getStringExtra("title"));
            descriptionEdit.setText(getIntent().getStringExtra("description"));
            linkEdit.setText(getIntent().getStringExtra("link"));
            // Defaults to 0 when the extra is absent.
            reservation = getIntent().getIntExtra("reservation", 0);
            giftId = getIntent().getStringExtra("idString");
            photoUrl = getIntent().getStringExtra("photo");

            deleteButton.setText(helper.localize("ELIMINAR", "DELETE", "EXCLUIR", "SUPPRIMER", "ENTFERNEN", "УДАЛИТЬ", getBaseContext()));
            helper.styleOutlineButton(deleteButton, 251, 0, 73);
        } else {
            // In new-gift mode the second button becomes the New button, styled like save, and its
            // layout stays hidden until the first save succeeds.
            navigationTitleView.setText(helper.localize("NUEVO REGALO", "NEW GIFT", "NOVO PRESENTE", "NOUVEAU CADEAU", "NEUES GESCHENK", "НОВЫЙ ПОДАРОК", getBaseContext()));

            deleteButton.setText(helper.localize("NUEVO", "NEW", "NOVO", "NOUVEAU", "NEU", "НОВЫЙ", getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleOutlineButton(deleteButton, 76, 218, 100);

            deleteLayout.setVisibility(View.GONE);
        }

        // Shows the stored photo in the crop view, with emptygiftphoto passed as the fallback
        // name. photoChanged stays 0, so this image alone cannot be uploaded.
        helper.loadImageIntoView(photoUrl, "emptygiftphoto", cropView, null, true, WishlistEdit.this);

        // Runs after reservation is read from the extras, so the button matches the loaded state.
        updateReservationButton();

        helper.setFullscreenSystemUi(getWindow());
    }
}
