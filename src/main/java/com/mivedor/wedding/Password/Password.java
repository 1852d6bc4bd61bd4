/*
 * Runs the guest and organiser entry screen. It shows an animated background and a masked
 * access-code field, sends the code to a callable cloud function, and on success fetches the
 * event's Firestore data and images before opening the next screen. A successful login moves
 * through loginWithCode, downloadCollections, downloadImages, downloadEventImages and
 * openEventMenu. Each stage starts the next when its completion counter equals the number of items
 * it started, and each raises progressPercent, which updateProgress counts up toward. The
 * "profile" SharedPreferences file is shared across launches: it holds the stored event, the
 * wrong-attempt counters that trigger timed lockouts, and the route that onResume takes. Anonymous
 * sign-in starts in onCreate and the Branch session in onStart, and onAuthReady runs when either
 * of them finishes after the other.
 */
package com.mivedor.wedding.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.MyNotificationPublisher;
import com.mivedor.wedding.Other.KenBurnsView;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle drives the screen. onCreate binds views, opens preferences and signs in
 * anonymously. onStart starts the Branch session and registers the notification receiver. onResume
 * decides whether to skip straight to the event, open a gallery, or play the background intro that
 * reveals the password form.
 */
public class Password extends AppCompatActivity {

    /**
     * Callables are looked up by name here; loginWithCode passes either "login" or "loginAdmin".
     */
    private FirebaseFunctions functions;  //Cloud Functions for Firebase
    /**
     * Holds the anonymous user created by signInAnonymously or deleteAccount. Its ID token is
     * refreshed after a successful login call and before any event data is read.
     */
    private FirebaseAuth auth;
    /**
     * All event reads go under events/event<eventNumber>/<collection>; the only other read is
     * purchase/settings.
     */
    FirebaseFirestore firestore;
    /**
     * Records "admin", "guest" and "readFAQPassword" events.
     */
    AppEventsLogger analytics;

    /**
     * Created in onCreate and released in onDestroy.
     */
    BillingProcessor billingProcessor;

    /**
     * Carries only the hint-text animation loop, so onPause can stop that loop by clearing this
     * handler without touching progress ticks.
     */
    Handler uiHandler = new Handler();

    WeddingViewHelper utils = new WeddingViewHelper();
    /**
     * progressPercent is the target set by the download stages and displayedProgress is the number
     * on screen, which climbs by one per 50 ms tick. The targets go from 10 up to at most 40 while
     * the collections load, from 50 toward 60 for the about photos, and from 60 toward 100 for the
     * event images.
     */
    int displayedProgress = 0, progressPercent = 0;
    /**
     * Created lazily by updateProgress and kept in a field so that openEventMenu can cancel the
     * pending tick.
     */
    Handler progressHandler;

    //kenburns
    KenBurnsView kenBurnsView;
    /**
     * kenBurnsShown is 1 once showKenBurnsBackground has started, which keeps the intro from
     * playing twice. loadedPhotoCount counts finished about-photo loads, and failures and blank
     * URLs count as finished too.
     */
    int kenBurnsShown=0, loadedPhotoCount =0;
    /**
     * Holds a strong reference to each pending Picasso Target until its callback fires. Picasso
     * keeps targets only weakly, so without this list a target could be collected and its callback
     * never run, stalling the counters.
     */
    final List<Target> imageTasks = new ArrayList<Target>();
    /**
     * Photo URLs taken from the "about" collection; downloadCollections rebuilds the list on each
     * call.
     */
    List<String> imageUrls;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so registrations stay
     * paired with each visible period.
     */
    private BroadcastReceiver notificationPublisher;

    ImageView logoImageView;
    TextView errorTextView;
    RelativeLayout passwordLayout;
    EditText passwordInput;
    Button enterButton;
    ProgressBar enterProgress;
    EditText eventTitleInput;
    ImageButton hideTitleButton1;
    Button hideTitleButton2;
    Button purchaseButton;
    ProgressBar purchaseProgress;
    TextView hintTextView;
    ProgressBar loginProgress;
    TextView loginTitleView;
    /**
     * A fresh dialog is built for each lockout in applyWrongPasswordDelay and dismissed by
     * onPenaltyTimerEnd.
     */
    Dialog waitDialog;

    /**
     * eventNumber forms the Firestore document id "event"+eventNumber. paidStatus is either "free"
     * or a numeric string, and onResume resets it to "0" before each login.
     */
    String logTag = "Password", eventNumber, eventTitle, paidStatus;
    /**
     * Opened in onCreate on the "profile" file. Keys used here include eventNumber, userId,
     * eventTitle, wrongPasswords, wrongLevel, eventOrInvitation, branch and priceLocale.
     */
    SharedPreferences prefs;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * wrongPasswords is re-read from preferences on each Enter click, and failures write that
     * value plus one back. wrongLevel grows by one per lockout and is only ever raised here, so
     * lockouts last 10, then 20, then 30 seconds and so on. permissionDenied makes the permission
     * error appear once per download round. downloadedCount counts finished collections.
     */
    int wrongPasswords, wrongLevel, permissionDenied=0, downloadedCount=0;
    /**
     * When loginMode is true, progress and errors go to loginTitleView and loginProgress rather
     * than errorTextView. errorFromParams tells the background intro to fade in an error set
     * earlier. branchInitialized becomes true once the Branch session callback has run.
     * invitationOpened stops onResume from reopening a gallery on every return.
     */
    Boolean
            loginMode = false,
            errorFromParams = false,
            branchInitialized = false,
            invitationOpened = false,
            galleryOpened = false;

    /**
     * Collection names from the login result after cleaning. A "nothing" entry counts as done
     * without a query.
     */
    List<String> downloadList;
    /**
     * userId 0 means no stored login, which is what onResume checks. eventMenuOpened limits
     * openEventMenu to one activity launch per resume.
     */
    int userId, eventMenuOpened=0;

    /**
     * Converts a JSONObject to a Java Map, or returns an empty map for JSONObject.NULL.
     */
    public static Map<String, Object> jsonToMapOrEmpty(JSONObject json) throws JSONException {

        // Branch referral params pass through here before Gson serialises them in onStart. A
        // JSONObject.NULL argument, compared by identity, gives an empty map.
        Map<String, Object> map = new HashMap<String, Object>();

        if (json != JSONObject.NULL) {
            map = jsonObjectToMap(json);
        }

        return map;
    }

    /**
     * Walks the array in index order and recurses into nested arrays (turning them into lists) and
     * objects (turning them into maps). Other values, including the JSONObject.NULL sentinel, are
     * kept as they are. For example, [1,{"a":[2]}] becomes [1, {a=[2]}].
     */
    public static List<Object> jsonArrayToList(JSONArray array) throws JSONException {

        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            list.add(value);
        }

