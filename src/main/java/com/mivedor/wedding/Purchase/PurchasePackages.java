/*
 * Lists profile packages read from Firestore and turns a chosen package into a new event profile,
 * either through a Google Play purchase or as a free profile, by calling the "purchaseProfile"
 * callable function. onCreate attaches snapshot listeners for the purchase settings, prices, item
 * list and packages, and the adapter is built once both lists have arrived. A paid choice runs
 * startPurchase, then launchPurchase, then the billing handler, then createProfile; a free choice
 * goes straight to createProfile, and the header buttons use startProfileCreation. On success,
 * saveProfileCredentials stores the returned credentials and either opens a gallery or goes
 * through listenForEventNumber to the menu. Retry counters, price, selectedPackage and
 * progressDialog are shared across these asynchronous steps, and every listener kept in
 * registrations is removed in onDestroy.
 */
package com.mivedor.wedding.Purchase;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose listeners, billing callbacks and retry paths all run on shared instance fields,
 * so each flow resets the counters it relies on at its entry point.
 */
public class PurchasePackages extends AppCompatActivity {

    String logTag = "PurchasePackages";

    FirebaseFirestore db;
    /**
     * Every Firestore snapshot listener is kept here so onDestroy can remove it;
     * listenForEventNumber adds a new entry on each call, including its retries.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();

    private FirebaseAuth auth;

    RecyclerView recyclerView;
    PurchasePackagesAdapter adapter;
    /**
     * Built at field initialisation with the activity as context; it is set to vertical and
     * attached to the RecyclerView in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Data maps from purchase/settings/list, rebuilt on every snapshot. findPurchase searches it
     * by purchaseId, so it must be loaded before a profile payload is built.
     */
    List<Map<String,Object>> purchaseList;
    /**
     * Packages ordered by their "number" field and rebuilt on each snapshot; startProfileCreation
     * always uses the first entry.
     */
    List<Map<String,Object>> packageList;
    LinearLayout navigationBar;
    ImageButton backButton;
    LinearLayout headerLayout;
    TextView invitationTitle;
    Button invitationButton;
    TextView filterTitle;
    Button filterButton;
    TextView headerTitle;
    Button faqButton;

    /**
     * Filled by the prices listener with the price document whose "iso" equals priceLocale, or an
     * empty map when none matches or the listen fails.
     */
    Map<String, Object> priceMap;

    WeddingViewHelper helper = new WeddingViewHelper();
    SharedPreferences prefs;
    /**
     * Starts from the value cached in prefs and is replaced by the settings document's "address"
     * whenever that snapshot arrives.
     */
    String supportEmail;

    FirebaseRemoteConfig remoteConfig;
    BillingProcessor billingHelper;
    Dialog progressDialog;

    TextView navigationTitle;
    /**
     * Mirrors the settings "available" flag and stays false until that snapshot arrives, so a
     * purchase started before then takes the support email branch.
     */
    boolean purchaseAvailable;
    /**
     * Price of the package chosen in startPurchase, 0 for free packages. It feeds the early-exit
     * guard, the rounded "paid" detail, the saved "paid" preference and the product id format.
     */
    float price = 0;
    /**
     * Set to 1 after the first successful prices snapshot.
     */
    int pricesLoaded;

    /**
     * Package whose "sections" list of purchase ids drives the payload sent to the profile
     * function.
     */
    HashMap<String, Object> selectedPackage;

    private FirebaseFunctions functions;
    String productId = "";
    /**
     * Price text cached in prefs by onBillingInitialized; it is read only in onCreate, so a newly
     * cached value takes effect on the next launch of this screen.
     */
    String priceLocale;

    /**
     * Each counter caps one retry loop: admin listener errors, profile function failures, billing
     * initialisation, sign-in before purchase and waiting for a user before saving credentials.
     */
    int adminRetryCount = 0;
    int profileRetryCount = 0;
    int billingRetryCount = 0;
    int connectRetryCount = 0;
    int claimRetryCount = 0;

    /**
     * Incremented each time a profile creation is started.
     */
    int purchaseAttempts = 0;

    /**
     * Last message built by showError and shown in the purchase error dialog.
     */
    String errorMessage = "";

    /**
     * Created at the end of onCreate; every event below is logged through it.
     */
    AppEventsLogger analytics;

