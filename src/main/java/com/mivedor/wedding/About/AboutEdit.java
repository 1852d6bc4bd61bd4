/*
 * Screen that edits the single "about" entry of the current event: two titles, a body text, a
 * likes on/off state and a cropped photo. onCreate binds and styles the views, then keeps a live
 * Firestore query on events/event{eventNumber}/about filtered by type "about", which fills the
 * inputs and records the document id. Saving creates that document with add() while no id is
 * known, and otherwise updates its text fields in place. The photo runs from a gallery pick
 * through onActivityResult into the CropView, then to a private JPEG file, a Firebase Storage
 * upload, a download URL and a merge write of the "photo" field, and this is only allowed once the
 * document id is known. The int fields likeState, photoChanged and textChanged are flags shared by
 * all these listeners.
 */
package com.mivedor.wedding.About;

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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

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
import java.util.HashMap;
import java.util.Map;

public class AboutEdit extends AppCompatActivity {

   String tag = "AboutEdit";
   WeddingViewHelper helper = new WeddingViewHelper();

   // Layout
   LinearLayout navigationBar;
   TextView navigationTitle;
   ImageButton backButton;
   EditText firstTitleInput;
   TextView firstTitleLabel;
   EditText secondTitleInput;
   TextView secondTitleLabel;
   EditText aboutTextInput;
   TextView aboutTextLabel;
   Button likesButton;
   TextView likesTitle;
   Button saveButton;
   ProgressBar saveProgress;
   TextView addPhotoTitle;
   CropView cropView;
   Button galleryButton;
   Button uploadButton;
   ProgressBar uploadPb;
   NestedScrollView scrollView;

