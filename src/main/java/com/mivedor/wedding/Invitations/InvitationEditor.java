/*
 * Edits a purchasable invitation template. Its image layers can be recoloured and its text layers
 * rewritten, restyled, moved and hidden, and the result is saved or bought. The data comes from
 * the "invitationMap" intent extra. populateEditor splits it into colorItems (the image entries
 * that carry a "color") and textItems. Each entry is mirrored by a child view in imagesLayout or
 * textsLayout, and the two are matched through integer tags (100+ for images, 300+ for texts).
 * Editing methods change the map entry and the tagged view together and set hasUnsavedChanges.
 * Saving uploads a snapshot of templateLayout to Firebase Storage and writes its URL plus the item
 * lists to Firestore. Buying goes through the billing processor, consumes the purchase, uploads to
 * a "purchased" path and calls the "addFeature" cloud function.
 */
package com.mivedor.wedding.Invitations;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.text.LineBreaker;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import com.facebook.appevents.AppEventsLogger;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lifecycle: onCreate binds views and creates the Firebase and billing clients. It then defers
 * populateEditor until imagesLayout has a height. onDestroy releases billing and removes every
 * Firestore listener collected in registrations.
 */
public class InvitationEditor extends AppCompatActivity {

    //region Instances
    //Firebase
    FirebaseFirestore firestore;
    /**
     * Every snapshot listener added in onCreate is stored here, so that onDestroy can detach it
     * and no more callbacks reach a destroyed activity.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    private FirebaseFunctions functions;
    FirebaseStorage storage;
    StorageReference storageReference;
    /**
     * A positive double stored under the invitation's purchaseId key overrides the template price.
     * addFeature, continuePurchase and updatePriceText all read it.
     */
    FirebaseRemoteConfig remoteConfig;

    //Billing
    BillingProcessor billing;
    /**
     * The "profile" preferences supply eventNumber, which builds every Storage and Firestore path.
     * They also cache the store's localized price text under "priceLocale".
     */
    SharedPreferences preferences;
    Button previewButton, sendButton, doneButton;
    //endregion

    //region Variables
    String eventNumber, documentId, priceLocale;
    /**
     * density turns text sizes, which are in a 1920-unit design height, into sp values. It also
     * gives the one-dp border stroke width.
     */
    float screenWidth, density;
    String logTag = "InvitationEditor";
    WeddingViewHelper utils = new WeddingViewHelper();

    //RecyclerViews
    LinearLayoutManager colorsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager textsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager fontsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    //Invitation targets
    final ArrayList<Target> pendingImageTargets = new ArrayList<>();

    //Saving
    Dialog savingDialog;
    ProgressBar purchaseProgress, saveProgress;

    //Invitation Data
    HashMap<String, Object> invitationMap = null;
    /**
     * Holds the same map objects as the invitation's "images" list, limited to entries that have a
     * "color". When the editor saves, only these maps are written as "images".
     */
    ArrayList<Map<String, Object>> colorItems;
    /**
     * After populateEditor this is the invitation's own "texts" list. The "[add]" placeholder sits
     * at index 0, so the real text entries start at index 1.
     */
    ArrayList<Map<String, Object>> textItems;
    /**
     * Fixed order of font names. applyFont's position argument indexes into this list.
     */
    List<String> fontNames;
    /**
     * Fields of the price document whose "iso" matches priceLocale. updatePriceText looks up a
     * formatted price string as a key here and appends the "currency" field.
     */
    Map<String, Object> prices;
    //endregion

    //region Selectors
    int selectedColorIndex = 0, editingTextIndex = 1, selectedFontTextIndex = 1;
    //endregion

    //region State
    int saveRetries, purchaseRetries, selectedTextColorIndex, hasUnsavedChanges;
    /**
     * The send button only opens the invite screen when this is true.
     */
    boolean purchased = false;
    //endregion

    //region Views
    NestedScrollView scrollView;
    AppEventsLogger analytics;

    //Navigation Bar
    LinearLayout navigationLayout;
    TextView navigationTitle;
    ImageButton backButton;

    //Invitation preview
    RelativeLayout backgroundLayout, templateLayout, imagesLayout, textsLayout;
    TextView previewLeftTitle, previewRightTitle;
    Button saveButton;
    TextView saveTitle, saveInvitationTitle;
    TextView purchaseTitle;
    Button purchaseButton;

    //Editors
    TextView colorsTitle, textsTitle;
    Button colorsSetColorButton, textsSetColorButton;
    RecyclerView colorsList, textsList, fontsList;

    //Color pickers
    LinearLayout colorsPicker, textsPicker;
    ColorPickerView colorsPickerView, textsPickerView;
    LightnessSlider colorsSlider, textsSlider;
    RelativeLayout doneLayout;
    //endregion

    //region Adapters
    TextItemAdapter textsAdapter;
    ColorAdapter colorsAdapter;
    FontAdapter fontsAdapter;
    //endregion

