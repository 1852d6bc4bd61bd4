/*
 * Shows an administration screen whose rows come from the Firestore "administration" collection,
 * ordered by "number", and lets the user buy features through Google Play billing. onCreate binds
 * the views, sets up billing, registers a snapshot listener that rebuilds the list, and calls
 * loadPurchases, which asks the "getPurchases" cloud function for what the event already owns. A
 * purchase runs from startPurchase through the Play flow to onProductPurchased, which consumes the
 * item and calls addFeature; addFeature then reloads purchases. The fields purchaseId, price,
 * items and purchases carry state between these callbacks and the adapter.
 */
package com.mivedor.wedding.Administration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Administration extends AppCompatActivity {

    // Mark: Variables

    // Firebase
    String TAG = "Administration";
    FirebaseFirestore firestore;
    /**
     * Holds every Firestore listener started in onCreate so onDestroy can remove each one.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    SharedPreferences profilePreferences;
    BillingProcessor billing;
    /**
     * Ids of features the event has bought. onCreate fills it from the cached "purchasedIds" list,
     * and loadPurchases later replaces it with the server's answer; the adapter receives it with
     * each update.
     */
    List<String> purchases = new ArrayList<>();

    // Helpers
    WeddingViewHelper helper = new WeddingViewHelper();
    AdministrationAdapter adapter;
    /**
     * Per-language header titles taken from the document numbered 999, kept so setLanguage can
     * redraw the header without waiting for a new snapshot.
     */
    HashMap<String, String> titleMap = new HashMap<>();
    /**
     * Rows for the adapter, rebuilt from scratch on every snapshot; each entry is either a
     * {"header": group} marker or a document's raw data map.
     */
    List<Map<String, Object>> items;
    int appRatedState = 0;
    /**
     * Set by startPurchase and read once Play reports the purchase, because the billing callback
     * gets only the store product id, not this feature id or its price.
     */
    String purchaseId = "";
    float price = 0f;
    /**
     * Counts delayed retries while billing is not ready; startPurchase allows at most two of them
     * before showing an error.
     */
    int retryCount = 0;

    // Widgets
    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    LinearLayout headerLayout;
    TextView headerTitle;
    RecyclerView listView;
    ImageView emptyImageView;
    TextView emptyTextView;

    // Strings
    String eventNumber;
    /**
     * Kept as a field, so when showPurchaseError gets a null exception it reuses the last stored
     * message.
     */
    String errorMessage;
    String supportEmail;

    // Layout Manager
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);

    private FirebaseFunctions functions;

    // Mark: Add feature

    public void addFeature(String id, Float cost) {

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("purchaseId", id);
        parameters.put("price", cost);
        parameters.put("download", "nothing");
        parameters.put("eventNumber", eventNumber);

        // Sends the feature id, price and event number to the "addFeature" cloud function;
        // "download" is sent with a placeholder value here.
        functions
                .getHttpsCallable("addFeature")
                .call(parameters)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        // If the call failed, getResult throws here, and continueWith turns that
                        // into a failed task, so the completion listener below sees it as
                        // unsuccessful.
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.log(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.log(TAG, "getPasswords exc: " + details);
                            }

                            // Before showing the dialog, the failure is logged, and for a
                            // functions exception its details are logged too.
                            showPurchaseError(e);

                            // Rebinds the rows so the list shows the purchase state as it was,
                            // since no feature was added.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            AppLog.log(TAG, "response: " + String.valueOf(task.getResult()));

                            // reload purchases
                            loadPurchases();
                        }
                    }
                });
    }

    // Mark: Load purchases
    public void loadPurchases() {
        // Calls "getPurchases" with the event number as the only argument; the reply map holds
        // "download", "paid" and, when present, "coins", or an "error" key.
        functions
                .getHttpsCallable("getPurchases")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) {
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.log(TAG, "!task: " + task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.log(TAG, "getPurchases exc: " + details);
                            }
                        } else {
                            // Save purchases
                            if (!task.getResult().containsKey("error")) {
                                AppLog.log(TAG, "success: " + String.valueOf(task.getResult()));

                                // Turns the "download" value's text into a list by splitting on
                                // commas. Arrays.asList returns a fixed-size list, so the loop
                                // below can replace entries with set but nothing can be added.
                                purchases = Arrays.asList(task.getResult().get("download").toString().split(","));

                                // Clean up list
                                for (int i = 0; i < purchases.size(); i++) {
                                    String firstAsNewValue = purchases.get(i);
                                    firstAsNewValue = firstAsNewValue.replace(" ", "");
                                    firstAsNewValue = firstAsNewValue.replace("[", "");
                                    firstAsNewValue = firstAsNewValue.replace("]", "");
                                    firstAsNewValue = firstAsNewValue.replace("(", "");
                                    firstAsNewValue = firstAsNewValue.replace(")", "");
                                    purchases.set(i, firstAsNewValue);
                                }

                                AppLog.log(TAG, "functions list: " + purchases);

                                // Caches the cleaned ids, so the next onCreate can show owned
                                // features before this call returns.
                                helper.saveStringList("purchasedIds", purchases, getBaseContext());

                                // Save paid
                                if (task.getResult().get("paid").toString().equals("free")) {
                                    helper.saveFloatPreference("paid", 0.0f, getBaseContext());
                                } else {
                                    helper.saveFloatPreference("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                                }

                                // Save coins
                                int coins = 0;
                                // A missing "coins" key stores 0 rather than keeping an old value.
                                if (task.getResult().get("coins") != null) {
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                }
                                helper.saveIntPreference("coins", coins, getBaseContext());

                            } else {
                                AppLog.log(TAG, "error: " + String.valueOf(task.getResult()));
                            }

                            // Runs after both the error and the success reply, but with an error
                            // reply purchases still holds the cached list.
                            if (adapter != null) {
                                AppLog.log(TAG, "adapter update functions");
                                adapter.updateItems(items, purchases);
                            }
                        }
                    }
                });
    }

    // Mark: Billing

    public void startPurchase(String customId, Float paid) {
        // Save id
        purchaseId = customId;
        price = paid;

        // Start purchase
        if (billing.isInitialized()) {
            // The Play product id comes from the price, formatted with Locale.ENGLISH so the
            // decimal separator is always a dot: a paid value of 1.5 asks for "wedding.1.50".
            billing.purchase(Administration.this, "wedding." + String.format(Locale.ENGLISH, "%.2f", paid));
        } else {
            if (retryCount < 2) {
                retryCount++;
                // Retry
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startPurchase(customId, paid);
                    }
                }, 500);
            } else {
                // Refreshes the rows on giving up, so the list shows its normal state again.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Show error
                helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Nenhuma conexão com o Google Play", "Erreur de connexion avec Google Play", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play.", "Ошибка соединения с Google Play", getBaseContext());
            }
        }
    }