   // Data
   String photoUrl;
   /**
    * Read from the "profile" preferences in onCreate, defaulting to an empty string; it builds
    * both the Firestore document name "event" + eventId and the Storage path used for the photo.
    */
   String eventId;
   SharedPreferences prefs;
   FirebaseFirestore firestore;
   /**
    * Kept so onDestroy can detach the snapshot listener.
    */
   ListenerRegistration aboutListener;
   /**
    * Id of the about document last seen by the snapshot listener. While it is empty, the save
    * button calls saveAbout instead of updateAbout, and the upload button refuses to run.
    */
   String documentId = "";
   FirebaseStorage storage;
   StorageReference storageRef;
   /**
    * 1 means likes are disabled and 0 means enabled. likesButton toggles it locally, and it is
    * written to Firestore only when the user saves.
    */
   int likeState = 0;
   /**
    * Set to 1 once a gallery image has been put into the crop view. Upload refuses to run while it
    * is 0, so an image that was only loaded from the "photo" extra is not uploaded again.
    */
   int photoChanged = 0;
   /**
    * 1 when the titles, the text or the like state were edited since the last load or successful
    * save. While it is 1, the back button shows the exit dialog instead of finishing.
    */
   int textChanged = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.about_edit);

      // Must run first, because it assigns every view field that the later steps and the snapshot
      // callback write into.
      bindViews();

      // Prefs
      prefs = getSharedPreferences("profile", MODE_PRIVATE);
      eventId = prefs.getString("eventNumber", "");

      // Firebase
      firestore = FirebaseFirestore.getInstance();
      storage = FirebaseStorage.getInstance();
      storageRef = storage.getReference();

      // Navigation bar
      helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

      // Get image url
      photoUrl = getIntent().getStringExtra("photo");

      // Show photo
      helper.loadImageIntoView(photoUrl, "emptysquarephoto", cropView, null, true, this);

      // Get values from db
      aboutListener = firestore.collection("events").document("event" + eventId).collection("about").whereEqualTo("type", "about").addSnapshotListener(new EventListener<QuerySnapshot>() {
         @Override
         public void onEvent(@Nullable QuerySnapshot snapshots, FirebaseFirestoreException e) {
            if (e != null) {
               AppLog.e(tag, "Listen failed.", e);
               return;
            }

            // If several documents match, the inputs and documentId end up with the values of the
            // last one iterated. With no match, the fields keep their current values and
            // documentId stays empty.
            for (QueryDocumentSnapshot document : snapshots) {
               documentId = document.getId();
               firstTitleInput.setText(document.get("firstTitle").toString());
               secondTitleInput.setText(document.get("secondTitle").toString());
               // The int stored by saveAbout comes back from Firestore as a long, so it is read
               // with getLong and narrowed.
               likeState = document.getLong("likeState").intValue();
               updateLikeButton(likeState);
               aboutTextInput.setText(document.get("text").toString());

               // The setText calls on the two titles fire textWatcher, which sets textChanged to
               // 1. Resetting it here stops freshly loaded data from counting as unsaved edits
               // when the user presses back.
               textChanged = 0;
            }
         }
      });

      // Show likes
      updateLikeButton(likeState);

      helper.setFullscreenSystemUi(getWindow());

      // Keeps the keyboard closed when the screen opens, even though one of the EditTexts may take
      // focus.
      getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
   }

   @Override
   protected void onDestroy() {
      // Detaching stops snapshot callbacks from writing into the views of a destroyed activity.
      if (aboutListener != null) {
         aboutListener.remove();
      }
      super.onDestroy();
   }

   // Add about values to firebase
   public void saveAbout() {
      // Add new fields to Firestore
      Map<String, Object> about = new HashMap<>();
      // Only reached while documentId is empty. "photo" and "likes" are written only here, because
      // updateAbout never touches them. Without "type" = "about", the listener's whereEqualTo
      // would never match the new document, and each save would add another one.
      about.put("firstTitle", firstTitleInput.getText().toString());
      about.put("secondTitle", secondTitleInput.getText().toString());
      about.put("text", aboutTextInput.getText().toString());
      about.put("likeState", likeState);
      about.put("type", "about");
      about.put("photo", "");
      about.put("likes", 0);

      // Add a new document with a generated ID
      firestore.collection("events").document("event" + eventId).collection("about")
              .add(about)
              .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                 @Override
                 public void onSuccess(DocumentReference documentReference) {
                    // Clears the loading state with the same RGB triple the save button was styled
                    // with. documentId is not set here; it arrives through the snapshot listener.
                    helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                    helper.showSavedToast(getBaseContext());
                    textChanged = 0;
                 }
              })
              .addOnFailureListener(new OnFailureListener() {
                 @Override
                 public void onFailure(@NonNull Exception e) {
                    // textChanged is left untouched on failure, so the back button still warns
                    // about the unsaved edits.
                    helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                    helper.showSaveError(getBaseContext());
                    AppLog.e(tag, "Error adding document", e);
                 }
              });
   }

   // Update like button
   public void updateLikeButton(int likeState) {
      // Only the values 1 and 0 are handled, and any other value leaves the text and color as they
      // were. The helper.localize arguments here and below run Spanish, English, Portuguese,
      // French, German, Russian.
      if (likeState == 1) {
         likesButton.setText(helper.localize(
                 "Me gusta desactivado",
                 "Likes disabled",
                 "Curtidas desativadas",
                 "Les likes sont désactivés",
                 "Likes deaktiviert",
                 "Лайки выключены",
                 getBaseContext()
         ));
         // Grey text marks likes as disabled.
         likesButton.setTextColor(Color.argb(255, 170, 170, 170));
      } else if (likeState == 0) {
         likesButton.setText(helper.localize(
                 "Me gusta activado",
                 "Likes enabled",
                 "Curtidas ativadas",
                 "Les likes sont activés",
                 "Likes aktiviert",
                 "Лайки включены",
                 getBaseContext()
         ));
         // Red text marks likes as enabled.
         likesButton.setTextColor(Color.argb(255, 251, 0, 73));
      }
   }

