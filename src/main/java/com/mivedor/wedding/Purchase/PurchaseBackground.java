/*
 * Lists profile backgrounds for purchase in three tabs and sells them either through Play billing
 * or with the user's coins. A live Firestore listener supplies the background documents. Each
 * snapshot is split into monochrome, multicolor and owned lists, using the purchase ids cached by
 * loadPurchases. Both payment paths end in addPurchase, which records the sale with the addFeature
 * callable and then reloads purchases and the coin balance. The purchaseId, price and coinsPrice
 * fields carry the chosen item across the asynchronous billing and function callbacks. The
 * Firestore registrations and the billing processor are released in onDestroy.
 */
package com.mivedor.wedding.Purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseBackground extends AppCompatActivity {

    String tag = "PurchaseBackground";
    PurchaseBackgroundAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Created at field initialisation with the activity as its context, and attached to the list
     * in onCreate.
     */
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    SharedPreferences preferences;
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;
    /**
     * The settings, prices and backgrounds listeners are each added here, so that onDestroy can
     * remove every one of them.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    private FirebaseFunctions functions;
    FirebaseStorage storage;
    StorageReference storageReference;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView balanceTitle;
    TextView balance;
    ProgressBar balanceProgress;
    TextView rateTitle;
    Button earnCoinsButton;
    TabLayout tabs;

    String eventNumber;
    /**
     * Balance in hundredths of a price unit. confirmPurchase divides it by 100 before comparing,
     * so 250 coins covers a price of 2.50 but not 2.99.
     */
    int coins;

    String priceLocale;
    /**
     * Data of the price document whose iso equals priceLocale. The keys are amounts as text, plus
     * a currency entry. Each prices snapshot starts it again as an empty map.
     */
    Map<String, Object> prices;
    String supportEmail;
    /**
     * Kept between showError calls. A call with a null exception reuses the previous text.
     */
    String errorMessage;

    /**
     * All three lists are rebuilt together on each backgrounds snapshot. They are null until the
     * first snapshot arrives, and refreshList chooses one of them by the selected tab.
     */
    List<Map<String, Object>> purchasedList;
    List<Map<String, Object>> monochromeList;
    List<Map<String, Object>> multicolorList;
    /**
     * Set by confirmPurchase and read in the billing callback. The billing library reports only
     * the product id, which is shared by every background at the same price.
     */
    String purchaseId = "";
    /**
     * After startPurchase or purchaseWithCoins runs, one of these two holds the rounded amount and
     * the other is zero. addPurchase sends both, and its analytics event depends on whether
     * coinsPrice is positive.
     */
    float price = 0.0F;
    float coinsPrice = 0.0F;
    /**
     * Counts the retries startPurchase makes while billing is not ready. Nothing in this class
     * resets it, so the count builds up over the activity's lifetime.
     */
    int retryCount = 0;
    /**
     * Replaced in onCreate by the screen width in dp times 1.45. For example, a 1080 px wide
     * screen at density 3 gives 360 × 1.45 = 522.
     */
    float cardWidth = 400.0F;

    /**
     * Cleaned purchase ids, cached in preferences. listenBackgrounds checks each document's
     * purchaseId against this list.
     */
    List<String> purchasedIds;
    ImageView emptyImage;
    TextView emptyText;
    BillingProcessor billingManager;
    AppEventsLogger logger;
    AppEventsLogger analytics;

    final ArrayList<Target> pendingTargets = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchasebackground);
        // Must run before anything else touches the view fields. The listeners and dialogs below
        // write to them.
        initViews();

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();


        // The "profile" preferences supply eventNumber and priceLocale further down.
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);

        // The handler below is called by the billing library when a purchase flow ends. The
        // service key and numeric id come from the helper.
        billingManager = new BillingProcessor(this, helper.getServiceKey(), helper.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                // The purchase is consumed first, so the same price product can be bought again
                // for a different background. Only after consumption succeeds is the server told
                // through addPurchase, using the purchaseId saved by confirmPurchase.
                billingManager.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        addPurchase(purchaseId);
                        logger.logEvent("purchaseBackgroundCompleted");
                    }

                    @Override
                    public void onPurchasesError() {

                    }

                });

            }

            @Override
            public void onBillingError(int response, Throwable error) {
                AppLog.log(tag, "purchase error: ");
                // The list is redrawn whenever a purchase attempt ends. The same adapter refresh
                // appears on the other failure paths in this class.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A toast is shown only when the library passes an error object. The failure event
                // is logged in both cases.
                if (error != null) {
                    AppLog.log(tag, "purchase error: " + error.getMessage());
                    helper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), "Erreur :" + error.getLocalizedMessage(), "Fehler:" + error.getLocalizedMessage(), "Ошибка:" + error.getLocalizedMessage(), getBaseContext());


                }
                logger.logEvent("purchaseBackgroundFailed");
            }

            @Override
            public void onBillingInitialized() {
                AppLog.log(tag, "onBillingInitialized: ");
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }


        });


        // Identifies the user's event in every cloud function call made here. It is an empty
        // string when the preference has never been saved.
        eventNumber = preferences.getString("eventNumber", "");
        // The cached balance is shown until loadPurchases, started from onResume, returns the
        // server value.
        coins = helper.getIntPreference("coins", getBaseContext());

        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("FONDO", "BACKGROUND", "FUNDO", "FOND", "HINTERGRUNDBILD", "КУПИТЬ ФОНЫ", getBaseContext()));


        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);

        recyclerView.setLayoutManager(layoutManager);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Values cached from earlier runs let the lists and the error dialog work before the
        // network answers. The listener below and loadPurchases replace them.
        purchasedIds = helper.getStringList("purchasedIds", getBaseContext());
        supportEmail = helper.getStringPreference("supportEmail", getBaseContext());
        priceLocale = preferences.getString("priceLocale", "");


        // The settings document's address field becomes the support email used by the purchase
        // error dialog. It is also saved for the next launch.
        registrations.add(firestore.collection("purchase").document("settings").addSnapshotListener(new EventListener<com.google.firebase.firestore.DocumentSnapshot>() {
            @Override
            public void onEvent(com.google.firebase.firestore.DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                if ((e == null) && (documentSnapshot != null)) {
                    if ((documentSnapshot.exists()) && (documentSnapshot.get("address") != null)) {
                        supportEmail = documentSnapshot.get("address").toString();
                        helper.saveStringPreference("supportEmail", supportEmail, getBaseContext());
                    }
                    // A missing document or a missing address field leaves the cached email
                    // unchanged. Only listener errors reach the log call below.
                    return;
                }
                AppLog.error(tag, "Listen failed.", e);
            }
        }));


        // Each snapshot rebuilds prices from scratch. If several documents share the same iso, the
        // last one in the snapshot wins. If none match, the map stays empty and updateBalance
        // falls back to the plain dollar text.
        registrations.add(firestore.collection("purchase").document("settings").collection("prices").addSnapshotListener(new EventListener<com.google.firebase.firestore.QuerySnapshot>() {

            @Override
            public void onEvent(com.google.firebase.firestore.QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    // On a listener error, prices stays empty and the balance line is not redrawn.
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 1, "", getBaseContext());

                    return;
                }
                for (QueryDocumentSnapshot document : documentSnapshots) {
                    if ((document.get("iso") != null) && (document.get("iso").toString().equals(priceLocale))) {
                        prices = document.getData();

                    }
                }

                updateBalance();
            }
        }));

        listenBackgrounds();


        helper.setFullscreenSystemUi(this.getWindow());

        // The order of the tabs must match the index checks in refreshList: 0 is monochrome, 1 is
        // multicolor and 2 is purchased.
        TabLayout.Tab tab = tabs.newTab();
        tab.setText(helper.localize("Monocromo", "Monochrome", "Monocromático", "Unicolores", "Einfarbige", "Одноцветные", getBaseContext()));
        tabs.addTab(tab);

        tab = tabs.newTab();
        tab.setText(helper.localize("Multicolor", "Multicolor", "Multicolorido", "Multicolores", "Mehrfarbige", "Разноцветные", getBaseContext()));
        tabs.addTab(tab);

        tab = tabs.newTab();
        tab.setText(helper.localize("Comprados", "Purchased", "Comprados", "Achetés", "Gekaufte", "Купленные", getBaseContext()));
        tabs.addTab(tab);

        // Only a change of selection refreshes the list. Reselecting the current tab does nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        helper.applyDemiFontToTabs(tabs, getBaseContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        cardWidth = ((metrics.widthPixels / metrics.density) * 1.45F);

        // The same logger object is also kept in analytics. The events logged across this class
        // mark each step of the purchase funnel.
        logger = AppEventsLogger.newLogger(this);
        analytics = logger;
        logger.logEvent("enteredPurchaseBackground");


    }


    /**
     * Sends the purchase to the addFeature callable, along with the price and coinsPrice fields as
     * last set. Call it only after startPurchase or purchaseWithCoins has prepared those fields
     * for this purchaseId.
     */
    public void addPurchase(String purchaseId) {

        Map<String, Object> dataThis = new HashMap<>();
        dataThis.put("purchaseId", purchaseId);
        dataThis.put("price", price);
        dataThis.put("coinsPrice", coinsPrice);
        dataThis.put("download", "nothing");
        dataThis.put("eventNumber", eventNumber);
        // The continuation casts the callable's data to a map. If the call itself failed,
        // getResult throws inside the continuation, so the failure reaches the !isSuccessful
        // branch below.
        Task<HashMap<String, Object>> responseTask = functions.getHttpsCallable("addFeature")
                .call(dataThis)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {

                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                });
        responseTask.addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {

                if (!task.isSuccessful()) {

                    AppLog.log(tag, "!task: " + task.getException());
                    Exception e = task.getException();
                    // For cloud function errors the details are logged before the dialog is shown.
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).getCode();
                        Object details = ((FirebaseFunctionsException) e).getDetails();
                        AppLog.log(tag, "getPasswords exc: " + details);


                    }
                    // Shows the purchase error dialog, which includes the support email.
                    showError(e);

                } else {
                    // A result carrying an error key is only logged. No dialog appears, but the
                    // list is still redrawn below.
                    if (!task.getResult().containsKey("error")) {

                        // Refreshes purchasedIds, paid and coins from the server. The tab lists
                        // are split by purchasedIds only inside the backgrounds listener, so they
                        // pick up new ids on its next snapshot.
                        loadPurchases();
                        if (coinsPrice > 0) {
                            logger.logEvent("purchaseBackgroundWithCoinsCompleted");

                        } else {
                            logger.logEvent("purchaseBackgroundCompleted");

                        }
                    } else {
                        AppLog.log(tag, "error: " + String.valueOf(task.getResult()));
                    }
                }



                // Runs on every outcome, so rows reflect the end of the attempt.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        });


    }

    /**
     * Calls getPurchases with the bare eventNumber rather than a map. On success it caches the
     * owned ids, the paid amount and the coins, then redraws the balance. It runs from onResume
     * and after each recorded purchase.
     */
    public void loadPurchases() {

        Task<HashMap<String, Object>> responseTask = functions.getHttpsCallable("getPurchases")
                .call(eventNumber)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {


                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                });
        responseTask.addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {


                if (!task.isSuccessful()) {

                    AppLog.log(tag, "!task: " + task.getException());
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).getCode();
                        Object details = ((FirebaseFunctionsException) e).getDetails();
                        AppLog.log(tag, "getPurchases exc: " + details);


                    }
                    // A failed call returns early and skips the adapter refresh at the end.
                    return;

                } else {
                    if (!task.getResult().containsKey("error")) {
                        AppLog.log(tag, "success: " + String.valueOf(task.getResult()));

                        // Strips spaces, brackets and parentheses from each comma-separated part.
                        // For example, "[idA, idB]" splits into "[idA" and " idB]", which become
                        // "idA" and "idB". The fixed-size list from Arrays.asList still allows
                        // set.
                        purchasedIds = Arrays.asList(task.getResult().get("download").toString().split(","));
                        for (int i = 0; i < purchasedIds.size(); i++) {
                            String s = purchasedIds.get(i).replace(" ", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "");
                            purchasedIds.set(i, s);
                        }
                        helper.saveStringList("purchasedIds", purchasedIds, getBaseContext());
                        // The paid value must be either "free", which is saved as 0, or numeric
                        // text. Any other value makes parseFloat throw inside this callback.
                        if (task.getResult().get("paid").toString().equals("free")) {
                            helper.saveFloatPreference("paid", 0.0F, getBaseContext());

                        } else {

                            helper.saveFloatPreference("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                        }

                        // When the result has no coins, the current balance is kept, and it is
                        // saved again either way.
                        if (task.getResult().get("coins") != null) {
                            coins = Integer.parseInt(task.getResult().get("coins").toString());
                        }
                        helper.saveIntPreference("coins", coins, getBaseContext());
                        updateBalance();
                    } else {
                        AppLog.log(tag, "error: " + String.valueOf(task.getResult()));
                    }
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }


            }
        });


    }


    /**
     * Opens a live listener on the background documents, ordered by their number field. Each
     * change sorts every document into one of the three tab lists.
     */
    public void listenBackgrounds() {
        registrations.add(firestore.collection("purchase").document("settings").collection("backgrounds").orderBy("number").addSnapshotListener(new EventListener<com.google.firebase.firestore.QuerySnapshot>() {

            @Override
            public void onEvent(com.google.firebase.firestore.QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                // The lists are replaced before the error check. After a listener error, every tab
                // is therefore empty.
                monochromeList = new ArrayList<>();
                multicolorList = new ArrayList<>();
                purchasedList = new ArrayList<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 1, "", getBaseContext());

                    return;
                }
                for (QueryDocumentSnapshot document : documentSnapshots) {

                    // Documents with no number, or with the number 9999, appear in no tab. The
                    // number must print as a whole number, or parseInt throws.
                    if ((document.get("number") == null) || (Integer.parseInt(document.get("number").toString()) == 9999)) {
                        continue;
                    }


                    // A document goes to the purchased tab, and never to the others, if its
                    // purchaseId is in purchasedIds as they stand at this snapshot, or if it
                    // equals "idBackgroundFree".
                    if ((document.get("purchaseId") != null) && (purchasedIds.contains(document.get("purchaseId").toString()) ||
                            document.get("purchaseId").toString().equals("idBackgroundFree")

                    )
                    ) {

                        purchasedList.add(document.getData());
                        continue;
                    }

                    // Any type other than monochrome, including a missing type, is placed in the
                    // multicolor tab.
                    if ((document.get("type") != null) && (document.get("type").toString().equals("monochrome"))) {
                        monochromeList.add(document.getData());
                    } else {
                        multicolorList.add(document.getData());
                    }


                }
                // refreshList sets the empty view for the current tab. The check below then
                // overrides it using all three lists, so a non-empty list in another tab hides the
                // empty view.
                refreshList();
                if ((monochromeList.size() == 0) && (multicolorList.size() == 0) && (purchasedList.size() == 0)) {
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 0, "", getBaseContext());
                } else {
                    helper.hideViews(emptyImage, emptyText, null);
                }


            }
        }));

    }


    /**
     * Stores the chosen id, then offers coins when they cover the price. For example, 300 coins
     * give 3.0, which is at least 2.99, so the choice dialog appears. Otherwise it goes straight
     * to billing. The price argument must not be null because it is unboxed for the comparison.
     */
    public void confirmPurchase(String purchaseId, Float price) {

        this.purchaseId = purchaseId;


        if ((coins / 100.0F) >= price) {

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(helper.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()));
            builder
                    .setMessage(
                            helper.localize("Tienes suficientes monedas para pagar esta compra. ¿Quieres usar las monedas o pagar con dinero real?",
                                    "You have enough coins to pay this purchase. Do you want to pay using coins or to purchase?",
                                    "Você tem moedas suficientes para pagar essa compra. Quer pagar com essas moedas ou comprar?",
                                    "Vous avez assez de jetons pour payer pour l'achat. Vous voulez payer par jetons ou acheter ?",
                                    "Du hast genug Coins, um damit den Kauf zu bezahlen. Möchtest du mit Coins bezahlen oder kaufen?",
                                    "У вас достаточно монет, чтобы оплатить ими эту покупку. Хотите оплатить монетами или купить?",
                                    getBaseContext())
                    );
            // The dialog has only the coins and purchase buttons and cannot be cancelled, so it
            // closes only through one of the two payment paths.
            builder.setCancelable(false);

            builder.setNeutralButton(helper.localize("Pagar con monedas", "Pay using coins", "Pague com moedas", "Payer par jetons", "Mit Coins bezahlen", "Оплатить монетами", getBaseContext()), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithCoins(purchaseId, price);

                }
            });

            builder.setPositiveButton(helper.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPurchase(purchaseId, price);

                }
            });


            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        } else {
            startPurchase(purchaseId, price);

        }

    }


    /**
     * Starts a Play billing purchase for the product named after the price. If billing is not yet
     * initialised, it retries through confirmPurchase. In that case the coins check runs again and
     * may show the choice dialog once more.
     */
    public void startPurchase(String purchaseId, Float price) {
        // The rounded value is what addPurchase later sends. For example, 2.99 is stored as 3,
        // while the product id uses the unrounded "wedding.2.99". Locale.ENGLISH keeps the decimal
        // point a dot.
        this.price = Math.round(price);
        coinsPrice = 0;
        // When the helper's isEnabled check fails, no purchase starts. A corruption event is
        // logged and an error toast is shown instead.
        if (helper.isEnabled(getBaseContext())) {
            if (billingManager.isInitialized()) {
                billingManager.purchase(this, "wedding." + String.format(Locale.ENGLISH, "%.2f", price));

            } else {
                // Waits 500 ms before each of at most two retries counted by retryCount. After
                // that, the list is redrawn and a connection error toast is shown.
                if (retryCount < 2) {
                    retryCount++;
                    // billing not ready yet: retry shortly
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            confirmPurchase(purchaseId, price);

                        }
                    }, 500);

                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", "Erreur de connexion avec Google Play", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play", "Ошибка, нет соединения с Google Play", getBaseContext());


                }

            }
            // This start event is logged even when only a retry was scheduled or the error toast
            // was shown.
            logger.logEvent("purchaseBackgroundStart");
        } else {
            logger.logEvent("purchaseBackgroundCorruption");
            helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", "Erreur de connexion avec Google Play, code :400", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play, Code:400", "Ошибка, нет соединения с Google Play, код:400", getBaseContext());

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }


    }

    /**
     * coinsCost is in price units, and the redeemCoins call is sent coinsCost × 100 coins. For
     * example, 3.0 sends 300.0, and coinsPrice becomes 3. The spinner shown here stays until
     * updateBalance runs at the end.
     */
    public void purchaseWithCoins(String purchaseId, Float coinsCost) {
        price = 0;
        coinsPrice = Math.round(coinsCost);
        balance.setVisibility(View.INVISIBLE);
        rateTitle.setVisibility(View.INVISIBLE);
        balanceProgress.setVisibility(View.VISIBLE);


        logger.logEvent("purchaseBackgroundWithCoinsStart");
        Map<String, Object> data = new HashMap<>();
        data.put("eventNumber", eventNumber);
        data.put("coins", coinsCost * 100.0F);

        Task<HashMap<String, Object>> responseTask = functions.getHttpsCallable("redeemCoins")
                .call(data)
                .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {


                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                });
        responseTask.addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
            @Override
            public void onComplete(Task<HashMap<String, Object>> task) {
                if (!task.isSuccessful()) {

                    AppLog.log(tag, "!task: " + task.getException());
                    Exception e = task.getException();
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).getCode();
                        Object details = ((FirebaseFunctionsException) e).getDetails();
                        AppLog.log(tag, "getPasswords exc: " + details);


                    }
                    helper.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    if (!task.getResult().containsKey("error")) {
                        AppLog.log(tag, "success: " + String.valueOf(task.getResult()));

                        // The balance returned by the server replaces the local one and is saved.
                        if (task.getResult().get("coins") != null) {
                            coins = Integer.parseInt(task.getResult().get("coins").toString());
                        }
                        helper.saveIntPreference("coins", coins, getBaseContext());


                        // The checkedIn value is cached only when the function returns it.
                        if (task.getResult().get("checkedIn") != null) {
                            helper.saveStringPreference("checkedIn", task.getResult().get("checkedIn").toString(), getBaseContext());
                        }

                        logger.logEvent("purchaseSectionWithCoinsCompleted");

                        // The background is recorded only after the coins are redeemed, with price
                        // 0 and coinsPrice as set above.
                        addPurchase(purchaseId);

                    } else {
                        // On "not enough", the balance is synced to the server's value. The
                        // balance line and the next confirmPurchase then use the real figure.
                        if ((task.getResult().get("error") != null) && (task.getResult().get("error").toString().equals("not enough"))) {
                            helper.showErrorToast("No hay suficientes monedas para pagar la compra", "Not enough coins to pay the purchase", "Não há moedas suficientes para pagar a sua compra", "Pas assez de jetons pour payer pour l'achat", "Nicht genug Coins, um den Kauf anzuschließen", "Недостаточно монет для оплаты покупки", getBaseContext());
                            if (task.getResult().get("coins") != null) {
                                coins = Integer.parseInt(task.getResult().get("coins").toString());
                                helper.saveIntPreference("coins", coins, getBaseContext());
                            }
                        } else {
                            helper.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());

                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        AppLog.log(tag, "error: " + String.valueOf(task.getResult()));
                    }
                }
                // Runs on every outcome and hides the spinner shown at the start.
                updateBalance();


            }
        });


    }

    /**
     * Shows the list for the selected tab in the recycler view and toggles the empty state view to
     * match.
     */
    public void refreshList() {
        List<Map<String, Object>> list = null;

        // Position 0 is monochrome and 1 is multicolor. Any other position, including no
        // selection, shows the purchased list.
        if (tabs.getSelectedTabPosition() == 0) {
            list = monochromeList;
        } else if (tabs.getSelectedTabPosition() == 1) {
            list = multicolorList;
        } else {
            list = purchasedList;
        }


        // The adapter is created only once, with the activity and the first list. Later calls pass
        // the new list to setItems instead.
        if (adapter == null) {
            AppLog.log(tag, "null");

            adapter = new PurchaseBackgroundAdapter(this, list);
            try {
                recyclerView.setAdapter(adapter);


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            AppLog.log(tag, "not null update");

            adapter.setItems(list);

        }
        // A null list, as before the first backgrounds snapshot, counts as empty.
        if ((list != null) && (list.size() > 0)) {
            helper.hideViews(emptyImage, emptyText, null);
        } else {
            helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 0, "", getBaseContext());
        }

    }

    /**
     * Writes the coin balance and an approximate money value below it. The local price table is
     * used when one matches, otherwise plain dollars.
     */
    public void updateBalance() {
        // Restores the views that purchaseWithCoins swapped for the spinner.
        balanceProgress.setVisibility(View.INVISIBLE);
        balance.setVisibility(View.VISIBLE);
        rateTitle.setVisibility(View.VISIBLE);
        balance.setText(coins + " " + helper.localize("monedas", "coins", "moedas", "jetons", "Coins", "монеты", getBaseContext()));
        // Worked example: 250 coins gives cost 2 and testPrice 1.99, so the default text is "2$".
        // With a price table, the key "2" is tried first, then "1.99" formatted in the default
        // locale.
        int cost = (int) (coins / 100.0F);
        float testPrice = cost - 0.01f;
        String priceText = "" + cost + "$";


        if ((priceLocale != null) && (priceLocale.length() > 0)) {
            if ((prices != null) && (prices.size() > 0)) {
                if ((prices.get(String.valueOf(cost)) != null)) {
                    // A matched entry also needs a currency key in the same map, or toString
                    // throws.
                    priceText = prices.get(String.valueOf(cost)).toString() + prices.get("currency").toString();
                } else if ((prices.get(String.format("%.2f", testPrice)) != null)) {

                    priceText = prices.get(String.format("%.2f", testPrice)).toString() + prices.get("currency").toString();
                }
            }
        }
        rateTitle.setText(helper.localize("aproximadamente", "about", "aproximadamente", "environ", "ungefähr", "примерно", getBaseContext()) + " " + priceText);
    }

    /**
     * Binds the views, wires the back and earn-coins buttons, and sets fonts and localized text.
     * onCreate calls it before anything else uses these fields.
     */
    public void initViews() {

        navigationBar = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        headerTitle = findViewById(R.id.headerTitle);

        balanceTitle = findViewById(R.id.balanceTitle);
        balance = findViewById(R.id.balance);
        balanceProgress = findViewById(R.id.balancePB);
        rateTitle = findViewById(R.id.rateTitle);
        earnCoinsButton = findViewById(R.id.earnCoinsButton);

        earnCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rewards screen. When the user returns, onResume reloads the coin
                // balance.
                helper.openActivityByName("Rewards", "Rewards", PurchaseBackground.this);
            }
        });

        tabs = findViewById(R.id.tabs);

        emptyImage = findViewById(R.id.emptyImageView);
        emptyText = findViewById(R.id.emptyTextView);

        helper.styleTabLayout(tabs);
        helper.applyFont(headerTitle, "regular", getBaseContext());
        helper.applyFont(balanceTitle, "regular", getBaseContext());
        helper.applyFont(balance, "demi", getBaseContext());
        helper.applyFont(rateTitle, "regular", getBaseContext());
        helper.applyFont(earnCoinsButton, "bold", getBaseContext());

        // Tints the balance spinner's indeterminate drawable green.
        balanceProgress.getIndeterminateDrawable().setColorFilter(Color
                .argb(255, 76, 218, 100), PorterDuff.Mode.MULTIPLY);

        headerTitle.setText(helper.localize(
                "Aquí puedes comprar un fondo para tu perfil. Si tienes suficientes monedas, puedes pagar tu compra con ellas. Haz clic en \"Comprar\" y elige la opción de pago.",
                "Here you can purchase a background for your profile. If you have enough coins, you can pay your purchase using them. Just click Purchase and decide on one of the payment options.",
                "Aqui você pode comprar o fundo para seu perfil. Se você tiver moedas suficientes, poderá utilizá-las para pagar sua compra. Basta clicar em Comprar e escolher uma das opções de pagamento.",
                "Ici vous pouvez acheter le fond pour votre profil. Si vous avez assez de jetons, vous pouvez les utiliser pour payer pour l'achat. Appuyez sur le bouton Acheter et choisissez le moyen de paiement convenable.",
                "Hier kannst du ein Hintergrundbild für dein Profil kaufen. Wenn du genug Coins hast, dann kannst du damit den Kauf bezahlen. Tippe einfach auf Kaufen und wähle eine der Zahlungsoptionen.",
                "Здесь вы можете купить фон для своего профиля. Если у вас достаточно монет, то вы можете оплатить ими покупку. Просто нажмите Купить и выберите один из вариантов оплаты.", getBaseContext()));


        balanceTitle.setText(helper.localize("Tu saldo", "Your balance", "Seu saldo", "Votre solde", "Dein Guthaben", "Ваш баланс", getBaseContext()));

        earnCoinsButton.setText(helper.localize("Ganar monedas", "Earn coins", "Ganhar moedas", "Gagner des jetons", "Coins verdienen", "Заработать монеты", getBaseContext()));


    }

    /**
     * Shows the purchase error dialog with a code and details text, an event marker and the
     * support email.
     */
    public void showError(Exception e) {
        // The dialog is shown only while this window is visible, so a late callback after leaving
        // the screen opens nothing.
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException.Code code = ((FirebaseFunctionsException) e).getCode();
                    Object details = ((FirebaseFunctionsException) e).getDetails();
                    errorMessage = code + "(" + details + ")";
                } else {
                    errorMessage = String.valueOf(e.getMessage());
                }
            }

            // The helper's event marker is appended to whatever message is current.
            errorMessage += helper.buildEventMarker(getBaseContext());
            helper.showPurchaseErrorDialog(this, helper.localize("Error al comprar fondo (Android)", "Error while purchasing a background (Android)", "Erro ao comprar fundo (Android)", "Erreur, fond (Android)", "Fehler, Hintergrundbild (Android)", "Ошибка при покупке фона (Android)", getBaseContext()), errorMessage, supportEmail);
        }
    }

    /**
     * Releases the billing processor and removes every registered Firestore listener, so no
     * callback runs against this finished activity.
     */
    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.release();
        }

        for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
        super.onDestroy();
    }

    /**
     * Reloads purchases each time the screen comes to the front, including right after onCreate
     * and when returning from rewards or billing.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadPurchases();
    }

}
