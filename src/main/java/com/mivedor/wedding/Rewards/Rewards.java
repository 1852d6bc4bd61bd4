/*
 * Runs the rewards screen, where a user sees a coin balance, claims a daily check-in bonus through
 * Firebase callable functions, sees a coin price rate and a banner ad. onCreate binds the views,
 * shows cached values from preferences, requests ad consent, loads the banner, subscribes to
 * Firestore price documents and asks the getCoins function for the server balance. Server replies
 * and the price listener write into shared fields (coins, checkedIn, prices, checkedInToday) and
 * then call the update methods, which redraw the views from those fields. A successful check-in
 * schedules a reminder keyed by tomorrow's date, and onCreate cancels the reminder for the current
 * date on a later visit.
 */
package com.mivedor.wedding.Rewards;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationManagerCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Cached balance, check-in date and prices are drawn first and replaced when asynchronous replies
 * arrive. Every view field stays null until bindViews runs after setContentView, so the update
 * methods must not be called before that.
 */
public class Rewards extends AppCompatActivity  {

    String logTag = "Rewards";
    SharedPreferences prefs;
    WeddingViewHelper settings = new WeddingViewHelper();
    String eventNumber;
    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    TextView headerTitle;
    TextView balanceTitle;
    TextView balance;
    ProgressBar balanceProgress;
    TextView rateTitle;
    Button checkInButton;
    TextView checkInCoinsTitle;
    TextView checkInCoins;
    Button adButton;
    TextView adCoinsTitle;
    TextView adCoins;

    /**
     * Balance drawn by updateBalance. It is seeded from the coins preference and then overwritten
     * by getCoins or dailyCheckIn replies, which also save it back to that preference.
     */
    int coins;
    /**
     * Read from a preference whose key ends in today's yyyy-MM-dd text, so each date has its own
     * count. It is only compared with dailyLimit to colour the ad button.
     */
    int adsWatched;
    /**
     * Date text of the last check-in, taken from the checkedIn preference or a server reply.
     * updateCheckInButton compares it with today's date in the same yyyy-MM-dd form.
     */
    String checkedIn;
    String priceLocale;
    /**
     * Fields of the Firestore price document whose iso matches priceLocale. Key "1" holds the pack
     * price and "currency" its suffix. The listener replaces this with an empty map at the start
     * of every snapshot event.
     */
    Map<String, Object> prices;
    int checkInPrice;
    int adPrice;
    int dailyLimit;
    /**
     * Once true it stays true for this activity instance, because updateCheckInButton skips the
     * date comparison while it is set. It becomes true on a date match or on an "already" reply
     * from dailyCheckIn.
     */
    Boolean checkedInToday = false;

    private ConsentForm consentForm;
    private AdView adView;
    /**
     * Decides whether the banner request asks for non-personalized ads. onCreate reads it while
     * building the request, and the consent callbacks may change it later.
     */
    boolean personalizedAds = false;

    /**
     * Id of the device default time zone, filled in onCreate and sent with each check-in request.
     */
    String timeZoneId;
    /**
     * Uses the device default zone. It is created in onCreate before the first updateCheckInButton
     * call, which needs it to format today's date.
     */
    SimpleDateFormat dateFormat;

    private FirebaseFunctions functions;
    FirebaseFirestore firestore;
    /**
     * Handle for the Firestore price listener, kept so onDestroy can detach it.
     */
    ListenerRegistration pricesRegistration;

    /**
     * Builds a consent form that offers both personalized and non-personalized ads and loads it.
     * The listener shows the form only after loading finishes and stores the user's choice in
     * preferences.
     */
    private void showConsentForm(){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.vendor.example/privacy");
        } catch (MalformedURLException e) {
            AppLog.error(logTag, "Error url:"+e);
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // Any status other than PERSONALIZED, including a non-personalized choice, stores
                // 0. onCreate then builds a non-personalized request on the next visit.
                if(consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                    personalizedAds = true;
                    settings.saveIntPreference("adsPersonalized", 1, getBaseContext());
                } else {
                    personalizedAds = false;
                    settings.saveIntPreference("adsPersonalized", 0, getBaseContext());
                }
                // Saved on every close, whatever the choice, so consentAsked records that the form
                // was answered.
                settings.saveIntPreference("consentAsked", 1, getBaseContext());
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                AppLog.error(logTag, "Error loading consent form: "+errorDescription);
            }

