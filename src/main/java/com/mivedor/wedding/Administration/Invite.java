/*
 * Lets the user write, save and share an event's invitation text with an optional attached image.
 * Firestore snapshot listeners keep two lists current: the event's saved invitations (templates
 * and templateIds), and the image choices built from purchased "digital invitations" plus store
 * items (invitations). A callable function stores the event passwords in preferences. A save runs
 * from the save button to loadImageAndSave, then, when an image is chosen, through JPEG shrinking
 * and uploadImage, then to saveInvitation, which requests a Branch short link that
 * BranchLinkCallback writes to Firestore. currentInvitation is the state all of these share: its
 * "link" gates sending and preview, and its "id" chooses update over insert.
 */
package com.mivedor.wedding.Administration;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

public class Invite extends AppCompatActivity {
    /**
     * Log tag used here and also by the listener classes through callback.invite.
     */
    String logTag = "Invite";
    /**
     * Shared helper for fonts, localized strings, toasts, loading states and preferences. Every
     * localize call passes Spanish, English, Portuguese, French, German and Russian texts in that
     * order.
     */
    WeddingViewHelper uiHelper = new WeddingViewHelper();

    FirebaseFirestore firestore;
    /**
     * Each snapshot listener added in onCreate is kept here so that onDestroy can remove them all.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();

    FirebaseStorage storage;
    /**
     * Root of the default Storage bucket, set in onCreate. uploadImage builds its paths under it.
     */
    StorageReference storageRef;
    SharedPreferences prefs;
    /**
     * Read from the "profile" preferences in onCreate, with "" as the default. It forms Firestore
     * paths as "event"+eventNumber and is sliced for the Storage path and the Branch identifiers.
     */
    String eventNumber;
    private FirebaseFunctions functions;

    /**
     * Up to two store items from purchase/settings/invitations. They are shown as image choices
     * only when the event has no purchased images.
     */
    List<Map<String, Object>> storeTemplates;
    /**
     * The event's saved invitation documents in "number" order. templateIds holds their document
     * ids at the same indices, so selectInvitation relies on both lists being rebuilt together.
     */
    List<Map<String, Object>> templates;
    TemplateAdapter templateAdapter;
    List<String> templateIds;
    /**
     * Image choices: a "[create]" entry first, followed by the purchased images, or by the store
     * items when none are purchased.
     */
    List<Map<String, Object>> invitations;
    InviteTemplatesAdapter invitationAdapter;
    /**
     * Number given to the next inserted invitation. The invitations listener sets it to the
     * highest stored number plus one, and startNewInvitation also raises it.
     */
    int nextNumber=1;

    // INITIALIZED:
    LinearLayoutManager invitationLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    LinearLayoutManager templatesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    // BIND:
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;

    TextView titleLabel;
    TextView textLabel;
    EditText messageText;
    TextView linkLabel;
    TextView invitationsLabel;
    TextView invitationsHint;
    RecyclerView invitationsList;
    TextView sendLabel;
    TextView sendHint;
    Button saveButton;
    ProgressBar saveProgress;
    Button sendButton;
    ProgressBar sendProgress;

    RelativeLayout addLayout;
    Button previewButton;
    Button addButton;
    ProgressBar addProgress;
    TextView templatesLabel;
    RecyclerView templatesList;

    /**
     * Set by the text watcher on any change, including setText calls made by this class. It is
     * cleared after a select or a successful save. It decides whether the save button writes
     * anything and whether send and new ask for confirmation first.
     */
    boolean textChanged = false;

    /**
     * Invitation being edited. Keys used: "image" (source image URL, "" when none), "id"
     * (Firestore document id), "link" (Branch short link), "linkImage" (uploaded thumbnail URL)
     * and "sent".
     */
    HashMap<String, Object> currentInvitation = new HashMap<>();

    /**
     * Download URL of a default image, fetched in onCreate. saveInvitation uses it as the
     * thumbnail when it gets no uploaded image URL.
     */
    String defaultImageLink = "";

