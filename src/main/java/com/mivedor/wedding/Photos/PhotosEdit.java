/*
 * Edits the settings of one photo album stored in Firestore under
 * events/event{eventNumber}/photos, and exports the album's photos to the device gallery. onCreate
 * reads the event number from the "profile" preferences and the album data from the launching
 * intent, then refreshUi picks a mode: albumNumber 0 edits an existing album and listens to its
 * document, and any other value prepares a fresh album with default flags. The toggle buttons flip
 * flags in the shared albumMap and mark editState dirty. Save either updates four fields of the
 * existing document or writes the whole map as a new one. Export fetches the photo URLs, then
 * savePhoto downloads them one at a time with Picasso, each callback starting the next index,
 * while the cancelable progress dialog sets the downloadPaused and downloadStopped flags that the
 * chain reads.
 */
package com.mivedor.wedding.Photos;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Covers the unchecked casts to HashMap<String, Object> of the Firestore document data and of the
 * serialized intent extra.
 */
@SuppressWarnings("unchecked")
public class PhotosEdit extends AppCompatActivity {

    String logTag = "PhotosEdit";
    /**
     * Opened in onCreate from the "profile" file; eventNumber is the only value read from it.
     */
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    /**
     * Shared helper for localized texts, fonts, button styles, toasts, dialogs and int
     * preferences; each localize call takes six language variants plus a context.
     */
    WeddingViewHelper helper = new WeddingViewHelper();
    LinearLayout navigationLayout, exportLayout, limitLayout;
    RelativeLayout deleteLayout;
    ImageButton backButton;
    TextView navigationTitle, titleTextView, likesTitle, openTitle, downloadTitle, exportTitle, limitTitle;
    Button saveButton, likesButton, openButton, downloadButton, deleteButton, exportButton;
    ProgressBar saveProgressBar, deleteProgressBar;
    EditText titleEditText;
    /**
     * albumKey is the document id used by the update path of save; an empty string means the album
     * has no document yet, which sends save down the create path. eventNumber falls back to an
     * empty string when the preference is missing, which gives the document id "event".
     */
    String albumKey, eventNumber;
    /**
     * Shared album state: it comes from the intent, is replaced by resetAlbum or by each snapshot
     * in loadAlbum, and is changed by the toggle buttons. Values are read through toString(), so a
     * flag stored as a Boolean or as the text "true" parses the same way.
     */
    HashMap<String, Object> albumMap = null;
    /**
     * albumNumber 0 means an existing album is being edited; any other value is the number used
     * for a new document id, so 3 gives "album3". editState is 1 while there are unsaved changes
     * and 0 otherwise. errorCount counts image failures within one export run.
     */
    int albumNumber, photosCount, editState = 0, errorCount = 0;
    /**
     * Created in onCreate after refreshUi; the export code passes it to the loading-dialog helper,
     * and savePhoto dismisses it when the chain ends.
     */
    Dialog progressDialog;
    /**
     * Image URLs of the album in date order. They are fetched on the first export and reused by
     * later exports while the activity lives.
     */
    List<String> photoUrls;
    /**
     * Export flags. downloadPaused only suspends progress text updates, and downloadStopped makes
     * the next savePhoto call return. These fields are boxed and stay null until first assigned.
     * photoInserted is one field shared by every target and is reset for each photo.
     */
    Boolean downloadStopped, downloadPaused, photoInserted;
    /**
     * Picasso keeps only a weak reference to a Target, so each target is also held here until its
     * image loads; without this list a target could be garbage collected before its callback runs.
     */
    final ArrayList<Target> pendingTargets = new ArrayList<>();
    /**
     * Registered by loadAlbum and removed in onDestroy.
     */
    ListenerRegistration albumListener;
    /**
     * Listens to the album's document. The id is built from the albumNumber stored in albumMap,
     * not from the albumNumber field, which is 0 in edit mode. Each event that carries data
     * replaces albumMap as a whole, so a flag toggled locally but not saved is overwritten by the
     * stored value. The export text is then redrawn with the stored photo count, but the toggle
     * button labels are not redrawn here.
     */
    public void loadAlbum() {
        albumListener = firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber")).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                // On an error or a missing snapshot the event is only logged and the current
                // albumMap is kept.
                if (error != null || snapshot == null) {
                    AppLog.error(logTag, "Album failed.", error);
                }
                else {
                    // A missing document yields null data, which is skipped so albumMap never
                    // becomes null here.
                    if (snapshot.getData() != null) {
                        albumMap = (HashMap<String, Object>) snapshot.getData();
                        updateExportText();
                    }
                }
            }
        });
    }
    /**
     * Labels the download toggle: a true "download" flag gives the green allowed label and false
     * the gray prohibited one. The key must be present in albumMap, because a missing key makes
     * toString() throw NullPointerException.
     */
    public void updateDownloadButton() {
        // This method and the other two label methods are called after every toggle tap and from
        // refreshUi, so the keyboard closes whenever a label is redrawn.
        hideKeyboard();
        if (  Boolean.parseBoolean(albumMap.get( "download").toString())) {
            downloadButton.setText(helper.localize("Se puede descargar las fotos","Photo download is allowed","\u00C9 permitido fazer download das fotos","T\u00E9l\u00E9chargement des photos est permis","Herunterladen des Fotos erlaubt","\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435 \u0444\u043E\u0442\u043E \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u043E",getBaseContext()));
            downloadButton.setTextColor(Color.argb(255,76,218,100));
        }
        else {
            downloadButton.setText(helper.localize("Prohibido descargar las fotos","Photo download is prohibited","\u00C9 proibido fazer download das fotos","T\u00E9l\u00E9chargement des photos est interdit","Herunterladen des Fotos verboten","\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435 \u0444\u043E\u0442\u043E \u0437\u0430\u043F\u0440\u0435\u0449\u0435\u043D\u043E",getBaseContext()));
            downloadButton.setTextColor(Color.argb(255,170,170,170));
        }
    }
  /**
   * Saves photoUrls[index] to the gallery and, once it is stored, calls itself with index + 1. The
   * next request therefore starts only from a Picasso callback, and photos are fetched one after
   * another. The chain ends at the last index with a success toast, at the first failed load with
   * an error toast, or silently when downloadStopped is set. Callers reset the flags and
   * errorCount, fill photoUrls and start at index 0.
   */
  public void savePhoto(final int index) {
      // Checked only between photos. A stop lets the current load finish; its callback then calls
      // here and the chain ends. The progress dialog was already closed by the cancel that led to
      // the stop.
      if (downloadStopped) {
          return;
      }
      // Progress is the share of photos already saved, measured against the album's photosNumber
      // field rather than the size of the URL list. Example: index 3 with photosNumber 12 gives
      // 0.25, while the text reads photo 4 of 12 when the list also holds 12 URLs.
      float progress = (float)index / Float.parseFloat(albumMap.get("photosNumber").toString());
      // While the stop confirmation is open the text is not refreshed, but downloading continues.
      if (!downloadPaused) {
          helper.updateLoadingDialog("Guardando la foto " + (index+1) + " de " + photoUrls.size(),"Saving photo " + (index+1) + " of " + photoUrls.size(),"Fazendo download da foto " + (index+1) + " de " + photoUrls.size(),"Sauvegarde de la photo " + (index+1) + " de " + photoUrls.size() + " en cours", (index+1) + " von " + photoUrls.size() + " werden heruntergeladen","\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435 \u0444\u043E\u0442\u043E " + (index+1) + " \u0438\u0437 " + photoUrls.size(),progressDialog,progress,getBaseContext());
      }
      AppLog.debug(logTag, "Guardando la foto " + (index+1) + " de " + photoUrls.size());
      // onPrepareLoad sets this after it stores a placeholder, and onBitmapLoaded then skips that
      // index, so the same photo is not inserted twice.
      photoInserted = false;
      // Anonymous target bound to this index; the captured index decides whether a callback
      // continues the chain or ends it.
      final Target target = new Target() {
          @Override
          public void onPrepareLoad(Drawable placeHolderDrawable) {
              AppLog.debug(logTag, "onPrepare");
              // Runs only when Picasso passes a non-null placeholder. The drawable is cast to
              // BitmapDrawable, so a placeholder of any other type would throw ClassCastException.
              // On the last index this path ends with the error toast rather than the success one.
              if (!photoInserted && placeHolderDrawable != null) {
                  Bitmap bitmap = ((BitmapDrawable)placeHolderDrawable).getBitmap();
                  // Stores the bitmap through the content resolver with an empty title and
                  // description.
                  MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                  photoInserted = true;
                  if (index < photoUrls.size() - 1) {
                      savePhoto(index + 1);
                  } else {
                      if(progressDialog != null)
                          progressDialog.dismiss();
                      helper.showErrorToast("No se han descargado todas las fotos. Int\u00E9ntalo m\u00E1s tarde.","Not all photos were downloaded, please try again later","Nem todas as fotos foram exportadas, tente novamente mais tarde","Il y a des photos qui n'ont pas \u00E9t\u00E9 export\u00E9es. R\u00E9essayez plus tard.","Nicht alle Fotos wurden exportiert, versuche es sp\u00E4ter nochmals.","\u041D\u0435 \u0432\u0441\u0435 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0438 \u0431\u044B\u043B\u0438 \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u044B, \u043F\u043E\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u043F\u043E\u0437\u0436\u0435.",getBaseContext());
                  }
              }

          }
          @Override
          public void onBitmapFailed(Exception e, Drawable errorDrawable) {
              AppLog.debug(logTag, "export exception " + e);
              errorCount = errorCount + 1;
              // errorCount is reset to 0 at the start of each export run. The chain ends here, so
              // the dialog is closed and the error shown at the first failure of that run.
              if (errorCount > 0) {
                  if(progressDialog != null)
                      progressDialog.dismiss();
                  helper.showErrorToast("No se han descargado todas las fotos. Int\u00E9ntalo m\u00E1s tarde.","Not all photos were downloaded, please try again later","Nem todas as fotos foram exportadas, tente novamente mais tarde","Il y a des photos qui n'ont pas \u00E9t\u00E9 export\u00E9es. R\u00E9essayez plus tard.","Nicht alle Fotos wurden exportiert, versuche es sp\u00E4ter nochmals.","\u041D\u0435 \u0432\u0441\u0435 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0438 \u0431\u044B\u043B\u0438 \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u044B, \u043F\u043E\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u043F\u043E\u0437\u0436\u0435.",getBaseContext());
              }
          }

          @Override
          public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
              // Skipped when onPrepareLoad already stored this index. In that case the target also
              // stays in pendingTargets until the next export clears the list.
              if (!photoInserted) {
                  MediaStore.Images.Media.insertImage(getContentResolver(), loadedBitmap, "", "");
                  // With more URLs left, the chain moves to the next one; at the last index it
                  // closes the dialog and reports success. Example: with 3 URLs, indexes 0 and 1
                  // recurse and index 2 finishes.
                  if (index < photoUrls.size() - 1) {
                      savePhoto(index + 1);
                  } else {
                      if(progressDialog != null)
                          progressDialog.dismiss();
                      helper.showSuccessToast("Has exportado el \u00E1lbum","You have exported the album","Voc\u00EA exportou um \u00E1lbum","Vous avez export\u00E9 l'album","Du hast das Album exportiert","\u0412\u044B \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C",getBaseContext());
                  }
                  // Drops the strong reference once this target has delivered its bitmap; the
                  // recursive call above has already registered the next target.
                  pendingTargets.remove(this);
              }
          }
      };
      if (pendingTargets != null) {
          // Added before into() so the target stays strongly held for the whole load.
          pendingTargets.add(target);
      }
      // Starts the asynchronous load; Picasso delivers the result to the target's callbacks on the
      // main thread.
      Picasso.get().load(photoUrls.get(index)).into(target);
    }
    /**
     * Closes the soft keyboard through the title field's window token; flag 0 hides it even if it
     * was shown explicitly.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    }
    /**
     * Builds the default map for a new album: likes and download on, private, empty title, no
     * photos, and stored under the current albumNumber. Clearing albumKey makes the next save
     * create the document instead of updating one.
     */
    public void resetAlbum() {
        albumMap = new HashMap<>();
        albumMap.put("likes", true);
        albumMap.put("open", false);
        albumMap.put("download", true);
        albumMap.put("title", "");
        albumMap.put("albumNumber", albumNumber);
        albumMap.put("photosNumber", 0);
        albumKey = "";
    }
    /**
     * A true "likes" flag gives the red label and false the gray one; as with the other label
     * methods, the key must be present in albumMap.
     */
    public void updateLikesButton() {
        hideKeyboard();
        if (  Boolean.parseBoolean(albumMap.get( "likes").toString())) {
            likesButton.setText(helper.localize("Me gusta desactivado","Likes disabled","Curtidas desativadas","Les likes sont d\u00E9sactiv\u00E9s","Likes deaktiviert","\u041B\u0430\u0439\u043A\u0438 \u0432\u044B\u043A\u043B\u044E\u0447\u0435\u043D\u044B",getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 251, 0, 73));
        }
        else {
            likesButton.setText(helper.localize("Me gusta activado","Likes enabled","Curtidas ativadas","Les likes sont activ\u00E9s","Likes aktiviert","\u041B\u0430\u0439\u043A\u0438 \u0432\u043A\u043B\u044E\u0447\u0435\u043D\u044B",getBaseContext()));
            likesButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }
    /**
     * A true "open" flag gives the green public label and false the gray private one.
     */
    public void updateOpenButton() {
        hideKeyboard();
        if (  Boolean.parseBoolean(albumMap.get( "open").toString())) {
            openButton.setText(helper.localize("\u00C1lbum p\u00FAblico","Public album","\u00C1lbum p\u00FAblico","Album public","\u00D6ffentliches Album","\u041F\u0443\u0431\u043B\u0438\u0447\u043D\u044B\u0439 \u0430\u043B\u044C\u0431\u043E\u043C",getBaseContext()));
            openButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else {
            openButton.setText(helper.localize("\u00C1lbum privado","Private album","\u00C1lbum privado","Album priv\u00E9","Privates Album","\u041F\u0440\u0438\u0432\u0430\u0442\u043D\u044B\u0439 \u0430\u043B\u044C\u0431\u043E\u043C",getBaseContext()));
            openButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }
    /**
     * Appends the raw photosNumber value and a period to the localized sentence, so 12 gives
     * "...this album: 12." loadAlbum calls this on each snapshot so the count follows the stored
     * document.
     */
    public void updateExportText() {
        exportTitle.setText(helper.localize("Puedes descargar todas las fotos de este \u00E1lbum. Esto puede tardar unos minutos. El n\u00FAmero de fotos en este \u00E1lbum es ","You can download all the photos from this album to your phone. This may take some time. Number of photos in this album:","Voc\u00EA pode exportar todas as fotos deste \u00E1lbum para o seu celular. Isso pode levar algum tempo. Quantidade de fotos neste \u00E1lbum:","Vous pouvez exporter toutes les photos de cet album sur votre t\u00E9l\u00E9phone. Cela peut prendre quelque temps. Le nombre de photos dans cet album : ","Du kannst alle Fotos aus diesem Album auf dein Smartphone exportieren. Das kann etwas dauern. Anzahl der Fotos in diesem Album:","\u0412\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u0442\u044C \u0432\u0441\u0435 \u0444\u043E\u0442\u043E \u0438\u0437 \u044D\u0442\u043E\u0433\u043E \u0430\u043B\u044C\u0431\u043E\u043C\u0430 \u0441\u0435\u0431\u0435 \u043D\u0430 \u0442\u0435\u043B\u0435\u0444\u043E\u043D. \u042D\u0442\u043E \u043C\u043E\u0436\u0435\u0442 \u0437\u0430\u043D\u044F\u0442\u044C \u043A\u0430\u043A\u043E\u0435-\u0442\u043E \u0432\u0440\u0435\u043C\u044F. \u041A\u043E\u043B\u0438\u0447\u0435\u0441\u0442\u0432\u043E \u0444\u043E\u0442\u043E \u0432 \u044D\u0442\u043E\u043C \u0430\u043B\u044C\u0431\u043E\u043C\u0435:",getBaseContext()) + albumMap.get("photosNumber") + ".");
    }
    /**
     * Chooses the screen mode from albumNumber, then redraws the three toggle labels and the
     * export text from albumMap. Edit mode (0) needs a non-null albumMap with a "title" from the
     * intent and starts the document listener. New mode replaces the map with defaults, so its
     * labels show the values from resetAlbum.
     */
    public void refreshUi() {
        if (albumNumber == 0) {
            titleEditText.setText(albumMap.get("title").toString());
            helper.styleOutlineButton(deleteButton, 251, 0, 73);
            deleteButton.setText(helper.localize("ELIMINAR","DELETE","EXCLUIR","SUPPRIMER", "ENTFERNEN","\u0423\u0414\u0410\u041B\u0418\u0422\u042C", getBaseContext()));
            // Only edit mode listens; a new album has no document until its first save.
            loadAlbum();
        }
        else {
            navigationTitle.setText(helper.localize("NUEVO","NEW","NOVO","NOUVEL","NEU","\u041D\u041E\u0412\u042B\u0419",getBaseContext()));
            // In new mode the delete button is relabeled NEW in green, and its click handler then
            // starts another blank album instead of deleting.
            deleteButton.setText(helper.localize("NUEVO","NEW","NOVO","NOUVEL","NEU","\u041D\u041E\u0412\u042B\u0419",getBaseContext()));
            deleteButton.setTextColor(Color.argb(255, 76, 218, 100));
            helper.styleOutlineButton(deleteButton, 76, 218, 100);
            // These layouts stay hidden until the first successful save creates the document.
            deleteLayout.setVisibility(View.GONE);
            exportLayout.setVisibility(View.GONE);
            // Must run before the label updates below, which read the map it creates.
            resetAlbum();
        }
        updateLikesButton();
        updateOpenButton();
        updateDownloadButton();
        updateExportText();
    }
    /**
     * Looks up every view, applies fonts, outline styles and localized static texts, and attaches
     * all listeners. It runs in onCreate before firestore and eventNumber are assigned; the
     * listeners read them only when tapped, which is after onCreate has finished.
     */
    public void bindViews() {
        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved changes (editState 1) go through the helper's exit dialog; otherwise the
                // activity closes at once.
                if (editState == 1) {
                    helper.showExitDialog(PhotosEdit.this);
                }
                else {
                    finish();
                }
            }
        });
        titleEditText = findViewById(R.id.titleEditText);
        titleTextView = findViewById(R.id.titleTextView);
        likesButton = findViewById(R.id.likesButton);
        likesTitle = findViewById(R.id.likesTitle);
        openButton = findViewById(R.id.openButton);
        openTitle = findViewById(R.id.openTitle);
        downloadButton = findViewById(R.id.downloadButton);
        downloadTitle = findViewById(R.id.downloadTitle);
        saveButton = findViewById(R.id.saveButton);
        saveProgressBar = findViewById(R.id.savePB);
        deleteButton = findViewById(R.id.deleteButton);
        deleteProgressBar = findViewById(R.id.deletePB);
        deleteLayout = findViewById(R.id.deleteLayout);
        exportTitle = findViewById(R.id.exportTitle);
        exportButton = findViewById(R.id.exportButton);
        exportLayout = findViewById(R.id.exportLayout);
        limitLayout = findViewById(R.id.limitLayout);
        limitTitle = findViewById(R.id.limitTitle);

        helper.applyFont(navigationTitle,"demi",getBaseContext());
        helper.applyFont(titleEditText,"demi",getBaseContext());
        helper.applyFont(titleTextView,"regular",getBaseContext());
        helper.applyFont(likesButton,"bold",getBaseContext());
        helper.applyFont(likesTitle,"regular",getBaseContext());
        helper.applyFont(openButton,"bold",getBaseContext());
        helper.applyFont(openTitle,"regular",getBaseContext());
        helper.applyFont(downloadButton,"bold",getBaseContext());
        helper.applyFont(downloadTitle,"regular",getBaseContext());
        helper.applyFont(saveButton,"bold",getBaseContext());
        helper.applyFont(deleteButton,"bold",getBaseContext());
        helper.applyFont(exportTitle,"regular",getBaseContext());
        helper.applyFont(exportButton,"bold",getBaseContext());
        helper.applyFont(limitTitle,"regular",getBaseContext());

        // The save and export outlines are set once here; the delete button's outline depends on
        // the mode and is set in refreshUi.
        helper.styleOutlineButton(saveButton, 76, 218, 100);
        helper.styleOutlineButton(exportButton, 0, 122, 255);

        titleEditText.setHint(helper.localize("T\u00EDtulo","Title","T\u00EDtulo","Nom","Albumtitel","\u041D\u0430\u0437\u0432\u0430\u043D\u0438\u0435",getBaseContext()));
        titleTextView.setText(helper.localize("Indica el t\u00EDtulo del \u00E1lbum. Este t\u00EDtulo aparecer\u00E1 si a\u00F1ades m\u00E1s de 1 \u00E1lbum.","Specify the title of the album. This title will only be shown if you add more than 1 album.","Especifique o t\u00EDtulo do \u00E1lbum. Este t\u00EDtulo somente ser\u00E1 exibido caso voc\u00EA adicionar mais de um \u00E1lbum.","Sp\u00E9cifiez le nom de l'album. Ce nom ne sera affich\u00E9 que dans le cas o\u00F9 vous ajoutez plus que 1 album.","Gib den Albumtitel an. Dieser Titel wird den G\u00E4sten erst dann angezeigt, wenn du mehr als ein Album hinzuf\u00FCgst.","\u0423\u043A\u0430\u0436\u0438\u0442\u0435 \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u0430\u043B\u044C\u0431\u043E\u043C\u0430. \u042D\u0442\u043E \u043D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u0431\u0443\u0434\u0435\u0442 \u043F\u043E\u043A\u0430\u0437\u044B\u0432\u0430\u0442\u044C\u0441\u044F, \u0442\u043E\u043B\u044C\u043A\u043E \u0435\u0441\u043B\u0438 \u0432\u044B \u0434\u043E\u0431\u0430\u0432\u0438\u0442\u0435 \u0431\u043E\u043B\u044C\u0448\u0435 1 \u0430\u043B\u044C\u0431\u043E\u043C\u0430.",getBaseContext()));
        likesTitle.setText(helper.localize("Puedes mostrar u ocultar el bot\u00F3n Me gusta para tus invitados","You can show or hide the Like button for guests","Voc\u00EA pode mostrar ou ocultar o bot\u00E3o Curtir aos convidados","Vous pouvez afficher ou cacher le bouton Like pour les invit\u00E9s","Du kannst den Like Button entweder den G\u00E4sten anzeigen, oder verbergen","\u0412\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u043F\u043E\u043A\u0430\u0437\u0430\u0442\u044C \u0438\u043B\u0438 \u0441\u043A\u0440\u044B\u0442\u044C \u043A\u043D\u043E\u043F\u043A\u0443 \u041B\u0430\u0439\u043A \u0434\u043B\u044F \u0433\u043E\u0441\u0442\u0435\u0439",getBaseContext()));
        openTitle.setText(helper.localize("Si el \u00E1lbum es privado, solo t\u00FA puedes subir fotos. Si es p\u00FAblico, tus invitados tambi\u00E9n podr\u00E1n subir fotos del evento. En ambos casos solo t\u00FA puedes eliminar las fotos del \u00E1lbum.","If the album is private, only you can upload photos to it. If it is public, then your guests will also be able to upload their photos from the event. In both cases, only you can delete photos from the album.","Se o \u00E1lbum for privado, somente voc\u00EA poder\u00E1 carregar fotos nele. Se for p\u00FAblico, seus convidados tamb\u00E9m poder\u00E3o carregar suas fotos do evento. Em ambos os casos, somente voc\u00EA poder\u00E1 excluir fotos do \u00E1lbum.","Si l'album est priv\u00E9, ce n'est qu'\u00E0 vous de t\u00E9l\u00E9charger les photos. Si l'album est public, les invit\u00E9s pourront aussi t\u00E9l\u00E9charger leurs photos de l'\u00E9v\u00E9nement. Dans les deux cas ce n'est que vous qui pourrez supprimer les photos.","Wenn das Album privat ist, dann kannst nur du Fotos hinzuf\u00FCgen. Wenn es ein \u00F6ffentliches Album ist, dann k\u00F6nnen auch die G\u00E4ste ihre Fotos vom Event hinzuf\u00FCgen. In beiden F\u00E4llen kannst nur du Fotos aus dem Album entfernen.","\u0415\u0441\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C \u043F\u0440\u0438\u0432\u0430\u0442\u043D\u044B\u0439, \u0442\u043E \u0442\u043E\u043B\u044C\u043A\u043E \u0432\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044C \u0432 \u043D\u0435\u0433\u043E \u0444\u043E\u0442\u043E. \u0415\u0441\u043B\u0438 \u043F\u0443\u0431\u043B\u0438\u0447\u043D\u044B\u0439 - \u0442\u043E \u0432\u0430\u0448\u0438 \u0433\u043E\u0441\u0442\u0438 \u0442\u043E\u0436\u0435 \u0441\u043C\u043E\u0433\u0443\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044C \u0441\u0432\u043E\u0438 \u0444\u043E\u0442\u043E \u0441 \u043C\u0435\u0440\u043E\u043F\u0440\u0438\u044F\u0442\u0438\u044F. \u0412 \u043E\u0431\u043E\u0438\u0445 \u0441\u043B\u0443\u0447\u0430\u044F\u0445 \u0442\u043E\u043B\u044C\u043A\u043E \u0432\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u0443\u0434\u0430\u043B\u044F\u0442\u044C \u0444\u043E\u0442\u043E \u0438\u0437 \u0430\u043B\u044C\u0431\u043E\u043C\u0430.",getBaseContext()));
        downloadTitle.setText(helper.localize("Puedes permitir o prohibir a tus invitados guardar fotos de este \u00E1lbum. En todo caso t\u00FA siempre podr\u00E1s guardar cualquier foto.","You can allow or prohibit guests to save photos from this album to their phones. In any case, you can always save any photo.","Voc\u00EA pode permitir ou proibir que os convidados fa\u00E7am download das fotos desse \u00E1lbum em seus celulares. Qualquer caso, voc\u00EA sempre poder\u00E1 fazer download de qualquer foto.","Vous pouvez permettre ou interdire \u00E0 vos invit\u00E9s de sauvegarder les photos de cet album sur leurs t\u00E9l\u00E9phones. En tout cas, vous pourrez toujours sauvegarder toute photo.","Du kannst den G\u00E4sten erlauben oder verbieten, Fotos aus diesem Album runterzuladen. Du kannst aber jederzeit jegliches Foto speichern.","\u0412\u044B \u043C\u043E\u0436\u0435\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044C \u0438\u043B\u0438 \u0437\u0430\u043F\u0440\u0435\u0442\u0438\u0442\u044C \u0433\u043E\u0441\u0442\u044F\u043C \u0441\u043E\u0445\u0440\u0430\u043D\u044F\u0442\u044C \u0444\u043E\u0442\u043E \u0438\u0437 \u044D\u0442\u043E\u0433\u043E \u0430\u043B\u044C\u0431\u043E\u043C\u0430 \u0441\u0435\u0431\u0435 \u043D\u0430 \u0442\u0435\u043B\u0435\u0444\u043E\u043D. \u0412 \u043B\u044E\u0431\u043E\u043C \u0441\u043B\u0443\u0447\u0430\u0435, \u0432\u044B \u0432\u0441\u0435\u0433\u0434\u0430 \u0441\u043C\u043E\u0436\u0435\u0442\u0435 \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u043B\u044E\u0431\u043E\u0435 \u0444\u043E\u0442\u043E.",getBaseContext()));
        saveButton.setText(helper.localize("GUARDAR","SAVE","SALVAR","SAUVEGARDER","SPEICHERN","\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C",getBaseContext()));
        exportButton.setText(helper.localize("EXPORTAR","EXPORT","EXPORTAR","EXPORTER","EXPORTIEREN","\u042D\u041A\u0421\u041F\u041E\u0420\u0422",getBaseContext()));

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                // Only edits made while the field has focus mark the form dirty, so a setText call
                // made while the field lacks focus does not bring up the exit dialog.
                if (titleEditText.hasFocus()) {
                    editState = 1;
                }
            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each keystroke returns the explanatory text to gray, undoing the error color
                // that a save with an empty title applies.
                helper.setGrayTextColor(titleTextView);
            }
        });
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the flag by parsing its current text form and stores a Boolean back. Like
                // the open and download toggles below, the change stays in memory until the save
                // button writes it.
                if (!  Boolean.parseBoolean(albumMap.get( "likes").toString())) {
                    albumMap.put("likes",true);
                }
                else {
                    albumMap.put("likes",false);
                }
                updateLikesButton();
                editState = 1;
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!  Boolean.parseBoolean(albumMap.get( "open").toString())) {
                    albumMap.put("open",true);
                }
                else {
                    albumMap.put("open",false);
                }
                updateOpenButton();
                editState = 1;
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!Boolean.parseBoolean(albumMap.get("download").toString())) {
                    albumMap.put("download", true);
                }
                else {
                    albumMap.put("download", false);
                }
                updateDownloadButton();
                editState = 1;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hideKeyboard();
                // An empty title is rejected: nothing is written and the explanatory text turns to
                // the error color.
                if(titleEditText.getText().toString().length() > 0) {
                    // The button shows a spinner until one of the Firestore callbacks restores it.
                    helper.showLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                    // albumKey decides the write. A non-empty key means the document exists, so
                    // only the four editable fields are updated and the stored photosNumber and
                    // albumNumber are left as they are. An empty key means the document is
                    // created.
                    if (albumKey.length() > 0) {
                        // The target is the document named by albumKey, not one built from
                        // albumNumber. The title comes straight from the field, and the title
                        // inside albumMap is not changed.
                        firestore.collection("events").document("event" + eventNumber).collection("photos").document(albumKey).update("title", titleEditText.getText().toString(), "likes", albumMap.get("likes"), "open", albumMap.get("open"), "download", albumMap.get("download")).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                helper.showSuccessToast("Has actualizado el \u00E1lbum","You have updated the album","Voc\u00EA atualizou o \u00E1lbum","Vous avez actualis\u00E9 l'album","Du hast das Album aktualisiert","\u0412\u044B \u043E\u0431\u043D\u043E\u0432\u0438\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C",getBaseContext());
                                // Clearing the dirty flag and returning RESULT_OK lets the caller
                                // see a change even if the user then leaves with the back button;
                                // the activity stays open.
                                editState = 0;
                                Intent returnIntent = new Intent();
                                setResult(RESULT_OK,returnIntent);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                helper.showErrorToast("Error al actualizar el \u00E1lbum","Album updating error","Erro ao atualizar o \u00E1lbum","Erreur d'actualisation de l'album","Bei der Aktualisierung des Albums ist ein Fehler aufgetreten","\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u0438 \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0438 \u0430\u043B\u044C\u0431\u043E\u043C\u0430",getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
                    } else {
                        // The new document stores the whole map, so the title is copied into it
                        // first.
                        albumMap.put("title", titleEditText.getText().toString());
                        // set() creates the document album{albumNumber}, or overwrites it if it
                        // already exists; albumNumber 3 writes album3.
                        firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumNumber).set(albumMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                deleteLayout.setVisibility(View.VISIBLE);
                                exportLayout.setVisibility(View.VISIBLE);
                                // From here albumKey is non-empty, so a second save updates this
                                // same document instead of setting it again.
                                albumKey = "album" + albumNumber;
                                helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                helper.showSuccessToast("Has guardado el \u00E1lbum","You have saved the album","Voc\u00EA salvou o \u00E1lbum","Vous avez sauvegard\u00E9 l'album","Du hast das Album gespeichert","\u0412\u044B \u0441\u043E\u0445\u0440\u0430\u043D\u0438\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C",getBaseContext());
                                editState = 0;
                                Intent returnIntent = new Intent();
                                setResult(RESULT_OK,returnIntent);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                helper.resetLoadingButton(saveButton, saveProgressBar, 76, 218, 100);
                                helper.showErrorToast("Error al guardar el \u00E1lbum","Album saving error","Erro ao salvar o \u00E1lbum","Erreur de sauvegarde de l'album","Beim Speichern des Albums ist ein Fehler aufgetreten","\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u0438 \u0441\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0438 \u0430\u043B\u044C\u0431\u043E\u043C\u0430",getBaseContext());
                                AppLog.error(logTag, "Error updating document", e);
                            }
                        });
                    }
                    // Counts each save attempt with a non-empty title in the appAction preference;
                    // the counter is raised at once, before the write succeeds or fails.
                    helper.saveIntPreference("appAction", helper.getIntPreference("appAction", getBaseContext())+1, getBaseContext());
                } else {
                    helper.setErrorTextColor(titleTextView);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A non-zero albumNumber means new-album mode, where this button starts another
                // blank album. The number goes up by one, so album3 becomes album4, and the title,
                // flags, export text and hidden layouts are reset.
                if (albumNumber != 0) {
                    albumNumber = albumNumber + 1;
                    titleEditText.setText("");
                    resetAlbum();
                    updateLikesButton();
                    updateOpenButton();
                    updateDownloadButton();
                    updateExportText();
                    albumKey = "";
                    deleteLayout.setVisibility(View.GONE);
                    exportLayout.setVisibility(View.GONE);
                } else {
                    // In edit mode a one-item action sheet asks for confirmation, and only item 0,
                    // Delete, goes on to remove the document.
                    ArrayList<String> items = new ArrayList<>();
                    items.add(helper.localize("Eliminar","Delete","Excluir","Supprimer","Entfernen","\u0423\u0434\u0430\u043B\u0438\u0442\u044C",getBaseContext()));
                    new ui.dialog.actionsheet.view.widget.list.ActionSheet(PhotosEdit.this, items).setTitle(helper.localize("Eliminar el \u00E1lbum\n\n\u00BFSeguro que quieres eliminar este \u00E1lbum?","Delete album\n\nAre you sure you want to delete this album?","Excluir \u00E1lbum\n\nTem certeza de que deseja excluir este \u00E1lbum?","Supprimer l'album\n\nVous voulez supprimer l'album ?","Album entfernen\n\nSicher, dass du das Album entfernen m\u00F6chtest?","\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0430\u043B\u044C\u0431\u043E\u043C\n\n\u0412\u044B \u0443\u0432\u0435\u0440\u0435\u043D\u044B, \u0447\u0442\u043E \u0445\u043E\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043B\u0438\u0442\u044C \u044D\u0442\u043E\u0442 \u0430\u043B\u044C\u0431\u043E\u043C?",getBaseContext())).setCancelText(helper.localize("Cancelar","Cancel","Cancelar","Annuler","Abbrechen","\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C",getBaseContext()))
                        .setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 251, 0, 73))
                        .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(String text, int position) {
                                if (position == 0) {
                                    helper.showLoadingButton(deleteButton, deleteProgressBar, 251, 0, 73);
                                    // The document id comes from the albumNumber in albumMap, the
                                    // same id that loadAlbum listens to.
                                    firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber").toString()).delete()
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    helper.resetLoadingButton(deleteButton, deleteProgressBar, 251, 0, 73);
                                                    helper.showSuccessToast("Has eliminado el \u00E1lbum", "You have deleted the album", "Voc\u00EA excluiu o \u00E1lbum", "Vous avez supprim\u00E9 l'album", "Du hast das Album entfernt", "\u0412\u044B \u0443\u0434\u0430\u043B\u0438\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C", getBaseContext());
                                                    Intent returnIntent = new Intent();
                                                    // The data Uri "albumDeleted" lets the caller tell a
                                                    // deletion from a save, since both return RESULT_OK.
                                                    returnIntent.setData(Uri.parse("albumDeleted"));
                                                    setResult(RESULT_OK, returnIntent);
                                                    // Finishing leads to onDestroy, which removes the
                                                    // snapshot listener on the deleted document.
                                                    finish();
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            helper.resetLoadingButton(deleteButton, deleteProgressBar, 251, 0, 73);
                                            helper.showErrorToast("Error al eliminar el \u00E1lbum", "Album deleting error", "Erro ao excluir o \u00E1lbum", "Erreur de suppression de l'album", "Beim Entfernen des Albums ist ein Fehler aufgetreten", "\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u0438 \u0443\u0434\u0430\u043B\u0435\u043D\u0438\u0438 \u0430\u043B\u044C\u0431\u043E\u043C\u0430", getBaseContext());
                                            AppLog.error(logTag, "Error deleting document", e);
                                        }
                                    });
                                }
                            }
                        });
                }
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The stored photo count gates the export; a count of 0 shows the empty-album
                // alert without querying.
                if (Integer.parseInt(albumMap.get("photosNumber").toString()) > 0) {
                    // On Android 6 to 12 the storage permission is requested before exporting
                    if (ContextCompat.checkSelfPermission(PhotosEdit.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            // Asks for the permission and abandons this tap. A grant in
                            // onRequestPermissionsResult does nothing further, so the user taps
                            // export again to start. Outside this SDK range a missing permission
                            // does not block the export.
                            ActivityCompat.requestPermissions(PhotosEdit.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                            return;
                        }
                    }
                    // A URL list from an earlier run is reused without a new query, so photos
                    // added since that query are not part of this run.
                    if (photoUrls != null && photoUrls.size() != 0) {
                        // Resets the run state: clears pause and stop from an earlier run, zeroes
                        // errorCount and drops targets that run left pending.
                        downloadPaused = downloadStopped = false;
                        errorCount = 0;
                        if (pendingTargets != null && pendingTargets.size() > 0) {
                            // Removing from the end down to index 0 empties the list.
                            for (int i = pendingTargets.size() - 1; i >= 0; i--) {
                                pendingTargets.remove(i);
                            }
                        }
                        savePhoto(0);
                        return;
                    }
                    // Shows the progress dialog at 0 while the URL query runs.
                    helper.updateLoadingDialog("Guardando","Saving","Download","T\u00E9l\u00E9chargement en cours","Laden","\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435",progressDialog,0,getBaseContext());
                    // Reads the album's photos subcollection ordered by date, so the gallery
                    // inserts follow that order.
                    firestore.collection("events").document("event" + eventNumber).collection("photos").document("album" + albumMap.get("albumNumber")).collection("photos").orderBy("date").get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    // A new list is created even when the query fails. A failed or
                                    // empty query therefore leaves photoUrls empty, and the next
                                    // tap queries again.
                                    photoUrls = new ArrayList<>();
                                    if (task.isSuccessful()) {
                                        for (QueryDocumentSnapshot document : task.getResult()) {
                                            // Each photo document must carry an "image" field; a
                                            // missing one makes toString() throw.
                                            photoUrls.add(document.get("image").toString());
                                        }
                                        // The stored photosNumber can be positive while the
                                        // subcollection is empty, hence this second check.
                                        if (photoUrls.size() > 0) {
                                            downloadPaused = downloadStopped = false;
                                            errorCount = 0;
                                            if (pendingTargets != null && pendingTargets.size() > 0) {
                                                for (int i = pendingTargets.size() - 1; i >= 0; i--) {
                                                    pendingTargets.remove(i);
                                                }
                                            }
                                            savePhoto(0);
                                        } else {
                                            helper.showAlertToast("El \u00E1lbum est\u00E1 vac\u00EDo ahora, no hay fotos para exportar", "The album is empty now, no photos to export", "O \u00E1lbum est\u00E1 vazio agora, n\u00E3o h\u00E1 fotos para exportar", "L'album est vide en ce moment, pas de photos \u00E0 exporter", "Das Album ist momentan leer, keine Fotos zum Exportieren", "\u0410\u043B\u044C\u0431\u043E\u043C \u043F\u043E\u043A\u0430 \u043F\u0443\u0441\u0442, \u043D\u0435\u0442 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u0434\u043B\u044F \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F", getBaseContext());
                                        }
                                    } else {
                                        // A failed query shows the network error and logs it; no
                                        // export starts.
                                        helper.showNetworkError(getBaseContext());
                                        AppLog.error(logTag, "Albums failed.", task.getException());
                                    }
                                }
                            });
                }
                else {
                    helper.showAlertToast("El \u00E1lbum est\u00E1 vac\u00EDo ahora, no hay fotos para exportar","The album is empty now, no photos to export","O \u00E1lbum est\u00E1 vazio agora, n\u00E3o h\u00E1 fotos para exportar","L'album est vide maintenant, il n'y a pas de photos \u00E0 exporter","Das Album ist leer, es sind keine Fotos zum Exportieren vorhanden","\u0410\u043B\u044C\u0431\u043E\u043C \u0441\u0435\u0439\u0447\u0430\u0441 \u043F\u0443\u0441\u0442, \u043D\u0435\u0442 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u0434\u043B\u044F \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u043E\u0432\u0430\u043D\u0438\u044F",getBaseContext());
                }
            }
        });
    }
    /**
     * Handles only request code 101 from the export button. A grant just returns. A denial, or an
     * empty result array from an interrupted request, opens the helper's permission dialog.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                else {
                    helper.showPhotoPermissionDialog(PhotosEdit.this);
                    return;
                }
            }
        }
    }
    /**
     * Builds the screen in order: views and listeners, then Firestore, preferences and intent
     * data, the photo-limit banner, refreshUi and finally the export progress dialog. refreshUi
     * must follow the intent reads because it uses albumNumber and albumMap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_edit);

        bindViews();
        firestore = FirebaseFirestore.getInstance();
        preferences = getSharedPreferences("profile", MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber","");

        helper.styleNavigationBar(navigationLayout,navigationTitle,backButton,null,null,"Edit",getBaseContext());
        // Keeps the keyboard hidden when the screen opens, even though the title field is
        // editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // nextNumber defaults to 1, so a launch without it opens in new-album mode; callers pass 0
        // to edit the album given in albumMap and idString.
        albumNumber = getIntent().getIntExtra("nextNumber",1);
        albumKey = getIntent().getStringExtra("idString");
        albumMap = (HashMap<String,Object>) getIntent().getSerializableExtra("albumMap");
        // Total photo count supplied by the caller; it is used only for the limit banner below.
        photosCount = getIntent().getIntExtra("numberOfPhotos",0);

        // Banner thresholds: at 800 photos or fewer it stays hidden; 801 to 999 shows the
        // near-limit text with the count, such as 950; 1000 or more shows the reached text in red.
        if (photosCount > 800) {
            if (photosCount < 1000) {
                limitTitle.setText(helper.localize("*El l\u00EDmite de las fotos casi est\u00E1 alcanzado. Ahora hay " + photosCount + " fotos, el m\u00E1ximo es 1000. Por favor, descarga algunas fotos y/o \u00E1lbums y elim\u00EDnalos de la app para dejar espacio a nuevas fotos.","*The photo limit is almost reached. Now, " + photosCount + " photos are uploaded, the allowed number is 1000. Please download a part of the photos and/or albums and delete them from the app to make room for new photos.","*Voc\u00EA quase que atingiu a limite de fotos. Agora foram carregadas " + photosCount + "  fotos, 1000 permitidas. Por favor, exporte uma parte de fotos e/ou \u00E1lbuns e as exclua do aplicativo para ter espa\u00E7o para fotos novas.","*Le maximum de photos est presque atteint. " + photosCount + "  photos de 1000 permises sont t\u00E9l\u00E9charg\u00E9es en ce moment. S'il vous pla\u00EEt, exportez une partie de photos et/ou d'albums ou bien supprimez-les de l'application pour faire de l'espace pour les nouvelles photos.","*Limit f\u00FCr Fotos ist fast erreicht. Momentan sind " + photosCount + " Fotos hochgeladen, 1000 sind erlaubt. Bitte exportiere einige Fotos und/oder Alben und entferne sie aus der App, um Platz f\u00FCr neue Fotos zu schaffen.","*\u041B\u0438\u043C\u0438\u0442 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u043F\u0440\u0430\u043A\u0442\u0438\u0447\u0435\u0441\u043A\u0438 \u0434\u043E\u0441\u0442\u0438\u0433\u043D\u0443\u0442. \u0421\u0435\u0439\u0447\u0430\u0441 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043D\u043E " + photosCount + " \u0444\u043E\u0442\u043E, \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043D\u043E 1000. \u041F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u0443\u0439\u0442\u0435 \u0447\u0430\u0441\u0442\u044C \u0444\u043E\u0442\u043E \u0438/\u0438\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C\u043E\u0432 \u0438 \u0443\u0434\u0430\u043B\u0438\u0442\u0435 \u0438\u0445 \u0438\u0437 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F, \u0447\u0442\u043E\u0431\u044B \u043E\u0441\u0432\u043E\u0431\u043E\u0434\u0438\u0442\u044C \u043C\u0435\u0441\u0442\u043E \u0434\u043B\u044F \u043D\u043E\u0432\u044B\u0445 \u0444\u043E\u0442\u043E.",getBaseContext()));
            }
            else {
                limitTitle.setText(helper.localize("*Se ha alcanzado el l\u00EDmite de fotos. Por favor, descarga algunas fotos y/o \u00E1lbums y elim\u00EDnalos de la app para dejar espacio a nuevas fotos.","*The photo limit is reached. Please download a part of the photos and/or albums and delete them from the app to make room for new photos.","*Voc\u00EA atingiu a limite de fotos. Por favor, exporte uma parte de fotos e/ou \u00E1lbuns e as exclua do aplicativo para ter espa\u00E7o para fotos novas.","*Le maximum de photos est atteint. S'il vous pla\u00EEt, exportez une partie de photos et/ou d'albums ou bien supprimez-les de l'application pour faire de l'espace pour les nouvelles photos.","*Limit f\u00FCr Fotos ist erreicht. Bitte exportiere einige Fotos und/oder Alben und entferne sie aus der App, um Platz f\u00FCr neue Fotos zu schaffen.","*\u041B\u0438\u043C\u0438\u0442 \u0444\u043E\u0442\u043E\u0433\u0440\u0430\u0444\u0438\u0439 \u0434\u043E\u0441\u0442\u0438\u0433\u043D\u0443\u0442. \u041F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u044D\u043A\u0441\u043F\u043E\u0440\u0442\u0438\u0440\u0443\u0439\u0442\u0435 \u0447\u0430\u0441\u0442\u044C \u0444\u043E\u0442\u043E \u0438/\u0438\u043B\u0438 \u0430\u043B\u044C\u0431\u043E\u043C\u043E\u0432 \u0438 \u0443\u0434\u0430\u043B\u0438\u0442\u0435 \u0438\u0445 \u0438\u0437 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F, \u0447\u0442\u043E\u0431\u044B \u043E\u0441\u0432\u043E\u0431\u043E\u0434\u0438\u0442\u044C \u043C\u0435\u0441\u0442\u043E \u0434\u043B\u044F \u043D\u043E\u0432\u044B\u0445 \u0444\u043E\u0442\u043E.",getBaseContext()));
                limitTitle.setTextColor(Color.argb(255, 251, 0, 73));
            }
            limitLayout.setVisibility(View.VISIBLE);
        }
        else {
            limitLayout.setVisibility(View.GONE);
        }

        refreshUi();
        helper.setFullscreenSystemUi(getWindow());

        // The same dialog instance is reused by every export run.
        progressDialog = new Dialog(this);
        // Cancelling the progress dialog, for example with the back key, pauses progress updates
        // and asks whether to stop. Cancel resumes updates by calling the loading-dialog helper
        // with progress 0 until the next photo refreshes it. Stop sets downloadStopped, which ends
        // the chain at its next savePhoto call.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                downloadPaused = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PhotosEdit.this,R.style.AlertDialogCustom));
                builder.setTitle(helper.localize("Detener descarga","Stop downloading","Parar de exportar","Arr\u00EAter l'exportation","Export stoppen","\u041E\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C \u044D\u043A\u0441\u043F\u043E\u0440\u0442",getBaseContext()));
                builder.setMessage(helper.localize("\u00BFSeguro que quieres detener la descarga?","Are you sure you want to stop downloading?","Tem certeza de que deseja parar de exportar?","Vous voulez arr\u00EAter l'exportation ?","Sicher, dass du den Export stoppen m\u00F6chtest?","\u0412\u044B \u0443\u0432\u0435\u0440\u0435\u043D\u044B, \u0447\u0442\u043E \u0445\u043E\u0442\u0438\u0442\u0435 \u043E\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C \u044D\u043A\u0441\u043F\u043E\u0440\u0442?",getBaseContext()));
                // With cancel disabled, back and outside taps don't close the question; the user
                // must choose one of the two buttons.
                builder.setCancelable(false);
                builder.setNegativeButton(helper.localize("Cancelar","Cancel","Cancelar","Annuler","Abbrechen","\u041E\u0442\u043C\u0435\u043D\u0438\u0442\u044C",getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        downloadPaused = false;
                        helper.updateLoadingDialog("Guardando","Saving","Download","T\u00E9l\u00E9chargement en cours","Laden","\u0421\u043E\u0445\u0440\u0430\u043D\u0435\u043D\u0438\u0435",progressDialog,0,getBaseContext());
                    }
                });
                builder.setPositiveButton(helper.localize("Detener","Stop","Parar","Arr\u00EAter","Stoppen","\u041E\u0441\u0442\u0430\u043D\u043E\u0432\u0438\u0442\u044C",getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        downloadStopped = true;
                    }
                });
                builder.create().show();
            }
        });
    }
    /**
     * Removes the document listener so snapshots no longer reach this activity once it is
     * destroyed. The field is null in new-album mode, where loadAlbum never runs.
     */
    @Override
    protected void onDestroy() {
        if (albumListener != null) {
            albumListener.remove();
        }
        super.onDestroy();
    }
}
