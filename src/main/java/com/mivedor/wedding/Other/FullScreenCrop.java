/*
 * Lets the user pick an image from the gallery, crop or scale it, and upload it as one of an
 * event's images. The "cropImage" extra sets the mode. "launch" uses a plain ImageView and a fixed
 * 1080x1080 scale; every other value uses the CropView. "main" and "background" get photo wording,
 * the rest image wording. onCreate reads that extra before initViews, loads the current image from
 * the "photo" extra, and reads eventNumber from preferences. An upload writes a JPEG to an
 * app-private file, sends it to Storage under the event and mode, then merges the download URL
 * into the event's Firestore "images" document named after the mode.
 */
package com.mivedor.wedding.Other;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FullScreenCrop extends AppCompatActivity {

    String logTag = "FullScreenCrop";

    SharedPreferences preferences;

    WeddingViewHelper util = new WeddingViewHelper();

    FirebaseStorage storage;
    StorageReference storageRef;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;

    Button uploadButton,galleryButton;
    ProgressBar uploadProgress;

    /**
     * 0 until onActivityResult receives a picked image, then 1. The upload button refuses to
     * upload while it is 0, so the preloaded current image is never sent back.
     */
    int imageSelected = 0;

    TextView title;
    ImageView imageView;
    CropView cropView;

    /**
     * cropType comes from the "cropImage" extra and doubles as the Storage file name and the
     * Firestore document id; eventNumber comes from the "profile" preferences.
     */
    String cropType, eventNumber;

    FirebaseFirestore firestore;

    /**
     * Branches on cropType, so cropType must already be set; onCreate assigns it before calling
     * this.
     */
    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = findViewById(R.id.title);
        imageView = findViewById(R.id.imageView);

        galleryButton = findViewById(R.id.galleryButton);
        uploadButton = findViewById(R.id.uploadButton);
        uploadProgress = findViewById(R.id.uploadPB);

        cropView = findViewById(R.id.crop_view);

        util.styleOutlineButton(galleryButton,0,0,0);
        util.styleOutlineButton(uploadButton,76,218,100);

        util.applyFont(title,"regular",getBaseContext());
        util.applyFont(navigationTitle,"demi",getBaseContext());
        util.applyFont(galleryButton,"bold",getBaseContext());
        util.applyFont(uploadButton,"bold",getBaseContext());

        util.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit",getBaseContext());

        // Only "main" and "launch" get their own titles; any other value, such as "background",
        // falls through to the background wording.
        if(cropType.equals("main")){
            navigationTitle.setText(
                    util.localize("PANTALLA PRINCIPAL","MAIN IMAGE","IMAGEM PRINCIPAL","IMAGE PRINCIPALE","HAUPTBILD","ФОН МЕНЮ",getBaseContext())
            );
            title.setText(
                    util.localize("Elige una foto y súbela","Select a photo and upload it","Selecione a foto e faça o upload","Choisir et télécharger une photo","Wähle ein Foto aus und lade es hoch","Выберите фото и загрузите",getBaseContext())
            );
        } else if(cropType.equals("launch")){
            navigationTitle.setText(
                    util.localize("INVITACIÓN","INVITATION","CONVITE","INVITATION","EINLADUNG","ПРИГЛАШЕНИЕ",getBaseContext())
            );
            title.setText(
                    util.localize("Elige una foto y súbela","Select a photo and upload it","Selecione a foto e faça o upload","Choisir et télécharger une photo","Wähle ein Foto aus und lade es hoch","Выберите фото и загрузите",getBaseContext())
            );
        } else {
            navigationTitle.setText(
                    util.localize("FONDO","BACKGROUND","FUNDO","FOND","HINTERGRUNDBILD","ОБЩИЙ ФОН",getBaseContext())
            );
            title.setText(
                    util.localize("Elige una imagen y súbela","Select an image and upload it","Selecione a imagem e faça o upload","Choisir et télécharger une image","Wähle ein Bild aus und lade es hoch","Выберите изображение и загрузите его",getBaseContext())
            );
        }


        galleryButton.setText(
                util.localize("GALERÍA","GALLERY","GALERIA","GALERIE","GALERIE","ГАЛЕРЕЯ",getBaseContext())
        );

        uploadButton.setText(
                util.localize("SUBIR","UPLOAD","UPLOAD","TÉLÉCHARGER","HOCHLADEN","ЗАГРУЗИТЬ",getBaseContext())
        );

        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gallery pick with request code 1; the chosen image arrives in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent,1);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Upload only after a new image was picked from the gallery
                if (cropView.crop() == null && imageView.getDrawable() == null || imageSelected == 0) {
                    if (cropType.equals("main") || cropType.equals("background")) {
                        util.showPhotoPickPrompt(getBaseContext());
                    } else {
                        util.showImagePickPrompt(getBaseContext());
                    }
                } else {
                    // The "appAction" counter in preferences goes up on every upload attempt,
                    // before the outcome is known.
                    int appActionCount = util.getIntPreference("appAction", getBaseContext()) + 1;
                    util.saveIntPreference("appAction", appActionCount, getBaseContext());
                    // Puts the button into its loading state; every exit below, whether a write
                    // failure, upload failure, Firestore failure or success, resets it.
                    util.showLoadingButton(uploadButton, uploadProgress,76,218,100);
                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    // The same "profile.jpg" in the private "imageDir" directory is reused for
                    // each upload, overwriting what a previous upload wrote.
                    final File myImageFile = new File(directory, "profile.jpg");
                    if (cropType.equals("launch")) {
                        // Launch mode takes the bitmap from the ImageView's drawable, which must
                        // be a BitmapDrawable for this cast, and scales it to a 1080 by 1080
                        // target before compressing.
                        Bitmap croppedBitmap = util.scaleBitmapToFill(((BitmapDrawable) imageView.getDrawable()).getBitmap(), 1080, 1080);
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(myImageFile);
                            // JPEG at quality 85. If the file cannot be written, no upload runs
                            // and an error is shown.
                            if (!croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream)) {
                                // Throwing here lets a false return from compress share the same
                                // catch as a failure to open the file.
                                throw new IOException("compress failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            util.resetLoadingButton(uploadButton, uploadProgress,76,218,100);
                            util.showImageUploadError(getBaseContext());
                            return;
                        } finally {
                            // Closes the stream whether or not the write succeeded; a failure to
                            // close is only logged, and the upload still goes ahead.
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached only after a successful write, because the catch returns early.
                        uploadImage(myImageFile);
                    } else {
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(myImageFile);
                            // Other modes compress whatever region the CropView currently frames,
                            // with no extra scaling.
                            if (!cropView.crop().compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream)) {
                                throw new IOException("compress failed");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            util.resetLoadingButton(uploadButton, uploadProgress,76,218,100);
                            // Error wording follows the same photo-versus-image split as the
                            // prompts.
                            if (cropType.equals("main") || cropType.equals("background")) {
                                util.showPhotoUploadError(getBaseContext());
                            } else {
                                util.showImageUploadError(getBaseContext());
                            }
                            return;
                        } finally {
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        uploadImage(myImageFile);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreencrop);

        // Read before initViews, which chooses titles by this value.
        cropType = getIntent().getStringExtra("cropImage");

        initViews();

        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        // Defaults to "" when unset, which gives paths like "/events/event/main" and document
        // "event".
        eventNumber = preferences.getString("eventNumber", "");

        firestore = FirebaseFirestore.getInstance();

        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        // The "photo" extra is the image to show first. Launch mode hides the crop view (INVISIBLE
        // keeps its layout space) and loads into the ImageView; other modes load into the crop
        // view.
        String imageUrl  = getIntent().getStringExtra("photo");
        if (cropType.equals("launch")) {
            cropView.setVisibility(View.INVISIBLE);
            util.loadImageIntoView(imageUrl,"null",imageView,null,false,FullScreenCrop.this);
        } else {
            util.loadImageIntoView(imageUrl,"emptyfullscreenphoto",cropView,null,true,FullScreenCrop.this);
        }

        util.setFullscreenSystemUi(getWindow());
    }

    public void uploadImage(File profileImageFile){
        // For eventNumber "12" and cropType "main", the path is "/events/event12/main"; uploading
        // again in the same mode replaces that object.
        String imagePath = "/events/event" + eventNumber + "/" + cropType;
        StorageReference ref = storageRef.child(imagePath);
        final Uri file = Uri.fromFile(new File(profileImageFile.getAbsolutePath()));
        StorageMetadata.Builder bi = new StorageMetadata.Builder();
        bi.setContentType("image/jpg");
        final StorageMetadata metadata = bi.build();
        // Upload the file, then store its download URL in the event's images document
        ref.putFile(file, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing marks the chained task as failed, so getDownloadUrl is never
                    // requested after a failed upload and the else branch below reports it.
                    throw task.getException();
                }
                return ref.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(Task<Uri> task){
                if (task.isSuccessful()) {
                    AppLog.d(logTag, "metadata: " + task.getResult());
                    // For the same example, the URL is written to events/event12/images/main under
                    // the field "image".
                    DocumentReference docRef = firestore.collection("events").document("event" + eventNumber);
                    CollectionReference imageRef = docRef.collection("images");
                    DocumentReference imageDocRef = imageRef.document(cropType);
                    Map<String, Object> mainImage = new HashMap<>();
                    mainImage.put("image", task.getResult().toString());
                    // Merge keeps any other fields already in that document and only replaces
                    // "image".
                    imageDocRef.set(mainImage, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            util.resetLoadingButton(uploadButton, uploadProgress,76,218,100);
                            if (cropType.equals("main") || cropType.equals("background")) {
                                util.showPhotoUploadedToast(getBaseContext());
                            } else {
                                util.showImageUploadedToast(getBaseContext());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            util.resetLoadingButton(uploadButton, uploadProgress,76,218,100);
                            if (cropType.equals("main") || cropType.equals("background")) {
                                util.showPhotoUploadError(getBaseContext());
                            } else {
                                util.showImageUploadError(getBaseContext());
                            }
                            AppLog.e(logTag, "Error updating document", e);
                        }
                    });
                } else {
                    // Covers both a failed upload and a failed URL request; both are logged with
                    // the same message.
                    util.resetLoadingButton(uploadButton, uploadProgress,76,218,100);
                    if (cropType.equals("main") || cropType.equals("background")) {
                        util.showPhotoUploadError(getBaseContext());
                    } else {
                        util.showImageUploadError(getBaseContext());
                    }
                    AppLog.e(logTag, "Error updating document", task.getException());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image marks an image as selected, whatever the request code.
        // Launch images go to the ImageView; all others go to the crop view.
        if(data != null && resultCode == RESULT_OK){
            // ImagePicker turns the pick result into a Bitmap; the flag is then set so the upload
            // button accepts the new image.
            Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
            imageSelected = 1;
            if(cropType.equals("launch")){
                imageView.setImageBitmap(bitmap);
            } else {
                cropView.setImageBitmap(bitmap);
            }
        }
    }

}