    /**
     * Starts a blank invitation. Because the new map has no "id", the next save goes down
     * BranchLinkCallback's insert path, and because it has no "link", send and preview are refused
     * until that save.
     */
    public void startNewInvitation() {
        // при создании новой invitation ее изображение сбрасывается:
        currentInvitation = new HashMap<>();
        // "image" is set to "" so that loadImageAndSave takes the no-image path.
        currentInvitation.put("image", "");

        // при создании новой invitation, ее numerator увеличивается на единицу:
        nextNumber++;

        // стираем текст, показанный в текстовом поле:
        messageText.setText("");

        // The setText above fires the text watcher, so textChanged is true when this method
        // returns. The image list is redrawn with its existing data.
        loadList("invitations");

        // скрываем addLayout:
        addLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the shared text: the message field, then a newline and the saved link when
     * currentInvitation has a non-empty one. For example, text "Hi" and link L give "Hi\nL".
     * Without a link, only the text is returned.
     */
    public String getShareText(){
        String shareText = "";
        if (currentInvitation.get("link")!=null && currentInvitation.get("link").toString().length()>0){
            shareText = messageText.getText().toString()+"\n"+currentInvitation.get("link");
        }else{
            shareText = messageText.getText().toString();
        }

        return shareText;
    }

    /**
     * "invitations" selects the image list, and any other name selects the saved-invitation list.
     * The first call builds the adapter and attaches it, and later calls only hand it new data, so
     * each list gets one adapter for the activity's lifetime.
     */
    public void loadList(String listName){
        if (listName.equals("invitations")) {
            if (invitationAdapter == null) {
                invitationAdapter = new InviteTemplatesAdapter(this, invitations);
                try{
                    // An exception from setAdapter is printed and ignored. The adapter field stays
                    // set, so later calls go to updateItems.
                    invitationsList.setAdapter(invitationAdapter);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                invitationAdapter.updateItems(invitations);
            }
        }else{
            if (templateAdapter == null) {
                // TemplateAdapter receives the documents and their ids together and keeps them
                // index-aligned.
                templateAdapter = new TemplateAdapter(this, templates, templateIds);
                try{
                    templatesList.setAdapter(templateAdapter);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                templateAdapter.updateItems(templates, templateIds);
            }
        }
    }

    /**
     * Loading dialog created by the save button. Every end of a save dismisses this same instance,
     * including the outcomes handled in BranchLinkCallback and its listeners.
     */
    Dialog progressDialog;
    /**
     * Holds strong references to Picasso targets. Picasso keeps targets only weakly, so without
     * this list the anonymous target could be collected before its callback runs.
     */
    final ArrayList<Target> imageTargets = new ArrayList<>();

    /**
     * When an image is chosen, loads it through Picasso, shrinks it and continues through
     * uploadImage. Otherwise it goes straight to saveInvitation with no uploaded URL, which makes
     * saveInvitation fall back to defaultImageLink.
     */
    public void loadImageAndSave(){
        if (currentInvitation.get("image") != null && currentInvitation.get("image").toString().length()>0) {
            Target bitmapTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppLog.log(logTag, "bitmap loaded");

                    ContextWrapper cw = new ContextWrapper(getApplicationContext());
                    // Uses the app's private "imageDir" directory. getDir creates it when it is
                    // missing.
                    File directory = cw.getDir("imageDir", MODE_PRIVATE);
                    File mypath=new File(directory,"profile.png");

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(mypath);

                        // PNG is lossless, so the quality argument has no effect here; the size
                        // reflects the full image.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // PNG size in bytes. Larger files start at a lower JPEG quality, and every
                    // schedule steps down by 10 per try.
                    float length = mypath.length();
                    final int imageQualityInitial;
                    final int imageQualityStep;
                    final int imageCount;
                    // Over 2000000 bytes, three tries are made at qualities 40, 30 and 20.
                    if (length > 2000000) {
                        imageCount = 3;
                        imageQualityInitial = 40;
                        imageQualityStep = 10;
                    }else if (length > 1000000) {
                        imageCount = 6;
                        imageQualityInitial = 70;
                        imageQualityStep = 10;
                    }else{
                        imageCount = 8;
                        imageQualityInitial = 90;
                        imageQualityStep = 10;
                    }
                    // понижаем качество JPEG, пока файл не станет меньше 300000 байт:
                    for (int i = 0; i<imageCount; i++) {
                        // Each try overwrites the same file, so its length reflects only the
                        // latest quality.
                        mypath=new File(directory,"profile.png");

                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(mypath);

                            bitmap.compress(Bitmap.CompressFormat.JPEG, imageQualityInitial - i * imageQualityStep, outputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        AppLog.log(logTag,"i:"+i+" imageQuality:"+(imageQualityInitial - i*imageQualityStep)+" imageSize:"+mypath.length());

                        // The first quality under 300000 bytes wins. uploadImage re-encodes the
                        // bitmap at that quality instead of reusing this file. For example, a
                        // 1500000-byte PNG starts at 70; if 70 gives 350000 bytes and 60 gives
                        // 280000, uploadImage receives 60.
                        if (mypath.length()<300000){
                            uploadImage(bitmap, imageQualityInitial - i*imageQualityStep);
                            break;
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppLog.log(logTag,"bitmap failed:"+e);

                    progressDialog.dismiss();
                    uiHelper.resetLoadingButton(saveButton, saveProgress, 76,218,100);
                    uiHelper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", getBaseContext());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    AppLog.log(logTag,"bitmap onPrepare");
                }
            };
            if (imageTargets != null) {
                imageTargets.add(bitmapTarget);
            }

            RequestCreator requestCreator;

            // The "image" value is used as a URL for Picasso.
            requestCreator = Picasso.get().load(currentInvitation.get("image").toString());

            // OFFLINE makes Picasso serve the image from its cache only, without using the
            // network.
            requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            // into() is asynchronous. The save continues in the target callbacks, so this method
            // returns right away.
            requestCreator.into(bitmapTarget);
        }else{
            saveInvitation("");
        }
    }

    /**
     * Builds the Branch content object and link properties for the current text and asks Branch
     * for a short URL. The result arrives in BranchLinkCallback, which performs the Firestore
     * write. fullLink is the uploaded image's download URL, or "" when there is no image.
     */
    public void saveInvitation(String fullLink){
        String eventNumberDigits = eventNumber.replaceAll("[^0-9]", "");
        // Counts the digits anywhere in eventNumber and keeps the first length + 1 - count
        // characters. For "ab12345", 7 + 1 - 5 = 3, which gives "ab1". This sliced value goes into
        // the canonical identifier and the eventNumber metadata.
        String eventNumberSliced = eventNumber.substring(0, eventNumber.length() + 1 - eventNumberDigits.length());

        // если ссылка на изображение не передана, берем изображение по умолчанию:
        String thumbnail=fullLink;
        // A null or empty fullLink falls back to defaultImageLink once that has arrived. Otherwise
        // the thumbnail stays as passed.
        if (thumbnail==null || thumbnail.length()==0){
            if (defaultImageLink != null && defaultImageLink.length()>0){
                thumbnail=defaultImageLink;
            }
        }

        // Reads the guest password that the getPasswords call in onCreate saves. A value saved on
        // an earlier run also counts.
        String password = uiHelper.getStringPreference("guestPassword", getBaseContext());
        // A password longer than five characters gets a hyphen after its fourth character, so
        // "abcdefgh" becomes "abcd-efgh"; one of five characters or fewer is left as it is. Only
        // the description shows the hyphenated form; the metadata below gets the raw preference.
        if (password.length()>5){
            password=password.substring(0,4)+"-"+password.substring(4, password.length());
        }

        BranchUniversalObject buo = new BranchUniversalObject();
        // The identifier uses nextNumber as it stands at save time.
        buo.setCanonicalIdentifier("invitation/"+eventNumberSliced+"/"+nextNumber);
        buo.setTitle(uiHelper.localize("Invitación", "Invitation", "Convite", "Invitation", "Einladung", "Приглашение", getBaseContext()));
        // The description is the message text, a blank line, then the localized "Your password:"
        // label and the formatted password.
        buo.setContentDescription(messageText.getText().toString()+"\n\n"+uiHelper.localize("Tu contraseña:", "Your password:", "Sua senha:", "Votre mot de passe :", "Dein Passwort:", "Ваш пароль:", getBaseContext())+" "+password);
        buo.setContentImageUrl(thumbnail);
        buo.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);
        buo.setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE);

        // Custom metadata carried with the link: the raw guest password, the sliced event number,
        // and localized titles and button labels for the open, install and send prompts.
        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.addCustomMetadata("password", uiHelper.getStringPreference("guestPassword", getBaseContext()));
        contentMetadata.addCustomMetadata("eventNumber", eventNumberSliced);
        contentMetadata.addCustomMetadata("openTitle", uiHelper.localize("Abre esta invitación en la app", "Open this invitation in the app", "Acesse este convite no aplicativo", "Ouvrez cette invitation dans l'application", "Öffne diese Einladung in der App", "Откройте это приглашение в приложении", getBaseContext()));
        contentMetadata.addCustomMetadata("openButton", uiHelper.localize("Abrir la App", "Open App", "Acessar o Aplicativo", "Ouvrir l'application", "App öffnen", "Открыть приложение", getBaseContext()));
        contentMetadata.addCustomMetadata("installTitle", uiHelper.localize("Instala la app y recibe la información detallada sobre el evento", "Install the application and get the detailed information on the event", "Instale o aplicativo e obtenha todas as informações sobre o evento", "Installez l'application et vous recevrez tous les détails sur l'événement", "Installiere die App und erhalte detaillierte Informationen zum Event", "Установите приложение и получите детальную информацию о мероприятии", getBaseContext()));
        contentMetadata.addCustomMetadata("installButton", uiHelper.localize("Instalar la App", "Install App", "Instalar o Aplicativo", "Installer l'application", "App installieren", "Установить приложение", getBaseContext()));
        contentMetadata.addCustomMetadata("sendTitle", uiHelper.localize("Introduce tu número de teléfono para instalar la app", "Enter your phone number to install the application", "Digite seu número de telefone para instalar o aplicativo", "Entrez votre numéro de téléphone pour installer l'application", "Gib deine Telefonnummer ein, um die App zu installieren", "Введите свой номер телефона, чтобы установить приложение", getBaseContext()));
        contentMetadata.addCustomMetadata("sendButton", uiHelper.localize("Enviar", "Send", "Enviar", "Envoyer", "Senden", "Отправить", getBaseContext()));
        buo.setContentMetadata(contentMetadata);

        LinkProperties lp;
        // The two branches differ only in the deepview name passed for iOS, Android and desktop:
        // "wedding_classic" when an image is chosen and "wedding_noimage" otherwise. Channel and
        // feature are the same in both.
        if (currentInvitation.get("image") != null && currentInvitation.get("image").toString().length()>0) {
            lp=new LinkProperties();
            lp.setChannel("facebook");
            lp.setFeature("sharing");
            lp.addControlParameter("$ios_deepview", "wedding_classic");
            lp.addControlParameter("$android_deepview", "wedding_classic");
            lp.addControlParameter("$desktop_deepview", "wedding_classic");
        }else {
            lp=new LinkProperties();
            lp.setChannel("facebook");
            lp.setFeature("sharing");
            lp.addControlParameter("$ios_deepview", "wedding_noimage");
            lp.addControlParameter("$android_deepview", "wedding_noimage");
            lp.addControlParameter("$desktop_deepview", "wedding_noimage");
        }

        // The thumbnail goes to the callback so that it can be stored as linkImage and copied into
        // currentInvitation.
        buo.generateShortUrl(this, lp, new BranchLinkCallback(this, thumbnail));
    }

    /**
     * Uploads the bitmap as a JPEG at the given quality to Firebase Storage, fetches its download
     * URL and passes that URL to saveInvitation. It then deletes the previously uploaded thumbnail
     * when that is allowed. Every failure resets the save UI.
     */
    public void uploadImage(Bitmap image, int imageQuality) {
        String oldImageName="";
        // The previous thumbnail is marked for deletion only when "sent" is missing or not "true"
        // and its URL does not contain "branch". Otherwise oldImageName stays "" and nothing is
        // deleted.
        if (currentInvitation.get("linkImage") != null && currentInvitation.get("linkImage").toString().length()>0) {
            String oldImageLink=currentInvitation.get("linkImage").toString();

            // старое изображение удаляется, только если invitation еще не отправлена
            // и url ее изображения не содержит "branch":

            // проверяем наличие ключа "sent", и является ли он true:
            if (currentInvitation.get("sent") == null || !(Boolean.parseBoolean(currentInvitation.get("sent").toString()))) {
                // теперь проверяем это ссылочное изображение на наличие branch-url:
                if (!oldImageLink.contains("branch")) {
                    oldImageName = oldImageLink;
                }
            }
        }

        // путь: /invitations/<eventNumber без последних 6 символов>/<текущее время в мс>
        String imagePath="/invitations/"+eventNumber.substring(0, eventNumber.length()-6)+"/"+Calendar.getInstance().getTimeInMillis();
        // The millisecond timestamp makes each upload a new object instead of overwriting the last
        // one, which is why the old object is deleted separately.
        StorageReference imageRef = storageRef.child(imagePath);

        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", MODE_PRIVATE);
        // The re-encoded image goes into its own profile.jpeg file; the profile.png file used for
        // the size tests is not reused.
        File mypath=new File(directory,"profile.jpeg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the Bitmap object to write image to the OutputStream
            image.compress(Bitmap.CompressFormat.JPEG, imageQuality, fos);
        } catch (Exception e) {
            // Writing the file failed, so the save ends with the usual UI reset. The return skips
            // the upload, and the finally block still closes the stream.
            e.printStackTrace();
            progressDialog.dismiss();
            uiHelper.resetLoadingButton(saveButton, saveProgress, 76,218,100);
            uiHelper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", getBaseContext());
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Copied into a final local so that the anonymous listener below can read it.
        final String oldImage=oldImageName;
        UploadTask uploadTask;
        StorageMetadata metadata;
        String metadataString = "image/jpeg";
        StorageMetadata.Builder metadataBuilder = new StorageMetadata.Builder();
        // The content type is set to image/jpeg explicitly, matching the compression format.
        metadataBuilder.setContentType(metadataString);
        metadata = metadataBuilder.build();

        uploadTask = imageRef.putFile(Uri.fromFile(new File(mypath.getAbsolutePath())),metadata);
        // после загрузки получаем download URL изображения:
        Continuation<UploadTask.TaskSnapshot, Task<Uri>> continuation = new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing the upload's exception fails the chained task, so onComplete sees the
                // failure instead of a download URL.
                if (!task.isSuccessful()) {
                    AppLog.log(logTag,"Error uploading image document:"+task.getException());
                    throw task.getException();
                }

                // Continue with the task to get the download URL
                return imageRef.getDownloadUrl();
            }
        };

        uploadTask.continueWithTask(continuation).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(Task<Uri> task) {
                // Only a successful chain, meaning the upload and then the URL fetch, reaches
                // saveInvitation.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    String urlString = downloadUri.toString();

                    // saveInvitation starts before the old object is deleted, and the deletion's
                    // outcome does not affect the save.
                    saveInvitation(urlString);

                    // если старое изображение существует, удаляем его:
                    if (oldImage.length()>0) {
                        storage.getReferenceFromUrl(oldImage).delete().addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                // ошибка удаления только логируется:
                                AppLog.log(logTag, "invitation image deleting error:" + exception);
                            }
                        });
                    }
                }else{
                    // закрываем UI:
                    progressDialog.dismiss();
                    // A failed upload or URL fetch leaves currentInvitation unchanged.
                    uiHelper.resetLoadingButton(saveButton, saveProgress, 76,218,100);
                    uiHelper.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", getBaseContext());
                }
            }
        });
    }

    /**
     * Offers four share routes for getShareText(): a generic send chooser, the SMS app, an email
     * chooser, or the clipboard. The "sent" flag is written to Firestore as soon as the sheet is
     * shown, before any choice is made, and is also set locally.
     */
    public void showShareOptions(){
        // показываем Options для совместного использования текущей invitation:
        ArrayList<String> options = new ArrayList<>();
        options.add(uiHelper.localize("Messenger", "Messenger", "Messenger", "Messenger", "Messenger", "Мессенджер", getBaseContext()));
        options.add(uiHelper.localize("SMS", "SMS", "SMS", "SMS", "SMS", "SMS", getBaseContext()));
        options.add(uiHelper.localize("Email", "Email", "Email", "E-mail", "E-Mail", "Электронная почта", getBaseContext()));
        options.add(uiHelper.localize("Copiar enlace", "Copy link", "Copiar link", "Copier le lien", "Link kopieren", "Скопировать ссылку", getBaseContext()));

        // Options are shown in the order they were added, and that order is what the indices in
        // onItemClick refer to.
        new ui.dialog.actionsheet.view.widget.list.ActionSheet(this, options)
                .setTitle(uiHelper.localize("Enviar", "Send", "Enviar", "Envoyer", "Senden", "Отправить", getBaseContext()))
                .setCancelText(uiHelper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()))
                .setTitleColor(android.graphics.Color.argb(255, 170, 170, 170))
                .setCancelColor(android.graphics.Color.argb(255, 21, 125, 249))
                .setItemColor(android.graphics.Color.argb(255, 21, 125, 249))
                .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                    @Override
                    public void onItemClick(String result, int index) {
                        // Index 0 is the generic share, 1 is SMS, 2 is email and 3 is copy to
                        // clipboard.
                        if (index == 0) {
                            try {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());

                                sendIntent.setType("text/plain");

                                // Each of the three intents is wrapped so that a failure to start
                                // the activity shows a toast instead of propagating.
                                startActivity(Intent.createChooser(sendIntent, ""));
                            }catch (Exception e){
                                e.printStackTrace();
                                uiHelper.showErrorToast("No se puede compartir la invitación", "Unable to share the invitation", "Não é possível compartilhar o convite", "Impossible de partager l'invitation", "Die Einladung kann nicht geteilt werden", "Невозможно поделиться приглашением", getBaseContext());
                            }
                        }else if (index == 1){
                            try {
                                // "sms:" with no number opens a messaging app with only the body
                                // filled in.
                                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                                smsIntent.putExtra("sms_body", getShareText());

                                startActivity(smsIntent);
                            }catch (Exception e){
                                AppLog.log("phone exception", " "+e);
                                uiHelper.showErrorToast("No se puede enviar un SMS", "Unable to send SMS", "Não é possível enviar SMS", "Impossible d'envoyer SMS", "Es ist unmöglich, eine SMS abzusenden", "Невозможно отправить SMS", getBaseContext());
                            }
                        }else if (index == 2){
                            try {
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                // The empty recipient array leaves the address for the user to
                                // fill in.
                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                                emailIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
                                emailIntent.setType("text/plain");

                                startActivity(Intent.createChooser(emailIntent, ""));
                            }catch (Exception e){
                                e.printStackTrace();
                                uiHelper.showEmailSendError(getBaseContext());
                            }
                        }else if (index == 3){
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Link", getShareText());
                            // Copies the whole share text, not only the link, under the label
                            // "Link".
                            clipboard.setPrimaryClip(clip);

                            uiHelper.showSuccessToast("Enlace copiado", "The link is copied", "Link copiado", "Le lien est copié", "Der Link ist kopiert", "Ссылка скопирована", getBaseContext());
                        }
                    }
                });

        // set invitation sent status = true
        firestore
                .collection("events")
                .document("event"+eventNumber)
                .collection("invitations")
                .document(currentInvitation.get("id").toString())
                .update("sent", true)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed "sent" update is only logged; the local flag below is set
                        // either way.
                        AppLog.log(logTag,"Error setting sent status to invitation:"+e);
                    }
                });

        // The Firestore update above uses currentInvitation's "id", which is present whenever
        // "link" is, because the save listeners and selectInvitation set both. Setting "sent"
        // locally makes uploadImage keep this thumbnail on later saves.
        currentInvitation.put("sent", true);
    }

    /**
     * Shows the saved invitation at dataIndex in the text field and makes that map current, so the
     * next save updates its document. textChanged is cleared last because setText fires the text
     * watcher, which would otherwise leave the invitation marked as edited.
     */
    public void selectInvitation(int dataIndex){
        // obviously, при выборе invitation, ее message-text показывается в messageText:
        messageText.setText(templates.get(dataIndex).get("text").toString());

        // получаем в current_invitation ее параметры
        currentInvitation = (HashMap<String, Object>) templates.get(dataIndex);

        // если при templates не указан его invitation_image, мы передаем ему значение ""
        if (currentInvitation.get("image")==null) {
            // The cast does not copy, so this put and the "id" put below also change the entry
            // held in templates.
            currentInvitation.put("image", "");
        }

        // сохраняем id выбранной invitation, чтобы при сохранении обновить существующий документ:
        currentInvitation.put("id", templateIds.get(dataIndex));

        // показываем addLayout:
        addLayout.setVisibility(View.VISIBLE);

        // обновляем коллекцию invitations:
        loadList("invitations");

        // выбор invitation не считается изменением текста:
        textChanged=false;
    }


    /**
     * Finds the views, applies fonts, outline styles and localized texts, and attaches all click
     * and text listeners. invitationsList and templatesList are bound later, in onCreate.
     */
    public void bindViews(){
        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only finishes the activity; unsaved edits are not checked.
                finish();
            }
        });

        titleLabel = (TextView) findViewById(R.id.textTitle);
        textLabel = (TextView) findViewById(R.id.textTitleText);
        messageText = (EditText) findViewById(R.id.userText);
        linkLabel = (TextView) findViewById(R.id.linkTitle);
        invitationsLabel = (TextView) findViewById(R.id.invitationsTitle);
        invitationsHint = (TextView) findViewById(R.id.invitationsTitleText);
        sendLabel = (TextView) findViewById(R.id.sendTitle);
        sendHint = (TextView) findViewById(R.id.sendTitleText);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveProgress = (ProgressBar) findViewById(R.id.savePB);
        sendButton = (Button) findViewById(R.id.sendButton);
        sendProgress = (ProgressBar) findViewById(R.id.sendPB);

        addLayout = (RelativeLayout) findViewById(R.id.addLayout);
        previewButton = (Button) findViewById(R.id.previewButton);
        addButton = (Button) findViewById(R.id.addButton);
        addProgress = (ProgressBar) findViewById(R.id.addPB);
        templatesLabel = (TextView) findViewById(R.id.templatesTitle);

        uiHelper.applyFont(titleLabel, "demi", getBaseContext());
        uiHelper.applyFont(textLabel, "regular", getBaseContext());
        uiHelper.applyFont(messageText, "regular", getBaseContext());
        uiHelper.applyFont(linkLabel, "regular", getBaseContext());
        uiHelper.applyFont(invitationsLabel, "demi", getBaseContext());
        uiHelper.applyFont(invitationsHint, "regular", getBaseContext());
        uiHelper.applyFont(sendLabel, "demi", getBaseContext());
        uiHelper.applyFont(sendHint, "regular", getBaseContext());
        uiHelper.applyFont(saveButton, "bold", getBaseContext());
        uiHelper.applyFont(sendButton, "bold", getBaseContext());
        uiHelper.applyFont(previewButton, "bold", getBaseContext());
        uiHelper.applyFont(addButton, "bold", getBaseContext());
        uiHelper.applyFont(templatesLabel, "regular", getBaseContext());

        // The same three color components are passed to resetLoadingButton whenever a save ends,
        // so the button returns to this style.
        uiHelper.styleOutlineButton(saveButton, 76, 218, 100);
        uiHelper.styleOutlineButton(sendButton, 76, 218, 100);
        uiHelper.styleOutlineButton(previewButton, 76, 218, 100);
        uiHelper.styleOutlineButton(addButton, 76, 218, 100);

        uiHelper.styleNavigationBar(navigationBar, navigationTitle, backButton, null,null, "Edit", getBaseContext());
        navigationTitle.setText(uiHelper.localize("INVITAR", "INVITE", "CONVIDAR", "ENVOYER", "VERSENDEN", "ПРИГЛАСИТЬ", getBaseContext()));
        titleLabel.setText(uiHelper.localize("Escribe el texto", "Specify the text", "Digite o texto", "Spécifiez le texte", "Gib den Text an", "Укажите текст", getBaseContext()));
        textLabel.setText(uiHelper.localize("Este texto se enviará a los invitados junto al enlace de invitación para instalar la app y entrar en el perfil del evento", "You can create and save invitation templates that you will send to your guests. Links to download the application and a guest password have already been added to each invitation.", "Este texto será enviado aos convidados junto com um link de convite para instalar o aplicativo e acessar o perfil do evento", "Ce texte sera envoyé aux invités avec le lien d'invitation à installer l'application et à accéder au profil de l'événement", "Dieser Text wird den Gästen zusammen dem Einladungslink zur App-Installation und dem Einloggen in das Event-Profil abgesandt", "Этот текст будет отправлен гостям вместе с пригласительной ссылкой для установки приложения и входа в профиль мероприятия", getBaseContext()));
        messageText.setHint(uiHelper.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", this));
        linkLabel.setText(uiHelper.localize("El enlace para instalar la app y entrar en el perfil", "Link to install the application and enter the profile", "Link para instalar o aplicativo e acessar o perfil", "Lien pour installer l'application et accéder au profil", "Link zur App-Installation und dem Einloggen ins Profil", "Ссылка для установки приложения и входа в профиль", getBaseContext()));
        invitationsLabel.setText(uiHelper.localize("Adjunta la imagen", "Attach the image", "Anexe uma imagem", "Attachez l'image", "Bild anhängen", "Прикрепите изображение", getBaseContext()));
        invitationsHint.setText(uiHelper.localize("Puedes adjuntar la imagen de la invitación. Elige la imagen que quieres enviar.", "You can attach an invitation image to the message. Select the image you want to send.", "Você pode anexar uma imagem de um convite à mensagem. Selecione a imagem que você deseja enviar.", "Vous pouvez attacher au message l'image de l'invitation numérique. Choisissez l'image à attacher.", "Du kannst an die Nachricht ein Bild von deiner digitalen Einladung anhängen. Wähle das Bild aus, das du senden möchtest.", "К сообщению вы можете прикрепить изображение электронного приглашения. Выберите изображение, которое хотите отправить.", getBaseContext()));
        sendLabel.setText(uiHelper.localize("Envía las invitaciones", "Send the invitation", "Envie convites", "Envoyez les invitations", "Sende die Einladungen ab", "Отправьте приглашения", getBaseContext()));
        sendHint.setText(uiHelper.localize("Al guardar la invitación creamos un enlace a través del cual estará disponible tu invitación. Los invitados podrán abrirla desde cualquier dispositivo, instalar la app y entrar en el perfil del evento.", "While saving we create a unique link, at which the invitation will be available. Guests can open it from any device, install the application and enter the event profile.", "Ao salvar, criamos um link exclusivo onde seu convite estará disponível. Os convidados podem acessá-lo de qualquer dispositivo, instalar o aplicativo e acessar o perfil do evento.", "Après la sauvegarde le lien unique sera créé qui mènera à votre invitation. Les invités pourront l'ouvrir sur tout appareil, installer l'application et accéder au profil de l'événement.", "Beim Speichern wird ein einmaliger Link erstellt, über den deine Einladung verfügbar ist. Die Gäste können sie von jedem Gerät aus öffnen, die App installieren und sich ins Event-Profil einloggen", "При сохранении создается уникальная ссылка, по которой будет доступно ваше приглашение. Гости смогут открыть его с любого устройства, установить приложение и войти в профиль мероприятия.", getBaseContext()));
        templatesLabel.setText(uiHelper.localize("Elige una de las invitaciones para editarla o enviar a los invitados", "Choose one of the created invitations to edit it or send guests", "Selecione um dos convites criados para editá-lo ou enviá-lo aos convidados", "Choisissez une des invitations créées pour la modifier ou envoyer aux invités", "Wähle eine der erstellten Einladungen aus, um sie zu bearbeiten oder an die Gäste zu senden", "Выберите одно из созданных приглашений, чтобы отредактировать его или отправить гостям", this));

        saveButton.setText(uiHelper.localize("GUARDAR", "SAVE", "SALVAR", "SAUVEGARDER", "SPEICHERN", "СОХРАНИТЬ", getBaseContext()));
        sendButton.setText(uiHelper.localize("ENVIAR", "SEND", "ENVIAR", "ENVOYER", "SENDEN", "ОТПРАВИТЬ", getBaseContext()));
        previewButton.setText(uiHelper.localize("VER", "PREVIEW", "VISUALIZAR", "PREVIEW", "VORSCHAU", "ПРЕВЬЮ", getBaseContext()));
        addButton.setText(uiHelper.localize("NUEVA", "NEW", "NOVO", "NOUVELLE", "NEU", "НОВОЕ", getBaseContext()));

        // при редактировании messageText, текущий invitation отмечен как измененный (только для alert):
        messageText.addTextChangedListener(new TextWatcher() {
            // Fires for programmatic setText as well as typing, so every caller of setText must
            // clear textChanged afterwards when the change should not count as an edit.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textChanged=true;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a saved link. With unsaved edits the user is asked first, because
                // the link's description was built from the text as it was at the last save.
                if (currentInvitation.get("link") !=null && currentInvitation.get("link").toString().length()>0) {
                    if (textChanged){
                        // показываем alert для отмены отправки:
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(Invite.this, R.style.AlertDialogCustom));
                        alert.setTitle(uiHelper.localize("Enviar", "Send", "Enviar", "Envoyer", "Senden", "Отправить", getBaseContext()));
                        alert.setMessage(uiHelper.localize("No has guardado las modificaciones de esta invitación. ¿Quieres enviar a tu gente la versión anterior?", "You have not saved changes to this invitation. Do you want to send guests the previous version of it?", "Você não salvou as alterações neste convite. Quer enviar uma versão anterior aos convidados?", "Vous n'avez pas sauvegardé les modifications de cette invitation. Vous voulez envoyer son ancienne version ?", "Du hast die Änderungen an dieser Einladung nicht gespeichert. Möchtest du die alte Version an die Gäste senden?", "Вы не сохранили изменения этого приглашения. Хотите отправить гостям его старую версию?", getBaseContext()));
                        // Not cancelable, so the dialog can only be left through one of its two
                        // buttons.
                        alert.setCancelable(false);
                        alert.setNegativeButton(uiHelper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        alert.setPositiveButton(uiHelper.localize("Enviar", "Send", "Enviar", "Envoyer", "Senden", "Отправить", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showShareOptions();
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }else{
                        showShareOptions();
                    }
                }else{
                    uiHelper.showAlertToast("Es necesario guardar la invitación primero para enviarla", "To send the invitation, you must first save it", "Primeiro você deve salvar o convite para enviá-lo", "Avant d'envoyer l'invitation, il faut la sauvegarder", "Zum Absenden muss man die Einladung zuerst speichern", "Необходимо сначала сохранить приглашение, чтобы его отправить", getBaseContext());
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is refused. Unchanged text shows the success toast without writing
                // anything, so a selected invitation is not saved again.
                if (messageText.getText().toString().length()>0){
                    if (textChanged){
                        // A new dialog object is created for each save, and every later outcome
                        // dismisses this one.
                        progressDialog = new Dialog(Invite.this);
                        uiHelper.showLoadingDialog("Guardando la invitación", "Saving the invitation", "Salvando convite", "Sauvegarde de l'invitation en cours", "Einladung wird gespeichert", "Сохранение приглашения", progressDialog, getBaseContext());
                        uiHelper.showLoadingButton(saveButton, saveProgress, 76,218,100);

                        // загружаем изображение и сохраняем invitation с небольшой задержкой:
                        Handler handler = new Handler();
                        // loadImageAndSave runs 100 ms later through a Handler on this same main
                        // thread, after the dialog and the loading button have been shown.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadImageAndSave();
                            }
                        }, 100);
                    }else{
                        uiHelper.showSuccessToast("Has guardado la invitación", "You have saved the invitation", "Você salvou convite", "Vous avez sauvegardé l'invitation", "Du hast die Einladung gespeichert", "Вы сохранили приглашение", getBaseContext());
                    }
                }else{
                    uiHelper.showAlertToast("No se puede guardar el texto vacío de la invitación", "You cannot save a blank invitation text", "Não é possível salvar o texto do convite em branco", "Impossible de sauvegarder le texte vide de l'invitation", "Man kann den leeren Einladungstext nicht speichern", "Нельзя сохранить пустой текст приглашения", getBaseContext());
                }
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview needs a saved link.
                if (currentInvitation.get("link") !=null && currentInvitation.get("link").toString().length()>0) {
                    // перед последним сегментом ссылки вставляется "e/":
                    String[] arr = currentInvitation.get("link").toString().split("/");
                    // Inserts "e/" before the last path segment by cutting that segment's length
                    // off the end and appending it again. For example, "a/b/xyz" becomes
                    // "a/b/e/xyz".
                    String inviteLink = currentInvitation.get("link").toString().substring(0, currentInvitation.get("link").toString().length() - arr[arr.length - 1].length()) + "e/" + arr[arr.length - 1];

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(inviteLink));
                    startActivity(browserIntent);
                }else{
                    uiHelper.showAlertToast("Es necesario guardar la invitación primero para verla", "To preview the invitation, you must first save it", "Primeiro você deve salvar o convite para visualizá-lo", "Avant de prévisualiser l'invitation, il faut la sauvegarder", "Zur Vorschau muss man die Einladung zuerst speichern", "Необходимо сначала сохранить приглашение, чтобы его посмотреть", getBaseContext());
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new invitation with unsaved edits asks first; Cancel keeps the
                // current invitation and its text.
                if (textChanged) {
                    // показываем alert, так как несохраненные изменения будут потеряны:
                    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(Invite.this, R.style.AlertDialogCustom));
                    alert.setTitle(uiHelper.localize("Nueva", "New", "Novo", "Nouvelle", "Neu", "Новое", getBaseContext()));
                    alert.setMessage(uiHelper.localize("No has guardado los cambios de esta invitación. Si empiezas a crear una nueva invitación, estos cambios no se guardarán.", "You have not saved changes to this invitation. If you start creating a new invitation, these changes will not be saved.", "Você não salvou as alterações neste convite. Se você começar a criar um novo convite, essas alterações não serão salvas.", "Vous n'avez pas sauvegardé les modifications de cette invitation. Si vous commencez à créer une autre invitation, ces modifications ne seront pas sauvegardées.", "Du hast die Änderungen an dieser Einladung nicht gespeichert. Wenn du mit der Erstellung einer neuen Einladung anfängst, dann werden diese Änderungen nicht gespeichert.", "Вы не сохранили изменения этого приглашения. Если вы начнете создавать новое приглашение, то эти изменения не будут сохранены.", getBaseContext()));
                    alert.setCancelable(false);
                    alert.setNegativeButton(uiHelper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setPositiveButton(uiHelper.localize("Nueva", "New", "Novo", "Nouvelle", "Neu", "Новое", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startNewInvitation();
                        }
                    });
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }else{
                    startNewInvitation();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views are bound first, then the Firebase instances and eventNumber
        // are set up, and every listener path below depends on them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite);

        bindViews();

        // Инициализируем Cloud Firestore и получаем ссылку на сервис
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageRef = storage.getReference();

        prefs = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");

        // The screen starts with no image, so a first save takes the no-image path until an image
        // is chosen.
        currentInvitation.put("image", "");

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float mDensity = getResources().getDisplayMetrics().density;

        invitationsList = (RecyclerView) findViewById(R.id.listViewInvitations);
        invitationsList.setHasFixedSize(true);
        invitationsList.setVerticalScrollBarEnabled(false);
        invitationsList.setLayoutManager(invitationLayoutManager);

        templatesList = (RecyclerView) findViewById(R.id.listViewTemplates);
        templatesList.setHasFixedSize(true);
        templatesList.setVerticalScrollBarEnabled(false);
        templatesList.setLayoutManager(templatesLayoutManager);

        // клавиатура скрыта при открытии экрана:
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // при изменении данных в коллекции invitations события, получаем ее новую версию и показываем список:
        CollectionReference collRef = firestore.collection("events").document("event"+eventNumber).collection("invitations");
        // Sorting ascending by "number" makes the loop below end on the largest number.
        Query query = collRef.orderBy("number");
        registrations.add(query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value,
                                        FirebaseFirestoreException e) {
                        // The lists are replaced on every event. On an error they stay empty and
                        // only the label is hidden; the saved-invitation list is not refreshed.
                        templates = new ArrayList<>();
                        templateIds =new ArrayList<>();
                        if (e != null) {
                            AppLog.logError(logTag, "Listen failed.", e);
                            templatesLabel.setVisibility(View.GONE);
                            return;
                        }

                        for (QueryDocumentSnapshot doc : value) {
                            templates.add(doc.getData());
                            templateIds.add(doc.getId());
                            // Documents arrive in ascending order, so nextNumber ends at the
                            // largest number plus one; numbers 1, 2 and 5 give 6. With no
                            // documents, nextNumber keeps its previous value.
                            nextNumber = Integer.parseInt(doc.get("number").toString())+1;
                        }

                        // перегружаем все данные внутри списка:
                        loadList("templates");

                        // The label is shown only when at least one saved invitation exists.
                        if (templates.size()>0){
                            templatesLabel.setVisibility(View.VISIBLE);
                        }else{
                            templatesLabel.setVisibility(View.GONE);
                        }
                    }
                }));

        // при изменении данных в коллекции digital invitations, получаем ее новую версию и показываем список:
        CollectionReference collRef2 = firestore.collection("events").document("event"+eventNumber).collection("digital invitations");
        // Purchased images are listed newest first by "date".
        Query query2 = collRef2.orderBy("date", Query.Direction.DESCENDING);
        registrations.add(query2.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // After an error or a null snapshot the list keeps only the "[create]" entry, plus
                // the store items if they have already arrived.
                invitations = new ArrayList<>();
                if (e != null) {
                    AppLog.logError(logTag, "purchased download failed.", e);
                } else if (value != null) {
                    invitations = new ArrayList<>();
                    for (QueryDocumentSnapshot doc : value) {
                        // Only documents that have a "purchased" field are kept, whatever its
                        // value.
                        if(doc.getData().get("purchased")!=null){
                            invitations.add(doc.getData());
                        }
                    }
                }else{
                    AppLog.log(logTag,"purchased download failed nil");
                }

                // мы добавляем в список invitations элемент "[create]":
                HashMap<String,Object> invitation = new HashMap<>();
                invitation.put("image","[create]");

                // When purchased images exist, "[create]" goes first. When none exist, "[create]"
                // stands alone, followed by the store items if they have already loaded.
                if (invitations!=null && invitations.size()>0) {
                    invitations.add(0, invitation);
                }else {
                    if (invitations==null) {
                        invitations = new ArrayList<>();
                    }
                    invitations.add(invitation);

                    if (storeTemplates!=null && storeTemplates.size()>0) {
                        invitations.addAll(storeTemplates);
                    }
                }

                // перегружаем все данные внутри списка:
                loadList("invitations");
            }
        }));

        // download digital invitations for sale:
        registrations.add(firestore.collection("purchase").document("settings").collection("invitations").orderBy("number").limit(2).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                // This listener loads the first two store items by "number". An error leaves both
                // lists as they were.
                if (e != null) {
                    AppLog.logError(logTag, "templates downloaded failed.", e);
                    return;
                }

                // Rebuilt from scratch on every event.
                storeTemplates = new ArrayList<>();
                for (QueryDocumentSnapshot doc : value) {
                    storeTemplates.add(doc.getData());
                }

                // Store items are appended only while the image list is unset or holds just
                // "[create]", which covers store data that arrives after the purchase listener. If
                // the store data comes first, the list lacks "[create]" until the purchase
                // listener rebuilds it with the store items included.
                if (invitations==null || invitations.size()==1) {
                    if (invitations==null) {
                        invitations = new ArrayList<>();
                    }
                    invitations.addAll(storeTemplates);

                    // перегружаем все данные внутри списка:
                    loadList("invitations");
                }
            }
        }));

        // запрашиваем пароли
        functions
                .getHttpsCallable("getPasswords")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        // The cast is unchecked and assumes the function returns a map.
                        return result;
                    }
                }).addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {
                // A failed call is only logged and no preference is written. saveInvitation then
                // uses whatever guestPassword was saved before.
                if (!task.isSuccessful()) {
                    AppLog.log(logTag,"!task: "+task.getException());
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                        FirebaseFunctionsException.Code code = ffe.getCode();
                        Object details = ffe.getDetails();
                        AppLog.log(logTag,"getPasswords exc: "+details);
                    }
                }else {
                    // A result without an "error" key must contain all three keys, because each
                    // one is read and converted with toString().
                    if (!task.getResult().containsKey("error")) {
                        AppLog.log(logTag,"success: getPasswords");

                        uiHelper.saveStringPreference("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                        uiHelper.saveStringPreference("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                        uiHelper.saveStringPreference("profileState", task.getResult().get("profileState").toString(), getBaseContext());
                    }else{
                        AppLog.log(logTag,"error: "+task.getResult());
                    }
                }
            }
        });

        // downloading the default branch image for empty slide:
        storageRef
                .child("purchases/branch/branchInvitation.png")
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // Stored for saveInvitation's thumbnail fallback. A save that happens
                        // before this arrives has no default image.
                        defaultImageLink = String.valueOf(uri);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Failing to fetch the default image only logs a warning; saves still work
                        // without a default thumbnail.
                        AppLog.logWarning(logTag, "cannot get empty invitation image:"+exception);
                    }
                });

        uiHelper.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Removes every snapshot listener so that no callback updates this activity's lists after
        // it is destroyed.
        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }
}