//==========================================================================================
// Bind ui elements
//==========================================================================================
   public void bindViews() {
      // Every view field is assigned here, and onCreate reads none of them before this method
      // returns.
      navigationBar = (LinearLayout) findViewById(R.id.navigation);
      navigationTitle = (TextView) findViewById(R.id.navigationTitle);
      backButton = (ImageButton) findViewById(R.id.backButton);
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Unsaved edits go through the helper's exit dialog, and a clean screen simply
            // finishes.
            if (textChanged == 1) {
               helper.showExitDialog(AboutEdit.this);
            } else {
               finish();
            }
         }
      });
      firstTitleInput = (EditText) findViewById(R.id.firstTitle);
      firstTitleLabel = (TextView) findViewById(R.id.firstTitleLabel);
      secondTitleInput = (EditText) findViewById(R.id.secondTitle);
      secondTitleLabel = (TextView) findViewById(R.id.secondTitleLabel);
      aboutTextInput = (EditText) findViewById(R.id.aboutText);
      aboutTextLabel = (TextView) findViewById(R.id.aboutTextLabel);
      likesButton = (Button) findViewById(R.id.likesButton);
      likesTitle = (TextView) findViewById(R.id.likesTitle);
      saveButton = (Button) findViewById(R.id.saveButton);
      saveProgress = (ProgressBar) findViewById(R.id.savePB);
      addPhotoTitle = (TextView) findViewById(R.id.addPhotoTitle);
      cropView = (CropView) findViewById(R.id.crop_view);
      galleryButton = (Button) findViewById(R.id.galleryButton);
      uploadButton = (Button) findViewById(R.id.uploadButton);
      uploadPb = (ProgressBar) findViewById(R.id.uploadPB);
      scrollView = (NestedScrollView) findViewById(R.id.scrollView);

      // Colors
      helper.styleOutlineButton(saveButton, 76, 218, 100);
      // The gallery button gets a black outline, while save and upload share the green RGB triple
      // (76, 218, 100) also used for their loading states.
      helper.styleOutlineButton(galleryButton, 0, 0, 0);
      helper.styleOutlineButton(uploadButton,76, 218, 100);

      // Fonts
      helper.applyFont(firstTitleInput, "demi", getBaseContext());
      helper.applyFont(firstTitleLabel, "regular", getBaseContext());
      helper.applyFont(secondTitleInput, "demi", getBaseContext());
      helper.applyFont(secondTitleLabel, "regular", getBaseContext());
      helper.applyFont(aboutTextInput, "regular", getBaseContext());
      helper.applyFont(aboutTextLabel, "regular", getBaseContext());
      helper.applyFont(likesButton, "bold", getBaseContext());
      helper.applyFont(likesTitle, "regular", getBaseContext());
      helper.applyFont(addPhotoTitle, "regular", getBaseContext());
      helper.applyFont(navigationTitle, "demi", getBaseContext());
      helper.applyFont(saveButton, "bold", getBaseContext());
      helper.applyFont(galleryButton, "bold", getBaseContext());
      helper.applyFont(uploadButton, "bold", getBaseContext());

      // Prevent cropView from conflict with scrollView
      cropView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Stops the NestedScrollView from taking over drags that start on the crop view, so
            // panning the photo does not scroll the page.
            scrollView.requestDisallowInterceptTouchEvent(true);
            // Returning false lets the CropView still receive and handle the touch itself.
            return false;
         }
      });

      // Translations
      firstTitleInput.setHint(helper.localize("Título", "First title", "Título", "Titre", "Titel", "Заголовок", getBaseContext()));
      firstTitleLabel.setText(helper.localize("Indica el título principal en la foto", "Specify the first title on the photo", "Especifique o título principal na foto", "Spécifiez le titre principal sur la photo", "Gib den Haupttitel auf dem Foto an", "Укажите главный заголовок на фото", getBaseContext()));
      secondTitleInput.setHint(helper.localize("Segundo título", "Second title", "Segundo título", "Second titre", "Der zweite Titel", "Второй заголовок", getBaseContext()));
      secondTitleLabel.setText(helper.localize("Indica el segundo título", "Specify the second title", "Especifique o segundo título", "Spécifiez le second titre", "Gib den zweiten Titel an", "Укажите второй заголовок", getBaseContext()));
      aboutTextInput.setHint(helper.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", getBaseContext()));
      aboutTextLabel.setText(helper.localize("Indica el texto principal. Puedes dar la bienvenida a los invitados, contar vuestra historia de amor y explicar qué significa este día para ti.", "Specify the main text. You can tell your love story and what this event means to you and also welcome guests.", "Especifique o texto principal. Você pode contar sua história de amor e o que esse evento significa para você e também cumprimentar os convidados.", "Spécifiez le texte principal. Vous pouvez raconter votre histoire d'amour, marquer l'importance de cet événement pour vous, ainsi que saluer les invités.", "Gib den Haupttext an. Du kannst über euch, eure Lovestory und die Bedeutung dieses Events für euch erzählen, sowie eure Gäste begrüßen.", "Укажите основной текст. Вы можете рассказать о вас, о вашей истории любви и о том, что для вас значит это мероприятие, а также поприветствовать гостей.", getBaseContext()));
      likesTitle.setText(helper.localize("Puedes mostrar u ocultar el botón Me gusta para tus invitados", "You can show or hide the Like button for guests", "Você pode mostrar ou ocultar o botão Curtir aos convidados", "Vous pouvez afficher ou cacher le bouton Like pour les invités", "Du kannst den Like Button entweder den Gästen anzeigen, oder verbergen", "Вы можете показать или скрыть кнопку Лайк для гостей", getBaseContext()));
      saveButton.setText(helper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
      addPhotoTitle.setText(helper.localize("Sube la foto de esta sección", "Upload a photo for this section", "Carregue foto para esta seção", "Téléchargez la photo pour cette section", "Lade ein Foto für diesen Abschnitt hoch", "Загрузите фото для данного раздела", getBaseContext()));
      galleryButton.setText(helper.localize("GALERÍA", "GALLERY", "GALERIA", "GALERIE", "GALERIE", "ГАЛЕРЕЯ", getBaseContext()));
      uploadButton.setText(helper.localize("SUBIR", "UPLOAD", "UPLOAD", "TÉLÉCHARGER", "HOCHLADEN", "ЗАГРУЗИТЬ", getBaseContext()));

      // Anadir listener para cambios en texto
      aboutTextInput.addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable s) {
            // The focus check ignores the programmatic setText from the snapshot listener, so only
            // typing by the user marks the text as changed.
            if (aboutTextInput.hasFocus()) {
               // Turns the label back from the error color that an empty-text save sets.
               helper.setGrayTextColor(aboutTextLabel);
               textChanged = 1;
            }
         }
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
      });

      // Add listeners
      firstTitleInput.addTextChangedListener(textWatcher);
      // Both titles share textWatcher, which has no focus check, so programmatic fills also mark
      // them changed; the snapshot listener resets the flag afterwards.
      secondTitleInput.addTextChangedListener(textWatcher);
      // The toggle sends 1 to 0 and any other value to 1, then refreshes the button.
      likesButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (likeState == 1) {
               likeState = 0;
            } else {
               likeState = 1;
            }

            updateLikeButton(likeState);
            // Toggling counts as an unsaved change, because the new state is only stored when the
            // user saves.
            textChanged = 1;
         }
      });
      saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Only the body text is required; the two titles may be saved empty.
            if (aboutTextInput.length() > 0) {
               helper.showLoadingButton(saveButton, saveProgress, 76, 218, 100);
               // An id known from the listener means the document exists, so it is updated;
               // otherwise a new one is created.
               if (documentId.length() > 0) {
                  updateAbout();
               } else {
                  saveAbout();
               }

               // Increase app action counter
               helper.saveIntPreference("appAction", helper.getIntPreference("appAction", getBaseContext()) + 1, getBaseContext());
            } else {
               // An empty body text starts no save; it only focuses the field and marks its label
               // with the error color.
               aboutTextInput.requestFocus();
               helper.setErrorTextColor(aboutTextLabel);
            }
         }
      });
      galleryButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Request code 1 is not checked again in onActivityResult, which accepts any
            // successful result.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickIntent, 1);
         }
      });
      uploadButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The photo URL is merged into the document with this id, so the text must be saved at
            // least once first.
            if (documentId.length() > 0) {
               // A null crop result is treated as having no image to upload.
               if (cropView.crop() != null) {
                  if (photoChanged == 1) {
                     // All three checks must pass before the loading state shows: a known
                     // document, a non-null crop and a freshly picked image.
                     helper.showLoadingButton(uploadButton, uploadPb, 76, 218, 100);

                     // Define the path to upload the file
                     String photoPath = "/events/event" + eventId + "/about";
                     // The object name is fixed per event, so each upload replaces the previous
                     // file at this path.
                     final StorageReference ref = storageRef.child(photoPath);

                     // Save image into directory
                     ContextWrapper cw = new ContextWrapper(getApplicationContext());
                     // The cropped image is staged in the app-private "imageDir" as profile.jpg,
                     // which each upload overwrites, because putFile needs a file Uri.
                     File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                     File mypath = new File(directory,"profile.jpg");
                     FileOutputStream fos = null;
                     try {
                        // The bitmap is written as JPEG at quality 70.
                        fos = new FileOutputStream(mypath);
                        // Use the compress method on the BitMap object to write image to the OutputStream
                        cropView.crop().compress(Bitmap.CompressFormat.JPEG, 70, fos);
                     } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while writing the file resets the button and returns before
                        // any upload starts.
                        helper.resetLoadingButton(uploadButton, uploadPb, 76, 218, 100);
                        helper.showPhotoUploadError(getBaseContext());
                        return;
                     } finally {
                        // The stream is closed whether or not compress succeeded; a close error is
                        // only printed.
                        try {
                           if (fos != null) {
                              fos.close();
                           }
                        } catch (IOException e) {
                           e.printStackTrace();
                        }
                     }

                     // Create file metadata including the content type
                     StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                     // Sets the content type stored with the uploaded object.
                     metadataBuilder.setContentType("image/jpg");

                     // Build metadata
                     StorageMetadata metadata = metadataBuilder.build();

                     // Upload to firebase
                     Uri file = Uri.fromFile(new File(mypath.getAbsolutePath()));
                     // continueWithTask turns a finished upload into the download-URL request. A
                     // failed upload rethrows its exception, so the one completion listener below
                     // sees both kinds of failure as an unsuccessful task.
                     ref.putFile(file, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                           if (task.isSuccessful()) {
                              return ref.getDownloadUrl();
                           } else {
                              throw task.getException();
                           }
                        }
                     })
                             // Add photo url to firestore
                             .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                @Override
                                public void onComplete(@NonNull Task<Uri> task) {
                                   // On success, task.getResult() holds the public download URL of
                                   // the uploaded object.
                                   if (task.isSuccessful()) {
                                      Map<String, Object> about = new HashMap<>();
                                      // A merge write replaces only "photo" and keeps the titles,
                                      // text, likes and type already stored.
                                      about.put("photo", task.getResult().toString());

                                      // Update one field, creating the document if it does not exist.
                                      firestore.collection("events").document("event" + eventId).collection("about")
                                              .document(documentId)
                                              .set(about, SetOptions.merge())
                                              .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                 @Override
                                                 public void onSuccess(Void aVoid) {
                                                    // The loading state is cleared only after both the
                                                    // upload and the Firestore write have succeeded.
                                                    helper.resetLoadingButton(uploadButton, uploadPb, 76, 218, 100);
                                                    helper.showPhotoUploadedToast(getBaseContext());
                                                 }
                                              })
                                              .addOnFailureListener(new OnFailureListener() {
                                                 @Override
                                                 public void onFailure(@NonNull Exception e) {
                                                    helper.resetLoadingButton(uploadButton, uploadPb, 76, 218, 100);
                                                    helper.showSaveError(getBaseContext());
                                                    AppLog.e(tag, "Error updating document", e);
                                                 }
                                              });
                                   } else {
                                      // This branch covers a failed upload or a failed
                                      // download-URL request. No Firestore write is attempted.
                                      helper.resetLoadingButton(uploadButton, uploadPb, 76, 218, 100);
                                      helper.showPhotoUploadError(getBaseContext());
                                      AppLog.e(tag, "Error updating document", task.getException());
                                   }
                                }
                             });
                  } else {
                     // Nothing new was picked since the screen opened, so the user is asked to
                     // choose a photo.
                     helper.showPhotoPickPrompt(getBaseContext());
                  }
               } else {
                  // The crop view returned no bitmap, so the user is asked to choose a photo.
                  helper.showPhotoPickPrompt(getBaseContext());
               }
            } else {
               // Reached while documentId is empty, meaning no about document exists yet to hold
               // the photo URL.
               helper.showSaveBeforeUploadToast(getBaseContext());
            }
         }
      });
   }