    //region View Bindings
    public void bindViews() {
        //Navigation bar
        navigationLayout = findViewById(R.id.navigation);
        // Views are looked up in the order they appear in the layout. Every later call assumes
        // these ids exist in R.layout.invitation_editor.
        navigationTitle =findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        // With unsaved edits (flag equal to 1) the helper's exit dialog is shown instead of
        // closing, so the user can choose whether to discard the changes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasUnsavedChanges == 1) {
                    utils.showExitDialog(InvitationEditor.this);
                } else {
                    finish();
                    // After finish() the code asks the runtime to run finalizers and collect
                    // garbage. These calls are only requests to the VM, so nothing is guaranteed
                    // to be freed at this point.
                    System.runFinalization();
                    Runtime.getRuntime().gc();
                    System.gc();
                }
            }
        });

        scrollView = findViewById(R.id.nestedScrollView);

        //Invitation preview
        backgroundLayout = findViewById(R.id.backgroundFrameLayout);
        templateLayout = findViewById(R.id.templateLayout);
        imagesLayout = findViewById(R.id.imagesView);
        textsLayout = findViewById(R.id.textsView);

        //Titles and buttons
        previewLeftTitle = findViewById(R.id.previewLeftTitle);
        previewRightTitle = findViewById(R.id.previewRightTitle);
        colorsTitle = findViewById(R.id.colorsTitle);

        //Color Recycler View
        colorsList = findViewById(R.id.listViewColors);
        colorsPicker = findViewById(R.id.colorsColorPicker);
        colorsSetColorButton = findViewById(R.id.colorsSetColorButton);
        colorsPickerView = findViewById(R.id.colorsColorPickerView);
        colorsSlider = findViewById(R.id.colorsColorSlider);

        //Texts Recycler View
        textsTitle = findViewById(R.id.textsTitle);
        textsList = findViewById(R.id.listViewTexts);
        fontsList = findViewById(R.id.listViewFonts);

        //Text Color Picker
        textsPicker = findViewById(R.id.textsColorPicker);
        textsSetColorButton = findViewById(R.id.textsSetColorButton);
        textsPickerView = findViewById(R.id.textsColorPickerView);
        textsSlider = findViewById(R.id.textsColorSlider);

        //Save Toolbar
        saveInvitationTitle = findViewById(R.id.saveInvitationTitle);
        saveTitle = findViewById(R.id.saveTitle);
        previewButton= findViewById(R.id.previewButton);
        saveButton = findViewById(R.id.saveButton);
        saveProgress = findViewById(R.id.savePB);

        //Purchase Toolbar
        purchaseTitle = findViewById(R.id.purchaseTitle);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseProgress = findViewById(R.id.purchasePB);

        //Send Toolbar
        sendButton = findViewById(R.id.sendButton);

        //Done button
        doneLayout = findViewById(R.id.doneLayout);
        doneButton = findViewById(R.id.doneButton);

        //Styling
        utils.applyFont(colorsTitle, "demi", getBaseContext());
        // Each style name passed here ("demi", "bold", "regular") is resolved by the helper
        // against the base context.
        utils.applyFont(colorsSetColorButton, "bold", getBaseContext());
        utils.applyFont(previewLeftTitle, "demi", getBaseContext());
        utils.applyFont(previewRightTitle, "demi", getBaseContext());
        utils.applyFont(textsTitle, "demi", getBaseContext());
        utils.applyFont(textsSetColorButton, "bold", getBaseContext());
        utils.applyFont(saveInvitationTitle, "demi", getBaseContext());
        utils.applyFont(saveTitle, "regular", getBaseContext());
        utils.applyFont(previewButton, "bold", getBaseContext());
        utils.applyFont(saveButton, "bold", getBaseContext());
        utils.applyFont(purchaseTitle, "regular", getBaseContext());
        utils.applyFont(purchaseButton, "bold", getBaseContext());
        utils.applyFont(sendButton, "bold", getBaseContext());

        // All four action buttons get the same outline styling values. The same values are passed
        // again wherever these buttons leave or return to a loading state.
        utils.styleOutlineButton(previewButton, 76, 218, 100);
        utils.styleOutlineButton(saveButton, 76, 218, 100);
        utils.styleOutlineButton(purchaseButton, 76, 218, 100);
        utils.styleOutlineButton(sendButton, 76, 218, 100);

        //Localize
        colorsTitle.setText(utils.localize(
                "Cambia los colores",
                "Change the colors",
                "Mude as cores",
                "Changez les couleurs",
                "Ändere die Farben",
                "Измените цвета",
                getBaseContext()));
        // Every localize call passes the same six translations in a fixed order (Spanish, English,
        // Portuguese, French, German, Russian) plus a context, and the helper returns one of them.
        previewLeftTitle.setText(utils.localize(
                "VISTA PREVIA",
                "PREVIEW",
                "VISTA PRÉVIA",
                "PRÉVISUALISATION",
                "VORSCHAU",
                "ПРЕДПРОСМОТР",
                getBaseContext()));
        previewRightTitle.setText(utils.localize(
                "VISTA PREVIA",
                "PREVIEW",
                "VISTA PRÉVIA",
                "PRÉVISUALISATION",
                "VORSCHAU",
                "ПРЕДПРОСМОТР",
                getBaseContext()));
        textsTitle.setText(utils.localize(
                "Escribe los textos",
                "Specify the texts",
                "Digite os textos",
                "Spécifiez les textes",
                "Gib Texte an",
                "Укажите тексты",
                getBaseContext()));
        saveInvitationTitle.setText(utils.localize(
                "Guarda la invitación",
                "Save the invitation",
                "Salve o convite",
                "Sauvegardez l'invitation",
                "Speichere die Einladung",
                "Сохраните приглашение",
                getBaseContext()));
        saveTitle.setText(utils.localize(
                "Puedes guardar la invitación para seguir editándola luego",
                "You can save the invitation to continue editing it later",
                "Você pode salvar convite para continuar editando-o mais tarde",
                "Vous pouvez sauvegarder l'invitation pour continuer sa modification plus tard",
                "Du kannst die Einladung speichern, um sie später weiter zu bearbeiten",
                "Вы можете сохранить приглашение, чтобы продолжить его редактирование позже",
                getBaseContext()));
        previewButton.setText(utils.localize(
                "VER",
                "PREVIEW",
                "VISUALIZAR",
                "PREVIEW",
                "VORSCHAU",
                "ПРЕВЬЮ",
                getBaseContext()));
        saveButton.setText(utils.localize(
                "GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ",
                getBaseContext()));
        purchaseButton.setText(utils.localize(
                "COMPRAR",
                "PURCHASE",
                "COMPRAR",
                "ACHETER",
                "KAUFEN",
                "КУПИТЬ",
                getBaseContext()));
        sendButton.setText(utils.localize(
                "ENVIAR",
                "SEND",
                "ENVIAR",
                "ENVOYER",
                "SENDEN",
                "ОТПРАВИТЬ",
                getBaseContext()));
        colorsSetColorButton.setText(utils.localize(
                "Establecer color",
                "Set color",
                "Definir a cor",
                "Établir la couleur",
                "Farbe festlegen",
                "Установить цвет",
                getBaseContext()));
        textsSetColorButton.setText(utils.localize(
                "Establecer color",
                "Set color",
                "Definir a cor",
                "Établir la couleur",
                "Farbe festlegen",
                "Установить цвет",
                getBaseContext()));
        doneButton.setText(utils.localize(
                "Hecho",
                "Done",
                "Feito",
                "Fait",
                "Fertig",
                "Готово",
                getBaseContext()));

        //Listeners
        colorsSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor("colors");
            }
        });
        // This runs on every layout pass. While the text colour picker is visible, each pass
        // scrolls it into view. The target y adds the picker's top to its grandparent's top, which
        // assumes the grandparent sits directly in the scroll content.
        textsPicker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (textsPicker.getVisibility() == View.VISIBLE) {
                    int y = ((View) textsPicker.getParent().getParent()).getTop() + textsPicker.getTop();
                    scrollView.smoothScrollTo(scrollView.getScrollX(), y);
                }
            }
        });
        textsSetColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyColor("texts");
            }
        });
        // Builds the preview from the view's drawing cache, JPEG-encodes it at quality 80 and
        // passes the bytes as an intent extra. If anything throws, it compresses again at quality
        // 65 and starts the preview. If the cache is null, it shows a toast instead.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(InvitationEditor.this, InvitationPreview.class);
                // The drawing cache is switched on only long enough to grab the bitmap. It is
                // switched off again at the end of the handler so the cached bitmap is not kept.
                templateLayout.setDrawingCacheEnabled(true);
                Bitmap b = templateLayout.getDrawingCache();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (b != null) {
                    try {
                        b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        intent.putExtra("invitationImageArray", baos.toByteArray());
                        startActivity(intent);
                    } catch (Exception e) {
                        b.compress(Bitmap.CompressFormat.JPEG, 65, baos);
                        intent.putExtra("invitationImageArray", baos.toByteArray());
                        startActivity(intent);
                    }
                } else {
                    utils.showAlertToast(
                            "La vista previa no está disponible",
                            "Preview is not available at the moment",
                            "A visualização não está disponível",
                            "La prévisualisation n'est pas disponible",
                            "Vorschau momentan nicht verfügbar",
                            "Предпросмотр недоступен",
                            getBaseContext());
                }
                templateLayout.setDrawingCacheEnabled(false);
            }
        });
        // Save flow: show the loading dialog, write a capture to a private file and upload it
        // under a timestamped "saved" path. The upload's download URL then either updates the
        // existing Firestore document or creates a new one. Every exit path dismisses the dialog
        // and resets the button.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Define dialog
                savingDialog = new Dialog(InvitationEditor.this);
                utils.showLoadingDialog(
                        "Guardando la invitación",
                        "Saving the invitation",
                        "Salvando convite",
                        "Sauvegarde de l'invitation en cours",
                        "Einladung wird gespeichert",
                        "Сохранение приглашения",
                        savingDialog,
                        getBaseContext());
                utils.showLoadingButton(saveButton, saveProgress, 76, 218, 100);

                //Save the image in the storage directory as editable invitation
                StorageReference imagesReference = storageReference.child("/events/event" + eventNumber + "/invitations/saved/" + Calendar.getInstance().getTimeInMillis());

                //Define local file to store image away from gallery. This needs to store the picture temporarily to upload.
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // The temporary file lives in the app-private "imageDir" directory with a fixed
                // name. saveAndPurchase uses the same file, so each upload overwrites the previous
                // capture.
                File directory = cw.getDir("imageDir", MODE_PRIVATE);
                File mypath=new File(directory,"profile.jpeg");
                FileOutputStream fosLocal = null;

                try {
                    fosLocal = new FileOutputStream(mypath);
                    // captureInvitationBitmap scales the template to 960x1344, or to a smaller
                    // size when memory runs out, before it is encoded at JPEG quality 80.
                    captureInvitationBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fosLocal);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        fosLocal.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //Define metadata
                StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
                metadataBuilder.setContentType("image/jpeg");
                StorageMetadata metadata = metadataBuilder.build();

                // The upload is chained into a getDownloadUrl request, so the completion listener
                // receives the public URL of the file just uploaded rather than the upload
                // snapshot.
                imagesReference.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)
                        .continueWithTask(new com.google.android.gms.tasks.Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                    @Override
                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                        // Rethrowing makes the chained task fail with the upload's exception,
                        // which sends control to the else branch of the completion listener below.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        // Continue with the task to get the download URL
                        return imagesReference.getDownloadUrl();
                    }
                }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if (task.isSuccessful()) {
                            //Find texts and color data
                            ArrayList<Map<String, Object>> cItems = new ArrayList<>();
                            // The image entries are copied into a fresh list, which becomes the
                            // document's "images" field.
                            for (int i = 0; i < colorItems.size(); i++) {
                                cItems.add(colorItems.get(i));
                            }
                            ArrayList<Map<String, Object>> tItems = new ArrayList<>();
                            // The "[add]" placeholder row is UI-only and is dropped before saving.
                            // Entries whose "text" is null are still kept, because they show a
                            // localized default text.
                            for (int i = 0; i < textItems.size(); i++) {
                                if (textItems.get(i).get("text") == null || !textItems.get(i).get("text").toString().equals("[add]")) {
                                    tItems.add(textItems.get(i));
                                }
                            }

                            // An empty documentId means the invitation has never been saved, so a
                            // new document is added. Otherwise the same document is updated in
                            // place.
                            if (documentId.length() > 0) {
                                //Save edited invitation
                                String oldImageURL = invitationMap.get("image").toString();
                                // The URL is captured outside the success callback so
                                // invitationMap can be pointed at the new image once the update
                                // succeeds.
                                String newImageURL = task.getResult().toString();
                                // Texts, images, the saved flag, the new image URL and a server
                                // timestamp are written in a single update call on the event's
                                // "digital invitations" collection.
                                firestore.collection("events").document("event"+ eventNumber).collection("digital invitations").document(documentId)
                                        .update("texts", tItems,
                                                "images", cItems,
                                                "saved", true,
                                                "image", task.getResult().toString(),
                                                "date", FieldValue.serverTimestamp())
                                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // Recording the new URL means the next save deletes
                                                // this upload rather than one already removed.
                                                invitationMap.put("image", newImageURL);
                                                savingDialog.dismiss();
                                                utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                                                utils.showSuccessToast("Has guardado la invitación",
                                                        "You have saved the invitation",
                                                        "Você salvou convite",
                                                        "Vous avez sauvegardé l'invitation",
                                                        "Du hast die Einladung gespeichert",
                                                        "Вы сохранили приглашение",
                                                        getBaseContext());
                                                // Each successful save cancels any pending purchase
                                                // reminder and schedules a fresh one.
                                                showSendNotification();
                                                hasUnsavedChanges = 0;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        savingDialog.dismiss();
                                        utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                                        utils.showErrorToast("Error al guardar la invitación",
                                                "Error while saving the invitation",
                                                "Erro ao salvar convite",
                                                "Erreur de sauvegarde de l'invitation",
                                                "Beim Speichern der Einladung ist ein Fehler aufgetreten",
                                                "Ошибка при сохранении приглашения",
                                                getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                                // The old image is deleted as soon as the update is issued,
                                // without waiting for its result. URLs containing "purchased" are
                                // kept, because saveAndPurchase uploads the bought image under a
                                // "purchased" path.
                                if (!oldImageURL.contains("purchased")) {
                                    //Only delete old image if it's not in the final (purchase) photo.
                                    storage.getReferenceFromUrl(oldImageURL).delete().addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            AppLog.log(logTag, "filter image deleting error:" + e);
                                        }
                                    });
                                }
                            } else {
                                //Save new invitation
                                Map<String,Object> invitation = new HashMap<>();
                                invitation.put("texts", tItems);
                                invitation.put("images", cItems);
                                // The template's price and purchaseId are carried into the new
                                // document next to the user's edits.
                                invitation.put("price", invitationMap.get("price"));
                                invitation.put("purchaseId", invitationMap.get("purchaseId"));
                                invitation.put("saved", true);
                                invitation.put("image", task.getResult().toString());
                                invitation.put("date", FieldValue.serverTimestamp());

                                firestore.collection("events").document("event" + eventNumber).collection("digital invitations")
                                        .add(invitation)
                                        .addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<DocumentReference>() {
                                            @Override
                                            public void onSuccess(DocumentReference documentReference) {
                                                savingDialog.dismiss();
                                                utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                                                utils.showSuccessToast("Has guardado la invitación",
                                                        "You have saved the invitation",
                                                        "Você salvou convite",
                                                        "Vous avez sauvegardé l'invitation",
                                                        "Du hast die Einladung gespeichert",
                                                        "Вы сохранили приглашение",
                                                        getBaseContext());
                                                // Storing the new id makes later saves in this
                                                // session take the update branch instead of creating
                                                // duplicate documents.
                                                documentId = documentReference.getId();
                                                invitationMap.put("image", task.getResult().toString());
                                                showSendNotification();
                                                hasUnsavedChanges = 0;
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(final Exception e) {
                                        savingDialog.dismiss();
                                        utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                                        utils.showErrorToast("Error al guardar la invitación",
                                                "Error while saving the invitation",
                                                "Erro ao salvar convite",
                                                "Erreur de sauvegarde de l'invitation",
                                                "Beim Speichern der Einladung ist ein Fehler aufgetreten",
                                                "Ошибка при сохранении приглашения",
                                                getBaseContext());
                                        AppLog.error(logTag, "Error updating document", e);
                                    }
                                });
                            }
                        } else {
                            // Reached when either the upload or the download-URL request failed.
                            // The exception rethrown in the continuation is logged here.
                            savingDialog.dismiss();
                            utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                            utils.showErrorToast("Error al guardar la invitación",
                                    "Error while saving the invitation",
                                    "Erro ao salvar convite",
                                    "Erreur de sauvegarde de l'invitation",
                                    "Beim Speichern der Einladung ist ein Fehler aufgetreten",
                                    "Ошибка при сохранении приглашения",
                                    getBaseContext());
                            AppLog.error(logTag, "Error updating document", task.getException());
                        }
                    }
                });
            }
        });
        // On API levels 23 to 32, a missing storage-write permission triggers the request (code
        // 101) and stops. The user has to tap again once the permission is granted. On other API
        // levels the purchase goes ahead without the check.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(InvitationEditor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
                        ActivityCompat.requestPermissions(InvitationEditor.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                        return;
                    }
                }
                // Both retry counters are reset per tap. continuePurchase allows two extra
                // billing-initialization attempts and saveAndPurchase two extra uploads.
                purchaseRetries = 0;
                saveRetries = 0;
                utils.showLoadingButton(purchaseButton, purchaseProgress, 76, 218, 100);
                analytics.logEvent("purchaseInvitationStart");
                continuePurchase();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (purchased) {
                    // The helper opens the activity identified by the "Administration" and
                    // "Invite" names.
                    utils.openActivityByName("Administration", "Invite", InvitationEditor.this);
                } else {
                    utils.showAlertToast(
                            "Para enviar esta invitación a tu gente, primero tienes que comprarla",
                            "To send this invitation to guests you must purchase it",
                            "Para enviar este convite aos convidados, você precisa comprá-lo",
                            "Il vous faut acheter cette invitation pour pouvoir l'envoyer à vos invités",
                            "Um diese Einladung den Gästen abzusenden, musst du sie erst kaufen",
                            "Чтобы отправить это приглашение гостям, вы должны купить его",
                            getBaseContext());
                }
            }
        });
        // Commits the text typed in the row being edited. Row 0 is the "[add]" placeholder, so
        // only indices above 0 are handled. If that row has no bound view holder (for example,
        // scrolled off), nothing is committed and the Done bar stays visible.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.log(logTag, "done int:" + editingTextIndex);
                if (editingTextIndex > 0 && textsList.findViewHolderForAdapterPosition(editingTextIndex) != null) {
                    // The typed text is read straight from the row's view, because the list item
                    // map is updated only through setTextContent.
                    TextView currentTV = textsList.findViewHolderForAdapterPosition(editingTextIndex).itemView.findViewById(R.id.text);
                    String currentText = currentTV.getText().toString();
                    hideKeyboard();
                    setTextContent(editingTextIndex, currentText);
                    doneLayout.setVisibility(View.GONE);
                }
            }
        });
        // The Done bar follows the soft keyboard: it appears when the keyboard opens and hides
        // when it closes.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(this, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                if (!keyboardVisible) {
                    doneLayout.setVisibility(View.GONE);
                } else {
                    doneLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }
    //endregion

    //region Main
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_editor);
        // FLAG_SECURE stops the window content from appearing in screenshots, screen recordings
        // and the recent-apps thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Views and listeners are bound before the Firebase clients are created. This works
        // because the listeners touch those fields only when clicked, after onCreate has finished.
        bindViews();

        //Instantiations
        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        functions = FirebaseFunctions.getInstance();
        preferences  = getSharedPreferences("profile", Context.MODE_PRIVATE);

        //Billing client
        billing = new BillingProcessor(this, utils.getServiceKey(), utils.getNumericId(), new BillingProcessor.IBillingHandler() {
            // The product is consumed right after purchase so it can be bought again for another
            // invitation. Only after consumption succeeds is the bought image uploaded, with a
            // fresh capture of the template.
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        utils.cancelNotification("purchaseInvitationNotification", getBaseContext());
                        saveAndPurchase(captureInvitationBitmap());
                        analytics.logEvent("purchaseInvitationCompleted");
                    }

                    @Override
                    public void onPurchasesError() {
                    }
                });
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // A billing error can arrive before any save dialog exists, so the dialog is only
                // dismissed if one was created. The purchase button is always reset.
                if (savingDialog != null) {
                    savingDialog.dismiss();
                }
                utils.resetLoadingButton(purchaseButton, purchaseProgress, 76, 218, 100);
                if (error != null) {
                    utils.showErrorToast(
                            "Error:" + error.getLocalizedMessage(),
                            "Error:" + error.getLocalizedMessage(),
                            "Erro:" + error.getLocalizedMessage(),
                            "Erreur :" + error.getLocalizedMessage(),
                            "Fehler:" + error.getLocalizedMessage(),
                            "Ошибка:" + error.getLocalizedMessage(),
                            getBaseContext());
                }
                analytics.logEvent("purchaseInvitationFailed");
            }

            @Override
            public void onBillingInitialized() {
                AppLog.log(logTag, "onBillingInitialized: ");
                //Acquire locale price

                String invitationProductId = "wedding.1.00";
                // Fetches the store listing for this product id and caches its localized price
                // text. Only the preference is written. The priceLocale field was already read in
                // onCreate, so the new value is used for price matching on a later launch.
                billing.getPurchaseListingDetailsAsync(invitationProductId, new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> skuDetailsList) {
                        SkuDetails product = skuDetailsList.get(0);
                        if (product != null) {
                            preferences.edit().putString("priceLocale", product.priceText).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                        // Can handle an error here.
                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

        //Variables
        eventNumber = preferences.getString("eventNumber", "");
        // The display metrics supply the screen width. Density comes from the resources' metrics
        // and is used for all dp and sp conversions.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;

        //Customize template layout
        GradientDrawable borders = new GradientDrawable();
        // One dp, rounded to whole pixels, becomes the border width around the invitation preview.
        // Its fill is fully transparent.
        borders.setStroke(Math.round(density), Color.argb(255, 239, 239,244));
        borders.setColor(Color.argb(0, 255, 255, 255));
        backgroundLayout.setBackground(borders);

        screenWidth = metrics.widthPixels;
        utils.getStringPreference("supportEmail", getBaseContext());
        // priceLocale is matched against each price document's "iso" field in the snapshot
        // listener below. An empty string matches only documents whose iso is empty.
        priceLocale = preferences.getString("priceLocale", "");

        //Instantiate Lists
        colorsList.setHasFixedSize(true);
        colorsList.setVerticalScrollBarEnabled(false);
        colorsList.setLayoutManager(colorsLayoutManager);
        textsList.setHasFixedSize(true);
        textsList.setVerticalScrollBarEnabled(false);
        textsList.setLayoutManager(textsLayoutManager);
        fontsList.setHasFixedSize(true);
        fontsList.setVerticalScrollBarEnabled(false);
        fontsList.setLayoutManager(fontsLayoutManager);

        // Like the text colour picker, the font list is scrolled into view on every layout pass
        // while it is visible.
        fontsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fontsList.getVisibility() == View.VISIBLE) {
                    int y = ((View) fontsList.getParent().getParent()).getTop() + fontsList.getTop();
                    scrollView.smoothScrollTo(scrollView.getScrollX(), y);
                }
            }
        });

        //Navigation Bar
        utils.styleNavigationBar(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        //Interface and data
        invitationMap = (HashMap<String, Object>) getIntent().getSerializableExtra("invitationMap");

        // A null extra is turned into "" so the save handler can choose between update and add
        // with length() alone.
        documentId = getIntent().getStringExtra("idString");
        if (documentId == null) {
            documentId = "";
        }
        // populateEditor sizes and positions views from imagesLayout's and textsLayout's heights,
        // which are 0 before layout. The listener removes itself first so the editor is built only
        // once.
        imagesLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imagesLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                populateEditor();
            }
        });
        // Live listener on the price collection. Each snapshot rebuilds prices and refreshes the
        // price text, so later server changes show up without reopening the screen.
        registrations.add(firestore.collection("purchase").document("settings").collection("prices")
                .addSnapshotListener(new com.google.firebase.firestore.EventListener<com.google.firebase.firestore.QuerySnapshot>() {
                    @Override
                    public void onEvent(com.google.firebase.firestore.QuerySnapshot value, FirebaseFirestoreException e) {
                        // prices is reset before the error check, so after a failed snapshot it
                        // stays empty until the next successful event.
                        prices = new HashMap<String, Object>();
                        if (e != null) {
                            AppLog.error(logTag, "Listen failed purchase prices:", e);
                            return;
                        }

                        for(com.google.firebase.firestore.QueryDocumentSnapshot doc: value) {
                            // If several documents share the same iso, the last one iterated wins.
                            if (doc.get("iso") != null && doc.get("iso").toString().equals(priceLocale)) {
                                prices = doc.getData();
                            }
                        }
                        updatePriceText();
                    }
                }));

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredInvitationEditor");
        utils.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onDestroy() {
        // Billing is released and every registered Firestore listener removed, so no callback
        // touches this activity after it is destroyed.
        if (billing != null) {
            billing.release();
        }
         for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
       super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // Only request code 101 (storage write) is handled. An empty result or a denial
                // shows the photo-permission dialog.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    utils.showPhotoPermissionDialog(this);
                }
            }
        }
    }

    /**
     * Reports the purchase to the "addFeature" callable function with the purchaseId, an integer
     * price, a fixed "download" value and the event number. Failures and "error" results are only
     * logged, and nothing here waits for or depends on the result.
     */
    public void addFeature() {
        Map<String, Object> data = new HashMap<>();
        data.put("purchaseId", invitationMap.get("purchaseId").toString());
        // Math.round on a float gives an int. For example a stored price "4.99" is sent as 5, or a
        // remote override of 2.99 as 3.
        data.put("price", Math.round(Float.parseFloat(invitationMap.get("price").toString())));
        if (remoteConfig.getDouble(invitationMap.get("purchaseId").toString()) > 0) {
            data.put("price", Math.round(remoteConfig.getDouble(invitationMap.get("purchaseId").toString())));
        }
        data.put("download", "nothing");
        data.put("eventNumber", eventNumber);
        functions
                .getHttpsCallable("addFeature")
                .call(data).continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
            @Override
            public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                    // getResult throws when the call failed. That makes this continuation's task
                    // fail, and the failure is handled in the completion listener as an
                    // unsuccessful task.
                    HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                    return result;
            }
        }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {
                    AppLog.log(logTag, "!task: " + task.getException());
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        ffe.getCode();
                        Object details = ffe.getDetails();
                        AppLog.log(logTag, "getPasswords exc: " + details);
                    }
                } else {
                    // A call that returns normally can still report a problem through an "error"
                    // key. That case is only logged.
                    if (task.getResult().containsKey("error")) {
                        AppLog.log(logTag, "error: " + task.getResult());
                    }
                }
            }
        });
    }
    //endregion

    public void addTextField() {
        // All edit panels are closed so that no picker is left pointing at an index shifted by the
        // insertion below.
        textsPicker.setVisibility(View.GONE);
        colorsPicker.setVisibility(View.GONE);
        fontsList.setVisibility(View.GONE);
        HashMap<String, Object> newTextItem = new HashMap<String, Object>();
        // "[empty]" is the stored marker for a blank text. populateEditor shows it as an empty
        // string, and setTextContent writes it back whenever the user clears a text.
        String newText = "[empty]";
        // Default geometry is in design units where the layout height equals 1920. The defaults
        // are a 20-unit left offset, a top position of 670, a width of 1330 and a font size of
        // 100.
        int offset = 20;
        int position = 670;
        int width = 1330;
        int fontSize = 100;
        newTextItem.put("text", newText);
        newTextItem.put("position", position);
        newTextItem.put("width", width);
        newTextItem.put("offset", offset);
        newTextItem.put("alignment", "center");
        newTextItem.put("fontSize", fontSize);
        HashMap<String, Object> color = new HashMap<String, Object>();
        // Colour components are stored as fractions from 0 to 1. These three round to RGB 240,
        // 158, 176 when the view colour is built below.
        color.put("red", 0.94f);
        color.put("green", 0.62f);
        color.put("blue", 0.69f);
        newTextItem.put("color", color);
        // Text tags follow populateEditor's 300 + index scheme. With four text views already
        // present, the new item and view both get tag 304.
        newTextItem.put("tag", textsLayout.getChildCount() + 300);
        newTextItem.put("font", "AvenirNext-DemiBold");
        // Index 0 always holds the "[add]" placeholder, so new texts go in at index 1 and appear
        // first among the real texts.
        textItems.add(1, newTextItem);
        if (textsAdapter == null) {
            textsAdapter = new TextItemAdapter(InvitationEditor.this, textItems);
            try {
                textsList.setAdapter(textsAdapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            textsAdapter.refreshItems(textItems);
        }


        //Add empty TextView to layout
        TextView newTV = new TextView(getApplicationContext());
        setTextGravity(newTextItem.get("alignment").toString(), newTV);
        newTV.setTextColor(
                Color.argb(
                        255,
                        Math.round(Float.parseFloat(color.get("red").toString())*255),
                        Math.round(Float.parseFloat(color.get("green").toString())*255),
                        Math.round(Float.parseFloat(color.get("blue").toString())*255)
                )
        );
        newTV.setText("");
        utils.applyFontOrPrompt(newTV, newTextItem.get("font").toString(), InvitationEditor.this);
        // Unit 2 is scaled pixels. The size is fontSize × layout height / density / 1920. For
        // example 100 × 960 px / 2 / 1920 = 25 sp, which is 50 px at normal font scale, the same
        // as 100 × 960/1920.
        newTV.setTextSize(2, ((Float.parseFloat(newTextItem.get("fontSize").toString())*textsLayout.getHeight()/density)/1920f));
        newTV.setIncludeFontPadding(false);
        newTV.setTag(textsLayout.getChildCount() + 300);

        RelativeLayout.LayoutParams newTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Offset, width and position are converted to pixels with getScaleFactor. With
        // imagesLayout 960 px tall the factor is 0.5, so the default offset of 20 becomes a 10 px
        // start margin.
        newTextParams.setMarginStart(Math.round((Float.parseFloat(newTextItem.get("offset").toString()))*getScaleFactor()));
        newTextParams.width = Math.round((Float.parseFloat(newTextItem.get("width").toString()))*getScaleFactor());
        newTextParams.topMargin = Math.round((Float.parseFloat(newTextItem.get("position").toString()))*getScaleFactor());
        newTV.setLayoutParams(newTextParams);

        textsLayout.addView(newTV);
        // hasUnsavedChanges is an int used as a flag. 1 makes the back button show the exit
        // dialog, and a successful save sets it back to 0.
        hasUnsavedChanges = 1;
    }

    //region Edit Methods
    //region Text toolbar
    public void setTextAlignment(int index, String alignment) {
        // Edits find their view by tag rather than by child index. This keeps them working after
        // resizeText has moved a view to the end of textsLayout.
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());

        for (int i = 0; i < textsLayout.getChildCount(); i++) {
            TextView currentTV = (TextView) textsLayout.getChildAt(i);
            int currentTag = (Integer) currentTV.getTag();
            if (currentTag == tag) {
                    // The list holds the map itself, so the change also updates the same object
                    // inside invitationMap's "texts" list.
                    HashMap<String, Object> modifiedItem = (HashMap<String, Object>) textItems.get(index);
                    modifiedItem.put("alignment", alignment);
                    setTextGravity(modifiedItem.get("alignment").toString(), currentTV);
                    textItems.set(index, modifiedItem);
                    refreshList(textsList);
                }
            }
    }

    /**
     * Shows one colour picker, hides the other panels and seeds the picker with the item's stored
     * colour. It also records the index that applyColor will update. Opening a panel already
     * counts as an unsaved change.
     */
    public void openEditPanel(int index, String editor) {
        if (editor.equals("colors")) {
            colorsPicker.setVisibility(View.VISIBLE);
            textsPicker.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            HashMap<String, Object> colorPreferences = (HashMap<String, Object>) colorItems.get(index).get("color");
            colorsPickerView.setColor(colorFromMap(colorPreferences), true);
            colorsSlider.setColor(colorFromMap(colorPreferences));
            selectedColorIndex = index;
        } else if (editor.equals("texts")) {
            textsPicker.setVisibility(View.VISIBLE);
            colorsPicker.setVisibility(View.GONE);
            fontsList.setVisibility(View.GONE);
            HashMap<String, Object> colorPreferences = (HashMap<String, Object>) textItems.get(index).get("color");
            textsPickerView.setColor(colorFromMap(colorPreferences), true);
            textsSlider.setColor(colorFromMap(colorPreferences));
            selectedTextColorIndex = index;
        }
        hasUnsavedChanges = 1;
    }

    public void resizeText(int index, Boolean bigger) {
        // The check uses the current fontSize. With bigger true the size goes down by 10, but only
        // while it is above 10. With bigger false it goes up by 10, but only while it is below
        // 400. From the default 100, one step with bigger true gives 90.
        if ((bigger && Integer.parseInt(textItems.get(index).get("fontSize").toString()) > 10) || (!bigger && Integer.parseInt(textItems.get(index).get("fontSize").toString()) < 400)) {
            int tag = Integer.parseInt(textItems.get(index).get("tag").toString());
            for (int i = 0; i < textsLayout.getChildCount(); i++) {
                TextView currentTV = (TextView) textsLayout.getChildAt(i);
                int currentTag = (Integer) currentTV.getTag();
                if (currentTag == tag) {
                    HashMap<String, Object> modifiedItem = (HashMap<String, Object>) textItems.get(index);
                    if (bigger) {
                        modifiedItem.put("fontSize", Integer.parseInt(modifiedItem.get("fontSize").toString())-10);
                    } else {
                        modifiedItem.put("fontSize", Integer.parseInt(modifiedItem.get("fontSize").toString())+10);
                    }
                    textItems.set(index, modifiedItem);
                    // The resized text is drawn in a new TextView. Colour, text, font, tag and
                    // visibility are copied from the old view, which is then replaced. This size
                    // uses imagesLayout's height, where the other builders use textsLayout's.
                    TextView newTV = new TextView(getApplicationContext());
                    setTextGravity(textItems.get(index).get("alignment").toString(), newTV);
                    newTV.setTextColor(currentTV.getTextColors());
                    newTV.setText(currentTV.getText());
                    utils.applyFontOrPrompt(newTV, textItems.get(index).get("font").toString(), InvitationEditor.this);
                    newTV.setTextSize(2, ((Float.parseFloat(textItems.get(index).get("fontSize").toString())*imagesLayout.getHeight()/density)/1920f));
                    newTV.setIncludeFontPadding(false);
                    newTV.setTag(tag);
                    RelativeLayout.LayoutParams newTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    newTextParams.setMarginStart(Math.round((Float.parseFloat(textItems.get(index).get("offset").toString()))*getScaleFactor()));
                    newTextParams.width = Math.round((Float.parseFloat(textItems.get(index).get("width").toString()))*getScaleFactor());
                    newTextParams.topMargin = Math.round((Float.parseFloat(textItems.get(index).get("position").toString()))*getScaleFactor());
                    newTV.setLayoutParams(newTextParams);
                    newTV.setVisibility(currentTV.getVisibility());
                    textsLayout.removeView(currentTV);
                    textsLayout.addView(newTV);
                    refreshList(textsList);
                    hasUnsavedChanges = 1;
                    // The replacement view is appended at the end, so stop before it is resized again
                    break;
                }
            }
        }
    }

    /**
     * Maps a 0–255 channel to a fraction for storage, for example 128 becomes about 0.502. A zero
     * channel returns 0.0.
     */
    public double normalizeColorComponent(int componentColor) {
        if (componentColor == 0) {
            return 000000000.0D;
        } else {
            double multValue = componentColor / 255.0;
            return multValue;
        }
    }

    /**
     * Moves or stretches a text in steps of 20 design units. "left" and "right" change offset and
     * width, while "up" and "down" change only the top position, which has no bounds.
     */
    public void moveText(int index, String step) {
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());
        for (int i = 0; i < textsLayout.getChildCount(); i++) {
            View currentView = textsLayout.getChildAt(i);
            // The tag is stored as an Integer, and the int cast unboxes it. A view with no tag
            // would fail here.
            int currentTag = (int) currentView.getTag();
            if (currentTag == tag) {
                HashMap<String, Object> modifiedItem = (HashMap<String, Object>) textItems.get(index);
                RelativeLayout.LayoutParams modifiedParams = (RelativeLayout.LayoutParams) currentView.getLayoutParams();
                if (step.equals("left")) {
                    // Moving left shifts the left edge out by 20 and widens by 20 while the offset
                    // is at least 40, so the right edge stays put. Otherwise the width shrinks by
                    // 20 while it is at least 60. Below that a toast says the text can only be
                    // hidden.
                    if (Float.parseFloat(modifiedItem.get("offset").toString()) >= 40) {
                        modifiedItem.put("offset", Integer.parseInt(modifiedItem.get("offset").toString())-20);
                        modifiedItem.put("width", Integer.parseInt(modifiedItem.get("width").toString())+20);
                    } else if (Float.parseFloat(modifiedItem.get("width").toString()) >= 60) {
                        modifiedItem.put("width", Integer.parseInt(modifiedItem.get("width").toString())-20);
                    } else {
                        utils.showAlertToast(
                                "No se puede mover más el texto, pero se puede ocultar",
                                "The text can not be moved anymore, but it can be hidden",
                                "Não se pode mover mais o texto, mas ele pode ser ocultado",
                                "Vous ne pouvez pas déplacer le texte, mais vous pouvez le cacher",
                                "Den Text kann man nicht weiter verschieben, man kann ihn aber verbergen",
                                "Текст нельзя передвинуть дальше, но его можно скрыть",
                                getBaseContext());
                        return;
                    }
                } else if (step.equals("right")) {
                    // The layout width is converted to design units (width × 1920 / height). For a
                    // 686×960 px layout that is 1372. With offset 20 and width 1330, 20+1330+20 =
                    // 1370 < 1372, so the width grows to 1350. The next step fails the test and
                    // becomes offset 40, width 1330.
                    if ((Float.parseFloat(modifiedItem.get("width").toString()) + Float.parseFloat(modifiedItem.get("offset").toString())) + 20 < (textsLayout.getWidth() * (1920f/textsLayout.getHeight()))) {
                        modifiedItem.put("width", Integer.parseInt(modifiedItem.get("width").toString())+20);
                    } else if (Float.parseFloat(modifiedItem.get("width").toString()) >= 60) {
                        modifiedItem.put("offset", Integer.parseInt(modifiedItem.get("offset").toString())+20);
                        modifiedItem.put("width", Integer.parseInt(modifiedItem.get("width").toString())-20);
                    } else {
                        utils.showAlertToast(
                                "No se puede mover más el texto, pero se puede ocultar",
                                "The text can not be moved anymore, but it can be hidden",
                                "Não se pode mover mais o texto, mas ele pode ser ocultado",
                                "Vous ne pouvez pas déplacer le texte, mais vous pouvez le cacher",
                                "Den Text kann man nicht weiter verschieben, man kann ihn aber verbergen",
                                "Текст нельзя передвинуть дальше, но его можно скрыть",
                                getBaseContext());
                        return;
                    }
                } else if (step.equals("down")) {
                    modifiedItem.put("position", Math.round(Float.parseFloat(modifiedItem.get("position").toString()))+20);
                } else if (step.equals("up")) {
                    modifiedItem.put("position", Math.round(Float.parseFloat(modifiedItem.get("position").toString()))-20);
                }
                // The view's existing params are updated in place and set again, which requests a
                // new layout with the new margins and width.
                modifiedParams.setMarginStart(Math.round((Float.parseFloat(modifiedItem.get("offset").toString()))*getScaleFactor()));
                modifiedParams.width = Math.round((Float.parseFloat(modifiedItem.get("width").toString()))*getScaleFactor());
                modifiedParams.topMargin = Math.round((Float.parseFloat(modifiedItem.get("position").toString()))*getScaleFactor());
                currentView.setLayoutParams(modifiedParams);
                textItems.set(index, modifiedItem);
                refreshList(textsList);
                hasUnsavedChanges = 1;
            }
        }
    }

    /**
     * Remembers which text the font list applies to. applyFont later uses selectedFontTextIndex
     * instead of taking an index.
     */
    public void showFontPanel(int index) {
        colorsPicker.setVisibility(View.GONE);
        textsPicker.setVisibility(View.GONE);
        selectedFontTextIndex = index;
        refreshList(fontsList);
        fontsList.setVisibility(View.VISIBLE);
    }

    /**
     * Flips the item's "invisible" flag and its view. INVISIBLE still takes up layout space, so
     * other elements don't move. An unknown itemType changes nothing but still sets the unsaved
     * flag.
     */
    public void toggleItemVisibility(int index, String itemType) {
        if (itemType.equals("colors")) {
            int tag = Integer.parseInt(colorItems.get(index).get("tag").toString());
            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                View currentView = (View) imagesLayout.getChildAt(i);
                int currentTag = (Integer) currentView.getTag();
                if (currentTag == tag) {
                    HashMap<String, Object> modifiedItem = (HashMap<String, Object>) colorItems.get(index);
                    // A missing "invisible" key counts as visible, so the first toggle hides the
                    // item.
                    if (modifiedItem.get("invisible") != null && Boolean.parseBoolean(modifiedItem.get("invisible").toString())) {
                        modifiedItem.put("invisible", false);
                        currentView.setVisibility(View.VISIBLE);
                    } else {
                        modifiedItem.put("invisible", true);
                        currentView.setVisibility(View.INVISIBLE);
                    }
                    colorItems.set(index, modifiedItem);
                    refreshList(colorsList);
                }
            }
        } else if (itemType.equals("texts")) {
            int tag = Integer.parseInt(textItems.get(index).get("tag").toString());
            for (int i = 0; i < textsLayout.getChildCount(); i++) {
                View currentView = (View) textsLayout.getChildAt(i);
                int currentTag = (Integer) currentView.getTag();
                if (currentTag == tag) {
                    HashMap<String, Object> modifiedItem = (HashMap<String, Object>) textItems.get(index);
                    if (modifiedItem.get("invisible") != null && Boolean.parseBoolean(modifiedItem.get("invisible").toString())) {
                        modifiedItem.put("invisible", false);
                        currentView.setVisibility(View.VISIBLE);
                    } else {
                        modifiedItem.put("invisible", true);
                        currentView.setVisibility(View.INVISIBLE);
                    }
                    textItems.set(index, modifiedItem);
                    refreshList(textsList);
                }
            }
        }
        hasUnsavedChanges = 1;
    }
    //endregion

    //region Text Content
    public void setTextGravity(String string, TextView newTV) {
        // Justification is reset first because the same view can be re-aligned many times, and
        // only "justify" should leave inter-word justification on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            newTV.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_NONE);
        }
        if (string.equals("left")) {
            newTV.setGravity(Gravity.START);
        } else if (string.equals("right")) {
            newTV.setGravity(Gravity.END);
        } else if (string.equals("center")) {
            newTV.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (string.equals("justify")) {
            // Below API 29 "justify" only sets FILL_HORIZONTAL gravity. Any alignment string other
            // than the four handled leaves the gravity unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                newTV.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
            }
            newTV.setGravity(Gravity.FILL_HORIZONTAL);
        }
    }

    /**
     * Stores the new text on the matching entry and shows it on the view. An empty string is
     * stored as "[empty]" while the view shows "", so a cleared text isn't replaced by the
     * localized default when the invitation is loaded again.
     */
    public void setTextContent(int index, String newText) {
        int tag = Integer.parseInt(textItems.get(index).get("tag").toString());
        for (int i = 0; i < textsLayout.getChildCount(); i++) {
            TextView tv = (TextView) textsLayout.getChildAt(i);
            int currentTag = (Integer) tv.getTag();
            if (currentTag == tag) {
                HashMap<String, Object> modifiedTextItem = (HashMap<String, Object>) textItems.get(index);
                modifiedTextItem.put("text", newText);
                if (newText.length() == 0) {
                    modifiedTextItem.put("text", "[empty]");
                }
                tv.setText(newText);
                textItems.set(index, modifiedTextItem);
                refreshList(textsList);
                hasUnsavedChanges = 1;
            }
        }
    }
    //endregion
    //endregion

    //region Logic Methods
    //region Saving and purchase
    public void saveAndPurchase(final Bitmap bitmap) {
        // Define dialog
        savingDialog = new Dialog(InvitationEditor.this);
        // Same upload steps as the save button, but under a "purchased" path. The image uploaded
        // is a fresh capture. The bitmap argument is used only for the gallery fallback and by
        // PurchasedInvitationListener.
        utils.showLoadingDialog(
                "Guardando la invitación",
                "Saving the invitation",
                "Salvando convite",
                "Sauvegarde de l'invitation en cours",
                "Einladung wird gespeichert",
                "Сохранение приглашения",
                savingDialog,
                getBaseContext());
        //Save the image in the storage directory as purchased invitation
        StorageReference imagesReference = storageReference.child("/events/event" + eventNumber + "/invitations/purchased/" + Calendar.getInstance().getTimeInMillis());

        //Define local file to store image away from gallery. This needs to store the picture temporarily to upload.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", MODE_PRIVATE);
        File mypath=new File(directory,"profile.jpeg");
        FileOutputStream fosLocal = null;

        try {
            fosLocal = new FileOutputStream(mypath);
            captureInvitationBitmap().compress(Bitmap.CompressFormat.JPEG, 80, fosLocal);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fosLocal.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Define metadata
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        metadataBuilder.setContentType("image/jpeg");
        StorageMetadata metadata = metadataBuilder.build();

        imagesReference.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())), metadata)
                .continueWithTask(new com.google.android.gms.tasks.Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
                // A failed upload restarts the whole method while saveRetries is under 2, so there
                // are at most three attempts. After that the purchased image is written to the
                // device gallery instead, and the loading state is cleared.
                if (!task.isSuccessful()) {
                    AppLog.log(logTag, "task:"+task.getException());
                    int i = saveRetries;
                    if (i < 2) {
                        i++;
                        saveRetries = i;
                        saveAndPurchase(captureInvitationBitmap());
                    } else {
                        saveBitmapToGallery(bitmap);
                        savingDialog.dismiss();
                        utils.resetLoadingButton(saveButton, saveProgress, 76, 218, 100);
                    }
                    AppLog.log(logTag, "Error updating document:" + task.getException());
                    return null;
                }

                // Continue with the task to get the download URL
                return imagesReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new PurchasedInvitationListener(this, bitmap));
        // addFeature runs as soon as the upload has started, without waiting for it to finish.
        // Each retry of this method calls it again.
        addFeature();
    }

    /**
     * Writes the bitmap as a JPEG under the public DCIM/Camera folder, in a localized sub-folder,
     * with a localized name plus the current milliseconds. On API 23–32 without write permission
     * it only requests the permission and returns.
     */
    public void saveBitmapToGallery(Bitmap bitmap) {
        if (ContextCompat.checkSelfPermission(InvitationEditor.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 33) {
                ActivityCompat.requestPermissions(InvitationEditor.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        try {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/" + utils.localize("Invitaciones", "Invitations", "Convites", "Invitations", "Einladungen", "Приглашения", getBaseContext());
            File dir = new File(path);
            if(!dir.exists())
                dir.mkdirs();

            String name = utils.localize("Invitación", "Invitation", "Convite", "Invitation","Einladung","Приглашение",getBaseContext()) + Calendar.getInstance().getTimeInMillis() + ".jpeg";
            File outFile = new File(dir, name);
            // try-with-resources closes the stream. A write error is logged and rethrown so that
            // the outer catch shows the error toast.
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } catch (Exception e) {
                AppLog.log(logTag, "Save invitation exception:"+e);
                e.printStackTrace();
                throw e;
            }

            // Scanning the new file makes it appear in gallery apps right away instead of after
            // the next media scan.
            MediaScannerConnection.scanFile(this,
                    new String[] { outFile.getPath() },
                    new String[] { "image/jpeg" },
                    null);
            utils.showSuccessToast("Has guardado la invitación", "You have saved the invitation","Você salvou convite","Vous avez sauvegardé l'invitation","Du hast die Einladung gespeichert","Вы сохранили приглашение", getBaseContext());
            //Request a review
            com.google.android.play.core.review.ReviewManagerFactory.create(InvitationEditor.this).requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                }
            });
        } catch (Exception e) {
            AppLog.log(logTag, "save invitation not found:"+e);
            utils.showErrorToast(
                    "Error al guardar la invitación",
                    "Error while saving the invitation",
                    "Erro ao salvar convite",
                    "Erreur de sauvegarde de l'invitation",
                    "Beim Speichern der Einladung ist ein Fehler aufgetreten",
                    "Ошибка при сохранении приглашения",
                    getBaseContext());
        }
    }

    //endregion

    //region Text Content
    public void applyFont(int position) {
        // Applies fontNames[position] to the text chosen in showFontPanel, updates the list row
        // and closes the font panel.
        int tag = Integer.parseInt(textItems.get(selectedFontTextIndex).get("tag").toString());
        for (int i = 0; i < textsLayout.getChildCount(); i++) {
            TextView currentTV = (TextView) textsLayout.getChildAt(i);
            int currentTag = (Integer) currentTV.getTag();
            if (currentTag == tag) {
                HashMap<String, Object> modifiedTextItem = (HashMap<String, Object>) textItems.get(selectedFontTextIndex);
                modifiedTextItem.put("font", fontNames.get(position));
                utils.applyFontOrPrompt(currentTV, fontNames.get(position), InvitationEditor.this);
                textItems.set(selectedFontTextIndex, modifiedTextItem);
                refreshList(textsList);
                fontsList.setVisibility(View.GONE);
                hasUnsavedChanges = 1;
            }
        }
    }
    //endregion

    //region Purchase and Share
    public Bitmap captureInvitationBitmap() {
        // Scales the drawing cache to 960x1344. On OutOfMemoryError it asks for garbage collection
        // and tries 686x960, then 514x720. All three sizes keep a width-to-height ratio of about
        // 0.714. A third OutOfMemoryError reaches the caller.
        Bitmap firestoreBitmap = null;
        templateLayout.setDrawingCacheEnabled(true);
        Bitmap cachedInvitationBitmap = templateLayout.getDrawingCache();
        try {
            firestoreBitmap = Bitmap.createScaledBitmap(cachedInvitationBitmap, 960, 1344, true);
        } catch (OutOfMemoryError oome) {
            AppLog.log(logTag, "invitation data error:" + oome);
            System.gc();
            cachedInvitationBitmap = templateLayout.getDrawingCache();
            try {
                return Bitmap.createScaledBitmap(cachedInvitationBitmap, 686, 960, true);
            } catch (OutOfMemoryError ooome) {
                AppLog.log(logTag, "invitation data error2:" + ooome);
                System.gc();
                cachedInvitationBitmap = templateLayout.getDrawingCache();
                return Bitmap.createScaledBitmap(cachedInvitationBitmap, 514, 720, true);
            }
        }
        templateLayout.setDrawingCacheEnabled(false);
        return firestoreBitmap;
    }

    public void continuePurchase() {
        // When the helper's isEnabled check fails, no purchase is attempted. The user sees the
        // "code 400" error and an analytics event is logged.
        if (utils.isEnabled(getBaseContext())) {
            if (billing.isInitialized()) {
                // The product id is built from the price with two decimals and Locale.ENGLISH, so
                // the separator is always a period. A price "1.5" becomes
                // "wedding.1.50.invitation", and a positive remote override replaces the price in
                // the id.
                String defaultProductId = "wedding." + String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(invitationMap.get("price").toString())) + ".invitation";
                String purchaseItemId = defaultProductId;
                if (remoteConfig.getDouble(invitationMap.get("purchaseId").toString()) > 0) {
                    purchaseItemId = "wedding." + String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(invitationMap.get("purchaseId").toString())) + ".invitation";
                }
                billing.purchase(this, purchaseItemId);
            } else {
                // While billing is still initializing, the call is retried on the main looper
                // after 500 ms, at most twice. The error toast comes on the third attempt.
                if (purchaseRetries < 2) {
                    purchaseRetries++;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            continuePurchase();
                        }
                    }, 500);
                } else {
                    utils.resetLoadingButton(purchaseButton, purchaseProgress, 76, 218, 100);
                    utils.showErrorToast(
                            "No se puede conectar a Google Play",
                            "Can not connect to Google Play",
                            "Nenhuma conexão com o Google Play",
                            "Erreur de connexion avec Google Play",
                            "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play.",
                            "Ошибка соединения с Google Play",
                            getBaseContext());
                }
            }
        } else {
            utils.resetLoadingButton(purchaseButton, purchaseProgress, 76, 218, 100);
            analytics.logEvent("purchaseInvitationCorruption");
            utils.showErrorToast(
                    "No se puede conectar a Google Play, código 400",
                    "Can not connect to Google Play, code 400",
                    "Erro: Google Play, código 400",
                    "Erreur de connexion avec Google Play, code d'erreur :400",
                    "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play, Fehlercode: 400",
                    "Ошибка соединения с Google Play, код: 400",
                    getBaseContext());
        }
    }
    //endregion

    //region Populate Editor
    public float getScaleFactor() {
        // Converts design units, where the layout height is 1920, to pixels. A 960 px tall
        // imagesLayout gives 0.5.
        return (float) imagesLayout.getHeight()/1920.0f;
    }

    //endregion

    //region UI Methods
    public void refreshList(RecyclerView recyclerView) {
        // The list is identified by reference comparison. Each adapter is created on first use and
        // afterwards only receives the current list.
        if (recyclerView == colorsList) {
            if (colorsAdapter == null) {
                colorsAdapter = new ColorAdapter(InvitationEditor.this, colorItems);
                try {
                    recyclerView.setAdapter(colorsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                colorsAdapter.setItems(colorItems);
            }
        } else if (recyclerView == textsList) {
            if (textsAdapter == null) {
                textsAdapter = new TextItemAdapter(InvitationEditor.this, textItems);
                try {
                    recyclerView.setAdapter(textsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                textsAdapter.setItems(textItems);
            }
        } else if (recyclerView == fontsList) {
            if (fontsAdapter == null) {
                fontsAdapter = new FontAdapter(InvitationEditor.this, fontNames);
                try {
                    recyclerView.setAdapter(fontsAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                fontsAdapter.setFonts(fontNames);
            }
        }
    }

    public void applyColor(String string) {
        if (string.equals("colors")) {
            // The picked colour is split into 0–1 channel fractions so it is stored in the same
            // form as the template's colours.
            double red = normalizeColorComponent(Color.red(colorsPickerView.getSelectedColor()));
            double green = normalizeColorComponent(Color.green(colorsPickerView.getSelectedColor()));
            double blue = normalizeColorComponent(Color.blue(colorsPickerView.getSelectedColor()));
            int tag = Integer.parseInt(colorItems.get(selectedColorIndex).get("tag").toString());
            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                ImageView iv = (ImageView) imagesLayout.getChildAt(i);
                int iTag = (int) iv.getTag();
                // The index is captured now because selectedColorIndex can change before Picasso
                // delivers the bitmap.
                int currentIndex = selectedColorIndex;
                if (iTag == tag) {
                    HashMap<String, Object> color = new HashMap<String, Object>();
                    color.put("red", red);
                    color.put("green", green);
                    color.put("blue", blue);
                    HashMap<String, Object> modifiedTextItem = (HashMap<String, Object>) colorItems.get(selectedColorIndex);
                    modifiedTextItem.put("recolored", true);
                    modifiedTextItem.put("color", color);
                    colorItems.set(selectedColorIndex, modifiedTextItem);
                    // A non-empty "image" URL takes priority. Otherwise one of the six
                    // per-language URL fields is chosen, and all six must be present or toString
                    // throws.
                    String url = modifiedTextItem.get("image") != null && modifiedTextItem.get("image").toString().length() > 0 ? modifiedTextItem.get("image").toString() : utils.localize(
                            modifiedTextItem.get("imageEs").toString(),
                            modifiedTextItem.get("imageEn").toString(),
                            modifiedTextItem.get("imagePt").toString(),
                            modifiedTextItem.get("imageFr").toString(),
                            modifiedTextItem.get("imageDe").toString(),
                            modifiedTextItem.get("imageRu").toString(),
                            getBaseContext());
                    // Picasso keeps only a weak reference to a Target. The target is held in
                    // pendingImageTargets until a callback removes it, so it can't be
                    // garbage-collected mid-load.
                    Target target = new Target() {

                        public void onPrepareLoad(Drawable errorDrawable) {
                            AppLog.log(logTag, "bitmap onPrepare");
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            AppLog.log(logTag,"bitmap failed:"+e);
                            if (pendingImageTargets != null) {
                                pendingImageTargets.remove(this);
                            }
                        }

                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            int beforeOpacity = Color.argb(255, Math.round(Float.parseFloat(color.get("red").toString())*255), Math.round(Float.parseFloat(color.get("green").toString())*255), Math.round(Float.parseFloat(color.get("blue").toString())*255));
                            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                            Paint p = new Paint();
                            // LightingColorFilter(0, c) sets every pixel's RGB to c and keeps its
                            // alpha, so the layer becomes a solid colour. With "androidMultiply"
                            // true, each channel becomes src×c/255 + c, capped at 255. A source
                            // 200 with c 100 gives 78 + 100 = 178.
                            LightingColorFilter filter = new LightingColorFilter(0, beforeOpacity);
                            if (colorItems.get(currentIndex).get("androidMultiply") == null || !Boolean.parseBoolean(colorItems.get(currentIndex).get("androidMultiply").toString())) {
                                p.setColorFilter(filter);
                            } else {
                                p.setColorFilter(new LightingColorFilter(beforeOpacity, beforeOpacity));
                            }
                            // The copy, one pixel smaller on each axis, is put on the view first.
                            // It is then drawn onto itself through the filtered paint, so the tint
                            // appears in the view's bitmap.
                            iv.setImageBitmap(newBitmap);
                            Canvas trackerCount = new Canvas(newBitmap);
                            trackerCount.drawBitmap(newBitmap, 0, 0, p);
                            GradientDrawable checkColor = new GradientDrawable();
                            checkColor.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
                            checkColor.setColor(Color.argb(255, Math.round(Float.parseFloat(color.get("red").toString())*255), Math.round(Float.parseFloat(color.get("green").toString())*255), Math.round(Float.parseFloat(color.get("blue").toString())*255)));
                            if (pendingImageTargets != null) {
                                pendingImageTargets.remove(this);
                            }
                        }
                    };
                    if (pendingImageTargets != null) {
                        pendingImageTargets.add(target);
                    }
                    Picasso.get().load(url).into(target);
                    refreshList(colorsList);
                    // Only the first image view with the tag is recoloured. The method returns as
                    // soon as its load has been queued.
                    return;
                }
            }
        } else if (string.equals("texts")) {
            // Text colours need no reload. The view gets the picker colour directly, while the
            // entry stores the 0–1 fractions with "recolored" set.
            double red = normalizeColorComponent(Color.red(textsPickerView.getSelectedColor()));
            double green = normalizeColorComponent(Color.green(textsPickerView.getSelectedColor()));
            double blue = normalizeColorComponent(Color.blue(textsPickerView.getSelectedColor()));
            int tag = Integer.parseInt(textItems.get(selectedTextColorIndex).get("tag").toString());
            for (int i = 0; i < textsLayout.getChildCount(); i++) {
                TextView tv = (TextView) textsLayout.getChildAt(i);
                int tag2 = (int) tv.getTag();
                if (tag2 == tag) {
                    HashMap<String, Object> newTextItem = new HashMap<String, Object>();
                    newTextItem.put("red", red);
                    newTextItem.put("green", green);
                    newTextItem.put("blue", blue);
                    HashMap<String, Object> modifiedTextItem = (HashMap<String, Object>) textItems.get(selectedTextColorIndex);
                    modifiedTextItem.put("recolored", true);
                    modifiedTextItem.put("color", newTextItem);

                    textItems.set(selectedTextColorIndex, modifiedTextItem);
                    tv.setTextColor(textsPickerView.getSelectedColor());
                    refreshList(textsList);
                }
            }
        }

    }

    /**
     * Converts stored 0–1 fractions to an opaque colour int, capping values above 1. For example
     * {0.94, 0.62, 0.69} gives RGB 240, 158, 176.
     */
    public int colorFromMap(HashMap<String, Object> colorMap) {
        float red = Float.parseFloat(colorMap.get("red").toString());
        float green = Float.parseFloat(colorMap.get("green").toString());
        float blue = Float.parseFloat(colorMap.get("blue").toString());
        if (red > 1) {
            red = 1f;
        }
        if (green > 1) {
            green = 1f;
        }
        if (blue > 1) {
            blue = 1f;
        }
        return Color.argb(255, Math.round(red*255), Math.round(green*255), Math.round(blue*255));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A view that was never attached has a null window token. In that case the hide call
            // does nothing.
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Loads one image layer into its view. The URL is picked the same way as in applyColor, and
     * entries with "recolored" set get the same tint as when they were recoloured.
     */
    public void loadImage(Map<String, Object> image, ImageView iv) {
        String url = image.get("image") != null && image.get("image").toString().length() > 0 ? image.get("image").toString() : utils.localize(
                image.get("imageEs").toString(),
                image.get("imageEn").toString(),
                image.get("imagePt").toString(),
                image.get("imageFr").toString(),
                image.get("imageDe").toString(),
                image.get("imageRu").toString(),
                getBaseContext());
        Target target = new Target() {

            public void onPrepareLoad(Drawable errorDrawable) {
                AppLog.log(logTag, "bitmap onPrepare");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.log(logTag,"bitmap failed:"+e);
                if (pendingImageTargets != null) {
                    pendingImageTargets.remove(this);
                }
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLog.log(logTag,"bitmap loaded");
                //Define drawable
                BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
                iv.setImageDrawable(ob);
                //Customize if necessary
                if (image.get("recolored") != null && Boolean.parseBoolean(image.get("recolored").toString())) {
                    HashMap<String, Object> colorFilter = (HashMap<String, Object>) image.get("color");
                    int beforeOpacity = Color.argb(255, Math.round(Float.parseFloat(colorFilter.get("red").toString())*255), Math.round(Float.parseFloat(colorFilter.get("green").toString())*255), Math.round(Float.parseFloat(colorFilter.get("blue").toString())*255));
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
                    Paint p = new Paint();
                    LightingColorFilter filter = new LightingColorFilter(0, beforeOpacity);
                    if (image.get("androidMultiply") == null || !Boolean.parseBoolean(image.get("androidMultiply").toString())) {
                        p.setColorFilter(filter);
                    } else {
                        p.setColorFilter(new LightingColorFilter(beforeOpacity, beforeOpacity));
                    }
                    iv.setImageBitmap(newBitmap);
                    Canvas trackerCount = new Canvas(newBitmap);
                    trackerCount.drawBitmap(newBitmap, 0, 0, p);
                    GradientDrawable checkColor = new GradientDrawable();
                    checkColor.setStroke(Math.round(density), Color.argb(255, 239, 239, 244));
                    checkColor.setColor(Color.argb(255, Math.round(Float.parseFloat(colorFilter.get("red").toString()) * 255), Math.round(Float.parseFloat(colorFilter.get("green").toString()) * 255), Math.round(Float.parseFloat(colorFilter.get("blue").toString()) * 255)));
                }
                if (pendingImageTargets != null) {
                    pendingImageTargets.remove(this);
                }
            }
        };
        if (pendingImageTargets != null) {
            pendingImageTargets.add(target);
        }
        Picasso.get().load(url).into(target);
    }

    public void updatePriceText() {
        // The fallback text formats the price in the device locale plus "$". The lookup key is
        // formatted with Locale.ENGLISH so it matches keys like "1.00". A positive remote override
        // replaces both the key and the fallback.
        String price = String.format("%.2f", Float.parseFloat(invitationMap.get("price").toString()))+"$";
        String iso = String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(invitationMap.get("price").toString()));
        if (remoteConfig.getDouble(invitationMap.get("purchaseId").toString()) > 0) {
            iso = String.format(Locale.ENGLISH, "%.2f", (float) remoteConfig.getDouble(invitationMap.get("purchaseId").toString()));
            price = iso +"$";
        }
        if (prices != null && prices.size() > 0) {
            if (prices.get(iso) != null) {
                // When the price document has an entry for the key, its value followed by the
                // document's "currency" field replaces the dollar fallback.
                price = prices.get(iso).toString() + prices.get("currency").toString();
            }
        }
        purchaseTitle.setText(
                utils.localize(
                        "El precio de esta invitación es " + price + ". Después de la compra recibirás una imagen de la invitación que se podrá imprimir o enviar a los invitados de forma digital.",
                        "The price of this invitation is " + price+". After purchase, you will receive an image of the invitation, which can be printed or sent to guests in digital form.",
                        "O preço deste convite é de " + price+". Após a compra, você receberá uma imagem do convite, essa imagem pode ser impressa ou enviada aos convidados em formato digital.",
                        "Le prix de cette invitation est " + price+". Après l'achat, vous recevrez l'image de l'invitation que vous pourrez imprimer ou envoyer aux invités en numérique.",
                        "Preis für diese Einladung beträgt " + price+". Nach dem Kauf erhältst du deine Einladung als Bild, du kannst es dann ausdrucken oder den Gästen per E-Mail absenden.",
                        "Цена данного приглашения " + price+". После покупки вы получите изображение приглашения, которое можно будет распечатать или отправить гостям в электронном виде.",
                        getBaseContext()));
    }

    public void showSendNotification() {
        // The reminder with this key is cancelled before a new one is scheduled, so repeated saves
        // leave only one pending.
        utils.cancelNotification("purchaseInvitationNotification", getBaseContext());
        String invitationText = utils.localize(
                "¡Compra la invitación guardada y envíala a los invitados!",
                "Purchase the saved invitation and send it to your guests!",
                "Compre um convite salvo e envie-o aos convidados!",
                "Achetez l'invitation sauvegardée et envoyez-la à vos invités !",
                "Kauf die gespeicherte Einladung und sende sie den Gästen!",
                "Купите сохраненное приглашение и отправьте его гостям!",
                getBaseContext());
        utils.scheduleNotification("", invitationText, (int) 86000f, "purchaseInvitationNotification", getBaseContext());
    }

    /**
     * Rebuilds both layers from invitationMap and must run after layout, because sizes come from
     * the layout heights. Image entries get tags 100 + index, and those with a "color" also go
     * into colorItems. Text entries get tags 300 + index. An "[add]" placeholder ends up at index
     * 0 and the adapters are refreshed.
     */
    public void populateEditor() {
        //Define view items
        colorItems = new ArrayList<>();
        textItems = new ArrayList<>();
        fontNames = Arrays.asList(
                "sidaghis",
                "marseline-regular",
                "mengano-regular",
                "arabella",
                "allura",
                "mothica-bold",
                "cupcakia",
                "milkshake",
                "alex brush",
                "rumburak",
                "library3am",
                "sk-modernist-bold",
                "amazonas",
                "typolino-bold",
                "comfortaa-bold",
                "regular",
                "demi",
                "bold"
        );

        //Populate layouts and load image
        imagesLayout.removeAllViews();
        textsLayout.removeAllViews();
        List<Map<String, Object>> images = (List<Map<String, Object>>) invitationMap.get("images");
        for (int i = 0; i < images.size(); i++) {
            ImageView currentIV = new ImageView(getApplicationContext());
            currentIV.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            // The load is asynchronous, so the tag and visibility set below are in place before
            // the bitmap arrives.
            loadImage(images.get(i), currentIV);

            currentIV.setTag(i+100);
            currentIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imagesLayout.addView(currentIV);
            if (images.get(i).get("invisible") != null && Boolean.parseBoolean(images.get(i).get("invisible").toString())) {
                currentIV.setVisibility(View.INVISIBLE);
            }

            if (images.get(i).get("color") != null) {
                HashMap<String, Object> colorItem = (HashMap<String, Object>) images.get(i);
                // The tag is written into the shared map, so the tag travels with the image data
                // when the invitation is saved.
                colorItem.put("tag", i+100);
                colorItems.add(colorItem);
            }
        }

        // The list is taken from invitationMap itself, not copied. Inserting the placeholder and
        // tags changes invitationMap's "texts" too.
        textItems = (ArrayList<Map<String, Object>>) invitationMap.get("texts");
        for (int i = 0; i < textItems.size(); i++) {
            TextView newTV = new TextView(getApplicationContext());
            setTextGravity(textItems.get(i).get("alignment").toString(), newTV);
            newTV.setTextColor(colorFromMap((HashMap<String, Object>) textItems.get(i).get("color")));
            // A non-empty "text" wins, and "[empty]" shows as blank. Without one, the localized
            // default is used.
            if (textItems.get(i).get("text") != null && textItems.get(i).get("text").toString().length() > 0) {
                if (textItems.get(i).get("text").toString().equals("[empty]")) {
                    newTV.setText("");
                } else {
                    newTV.setText(textItems.get(i).get("text").toString());
                }
            } else {
                String text = utils.localize(
                        textItems.get(i).get("textEs").toString(),
                        textItems.get(i).get("textEn").toString(),
                        textItems.get(i).get("textPt").toString(),
                        textItems.get(i).get("textFr").toString(),
                        textItems.get(i).get("textDe").toString(),
                        textItems.get(i).get("textRu").toString(),
                        getBaseContext());
                // Defaults may contain a literal backslash-n. It is turned into a real line break.
                text = text.replace("\\n", "\n");
                text = text.replace("\n", "\n");
                newTV.setText(text);
            }
            utils.applyFontOrPrompt(newTV, textItems.get(i).get("font").toString(), InvitationEditor.this);
            newTV.setTextSize(2, ((Float.parseFloat(textItems.get(i).get("fontSize").toString())*textsLayout.getHeight()/density)/1920f));
            newTV.setIncludeFontPadding(false);
            newTV.setTag(i+300);
            RelativeLayout.LayoutParams newTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            newTextParams.setMarginStart(Math.round((Float.parseFloat(textItems.get(i).get("offset").toString()))*getScaleFactor()));
            newTextParams.width = Math.round((Float.parseFloat(textItems.get(i).get("width").toString()))*getScaleFactor());
            newTextParams.topMargin = Math.round((Float.parseFloat(textItems.get(i).get("position").toString()))*getScaleFactor());
            newTV.setLayoutParams(newTextParams);
            textsLayout.addView(newTV);
            if (textItems.get(i).get("invisible") != null && Boolean.parseBoolean(textItems.get(i).get("invisible").toString())) {
                newTV.setVisibility(View.INVISIBLE);
            }
            HashMap<String, Object> modifiedTextItem = (HashMap<String, Object>) textItems.get(i);
            modifiedTextItem.put("tag", i+300);
            textItems.set(i, modifiedTextItem);
        }
        // Both branches leave the placeholder at index 0. That is why editing and the Done handler
        // treat index 0 as non-text and new texts go in at index 1.
        HashMap<String, Object> textItem = new HashMap<String, Object>();
        textItem.put("text", "[add]");
        if (textItems.size() > 0) {
            textItems.add(0, textItem);
        } else {
            textItems.add(textItem);
        }

        // The text list always holds at least the placeholder, so the texts and fonts lists are
        // always refreshed. The colours list is refreshed only when some image carries a colour.
        if (colorItems.size() > 0) {
            refreshList(colorsList);
        }
        if (textItems.size() > 0) {
            refreshList(textsList);
            refreshList(fontsList);
        }

        // The price text is drawn once from the template here. The price snapshot listener redraws
        // it whenever the price documents change.
        updatePriceText();
    }
    //endregion
}