// Mark: Language
    public void setLanguage(String language) {

        // Set language
        getSharedPreferences("common", Context.MODE_PRIVATE)
                .edit()
                .putString("selectedLanguage", language)
                .putString("language", language)
                .apply();

        // Style header
        if (titleMap != null && titleMap.get("titleEs") != null) {
            String headerValue = helper.localize(titleMap.get("titleEs"), titleMap.get("titleEn"), titleMap.get("titlePt"), titleMap.get("titleFr"), titleMap.get("titleDe"), titleMap.get("titleRu"), getBaseContext());
            // Stored titles hold a literal backslash followed by n; this turns it into a real line
            // break.
            headerValue = headerValue.replace("\\n", "\n");
            headerTitle.setText(headerValue);
        }

        // Style navigation title
        navigationTitle.setText(helper.localize("Administración", "Administration", "Gerenciamento", "Administration", "Administration", "Администрирование", getBaseContext()).toUpperCase());

        // Set adapter
        if (adapter == null) {
            adapter = new AdministrationAdapter(this, items, purchases);
            try {
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            adapter.updateItems(items, purchases);
        }
    }

    // Mark: Bind views
    public void bindViews() {
        // Navigation bar
        navigationBar = (LinearLayout)findViewById(R.id.navigation);
        navigationTitle = (TextView)findViewById(R.id.navigationTitle);
        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Header
        headerLayout = (LinearLayout)findViewById(R.id.header);
        headerTitle = (TextView)findViewById(R.id.headerTitle);

        // Font
        helper.applyFont(navigationTitle, "demi", getBaseContext());
        helper.applyFont(headerTitle, "regular", getBaseContext());

        // Empty view
        emptyImageView = (ImageView)findViewById(R.id.emptyImageView);
        emptyTextView = (TextView)findViewById(R.id.emptyTextView);
    }

    // Mark: Show purchase error
    public void showPurchaseError(Exception e) {

        // App is active
        if (getWindow().getDecorView().isShown()) {

            if (e != null) {
                // If it is a functions exception, then try to parse it
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    // A functions exception is shown as its code followed by its details in
                    // parentheses; any other exception is shown as its message.
                    errorMessage = code + "(" + details + ")";
                } else {
                    errorMessage = String.valueOf(e.getMessage());
                }
            }

            // The event marker is appended every time, even when the message was kept from an
            // earlier call.
            errorMessage = errorMessage + helper.buildEventMarker(getBaseContext());

            // Show dialog
            helper.showPurchaseErrorDialog(this, helper.localize("Error al comprar la función (Android)", "Error while purchasing a feature (Android)", "Erro ao comprar função (Android)", "Erreur, fonction (Android)", "Fehler, Funktion (Android)", "Ошибка при покупке функции (Android)", getBaseContext()), errorMessage, supportEmail);
        }
    }

    // Mark: Update header visibility
    public void updateHeaderVisibility(String value) {
        // An empty localized title for the current language hides the whole header block.
        if (value.length() == 0) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setVisibility(View.VISIBLE);
        }
    }

    // Mark: Lifecyle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set view
        setContentView(R.layout.administration);
        // Views must be bound first, because the navigation bar is styled and the list is
        // configured from these fields further down.
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        profilePreferences = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // Billing
        billing = new BillingProcessor(this, helper.getServiceKey(), helper.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingInitialized() {

                AppLog.log(TAG, "onBillingInitialized: ");
                // Looks up the "wedding.1.00" product only to store its localized price text under
                // "priceLocale" in the profile preferences.
                billing.getPurchaseListingDetailsAsync("wedding.1.00", new BillingProcessor.ISkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(List<SkuDetails> products) {
                        SkuDetails sku = products.get(0);
                        if (sku != null) {
                            profilePreferences.edit().putString("priceLocale", sku.priceText).apply();
                        }
                    }

                    @Override
                    public void onSkuDetailsError(String error) {
                    }
                });
            }

            @Override
            public void onProductPurchased(String purchaseId, PurchaseInfo details) {

                // Process purchase, then add the feature
                billing.consumePurchaseAsync(purchaseId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        // Uses Administration.this.purchaseId because the callback's own
                        // purchaseId parameter, the store product id, hides the field that holds
                        // the feature id.
                        addFeature(Administration.this.purchaseId, price);
                    }

                    @Override
                    public void onPurchasesError() {
                    }
                });
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                AppLog.log(TAG, "onBillingError: "+errorCode);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (error != null) {
                    helper.showErrorToast("Error:"+error.getLocalizedMessage(), "Error:"+error.getLocalizedMessage(), "Erro:"+error.getLocalizedMessage(), "Erreur :"+error.getLocalizedMessage(), "Fehler:"+error.getLocalizedMessage(), "Ошибка:"+error.getLocalizedMessage(), getBaseContext());
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
            }
        });

        // Set list values
        eventNumber = profilePreferences.getString("eventNumber", "");
        supportEmail = helper.getStringPreference("supportEmail", getBaseContext());

        // Style navigation bar
        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("Administración", "Administration", "Gerenciamento", "Administration", "Administration", "Администрирование", getBaseContext()).toUpperCase());

        // Set items
        listView = (RecyclerView) findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);
        listView.setFocusable(false);

        // Set item values
        appRatedState = helper.getIntPreference("appRated", getBaseContext());
        // Starts with the cached purchase ids, so rows built from the first snapshot can show
        // ownership before loadPurchases answers.
        purchases = helper.getStringList("purchasedIds", getBaseContext());

        // Load data
        registrations.add(firestore.collection("administration")
                .orderBy("number")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot values, FirebaseFirestoreException e) {
                        items = new ArrayList<>();

                        // On a failed listen, items stays an empty new list, but the adapter is
                        // not updated; only the empty state is shown.
                        if (e != null || values == null) {
                            AppLog.logError(TAG, "Listen failed.", e);

                            // Show empty view
                            helper.showEmptyState(emptyImageView, emptyTextView, null, "Administration", 1, "", getBaseContext());
                            return;

                        } else {

                            // Build list items
                            for (int i = 0; i < values.size(); i++) {
                                DocumentSnapshot documentSnapshot = values.getDocuments().get(i);

                                // Header
                                if (Integer.parseInt(documentSnapshot.get("number").toString()) == 999) {
                                    // Style header
                                    String headerValue = helper.localize(documentSnapshot.get("titleEs").toString(), documentSnapshot.get("titleEn").toString(), documentSnapshot.get("titlePt").toString(), documentSnapshot.get("titleFr").toString(), documentSnapshot.get("titleDe").toString(), documentSnapshot.get("titleRu").toString(), getBaseContext());
                                    headerValue = headerValue.replace("\\n", "\n");
                                    headerTitle.setText(headerValue);
                                    titleMap = new HashMap<>();
                                    titleMap.put("titleEs", documentSnapshot.get("titleEs").toString());
                                    titleMap.put("titleEn", documentSnapshot.get("titleEn").toString());
                                    titleMap.put("titlePt", documentSnapshot.get("titlePt").toString());
                                    titleMap.put("titleFr", documentSnapshot.get("titleFr").toString());
                                    titleMap.put("titleDe", documentSnapshot.get("titleDe").toString());
                                    titleMap.put("titleRu", documentSnapshot.get("titleRu").toString());

                                    // Save support email
                                    helper.saveStringPreference("supportEmail", documentSnapshot.get("address").toString(), getBaseContext());

                                    // Show/hide header
                                    updateHeaderVisibility(helper.localize(documentSnapshot.get("titleEs").toString(), documentSnapshot.get("titleEn").toString(), documentSnapshot.get("titlePt").toString(), documentSnapshot.get("titleFr").toString(), documentSnapshot.get("titleDe").toString(), documentSnapshot.get("titleRu").toString(), getBaseContext()));

                                    continue;
                                }

                                // iOS hidden
                                if (documentSnapshot.get("onlyIos") != null && documentSnapshot.get("onlyIos") != null && Boolean.parseBoolean(documentSnapshot.get("onlyIos").toString()) == true) {
                                    continue;
                                }

                                // Section: first item or section has changed
                                Boolean firstElem = i == 0;
                                // A section header is added for index 0 when it has a group, and
                                // afterwards whenever a document's group differs from the previous
                                // document's. Later headers need items to hold more than one entry
                                // already: after index 0 adds a header and a row, the size is 2,
                                // so the next change of group adds a header.
                                if (firstElem || (items != null && items.size() > 1 && documentSnapshot.get("group") != null && !documentSnapshot.get("group").toString().equals(values.getDocuments().get(i - 1).get("group").toString()))) {

                                    // Add header
                                    HashMap<String, Object> header = new HashMap<>();

                                    if (i == 0) {
                                        if (documentSnapshot.get("group") != null) {
                                            header.put("header", documentSnapshot.get("group").toString());
                                            items.add(header);
                                        }

                                    } else {
                                        header.put("header", documentSnapshot.get("group").toString());
                                        items.add(header);
                                    }
                                }

                                // Add row
                                items.add(documentSnapshot.getData());

                                // The row whose storyboard is "Rewards" also sets the check-in
                                // price, ad price and daily limit, which are stored as integers.
                                if (documentSnapshot.getData().get("storyboard") != null && documentSnapshot.getData().get("storyboard").toString().equals("Rewards")) {
                                    helper.saveIntPreference("checkInPrice", Integer.parseInt(documentSnapshot.getData().get("checkInPrice").toString()), getBaseContext());
                                    helper.saveIntPreference("adPrice", Integer.parseInt(documentSnapshot.getData().get("adPrice").toString()), getBaseContext());
                                    helper.saveIntPreference("dailyLimit", Integer.parseInt(documentSnapshot.getData().get("dailyLimit").toString()), getBaseContext());
                                }
                            }

                            // The same create-or-update step as in setLanguage, whichever of the
                            // two runs first.
                            if (adapter == null) {
                                adapter = new AdministrationAdapter(Administration.this, items, purchases);
                                try {
                                    listView.setAdapter(adapter);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            } else {
                                adapter.updateItems(items, purchases);
                            }

                            // Hide or show empty view
                            if (items != null && items.size() > 0) {
                                helper.hideViews(emptyImageView, emptyTextView, null);

                            } else {
                                helper.showEmptyState(emptyImageView, emptyTextView, null, "Administration", 0, "", getBaseContext());
                            }
                        }
                    }
                }));

        // Fetch data
        loadPurchases();

        // Style UI
        helper.setFullscreenSystemUi(getWindow());
    }

    @Override
    public void onDestroy() {

        // Billing
        if (billing != null) {
            // Releases the billing connection, then removes the Firestore listeners so no snapshot
            // touches views after the activity is gone.
            billing.release();
        }

        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }
}
