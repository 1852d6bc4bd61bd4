/*
 * Lists buyable sections for the current event, shows the user's coin balance, and lets them pay
 * with Google Play billing or by redeeming coins through a cloud function. onCreate binds views,
 * sets up billing, reads cached lists from preferences and starts Firestore listeners for the
 * support address, local prices and the section list. onResume calls loadPurchases, which
 * refreshes purchased ids, paid amount and coins, then listenForSections rebuilds `purchases`
 * without already bought sections. A purchase goes through showPurchaseOptions to either
 * redeemWithCoins or startPurchase, and both end in grantSection, which reloads the list.
 * Discounts are stored as preference keys "sectionDiscounts-" + id + eventNumber and read back by
 * getSectionPrice and startPurchase.
 */
package com.mivedor.wedding.Purchase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseSection extends AppCompatActivity {

    /**
     * Log tag passed to every AppLog call in this activity.
     */
    String tag = "PurchaseSection";
    WeddingViewHelper utils = new WeddingViewHelper();

    BillingProcessor billing;
    String errorMessage;
    FirebaseFirestore firestore;
    /**
     * Every snapshot listener is added here so onDestroy can remove them all.
     */
    List<ListenerRegistration> registrations = new ArrayList<>();
    private FirebaseFunctions functions;
    FirebaseRemoteConfig remoteConfig;
    SharedPreferences prefs;
    String eventNumber;
    /**
     * The section map picked in showPurchaseOptions; the billing callback in onCreate grants this
     * map, because onProductPurchased receives only a product id.
     */
    Map<String, Object> selectedPurchase = new HashMap<>();
    int connectAttempts = 0;

    PurchaseSectionAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Sections still available to buy, rebuilt on each section snapshot; the int positions used by
     * getSectionPrice, applyDiscount and openSection index into this list.
     */
    List<Map<String, Object>> purchases;
    /**
     * Ids parsed from the "download" field of getPurchases and cached under "purchasedIds";
     * sections with these ids are left out of `purchases`.
     */
    List<String> purchasedIds;
    /**
     * Ids whose discount has already been stored, persisted as "sectionDiscounts"; applyDiscount
     * checks this list so a discount is written at most once per id.
     */
    List<String> discountedIds;
    /**
     * Ids that got a sale notification, persisted as "scheduledDiscounts";
     * scheduleSaleNotifications keeps this list below two entries.
     */
    List<String> scheduledDiscountIds;
    /**
     * Notification names read from the "scheduledNotifications" list; applyDiscount stores a
     * discount only while "sale-" + id is absent from it.
     */
    List<String> scheduledNotifications;
    /**
     * The price document whose "iso" equals priceLocale: keys are price strings such as "0.99"
     * mapped to local amounts, plus a "currency" entry.
     */
    Map<String, Object> prices;
    /**
     * Coin balance; 100 coins count as one price unit, so 150 coins cover a price of 1.50.
     */
    int coins;

    LinearLayout navigationBar;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView balanceTitle;
    TextView balanceText;
    ProgressBar balanceProgress;
    TextView rateTitle;
    Button earnCoinsButton;
    RelativeLayout menuEditLayout;
    TextView menuEditTitle;
    Button menuEditButton;
    ImageView emptyImage;
    TextView emptyText;
    String supportEmail;
    /**
     * Currency code read from preferences; an empty string makes every price and symbol lookup
     * fall back to the list price and "$".
     */
    String priceLocale;
    AppEventsLogger analytics;

    /**
     * Asks the "addSection" function to add the section to the event, then reloads purchases so
     * the new section drops out of the list; `restore` only picks which success toast is shown.
     */
    public void grantSection(Map<String, Object> selectedPurchase, Boolean restore) {
        // The map passed in is changed in place and sent as the call payload; title, number 200
        // and eventNumber are the fields added here.
        selectedPurchase.put("title", "");
        selectedPurchase.put("number", 200);
        selectedPurchase.put("eventNumber", eventNumber);
        functions.getHttpsCallable("addSection")
                .call(selectedPurchase)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // If the call failed, getResult throws here, so the chained task fails and
                        // onComplete takes the error branch.
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.log(tag, "!task: "+task.getException());
                            Exception e = task.getException();
                            if ((e instanceof FirebaseFunctionsException)) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                // The details object holds the extra error data the function sent
                                // back, and it is logged for diagnosis.
                                Object details = ffe.getDetails();
                                AppLog.log(tag,"getPasswords exc: "+details);
                            }
                            // Shows the error dialog only while the window is visible; see
                            // showPurchaseError.
                            showPurchaseError(e);
                            // Redraws the rows after the failure, since the list itself did not
                            // change.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            analytics.logEvent("purchaseSectionCompleted");
                            if (!restore)
                                utils.showSuccessToast("Has comprado la sección","You have purchased the section","Você comprou a seção","Vous avez acheté la section","Du hast den Abschnitt gekauft","Вы купили раздел",getBaseContext());
                            else
                                utils.showSuccessToast("Has añadido la sección","You have added the section","Você adicionou a seção","Vous avez ajouté la section","Du hast den Abschnitt hinzugefügt","Вы добавили раздел",getBaseContext());
                            // Re-fetching purchased ids and listening again makes the granted
                            // section disappear, because listenForSections skips ids in
                            // purchasedIds.
                            loadPurchases();
                        }
                    }
                });
    }

    /**
     * With any scheduled discount, tries to store it for every row; with none, schedules sale
     * notifications first. After either branch the adapter gets the current list.
     */
    public void refreshList() {
        if (scheduledDiscountIds.size() > 0) {
            for (int g = 0; g < purchases.size(); g++)
                applyDiscount(g);
        } else {
            scheduleSaleNotifications();
        }
        if (adapter != null) {
            adapter.setData(purchases);
        }
    }

    /**
     * Stores a sale price for row i when its id was scheduled for a sale, is not yet discounted,
     * and "sale-" + id is no longer in scheduledNotifications.
     */
    public void applyDiscount(int i) {
        float price = getSectionPrice(i);
        // The stored value is a price, not a multiplier: a row priced 1.49 (in [1, 2)) gets 0.66,
        // a row at 2.99 or 0.99 gets 1. getSectionPrice then returns it, so a 1.49 section is
        // bought as "wedding.0.66".
        float percentage = 1;
        if (!(price >= 2) && getSectionPrice(i) >= 1)
            percentage = 0.66f;
        AppLog.log(tag,"id:"+purchases.get(i).get("purchaseId").toString());
        if (scheduledDiscountIds.contains(purchases.get(i).get("purchaseId").toString()) && !discountedIds.contains(purchases.get(i).get("purchaseId").toString())) {
            AppLog.log(tag,"2 id:"+purchases.get(i).get("purchaseId").toString());
            AppLog.log(tag,"scheduledNotifications:"+scheduledNotifications);
            // The "sale-" prefix matches the tag used by scheduleSaleNotifications when it
            // schedules the notification for this id.
            if (!scheduledNotifications.contains("sale-" + purchases.get(i).get("purchaseId").toString())) {
                discountedIds.add(purchases.get(i).get("purchaseId").toString());
                // 100 is the default used on every read of this key, so any other stored value
                // counts as a discount; the event number in the key keeps discounts separate per
                // event.
                prefs.edit().putFloat("sectionDiscounts-" + purchases.get(i).get("purchaseId").toString() + eventNumber, percentage).apply();
                utils.saveStringList("sectionDiscounts", discountedIds, getBaseContext());
                analytics.logEvent("discountApplyPurchaseSection");
            }
        }
    }

    /**
     * Copies the design colors of the demo event for the current language into the "profile"
     * preferences, one float per color part, keyed as group + part + demo event id.
     */
    public void loadThemeColors() {
        final String tempEventNumber = utils.localize("DemoEs", "DemoEn", "DemoPt", "DemoFr", "DemoDe", "DemoRu", getBaseContext());
        // localize returns one of the six demo ids by app language, so the document read is, for
        // example, "eventDemoEn".
        firestore.collection("events").document("event"+tempEventNumber).collection("design").document("colors").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            try {
                                Map<String, Object> colors = task.getResult().getData();
                                // Every group is written to one editor and applied only after all
                                // three loops finish. A value that fails the cast or
                                // Float.parseFloat jumps to the empty catch before apply, so
                                // nothing from that snapshot is saved.
                                SharedPreferences.Editor editor = getSharedPreferences("profile", MODE_PRIVATE).edit();
                                if (colors != null) {
                                    if (colors.get("menu")!=null) {
                                        Map<String, Object> menu = (Map<String, Object>) colors.get("menu");
                                        for (String key : menu.keySet())
                                            editor.putFloat("menu" + key + tempEventNumber, Float.parseFloat(menu.get(key).toString()));

                                    }
                                    if (colors.get("navbar")!=null) {
                                        Map<String, Object> navbar = (Map<String, Object>) colors.get("navbar");
                                        for (String key : navbar.keySet())
                                            editor.putFloat("navbar" + key + tempEventNumber, Float.parseFloat(navbar.get(key).toString()));
                                    }
                                    if (colors.get("general")!=null) {
                                        Map<String, Object> general = (Map<String, Object>) colors.get("general");
                                        for (String key : general.keySet())
                                            editor.putFloat("general" + key + tempEventNumber, Float.parseFloat(general.get(key).toString()));
                                    }
                                    editor.apply();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
    }

    /**
     * Calls "getPurchases" with the event number and reads "download" (bought ids), "paid" and
     * "coins" from the reply, or logs it if it holds "error". Then it refreshes the adapter and
     * restarts the section listener.
     */
    public void loadPurchases() {
        //download,paid
        functions.getHttpsCallable("getPurchases")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.log(tag, "!task: " + task.getException());
                            Exception e = task.getException();
                            if ((e instanceof FirebaseFunctionsException)) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.log(tag, "getPurchases exc: " + details);
                            }
                            // The early return skips listenForSections, so a failed call leaves
                            // the list as the earlier listener built it.
                            return;
                        } else {
                            if (!task.getResult().containsKey("error")) {
                                // "download" arrives as one string, for example "[a, b]".
                                // Splitting on commas and stripping spaces, brackets and
                                // parentheses gives ["a", "b"]. Arrays.asList allows set but not
                                // add, which is all this loop does.
                                purchasedIds = Arrays.asList(task.getResult().get("download").toString().split(","));
                                for (int p = 0; p < purchasedIds.size(); p++) {
                                    String tempString = purchasedIds.get(p);
                                    tempString = tempString.replace(" ", "");
                                    tempString = tempString.replace("[", "");
                                    tempString = tempString.replace("]", "");
                                    tempString = tempString.replace("(", "");
                                    tempString = tempString.replace(")", "");
                                    purchasedIds.set(p,tempString);
                                }
                                utils.saveStringList("purchasedIds", purchasedIds, getBaseContext());
                                // A paid value of "free" is stored as 0; any other value must
                                // parse as a float or the listener throws.
                                if (task.getResult().get("paid").toString().equals("free"))
                                    utils.saveFloatPreference("paid", 0f, getBaseContext());
                                else
                                    utils.saveFloatPreference("paid", Float.parseFloat(task.getResult().get("paid").toString()), getBaseContext());
                                // Coins reset to 0 first, so a reply without "coins" shows a zero
                                // balance.
                                coins = 0;
                                if (task.getResult().get("coins") != null)
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                utils.saveIntPreference("coins", coins, getBaseContext());
                                updateBalanceView();
                            } else {
                                AppLog.log(tag,"error: "+task.getResult());
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        listenForSections();
                    }
                });
    }

    /**
     * Listens for documents with isSection true. Each snapshot rebuilds `purchases` from scratch,
     * leaving out documents without "number", with number 9999, or whose purchaseId is in
     * purchasedIds.
     */
    public void listenForSections() {
        registrations.add(firestore.collection("purchase").document("settings").collection("list").whereEqualTo("isSection", true)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        // The list is replaced before the error check, so after a failed snapshot
                        // `purchases` is empty while the adapter still holds the previous data.
                        purchases = new ArrayList<>();
                        if (e != null) {
                            AppLog.logError(tag, "Listen failed.", e);
                            utils.showEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                        } else {
                            for (QueryDocumentSnapshot doc : value) {
                                // purchasedIds must already be loaded; onCreate reads it from
                                // preferences before this method first runs.
                                if (doc.get("number") != null && (Integer.parseInt(doc.get("number").toString()) != 9999 && !purchasedIds.contains(doc.get("purchaseId").toString())))
                                    purchases.add(doc.getData());
                            }
                            // The first snapshot creates the adapter and attaches it; later
                            // snapshots only swap its data.
                            if (adapter == null) {
                                adapter = new PurchaseSectionAdapter(PurchaseSection.this, purchases);
                                try {
                                    recyclerView.setAdapter(adapter);
                                } catch (Exception excpt) {
                                    excpt.printStackTrace();
                                }
                            } else {
                                adapter.setData(purchases);
                            }
                            // A non-empty list runs refreshList, which applies or schedules
                            // discounts. An empty list shows empty state 0, and a listen error
                            // shows empty state 1.
                            if (purchases.size() > 0) {
                                utils.hideViews(emptyImage, emptyText, null);
                                refreshList();
                            } else {
                                utils.showEmptyState(emptyImage, emptyText, null, "Purchase", 0, "", getBaseContext());
                            }
                        }
                    }
                }));
    }

    /**
     * Maps a base price to the local price table through its string form, for example 0.99f
     * becomes key "0.99". Without a locale, a table or a matching entry, the base price is
     * returned unchanged.
     */
    public float localizePrice(float price) {
        if (priceLocale.length() > 0 && prices != null && prices.size() > 0 && prices.get(String.valueOf(price)) != null) {
            return Float.parseFloat(prices.get(String.valueOf(price)).toString());
        }
        return price;
    }

    // A stored discount wins over the remote config price, which wins over the list price
    public float getSectionPrice(int i) {
        // 100 doubles as the "no discount stored" default on both reads.
        // FirebaseRemoteConfig.getDouble returns 0 for an unknown key, so only a positive remote
        // value replaces the list price.
        if (discountedIds != null && prefs.getFloat("sectionDiscounts-" + purchases.get(i).get("purchaseId").toString() + eventNumber, 100) != 100)
            return prefs.getFloat("sectionDiscounts-" + purchases.get(i).get("purchaseId").toString() + eventNumber, 100);
        else if (remoteConfig.getDouble(purchases.get(i).get("purchaseId").toString()) > 0)
            return (float) remoteConfig.getDouble(purchases.get(i).get("purchaseId").toString());
        else
            return Float.parseFloat(purchases.get(i).get("price").toString());
    }
    /**
     * The symbol comes from the table's "currency" entry and is used in notification texts; it
     * falls back to "$" whenever localizePrice would also fall back.
     */
    public String getCurrencySymbol() {
        if (priceLocale.length() > 0 && prices != null && prices.size() > 0) {
            return prices.get("currency").toString();
        }
        else
            return "$";
    }
    /**
     * A remote config value above 0 for the section id overrides the list price; see
     * startPurchase.
     */
    public boolean hasRemotePrice(String sId) {
        if (remoteConfig.getDouble(sId) > 0)
            return true;
        return false;
    }
    public float getRemotePrice(String sId) {
        return (float) remoteConfig.getDouble(sId);
    }

    /**
     * Offers coins or real money when the balance covers the price, otherwise goes straight to
     * billing. For example, 150 coins give 1.50, which is enough for a 1.49 section.
     */
    public void showPurchaseOptions(Map<String, Object> purchase) {
        // indexOf compares maps by content, so the map must be one of the entries in `purchases`,
        // or the position is -1 and getSectionPrice fails.
        int position = purchases.indexOf(purchase);
        // Set before any branch, so the billing callback in onCreate grants the section chosen
        // here.
        selectedPurchase = purchase;
        if (((float)coins/100) >= getSectionPrice(position)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()));
            builder.setMessage(utils.localize("Tienes suficientes monedas para pagar esta compra. ¿Quieres usar las monedas o pagar con dinero real?", "You have enough coins to pay this purchase. Do you want to pay using coins or to purchase?", "Você tem moedas suficientes para pagar essa compra. Quer pagar com essas moedas ou comprar?", "Vous avez assez de jetons pour payer pour l'achat. Vous voulez payer par jetons ou acheter ?", "Du hast genug Coins, um damit den Kauf zu bezahlen. Möchtest du mit Coins bezahlen oder kaufen?", "У вас достаточно монет, чтобы оплатить ими эту покупку. Хотите оплатить монетами или купить?", getBaseContext()));
            // The dialog cannot be dismissed; the user has to pick one of the two payment buttons.
            builder.setCancelable(false);
            builder.setNeutralButton(utils.localize("Pagar con monedas", "Pay using coins", "Pague com moedas", "Payer par jetons", "Mit Coins bezahlen", "Оплатить монетами", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    redeemWithCoins(purchase);
                }
            });
            builder.setPositiveButton(utils.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startPurchase(purchase);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            startPurchase(purchase);
        }
    }

    /**
     * Builds the Play product id from the effective price and starts billing. The id is "wedding."
     * plus the price with two decimals, for example 4.99 becomes "wedding.4.99".
     */
    public void startPurchase(final Map<String, Object> purchase) {
        // When utils.isEnabled is false, no billing starts and the "code 400" error is shown
        // instead.
        if (utils.isEnabled(getBaseContext())) {
            if (billing.isInitialized()) {
                // Locale.ENGLISH keeps the decimal point, so the id reads "wedding.4.99" and not
                // "wedding.4,99" under locales that use a comma.
                String purchaseId = "wedding."+ String.format(Locale.ENGLISH,"%.2f",Float.parseFloat(purchase.get("price").toString()));
                // A remote price replaces the list price, and a stored discount below replaces
                // both. The map's "price" is overwritten each time, so later reads of this entry
                // see the charged amount.
                if (hasRemotePrice(purchase.get("purchaseId").toString())) {
                    purchaseId = "wedding."+ String.format(Locale.ENGLISH,"%.2f",getRemotePrice(purchase.get("purchaseId").toString()));
                    purchase.put("price",getRemotePrice(purchase.get("purchaseId").toString()));
                }
                if (discountedIds.size() > 0 && prefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber, 100) != 100) {
                    purchaseId = "wedding."+ String.format(Locale.ENGLISH,"%.2f",prefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber, 100));
                    purchase.put("price",prefs.getFloat("sectionDiscounts-" + purchase.get("purchaseId").toString() + eventNumber, 100));
                    analytics.logEvent("discountPurchaseStart");
                }
                billing.purchase(this, purchaseId);
            } else {
                // While billing is not ready, the call is re-posted after 500 ms on this thread's
                // Handler for as long as connectAttempts stays below 2.
                if (connectAttempts < 2) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            startPurchase(purchase);
                        }
                    }, 500);
                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    utils.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", "Erreur de connexion avec Google Play", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play", "Ошибка, нет соединения с Google Play", getBaseContext());
                }
            }
            // Runs after both billing branches, including each re-posted attempt.
            analytics.logEvent("purchaseSectionStart");
        } else {
            analytics.logEvent("purchaseSectionCorruption");
            utils.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", "Erreur de connexion avec Google Play, code :400", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play, Code:400", "Ошибка, нет соединения с Google Play, код:400", getBaseContext());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pays for the section with coins through "redeemCoins", then grants it with grantSection. The
     * balance is swapped for a spinner until updateBalanceView runs at the end of every outcome.
     */
    public void redeemWithCoins(final Map<String, Object> purchase) {
        final int position = purchases.indexOf(purchase);
        balanceText.setVisibility(View.INVISIBLE);
        rateTitle.setVisibility(View.INVISIBLE);
        balanceProgress.setVisibility(View.VISIBLE);
        // These fields are added to the purchase map that grantSection sends; coinsPrice records
        // the price paid in coins.
        purchase.put("title", "");
        purchase.put("number", 200);
        purchase.put("eventNumber", eventNumber);
        purchase.put("coinsPrice", getSectionPrice(position));
        analytics.logEvent("purchaseSectionWithCoinsStart");
        HashMap<String, Object> data = new HashMap<>();
        data.put("eventNumber", eventNumber);
        // Coins sent are the price times 100, computed as a float; for example, 1.49 becomes about
        // 149.
        data.put("coins", (getSectionPrice(position) * 100));
        functions.getHttpsCallable("redeemCoins")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        if (!task.isSuccessful()) {
                            AppLog.log(tag,"!task: "+task.getException());
                            Exception e = task.getException();
                            if ((e instanceof FirebaseFunctionsException)) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                FirebaseFunctionsException.Code code = ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.log(tag,"getPasswords exc: "+details);
                            }
                            utils.showErrorToast("Se ha producido un error, intenta otra vez","An error occured, try again","Ocorreu um erro, tente novamente","Il y a une erreur. Réessayez.","Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.","Произошла ошибка, попробуйте еще раз", getBaseContext());
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            if (!task.getResult().containsKey("error")) {
                                AppLog.log(tag,"success: "+task.getResult());
                                // The server's remaining balance replaces the local count; if
                                // "coins" is missing, the old count is saved again.
                                if (task.getResult().get("coins") != null)
                                    coins = Integer.parseInt(task.getResult().get("coins").toString());
                                utils.saveIntPreference("coins", coins, getBaseContext());
                                if (task.getResult().get("checkedIn") != null)
                                    utils.saveStringPreference("checkedIn", task.getResult().get("checkedIn").toString(), getBaseContext());
                                analytics.logEvent("purchaseSectionWithCoinsCompleted");
                                // The section is added only after the coins are taken; a failure
                                // inside grantSection shows its own error dialog.
                                grantSection(purchase, false);
                            } else {
                                // "not enough" is the only error with its own message, and it also
                                // syncs the balance the server returns.
                                if (task.getResult().get("error")!=null && task.getResult().get("error").toString().equals("not enough")) {
                                    utils.showErrorToast("No hay suficientes monedas para pagar la compra", "Not enough coins to pay the purchase", "Não há moedas suficientes para pagar a sua compra", "Pas assez de jetons pour payer pour l'achat", "Nicht genug Coins, um den Kauf anzuschließen", "Недостаточно монет для оплаты покупки", getBaseContext());
                                    if (task.getResult().get("coins") != null) {
                                        coins = Integer.parseInt(task.getResult().get("coins").toString());
                                        utils.saveIntPreference("coins", coins, getBaseContext());
                                    }
                                } else {
                                    utils.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                AppLog.log(tag,"error: "+task.getResult());
                            }
                        }
                        updateBalanceView();
                    }
                });
    }

    /**
     * Schedules at most two sale notifications, and only for users who have already bought
     * something and while the section list is loaded. Each scheduled id is recorded so refreshList
     * later stores its discount through applyDiscount.
     */
    public void scheduleSaleNotifications() {
        if (purchasedIds != null && purchasedIds.size() > 0 && purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                // The size check is made inside the loop, so scheduling stops once two ids are
                // recorded.
                if (scheduledDiscountIds.size() < 2 && getSectionPrice(i) > 0) {
                    // Despite its name, `percentage` holds a local sale price: 0.99 in local
                    // currency with a "50%" title by default, or 0.66 with "30%" for sections
                    // priced in [1, 2).
                    float percentage = localizePrice(0.99f); int discount = 50;
                    if (!(getSectionPrice(i) >= 2) && getSectionPrice(i) >= 1) {
                        percentage = localizePrice(0.66f); discount = 30;
                        // For a section priced in [1, 2) with the USD locale, the whole method
                        // returns, so no later row is handled in that call.
                        if (priceLocale.equals("USD"))
                            return;
                    }
                    // A newly scheduled id goes to the front when the list already has one.
                    if (scheduledDiscountIds.size() == 0) scheduledDiscountIds.add(purchases.get(i).get("purchaseId").toString());
                    else scheduledDiscountIds.add(0, purchases.get(i).get("purchaseId").toString());
                    String title = utils.localize("¡Aprovecha el " + discount +"% de descuento!", "Sale! "+ discount +"% OFF!", "Oferta especial! Desconto de "+discount+"%!", "Offre spéciale, réduite de "+discount+"% maximum !", "Sonderangebot, bis zu "+discount+"% Rabatt!", "Специальное предложение, скидка до "+discount+"%!", getBaseContext());
                    String description = "";
                    // Local prices of 10 or more print without decimals (for example "49");
                    // smaller ones print with two (for example "0.99").
                    if (percentage >= 10)
                        description = utils.localize("¡Sección \"" + purchases.get(i).get("titleEs").toString() + "\" ahora solo por "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" !", "Section \"" + purchases.get(i).get("titleEn").toString() + "\" is "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" only now!", "A seção \"" + purchases.get(i).get("titlePt").toString() + "\" é agora por apenas "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" !", "La section \"" + purchases.get(i).get("titleFr").toString() + "\"  pour "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" seulement !", "Abschnitt \"" + purchases.get(i).get("titleDe").toString() + "\"  jetzt nur für "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" !", "Раздел \"" + purchases.get(i).get("titleRu").toString() + "\"  сейчас всего за "+ String.format(Locale.ENGLISH,"%.0f",percentage) + getCurrencySymbol() +" !", getBaseContext());
                    else
                        description = utils.localize("¡Sección \"" + purchases.get(i).get("titleEs").toString() + "\" ahora solo por "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" !", "Section \"" + purchases.get(i).get("titleEn").toString() + "\" is "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" only now!", "A seção \"" + purchases.get(i).get("titlePt").toString() + "\" é agora por apenas "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" !", "La section \"" + purchases.get(i).get("titleFr").toString() + "\"  pour "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" seulement !", "Abschnitt \"" + purchases.get(i).get("titleDe").toString() + "\"  jetzt nur für "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" !", "Раздел \"" + purchases.get(i).get("titleRu").toString() + "\"  сейчас всего за "+ String.format(Locale.ENGLISH,"%.2f",percentage) + getCurrencySymbol() +" !", getBaseContext());
                    int seconds = 1 * 60 * 60;
                    // An id has just been added, so the size is 1 or 2 here, giving 87000 or
                    // 174000 seconds; the one-hour value is replaced every time.
                    if (scheduledDiscountIds.size() > 0)
                        seconds = 87000 * scheduledDiscountIds.size();
                    utils.saveStringList("scheduledDiscounts", scheduledDiscountIds, getBaseContext());
                    // The tag "sale-" + id is what applyDiscount looks for in
                    // scheduledNotifications.
                    utils.scheduleNotification(title, description, seconds, "sale-" + purchases.get(i).get("purchaseId").toString(), getBaseContext());
                    // Re-read so applyDiscount sees the notification just added.
                    scheduledNotifications = utils.getStringList("scheduledNotifications", getBaseContext());
                }
            }
        }
    }

    /**
     * Replaces the spinner with the balance and an approximate money value of the coins.
     */
    public void updateBalanceView() {
        balanceProgress.setVisibility(View.INVISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        rateTitle.setVisibility(View.VISIBLE);

        balanceText.setText(coins+" "+(utils.localize("monedas","coins","moedas","jetons","Coins","монеты", getBaseContext())));
        // Integer division: 250 coins give 2 and cents 1.99. The table is tried with key "2", then
        // "1.99", and otherwise the text is "2$".
        int euros = (int) (((float)coins/100));
        float cents = euros-0.01f;
        String euroRate = euros+"$";
        // A missing locale or table, or no matching key, keeps the plain dollar text.
        if (priceLocale != null && priceLocale.length() > 0) {
            if (prices != null && prices.size() > 0 && prices.get(String.valueOf(euros)) != null)
                euroRate = prices.get(String.valueOf(euros)) + prices.get("currency").toString();
            else if (prices != null && prices.size() > 0 && prices.get(String.format("%.2f",cents)) != null)
                euroRate = prices.get(String.format("%.2f",cents)) + prices.get("currency").toString();
        }
        rateTitle.setText(utils.localize("aproximadamente", "about", "aproximadamente","environ", "ungefähr", "примерно", getBaseContext()) + " " + euroRate);
    }

    /**
     * Must run after setContentView, since every lookup here finds views of the purchasesection
     * layout.
     */
    public void bindViews() {
        navigationBar = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        balanceTitle = (TextView) findViewById(R.id.balanceTitle);
        balanceText = (TextView) findViewById(R.id.balance);
        balanceProgress = (ProgressBar) findViewById(R.id.balancePB);
        rateTitle = (TextView) findViewById(R.id.rateTitle);
        earnCoinsButton = (Button) findViewById(R.id.earnCoinsButton);
        earnCoinsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                utils.openActivityByName("Rewards", "Rewards", PurchaseSection.this);
            }
        });
        menuEditLayout = (RelativeLayout) findViewById(R.id.menuEditLayout);
        menuEditTitle = (TextView) findViewById(R.id.menuEditTitle);
        menuEditButton = (Button) findViewById(R.id.menuEditButton);
        menuEditButton.setText(utils.localize("AÑADIR","ADD","ADICIONAR","AJOUTER","EINFÜGEN","ДОБАВИТЬ", getBaseContext()));
        menuEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                utils.openActivityByName("Menu", "MenuEdit", PurchaseSection.this);
            }
        });
        emptyImage = (ImageView) findViewById(R.id.emptyImageView);
        emptyText = (TextView) findViewById(R.id.emptyTextView);
        utils.styleOutlineButton(menuEditButton, 76, 218, 100);
        utils.applyFont(headerTitle, "regular", getBaseContext());
        utils.applyFont(balanceTitle, "regular", getBaseContext());
        utils.applyFont(balanceText, "demi", getBaseContext());
        utils.applyFont(rateTitle, "regular", getBaseContext());
        utils.applyFont(earnCoinsButton, "bold", getBaseContext());
        utils.applyFont(menuEditTitle, "regular", getBaseContext());
        utils.applyFont(menuEditButton, "bold", getBaseContext());
        // Tints the balance spinner with the same green (76, 218, 100) used for the outline
        // button.
        balanceProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255,76,218,100), PorterDuff.Mode.MULTIPLY);
        headerTitle.setText(utils.localize("Aquí puedes comprar las secciones para tu perfil. Si tienes suficientes monedas, puedes pagar tu compra con ellas. Haz clic en Comprar y elige la opción de pago.", "Here you can buy sections for your profile. If you have enough coins, you can pay your purchase using them. Just click Purchase and decide on one of the payment options.", "Aqui você pode comprar seções para o seu perfil. Se você tiver moedas suficientes, poderá utilizá-las para pagar sua compra. Basta clicar em Comprar e escolher uma das opções de pagamento.", "Ici vous pouvez acheter des sections pour votre profil. Si vous avez assez de jetons, vous pouvez les utiliser pour payer pour l'achat. Appuyez sur le bouton Acheter et choisissez le moyen de paiement convenable.", "Hier kannst du Abschnitte für dein Profil kaufen. Wenn du genug Coins hast, dann kannst du damit den Kauf bezahlen. Tippe einfach auf Kaufen und wähle eine der Zahlungsoptionen.", "Здесь вы можете купить разделы для своего профиля. Если у вас достаточно монет, то вы можете оплатить ими покупку. Просто нажмите Купить и выберите один из вариантов оплаты.", getBaseContext()));
        balanceTitle.setText(utils.localize("Tu saldo","Your balance","Seu saldo","Votre solde","Dein Guthaben","Ваш баланс", getBaseContext()));
        earnCoinsButton.setText(utils.localize("Ganar monedas","Earn coins","Ganhar moedas","Gagner des jetons","Coins verdienen","Заработать монеты", getBaseContext()));
        menuEditTitle.setText(utils.localize("Puedes añadir a tu perfil todas las secciones compradas en Administración - Configuración de menú pulsando el botón Añadir","You can add all purchased sections to your profile in the Administration - Menu settings by clicking on the Add button","Você pode adicionar todas as seções adquiridas ao seu perfil na seção Gerenciamento - Configuração do menu, clicando no botão Adicionar","Vous pouvez ajouter toutes les sections achetées via Administration - Paramètres du menu, en appuyant sur le bouton Ajouter","Alle gekauften Abschnitte kannst du über Administration - Menüeinstellungen hinzufügen, indem du auf den Button Einfügen tippst","Все купленные разделы вы можете добавить через Администрирование - Настройки меню, нажав на кнопку Добавить", getBaseContext()));
    }

    /**
     * Builds a message from the exception and shows the purchase error dialog with the support
     * address. It does nothing while the activity window is not shown.
     */
    public void showPurchaseError(Exception e) {
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if ((e instanceof FirebaseFunctionsException)) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    // A functions error is shown as "CODE(details)", and any other exception as
                    // its message.
                    errorMessage = code + "(" + details + ")";
                } else {
                    errorMessage = String.valueOf(e.getMessage());
                }
            }
            // With a null exception, the previous errorMessage gets the marker appended.
            errorMessage += utils.buildEventMarker(getBaseContext());
            utils.showPurchaseErrorDialog(this, utils.localize("Error al comprar la sección (Android)", "Error while purchasing a section (Android)", "Erro ao comprar seção (Android)", "Erreur, section (Android)", "Fehler, Abschnitt (Android)", "Ошибка при покупке раздела (Android)", getBaseContext()), errorMessage, supportEmail);
        }
    }

    /**
     * Opens a section's activity in demo mode. It saves the real event as "eventNumberMain",
     * switches the profile to the language's demo event with userId 0, and loads the class named
     * by the section's storyboard and storyboardId.
     */
    public void openSection(int i) {
        analytics.logEvent("viewDemo");
        // Only a real event is saved, so opening a second demo keeps the original event to return
        // to.
        if (!eventNumber.contains("Demo"))
            prefs.edit().putString("eventNumberMain", eventNumber).apply();
        try {
            Class<?> clazz;
            try {
                clazz = Class.forName("com.mivedor.wedding." + purchases.get(i).get("storyboard").toString() + "." + purchases.get(i).get("storyboardId").toString());
                prefs.edit().putInt("userId", 0).apply();
                prefs.edit().putString("eventNumber", utils.localize("DemoEs", "DemoEn", "DemoPt", "DemoFr", "DemoDe", "DemoRu", getBaseContext())).apply();
                utils.saveStringPreference(purchases.get(i).get("storyboardId").toString() + "NavigationTitle", utils.localize(purchases.get(i).get("titleEs").toString(), purchases.get(i).get("titleEn").toString(), purchases.get(i).get("titlePt").toString(), purchases.get(i).get("titleFr").toString(), purchases.get(i).get("titleDe").toString(), purchases.get(i).get("titleRu").toString(), getBaseContext()), getBaseContext());
            } catch (ClassNotFoundException x) {
                AppLog.log("presentActivity","class exc: "+x);
                // Restores the real event and userId 2 before the failed launch, so the profile is
                // not left pointing at a demo.
                if (eventNumber.contains("Demo"))
                    eventNumber = prefs.getString("eventNumberMain", "");
                prefs.edit().putInt("userId", 2).apply();
                prefs.edit().putString("eventNumber", eventNumber).apply();
                clazz = null;
            }
            // A missing class makes the intent fail, which leads to the update dialog below
            Intent activity = new Intent(this, clazz);
            startActivity(activity);
        } catch (Exception x) {
            AppLog.log("CV","can not open activity: "+x);
            // Same restore as above, for any failure while building or starting the intent.
            if (eventNumber.contains("Demo"))
                eventNumber = prefs.getString("eventNumberMain", "");
            prefs.edit().putInt("userId", 2).apply();
            prefs.edit().putString("eventNumber", eventNumber).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            builder.setTitle(utils.localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", getBaseContext()));
            builder.setMessage(utils.localize("Para abrir esta sección, es necesario actualizar la app", "To open this section please update the app", "Para abrir esta seção, você precisa atualizar o aplicativo", "Actualisez l'application pour accéder à cette section", "Um diesen Abschnitt zu öffnen, muss man die App aktualisieren", "Чтобы открыть этот раздел необходимо обновить приложение", getBaseContext()));
            builder.setCancelable(false);
            builder.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.setPositiveButton(utils.localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", getBaseContext()), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Opens the Play Store app, and falls back to the web page when no app handles
                    // market links.
                    Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The order matters: views are bound right after setContentView, and purchasedIds is read from
     * preferences before listenForSections uses it. analytics is assigned before onCreate returns,
     * so the asynchronous callbacks that log events see it set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchasesection);
        bindViews();
        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        prefs = getSharedPreferences("profile", Context.MODE_PRIVATE);
        billing = new BillingProcessor(this, utils.getServiceKey(), utils.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo details) {
                // Consuming the product lets the same product id, which only encodes a price, be
                // bought again for another section; the section is granted only after the consume
                // succeeds.
                billing.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        grantSection(selectedPurchase, false);
                        analytics.logEvent("purchaseSectionCompleted");
                    }
                    @Override
                    public void onPurchasesError() {}
                });
            }

            @Override
            public void onBillingInitialized() {
                AppLog.log(tag,"onBillingInitialized: ");
            }

            // Redraws the rows and shows the library's message, when one is given, so the user can
            // try again.
            @Override
            public void onBillingError(int i, Throwable throwable) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (throwable != null) {
                    utils.showErrorToast("Error:" + throwable.getLocalizedMessage(),
                            "Error:" + throwable.getLocalizedMessage(),
                            "Erro:" + throwable.getLocalizedMessage(),
                            "Erreur :" + throwable.getLocalizedMessage(),
                            "Fehler:" + throwable.getLocalizedMessage(),
                            "Ошибка:" + throwable.getLocalizedMessage(),
                            getBaseContext());
                }
                analytics.logEvent("purchaseSectionFailed");
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }
        });

        // An empty event number is used when none is saved.
        eventNumber = prefs.getString("eventNumber", "");
        scheduledDiscountIds = utils.getStringList("scheduledDiscounts", getBaseContext());
        scheduledNotifications = utils.getStringList("scheduledNotifications", getBaseContext());
        discountedIds = utils.getStringList("sectionDiscounts", getBaseContext());
        utils.getStringList("subscribedForDiscounts", getBaseContext());
        coins = utils.getIntPreference("coins", getBaseContext());

        utils.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(utils.localize("COMPRAR", "PURCHASE", "COMPRAR", "ACHETER", "KAUFEN", "КУПИТЬ", getBaseContext()));

        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        purchasedIds = utils.getStringList("purchasedIds", getBaseContext());
        supportEmail = utils.getStringPreference("supportEmail", getBaseContext());
        priceLocale = prefs.getString("priceLocale","");

        // Keeps the support address used by the error dialog up to date and caches it in
        // preferences.
        registrations.add(firestore.collection("purchase").document("settings")
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot purchases, FirebaseFirestoreException e) {
                        if (e != null || purchases == null) {
                            AppLog.logError(tag, "Listen failed.", e);
                        } else {
                            if (purchases.exists()) {
                                if (purchases.get("address") != null) {
                                    supportEmail = purchases.get("address").toString();
                                    utils.saveStringPreference("supportEmail", supportEmail, getBaseContext());
                                }
                            }
                        }
                    }
                }));
        // Each snapshot resets `prices` to an empty map and keeps only the document whose "iso"
        // equals priceLocale; with no match, price lookups use their fallbacks.
        registrations.add(firestore.collection("purchase").document("settings").collection("prices")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                        prices = new HashMap<>();
                        if (e != null) {
                            AppLog.logError(tag, "Listen failed.", e);
                            utils.showEmptyState(emptyImage, emptyText, null, "Purchase", 1, "", getBaseContext());
                        } else {
                            for (QueryDocumentSnapshot doc : value) {
                                if (doc.get("iso")!=null && doc.get("iso").toString().equals(priceLocale)) {
                                    prices = doc.getData();
                                }
                            }
                        }
                        // Runs after every prices snapshot, including errors, so the approximate
                        // value uses the newest table.
                        updateBalanceView();
                    }
                }));

        // The first listener works from the cached purchasedIds; loadPurchases in onResume then
        // refreshes them and listens again.
        listenForSections();

        utils.setFullscreenSystemUi(getWindow());
        loadThemeColors();

        analytics = AppEventsLogger.newLogger(this);
        analytics.logEvent("enteredPurchaseSection");
    }

    /**
     * Releases the billing connection and stops every Firestore listener collected in
     * `registrations`.
     */
    @Override
    public void onDestroy() {
        if (billing != null)
            billing.release();
         for (ListenerRegistration registration : registrations) {
            registration.remove();
        }
       super.onDestroy();
    }

    /**
     * Undoes the demo switch made by openSection when the user comes back, then reloads purchases
     * and the section list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-read because notifications may have changed while the activity was in the background,
        // and applyDiscount depends on this list.
        scheduledNotifications = utils.getStringList("scheduledNotifications", getBaseContext());
        // After a demo, the event saved as "eventNumberMain" becomes current again; userId 2 and
        // the event are written back in both cases.
        if (eventNumber.contains("Demo"))
            eventNumber = prefs.getString("eventNumberMain", "");
        prefs.edit().putInt("userId", 2).apply();
        prefs.edit().putString("eventNumber", eventNumber).apply();
        loadPurchases();
    }
}