        return list;
    }

    /**
     * Converts each key's value in the same way as jsonArrayToList, recursing through nested
     * containers. The result is a HashMap, so the order of the source keys is not kept; JSON keys
     * are unique, so no entry is overwritten.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {

        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }

            map.put(key, value);
        }

        return map;
    }


    /**
     * Starts one Firestore read per name in downloadList and joins them through downloadedCount:
     * every collection adds one exactly once, and the call that makes the count equal
     * downloadList.size() starts downloadImages. Task listeners added without an executor run on
     * the main thread, so the shared counters are only changed from that thread.
     */
    public void downloadCollections(){

        AppLog.debug(logTag, "downloadCollections: "+ downloadList );

        // Shows a first target of 10 before any read returns.
        progressPercent = 10;
        updateProgress();

        // These counters and the URL list are reset so that a repeated login starts its join from
        // zero.
        downloadedCount = 0;
        loadedPhotoCount = 0;
        imageUrls = new ArrayList<>();
        permissionDenied = 0;

        for(String collectionName : downloadList) {
            // A "nothing" placeholder is counted at once. If every entry is "nothing",
            // downloadImages runs within this loop with an empty URL list.
            if (!collectionName.equals("nothing")) {
                firestore.collection("events").document("event"+eventNumber)
                        .collection(collectionName).get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    // Of the design documents, only the one with id "colors" is
                                    // used. Finding it stores the event identity in preferences
                                    // and hands its fields to saveFloatSettings.
                                    if (collectionName.equals("design")) {
                                        AppLog.debug(logTag, "design: " + task.getResult());

                                        for (QueryDocumentSnapshot doc : task.getResult()) {
                                            if(doc.getId().equals("colors")) {

                                                prefs.edit().putString("eventNumber", eventNumber).apply();
                                                prefs.edit().putInt("userId", userId).apply();
                                                prefs.edit().putString("eventTitle", eventTitle).apply();

                                                AppLog.debug(logTag, "paid:" + paidStatus);
                                                // "free" is stored as 0.0; any other value is parsed
                                                // as a float, so "4.99" is stored as 4.99f.
                                                if (paidStatus.equals("free"))
                                                    utils.saveFloatPreference("paid",0.0f, getBaseContext());
                                                else
                                                    utils.saveFloatPreference("paid",Float.parseFloat(paidStatus), getBaseContext());

                                                Map<String, Object> map = doc.getData();
                                                AppLog.debug(logTag, "colors: " + map);
                                                utils.saveFloatSettings(map, getBaseContext());
                                            }

                                        }
                                    } else if (collectionName.equals("about")) {
                                        AppLog.debug(logTag, "design: " + task.getResult());
                                        // Only documents that have a "photo" field add a URL;
                                        // downloadImages later preloads these.
                                        for (QueryDocumentSnapshot doc : task.getResult()) {
                                            if(doc.get("photo")!=null)
                                                imageUrls.add(doc.get("photo").toString());
                                        }
                                    }
                                    downloadedCount++;
                                    AppLog.debug(logTag, "downloaded: " + downloadedCount + " downloadedSize: " + downloadList.size());

                                    // Only the read that completes the count moves on, so
                                    // downloadImages runs once per round however the reads
                                    // interleave.
                                    if (downloadedCount == downloadList.size()) {
                                        downloadImages();
                                    }
                                }else{
                                    AppLog.error(logTag, "Error retrieving collection:", task.getException());
                                    // On the first permission failure of a round, the token is
                                    // refreshed only so its claims can be logged, the error is
                                    // shown, and the method returns without counting this
                                    // collection. The count then cannot reach downloadList.size(),
                                    // so downloadImages is not called in this round and progress
                                    // stays where it was.
                                    if (task.getException().toString().contains("permission")) {
                                        AppLog.debug(logTag, "permission denied");
                                        if (permissionDenied == 0) {
                                            auth.getCurrentUser().getIdToken(true)
                                                    .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                                        @Override
                                                        public void onSuccess(GetTokenResult tokenResult) {
                                                            AppLog.debug(logTag, "claims: " +tokenResult.getClaims());
                                                        }
                                                    });
                                            showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                                    "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", Password.this.getBaseContext()));
                                            utils.resetLoadingButton(enterButton, enterProgress, 240,158,176);
                                            permissionDenied = 1;
                                            return;
                                        }
                                    }
                                    // Any other failure counts as finished, so the download
                                    // continues without that collection.
                                    downloadedCount++;
                                    if (downloadedCount == downloadList.size()) {
                                            downloadImages();
                                    }
                                }
                                // The collection phase maps onto 0–40; for example, 2 of 3 reads
                                // done gives round(2/3*40) = round(26.67) = 27.
                                progressPercent = Math.round((float)downloadedCount / downloadList.size() * 40);
                                updateProgress();
                            }
                        });
            }else{
                // Placeholder entries follow the same join rule as real reads.
                downloadedCount++;
                if (downloadedCount == downloadList.size()) {
                    downloadImages();
                }
            }
        }

    }

    /**
     * Preloads every about-photo URL into Picasso's cache and counts each result in
     * loadedPhotoCount. When all have finished, successfully or not, downloadEventImages runs.
     * With no URLs it goes there at once.
     */
    public void downloadImages() {

        if(imageUrls !=null && imageUrls.size() > 0) {

            AppLog.debug(logTag, "images: " + imageUrls);

            for (final String imageUrl : imageUrls) {
                if (imageUrl != null && imageUrl.length()>0){
                    final Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            AppLog.debug(logTag, "onBitmapLoaded: " + imageUrl + " downloaded: " + loadedPhotoCount + " size: " + imageUrls.size());

                            // The percentage is computed before the count goes up, so with 4
                            // photos the first load gives 50 and the third gives round(2/4*10+50)
                            // = 55. This phase never shows 60 itself.
                            progressPercent = Math.round((float) loadedPhotoCount / imageUrls.size() * 10 + 50);
                            updateProgress();

                            loadedPhotoCount++;
                            if (loadedPhotoCount == imageUrls.size()) {
                                downloadEventImages();
                            }

                            // Dropping the target after its callback lets it be collected.
                            imageTasks.remove(this);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // A failed photo still counts, so one bad URL cannot stall the chain.
                            loadedPhotoCount++;
                            AppLog.debug(logTag, "onBitmapFailed: " + imageUrl + " downloaded: " + loadedPhotoCount + " size: " + imageUrls.size());
                            if (loadedPhotoCount == imageUrls.size()) {
                                downloadEventImages();
                            }
                            imageTasks.remove(this);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                    };
                    // The target is stored before the load starts, so it is already strongly held
                    // if Picasso calls back at once from its memory cache.
                    imageTasks.add(target);
                    Picasso.get()
                            .load(imageUrl)
                            .into(target);
                }else{
                    // Blank URLs count as done so the total still matches imageUrls.size().
                    loadedPhotoCount++;
                    if (loadedPhotoCount == imageUrls.size()) {
                        downloadEventImages();
                    }
                }
            }
        }else
            downloadEventImages();
    }

    int loadedImageCount=0;
    /**
     * Lists the event's "images" collection, preloads each image URL, and stores it in preferences
     * under its document id once the image has loaded. When every document has been counted, or
     * when the list is empty or fails, openEventMenu runs.
     */
    public void downloadEventImages() {

            progressPercent = 60;
            updateProgress();

        loadedImageCount = 0;
        AppLog.debug(logTag, "downloadPhotos");
        // The event identity is written again here, so it is stored even when no "design"
        // collection with a "colors" document was read.
        prefs.edit().putString("eventNumber", eventNumber).apply();
        prefs.edit().putInt("userId", userId).apply();
        prefs.edit().putString("eventTitle", eventTitle).apply();

        firestore.collection("events").document("event"+eventNumber)
                .collection("images").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AppLog.debug(logTag, "downloadPhotos no error");
                            // An empty collection goes straight to openEventMenu in the else
                            // branch, because no callback would ever complete the count.
                            if (task.getResult().getDocuments().size() > 0) {
                                AppLog.debug(logTag, "downloadPhotos size>0");
                                for (final QueryDocumentSnapshot doc : task.getResult()) {
                                    AppLog.debug(logTag, "doc: " + doc.getData());

                                    if (doc.get("image") != null && doc.get("image").toString().length() > 0) {

                                        AppLog.debug(logTag, "doc image not null " + doc.get("image").toString());

                                        final Target target = new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                                AppLog.debug(logTag, "onBitmapLoaded: " + doc.get("image").toString() + " downloaded: " + loadedImageCount + " size: " + task.getResult().getDocuments().size());
                                                // The final phase maps onto 60–100; for example, the
                                                // third of 5 images gives round(2/5*40+60) = 76.
                                                progressPercent = Math.round((float) loadedImageCount / task.getResult().getDocuments().size() * 40 + 60);
                                                updateProgress();
                                                // Only images that loaded are saved, keyed by
                                                // doc.getId().
                                                utils.saveStringPreference(doc.getId(), doc.get("image").toString(), getBaseContext());

                                                loadedImageCount++;
                                                if (loadedImageCount == task.getResult().getDocuments().size()) {
                                                    openEventMenu();
                                                }

                                                imageTasks.remove(this);
                                            }

                                            @Override
                                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                                // Failed images count toward the total but store
                                                // nothing.
                                                loadedImageCount++;
                                                AppLog.debug(logTag, "onBitmapFailed: " + doc.get("image").toString() + " downloaded: " + loadedImageCount + " size: " + task.getResult().getDocuments().size());
                                                if (loadedImageCount == task.getResult().getDocuments().size()) {
                                                    openEventMenu();
                                                }
                                                imageTasks.remove(this);
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            }
                                        };
                                        imageTasks.add(target);
                                        Picasso.get()
                                                .load(doc.get("image").toString())
                                                .into(target);
                                    } else {
                                        // Documents without an image value are counted at once so
                                        // the total still equals the number of documents.
                                        loadedImageCount++;
                                        if (loadedImageCount == task.getResult().getDocuments().size()) {
                                            openEventMenu();
                                        }
                                    }
                                }
                            } else {
                                //Called if there are no images in the gallery
                                openEventMenu();
                            }
                        } else {
                            AppLog.error(logTag, "Error retrieving images collection:", task.getException());
                            // A failed listing still opens the next screen, without stored images.
                            openEventMenu();
                        }
                    }
                });
    }

    /**
     * Reads purchase/settings. Only a failed read has an effect here, and it is logged.
     */
    public void checkPurchaseSettings(){
        firestore.collection("purchase").document("settings")
                .get()
                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (!task.isSuccessful()) {
                            AppLog.error(logTag, "Error retrieving  purchase list:", task.getException());
                        }
                    }
                });
    }

    /**
     * Hides the soft keyboard for the window that holds the field and then drops focus, so the
     * keyboard is not brought back by the focused field.
     */
    public void hideKeyboard(EditText input){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /**
     * Runs when the lockout delay ends. It lowers the attempt count by one, so a user held at 4
     * goes back to 3 and gets one more try before the next lockout. It also dismisses the wait
     * dialog and clears the not-touchable window flag set in applyWrongPasswordDelay.
     */
    public void onPenaltyTimerEnd(){
        AppLog.debug(logTag,"hideTimer");
        wrongPasswords--;
        prefs.edit().putInt("wrongPasswords", wrongPasswords).apply();
        waitDialog.dismiss();

        utils.clearNotTouchableFlag(getWindow());
    }

    /**
     * Fades the hint text out for one second and back in for one second, then schedules itself
     * again six seconds later on uiHandler. The loop runs until onPause clears uiHandler;
     * setAnimation attaches the fade-out to run on the view's next draw.
     */
    public void animateHintText(){
        // Create an AlphaAnimation to make the TextView fade out
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000); // Set the duration of the fade-out animation
        fadeOutAnimation.setFillAfter(true); // Keep the TextView faded out after the animation ends
        hintTextView.setVisibility(View.INVISIBLE);
        hintTextView.setAnimation(fadeOutAnimation);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Create an AlphaAnimation to make the TextView fade in
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(1000); // Set the duration of the fade-in animation
                fadeInAnimation.setFillAfter(true); // Keep the TextView visible after the animation ends
                hintTextView.setVisibility(View.VISIBLE);
                hintTextView.startAnimation(fadeInAnimation);
                // Rescheduling from the end of the fade-in keeps at most one cycle pending at a
                // time.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateHintText();
                    }
                }, 6000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

        /**
         * Calls the login cloud function
         * @param type name of the cloud function
         * @param password Password
         */
        public void loginWithCode(String type, String password) {

        // The keyboard closed is the one for the field that was just submitted: the code field for
        // "login" and the title field for "loginAdmin".
        if (type.equals("login")){
            hideKeyboard(passwordInput);
        }else{
            hideKeyboard(eventTitleInput);
        }
        // The Enter click has just set progressPercent to 0, so this first call shows the
        // localised "Loading" text instead of a number.
        updateProgress();
        utils.showLoadingButton(enterButton, enterProgress, 240, 158, 176);
        // The password string is the whole request: digits only for "login", or digits, the ";:;"
        // separator and the event title for "loginAdmin".
        functions.getHttpsCallable(type)
                .call(password)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    // If this continuation throws, the Tasks library makes the chained task fail.
                    // The error then reaches the !task.isSuccessful() branch below rather than escaping.
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        // The callable's data is expected to be a map. The profileState, download,
                        // eventNumber, userId, paid and eventTitle keys are read from it below.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        // Failures of the call or of the cast above end here. The loading button
                        // is always reset and the method returns before any profileState check.
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag,"!task: "+task.getException());
                            // there was an error
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.debug(logTag,"login exc: " + details);
                                showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                        "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                                // The value written back is the count read at the Enter click plus
                                // one; the field itself is left as it was, and the next click
                                // re-reads it.
                                prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                                //repeat sign in anonymously
                                if(code == FirebaseFunctionsException.Code.INTERNAL)
                                    signInAnonymously();

                            } else {
                                showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                        "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                            }
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            return;
                        }
                        AppLog.debug(logTag,"success: " + task.getResult());

                        // Every listed profileState is checked before the success path, and each
                        // one hides the button spinner and returns. "closed" resets the counter to
                        // 0, and every other state adds one. "user" runs signInAnonymously again.
                        // "reUser" runs deleteAccount, which ends by calling auth.signInAnonymously()
                        // just as signInAnonymously does.
                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("wrong")){
                            prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("Contraseña incorrecta, inténtalo de nuevo", "Wrong password, try again","Senha incorreta, tente novamente","Mot de passe incorrect. Réessayez.",
                                    "Falsches Passwort, versuche es noch einmal","Неправильный пароль, попробуйте снова", getBaseContext()));
                            showPasswordField();
                            return;
                        }

                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("closed")){
                            prefs.edit().putInt("wrongPasswords", 0).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("Este perfil es privado", "This profile is private","Este perfil é privado","Ce profil est privé",
                                    "Das ist ein geschlossenes Profil","Этот профиль закрыт", getBaseContext()));
                            showPasswordField();
                            return;
                        }

                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("user")){
                            prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                    "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                            signInAnonymously();
                            showPasswordField();
                            return;
                        }

                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("reUser")){
                            prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                    "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                            deleteAccount();
                            showPasswordField();
                            return;
                        }

                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("eventTitle wrong")){
                            prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("La contraseña o el nombre del evento son incorrectos","Invalid password or event title","Senha ou título do evento inválidos","Mot de passe ou nom de l'événement incorrect","Entweder das Passwort oder der Event-Name stimmt nicht",
                                    "Пароль или название мероприятия неправильные", getBaseContext()));
                            showPasswordField();
                            return;
                        }

                        if (task.getResult().get("profileState")!=null && task.getResult().get("profileState").toString().equals("eventTitle null")){
                            prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                            utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                            showError(utils.localize("Este evento no tiene nombre, dirígete al creador del perfil", "This event has no title, contact the profile creator","Este evento não tem título, entre em contato com o criador do perfil",
                                    "Le nom de l'événement n'est pas spécifié. S'il vous plaît, adressez-vous au créateur du profil.", "Dieser Event hat keinen Namen, wende dich an den Profilersteller",
                                    "У этого мероприятия не указано название, обратитесь к создателю профиля", getBaseContext()));
                            showPasswordField();
                            return;
                        }

                        // getIdToken(true) asks the server for a new ID token instead of using a
                        // cached one, and the downloads start only after that succeeds.
                        auth.getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult tokenResult) {
                                AppLog.debug(logTag, "claims: " + tokenResult.getClaims()+" task:"+task.getResult());

                                //successfully logged in
                                prefs.edit().putInt("wrongPasswords", 0).apply();

                                // The "download" value is split on commas; cleaning follows below.
                                downloadList = Arrays.asList(task.getResult().get("download").toString().split(","));
                                eventNumber = task.getResult().get("eventNumber").toString();
                                // userId must be an integer string here; onResume later treats 0
                                // as no stored login.
                                userId = Integer.parseInt(task.getResult().get("userId").toString());
                                if (task.getResult().get("paid")!=null)
                                    paidStatus = task.getResult().get("paid").toString();
                                // Having an eventTitle in the result is what separates the "admin"
                                // analytics event from the "guest" one.
                                if (task.getResult().get("eventTitle")!=null) {
                                    eventTitle = task.getResult().get("eventTitle").toString();
                                    analytics.logEvent("admin");
                                }else {
                                    analytics.logEvent("guest");
                                }

                                if(downloadList != null && downloadList.size()>0) {
                                    // Removes spaces, square brackets and parentheses from each
                                    // name, so "[design, about, nothing]" becomes design, about
                                    // and nothing. The fixed-size list from Arrays.asList still
                                    // supports set.
                                    for(int i=0; i<downloadList.size(); i++){
                                        String cleanedId = downloadList.get(i).replace(" ","");
                                        cleanedId = cleanedId.replace("[", "");
                                        cleanedId = cleanedId.replace("]", "");
                                        cleanedId = cleanedId.replace("(", "");
                                        cleanedId = cleanedId.replace(")", "");
                                        downloadList.set(i, cleanedId);
                                    }
                                    downloadCollections();
                                }else {
                                    showError(utils.localize("Error, por favor inténtalo de nuevo","Error, please try again","Erro, tente novamente","Il y a une erreur. S'il vous plaît, réessayez.",
                                            "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                                    utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // When the token refresh fails, the account is replaced through
                                // deleteAccount and the attempt counts as wrong.
                                deleteAccount();
                                prefs.edit().putInt("wrongPasswords", wrongPasswords+1).apply();
                                utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
                                showError(utils.localize("Error, por favor inténtalo de nuevo", "Error, please try again", "Erro, tente novamente", "Il y a une erreur. S'il vous plaît, réessayez.",
                                        "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Ошибка, пожалуйста, попробуйте снова", getBaseContext()));
                            }
                        });

                    }
                });
    }

    /**
     * Ends a successful login or resumes a stored one. It clears the form, stops the progress
     * count-up, marks the route as "event" and launches the next activity at most once per resume.
     */
    public void openEventMenu() {
        passwordInput.setText("");
        utils.resetLoadingButton(enterButton, enterProgress, 240, 158, 176);
        // guestId is read from preferences and only its length is used below.
        String guestId = utils.getStringPreference("guestId", getBaseContext());
        // Setting "event" makes onResume open this path directly next time, instead of routing to
        // an invitation or filter gallery.
        prefs.edit().putString("eventOrInvitation", "event").apply();

        AppLog.debug(logTag, "guestId: "+ guestId);

        // All progress ticks share the Handler stored in progressHandler. Clearing that
        // handler drops the one pending tick and ends the count-up.
        if (progressHandler!=null){
            progressHandler.removeCallbacksAndMessages(null);
        }
        // Posted to the main looper so the text is cleared after any progress text already queued
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                errorTextView.setText("");
            }
        });

        // The eventNumber check stops a launch when no event has been stored.
        if (eventMenuOpened==0 && eventNumber!=null && eventNumber.length()>0){
            // For userId 1, a guestId longer than 7 characters opens the menu and a shorter or
            // empty one opens the installation screen in the Rsvp package; every other userId
            // opens the menu.
            if (userId ==1) {
                if(guestId.length() > 7) {
                    utils.openActivityByName("Menu", "Menu", this);
                }else{
                    utils.openActivityByName("Rsvp", "Installation", this);
                }
            }else
                utils.openActivityByName("Menu", "Menu", this);
        }
        // Set even when nothing was launched, so repeated completions in this resume do not open a
        // second activity.
        eventMenuOpened = 1;
        loginMode = false;
        loginTitleView.setVisibility(View.GONE);
        loginProgress.setVisibility(View.GONE);
    }

    /**
     * Swaps the event-title field back to the code field, and does nothing when the title field is
     * not showing. The title field and its two buttons fade out over 200 ms while the code field
     * fades in. When the fade-in ends, visibility and alpha are fixed and the keyboard is shown.
     */
    public void showPasswordField(){
        //change password field or event title field
        if (eventTitleInput.getVisibility() == View.VISIBLE) {
            eventTitleInput.setText("");
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(200);
            fadeOut.setFillAfter(true);
            eventTitleInput.startAnimation(fadeOut);
            hideTitleButton1.startAnimation(fadeOut);
            hideTitleButton2.startAnimation(fadeOut);

            //now show password field
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(200);
            fadeIn.setFillAfter(true);
            passwordInput.startAnimation(fadeIn);
            // The listener is on the fade-in, so the final visibility is set only after the code
            // field has fully appeared.
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    passwordInput.setVisibility(View.VISIBLE);
                    // Alpha is set to 0 as well as visibility, which is why the Enter click sets
                    // alpha back to 1 before showing these views again.
                    eventTitleInput.setAlpha(0);
                    hideTitleButton1.setAlpha(0);
                    hideTitleButton2.setAlpha(0);
                    eventTitleInput.setVisibility(View.GONE);
                    hideTitleButton1.setVisibility(View.INVISIBLE);
                    hideTitleButton2.setVisibility(View.INVISIBLE);
                    showKeyboard(passwordInput);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Looks up every view, applies fonts, tints and localised texts, and attaches all click, touch
     * and text listeners. It runs before prefs is opened in onCreate; the listeners only read
     * prefs when they fire, by which time it has been set.
     */
    public void bindViews(){

        logoImageView = findViewById(R.id.logoImageView);
        errorTextView = findViewById(R.id.errorTitle);
        passwordLayout = findViewById(R.id.passwordRL);
        passwordInput = findViewById(R.id.password);
        enterButton = findViewById(R.id.enterButton);
        enterProgress = findViewById(R.id.enterPB);
        eventTitleInput = findViewById(R.id.eventTitle);
        hideTitleButton1 = findViewById(R.id.hideTitleButton1);
        hideTitleButton2 = findViewById(R.id.hideTitleButton2);
        purchaseButton = findViewById(R.id.purchaseButton);
        purchaseProgress = findViewById(R.id.purchasePB);
        hintTextView = findViewById(R.id.hintTitle);
        loginProgress = findViewById(R.id.loginPB);
        loginTitleView = findViewById(R.id.loginTitle);

        utils.applyFont(errorTextView,"demi",getBaseContext());
        utils.applyFont(passwordInput,"demi",getBaseContext());
        utils.applyFont(eventTitleInput,"demi",getBaseContext());
        utils.applyFont(hideTitleButton2,"demi",getBaseContext());
        utils.applyFont(enterButton,"bold",getBaseContext());
        utils.applyFont(purchaseButton,"bold",getBaseContext());
        utils.applyFont(hintTextView,"regular",getBaseContext());
        utils.applyFont(loginTitleView,"regular",getBaseContext());

        //set progress icons
        hideTitleButton1.getDrawable().setColorFilter(Color.argb(255,80,80,80), PorterDuff.Mode.SRC_ATOP);
        // The spinner drawable is tinted to the same grey used for progress text in
        // updateProgress.
        loginProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255,80,80,80), PorterDuff.Mode.MULTIPLY);

        utils.styleWhiteButton(enterButton);
        utils.styleWhiteButton(purchaseButton);

        // Each localize call passes one phrasing per language, always in the order Spanish,
        // English, Portuguese, French, German and Russian.
        passwordInput.setHint(utils.localize("Contraseña","Password","Senha","Mot de passe","Passwort","Пароль", getBaseContext()));
        eventTitleInput.setHint(utils.localize("Nombre del evento","Event title","Título do evento","Nom","Event-Name","Название", getBaseContext()));
        hideTitleButton2.setText(utils.localize("Contraseña","Password","Senha","Mot de passe","Passwort","Пароль", getBaseContext()));
        enterButton.setText(utils.localize("ENTRAR","ENTER","ACESSAR","ACCÉDER","EINLOGGEN","ВОЙТИ", getBaseContext()));
        purchaseButton.setText(utils.localize("CREAR","CREATE","CRIAR","CRÉER","ERSTELLEN", "СОЗДАТЬ", getBaseContext()));
        hintTextView.setText(utils.localize("Crea la invitación para tu evento o entra si te han invitado. Leer más...","Create invitation for your event or enter if you've been invited. Read more...","Crie seu convite ou entre como convidado, se você for convidado. Ler mais...",
                "Créez une invitation à votre événement ou accédez en tant qu'invité(e), si vous êtes invité(e). Voir plus...",
                "Erstell eine Einladung zu deinem Event oder logge dich als Gast ein, wenn du eingeladen wurdest. Weiterlesen...","Создайте приглашение для своего мероприятия или войдите как гость, если вас пригласили. Читать дальше...", getBaseContext()));

        // Tapping the hint stores "q&a" under "faq" before opening the FAQ screen.
        hintTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString("faq", "q&a").apply();
                analytics.logEvent("readFAQPassword");
                utils.openActivityByName("Other", "Faq", Password.this);
            }
        });

        // Checks the lockout, then the code length, then the code's last digit to choose between
        // guest login and organiser login.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read from preferences on every click, so counts written by callbacks and by
                // onPenaltyTimerEnd are picked up.
                wrongPasswords = prefs.getInt("wrongPasswords",0);
                AppLog.debug(logTag, "wrongPasswords: "+wrongPasswords);

                // Counts 0 to 3 allow a try; 4 or more starts a timed lockout instead.
                if (wrongPasswords < 4) {
                    // The mask produces four digits, a dash and four digits, so only a complete
                    // code is 9 characters long.
                    if (passwordInput.getText().toString().length() == 9) {

                        errorTextView.setVisibility(View.INVISIBLE);
                        // Both counters go back to 0 so the next updateProgress shows "Loading"
                        // and the count-up starts from zero.
                        progressPercent = 0;
                        displayedProgress = 0;

                        hideKeyboard(passwordInput);
                        // The stored event is cleared unless the last route was an invitation or
                        // filter gallery, so a failed login does not leave an old event for
                        // onResume to reopen.
                        if (!prefs.getString("eventOrInvitation", "").equals("invitation") && !prefs.getString("eventOrInvitation", "").equals("filter")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("eventNumber", "");
                            editor.putInt("userId", 0);
                            editor.putString("eventTitle", "");
                            editor.apply();
                        }

                        // substring(8) is the last digit. For example, "1234-5678" ends in 8,
                        // which is even, so the guest "login" callable receives "12345678".
                        if (Integer.parseInt(passwordInput.getText().toString().substring(8)) % 2 == 0) {
                            loginWithCode("login",passwordInput.getText().toString().replace("-", ""));
                        } else {
                            // An odd final digit needs the event title. For example, "1234-5671"
                            // with the title Gala sends "12345671;:;Gala" to "loginAdmin".
                            if(eventTitleInput.getText() != null && eventTitleInput.getText().toString().length()>0)
                                loginWithCode("loginAdmin",passwordInput.getText().toString().replace("-", "") + ";:;" + eventTitleInput.getText().toString());
                            else {
                                // With no title yet, a grey prompt is shown and the title field
                                // fades in while the code field fades out; the code field is
                                // hidden only when its fade ends.
                                errorTextView.setTextColor(Color.argb(255, 80, 80, 80));
                                errorTextView.setText(utils.localize("Para entrar indica el nombre del evento", "Specify the event title to enter", "Digite o título do evento para entrar", "Entrez le nom de l'événement pour accéder", "Gib den Event-Namen ein, um dich einzuloggen", "Чтобы войти, введите название мероприятия", getBaseContext()));
                                errorTextView.setVisibility(View.VISIBLE);
                                hideKeyboard(passwordInput);
                                //show title input
                                eventTitleInput.setVisibility(View.INVISIBLE);
                                hideTitleButton1.setVisibility(View.INVISIBLE);
                                hideTitleButton2.setVisibility(View.INVISIBLE);
                                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                fadeIn.setDuration(200);
                                fadeIn.setFillAfter(true);
                                eventTitleInput.startAnimation(fadeIn);
                                hideTitleButton1.startAnimation(fadeIn);
                                hideTitleButton2.startAnimation(fadeIn);

                                //then animate to hide password field
                                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                                fadeOut.setDuration(200);
                                fadeOut.setFillAfter(true);
                                passwordInput.startAnimation(fadeOut);
                                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        passwordInput.setVisibility(View.INVISIBLE);
                                        //restore opacity
                                        eventTitleInput.setAlpha(1.0f);
                                        hideTitleButton1.setAlpha(1.0f);
                                        hideTitleButton2.setAlpha(1.0f);
                                        eventTitleInput.setVisibility(View.VISIBLE);
                                        hideTitleButton1.setVisibility(View.VISIBLE);
                                        hideTitleButton2.setVisibility(View.VISIBLE);
                                        showKeyboard(eventTitleInput);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        }
                    } else {
                        // Shown for any length other than 9, including an empty field.
                        showError(utils.localize("Introduce una contraseña válida","Please enter a valid password","Entre uma senha válida","Entrez le mot de passe correct","Gib ein passendes Passwort ein","Введите правильный пароль", getBaseContext()));
                        passwordInput.requestFocus();
                    }
                }else{
                    // The lockout replaces the login attempt; nothing is sent while the count is 4
                    // or more.
                    applyWrongPasswordDelay();
                }
            }
        });

        // The icon and text buttons do the same thing: clear the title and error, then swap back
        // to the code field.
        hideTitleButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorTextView.setText("");
                eventTitleInput.setText("");
                showPasswordField();
            }
        });

        hideTitleButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorTextView.setText("");
                eventTitleInput.setText("");
                showPasswordField();
            }
        });

        // The "[0000]-[0000]" mask limits input to two groups of four digits with a dash inserted,
        // which is what the length check and the last-digit parity test depend on. The value
        // callback is empty because the click handler reads the field text directly.
        MaskedTextChangedListener mk = new MaskedTextChangedListener("[0000]-[0000]", passwordInput, new MaskedTextChangedListener.ValueListener() {
            @Override
            public void onTextChanged(boolean complete, String extractedValue) {

            }
        });
        passwordInput.addTextChangedListener(mk);

        // Returning false lets the field handle the touch as usual (cursor and keyboard) after
        // focus is requested.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    if (!passwordInput.hasFocus()) {
                        passwordInput.requestFocus();
                    }
                return false;
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                utils.openActivityByName("Purchase", "PurchasePackages", Password.this);
            }
        });
    }

    /**
     * Plays the first-run intro. The background fades in over 1.5 s, then the logo moves up, then
     * the form fades in, then the hint appears and starts its loop. Each stage starts from the end
     * callback of the one before.
     */
    public void showKenBurnsBackground() {

            // Set first, so the kenBurnsShown checks in onResume and showError cannot start the
            // intro a second time.
            kenBurnsShown = 1;

        //fade in the background
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1500);
        alpha.setFillAfter(true);
        //load and set kenburns background
        kenBurnsView = findViewById(R.id.ken_burns_view);
        List<Integer> drawableResourceList = Arrays.asList(
                R.drawable.password1,
                R.drawable.password2,
                R.drawable.password3,
                R.drawable.password4);
        kenBurnsView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        kenBurnsView.setSwapMs(9750);
        kenBurnsView.setFadeInOutMs(1750);
        kenBurnsView.setResourceIds(drawableResourceList);
        kenBurnsView.setVisibility(View.VISIBLE);
        kenBurnsView.startAnimation(alpha);
        loginProgress.setVisibility(View.GONE);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                //measure delta top margin of logo
                DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                // The offset is a quarter of the screen height in dp. heightPixels/4 is integer
                // division, done before dividing by density: 1920 px at density 3 gives 480/3 =
                // 160 dp.
                int dy = dm.heightPixels;
                float dpi = getResources().getDisplayMetrics().density;

                float offsetDp = dy / 4 / dpi;

                AppLog.debug(logTag,"delta:" + offsetDp);

                //limit motion minimum
                float minStartTopMargin = 140;
                // Short screens are raised to 140 dp; for example, 1280 px at density 2.75 gives
                // about 116 dp, which becomes 140.
                if (offsetDp < minStartTopMargin)
                    offsetDp = minStartTopMargin;

                float offset = utils.toPixels(offsetDp,getBaseContext());

                //animate up
                logoImageView.animate()
                        .translationY(-offset)
                        .setDuration(1000)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                //animate alpha of password part
                                passwordLayout.setVisibility(View.VISIBLE);
                                passwordInput.setVisibility(View.VISIBLE);
                                enterButton.setVisibility(View.VISIBLE);
                                purchaseButton.setVisibility(View.VISIBLE);
                                errorTextView.setVisibility(View.VISIBLE);
                                AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                                alpha.setDuration(1000);
                                alpha.setFillAfter(true);
                                passwordLayout.startAnimation(alpha);
                                passwordInput.startAnimation(alpha);
                                enterButton.startAnimation(alpha);
                                purchaseButton.startAnimation(alpha);
                                // An error set in login mode fades in with the form only once,
                                // because the flag is cleared here.
                                if (errorFromParams) {
                                    AppLog.debug(logTag, "errorFromParams animation:" + errorTextView.getText());
                                    errorFromParams = false;
                                    errorTextView.startAnimation(alpha);
                                }
                                alpha.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                        hintTextView.setVisibility(View.VISIBLE);

                                        //animate alpha of hint part
                                        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                                        alpha.setDuration(1000);
                                        alpha.setFillAfter(true);

                                        // The hint rises 20 dp while it fades in over the same
                                        // second.
                                        hintTextView.animate()
                                                .translationY(-utils.toPixels(20f,getBaseContext()))
                                                .setDuration(1000);
                                                        hintTextView.startAnimation(alpha);

                                        // The first hint cycle starts six seconds after the hint
                                        // appears; later cycles are scheduled by animateHintText
                                        // itself.
                                        uiHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHintText();
                                            }
                                        }, 6000);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                            }
                        });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    //template method
    public void onAuthReady(){};


    /**
     * Shows an error; in login mode falls back to the password screen
     * @param error String with reason
     */
    public void showError(String error){
        // Errors use a red text colour; updateProgress switches the same view back to grey.
        errorTextView.setTextColor(Color.argb(255,251,0,73));
        errorTextView.setText(error);
        errorTextView.setVisibility(View.VISIBLE);

        // In login mode the error is kept hidden and flagged, and the form is brought in through
        // the background intro if it has not played yet; that intro then fades the error in.
        if (loginMode){
            loginMode = false;
            errorFromParams = true;
            errorTextView.setVisibility(View.INVISIBLE);
            loginProgress.setVisibility(View.GONE);
            loginTitleView.setVisibility(View.GONE);
            if (kenBurnsShown==0) {
                showKenBurnsBackground();
                checkPurchaseSettings();
            }
        }else {
            // Outside login mode, the keyboard is reopened on the code field so the user can retry
            // straight away.
            showKeyboard(passwordInput);
        }
    }

    public void showKeyboard(EditText view){
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        view.requestFocus();
    }

    /**
     * Each call posts one step to the main looper. A target of 0 shows the "Loading" text.
     * Otherwise, while displayedProgress is below the target, it adds one, shows the percentage,
     * and schedules the next step 50 ms later, so going from 0 to 40 takes about 40 steps, or 2
     * seconds.
     */
    public void updateProgress(){
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // progressPercent 0 is the value set by the Enter click, so this branch
                        // only ever shows the loading word.
                        if (progressPercent == 0){
                            if (loginMode)
                                loginTitleView.setText(utils.localize("Cargando", "Loading", "Carregando", "Chargement en cours", "Laden", "Загрузка", getBaseContext()));
                            else {
                                errorTextView.setText(utils.localize("Cargando", "Loading", "Carregando", "Chargement en cours", "Laden", "Загрузка", getBaseContext()));
                            }
                        }else if (displayedProgress < progressPercent) {
                            displayedProgress++;

                            if (loginMode)
                                loginTitleView.setText(String.valueOf(displayedProgress) + "%");
                            else {
                                errorTextView.setText(String.valueOf(displayedProgress) + "%");
                            }

                            // One handler is kept here and reused, with at most one pending tick,
                            // because openEventMenu cancels the pending tick through this field.
                            if (progressHandler == null)
                                progressHandler = new Handler();
                            // Pending steps are cleared before a new one is posted, so several
                            // calls from download callbacks leave a single chain instead of
                            // counting up faster.
                            progressHandler.removeCallbacksAndMessages(null);
                            progressHandler.postDelayed(new Runnable() {
                                public void run() {
                                    updateProgress();
                                }
                            }, 50);
                        }

                        // Colour and visibility are applied on every step, even when no number
                        // changed.
                        loginTitleView.setTextColor(Color.argb(255,80,80,80));
                        errorTextView.setTextColor(Color.argb(255,80,80,80));
                        if (loginMode) {
                            loginTitleView.setVisibility(View.VISIBLE);
                            loginProgress.setVisibility(View.VISIBLE);
                        }else{
                            errorTextView.setVisibility(View.VISIBLE);
                        }

                    }
                });
    }


    @Override
    public void onDestroy(){

        // Releases the billing connection opened in onCreate.
        if (billingProcessor!=null)
            billingProcessor.release();
        super.onDestroy();
    }

    /**
     * Starts a lockout whose length grows with wrongLevel. It shows a wait dialog, blocks touches
     * on the window and schedules onPenaltyTimerEnd.
     */
    public void applyWrongPasswordDelay(){

        errorTextView.setVisibility(View.INVISIBLE);

        // The level is raised and saved before use, so the first lockout is level 1.
        wrongLevel = prefs.getInt("wrongLevel",0)+1;

        prefs.edit().putInt("wrongLevel", wrongLevel).apply();

        waitDialog = new Dialog(this);
        // The window stays untouchable until onPenaltyTimerEnd clears the flag.
        utils.setNotTouchableFlag(getWindow());

        // The seconds in the message come from concatenation: level 2 gives "2" followed by "0",
        // so the text reads 20 seconds.
        utils.showLoadingDialog("Inténtalo de nuevo en " + wrongLevel + "0 segundos", "Try again in " + wrongLevel + "0 seconds", "Tente novamente em " + wrongLevel + "0 segundos", "Réessayez dans " + wrongLevel + "0 secondes",
                "Versuche es noch einmal in " + wrongLevel + "0 Sekunden", "Попробуйте снова через " + wrongLevel + "0 секунд", waitDialog, getBaseContext());

        // The delay matches the text: level 2 gives 2*10*1000 = 20000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                onPenaltyTimerEnd();
            }
        }, wrongLevel*10*1000);

        AppLog.debug(logTag,"delay: "+wrongLevel*10);
    }

    /**
     * Signs in as a new anonymous user and logs the result. Whether it succeeds or not, it calls
     * onAuthReady when the Branch session has already finished, so the later of the two callbacks
     * triggers it.
     */
    public void signInAnonymously() {
        auth
                .signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Because the listener is registered with this activity, the Tasks library
                        // removes it when the activity stops.
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            com.google.firebase.auth.FirebaseUser user = auth.getCurrentUser();
                            AppLog.info(logTag, "userid: "+user.getUid());
                        } else {
                            // If sign in fails, display a message to the user.
                            AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                        }

                        if (branchInitialized){
                            onAuthReady();
                        }

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug(logTag, ";;; onCreate");
        // The layout is set before bindViews, whose findViewById calls depend on it.
        super.onCreate(savedInstanceState);
        //set layout
        setContentView(R.layout.password);
        utils.detectAndSaveLanguage(getBaseContext());

        bindViews();

        prefs = getSharedPreferences("profile",0);
        wrongPasswords=prefs.getInt("wrongPasswords",0);
        // A saved count above 3 is lowered to 3 in preferences, so after a restart the next wrong
        // code brings the user to 4 and the lockout applies again.
        if (wrongPasswords>3){
            prefs.edit().putInt("wrongPasswords",3).apply();
        }

        auth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();
        //Create instance of Firebase Cloud Functions
        functions = FirebaseFunctions.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Billing is used here only to read the price of one product.
        billingProcessor = new BillingProcessor(this, utils.getServiceKey(), utils.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {
            }

            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                AppLog.debug(logTag, "onBillingError: "+errorCode);
            }

            @Override
            public void onBillingInitialized() {
                AppLog.debug(logTag, "onBillingInitialized: ");

                billingProcessor.getPurchaseListingDetailsAsync("wedding.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {

                        // Stores the first returned product's formatted price under "priceLocale".
                        SkuDetails product = products.get(0);
                        if (product !=null) {
                            prefs.edit().putString("priceLocale", product.priceText).apply();
                        }

                    }

                    @Override
                    public void onSkuDetailsError(String error) {

                    }
                });
            }
        });

        //set invisible
        passwordInput.setVisibility(View.INVISIBLE);
        // The form starts hidden and is revealed by showKenBurnsBackground.
        passwordLayout.setVisibility(View.INVISIBLE);
        eventTitleInput.setVisibility(View.GONE);
        hideTitleButton1.setVisibility(View.GONE);
        hideTitleButton2.setVisibility(View.GONE);
        enterButton.setVisibility(View.INVISIBLE);
        purchaseButton.setVisibility(View.INVISIBLE);
        hintTextView.setVisibility(View.INVISIBLE);

        utils.setFullscreenSystemUi(getWindow());

        // Hide the keyboard at startup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Anonymous sign in as soon as possible
        signInAnonymously();

        // Settings are built with the builder's defaults before the fetch.
        FirebaseRemoteConfigSettings config = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(config);

        // fetch(2) sets a minimum fetch interval of 2 seconds, and the fetched values are
        // activated only when the fetch succeeds.
        remoteConfig.fetch(2)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.debug(logTag, "remote config fetched");
                            remoteConfig.activate();
                        } else {
                            AppLog.debug(logTag, "remote config error");
                        }
                    }
                });

        analytics = AppEventsLogger.newLogger(this);

        // Created once here and reused for every onStart and onStop pair.
        notificationPublisher = new MyNotificationPublisher();

        AppLog.debug(logTag,"oncreate");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent, so the next onStart passes the new link data to
        // Branch.
        super.onNewIntent(intent);
        AppLog.debug(logTag, ";;; onNewIntent:"+intent.getFlags());
        setIntent(intent);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the hint loop and any pending hint animation; onResume starts them again when
        // needed.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reloads the stored login each time the screen returns and routes from it: straight to the
     * event, to a gallery once, or to the code form with the intro or the hint loop.
     */
    @Override
    public void onResume(){
        AppLog.debug(logTag, ";;; onResume");
        super.onResume();

        eventNumber = prefs.getString("eventNumber", "");
        eventTitle = prefs.getString("eventTitle", "");
        userId = prefs.getInt("userId", 0);
        // A default paid value, replaced by the login result when that result includes one.
        paidStatus = "0";
        // Allows openEventMenu to launch an activity again in this resume.
        eventMenuOpened = 0;

        errorTextView.setText("");

        AppLog.debug(logTag, "eventNumber: " + eventNumber + " userId: " + userId);

        // A non-zero userId and a non-empty eventNumber mean a login is stored.
        if(userId !=0 && eventNumber.length() > 0){
            // Stored logins whose route is neither "invitation" nor "filter" skip the form
            // entirely.
            if (!prefs.getString("eventOrInvitation", "").equals("invitation") && !prefs.getString("eventOrInvitation", "").equals("filter")){
                openEventMenu();
            }else {
                // The gallery opens once; on later returns the form is shown instead.
                if(!invitationOpened && !galleryOpened) {
                    // "invitation" opens the invitations gallery, and "filter" takes the else
                    // branch to the gallery in the Snapchat package.
                    if (prefs.getString("eventOrInvitation", "").equals("invitation")) {
                        utils.openActivityByName("Invitations", "InvitationsGallery", this);
                        invitationOpened = true;
                    }else {
                        utils.openActivityByName("Snapchat", "SnapchatGallery", this);
                        invitationOpened = true;
                    }
                }else {
                    // Coming back from a gallery shows the form with the intro, if it has not
                    // played yet.
                    if (kenBurnsShown == 0) {
                        showKenBurnsBackground();
                        checkPurchaseSettings();
                    }
                }
            }
        }else {
            // With no stored login, the intro plays on the first resume. Later resumes only
            // restore the code field and restart the hint loop that onPause stopped.
            if (kenBurnsShown == 0) {
                showKenBurnsBackground();
                checkPurchaseSettings();
            }else{
                showPasswordField();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateHintText();
                    }
                }, 6000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLog.debug(logTag, "activity:"+this);
        AppLog.debug(logTag, "intent activity:"+getIntent().getData());
        AppLog.debug(logTag,";;; onStart branchInit:"+branchInitialized);

        // Branch init
        io.branch.referral.Branch.getInstance().initSession(new io.branch.referral.Branch.BranchReferralInitListener() {
            // The Branch session is started with the current intent's link data on every start.
            // Successful referral params are stored as JSON under "branch", and a conversion
            // failure stores an empty string; an SDK error is only logged.
            @Override
            public void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error) {
                if (error == null) {
                    // params are the deep linked params associated with the link that the user clicked before showing up
                    AppLog.debug("BRANCH SDK", referringParams.toString());

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    String json ;

                    AppLog.debug(logTag,"1");

                    try {
                        json = gson.toJson(jsonToMapOrEmpty(referringParams));
                    } catch (JSONException e) {
                        json = "";
                    }

                    //publish params to sharedprefs
                    AppLog.debug(logTag,"2");
                    prefs.edit().putString("branch",json).apply();

                } else {
                    AppLog.debug("BRANCH SDK", error.getMessage());
                }

                // Set whatever the outcome, so signInAnonymously can call onAuthReady from now on.
                branchInitialized = true;

                // If sign-in finished before the Branch session, the user already exists, so
                // onAuthReady is called here.
                if(auth.getCurrentUser()!=null && auth.getCurrentUser().getUid().length()>0) {
                    String user = auth.getCurrentUser().getUid();
                    AppLog.debug(logTag, "oncreate user:" + user);
                    onAuthReady();

                }

            }
        }, this.getIntent().getData(), this);


            // Listens for the "localnotifation" action with the default category while the
            // activity is started.
            IntentFilter filter = new IntentFilter("localnotifation");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(notificationPublisher, filter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        this.unregisterReceiver(notificationPublisher);
    }

    /**
     * Called when the login result reports "reUser", and when the token refresh after a successful
     * login fails. It replaces the current account with a new anonymous one.
     */
    public void deleteAccount(){
        // The user is read before auth.signOut(), so user.delete() acts on the account that was
        // current when deleteAccount was called. auth.signInAnonymously() then runs whether or not
        // user.delete() succeeded. Unlike signInAnonymously, this path never calls onAuthReady.
        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        auth.signOut();

        user.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            AppLog.info(logTag, "User account deleted.");
                        }
                        auth
                                .signInAnonymously()
                                .addOnCompleteListener(Password.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            // Sign in success, update UI with the signed-in user's information
                                            com.google.firebase.auth.FirebaseUser user = auth.getCurrentUser();
                                            AppLog.info(logTag, "userid: " + user.getUid());
                                        } else {
                                            // If sign in fails, display a message to the user.
                                            AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                                        }
                                    }
                                });
                    }
                });
    }
}