//==========================================================================================
// Update about values
//==========================================================================================
   public void updateAbout() {
      // Update fields of the existing document
      firestore.collection("events").document("event" + eventId).collection("about")
              .document(documentId)
              .update("firstTitle", firstTitleInput.getText().toString(), "secondTitle", secondTitleInput.getText().toString(), "text", aboutTextInput.getText().toString(), "likeState", likeState)
              .addOnSuccessListener(new OnSuccessListener<Void>() {
                 // Reached after update() has changed only the four fields listed, leaving
                 // "photo", "likes" and "type" as stored. update() fails if the document is
                 // missing, which lands in the failure listener.
                 @Override
                 public void onSuccess(Void aVoid) {
                    helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                    helper.showUpdatedToast(getBaseContext());
                    // Clearing the flag lets the back button finish without the exit dialog.
                    textChanged = 0;
                 }
              })
              .addOnFailureListener(new OnFailureListener() {
                 @Override
                 public void onFailure(@NonNull Exception e) {
                    helper.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                    // textChanged stays 1 on failure, so the exit warning remains.
                    helper.showUpdateError(getBaseContext());
                    AppLog.e(tag, "Error updating document", e);
                 }
              });
   }

//==========================================================================================
// Watch for photo change
//==========================================================================================
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A cancelled or failed pick returns early and leaves the current image and photoChanged
      // unchanged.
      if (resultCode != RESULT_OK) {
         return;
      }
      // The request code is not checked, so any successful result reaching this activity is
      // treated as the gallery pick.
      Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
      // This enables the upload button's last check; the flag is not reset after an upload.
      photoChanged = 1;
      cropView.setImageBitmap(bitmap);
   }

   /**
    * Field initializers run when the activity is constructed, before onCreate, so this watcher
    * already exists when bindViews attaches it to both title inputs. Any change to either title,
    * typed or set in code, sets textChanged.
    */
   private TextWatcher textWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
         textChanged = 1;
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
   };
}
