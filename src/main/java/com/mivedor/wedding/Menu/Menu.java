/*
 * Runs the main menu screen of one event. It reads the event number and user id from the "profile"
 * preferences, then keeps three Firestore snapshot listeners for the menu design, the colours and
 * the images; these rebuild the section list, restyle the cards, and cache or show the main image.
 * The first onResume fades the background in through loadBackground and animateIn, and only after
 * that sequence sets contentShown does later content appear at once. When userId is 2 the screen
 * also builds a purchase or invite card from purchase state and stored texts, schedules local
 * notifications and may ask for notification access. A countdown card shows either a text or a
 * days/hours/minutes figure refreshed on a Handler that onPause clears, and the exit button clears
 * the stored event and removes the listeners.
 */
package com.mivedor.wedding.Menu;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.MyNotificationPublisher;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Screen state lives in package-private fields that the listener callbacks, the lifecycle methods
 * and the card builders all read and write. The int flags below stand in for booleans, and this
 * class only ever sets them to 0 or 1.
 */
public class Menu extends AppCompatActivity {

    public Menu() {
        new ArrayList<>();
    }

    String logTag = "Menu";
    /**
     * Main menu entries: section maps whose "number" is 100 or less, plus the Administration entry
     * put first for userId 2. The list is rebuilt from scratch on every design snapshot and handed
     * to MenuAdapter.
     */
    List<Map<String, Object>> sections;
    /**
     * Entries numbered 101 to 199 from the same snapshot, plus the admin entry for userId 2;
     * numbers of 200 and above go into neither list.
     */
    List<Map<String, Object>> extraSections;
    MenuAdapter adapter;
    RecyclerView listView;
    NestedScrollView scrollView;
    /**
     * Read once in onCreate from the "profile" preferences. It is appended to "event" to name the
     * Firestore event document, and it also builds the messaging topic names and goes into each
     * rating document.
     */
    String eventNumber;
    /**
     * Only ever compared against 2 in this class. That value adds the Administration entry,
     * enables the purchase/invite card and notification scheduling, subscribes two extra topics
     * and changes the exit dialog.
     */
    int userId;
    /**
     * Set to 1 by updateCountdown or tickCountdown when something is to be shown, and reset to 0
     * at the start of every design snapshot. animateIn and resizeScrollInset read it to decide
     * whether to fade in and reserve space for the countdown card.
     */
    int countdownActive;
    /**
     * The "countdown" map of the design document; the keys read are status, day, date and
     * position. It is null when the document has no such field, and every method that reads it
     * except placeCountdown and addCalendarReminder checks for that first.
     */
    Map<String, Object> countdown;
    /**
     * Purchase ids loaded from stored preferences. removeStaleNotifications, buildPurchaseSection
     * and showPurchaseCard test membership in it, and "idPurchaseAll" on its own hides the
     * purchase card.
     */
    List<String> purchasedIds;
    /**
     * scheduledDiscounts, scheduledNotifications and sectionDiscounts are loaded in onCreate
     * before cancelScheduledNotifications empties their stored copies, so the fields keep what was
     * stored at launch. Only scheduledNotifications is reloaded later, in onResume and after each
     * scheduling step.
     */
    List<String> scheduledDiscounts;
    List<String> scheduledNotifications;
    /**
     * Only its emptiness is tested. markSectionDiscounts may append "hasDiscount" to it, and
     * nothing in this class writes it back to storage.
     */
    List<String> sectionDiscounts;
    /**
     * Promotional text entries, each holding six localized texts and a purchaseId.
     * removeStaleNotifications loads and trims the list, fillDefaultNotifications rebuilds it, and
     * buildPurchaseSection picks the first entry not yet purchased.
     */
    List<Map<String, Object>> notificationsList;
    /**
     * Reused map that describes the card shown above the menu. buildPurchaseSection overwrites its
     * keys in place, so a key written once, such as purchaseId, stays until it is overwritten;
     * openStoryboard reads storyboard and storyboardId from it.
     */
    Map<String, Object> purchaseSection = new HashMap<>();
    /**
     * Value of the design document's "position" field. resizeScrollInset treats "low" and
     * "verylow" specially and handles every other value like "standard".
     */
    String layoutPosition = "standard";
    /**
     * Is 1 while the purchase card is shown. animateIn reads it to fade the card in, and
     * resizeScrollInset reads it to subtract the card's measured height.
     */
    int notificationActive = 0;
    private FirebaseAuth auth;
    /**
     * Stays 0 until the second delayed callback in animateIn runs. Before that, new main images
     * are only cached and the cards stay hidden, and onResume restarts the fade-in path instead of
     * refreshing the cards.
     */
    int contentShown = 0;

    ImageView mainImage;
    ImageButton exitButton;
    Space scrollInset;
    RelativeLayout countdownView;
    CardView cardViewCountdown;
    RelativeLayout countdownBackground;
    ImageButton remindButton;
    AppCompatTextView countdownTitle;
    AppCompatTextView daysValue;
    AppCompatTextView daysTitle;
    AppCompatTextView hoursValue;
    AppCompatTextView hoursTitle;
    AppCompatTextView minutesValue;
    AppCompatTextView minutesTitle;
    CardView cardView;
    RelativeLayout notificationLayout;
    CardView cardViewNotification;
    RelativeLayout notificationBackground;
    TextView notificationText;
    RelativeLayout notificationView;
    TextView notificationTitle;
    ImageButton notificationIcon;
    LinearLayout contentLayout;
    SharedPreferences preferences;
    FirebaseFirestore firestore;
    /**
     * The three snapshot registrations; the exit confirmation removes all three before it calls
     * finish().
     */
    ListenerRegistration designListener;
    ListenerRegistration colorsListener;
    ListenerRegistration imagesListener;
    /**
     * Shared helper for preferences, localization, fonts, colours, images and notification
     * scheduling; nearly every method here goes through it.
     */
    WeddingViewHelper prefs = new WeddingViewHelper();
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Display density captured in onCreate; resizeScrollInset uses it to turn its dp result into
     * pixels.
     */
    float density = 0;
    /**
     * Used only for the countdown refresh ticks, so that onPause can cancel them all with
     * removeCallbacksAndMessages(null).
     */
    Handler handler = new Handler();
    /**
     * Per-instance guards for the rating prompt: ratingPrompted keeps it to one request per
     * activity instance, and resumeCount counts onResume calls.
     */
    int ratingPrompted;
    int resumeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        // bindViews must follow setContentView, because it looks views up in the inflated menu
        // layout and wires their click handlers; the listener callbacks below use those views.
        bindViews();

        firestore = FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        // The preferences field supplies eventNumber, userId and eventTitle; the other stored
        // values in this class are read through the prefs helper.
        preferences = getSharedPreferences("profile", MODE_PRIVATE);

        listView = findViewById(R.id.listView);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change its own
        // size, so updates can skip a full relayout of the list.
        listView.setHasFixedSize(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);

        eventNumber = preferences.getString("eventNumber", "");
        // userId falls back to 0 when unset, which sends the user down every branch meant for
        // values other than 2.
        userId = preferences.getInt("userId",0);
        purchasedIds = prefs.getStringList("purchasedIds", getBaseContext());
        scheduledDiscounts = prefs.getStringList("scheduledDiscounts", getBaseContext());
        scheduledNotifications = prefs.getStringList("scheduledNotifications", getBaseContext());
        sectionDiscounts = prefs.getStringList("sectionDiscounts", getBaseContext());
        // Runs after purchasedIds is loaded, because it drops promotional entries whose purchaseId
        // is already bought. It also runs before the listeners are registered, because
        // buildPurchaseSection, reached from their callbacks, reads notificationsList.
        removeStaleNotifications();

        density = getBaseContext().getResources().getDisplayMetrics().density;