            @Override
            public void onConsentFormLoaded() {
                // The form is shown only here, after load completes. This is why consentForm is a
                // field the anonymous listener can reach, rather than a local variable.
                consentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
            }
        });

        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        // consentForm must be assigned before load, because onConsentFormLoaded dereferences the
        // field.
        consentForm = builder.build();
        consentForm.load();
    }

    /**
     * Asks the consent SDK for the current status. The status matters only when the request
     * location is in the EEA or unknown. An UNKNOWN status opens the form, and a known choice just
     * sets the flag and marks consent as asked.
     */
    private void requestConsentInfo(){
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                AppLog.debug(logTag, "Consent status is "+consentStatus.toString());

                ConsentInformation consentInformation = ConsentInformation.getInstance(Rewards.this);
                // Only for EEA or unknown locations does the stored status decide the ad type;
                // elsewhere the flag is set to personalized without asking.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus){
                        case UNKNOWN:
                            // No answer recorded yet, so the user is asked. The flag and
                            // preferences change later, when the form closes.
                            showConsentForm();
                            break;
                        case PERSONALIZED:
                            personalizedAds = true;
                            // These branches set the in-memory flag but write only consentAsked,
                            // not adsPersonalized.
                            settings.saveIntPreference("consentAsked", 1, getBaseContext());
                            break;
                        case NON_PERSONALIZED:
                            personalizedAds = false;
                            settings.saveIntPreference("consentAsked", 1, getBaseContext());
                            break;
                        default:
                            break;
                    }
                }
                else{
                    //the user is not in EU so we can show personalized ads here
                    AppLog.debug(logTag, "Not in EU, displaying personalized ads");
                    settings.saveIntPreference("consentAsked", 1, getBaseContext());
                    personalizedAds = true;
                }
            }

            // Nothing is changed on failure, so personalizedAds keeps whatever value onCreate gave
            // it.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    // Ask the user to turn on notifications if they are disabled
    public void showNotificationDialog() {
        // Runs after every successful check-in, but shows a dialog only while notifications are
        // off for this app.
        boolean isEnableNotification = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
        if(!isEnableNotification){
            // Each localize call takes six variants in the same order: Spanish, English,
            // Portuguese, French, German, Russian.
            String message = settings.localize("Activa las notificaciones para recibir alertas sobre descuentos y ofertas especiales", "Turn on notifications to receive news about sales and special offers", "Ative as notificações para receber notícias sobre descontos e ofertas especiais", "Activez les notifications pour recevoir les actualités sur les r\u00e9du\u0441tions et les offres spéciales", "Aktiviere Mitteilungen, um über Rabatte und Sonderangebote zu erfahren", "Включите уведомления, чтобы получать новости о скидках и специальных предложениях", getBaseContext());
            AlertDialog.Builder i = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            i.setTitle(settings.localize("Notificaciones", "Notifications", "Notificações", "Notifications", "Mitteilungen", "Уведомления", getBaseContext()));
            i.setMessage(message);
            // Not cancelable, so the dialog closes only through one of its two buttons.
            i.setCancelable(false);
            String cancelText = settings.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext());
            // Cancel only closes the dialog; nothing is stored, so the prompt returns after the
            // next successful check-in.
            i.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            String openSettingsText = settings.localize("Ajustes", "Settings", "Ajustes", "Réglages", "Einstellungen", "Настройки", getBaseContext());
            i.setPositiveButton(openSettingsText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI for this app makes the system settings open on this app's own
                    // detail page.
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                }
            });
            AlertDialog dialog  = i.create();
            dialog.show();
        }
    }

    /**
     * Calls the getCoins function with the event number. It takes the reply data as a map and,
     * when the map has no "error" key, stores the balance and check-in date in fields and
     * preferences, then redraws the balance and check-in button.
     */
    public void fetchCoins(){
        functions
                .getHttpsCallable("getCoins")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        HashMap<String,Object> result = (HashMap<String,Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String,Object>> task) {
                        // On failure nothing is shown to the user, and the balance drawn from the
                        // cached preference in onCreate stays on screen.
                        if (!task.isSuccessful()) {
                            // Task failed with an exception
                            AppLog.info(logTag, "!task: "+task.getException());
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                // Function errors also log the details the function attached.
                                ffe.getCode();
                                Object details = ffe.getDetails();
                                AppLog.info(logTag, "getCoins exc: "+details);
                            }
                        } else {
                            HashMap<String,Object> result = task.getResult();  // Result of the task
                            // A reply carrying an "error" key is only logged; the fields and views
                            // keep their cached values.
                            if(!result.containsKey("error")) {
                                AppLog.info(logTag, "success: " + String.valueOf(result));
                                // Reset before parsing, so a reply without a coins value shows and
                                // saves a zero balance. A reply value of 120 becomes the int 120
                                // through its text form.
                                coins = 0;
                                if (result.get("coins") != null) {
                                    coins = Integer.parseInt(result.get("coins").toString());
                                }
                                settings.saveIntPreference("coins", coins, getBaseContext());
                                // checkedIn is replaced only when the reply carries one, so an
                                // absent value keeps the cached date.
                                if (result.get("checkedIn") != null) {
                                    checkedIn = result.get("checkedIn").toString();
                                    settings.saveStringPreference("checkedIn", checkedIn, getBaseContext());
                                }
                                // The balance is redrawn before the check-in button, and the
                                // button compares the new checkedIn with today's date.
                                updateBalance();
                                updateCheckInButton();
                            }
                            else{
                                AppLog.info(logTag, "error: " + String.valueOf(result));
                            }
                        }
                    }
                });
    }

    /**
     * Only the text colour changes; the button stays disabled and half transparent from bindViews.
     * With the default limit of 20, a count of 19 gives green and 20 gives grey.
     */
    public void updateAdButton(){
        if(adsWatched < dailyLimit) {
            adButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else{
            adButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Decides from checkedIn and checkedInToday whether today's check-in is still open. It colours
     * the button green when open and grey when used, and it sets checkedInToday when the stored
     * date equals today's.
     */
    public void updateCheckInButton(){
        // No stored date and no flag means the user has never checked in, so the button is open.
        if(checkedIn == null && !checkedInToday){
            checkedInToday = false;
            checkInButton.setTextColor(Color.argb(255, 76, 218, 100));
        }
        else {
            // Once the flag is set, the date is not compared again. This also covers the case
            // where checkedIn is still null after an "already" reply.
            if(checkedInToday){
                checkInButton.setTextColor(Color.argb(255, 170, 170, 170));
            }
            else {
                Date today = new Date();
                String todayDate = dateFormat.format(today);

                // Plain text comparison in yyyy-MM-dd form on the device zone. A check-in stored
                // under yesterday's date differs from today's text, so the button reopens.
                if (!checkedIn.equals(todayDate)) {
                    checkedInToday = false;
                    checkInButton.setTextColor(Color.argb(255, 76, 218, 100));
                } else {
                    checkedInToday = true;
                    checkInButton.setTextColor(Color.argb(255, 170, 170, 170));
                }
            }
        }

    }

    /**
     * Writes the reward amounts as "+10" and "+5" with the defaults, and the rate of 100 coins
     * against pack "1" in the local currency.
     */
    public void updatePriceText(){
        checkInCoins.setText("+"+checkInPrice);
        adCoins.setText("+"+adPrice);
        String localizedPackPrice = "";
        // A localized price is used only when a price locale is stored and the listener found a
        // matching document with pack "1". For example, {"1": 2, "currency": "X"} gives "100 coins
        // = 2X".
        if((priceLocale != null) && (priceLocale.length() > 0) && (prices != null) && (prices.size() > 0) && (prices.get("1") != null)){
            localizedPackPrice = prices.get("1")+prices.get("currency").toString();
        } else{
            // Shown until the listener delivers a matching price document, or when none matches
            // the locale.
            localizedPackPrice = "1$";
        }
        rateTitle.setText("100 "+settings.localize("monedas", "coins", "moedas", "jetons", "Coins", "монет", getBaseContext()) + " = "+localizedPackPrice);
    }

    /**
     * Hides the spinner and shows the balance again; the check-in click does the reverse while its
     * request runs. With coins at 120 in English the text reads "120 coins".
     */
    public void updateBalance(){
        balanceProgress.setVisibility(View.INVISIBLE);
        balance.setVisibility(View.VISIBLE);
        balance.setText(""+coins+" "+settings.localize("monedas", "coins", "moedas", "jetons", "Coins", "монет", getBaseContext()));
    }

    /**
     * Must run after setContentView, since every lookup searches the inflated rewards layout. Also
     * attaches the back and check-in click handlers and styles the views.
     */
    public void bindViews(){
        navigation = (LinearLayout) findViewById(R.id.navigation);
        navigationTitle = (TextView) findViewById(R.id.navigationTitle);
        backButton = (ImageButton) findViewById(R.id.backButton);
        // The back arrow only closes this screen; no result is returned.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        balanceTitle = (TextView) findViewById(R.id.balanceTitle);
        balance = (TextView) findViewById(R.id.balance);
        balanceProgress = (ProgressBar) findViewById(R.id.balancePB);
        rateTitle = (TextView) findViewById(R.id.rateTitle);
        checkInButton = (Button) findViewById(R.id.checkInButton);
        checkInCoinsTitle = (TextView) findViewById(R.id.checkInCoinsTitle);
        checkInCoins = (TextView) findViewById(R.id.checkInCoins);
        adButton = (Button) findViewById(R.id.adButton);
        adCoinsTitle = (TextView) findViewById(R.id.adCoinsTitle);
        adCoins = (TextView) findViewById(R.id.adCoins);

        //ad
        adView = (AdView) findViewById(R.id.adView);

        settings.applyFont(headerTitle, "regular", getBaseContext());
        settings.applyFont(balanceTitle, "regular", getBaseContext());
        settings.applyFont(balance, "demi", getBaseContext());
        settings.applyFont(rateTitle, "regular", getBaseContext());
        settings.applyFont(checkInButton, "bold", getBaseContext());
        settings.applyFont(checkInCoinsTitle, "regular", getBaseContext());
        settings.applyFont(checkInCoins, "bold", getBaseContext());
        settings.applyFont(adButton, "bold", getBaseContext());
        settings.applyFont(adCoinsTitle, "regular", getBaseContext());
        settings.applyFont(adCoins, "bold", getBaseContext());



        int progressColor = Color.argb(255,76,218,100);
        // MULTIPLY tints the spinner's drawable with the same green used for open buttons.
        balanceProgress.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.MULTIPLY);

        settings.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        String navText = settings.localize("GANAR MONEDAS", "EARN COINS", "GANHAR MOEDAS", "GAGNER DES JETONS", "COINS VERDIENEN", "ЗАРАБОТАТЬ МОНЕТЫ", getBaseContext());
        navigationTitle.setText(navText);

        String headerText = settings.localize("Gana monedas para comprar las secciones, las funciones y los fondos para el perfil de tu evento", "Earn coins to purchase sections, functions and backgrounds for your event profile", "Ganhe moedas para comprar seções, funções e fundos para o perfil do seu evento", "Gagnez des jetons pour acheter des sections, des fonctions et des fonds pour le profil de votre événement", "Verdiene Coins, um Abschnitte, Features und Hintergrundbilder für dein Event-Profil zu kaufen", "Зарабатывайте монеты, чтобы покупать разделы, функции и фоны для профиля своего мероприятия", getBaseContext());
        headerTitle.setText(headerText);

        balanceTitle.setText(settings.localize("Tu saldo", "Your balance", "Seu saldo", "Votre solde", "Dein Guthaben", "Ваш баланс", getBaseContext()));
        checkInButton.setText(settings.localize("Recompensa diaria", "Daily check in", "Check-in diário", "Vérification quotidienne", "Tägliche Anmeldung", "Ежедневная регистрация", getBaseContext()));
        checkInCoinsTitle.setText(settings.localize("monedas:", "coins:", "moedas:", "jetons :", "Coins:", "монет:", getBaseContext()));
        adButton.setText(settings.localize("Ver el vídeo", "Watch the video", "Assista ao vídeo", "Voir la promo", "Video anschauen", "Посмотреть видео", getBaseContext()));
        adCoinsTitle.setText(settings.localize("monedas:", "coins:", "moedas:", "jetons :", "Coins:", "монет:", getBaseContext()));


        // Claims today's reward through the dailyCheckIn function. The click is handled locally
        // when checkedInToday is already set, so no request is sent. It reads fields that onCreate
        // fills after bindViews returns, which is fine because clicks arrive only after onCreate.
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkedInToday) {
                    // Swaps the balance for the spinner until the reply arrives. Every completion
                    // path ends with updateBalance, which swaps them back.
                    balance.setVisibility(View.INVISIBLE);
                    balanceProgress.setVisibility(View.VISIBLE);

                    Map<String, Object> data = new HashMap<>();
                    data.put("eventNumber", eventNumber);
                    // The requested reward is the local checkInPrice (10 unless a preference says
                    // otherwise), and the zone id lets the reply's date follow the user's local
                    // day.
                    data.put("coins", checkInPrice);
                    data.put("timezone", timeZoneId);

                    functions
                            .getHttpsCallable("dailyCheckIn")
                            .call(data)
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                                    // This continuation runs on either success or failure, but if the task
                                    // has failed then getResult() will throw an Exception which will be
                                    // propagated down.
                                    HashMap<String,Object> result = (HashMap<String,Object>) task.getResult().getData();
                                    return result;
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                @Override
                                public void onComplete(Task<HashMap<String,Object>> task) {
                                    // On a failed call the user sees a retry toast, and the flag
                                    // stays false, so the button remains usable.
                                    if (!task.isSuccessful()) {
                                        // Task failed with an exception
                                        AppLog.info(logTag, "!task: "+task.getException());
                                        Exception e = task.getException();
                                        if (e instanceof FirebaseFunctionsException) {
                                            FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                            ffe.getCode();
                                            Object details = ffe.getDetails();
                                            AppLog.info(logTag, "getCoins exc: "+details);
                                        }
                                        settings.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());
                                        updateBalance();
                                    } else {
                                        HashMap<String,Object> result = task.getResult();  // Result of the task
                                        // Success updates the balance only when the reply carries
                                        // coins, unlike fetchCoins, which resets it to zero. The
                                        // flag is not set directly; updateCheckInButton sets it
                                        // once the returned date equals today's.
                                        if(!result.containsKey("error")) {
                                            AppLog.info(logTag, "success: " + String.valueOf(result));
                                            if (result.get("coins") != null) {
                                                coins = Integer.parseInt(result.get("coins").toString());
                                            }
                                            settings.saveIntPreference("coins", coins, getBaseContext());
                                            if (result.get("checkedIn") != null) {
                                                checkedIn = result.get("checkedIn").toString();
                                                settings.saveStringPreference("checkedIn", checkedIn, getBaseContext());
                                            }
                                            //show notifications dialog
                                            showNotificationDialog();


                                            //schedule notification for tomorrow
                                            Calendar calendar = Calendar.getInstance();
                                            // One calendar day ahead in the device zone, formatted
                                            // like the check-in dates, for example to tag
                                            // tomorrow's reminder.
                                            calendar.add(Calendar.DAY_OF_YEAR, 1);
                                            Date tomorrow = calendar.getTime();
                                            String tomorrowDate = dateFormat.format(tomorrow);
                                            AppLog.info(logTag, "tomorrow date:"+tomorrowDate);

                                            String checkInNotificationText = settings.localize("¡Conéctate hoy a la app y recibe monedas!", "Check in today and get your coins!", "Faça hoje seu check-in no aplicativo e receba moedas!", "Passez la vérification aujourd'hui et gagnez des jetons !", "Melde dich heute bei der App an und erhalte Coins", "Отметьтесь сегодня в приложении и получите монеты!", getBaseContext());
                                            // The id carries tomorrow's date, so onCreate on that
                                            // date cancels it with "checkIn-" plus that day's
                                            // date. Opening the screen that day therefore removes
                                            // the pending reminder.
                                            settings.scheduleNotification("", checkInNotificationText, 86400, "checkIn-"+tomorrowDate, getBaseContext());
                                        }
                                        else{
                                            // The server reports a check-in already made today.
                                            // Setting the flag greys the button, and later clicks
                                            // get the local toast without calling the function.
                                            if(result.get("error") != null && result.get("error").toString().equals("already")) {
                                                checkedInToday = true;
                                                settings.showErrorToast("Ya tienes tu recompensa diaria. ¡Vuelve mañana!", "You have already checked in today, come back tomorrow!", "Você já fez check-in hoje, volte amanhã!", "Vous avez déjà passé la vérification aujourd'hui. On se reverra demain !", "Du hast dich heute schon angemeldet, komm morgen wieder!", "Вы уже регистрировались сегодня, возвращайтесь завтра!", getBaseContext());
                                            }
                                            else{
                                                settings.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());
                                            }
                                            AppLog.info(logTag, "error: " + String.valueOf(result));
                                        }
                                    }
                                    // Runs after every branch, so the button colour and the
                                    // balance view are refreshed whether the call succeeded or
                                    // not.
                                    updateCheckInButton();
                                    updateBalance();
                                }
                            });
                }
                else{
                    settings.showErrorToast("Ya tienes tu recompensa diaria. ¡Vuelve mañana!", "You have already checked in today, come back tomorrow!", "Você já fez check-in hoje, volte amanhã!", "Vous avez déjà passé la vérification aujourd'hui. On se reverra demain !", "Du hast dich heute schon angemeldet, komm morgen wieder!", "Вы уже регистрировались сегодня, возвращайтесь завтра!", getBaseContext());
                }
            }
        });

        // The ad reward button is shown faded and disabled; no click handler is attached in this
        // class, and updateAdButton only recolours it.
        adButton.setAlpha(0.5f);
        adButton.setEnabled(false);
    }

    /**
     * Orders the setup: views first, then cached preferences with defaults, consent, the banner
     * request, the price listener and the server balance fetch. The synchronous redraws run last
     * so the cached values appear while the asynchronous replies are pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards);

        // Views must be bound before the update calls below use them.
        bindViews();

        // The profile preferences file supplies the event number sent to both functions and the
        // locale used to choose a price document.
        prefs = getSharedPreferences("profile",MODE_PRIVATE);
        eventNumber = prefs.getString("eventNumber", "");
        priceLocale = prefs.getString("priceLocale", "");

        coins = settings.getIntPreference("coins", getBaseContext());
        checkedIn = settings.getStringPreference("checkedIn", getBaseContext());

        checkInPrice = settings.getIntPreference("checkInPrice", getBaseContext());
        // Zero counts as "not stored", so the default applies. A stored 0 therefore gives 10 coins
        // per check-in, and the same rule gives 5 per ad and a limit of 20.
        if(checkInPrice == 0){
            checkInPrice = 10;
        }

        adPrice = settings.getIntPreference("adPrice", getBaseContext());
        if(adPrice == 0){
            adPrice = 5;
        }

        dailyLimit = settings.getIntPreference("dailyLimit", getBaseContext());
        if(dailyLimit == 0){
            dailyLimit = 20;
        }

        firestore = FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        // Must exist before updateCheckInButton and the todayDate below, which both format with
        // it.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date today = new Date();
        String todayDate = dateFormat.format(today);

        // Asynchronous: its callbacks may change personalizedAds after the banner request below
        // has been built.
        requestConsentInfo();

        // Keyed by today's date, so each new day starts from the preference's value for a key not
        // yet written.
        adsWatched = settings.getIntPreference("adsWatched-"+todayDate, getBaseContext());
        //hide the ad view
        adView.setAlpha(0f);
        //create ad request
        if(settings.getIntPreference("adsPersonalized", getBaseContext()) == 1){
            personalizedAds = true;
        }
        AdRequest adRequest;
        if(personalizedAds == true){
            adRequest = new AdRequest.Builder().build();
        }
        else{
            // The "npa" extra of "1" asks the AdMob adapter for non-personalized ads when no
            // personalized consent is stored.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        adView.loadAd(adRequest);

        // Listens to every document in the prices collection and keeps the one whose iso field
        // matches priceLocale.
        CollectionReference docRef = firestore.collection("purchase").document("settings").collection("prices");

        // Subscribe to price updates
        pricesRegistration = docRef.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshots,
                                FirebaseFirestoreException e) {
                // Cleared before the error check, so a failed listen leaves an empty map while the
                // rate text keeps its last value.
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.warn(logTag, "Listen failed.", e);
                    return;
                }

                // Each matching document overwrites prices and redraws the text, so with several
                // matches the last one iterated wins.
                for (QueryDocumentSnapshot doc : snapshots) {
                    if(doc.get("iso") != null){
                        if(doc.get("iso").toString().equals(priceLocale)){
                            prices = doc.getData();
                            // update prices text
                            updatePriceText();
                        }
                    }
                }
            }
        });

        // Same zone that dateFormat uses, so the dates compared on the device and the zone sent to
        // the server agree.
        timeZoneId = Calendar.getInstance(TimeZone.getDefault()).getTimeZone().getID();
        AppLog.info(logTag, "timezone:"+timeZoneId);

        // Asynchronous; its reply redraws the balance and button again after the cached values
        // drawn below.
        fetchCoins();

        updatePriceText();

        // Uses the cached checkedIn date, which can grey the button before the server replies.
        updateCheckInButton();

        updateAdButton();

        updateBalance();

        //clear checkIn notification if exists
        settings.cancelNotification("checkIn-"+todayDate, getBaseContext());

        // Applied after all views are set up; the helper receives this activity's window.
        settings.setFullscreenSystemUi(getWindow());
    }

    @Override
    protected void onDestroy() {
        // Detaches the Firestore listener so snapshot events stop reaching this finished activity
        // and its views. The null check and reset keep a second call harmless.
        if (pricesRegistration != null) {
            pricesRegistration.remove();
            pricesRegistration = null;
        }
        super.onDestroy();
    }
}
