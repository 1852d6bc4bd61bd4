/*
 * Lets the user replace one person's photo in a Firestore entry. onCreate reads the target from
 * the intent extras and the event number from the "profile" preferences, styles the screen and
 * shows the current photo in a CropView. The gallery button starts a pick; onActivityResult loads
 * the returned bitmap into the cropper and sets imageSelected, which the upload button requires.
 * upload() then runs three chained tasks: putting the scaled crop into Storage, fetching its
 * download URL and merging that URL into the entry's document. Any failure skips the later steps
 * and reaches the final listener.
 */
package com.mivedor.wedding.Other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lyft.android.scissors.CropView;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks, crops and uploads one person's photo of a section entry (the entourage: photoSection
 * "court"). The photo goes to Storage under /events/event<n>/<photoSection>/<idString>_<personNumber>,
 * scaled to the "width" x "height" extras, and its URL into the entry's "photo<personNumber>" field.
 */
public class UploadPhotos extends AppCompatActivity {

    String logTag = "UploadPhotos";
    WeddingViewHelper util = new WeddingViewHelper();

    /**
     * idString, photoSection and personNumber together name both the Storage object and the
     * Firestore field that the upload writes.
     */
    String idString, photoSection, eventNumber;
    int personNumber, width, height;
    /** 1 once the gallery returned a picture; uploads are refused before. */
    int imageSelected = 0;

    CropView cropView;
    Button galleryButton, uploadButton;
    ProgressBar uploadProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_photos);

        Intent intent = getIntent();
        idString = intent.getStringExtra("idString");
        photoSection = intent.getStringExtra("photoSection");
        // Defaults used when the extras are absent: person 1 and a 240 x 240 output.
        personNumber = intent.getIntExtra("personNumber", 1);
        width = intent.getIntExtra("width", 240);
        height = intent.getIntExtra("height", 240);
        eventNumber = getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");

        LinearLayout navigation = findViewById(R.id.navigation);
        TextView navigationTitle = findViewById(R.id.navigationTitle);
        ImageButton backButton = findViewById(R.id.backButton);
        TextView title = findViewById(R.id.title);
        cropView = findViewById(R.id.crop_view);
        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);

        util.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        util.styleOutlineButton(galleryButton, 0, 0, 0);
        util.styleOutlineButton(uploadButton, 76, 218, 100);
        util.applyFont(title, "regular", getBaseContext());
        util.applyFont(navigationTitle, "demi", getBaseContext());
        util.applyFont(galleryButton, "bold", getBaseContext());
        util.applyFont(uploadButton, "bold", getBaseContext());
        navigationTitle.setText(util.localize("FOTO", "PHOTO", "FOTO", "PHOTO", "FOTO", "ФОТО", getBaseContext()));
        title.setText(util.localize("Elige una foto y súbela", "Select a photo and upload it", "Selecione a foto e faça o upload", "Choisir et télécharger une photo", "Wähle ein Foto aus und lade es hoch", "Выберите фото и загрузите", getBaseContext()));
        galleryButton.setText(util.localize("GALERÍA", "GALLERY", "GALERIA", "GALERIE", "GALERIE", "ГАЛЕРЕЯ", getBaseContext()));
        uploadButton.setText(util.localize("SUBIR", "UPLOAD", "UPLOAD", "TÉLÉCHARGER", "HOCHLADEN", "ЗАГРУЗИТЬ", getBaseContext()));

        // Shows the current photo from the "photo" extra, with "emptyuserphoto" as the fallback
        // image name.
        util.loadImageIntoView(intent.getStringExtra("photo"), "emptyuserphoto", cropView, null, true, this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; onActivityResult does not check it, so any result returned to
                // this activity goes through ImagePicker.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions lead to the prompt: no gallery pick yet, or a cropper that
                // yields no bitmap. upload() calls crop() again rather than reusing this result.
                if (imageSelected == 0 || cropView.crop() == null) {
                    util.showPhotoPickPrompt(getBaseContext());
                } else {
                    upload();
                }
            }
        });

        util.setFullscreenSystemUi(getWindow());
    }

    void upload() {
        // Switches the button to its loading look; onComplete restores it whether the upload
        // worked or not.
        util.showLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
        // The cropped bitmap is scaled by the helper to the size given in the "height" and "width"
        // extras before it is written.
        Bitmap bitmap = util.scaleBitmapToFill(cropView.crop(), height, width);
        // A fixed file name in the app's private "imageDir" folder, so each upload overwrites the
        // file left by the previous one.
        File file = new File(new ContextWrapper(getApplicationContext()).getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg");
        // try-with-resources closes the stream. If writing throws, the exception is logged and the
        // method goes on to upload.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (Exception e) {
            AppLog.e(logTag, "Error writing image", e);
        }
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpg").build();
        // For example, eventNumber "3", photoSection "court", idString "a1" and personNumber 2
        // give /events/event3/court/a1_2, so a new upload for the same person replaces the old
        // object.
        final StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("/events/event" + eventNumber + "/" + photoSection + "/" + idString + "_" + personNumber);
        ref.putFile(Uri.fromFile(file), metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing fails the chained task, so the URL and Firestore steps are skipped
                // and onComplete sees the original exception.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return ref.getDownloadUrl();
            }
        }).continueWithTask(new Continuation<Uri, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Uri> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                // Only the field "photo" + personNumber is written, for example "photo2";
                // SetOptions.merge leaves the document's other fields as they are.
                Map<String, Object> photo = new HashMap<>();
                photo.put("photo" + personNumber, task.getResult().toString());
                return FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber)
                        .collection(photoSection).document(idString).set(photo, SetOptions.merge());
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Runs for both outcomes, so the button never stays in its loading state.
                util.resetLoadingButton(uploadButton, uploadProgress, 76, 218, 100);
                if (task.isSuccessful()) {
                    util.showPhotoUploadedToast(getBaseContext());
                    // The screen closes only on success; after a failure it stays open so the user
                    // can try again.
                    finish();
                } else {
                    util.showPhotoUploadError(getBaseContext());
                    AppLog.e(logTag, "Error uploading photo", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When no bitmap comes back, the cropper and imageSelected keep their previous state.
        Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
        if (bitmap != null) {
            cropView.setImageBitmap(bitmap);
            imageSelected = 1;
        }
    }
}