        // Listens to events/event<N>/design/menu. Each snapshot resets the countdown flag,
        // rebuilds both section lists and the purchase and countdown cards, then resizes the
        // spacer above the list.
        designListener = firestore.collection("events").document("event"+eventNumber).collection("design").document("menu").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e == null && snapshot != null) {
                    if (snapshot.exists()) {
                        // Reset before updateCountdown runs, so a countdown removed from the
                        // document stops counting as active for animateIn and resizeScrollInset.
                        countdownActive = 0;
                        if(snapshot.get("position")!=null) {
                            layoutPosition = snapshot.get("position").toString();
                        }
                        // Fresh lists on each snapshot, so entries removed from the document
                        // disappear instead of piling up.
                        sections = new ArrayList<>();
                        extraSections = new ArrayList<>();
                        countdown = (Map<String, Object>) snapshot.get("countdown");
                        showPurchaseCard();
                        updateCountdown();
                        // For userId 2 a locally built Administration entry goes first into both
                        // lists. Its number 99 is within the range that the loop below sends to
                        // the main list.
                        if(userId==2){
                            Map<String, Object> elements = new HashMap<>();
                            elements.put("icon", "editadmin");
                            elements.put("number", 99);
                            elements.put("title", "");
                            elements.put("titleEs", "Administración");
                            elements.put("titleEn", "Administration");
                            elements.put("titlePt", "Gerenciamento");
                            elements.put("titleFr", "Administration");
                            elements.put("titleDe", "Administration");
                            elements.put("titleRu", "Администрирование");
                            elements.put("storyboard", "Administration");
                            elements.put("storyboardId", "Administration");
                            sections.add(elements);
                            extraSections.add(elements);
                        }
                        List<Map<String, Object>> fields = (List<Map<String, Object>>) snapshot.get("sections");
                        // Splits entries by the numeric "number" field: 12 goes to sections, 150
                        // to extraSections, and 250 to neither. A value that does not parse as an
                        // int throws NumberFormatException.
                        for (int i=0; i<fields.size(); i++){
                            if(Integer.parseInt(fields.get(i).get("number").toString())>100) {
                                if(Integer.parseInt(fields.get(i).get("number").toString())<200) {
                                    extraSections.add(fields.get(i));
                                }
                            }else{
                                sections.add(fields.get(i));
                            }
                        }
                        // The adapter is created on the first snapshot only. Later snapshots pass
                        // the new lists to updateSections, so the RecyclerView keeps the same
                        // adapter.
                        if(adapter == null) {
                            adapter = new MenuAdapter(Menu.this, sections, extraSections);
                            try {
                                listView.setAdapter(adapter);
                            } catch (Exception alert_error) {
                                alert_error.printStackTrace();
                            }
                        }else{
                            adapter.updateSections(sections, extraSections);
                        }

                        // Comes after the lists are rebuilt, because the inset height depends on
                        // sections.size() and on the countdown flag that updateCountdown has just
                        // set.
                        resizeScrollInset();

                        cardView.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
                    }
                } else {
                    // Reached when e is set or the snapshot is null. On PERMISSION_DENIED the ID
                    // token is fetched again with forceRefresh set and its custom claims are
                    // logged; Firestore ends a listener after an error, and nothing here registers
                    // it again.
                    AppLog.error(logTag, "Listen failed.", e);
                    if(e.getCode()!=null && e.getCode()== FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                        auth.getCurrentUser().getIdToken(true).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult result) {
                                AppLog.debug(logTag, "claims: " + result.getClaims());
                            }
                        });
                    }
                }
            }
        });

        // Listens to the colors design document and stores its data through saveFloatSettings. It
        // then refreshes everything that reads those colours back from prefs: the adapter rows,
        // the menu card, the purchase card and the countdown.
        colorsListener = firestore.collection("events").document("event"+eventNumber).collection("design").document("colors").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e == null && snapshot != null) {
                    Map<String, Object> dataMap = snapshot.getData();
                    prefs.saveFloatSettings(dataMap, getBaseContext());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    cardView.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
                    showPurchaseCard();
                    updateCountdown();
                } else {
                    AppLog.error(logTag, "Listen failed.", e);
                }
            }
        });

        // Listens to every document in the event's images collection and acts only on the ids
        // "main" and "background", each of which carries an "image" field.
        imagesListener = firestore.collection("events").document("event"+eventNumber).collection("images").addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {
                if (e != null) {
                    AppLog.error(logTag, "Listen failed.", e);
                    return;
                }
                for (QueryDocumentSnapshot document : value) {
                    if (document.getId().equals("main")) {
                        // After the fade-in has finished, a new main image goes on screen through
                        // loadImageWithFallback; before that, it is only passed to cacheImage
                        // under the "main" key.
                        if(contentShown==1) {
                            prefs.loadImageWithFallback(document.get("image").toString(), "main", "background", mainImage, getBaseContext());
                        }else{
                            prefs.cacheImage(document.get("image").toString(), "main", getBaseContext());
                        }
                    }else if (document.getId().equals("background")) {
                        prefs.cacheImage(document.get("image").toString(), "background", getBaseContext());
                    }
                }
            }
        });

        subscribeTopics();
        // Cancels every scheduled id recorded at launch and stores empty scheduledNotifications,
        // scheduledDiscounts and sectionDiscounts lists; the fields read above keep their launch
        // values.
        cancelScheduledNotifications();
        prefs.setFullscreenSystemUi(getWindow());

        // Counts activity creations in the "session" preference; onResume needs a count of at
        // least 3 before it asks for a rating.
        prefs.saveIntPreference("session", prefs.getIntPreference("session", getBaseContext())+1, getBaseContext());

        AppLog.verbose("onCreate", "maxMemory:" + Long.toString(Runtime.getRuntime().maxMemory()));
        AppLog.verbose("onCreate", "memoryClass:" + Integer.toString(((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()));

        //Notifications
        MyNotificationPublisher no = new MyNotificationPublisher();
        Notification.Builder builder = new Notification.Builder(getBaseContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id set on the builder matches
        // the channel registered here with high importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.mivedor.wedding.channelId");
            NotificationChannel channel = new NotificationChannel("com.mivedor.wedding.channelId", "Wedding", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows so colour or font changes stored while the screen was hidden show up.
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        cardView.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
        // On a resume before the fade-in has completed, this sizes the spacer and starts the
        // background fade-in. Once contentShown is 1, a resume instead rebuilds the purchase card
        // and restarts the countdown, whose tick onPause cancelled.
        if(contentShown==0){
            resizeScrollInset();
            loadBackground();
        }else{
            showPurchaseCard();
            updateCountdown();
        }
        // Reloaded so buildPurchaseSection sees ids scheduled or cleared since onCreate.
        scheduledNotifications = prefs.getStringList("scheduledNotifications", getBaseContext());
        // Asks for a rating once per instance, when at least three sessions are recorded and this
        // is the fourth onResume of the instance; resumeCount is 0 on the first call and goes up
        // after the check.
        if(ratingPrompted == 0 && prefs.getIntPreference("session", getBaseContext())>=3 && resumeCount == 3){
            ratingPrompted = 1;
            requestAppRating();
        }
        resumeCount++;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending countdown ticks so they do not run while the screen is paused. The fade-in
        // callbacks posted by animateIn use their own Handler objects, so this call does not
        // cancel them.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 20 is the code the reminder button uses for its WRITE_CALENDAR request.
        switch (requestCode) {
            case 20: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is handled the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addCalendarReminder();
                } else {
                    // On denial a non-cancelable dialog offers to open this app's system details
                    // page, where the permission can be granted; Cancel just closes it.
                    AlertDialog.Builder settingsWarning = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    settingsWarning.setTitle(prefs.localize("Calendario", "Calendar", "Calendário", "Calendrier", "Kalender","Календарь",getBaseContext()));
                    settingsWarning.setMessage(prefs.localize("La app no tiene acceso a tu calendario. Puedes configurarlo desde Ajustes.",
                            "The app has no access to your calendar. You can fix this by going to Settings.",
                            "O aplicativo não tem acesso ao seu calendário. Você pode corrigir isso em Ajustes.",
                            "L'application n'a pas de permis à votre calendrier. Passez aux Réglages pour ajuster.",
                            "Die App hat keinen Zugriff auf deinen Kalender. Um das zu beheben, gehe zu den Einstellungen.",
                            "У приложения нет доступа к вашему календарю. Чтобы это исправить нужно перейти в Настройки.", getBaseContext()));
                    settingsWarning.setCancelable(false);
                    settingsWarning.setPositiveButton(prefs.localize("Ajustes", "Settings", "Ajustes", "Réglages", "Einstellungen", "Настройки", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                        }
                    });
                    settingsWarning.setNegativeButton(prefs.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog settingsWarnings = settingsWarning.create();
                    settingsWarnings.show();
                }
                return;
            }
        }
    }

    public void requestAppRating() {
        // The whole flow is skipped once "appRated" is 1, which is stored after a successful
        // review-flow request.
        if (prefs.getIntPreference("appRated", getBaseContext()) == 0) {

            // Google In-App Review approach
            ReviewManager manager = ReviewManagerFactory.create(this);
            // The callback is a lambda, so this inside it is the Menu activity, and the dialogs
            // below use it as their context.
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    prefs.saveIntPreference("appRated", 1, getBaseContext());
                } else if(prefs.getIntPreference("appPreRated", getBaseContext()) == 0) {
                    // Fall back to the custom rating dialog
                    Drawable icon = ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher);

                    // When the review request fails and "appPreRated" is 0, the RatingDialog is
                    // built with localized texts, and each of its three listeners receives this
                    // activity.
                    com.codemybrainsout.ratingdialog.RatingDialog.Builder dialog = new com.codemybrainsout.ratingdialog.RatingDialog.Builder(this);
                    dialog.icon(icon);
                    dialog.session(1);
                    dialog.threshold(4);
                    dialog.title(prefs.localize(
                            "Si te gusta la aplicación, estaremos agradecidos por tu reseña",
                            "If you like the app, we'll appreciate your rating",
                            "Se você gostar do aplicativo, agradecemos sua classificação",
                            "Si vous aimez cette application, merci de laisser une note",
                            "Wenn dir die App gefällt, dann wären wir für deine Bewertung dankbar",
                            "Если вам нравится приложение, то мы будем благодарны за вашу оценку", this));
                    dialog.titleTextColor(R.color.black);
                    dialog.ratingBarColor(R.color.yellow);
                    dialog.negativeButtonText("");
                    dialog.negativeButtonTextColor(R.color.white);
                    dialog.positiveButtonText(prefs.localize("Después", "Later", "Depois", "Après", "Nachher", "Позже", getBaseContext()));
                    dialog.formTitle(prefs.localize("Sugerencias", "Suggestions", "Sugestões", "Suggestions", "Vorschläge", "Предложения", getBaseContext()));
                    dialog.formHint(prefs.localize("Apreciamos la opinión de nuestros usuarios", "We appreciate opinions of our users", "Agradecemos a opinião de nossos usuários", "Nous apprécions l'opinion de nos utilisateurs", "Wir schätzen die Meinung unserer Benutzer", "Мы ценим мнение наших пользователей", getBaseContext()));
                    dialog.formSubmitText(prefs.localize("ENVIAR", "SEND", "ENVIAR", "ENVOYER", "SENDEN", "ОТПРАВИТЬ", getBaseContext()));
                    dialog.formCancelText("");
                    dialog.onThresholdCleared(new RatingEventListener(this));
                    dialog.onRatingChanged(new RatingFeedbackListener(this));
                    dialog.onRatingBarFormSumbit(new RateListener(this));
                    dialog.build().show();
                }else if (prefs.getIntPreference("appRating", getBaseContext()) >= 5) {
                    AlertDialog.Builder ratePrompt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    ratePrompt.setTitle(prefs.localize("Valorar", "Rate", "Classificar", "Noter", "Bewertung abgeben", "Оценить", getBaseContext()));
                    ratePrompt.setMessage(prefs.localize("Si te gusta la aplicación, estaremos agradecidos por tu reseña en Google Play",
                            "If you like the app, we'll appreciate your rating on Google Play",
                            "Se você gostar do aplicativo, agradecemos sua classificação no Google Play",
                            "Si vous aimez cette application, merci de laisser une note dans Google Play",
                            "Wenn dir die App gefällt, dann wären wir für deine Bewertung bei Google Play dankbar",
                            "Если вам нравится приложение, то мы будем благодарны за вашу оценку в Google Play", getBaseContext()));
                    ratePrompt.setCancelable(false);
                    ratePrompt.setPositiveButton(prefs.localize("Valorar", "Rate", "Classificar", "Noter", "Bewertung abgeben", "Оценить", getBaseContext()), new RateDialogConfirmListener(this));
                    ratePrompt.setNegativeButton(prefs.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new RateDialogCancelListener(this));
                    AlertDialog ratePrompts = ratePrompt.create();
                    ratePrompts.show();
                }
            });
        }
    }

    public void showNotificationPermissionDialog() {
        // areNotificationsEnabled reports the app-wide notification switch; when notifications are
        // already on, no dialog is built.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (!notificationManager.areNotificationsEnabled()) {
            String message = "";
            // The message depends on userId: 2 gets the text about guest confirmations, and every
            // other value gets the text about organizer announcements.
            if (userId == 2) {
                message = prefs.localize("Activa las notificaciones para enterarte de las confirmaciones de asistencia",
                        "Turn on notifications to know when guests confirm participation",
                        "Ative as notificações para saber quando os convidados confirmam a presença",
                        "Activez les notifications pour savoir quand un(e) invité(e) accepte",
                        "Aktiviere Mitteilungen, um mitzubekommen, wenn die Gäste ihre Teilnahme bestätigen",
                        "Включите уведомления, чтобы знать, когда гости подтверждают участие", getBaseContext());
            } else {
                message = prefs.localize("Activa las notificaciones para no perder las novedades importantes de los organizadores del evento",
                        "Turn on notifications to never miss important announcements from event organizers",
                        "Ative as notificações para não perder anúncios importantes dos organizadores do evento",
                        "Activez les notifications afin de ne pas manquer les notifications importantes des organisateurs de l'événement",
                        "Aktiviere Mitteilungen, um wichtige Informationen von Organisatoren nicht zu verpassen",
                        "Включите уведомления, чтобы не пропустить важные объявления от организаторов мероприятия", getBaseContext());
            }
            // The dialog cannot be cancelled, so the user must choose Settings, which opens this
            // app's system details page, or Cancel. scheduleNotifications calls this on every
            // showPurchaseCard run, so the dialog can return on each snapshot or resume while
            // notifications stay off.
            AlertDialog.Builder notificationPrompt = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
            notificationPrompt.setTitle(prefs.localize("Notificaciones", "Notifications", "Notificações", "Notifications", "Mitteilungen", "Уведомления", getBaseContext()));
            notificationPrompt.setMessage(message);
            notificationPrompt.setCancelable(false);
            notificationPrompt.setPositiveButton(prefs.localize("Ajustes", "Settings", "Ajustes", "Réglages", "Einstellungen", "Настройки", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                }
            });
            notificationPrompt.setNegativeButton(prefs.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog notificationPrompts = notificationPrompt.create();
            notificationPrompts.show();
        }
    }


    public void loadBackground() {
        // Both cards are hidden first; the delayed callbacks in animateIn make them visible again
        // only when their flags are 1.
        countdownView.setVisibility(View.INVISIBLE);
        notificationLayout.setVisibility(View.INVISIBLE);

        // Picasso callback target. When a stored URL exists, onPrepareLoad loads it into mainImage
        // from cache and sets prepared, and onBitmapLoaded then leaves mainImage alone; a failed
        // load only starts the fade-in.
        Target targetOfficial = new Target() {
            int prepared = 0;

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                AppLog.debug(logTag, "main onBitmapLoaded prepared:" + prepared);
                if (prepared == 0) {
                    mainImage.setImageBitmap(bitmap);
                    animateIn();
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                AppLog.debug(logTag, "main onFailed");
                animateIn();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                AppLog.debug(logTag, "main onPrepare");
                if (prefs.getStringPreference("main", getBaseContext()) != null && prefs.getStringPreference("main", getBaseContext()).length() > 0) {
                    AppLog.debug(logTag, "main onPrepare url>0: " + prefs.getStringPreference("main", getBaseContext()));
                    RequestCreator cre3 = Picasso.get().load(prefs.getStringPreference("main", getBaseContext()));
                    // NetworkPolicy.OFFLINE makes Picasso read only its caches, never the network,
                    // so an image that was never cached fails instead of downloading.
                    cre3.networkPolicy(NetworkPolicy.OFFLINE);
                    cre3.into(mainImage);
                    animateIn();
                    prepared = 1;
                } else {
                    AppLog.debug(logTag, "main onPrepare url==0");
                    animateIn();
                }
            }
        };

        // A non-empty stored "main" URL goes through the target above; otherwise the bundled
        // background drawable is shown and the fade-in starts at once.
        if (prefs.getStringPreference("main", getBaseContext()).length() > 0) {
            RequestCreator cre4 = Picasso.get().load(prefs.getStringPreference("main", getBaseContext()));
            cre4.networkPolicy(NetworkPolicy.OFFLINE);
            cre4.into(targetOfficial);
        } else {
            // If decoding the full drawable runs out of memory, the resource is decoded again and
            // scaled to a fixed 360 by 643 pixel bitmap.
            try {
                mainImage.setImageResource(R.drawable.background);
            } catch (OutOfMemoryError oom) {
                Bitmap file;
                file = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                mainImage.setImageBitmap(Bitmap.createScaledBitmap(file, 360, 643, false));
            }
            animateIn();
        }
    }

    public void animateIn() {
        AppLog.debug(logTag, "animation");
        // Fades the main image in over 1000 ms; setFillAfter keeps it fully opaque after the
        // animation ends.
        AlphaAnimation fadeInAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation1.setDuration(1000);
        fadeInAnimation1.setFillAfter(true);
        mainImage.startAnimation(fadeInAnimation1);

        // At 1000 ms the menu card fades in, along with the countdown and purchase cards when
        // their flags are 1. The scroll view also moves from 0 to prefs.toPixels(50f) over a
        // further 1000 ms, driven by a ValueAnimator that feeds smoothScrollTo.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            public void run() {
                AlphaAnimation fadeInAnimation1 = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation1.setDuration(1000);
                fadeInAnimation1.setFillAfter(true);

                if (countdownActive == 1) {
                    countdownView.startAnimation(fadeInAnimation1);
                }
                AppLog.debug(logTag, "animation c:"+countdownActive + " n:"+ notificationActive);
                if (notificationActive == 1) {
                    AppLog.debug(logTag, "animation is Notification==1");
                    notificationLayout.startAnimation(fadeInAnimation1);
                }
                cardView.startAnimation(fadeInAnimation1);

                ValueAnimator anim = ValueAnimator.ofInt(0, (int) prefs.toPixels(50f, getBaseContext()));
                anim.setDuration(1000);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        scrollView.smoothScrollTo(0, animProgress);
                    }
                });
                anim.start();
            }
        }, 1000);

        // At 2000 ms the views are made VISIBLE and contentShown becomes 1, which switches the
        // image listener, showPurchaseCard, placeCountdown and onResume to their after-fade
        // branches.
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            public void run() {
                cardView.setVisibility(View.VISIBLE);
                mainImage.setVisibility(View.VISIBLE);

                if (countdownActive == 1) {
                    countdownView.setVisibility(View.VISIBLE);
                }
                AppLog.debug(logTag, "animation2");
                if (notificationActive == 1) {
                    AppLog.debug(logTag, "animation2 isNotification");
                    notificationLayout.setVisibility(View.VISIBLE);
                }
                contentShown = 1;
            }
        }, 2000);
    }

    /**
     * Sizes the empty Space above the list so the menu rows begin lower on the screen; it does
     * nothing until the first design snapshot has created sections. Heights are worked out in dp
     * with 44 per section, then multiplied by the density field to get pixels.
     */
    public void resizeScrollInset() {
        if (sections != null) {
            DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
            float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
            ViewGroup.LayoutParams params1 = scrollInset.getLayoutParams();
            int countdownPixels = 0;
            int notificationPixels = 0;
            if (countdownActive == 1 && countdown != null) {
                countdownPixels = 55;
            }
            if (notificationActive == 1) {
                // Turns the purchase card's measured pixel height back into dp, so 240 px at
                // density 3 gives 80. Before the card has been measured, this is 0.
                notificationPixels = (int) Math.round(notificationLayout.getMeasuredHeight() / displayMetrics.density);
                AppLog.debug(logTag, "notificationPixels: " + notificationPixels);
            }
            // Example with an 800 dp tall screen (2400 px at density 3) and 5 sections. "low"
            // gives (800 - 5/2*44 - 50) * 3, where 5/2 is integer division to 2, so 662 dp or 1986
            // px. "verylow" ignores the section count: (800 - 52.8 - 50) * 3 = 2091 px. The
            // default, with the countdown on and no card, gives (800 - 220 + 10 - 55) * 3 = 1605
            // px.
            if (layoutPosition != null && layoutPosition.equals("low")) {
                params1.height = (int) ((dpHeight - sections.size() / 2 * 44.0 - 50.0) * density);
            } else if (layoutPosition != null && layoutPosition.equals("verylow")) {
                params1.height = (int) ((dpHeight - (44) * 1.2 - 50) * density);
            } else {
                params1.height = (int) ((dpHeight - sections.size() * 44.0 + 10.0 - countdownPixels - notificationPixels) * density);
            }
            scrollInset.setLayoutParams(params1);
        }
    }

    /**
     * Only userId 2 gets this card. buildPurchaseSection fills purchaseSection first, under the
     * same condition that selects the showing branch below, so every text key read there has been
     * set.
     */
    public void showPurchaseCard() {
        if (userId == 2) {
            buildPurchaseSection();
            AppLog.debug(logTag, "menu paid:" + prefs.getRawFloatPreference("paid", getBaseContext()));
            // The negated test means: hide when paid is above 1 or idPurchaseAll is owned. For
            // example, paid 1.0 with no idPurchaseAll shows the card, while paid 1.5 hides it.
            if (!(prefs.getRawFloatPreference("paid", getBaseContext()) <= 1 && !purchasedIds.contains("idPurchaseAll"))) {
                // Hiding clears notificationActive and resizes the spacer, so the space kept for
                // the card goes back to the list.
                if (notificationLayout.getParent()!=null) {
                    notificationLayout.setVisibility(View.GONE);
                    notificationActive = 0;
                    resizeScrollInset();
                }
            } else {
                notificationActive = 1;
                prefs.applyFont(notificationText, "demi", getBaseContext());
                prefs.applyFont(notificationTitle, "demi", getBaseContext());
                cardViewNotification.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
                // The six variants are passed in the order used throughout this class: Spanish,
                // English, Portuguese, French, German, Russian; the title is also upper-cased.
                notificationText.setText(prefs.localize(purchaseSection.get("textEs").toString(),
                        purchaseSection.get("textEn").toString(),
                        purchaseSection.get("textPt").toString(),
                        purchaseSection.get("textFr").toString(),
                        purchaseSection.get("textDe").toString(),
                        purchaseSection.get("textRu").toString(),
                        getBaseContext()));

                notificationTitle.setText(prefs.localize(purchaseSection.get("titleEs").toString(),
                        purchaseSection.get("titleEn").toString(),
                        purchaseSection.get("titlePt").toString(),
                        purchaseSection.get("titleFr").toString(),
                        purchaseSection.get("titleDe").toString(),
                        purchaseSection.get("titleRu").toString(),
                        getBaseContext()).toUpperCase());
                notificationText.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                notificationTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                // The icon name from purchaseSection is resolved to a drawable id, then tinted
                // with the menu text colour using SRC_ATOP so it matches the texts.
                notificationIcon.setImageResource(prefs.getDrawableId(purchaseSection.get("icon").toString(), getBaseContext()));
                notificationIcon.getDrawable().setColorFilter(prefs.getMenuTextColor(getBaseContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);
                // Keeps the card at index 1 of contentLayout, taking its parent to be
                // contentLayout; placeCountdown uses indices 2 and 3 for the countdown card. The
                // card becomes visible at once only after the fade-in; before that, animateIn
                // reveals it.
                if (notificationLayout.getParent() != null
                        && ((ViewGroup) notificationLayout.getParent()).indexOfChild(notificationLayout) != 1) {
                    contentLayout.removeViewInLayout(notificationLayout);
                    contentLayout.addView(notificationLayout, 1);
                    if (contentShown == 1) {
                        notificationLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (contentShown == 1) {
                        notificationLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Runs for userId 2 whether the card ends up shown or hidden.
            scheduleNotifications();
        }
    }

    /**
     * Decides what the countdown card shows. It shows nothing unless countdown exists with status
     * "shown". A non-empty "day" value is shown as plain text; otherwise "date" is parsed and
     * shown as days, hours and minutes. Every path that shows the card calls placeCountdown.
     */
    public void updateCountdown() {
        Date date2 = null;
        if (countdown != null) {
            if (countdown.get("status") != null && countdown.get("status").toString().equals("shown")) {
                if(countdown.get("day")!=null && countdown.get("day").toString().length()>0){
                    daysValue.setVisibility(View.GONE);
                    daysTitle.setVisibility(View.GONE);
                    hoursValue.setVisibility(View.GONE);
                    hoursTitle.setVisibility(View.GONE);
                    minutesValue.setVisibility(View.GONE);
                    minutesTitle.setVisibility(View.GONE);

                    // The "day" text replaces the figures entirely, and no tick is scheduled on
                    // this path, so the text stays until the next updateCountdown.
                    countdownTitle.setText(countdown.get("day").toString());
                    countdownTitle.setVisibility(View.VISIBLE);
                    countdownActive = 1;
                    prefs.applyFont(countdownTitle, "demi", getBaseContext());
                    countdownTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));

                    cardViewCountdown.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
                    remindButton.getDrawable().setColorFilter(prefs.getMenuTextColor(getBaseContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);

                    placeCountdown();
                }else {
                    // The pattern has no explicit locale or time zone, so the date is read in the
                    // device's default zone. A value that does not match leaves date2 null, and
                    // the card is then hidden.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        date2 = simpleDateFormat.parse(countdown.get("date").toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date2 != null) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTimeInMillis(date2.getTime());

                        Date date1 = Calendar.getInstance().getTime();
                        Calendar cal1 = Calendar.getInstance();
                        cal1.setTimeInMillis(date1.getTime());

                        // Whole days, hours and minutes remaining, each truncated by the int cast.
                        // Example: 185,140,000 ms ahead gives 2 days and leaves 12,340,000 ms,
                        // which gives 3 hours and then 25 minutes; the leftover 40 seconds are
                        // dropped.
                        double timeDiff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
                        double secondsInMilli = 1000;
                        double minutesInMilli = secondsInMilli * 60;
                        double hoursInMilli = minutesInMilli * 60;
                        double daysInMilli = hoursInMilli * 24;

                        double elapsedDays = (int) (timeDiff / daysInMilli);
                        timeDiff = timeDiff - (elapsedDays * daysInMilli);

                        double elapsedHours = (int) (timeDiff / hoursInMilli);
                        double elapsedMinutes = (int) ((timeDiff - elapsedHours * hoursInMilli) / minutesInMilli);
                        // The card shows only while at least one full day remains. 20 hours ahead
                        // gives elapsedDays 0, and a past date gives 0 or less, so in both cases
                        // the card is hidden.
                        if (elapsedDays > 0) {
                            countdownActive = 1;
                            cardViewCountdown.setCardBackgroundColor(prefs.getMenuBackgroundColor(getBaseContext()));
                            remindButton.getDrawable().setColorFilter(prefs.getMenuTextColor(getBaseContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);

                            prefs.applyFont(countdownTitle, "demi", getBaseContext());
                            prefs.applyFont(daysValue, "demi", getBaseContext());
                            prefs.applyFont(daysTitle, "regular", getBaseContext());
                            prefs.applyFont(hoursValue, "demi", getBaseContext());
                            prefs.applyFont(hoursTitle, "regular", getBaseContext());
                            prefs.applyFont(minutesValue, "demi", getBaseContext());
                            prefs.applyFont(minutesTitle, "regular", getBaseContext());

                            countdownTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            daysValue.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            daysTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            hoursValue.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            hoursTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            minutesValue.setTextColor(prefs.getMenuTextColor(getBaseContext()));
                            minutesTitle.setTextColor(prefs.getMenuTextColor(getBaseContext()));

                            daysValue.setText(String.valueOf((int) elapsedDays));
                            hoursValue.setText(String.valueOf((int) elapsedHours));
                            minutesValue.setText(String.valueOf((int) elapsedMinutes));

                            // The singular label is used only for exactly 1; 0 and every other
                            // count take the plural.
                            if((int) elapsedDays != 1) {
                                daysTitle.setText(prefs.localize("días", "days", "dias", "jours", "Tage", "дней", getBaseContext()));
                            }else{
                                daysTitle.setText(prefs.localize("día", "day", "dia", "jour", "Tag", "день", getBaseContext()));
                            }
                            if((int) elapsedHours != 1) {
                                hoursTitle.setText(prefs.localize("horas", "hours", "horas", "heures", "Stunden", "часов", getBaseContext()));
                            }else{
                                hoursTitle.setText(prefs.localize("hora", "hour", "hora", "heure", "Stunde", "час", getBaseContext()));
                            }
                            if((int) elapsedMinutes != 1) {
                                minutesTitle.setText(prefs.localize("minutos", "minutes", "minutos", "minutes", "Minuten", "минут", getBaseContext()));
                            }else{
                                minutesTitle.setText(prefs.localize("minuto", "minute", "minuto", "minute", "Minute", "минута", getBaseContext()));
                            }
                            countdownTitle.setVisibility(View.GONE);
                            daysValue.setVisibility(View.VISIBLE);
                            daysTitle.setVisibility(View.VISIBLE);
                            hoursValue.setVisibility(View.VISIBLE);
                            hoursTitle.setVisibility(View.VISIBLE);
                            minutesValue.setVisibility(View.VISIBLE);
                            minutesTitle.setVisibility(View.VISIBLE);

                            placeCountdown();

                            // Starts the refresh on handler, 30000 ms later; tickCountdown keeps
                            // re-posting itself, and onPause removes the pending tick.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    tickCountdown();
                                }
                            }, 30000);
                        } else {
                            countdownView.setVisibility(View.GONE);
                        }
                    } else {
                        countdownView.setVisibility(View.GONE);
                    }
                }
            } else {
                countdownView.setVisibility(View.GONE);
            }
        } else {
            countdownView.setVisibility(View.GONE);
        }
    }

    /**
     * Works out the same figures as updateCountdown but only rewrites the numbers and labels, with
     * no restyling or visibility change. It re-posts itself every 30000 ms while at least one full
     * day remains and stops posting after that.
     */
    public void tickCountdown() {
        Date date2 = null;
        if (countdown != null && countdown.get("status").toString().equals("shown")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                date2 = simpleDateFormat.parse(countdown.get("date").toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date2 != null) {
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(date2.getTime());

                Date date1 = Calendar.getInstance().getTime();
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(date1.getTime());

                double timeDiff = cal2.getTimeInMillis() - cal1.getTimeInMillis();
                double secondsInMilli = 1000;
                double minutesInMilli = secondsInMilli * 60;
                double hoursInMilli = minutesInMilli * 60;
                double daysInMilli = hoursInMilli * 24;

                double elapsedDays = (int) (timeDiff / daysInMilli);
                timeDiff = timeDiff - (elapsedDays * daysInMilli);

                double elapsedHours = (int) (timeDiff / hoursInMilli);
                double elapsedMinutes = (int) ((timeDiff - elapsedHours * hoursInMilli) / minutesInMilli);
                if (elapsedDays > 0) {
                    countdownActive = 1;

                    daysValue.setText(String.valueOf((int) elapsedDays));
                    hoursValue.setText(String.valueOf((int) elapsedHours));
                    minutesValue.setText(String.valueOf((int) elapsedMinutes));

                    if((int) elapsedDays != 1) {
                        daysTitle.setText(prefs.localize("días", "days", "dias", "jours", "Tage", "дней", getBaseContext()));
                    }else{
                        daysTitle.setText(prefs.localize("día", "day", "dia", "jour", "Tag", "день", getBaseContext()));
                    }
                    if((int) elapsedHours != 1) {
                        hoursTitle.setText(prefs.localize("horas", "hours", "horas", "heures", "Stunden", "часов", getBaseContext()));
                    }else{
                        hoursTitle.setText(prefs.localize("hora", "hour", "hora", "heure", "Stunde", "час", getBaseContext()));
                    }
                    if((int) elapsedMinutes != 1) {
                        minutesTitle.setText(prefs.localize("minutos", "minutes", "minutos", "minutes", "Minuten", "минут", getBaseContext()));
                    }else{
                        minutesTitle.setText(prefs.localize("minuto", "minute", "minuto", "minute", "Minute", "минута", getBaseContext()));
                    }

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            tickCountdown();
                        }
                    }, 30000);
                }
            }
        }
    }

    /**
     * Opens the calendar's insert screen, pre-filled with the countdown date as the start time, a
     * localized title and busy availability; the calendar app saves the event, not this code.
     */
    public void addCalendarReminder() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // into the next year.
        simpleDateFormat.setLenient(false);
        try {
            Date date2 = simpleDateFormat.parse(countdown.get("date").toString());
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(date2.getTime());

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal2.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, prefs.localize("Boda", "Wedding", "Casamento", "Mariage", "Hochzeit", "Свадьба", getBaseContext()))
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            startActivity(intent);
        } catch (Exception e) {
            AppLog.debug(logTag, "reminder error " + e);
            e.printStackTrace();
            prefs.showErrorToast("Error", "Error", "Erro", "Erreur", "Fehler", "Ошибка", getBaseContext());
        }
    }

    /**
     * Rebuilds notificationsList from eight fixed entries, pairing the i-th text of each language
     * with the i-th purchase id, and saves it under "notificationsList". The loop bound 8 matches
     * the length of every list, and purchased ids are not filtered out here.
     */
    public void fillDefaultNotifications() {
        notificationsList = new ArrayList<Map<String, Object>>();
        List<String> textEs = Arrays.asList(
                "Sección \"Historia de amor\" - Cuenta un poco sobre vosotros, vuestra historia de amor, qué esperáis de la boda",
                "Sección \"Lista de regalos\" - indica qué regalos te gustaría recibir",
                "Sección \"Vestimenta\" - indica el código de vestimenta para que todos estén ideales",
                "Sección \"Séquito nupcial\" - sube vuestro séquito nupcial",
                "Sección \"Invitación\" - sube la imagen de tu invitación impresa",
                "Sección \"Playlist\" - crea una playlist perfecta con tus invitados",
                "Sección \"Encuestas\" - conoce la opinión de los invitados para planearlo todo bien",
                "Sección \"RSVP\" - para que los invitados confirmen la asistencia");
        List<String> textEn = Arrays.asList(
                "Section \"Love Story\" - share your expectations for the event and greet guests",
                "Section \"Wishlist\" - get the gifts you really want",
                "Section \"Dress code\" - specify the dress code so that everyone looks perfect",
                "Section \"Entourage\" - add your entourage",
                "Section \"Invitation\" - upload your printed invitation image",
                "Section \"Playlist\" - create a perfect Playlist with guests",
                "Section \"Polls\" - get guest feedback so you can plan everything perfectly",
                "Section \"RSVP\" - so that guests can confirm participation");
        List<String> textPt = Arrays.asList(
                "Seção \"Love Story\" - conte um pouco sobre vocês, sua história de amor, o que vocês esperam do casamento",
                "Seção \"Lista de presentes\" - notifique que tipo de presentes você gostaria de receber",
                "Seção \"Dress code\" - especifique o dress code para que todos pareçam perfeitos",
                "Seção \"Damas e damos\" - adicione seus damas e damos",
                "Seção \"Convite\" - carregue sua imagem de convite impresso",
                "Seção \"Playlist\" - monte uma playlist ideal junto com seus convidados",
                "Seção \"Enquetes\" - converse com os convidados para que tudo fique planejado perfeitamente",
                "Seção \"RSVP\" - para que os convidados comfirmem sua participação");
        List<String> textFr = Arrays.asList("Section \"Histoire d'amour\" - partagez vos attentes de cet événement et saluez les invités",
                "Section \"Liste de cadeaux\" - spécifiez les cadeaux que vous voudriez recevoir",
                "Section \"\u0421ode vestimentaire\" - établissez un ou plusieurs codes vestimentaires",
                "Section \"Entourage\" - ajoutez votre entourage",
                "Section \"Invitation\" - téléchargez l'image de votre invitation imprimée",
                "Section \"Playlist\" - composez les playlists que tout le monde va apprécier",
                "Section \"Questionnaires\" - soyez au courant des préférences alimentaires des invités",
                "Section \"RSVP\" - demandez à vos invités d'accepter l'invitation");
        List<String> textDe = Arrays.asList("Abschnitt \"Lovestory\" - teile deine Erwartungen an den Event und begrüße die Gäste",
                "Abschnitt \"Wunschliste\" - gib an, welche Geschenke du erhalten möchtest",
                "Abschnitt \"Dresscode\" - lege einen oder mehrere Dresscodes",
                "Abschnitt \"Entourage\" - füge eure Entourage hinzu",
                "Abschnitt \"Einladung\" - lade das Bild von deiner gedruckten Einladungskarte hoch",
                "Abschnitt \"Playlist\" - erstellt Playlists, die allen gefallen werden",
                "Abschnitt \"Umfragen\" - finde heraus, welche Gerichte aus der Speisekarte die Gäste bevorzugen",
                "Abschnitt \"u.A.w.g.\" - bitte die Gäste, ihre Teilnahme zu bestätigen");
        List<String> textRu = Arrays.asList("Раздел \"История любви\" - поделитесь своими ожиданиями от мероприятия и поприветствуйте гостей",
                "Раздел \"Список подарков\" - укажите, какие подарки вы бы хотели получить",
                "Раздел \"Дресс-код\" - установите один или несколько дресс-кодов для каждой группы гостей",
                "Раздел \"Окружение\" - добавьте ваших близких",
                "Раздел \"Приглашение\" - загрузите изображение своего печатного приглашения",
                "Раздел \"Плейлист\" - составляйте плейлисты, которые всем будут по душе",
                "Раздел \"Опросы\" - узнайте, что гости предпочитают из банкетного меню",
                "Раздел \"RSVP\" - попросите гостей подтвердить свое участие");
        List<String> purchaseId = Arrays.asList(
                "idAbout", "idWishlist", "idDresscode",
                "idCourt", "idInvitation", "idPlaylist", "idPolls", "idRsvp");
        for (int i = 0; i < 8; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("textEs", textEs.get(i));
            map.put("textEn", textEn.get(i));
            map.put("textPt", textPt.get(i));
            map.put("textFr", textFr.get(i));
            map.put("textDe", textDe.get(i));
            map.put("textRu", textRu.get(i));
            map.put("purchaseId", purchaseId.get(i));
            notificationsList.add(map);
        }
        prefs.saveMapList("notificationsList", notificationsList, getBaseContext());
    }

    /**
     * Fills purchaseSection only while paid is at most 1 and idPurchaseAll is not owned; otherwise
     * the map keeps its previous contents. The default target is the Purchase screen with a
     * generic text, and the rules below then refine the text and the target.
     */
    public void buildPurchaseSection() {
        // Runs first so the sectionDiscounts check below already sees any "hasDiscount" marker
        // added on this call.
        markSectionDiscounts();
        if (prefs.getRawFloatPreference("paid", getBaseContext()) <= 1 && !purchasedIds.contains("idPurchaseAll")) {
            purchaseSection.put("storyboard", "Purchase");
            purchaseSection.put("storyboardId", "PurchaseSection");
            purchaseSection.put("icon", "purchasesections");

            purchaseSection.put("titleEs", "Comprar secciones");
            purchaseSection.put("titleEn", "Purchase sections");
            purchaseSection.put("titlePt", "Comprar seções");
            purchaseSection.put("titleFr", "Acheter des sections");
            purchaseSection.put("titleDe", "Abschnitte kaufen");
            purchaseSection.put("titleRu", "Купить разделы");

            // The texts are cleared first, so every language key exists before the branches below
            // pick the final wording.
            purchaseSection.put("textEs", "");
            purchaseSection.put("textEn", "");
            purchaseSection.put("textPt", "");
            purchaseSection.put("textFr", "");
            purchaseSection.put("textDe", "");
            purchaseSection.put("textRu", "");

            // Text choice: no purchases gives the generic text. Purchases plus a discount marker
            // give the special-offer text. Purchases with only scheduled discounts give the first
            // notificationsList entry whose purchaseId is not owned, or the generic text when all
            // of them are owned.
            if (purchasedIds != null && purchasedIds.size() > 0) {
                if (sectionDiscounts != null && sectionDiscounts.size() > 0) {
                    purchaseSection.put("textEs", "¡Oferta especial, aprovéchala!");
                    purchaseSection.put("textEn", "Special offer, don't miss it");
                    purchaseSection.put("textPt", "Oferta especial, corra para usar!");
                    purchaseSection.put("textFr", "Offre spéciale, ne perdez pas la chance !");
                    purchaseSection.put("textDe", "Sonderangebot, jetzt nutzen!");
                    purchaseSection.put("textRu", "Специальное предложение, успейте воспользоваться!");
                } else if (scheduledDiscounts != null && scheduledDiscounts.size() > 0) {
                    // Records whether the loop found an unowned entry; that entry's purchaseId is
                    // copied into the map as well.
                    boolean hasDescount = false;
                    for (int i = 0; i < notificationsList.size(); i++) {
                        if (!purchasedIds.contains(notificationsList.get(i).get("purchaseId").toString())) {
                            purchaseSection.put("textEs", notificationsList.get(i).get("textEs").toString());
                            purchaseSection.put("textEn", notificationsList.get(i).get("textEn").toString());
                            purchaseSection.put("textPt", notificationsList.get(i).get("textPt").toString());
                            purchaseSection.put("textFr", notificationsList.get(i).get("textFr").toString());
                            purchaseSection.put("textDe", notificationsList.get(i).get("textDe").toString());
                            purchaseSection.put("textRu", notificationsList.get(i).get("textRu").toString());
                            purchaseSection.put("purchaseId", notificationsList.get(i).get("purchaseId").toString());
                            AppLog.debug(logTag, "notificationCell 1: " + purchaseSection);
                            hasDescount = true;
                            break;
                        }
                    }
                    if (!hasDescount) {
                        purchaseSection.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                        purchaseSection.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                        purchaseSection.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");
                        purchaseSection.put("textFr", "Ajoutez de la vivacité et de la diversité dans votre profil avec les nouvelles sections !");
                        purchaseSection.put("textDe", "Mach dein Profil lebendiger und vielfältiger - füge neue Abschnitte hinzu!");
                        purchaseSection.put("textRu", "Сделайте свой профиль более ярким и разнообразным - добавьте новые разделы!");
                    }

                } else {
                    purchaseSection.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                    purchaseSection.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                    purchaseSection.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");
                    purchaseSection.put("textFr", "Ajoutez de la vivacité et de la diversité dans votre profil avec les nouvelles sections !");
                    purchaseSection.put("textDe", "Mach dein Profil lebendiger und vielfältiger - füge neue Abschnitte hinzu!");
                    purchaseSection.put("textRu", "Сделайте свой профиль более ярким и разнообразным - добавьте новые разделы!");
                }
            } else {
                purchaseSection.put("textEs", "¡Haz tu perfil más atractivo y variado - añade nuevas secciones!");
                purchaseSection.put("textEn", "Make your profile brighter and more useful - add new sections to it!");
                purchaseSection.put("textPt", "Torne seu perfil mais claro e mais útil - adicione novas seções a ele!");
                purchaseSection.put("textFr", "Ajoutez de la vivacité et de la diversité dans votre profil avec les nouvelles sections !");
                purchaseSection.put("textDe", "Mach dein Profil lebendiger und vielfältiger - füge neue Abschnitte hinzu!");
                purchaseSection.put("textRu", "Сделайте свой профиль более ярким и разнообразным - добавьте новые разделы!");
            }
            // Once the invite notification flag is 1 and its id is no longer in
            // scheduledNotifications, which cancelScheduledNotifications empties on each onCreate,
            // the card switches to the invitation screen with its own texts and icon.
            if (prefs.getIntPreference("inviteGuestsNotificationSent", getBaseContext()) == 1) {
                if (scheduledNotifications != null && !scheduledNotifications.contains("inviteGuestsNotification")) {
                    purchaseSection.put("storyboard", "Administration");
                    purchaseSection.put("storyboardId", "Invite");
                    purchaseSection.put("icon", "inviteguests");
                    purchaseSection.put("titleEs", "Enviar invitaciones");
                    purchaseSection.put("titleEn", "Invite guests");
                    purchaseSection.put("titlePt", "Enviar convites");
                    purchaseSection.put("titleFr", "Envoyer les invitations");
                    purchaseSection.put("titleDe", "Einladungen versenden");
                    purchaseSection.put("titleRu", "Пригласить гостей");
                    purchaseSection.put("textEs", "¡Tienes un perfil hermoso - ya es el momento de enseñarlo a tus invitados!");
                    purchaseSection.put("textEn", "You have a beautiful profile - it's time to show it to guests!");
                    purchaseSection.put("textFr", "Votre profil est prêt. Il est temps d'envoyer les invitations !");
                    purchaseSection.put("textDe", "Dein Profil ist fertig - es ist Zeit, die Gäste dazu einzuladen!");
                    purchaseSection.put("textRu", "Ваш профиль готов - самое время пригласить в него гостей!");
                }
            }
        }
    }

    /**
     * Trims the saved promotional list and rotates it by one entry on each onCreate, so
     * buildPurchaseSection can pick a different text on each launch; it falls back to the defaults
     * whenever nothing is left to keep.
     */
    public void removeStaleNotifications() {
        if (prefs.getMapList("notificationsList", getBaseContext()) != null && prefs.getMapList("notificationsList", getBaseContext()).size() > 0) {
            notificationsList = prefs.getMapList("notificationsList", getBaseContext());
            for (int i = 0; i < notificationsList.size(); i++) {
                // Drops entries whose purchaseId is owned. The i-- step makes up for remove(i)
                // shifting the next entry into index i, which would otherwise be skipped.
                if (purchasedIds != null && purchasedIds.contains(notificationsList.get(i).get("purchaseId").toString())
                ) {
                    notificationsList.remove(i);
                    i--;
                }
            }
            // Example: 8 saved entries with idAbout and idRsvp owned leave 6; the first remaining
            // entry, idWishlist, is removed and 5 are saved. If that removal empties the list, or
            // filtering already emptied it, or nothing was saved, the eight defaults are rebuilt
            // and saved.
            if (notificationsList.size() > 0) {
                notificationsList.remove(0);
                prefs.saveMapList("notificationsList", notificationsList, getBaseContext());
                if (notificationsList.size() == 0) {
                    fillDefaultNotifications();
                }
            } else {
                fillDefaultNotifications();
            }
        } else {
            fillDefaultNotifications();
        }
    }

    /**
     * Opens the screen named by purchaseSection's storyboard and storyboardId through
     * openActivityByName. The purchase card's click handler calls it, and buildPurchaseSection
     * sets those keys before showPurchaseCard marks the card active.
     */
    public void openStoryboard() {
        if (purchaseSection != null) {
            prefs.openActivityByName(purchaseSection.get("storyboard").toString(), purchaseSection.get("storyboardId").toString(), this);
        }
    }

    /**
     * Moves the countdown card inside contentLayout: to index 3 when countdown.position is
     * "under", otherwise to index 2, and only if it is not already there. Callers reach this only
     * with a non-null countdown, and the card becomes visible at once only after the fade-in.
     */
    public void placeCountdown() {
        if (countdown.get("position") != null && countdown.get("position").toString().equals("under")) {
            if (countdownView.getParent() != null) {
                if (((ViewGroup) countdownView.getParent()).indexOfChild(countdownView) != 3) {
                    contentLayout.removeViewInLayout(countdownView);
                    contentLayout.addView(countdownView, 3);
                }
            }
        } else {
            if (countdownView.getParent() != null) {
                if (((ViewGroup) countdownView.getParent()).indexOfChild(countdownView) != 2) {
                    contentLayout.removeViewInLayout(countdownView);
                    contentLayout.addView(countdownView, 2);
                }
            }
        }
        if (contentShown == 1) {
            countdownView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the notification-access dialog if needed. For userId 2 it then schedules up to two
     * one-off local notifications, each guarded by a stored flag that is set before scheduling, so
     * this code schedules each one at most once.
     */
    public void scheduleNotifications() {
        AppLog.debug(logTag, "notificationsShown: " + prefs.getStringList("notificationsShown", getBaseContext()));
        showNotificationPermissionDialog();
        if (userId == 2) {
            if (prefs.getIntPreference("standardNotificationSent", getBaseContext()) != 1) {
                prefs.saveIntPreference("standardNotificationSent", 1, getBaseContext());
                String message = prefs.localize("¡Sigue creando tu invitación para enviarla a tus invitados!",
                        "Continue creating your invitation to send to guests!",
                        "Continue criando seu convite para enviá-lo aos convidados!",
                        "Continuez de remplir votre profil pour que vos invités le rejoignent !",
                        "Füll dein Profil weiter aus, um die Gäste dazu einzuladen!",
                        "Продолжайте заполнять свой профиль, чтобы пригласить в него гостей!", getBaseContext());
                prefs.scheduleNotification("", message, 600000, "standardNotification", getBaseContext());
                // Reloaded after scheduling so the field matches the list the helper stored,
                // including the id just passed in.
                scheduledNotifications = prefs.getStringList("scheduledNotifications", getBaseContext());
            }

            // The invite notification waits until the stored "appAction" count reaches 10. Its
            // flag later lets buildPurchaseSection switch the card to the invite screen.
            if (prefs.getIntPreference("appAction", getBaseContext()) >= 10) {
                if (prefs.getIntPreference("inviteGuestsNotificationSent", getBaseContext()) != 1) {
                    prefs.saveIntPreference("inviteGuestsNotificationSent", 1, getBaseContext());
                    String message = prefs.localize("¡Tienes un perfil hermoso - ya es el momento de enseñarlo a tus invitados!",
                            "You have a beautiful profile - it's time to show it to guests!",
                            "Você tem um perfil bonito - é hora de mostrá-lo aos convidados!",
                            "Votre profil est prêt. Il est temps d'envoyer les invitations !",
                            "Dein Profil ist fertig - es ist Zeit, die Gäste dazu einzuladen!",
                            "Ваш профиль готов - самое время пригласить в него гостей!", getBaseContext());
                    prefs.scheduleNotification("", message, 1200000, "inviteGuestsNotification", getBaseContext());
                    scheduledNotifications = prefs.getStringList("scheduledNotifications", getBaseContext());
                }
            }
        }
    }

    /**
     * Adds one document to purchase/settings/ratings. It holds the rating, the feedback when not
     * null, the language from the "common" preferences (default "en"), the signed-in uid or an
     * empty string, the event number and a server timestamp. The success callback does nothing,
     * and failures are only logged.
     */
    public void sendRating(float rating, String feedback) {
        String languageId = getSharedPreferences("common", MODE_PRIVATE).getString("language", "en");
        Map<String, Object> rateSettings = new HashMap<>();
        String currentUserId = "";
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
            currentUserId = user.getUid();
        }
        rateSettings.put("rating", rating);
        if (feedback != null) {
            rateSettings.put("feedback", feedback);
        }
        rateSettings.put("language", languageId);
        rateSettings.put("user", currentUserId);
        rateSettings.put("eventNumber", eventNumber);
        // FieldValue.serverTimestamp() is filled in with the server's clock on write, so the
        // device's clock does not affect the stored date.
        rateSettings.put("date", FieldValue.serverTimestamp());
        firestore.collection("purchase").document("settings").collection("ratings").add(rateSettings)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLog.error(logTag, "Error adding document", e);
                    }
                });
    }

    public void cancelScheduledNotifications() {
        // This reads the event's string set from the "profile" preferences. It cancels every id the
        // set contains, then drops the key.
        Set<String> scheduledNotificationsSet = new HashSet<String>(prefs.getStringList("scheduledNotifications", getBaseContext()));
        // Copying through a HashSet drops duplicate ids, so each id is cancelled once.
        List<String> notificationsList = new ArrayList<String>();
        notificationsList.addAll(scheduledNotificationsSet);
        for (int i = 0; i < notificationsList.size(); i++) {
            prefs.cancelNotification(notificationsList.get(i), getBaseContext());
        }
        // All three stored lists are then replaced with empty lists, including the two discount
        // lists.
        prefs.saveStringList("scheduledNotifications", new ArrayList<String>(), getBaseContext());
        prefs.saveStringList("scheduledDiscounts", new ArrayList<String>(), getBaseContext());
        prefs.saveStringList("sectionDiscounts", new ArrayList<String>(), getBaseContext());
    }

    /**
     * Appends "hasDiscount" to sectionDiscounts, at most once per call, when some scheduled
     * discount id x has no "sale-x" entry in scheduledNotifications. For example, discounts [a, b]
     * with scheduled [sale-a] add the marker because sale-b is missing. Other code only checks
     * whether sectionDiscounts is empty, so repeated markers change nothing.
     */
    public void markSectionDiscounts() {
        if (scheduledDiscounts != null && scheduledDiscounts.size() > 0) {
            for (int i = 0; i < scheduledDiscounts.size(); i++) {
                if (!scheduledNotifications.contains("sale-"+scheduledDiscounts.get(i))) {
                    sectionDiscounts.add("hasDiscount");
                    break;
                }
            }
        }
    }

    /**
     * Subscribes the device to Firebase Cloud Messaging topics built from the event number:
     * event<N> for everyone, plus rsvp<N> and adminuser<N> for userId 2. Failures are only logged
     * and not retried.
     */
    public void subscribeTopics() {
        FirebaseMessaging.getInstance().subscribeToTopic("event" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    AppLog.info(logTag, "not subscribed");
                }
            }
        });
        if (userId == 2) {
            FirebaseMessaging.getInstance().subscribeToTopic("rsvp" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.info(logTag, "not subscribed");
                    }
                }
            });
            FirebaseMessaging.getInstance().subscribeToTopic("adminuser" + eventNumber).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        AppLog.info(logTag, "not subscribed");
                    }
                }
            });
        }
    }

    /**
     * Looks up every view field and wires the exit, reminder and purchase-card clicks; it must run
     * after setContentView.
     */
    public void bindViews(){
        scrollView = findViewById(R.id.scrollView);
        mainImage = findViewById(R.id.mainImage);
        exitButton = findViewById(R.id.exitButton);
        scrollInset = findViewById(R.id.scrollInset);
        countdownView = findViewById(R.id.countdown);
        cardViewCountdown = findViewById(R.id.cardViewCountdown);
        countdownBackground = findViewById(R.id.countdownBackground);
        remindButton = findViewById(R.id.remindButton);
        countdownTitle = findViewById(R.id.countdownTitle);;
        daysValue = findViewById(R.id.days);
        daysTitle = findViewById(R.id.daysTitle);
        hoursValue = findViewById(R.id.hours);
        hoursTitle = findViewById(R.id.hoursTitle);
        minutesValue = findViewById(R.id.minutes);
        minutesTitle = findViewById(R.id.minutesTitle);
        cardView = findViewById(R.id.cardView);
        notificationLayout = findViewById(R.id.notification);
        cardViewNotification = findViewById(R.id.cardViewNotification);
        notificationBackground = findViewById(R.id.notificationBackground);
        notificationText = findViewById(R.id.notificationText);
        notificationView = findViewById(R.id.notificationView);
        notificationTitle = findViewById(R.id.notificationTitle);
        notificationIcon = findViewById(R.id.notificationIcon);
        contentLayout = findViewById(R.id.view);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder exitPrompt = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                exitPrompt.setTitle(prefs.localize("Salir", "Exit", "Sair", "Quitter", "Abmelden", "Выйти", getBaseContext()));
                String message = "";
                if (userId == 2) {
                    // For userId 2, an event title shorter than 5 characters, such as one of 4,
                    // brings up a warning that offers the Passwords screen instead of the exit
                    // prompt; the early return means exitPrompt is never shown in that case.
                    if (preferences.getString("eventTitle","").length() < 5) {//not specified
                        AlertDialog.Builder titleWarning = new AlertDialog.Builder(new ContextThemeWrapper(Menu.this, R.style.AlertDialogCustom));
                        titleWarning.setTitle(prefs.localize("Salir", "Exit", "Sair", "Quitter", "Abmelden", "Выйти", getBaseContext()));
                        titleWarning.setMessage(prefs.localize("No has indicado el nombre del evento y después de salir no podrás entrar en el perfil como administrador. Indicar el nombre del evento se puede en la sección de Administración-Contraseñas.",
                                "You did not specify the event title and will not be able to enter the profile as an administrator after the exit. You can specify the event title in the Administration - Passwords.",
                                "Você não especificou o título do evento e, após a saída, não poderá acessar o perfil como administrador. Você pode especificar o título do evento na seção Gerenciamento - Senhas.",
                                "Vous n'avez pas spécifié le nom de l'événement et ne pourrez pas accéder en tant qu'administrateur une fois vous quittez le profil. Vous pouvez spécifier le nom de l'événement dans la section Administration - Mots de passe.",
                                "Du hast den Event-Namen nicht angegeben und wenn du das Profil verlässt, kannst du dich als Administrator nicht mehr einloggen. Du kannst den Event-Namen im Abschnitt Administration - Passwörter angeben.",
                                "Вы не указали название мероприятия и после выхода не сможете войти в профиль в качестве администратора. Указать название мероприятия можно в разделе Администрирование - Пароли.", getBaseContext()));
                        titleWarning.setCancelable(false);
                        titleWarning.setNegativeButton(prefs.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        titleWarning.setPositiveButton(prefs.localize("Contraseñas", "Passwords", "Senhas", "Mots de passe", "Passwörter", "Пароли", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                prefs.openActivityByName("Administration", "Passwords", Menu.this);
                            }
                        });
                        titleWarning.create().show();
                        return;
                    }else{
                        message = prefs.localize("Después de salir tendrás que introducir la contraseña de nuevo.\n\n¿Recuerdas tu contraseña? Puedes mirarlo en la sección de Administración - Contraseñas.",
                                "If you exit, you need to re-type the password to enter the profile.\n\nDo you remember your password? You can see it in the Administration - Passwords.",
                                "Depois de sair, você precisará digitar novamente a senha para acessar o perfil.\n\nVocê decorou a sua senha? Você pode vê-la na seção Gerenciamento - Senhas.",
                                "Si vous quittez, il vous faudra entrer de nouveau le mot de passe pour accéder au profil.\n\nEst-ce que vous avez mémorisé votre mot de passe ? Vous le trouverez dans la section Administration - Mots de passe.",
                                "Nach dem Abmelden musst du das Passwort erneut eingeben, um sich einzuloggen.\n\nWeißt du dein Passwort noch? Du kannst es im Abschnitt Administration - Passwörter finden.",
                                "После выхода вам нужно будет заново ввести пароль, чтобы войти в профиль.\n\nВы запомнили свой пароль? Его можно посмотреть в разделе Администрирование - Пароли.", getBaseContext());
                        exitPrompt.setPositiveButton(prefs.localize("Salir", "Exit", "Sair", "Quitter", "Abmelden", "Выйти", getBaseContext()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Exit clears eventNumber, userId and eventTitle, removes the
                                // three snapshot listeners so no later callback reaches this
                                // activity's views, then finishes the activity.
                                preferences.edit().putString("eventNumber", "").apply();
                                preferences.edit().putInt("userId", 0).apply();
                                preferences.edit().putString("eventTitle", "").apply();
                                designListener.remove();
                                colorsListener.remove();
                                imagesListener.remove();
                                finish();
                            }
                        });
                    }
                }else{
                    message = prefs.localize("Después de salir tendrás que introducir la contraseña de nuevo.\n\n¿Seguro que quieres salir?",
                            "If you exit, you need to re-type the password to enter the profile.\n\nAre you sure you want to exit?",
                            "Depois de sair, você precisará digitar novamente a senha para acessar o perfil.\n\nTem certeza de que quer sair?",
                            "Si vous quittez, il vous faudra entrer de nouveau le mot de passe pour accéder au profil.\n\nVous voulez quitter ?",
                            "Nach dem Abmelden musst du das Passwort erneut eingeben, um sich einzuloggen.\n\nMit der Abmeldung fortfahren?",
                            "После выхода вам нужно будет заново ввести пароль, чтобы войти в профиль.\n\nПродолжить выход?", getBaseContext());
                        // Same exit steps as the userId 2 branch, reached here for every other
                        // userId.
                        exitPrompt.setPositiveButton(prefs.localize("Salir", "Exit", "Sair", "Quitter", "Abmelden", "Выйти", getBaseContext()), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            preferences.edit().putString("eventNumber", "").apply();
                            preferences.edit().putInt("userId", 0).apply();
                            preferences.edit().putString("eventTitle", "").apply();
                            designListener.remove();
                            colorsListener.remove();
                            imagesListener.remove();
                            finish();
                        }
                    });
                }
                exitPrompt.setMessage(message);
                exitPrompt.setCancelable(false);
                exitPrompt.setNegativeButton(prefs.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", getBaseContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                exitPrompt.create().show();
            }
        });

        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23, WRITE_CALENDAR is a runtime permission, so it is checked and, if
                // missing, requested with code 20, which onRequestPermissionsResult handles. Older
                // versions grant it at install, so the reminder is added directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        AppLog.info(logTag, "Permission granted");
                        addCalendarReminder();
                    } else {
                        AppLog.info(logTag, "Permission is revoked");
                        ActivityCompat.requestPermissions(Menu.this, new String[]{Manifest.permission.WRITE_CALENDAR}, 20);
                    }
                } else {
                    addCalendarReminder();
                }
            }
        });

        // Clicking the purchase card opens whichever screen buildPurchaseSection last chose.
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    openStoryboard();
            }
        });
    }
}