    /**
     * Builds the profile payload from selectedPackage and calls the callable function. It is
     * reached from the billing consume callback, the free path of startPurchase and every
     * recreateAnonymousUser run.
     */
    public void createProfile(){
        purchaseAttempts++;
        // Reset so the admin listener started later gets its full two retries.
        adminRetryCount = 0;

        // A new dialog replaces the field each time, and later dismiss calls act only on this
        // latest one; the window stays untouchable until success or showError clears the flag.
        progressDialog = new Dialog(PurchasePackages.this);
        helper.setNotTouchableFlag(getWindow());
        helper.showLoadingDialog("Creando tu perfil", "Creating your profile", "Criando seu perfil", "Création de votre profil en cours", "Erstellung des Profils", "Создание профиля", progressDialog, getBaseContext());

        String eventNumber = prefs.getString("eventNumber", "");
        // A profile already saved in prefs with a zero price means there is nothing to create, so
        // it only waits on the admin listener, which leads to the menu.
        if (prefs.getInt("userId", 0) != 0 && eventNumber.length() > 0 && price == 0) {
            listenForEventNumber();
            return;
        }

        // Language comes from the "common" preferences file, not the "profile" file held in prefs.
        SharedPreferences language = getSharedPreferences("common", MODE_PRIVATE);
        String languageCode = language.getString("language", "");

        Map<String, Object> details = new HashMap<String, Object>();
        // Math.round on a float yields an int, so 4.99 is sent as 5 and a free package as 0.
        details.put("paid", Math.round(price));

        if(priceLocale != null && priceLocale.length() > 0) {
            details.put("market", priceLocale);
        }else{
            details.put("market", "unknown");
        }

        if(languageCode != null && languageCode.length() > 0) {
            details.put("language", languageCode);
        }else{
            details.put("language", "unknown");
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("details", details);

        List<Map<String, Object>> selectedList = new ArrayList<>();
        List<Map<String, Object>> templateList = new ArrayList<>();

        // Each id here must exist in purchaseList, because the result of findPurchase is
        // dereferenced without a null check.
        List<String> mList = (List<String>) selectedPackage.get("sections");

        AppLog.debug(logTag, "selectedList: " + mList);

        for(int i = 0; i < mList.size(); i++){
            HashMap<String, Object> purchase = findPurchase(mList.get(i));
            Map<String, Object> selectedMap = new HashMap<String, Object>();
            selectedMap.put("titleEs", purchase.get("titleEs"));
            selectedMap.put("titleEn", purchase.get("titleEn"));
            selectedMap.put("titlePt", purchase.get("titlePt"));
            selectedMap.put("titleFr", purchase.get("titleFr"));
            selectedMap.put("titleDe", purchase.get("titleDe"));
            selectedMap.put("titleRu", purchase.get("titleRu"));
            selectedMap.put("storyboard", purchase.get("storyboard"));
            selectedMap.put("storyboardId", purchase.get("storyboardId"));
            selectedMap.put("download", purchase.get("download"));
            selectedMap.put("isSection", purchase.get("isSection"));
            selectedMap.put("icon", purchase.get("icon"));
            selectedMap.put("purchaseId", purchase.get("purchaseId"));
            selectedMap.put("title", "");
            // Items flagged isSection, parsed from their string form so "true" and Boolean true
            // both count, go to selectedList; all others are held back as templates.
            if(purchase.get("isSection") != null && Boolean.parseBoolean(purchase.get("isSection").toString())){
                // Numbering depends on the current list size. Sizes 0, 1, 2, 3 give 1, 101, 3,
                // 103, so even positions get size+1 and odd positions get size+100. Templates get
                // no number.
                if(selectedList.size() % 2 == 0) {
                    selectedMap.put("number", selectedList.size() + 1);
                } else {
                    selectedMap.put("number", selectedList.size() + 100);
                }
                selectedList.add(selectedMap);
            }else {
                templateList.add(selectedMap);
            }
        }

        // Templates are appended after all sections, so the payload lists sections in package
        // order first, then templates in package order.
        if(templateList.size() > 0) selectedList.addAll(templateList);

        data.put("purchase", selectedList);

        // continueWith unwraps the function's data as a HashMap; task.getResult() rethrows a
        // failed call, so any failure reaches the complete listener as an unsuccessful task.
        functions.getHttpsCallable("purchaseProfile")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) throws Exception {
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        // The first two failures rebuild the anonymous user, and
                        // recreateAnonymousUser calls createProfile again. profileRetryCount is
                        // reset only in startPurchase, so a third failure shows the error.
                        if (!task.isSuccessful()) {
                            AppLog.debug(logTag, "!task: " + task.getException());
                            if(profileRetryCount < 2) {
                                profileRetryCount++;
                                recreateAnonymousUser();
                            }else{
                                showError(task.getException());
                            }
                        } else {
                            // Fresh allowance for the wait-for-user loop. redirect is false here,
                            // so success continues through listenForEventNumber to the menu.
                            claimRetryCount = 0;
                            saveProfileCredentials(task, false, false);
                        }
                    }
                });

    }

    /**
     * Header-button variant of createProfile: it always uses the first package, reports paid 0,
     * adds a "create" kind and asks saveProfileCredentials to open the matching gallery. An empty
     * or unloaded packageList makes it do nothing.
     */
    public void startProfileCreation(Boolean forInvitation){
        if(packageList != null && packageList.size() != 0){

            selectedPackage = (HashMap) packageList.get(0);
            purchaseAttempts++;
            adminRetryCount = 0;

            // Reassigns the dialog the click handler just showed, so later dismiss calls reach
            // only this one.
            progressDialog = new Dialog(PurchasePackages.this);
            helper.setNotTouchableFlag(getWindow());
            helper.showLoadingDialog("Cargando", "Loading", "Carregando", "Chargement", "Laden", "Загрузка", progressDialog, getBaseContext());

            String eventNumber = prefs.getString("eventNumber", "");
            // The guard compares the current price field, which keeps whatever value the last
            // startPurchase set.
            if (prefs.getInt("userId", 0) != 0 && eventNumber.length() > 0 && price == 0) {
                listenForEventNumber();
                return;
            }

            SharedPreferences language = getSharedPreferences("common", MODE_PRIVATE);
            String languageCode = language.getString("language", "");

            Map<String, Object> details = new HashMap<String, Object>();
            // Always 0 here, and price is left untouched, so the saved "paid" preference reflects
            // the price field, not this detail.
            details.put("paid", 0);

            // Tells the function which kind of profile to create; the same flag later picks the
            // gallery to open.
            if(forInvitation){
                details.put("create", "invitation");
            }else{
                details.put("create", "filter");
            }

            if(priceLocale != null && priceLocale.length() > 0) {
                details.put("market", priceLocale);
            }else{
                details.put("market", "unknown");
            }

            if(languageCode != null && languageCode.length() > 0) {
                details.put("language", languageCode);
            }else{
                details.put("language", "unknown");
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("details", details);

            List<Map<String, Object>> selectedList = new ArrayList<>();
            List<Map<String, Object>> templateList = new ArrayList<>();

            List<String> mList = (List<String>) selectedPackage.get("sections");

            AppLog.debug(logTag, "selectedList: " + mList);

            for(int i = 0; i < mList.size(); i++){
                HashMap<String, Object> purchase = findPurchase(mList.get(i));
                Map<String, Object> selectedMap = new HashMap<String, Object>();
                selectedMap.put("titleEs", purchase.get("titleEs"));
                selectedMap.put("titleEn", purchase.get("titleEn"));
                selectedMap.put("titlePt", purchase.get("titlePt"));
                selectedMap.put("titleFr", purchase.get("titleFr"));
                selectedMap.put("titleDe", purchase.get("titleDe"));
                selectedMap.put("titleRu", purchase.get("titleRu"));
                selectedMap.put("storyboard", purchase.get("storyboard"));
                selectedMap.put("storyboardId", purchase.get("storyboardId"));
                selectedMap.put("download", purchase.get("download"));
                selectedMap.put("isSection", purchase.get("isSection"));
                selectedMap.put("icon", purchase.get("icon"));
                selectedMap.put("purchaseId", purchase.get("purchaseId"));
                selectedMap.put("title", "");
                if(purchase.get("isSection") != null && Boolean.parseBoolean(purchase.get("isSection").toString())){
                    if(selectedList.size() % 2 == 0) {
                        selectedMap.put("number", selectedList.size() + 1);
                    } else {
                        selectedMap.put("number", selectedList.size() + 100);
                    }
                    selectedList.add(selectedMap);
                }else {
                    templateList.add(selectedMap);
                }
            }

            if(templateList.size() > 0) selectedList.addAll(templateList);

            data.put("purchase", selectedList);

            // Same call and retry handling as createProfile, but the retry path through
            // recreateAnonymousUser re-enters createProfile, not this method.
            functions.getHttpsCallable("purchaseProfile")
                    .call(data)
                    .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                        @Override
                        public HashMap<String, Object> then(Task<HttpsCallableResult> task) throws Exception {
                            HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                            return result;
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                        @Override
                        public void onComplete(Task<HashMap<String, Object>> task) {
                            if (!task.isSuccessful()) {
                                AppLog.debug(logTag, "!task: " + task.getException());
                                if (profileRetryCount < 2) {
                                    profileRetryCount++;
                                    recreateAnonymousUser();
                                } else {
                                    showError(task.getException());
                                }
                            } else {
                                claimRetryCount = 0;
                                // redirect true makes success open the invitation or filter
                                // gallery directly instead of waiting on the admin listener.
                                saveProfileCredentials(task, true, forInvitation);
                            }
                        }
                    });
        }
    }

    /**
     * Uses a listener on the "administration" collection as a readiness check. The first snapshot
     * without error, even an empty one, closes the dialog, opens the menu onboarding screen and
     * finishes this activity.
     */
    public void listenForEventNumber(){
        registrations.add(db.collection("administration").orderBy("number").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                if (e != null) {
                    // Only the first two errors are handled, and only PERMISSION_DENIED
                    // re-attaches; other errors are logged and just use up an attempt. The third
                    // error of any kind shows the error dialog.
                    if(adminRetryCount < 2) {
                        adminRetryCount++;
                        AppLog.error(logTag, "Listen failed.", e);
                        if(e.getCode() != null && e.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            AppLog.debug(logTag, "permission denied");
                            // Forces an ID token refresh so claims set by the server after profile
                            // creation reach Firestore rules; the listener is re-attached whether
                            // or not the refresh succeeds.
                            auth.getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                @Override
                                public void onSuccess(GetTokenResult getTokenResult) {
                                    AppLog.debug(logTag, "claims: " + getTokenResult.getClaims());
                                    listenForEventNumber();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    listenForEventNumber();
                                }
                            });
                        }
                    }else{
                        showError(e);
                    }
                } else {
                    // The window flag must be cleared and the dialog dismissed before leaving,
                    // since this screen is finished right after.
                    helper.clearNotTouchableFlag(getWindow());
                    if(progressDialog != null) progressDialog.dismiss();

                    helper.openActivityByName("Menu", "Onboarding", PurchasePackages.this);
                    finish();
                }
            }
        }));
    }

    /**
     * Copies the demo event's colours for the current language into the "profile" prefs. For
     * example, with postfix "DemoEn", a "menu" map entry "red": 200 is stored as float 200 under
     * "menuredDemoEn".
     */
    public void loadThemeColors(){
        final String demoPostfix = helper.localize("DemoEs", "DemoEn", "DemoPt", "DemoFr", "DemoDe", "DemoRu", getBaseContext());
        db.collection("events").document("event" + demoPostfix).collection("design").document("colors").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // A missing map or a value that Float.parseFloat rejects throws into
                            // the empty catch before apply(), so nothing from that read is saved.
                            try {
                                Map<String, Object> colors = task.getResult().getData();
                                SharedPreferences.Editor prefEditor = getSharedPreferences("profile", MODE_PRIVATE).edit();

                                if (colors != null) {
                                    if (colors.get("menu") != null) {
                                        Map<String, Object> menuColors = (Map<String, Object>) colors.get("menu");
                                        for (String color : menuColors.keySet()) {
                                            prefEditor.putFloat("menu" + color + demoPostfix, Float.parseFloat(menuColors.get(color).toString()));
                                        }
                                    }

                                    if (colors.get("navbar") != null) {
                                        Map<String, Object> navbarColors = (Map<String, Object>) colors.get("navbar");
                                        for (String color : navbarColors.keySet()) {
                                            prefEditor.putFloat("navbar" + color + demoPostfix, Float.parseFloat(navbarColors.get(color).toString()));
                                        }
                                    }

                                    if (colors.get("general") != null) {
                                        Map<String, Object> generalColors = (Map<String, Object>) colors.get("general");
                                        for (String color : generalColors.keySet()) {
                                            prefEditor.putFloat("general" + color + demoPostfix, Float.parseFloat(generalColors.get(color).toString()));
                                        }
                                    }

                                    // One apply() commits all three groups together.
                                    prefEditor.apply();
                                }
                            }catch (Exception e){

                            }
                        }
                    }
                });
    }

    /**
     * Keeps purchaseList in sync with purchase/settings/list. It builds the adapter only if
     * packages are already loaded; the packages listener does the mirror check, so whichever
     * snapshot arrives second creates the adapter, and later snapshots refresh it via setData.
     */
    public void loadPurchaseList(){
        registrations.add(db.collection("purchase").document("settings").collection("list")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshot, FirebaseFirestoreException e) {
                        // Reset on every event, so a listen error leaves an empty list, not the
                        // previous items.
                        purchaseList = new ArrayList<>();
                        if (e != null || documentSnapshot == null) {
                            AppLog.error(logTag, "Listen failed.", e);
                        }else{
                            for(int i = 0; i < documentSnapshot.size(); i++) {
                                purchaseList.add(documentSnapshot.getDocuments().get(i).getData());
                            }

                            if(packageList != null && packageList.size() > 0) {
                                if (adapter == null) {
                                    adapter = new PurchasePackagesAdapter(PurchasePackages.this, packageList, purchaseList);
                                    try {
                                        recyclerView.setAdapter(adapter);
                                    }catch (Exception e2){
                                        AppLog.debug(logTag, "exception");
                                        e2.printStackTrace();
                                    }
                                } else {
                                    adapter.setData(packageList, purchaseList);
                                }

                            }

                            // The empty-state views are hidden only on success with at least one
                            // item; an empty result leaves them as they were.
                            if(purchaseList != null && purchaseList.size() > 0){
                                helper.hideViews(emptyImage, emptyText, null);
                            }
                        }
                    }
                }));
    }

    /**
     * Price of package i: a positive Remote Config value keyed by its purchaseId wins, otherwise
     * the Firestore "price" string is parsed. For example, a key set to 2.99 gives 2.99, while an
     * unset key (read as 0) with price "4.99" gives 4.99. A package without purchaseId gives 0.
     */
    public float getPurchasePrice(int i){
        if(packageList.get(i).get("purchaseId") != null) {
            return remoteConfig.getDouble(packageList.get(i).get("purchaseId").toString()) > 0 ? (float) remoteConfig.getDouble(packageList.get(i).get("purchaseId").toString()) : Float.parseFloat(packageList.get(i).get("price").toString());
        }else {
            return 0;
        }
    }

    /**
     * Linear search by string equality on purchaseId. It returns the first match or null when none
     * matches, and every entry must carry purchaseId or toString() throws.
     */
    public HashMap<String, Object> findPurchase(String purchaseId){

        for(int i = 0; i < purchaseList.size(); i++){
            if(purchaseList.get(i).get("purchaseId").toString().equals(purchaseId)){
                return (HashMap) purchaseList.get(i);
            }
        }

        return null;
    }

    /**
     * Returns the current Firebase uid, or an empty string when nobody is signed in; callers treat
     * a length above 10 as signed in.
     */
    public String getAuthUserId(){

        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentFirebaseUser = mFirebaseAuth.getCurrentUser();
        if (currentFirebaseUser != null) {
            return currentFirebaseUser.getUid();
        } else {
            return "";
        }
    }

    /**
     * Starts buying the given package. The button and progress bar are kept so later success,
     * error and billing callbacks can reset the loading state.
     */
    public void startPurchase(HashMap<String, Object> purchase, Button loadingButton, ProgressBar loadingProgressBar) {
        profileRetryCount = 0;
        selectedPackage = purchase;
        // The package's "price" must parse as a float; that value decides between the billing path
        // and the free path.
        price = Float.parseFloat(selectedPackage.get("price").toString());

        purchaseButton = loadingButton;
        progressBar = loadingProgressBar;

        if(purchaseAvailable) {
            // Both purchase retry loops start fresh for each new purchase.
            billingRetryCount = 0;
            connectRetryCount = 0;

            // Paid packages go through Google Play billing, free ones create the profile directly
            if(price > 0) {
                launchPurchase();
            }else{
                AppLog.debug(logTag, "Free purchase");
                FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                SharedPreferences sharedPref = getSharedPreferences("common", MODE_PRIVATE);
                // Holds the uid, or "created", once a free profile was requested on this install.
                String freeProfileCreated = sharedPref.getString("freeProfileCreated", "");

                // Because of the length check on its own, any non-empty stored value blocks
                // another free profile, whatever the current uid is.
                if ((currentFirebaseUser != null && freeProfileCreated.equals(currentFirebaseUser.getUid())) || freeProfileCreated.length() > 0) {
                    helper.showErrorToast("No puedes crear más perfiles gratuitos", "You can't create free profiles anymore", "Você não pode mais criar perfis gratuitos", "Vous ne pouvez plus créer des profils gratuits", "Du kannst keine kostenlosen Profile mehr erstellen", "Вы больше не можете создавать бесплатные профили", getBaseContext());
                    analytics.logEvent("purchaseFreeCorruption");
                    AppLog.debug(logTag, "Free purchase corruption");
                } else {

                    // Without a signed-in user, it starts anonymous sign-in and calls
                    // createProfile after a fixed 1 s delay without waiting for the sign-in
                    // result.
                    if (getAuthUserId().length() > 10) {
                        createProfile();
                    } else {
                        signInAnonymously();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                createProfile();
                            }
                        }, 1000);
                    }

                    // The flag is written as soon as creation starts, before the function answers,
                    // using the user captured before any new sign-in; with no user at that point
                    // it stores "created".
                    if(currentFirebaseUser != null) {
                        sharedPref.edit().putString("freeProfileCreated", currentFirebaseUser.getUid()).apply();
                    }else{
                        sharedPref.edit().putString("freeProfileCreated", "created").apply();
                    }

                    analytics.logEvent("purchasePackageFree");
                    AppLog.debug(logTag, "Free purchase create");

                }
            }

        }else{
            // When purchases are unavailable, it opens an email chooser addressed to supportEmail
            // asking to be told when buying opens; a failure to start it shows a send error.
            try {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[] {supportEmail});
                email.putExtra(Intent.EXTRA_SUBJECT, helper.localize("Solicitud", "Request", "Solicitação", "Demande", "Anfrage", "Запрос", getBaseContext()));
                email.putExtra(Intent.EXTRA_TEXT, helper.localize("Por favor infórmame cuando esté disponible la compra de la app", "Please let me know when the in-app purchase becomes available", "Por favor avisem quando uma compra in-app ficará disponível", "S'il vous plaît, envoyez-moi une notification quand l'achat dans l'application sera disponible", "Bitte teilen Sie mir mit, wenn der In-App-Kauf möglich ist", "Пожалуйста, сообщите мне, когда станет доступна покупка в приложении", getBaseContext()));
                email.setType("text/plain");
                startActivity(Intent.createChooser(email, ""));
            } catch (Exception e) {
                e.printStackTrace();
                helper.showEmailSendError(getBaseContext());
            }
        }
    }

    ImageView emptyImage;
    TextView emptyText;

    Button purchaseButton;
    ProgressBar progressBar;

    /**
     * Looks up the views and wires the header buttons. It must run after setContentView; the click
     * handlers read prefs, which onCreate assigns right after this method, so they work once the
     * screen is shown.
     */
    public void bindViews(){

        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside invitation or filter mode, leaving this screen clears the saved event
                // number and user id, so the profile guard no longer finds an existing profile.
                if(!prefs.getString("eventOrInvitation", "").equals("invitation") && !prefs.getString("eventOrInvitation", "").equals("filter")){
                    prefs.edit().putString("eventNumber", "").apply();
                    prefs.edit().putInt("userId", 0).apply();
                }
                finish();
            }
        });

        headerLayout = findViewById(R.id.header);
        invitationTitle = findViewById(R.id.invitationTitle);
        invitationButton = findViewById(R.id.invitationButton);
        invitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String eventNumber = prefs.getString("eventNumber", "");
                // An existing profile goes straight to the invitation gallery in invitation mode;
                // otherwise a profile is created first and saveProfileCredentials opens the
                // gallery.
                if (prefs.getInt("userId", 0) != 0 && eventNumber.length() > 0) {
                    prefs.edit().putString("eventOrInvitation", "invitation").apply();
                    helper.openActivityByName("Invitations", "InvitationsGallery", PurchasePackages.this);
                } else {
                    adminRetryCount = 0;

                    progressDialog = new Dialog(PurchasePackages.this);
                    helper.setNotTouchableFlag(getWindow());
                    helper.showLoadingDialog("Cargando", "Loading", "Carregando", "Chargement", "Laden", "Загрузка", progressDialog, getBaseContext());

                    startProfileCreation(true);
                }
            }
        });
        filterTitle = findViewById(R.id.filterTitle);
        filterButton = findViewById(R.id.filterButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String eventNumber = prefs.getString("eventNumber", "");
                // Same as the invitation button, but it selects filter mode and the filter
                // gallery.
                if (prefs.getInt("userId", 0) != 0 && eventNumber.length() > 0) {
                    prefs.edit().putString("eventOrInvitation", "filter").apply();
                    helper.openActivityByName("Snapchat", "SnapchatGallery", PurchasePackages.this);
                } else {
                    adminRetryCount = 0;

                    progressDialog = new Dialog(PurchasePackages.this);
                    helper.setNotTouchableFlag(getWindow());
                    helper.showLoadingDialog("Cargando", "Loading", "Carregando", "Chargement", "Laden", "Загрузка", progressDialog, getBaseContext());

                    startProfileCreation(false);
                }
            }
        });
        headerTitle = findViewById(R.id.headerTitle);

        faqButton = findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the FAQ screen which content to show.
                prefs.edit().putString("faq", "q&a").apply();
                analytics.logEvent("readFAQ");
                helper.openActivityByName("Other", "Faq", PurchasePackages.this);
            }
        });

        emptyImage = findViewById(R.id.emptyImageView);
        emptyText = findViewById(R.id.emptyTextView);

        helper.applyFont(invitationTitle, "demi", getBaseContext());
        helper.applyFont(invitationButton, "bold", getBaseContext());
        helper.applyFont(filterTitle, "demi", getBaseContext());
        helper.applyFont(filterButton, "bold", getBaseContext());
        helper.applyFont(headerTitle, "demi", getBaseContext());
        helper.applyFont(faqButton, "demi", getBaseContext());

        helper.styleSolidButton(invitationButton, 178, 204, 228);
        helper.styleSolidButton(filterButton, 178, 204, 228);

    }

    /**
     * Resets the loading UI only while the window is shown, then builds and shows the error. A
     * FirebaseFunctionsException becomes "CODE(details)", for example INTERNAL with no details
     * gives "INTERNAL(null)"; other exceptions use their message ("null" if absent); a null
     * exception gives "Exception - 0".
     */
    public void showError(Exception e){

        if (getWindow().getDecorView().isShown()) {
            helper.clearNotTouchableFlag(getWindow());
            if(progressDialog != null) progressDialog.dismiss();
            helper.resetLoadingButton(purchaseButton, progressBar, 76, 218, 100);
        }

        if(e != null) {
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code firebaseCode = ffe.getCode();
                Object details = ffe.getDetails();
                errorMessage = firebaseCode + "(" + details + ")";
            } else {
                errorMessage = String.valueOf(e.getMessage());
            }
        }else{
            errorMessage = "Exception - 0";

        }

        helper.showPurchaseErrorDialog(PurchasePackages.this, helper.localize("Error al crear el perfil (Android)", "Error while creating a profile (Android)", "Erro, criando perfil (Android)", "Erreur, profil (Android)", "Fehler, Profil (Android)", "Ошибка при создании профиля (Android)", getBaseContext()), errorMessage, supportEmail);
    }

    /**
     * Starts the Play purchase for the current price, retrying on timers while billing or sign-in
     * is not ready. Without helper.isEnabled it logs an event and shows a code-400 toast without
     * showing the loading button.
     */
    public void launchPurchase(){

        AppLog.debug(logTag, "checkApp: " + helper.isEnabled(getBaseContext()));

        if(helper.isEnabled(getBaseContext())) {
            helper.showLoadingButton(purchaseButton, progressBar, 76, 218, 100);
            if (billingHelper.isInitialized()) {
                if (getAuthUserId().length() > 10) {
                    // Locale.ENGLISH keeps a dot as the decimal separator, so 4.99 maps to
                    // "wedding.4.99" and 1 to "wedding.1.00" whatever the device locale is.
                    productId = "wedding." + String.format(Locale.ENGLISH, "%.2f", price);
                    analytics.logEvent("purchasePackageStart");
                    billingHelper.purchase(PurchasePackages.this, productId);

                }else{
                    // Sign-in retries are gated by connectRetryCount: below 2 it signs in and
                    // retries after 500 ms, below 4 it rebuilds the anonymous user and retries
                    // after 1 s, otherwise it shows a connection toast.
                    if (connectRetryCount < 2) {
                        signInAnonymously();

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                launchPurchase();
                            }
                        }, 500);

                    } else if (connectRetryCount < 4) {
                            // recreateAnonymousUser also ends by calling createProfile, so this
                            // branch starts a profile creation as well as the delayed retry.
                            recreateAnonymousUser();

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    launchPurchase();
                                }
                            }, 1000);

                    } else {
                        helper.resetLoadingButton(purchaseButton, progressBar, 76, 218, 100);
                        helper.showErrorToast("No hay conexión a Internet, o está actualizada la versión no oficial de la app", "Bad network connection or you have an unofficial application version", "Conexão ruim ou foi instalada uma versão não oficial do aplicativo", "Pas de connexion ou bien une version non-officielle de l'application est installée", "Keine Internetverbindung oder du hast eine inoffizielle Version der App installiert", "Нет соединения, или установлена неофициальная версия приложения", getBaseContext());
                    }
                }
            } else {
                // Billing not ready: counts 0 and 1 only wait 500 ms, counts 2 and 3 call
                // initialize() and wait 1 s, and count 4 gives up, so there are at most four
                // retries before the Google Play toast.
                if (billingRetryCount < 2) {
                    billingRetryCount++;

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            launchPurchase();
                        }
                    }, 500);


                } else if (billingRetryCount < 4) {
                    billingRetryCount++;

                    billingHelper.initialize();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            launchPurchase();
                        }
                    }, 1000);
                } else {
                    helper.resetLoadingButton(purchaseButton, progressBar, 76, 218, 100);
                    helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", "Erreur de connexion avec Google Play", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play", "Ошибка, нет соединения с Google Play", getBaseContext());
                }
            }
        }else{
            analytics.logEvent("purchaseCorruption");
            helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", "Erreur de connexion avec Google Play, code :400", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play, Code:400", "Ошибка, нет соединения с Google Play, код:400", getBaseContext());
        }

    }

    /**
     * Waits until a user is signed in, forces a token refresh so new claims apply, then stores
     * what the function returned. With no user it retries every 1 s while claimRetryCount is below
     * 2, then shows a generic error.
     */
    public void saveProfileCredentials(final Task<HashMap<String, Object>> task, final Boolean redirect, final Boolean forInvitation) {
        if (claimRetryCount < 2) {

            FirebaseUser user = auth.getCurrentUser();
            if (user != null) {
                user.getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                    @Override
                    public void onSuccess(GetTokenResult getTokenResult) {
                        // An "error" key in the function result means the server refused a free
                        // profile; the UI is reset and nothing is saved.
                        if (task.getResult().containsKey("error")) {
                            helper.clearNotTouchableFlag(getWindow());
                            if(progressDialog != null) progressDialog.dismiss();
                            helper.resetLoadingButton(purchaseButton, progressBar, 76, 218, 100);
                            helper.showErrorToast("No puedes crear más perfiles gratuitos", "You can't create free profiles anymore", "Você não pode mais criar perfis gratuitos", "Vous ne pouvez plus créer des profils gratuits", "Du kannst keine kostenlosen Profile mehr erstellen", "Вы больше не можете создавать бесплатные профили", getBaseContext());
                            analytics.logEvent("purchaseFreeCorruption2");

                        }else {
                            AppLog.debug(logTag, "claims: " + getTokenResult.getClaims());

                            // The result must contain eventNumber, adminPassword and
                            // guestPassword, or toString() throws inside this callback. All of
                            // them are saved before any navigation so the next screen can read
                            // them.
                            prefs.edit().putInt("userId", 2).apply();

                            prefs.edit().putString("eventNumber", task.getResult().get("eventNumber").toString()).apply();
                            helper.saveStringPreference("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                            helper.saveStringPreference("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                            helper.saveFloatPreference("paid", price, getBaseContext());

                            // redirect is true only from startProfileCreation, which opens the
                            // chosen gallery directly. Purchases go through listenForEventNumber,
                            // which opens the menu and finishes this screen.
                            if (redirect) {
                                helper.clearNotTouchableFlag(getWindow());
                                if(progressDialog != null) progressDialog.dismiss();

                                if(forInvitation) {
                                    prefs.edit().putString("eventOrInvitation", "invitation").apply();
                                    helper.openActivityByName("Invitations", "InvitationsGallery", PurchasePackages.this);
                                    analytics.logEvent("createInvitationCompleted");
                                }else{
                                    prefs.edit().putString("eventOrInvitation", "filter").apply();
                                    helper.openActivityByName("Snapchat", "SnapchatGallery", PurchasePackages.this);
                                    analytics.logEvent("createFilterCompleted");
                                }
                            } else {
                                listenForEventNumber();
                                analytics.logEvent("purchasePackageCompleted");
                            }


                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed token refresh ends the flow with the error dialog, without
                        // further retries.
                        showError(e);
                    }
                });
            } else {
                claimRetryCount++;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        saveProfileCredentials(task, redirect, forInvitation);
                    }
                }, 1000);
            }
        } else {
            showError(null);
        }

    }

    /**
     * Starts anonymous sign-in and only logs the outcome; callers rely on fixed delays, not on
     * this completion.
     */
    public void signInAnonymously(){
        auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = auth.getCurrentUser();
                    AppLog.info(logTag, "userid: " + user.getUid());
                } else {
                    AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                }
            }
        });
    }

    /**
     * Replaces the current anonymous user with a new one. It signs out, deletes the previously
     * captured user when there was one, then signs in anonymously again. Every path ends in
     * createProfile, whichever caller triggered it and whether or not the sign-in succeeded.
     */
    public void recreateAnonymousUser(){

        FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentFirebaseUser = mFirebaseAuth.getCurrentUser();
        auth.signOut();
        if (currentFirebaseUser != null) {
            currentFirebaseUser.delete()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // A failed delete is not treated as an error; sign-in still proceeds.
                            if (task.isSuccessful()) {
                                AppLog.info(logTag, "User account deleted.");
                            }

                            auth.signInAnonymously().addOnCompleteListener(PurchasePackages.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        FirebaseUser user = auth.getCurrentUser();
                                        AppLog.info(logTag, "userid: " + user.getUid());
                                    } else {
                                        AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                                    }

                                    createProfile();
                                }
                            });

                        }
                    });
        } else {
            auth.signInAnonymously().addOnCompleteListener(PurchasePackages.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        FirebaseUser user = auth.getCurrentUser();
                        AppLog.info(logTag, "userid: " + user.getUid());
                    } else {
                        AppLog.error(logTag, "signInAnonymously:failure", task.getException());
                    }
                    createProfile();
                }
            });
        }

    }

    /**
     * Order matters: views are bound first, then Firebase, prefs and billing are set up, and only
     * then are the listeners attached, since their callbacks touch those views and fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchasepackages);

        bindViews();

        db = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        auth = FirebaseAuth.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        prefs = getSharedPreferences("profile", MODE_PRIVATE);

        // Billing callbacks connect Play purchases to profile creation.
        billingHelper = new BillingProcessor(this, helper.getServiceKey(), helper.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {

                // The purchase is consumed before the profile is created, so the same product can
                // be bought again; profile creation runs only after consumption succeeds.
                billingHelper.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {

                    @Override
                    public void onPurchasesSuccess() {
                        createProfile();
                        analytics.logEvent("purchaseProfileCompleted");
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }

            @Override
            public void onBillingError(final int errorCode, final Throwable error) {
                AppLog.debug(logTag, "onBillingError: " + errorCode);
                helper.resetLoadingButton(purchaseButton, progressBar, 76, 218, 100);
                if(error != null) {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            helper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), "Erreur :" + error.getLocalizedMessage(), "Fehler:" + error.getLocalizedMessage(), "Ошибка:" + error.getLocalizedMessage(), getBaseContext());
                        }
                    });
                    analytics.logEvent("purchasePackageError");
                }else{
                    analytics.logEvent("purchasePackageCanceled");
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingInitialized() {
                AppLog.debug(logTag, "onBillingInitialized: ");
                // Looks up the details of "wedding.1.00" only to cache its localized price text as
                // priceLocale. The response list is read at index 0, so it must not be empty.
                billingHelper.getPurchaseListingDetailsAsync("wedding.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<com.anjlab.android.iab.v3.SkuDetails> products) {
                        com.anjlab.android.iab.v3.SkuDetails price = products.get(0);

                        if(price != null) {
                            prefs.edit().putString("priceLocale", price.priceText).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String s) {

                    }
                });
            }
        });

        String eventNumber = prefs.getString("eventNumber", "");

        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        // Screen title, chosen by helper.localize from the six language strings.
        navigationTitle.setText(helper.localize("CREAR", "CREATE", "CRIAR", "CRÉER", "ERSTELLEN", "СОЗДАТЬ", getBaseContext()));

        recyclerView = (RecyclerView) findViewById(R.id.listView);

        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);
        // The layout manager is given vertical orientation and attached to the list here, before
        // any adapter exists.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Cached values are used until the settings snapshot, and the next onCreate for the price
        // text, replace them.
        supportEmail = prefs.getString("supportEmail", "");
        priceLocale = prefs.getString("priceLocale", "");


        // The settings document drives the header texts, the support address and
        // purchaseAvailable. A listen error shows the empty state and hides the header; a missing
        // document changes nothing.
        registrations.add(db.collection("purchase").document("settings")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                        if (e != null || documentSnapshot == null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                            headerLayout.setVisibility(View.GONE);
                        }else{
                            if(documentSnapshot.exists()) {

                                headerLayout.setVisibility(View.VISIBLE);

                                invitationTitle.setText(helper.localize("Invitación digital", "Digital invitation", "Convite digital", "Invitation numérique", "Digitale Einladung", "Электронное приглашение", getBaseContext()));
                                invitationButton.setText(helper.localize("CREAR", "CREATE", "CRIAR", "CRÉER", "ERSTELLEN", "СОЗДАТЬ", getBaseContext()));
                                filterTitle.setText(helper.localize("Filtro de Snapchat", "Snapchat filter", "Filtro Snapchat", "Filtre Snapchat", "Snapchat-Filter", "Snapchat фильтр", getBaseContext()));
                                filterButton.setText(helper.localize("CREAR", "CREATE", "CRIAR", "CRÉER", "ERSTELLEN", "СОЗДАТЬ", getBaseContext()));
                                headerTitle.setText(helper.localize("Crear perfil de invitación", "Create invitation profile", "Criar perfil de convite", "Créer un profil d'invitation", "Einladungsprofil erstellen", "Создать пригласительный профиль", getBaseContext()));
                                faqButton.setText(helper.localize("Respuestas a las preguntas sobre la app", "Answers to questions about the app", "Dúvidas sobre o aplicativo", "Réponses aux questions sur l'application", "Antworten auf die Fragen über die App", "Ответы на вопросы о приложении", getBaseContext()));
                                faqButton.setVisibility(View.VISIBLE);

                                supportEmail = documentSnapshot.get("address").toString();
                                prefs.edit().putString("supportEmail", supportEmail).apply();

                                // "available" is parsed from its string form, so the Boolean true
                                // and the text "true" both enable purchases.
                                if (Boolean.parseBoolean(documentSnapshot.get("available").toString())) {
                                    purchaseAvailable = true;
                                } else {
                                    purchaseAvailable = false;
                                }
                            }
                        }
                    }
                }));

        // Keeps the price document whose "iso" matches priceLocale; if several match, the last one
        // in the snapshot wins.
        registrations.add(db.collection("purchase").document("settings").collection("prices")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                        priceMap = new HashMap<>();
                        if (e != null) {
                            AppLog.error(logTag, "Listen failed.", e);
                        }else{
                            for (QueryDocumentSnapshot documentSnapshot : documentSnapshots) {
                                if(documentSnapshot.get("iso") != null && documentSnapshot.get("iso").toString().equals(priceLocale)) {
                                    priceMap = documentSnapshot.getData();
                                }
                            }
                            pricesLoaded = 1;
                        }
                    }
                }));

        loadPurchaseList();

        // Packages sorted by their "number" field; this listener mirrors loadPurchaseList, so the
        // adapter is built only once purchaseList is also non-empty.
        registrations.add(db.collection("purchase").document("settings").collection("packages").orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                        packageList = new ArrayList<>();
                        if (e != null || documentSnapshots == null) {
                            AppLog.error(logTag, "Listen failed.", e);
                            helper.showEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                        }else {
                            for (int i = 0; i < documentSnapshots.size(); i++) {
                                packageList.add(documentSnapshots.getDocuments().get(i).getData());
                            }

                            if(packageList != null && packageList.size() > 0) {
                                if (purchaseList != null && purchaseList.size() > 0) {
                                    if (adapter == null) {
                                        adapter = new PurchasePackagesAdapter(PurchasePackages.this, packageList, purchaseList);
                                        try {
                                            recyclerView.setAdapter(adapter);
                                        }catch (Exception e2){
                                            AppLog.debug(logTag, "exception");
                                            e2.printStackTrace();
                                        }
                                    } else {
                                        adapter.setData(packageList, purchaseList);
                                    }

                                }
                            }

                            if(packageList != null && packageList.size() > 0){
                                helper.hideViews(emptyImage, emptyText, null);
                            }

                        }
                    }
                }));

        // Full-screen system UI mode for the window, applied after all listeners are attached.
        helper.setFullscreenSystemUi(getWindow());

        loadThemeColors();

        // The logger is created last, so any use of analytics depends on onCreate having
        // completed.
        analytics = AppEventsLogger.newLogger(PurchasePackages.this);
        analytics.logEvent("enteredPurchasePackages");

    }

    /**
     * Releases the billing connection and removes every snapshot listener, including retries added
     * by listenForEventNumber, before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if(billingHelper != null) {
            billingHelper.release();
        }

        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
