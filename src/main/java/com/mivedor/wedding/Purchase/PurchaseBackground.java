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

import c.a.a.a.a.i;
import c.a.a.a.a.k;

import com.facebook.w.g_2;
import com.google.android.gms.tasks.e_2;
import com.google.android.gms.tasks.j;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.n;
import com.google.firebase.firestore.z;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.m;
import com.google.firebase.functions.r;
import com.google.firebase.storage.a0;
import com.google.firebase.storage.u;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.b0;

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
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    SharedPreferences preferences;
    WeddingViewHelper helper = new WeddingViewHelper();
    FirebaseFirestore firestore;
    private m functions;
    u storage;
    a0 storageReference;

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
    int coins;

    String priceLocale;
    Map<String, Object> prices;
    String supportEmail;
    String errorMessage;

    List<Map<String, Object>> purchasedList;
    List<Map<String, Object>> monochromeList;
    List<Map<String, Object>> multicolorList;
    String purchaseId = "";
    float price = 0.0F;
    float coinsPrice = 0.0F;
    int retryCount = 0;
    float cardWidth = 400.0F;

    List<String> purchasedIds;
    ImageView emptyImage;
    TextView emptyText;
    i billingManager;
    g_2 logger;

    final ArrayList<b0> pendingTargets = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchasebackground);
        initViews();

        firestore = FirebaseFirestore.e();
        functions = m.f();
        storage = u.f();
        storageReference = storage.l();


        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);

        billingManager = new i(this, helper.getServiceKey(), helper.getAppIdentifier(), new i.p() {
            @Override
            public void b(String productId, k details) {
                billingManager.F(productId, new i.q() {
                    @Override
                    public void a() {
                        addPurchase(purchaseId);
                        logger.h("purchaseBackgroundCompleted");
                    }

                    @Override
                    public void b() {

                    }

                });

            }

            @Override
            public void c(int response, Throwable error) {
                AppLog.log(tag, "purchase error: ");
                if (adapter != null) {
                    adapter.j();
                }
                if (error != null) {
                    AppLog.log(tag, "purchase error: " + error.getMessage());
                    helper.showErrorToast("Error:" + error.getLocalizedMessage(), "Error:" + error.getLocalizedMessage(), "Erro:" + error.getLocalizedMessage(), "Erreur :" + error.getLocalizedMessage(), "Fehler:" + error.getLocalizedMessage(), "Ошибка:" + error.getLocalizedMessage(), getBaseContext());


                }
                logger.h("purchaseBackgroundFailed");
            }

            @Override
            public void d() {
                AppLog.log(tag, "onBillingInitialized: ");
            }

            @Override
            public void a() {

            }


        });


        eventNumber = preferences.getString("eventNumber", "");
        coins = helper.getIntPreference("coins", getBaseContext());

        helper.styleNavigationBar(navigationBar, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        navigationTitle.setText(helper.localize("FONDO", "BACKGROUND", "FUNDO", "FOND", "HINTERGRUNDBILD", "КУПИТЬ ФОНЫ", getBaseContext()));


        recyclerView = findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setVerticalScrollBarEnabled(false);

        recyclerView.setLayoutManager(layoutManager);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        purchasedIds = helper.getStringList("purchasedIds", getBaseContext());
        supportEmail = helper.getStringPreference("supportEmail", getBaseContext());
        priceLocale = preferences.getString("priceLocale", "");


        firestore.a("purchase").E("settings").a(new n<com.google.firebase.firestore.m>() {
            @Override
            public void a(com.google.firebase.firestore.m documentSnapshot, FirebaseFirestoreException e) {
                if ((e == null) && (documentSnapshot != null)) {
                    if ((documentSnapshot.b()) && (documentSnapshot.f("address") != null)) {
                        supportEmail = documentSnapshot.f("address").toString();
                        helper.saveStringPreference("supportEmail", supportEmail, getBaseContext());
                    }
                    return;
                }
                AppLog.error(tag, "Listen failed.", e);
            }
        });


        firestore.a("purchase").E("settings").f("prices").a(new n<com.google.firebase.firestore.a0>() {

            @Override
            public void a(com.google.firebase.firestore.a0 documentSnapshots, FirebaseFirestoreException e) {
                prices = new HashMap<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 1, "", getBaseContext());

                    return;
                }
                for (z document : documentSnapshots) {
                    if ((document.f("iso") != null) && (document.f("iso").toString().equals(priceLocale))) {
                        prices = document.i();

                    }
                }

                updateBalance();
            }
        });

        listenBackgrounds();


        helper.setFullscreenSystemUi(this.getWindow());

        TabLayout.g_2 tab = tabs.A();
        tab.r(helper.localize("Monocromo", "Monochrome", "Monocromático", "Unicolores", "Einfarbige", "Одноцветные", getBaseContext()));
        tabs.e(tab);

        tab = tabs.A();
        tab.r(helper.localize("Multicolor", "Multicolor", "Multicolorido", "Multicolores", "Mehrfarbige", "Разноцветные", getBaseContext()));
        tabs.e(tab);

        tab = tabs.A();
        tab.r(helper.localize("Comprados", "Purchased", "Comprados", "Achetés", "Gekaufte", "Купленные", getBaseContext()));
        tabs.e(tab);

        tabs.d(new TabLayout.d_2() {
            @Override
            public void c(TabLayout.g_2 tab) {
                refreshList();
            }

            @Override
            public void a(TabLayout.g_2 tab) {

            }

            @Override
            public void b(TabLayout.g_2 tab) {

            }
        });

        helper.applyDemiFontToTabs(tabs, getBaseContext());
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        cardWidth = ((metrics.widthPixels / metrics.density) * 1.45F);

        logger = g_2.j(this);
        logger.h("enteredPurchaseBackground");


    }


    public void addPurchase(String purchaseId) {

        Map<String, Object> dataThis = new HashMap<>();
        dataThis.put("purchaseId", purchaseId);
        dataThis.put("price", price);
        dataThis.put("coinsPrice", coinsPrice);
        dataThis.put("download", "nothing");
        dataThis.put("eventNumber", eventNumber);
        j<HashMap<String, Object>> responseTask = functions.e("addFeature")
                .a(dataThis)
                .j(new com.google.android.gms.tasks.c_2<r, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> a(j<r> task) {

                        return (HashMap<String, Object>) task.o().a();
                    }
                });
        responseTask.d(new e_2<HashMap<String, Object>>() {
            @Override
            public void a(j<HashMap<String, Object>> task) {

                if (!task.s()) {

                    AppLog.log(tag, "!task: " + task.n());
                    Exception e = task.n();
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).b();
                        Object details = ((FirebaseFunctionsException) e).c();
                        AppLog.log(tag, "getPasswords exc: " + details);


                    }
                    showError(e);

                } else {
                    if (!task.o().containsKey("error")) {

                        loadPurchases();
                        if (coinsPrice > 0) {
                            logger.h("purchaseBackgroundWithCoinsCompleted");

                        } else {
                            logger.h("purchaseBackgroundCompleted");

                        }
                    } else {
                        AppLog.log(tag, "error: " + String.valueOf(task.o()));
                    }
                }



                if (adapter != null) {
                    adapter.j();
                }

            }
        });


    }

    public void loadPurchases() {

        j<HashMap<String, Object>> responseTask = functions.e("getPurchases")
                .a(eventNumber)
                .j(new com.google.android.gms.tasks.c_2<r, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> a(j<r> task) {


                        return (HashMap<String, Object>) task.o().a();
                    }
                });
        responseTask.d(new e_2<HashMap<String, Object>>() {
            @Override
            public void a(j<HashMap<String, Object>> task) {


                if (!task.s()) {

                    AppLog.log(tag, "!task: " + task.n());
                    Exception e = task.n();
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).b();
                        Object details = ((FirebaseFunctionsException) e).c();
                        AppLog.log(tag, "getPurchases exc: " + details);


                    }
                    return;

                } else {
                    if (!task.o().containsKey("error")) {
                        AppLog.log(tag, "success: " + String.valueOf(task.o()));

                        purchasedIds = Arrays.asList(task.o().get("download").toString().split(","));
                        for (int i = 0; i < purchasedIds.size(); i++) {
                            String s = purchasedIds.get(i).replace(" ", "").replace("[", "").replace("]", "").replace("(", "").replace(")", "");
                            purchasedIds.set(i, s);
                        }
                        helper.saveStringList("purchasedIds", purchasedIds, getBaseContext());
                        if (task.o().get("paid").toString().equals("free")) {
                            helper.saveFloatPreference("paid", 0.0F, getBaseContext());

                        } else {

                            helper.saveFloatPreference("paid", Float.parseFloat(task.o().get("paid").toString()), getBaseContext());
                        }

                        if (task.o().get("coins") != null) {
                            coins = Integer.parseInt(task.o().get("coins").toString());
                        }
                        helper.saveIntPreference("coins", coins, getBaseContext());
                        updateBalance();
                    } else {
                        AppLog.log(tag, "error: " + String.valueOf(task.o()));
                    }
                }

                if (adapter != null) {
                    adapter.j();
                }


            }
        });


    }


    public void listenBackgrounds() {
        firestore.a("purchase").E("settings").f("backgrounds").r("number").a(new n<com.google.firebase.firestore.a0>() {

            @Override
            public void a(com.google.firebase.firestore.a0 documentSnapshots, FirebaseFirestoreException e) {
                monochromeList = new ArrayList<>();
                multicolorList = new ArrayList<>();
                purchasedList = new ArrayList<>();
                if (e != null) {
                    AppLog.error(tag, "Listen failed.", e);
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 1, "", getBaseContext());

                    return;
                }
                for (z document : documentSnapshots) {

                    if ((document.f("number") == null) || (Integer.parseInt(document.f("number").toString()) == 9999)) {
                        continue;
                    }


                    if ((document.f("purchaseId") != null) && (purchasedIds.contains(document.f("purchaseId").toString()) ||
                            document.f("purchaseId").toString().equals("idBackgroundFree")

                    )
                    ) {

                        purchasedList.add(document.i());
                        continue;
                    }

                    if ((document.f("type") != null) && (document.f("type").toString().equals("monochrome"))) {
                        monochromeList.add(document.i());
                    } else {
                        multicolorList.add(document.i());
                    }


                }
                refreshList();
                if ((monochromeList.size() == 0) && (multicolorList.size() == 0) && (purchasedList.size() == 0)) {
                    helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 0, "", getBaseContext());
                } else {
                    helper.hideViews(emptyImage, emptyText, null);
                }


            }
        });

    }


    public void confirmPurchase(String purchaseId, Float price) {

        this.purchaseId = purchaseId;


        if ((coins / 100.0F) >= price) {

            androidx.appcompat.app.b_2.a_2 builder =
                    new androidx.appcompat.app.b_2.a_2(new b.a.n.d_2(this, R.style.AlertDialogCustom));
            builder.m(helper.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()));
            builder
                    .g(
                            helper.localize("Tienes suficientes monedas para pagar esta compra. ¿Quieres usar las monedas o pagar con dinero real?",
                                    "You have enough coins to pay this purchase. Do you want to pay using coins or to purchase?",
                                    "Você tem moedas suficientes para pagar essa compra. Quer pagar com essas moedas ou comprar?",
                                    "Vous avez assez de jetons pour payer pour l'achat. Vous voulez payer par jetons ou acheter ?",
                                    "Du hast genug Coins, um damit den Kauf zu bezahlen. Möchtest du mit Coins bezahlen oder kaufen?",
                                    "У вас достаточно монет, чтобы оплатить ими эту покупку. Хотите оплатить монетами или купить?",
                                    getBaseContext())
                    );
            builder.d(false);

            builder.i(helper.localize("Pagar con monedas", "Pay using coins", "Pague com moedas", "Payer par jetons", "Mit Coins bezahlen", "Оплатить монетами", getBaseContext()), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    purchaseWithCoins(purchaseId, price);

                }
            });

            builder.k(helper.localize("Comprar", "Purchase", "Comprar", "Acheter", "Kaufen", "Купить", getBaseContext()), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startPurchase(purchaseId, price);

                }
            });


            androidx.appcompat.app.b_2 alert = builder.a();
            alert.show();

        } else {
            startPurchase(purchaseId, price);

        }

    }


    public void startPurchase(String purchaseId, Float price) {
        this.price = Math.round(price);
        coinsPrice = 0;
        if (helper.isEnabled(getBaseContext())) {
            if (billingManager.U()) {
                billingManager.g0(this, "wedding." + String.format(Locale.ENGLISH, "%.2f", price));

            } else {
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
                        adapter.j();
                    }
                    helper.showErrorToast("No se puede conectar a Google Play", "Can not connect to Google Play", "Erro: Google Play", "Erreur de connexion avec Google Play", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play", "Ошибка, нет соединения с Google Play", getBaseContext());


                }

            }
            logger.h("purchaseBackgroundStart");
        } else {
            logger.h("purchaseBackgroundCorruption");
            helper.showErrorToast("No se puede conectar a Google Play, código 400", "Can not connect to Google Play, code 400", "Erro: Google Play, código 400", "Erreur de connexion avec Google Play, code :400", "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play, Code:400", "Ошибка, нет соединения с Google Play, код:400", getBaseContext());

            if (adapter != null) {
                adapter.j();
            }

        }


    }

    public void purchaseWithCoins(String purchaseId, Float coinsCost) {
        price = 0;
        coinsPrice = Math.round(coinsCost);
        balance.setVisibility(View.INVISIBLE);
        rateTitle.setVisibility(View.INVISIBLE);
        balanceProgress.setVisibility(View.VISIBLE);


        logger.h("purchaseBackgroundWithCoinsStart");
        Map<String, Object> data = new HashMap<>();
        data.put("eventNumber", eventNumber);
        data.put("coins", coinsCost * 100.0F);

        j<HashMap<String, Object>> responseTask = functions.e("redeemCoins")
                .a(data)
                .j(new com.google.android.gms.tasks.c_2<r, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> a(j<r> task) {


                        return (HashMap<String, Object>) task.o().a();
                    }
                });
        responseTask.d(new e_2<HashMap<String, Object>>() {
            @Override
            public void a(j<HashMap<String, Object>> task) {
                if (!task.s()) {

                    AppLog.log(tag, "!task: " + task.n());
                    Exception e = task.n();
                    if (e instanceof FirebaseFunctionsException) {
                        ((FirebaseFunctionsException) e).b();
                        Object details = ((FirebaseFunctionsException) e).c();
                        AppLog.log(tag, "getPasswords exc: " + details);


                    }
                    helper.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());
                    if (adapter != null) {
                        adapter.j();
                    }

                } else {
                    if (!task.o().containsKey("error")) {
                        AppLog.log(tag, "success: " + String.valueOf(task.o()));

                        if (task.o().get("coins") != null) {
                            coins = Integer.parseInt(task.o().get("coins").toString());
                        }
                        helper.saveIntPreference("coins", coins, getBaseContext());


                        if (task.o().get("checkedIn") != null) {
                            helper.saveStringPreference("checkedIn", task.o().get("checkedIn").toString(), getBaseContext());
                        }

                        logger.h("purchaseSectionWithCoinsCompleted");

                        addPurchase(purchaseId);

                    } else {
                        if ((task.o().get("error") != null) && (task.o().get("error").toString().equals("not enough"))) {
                            helper.showErrorToast("No hay suficientes monedas para pagar la compra", "Not enough coins to pay the purchase", "Não há moedas suficientes para pagar a sua compra", "Pas assez de jetons pour payer pour l'achat", "Nicht genug Coins, um den Kauf anzuschließen", "Недостаточно монет для оплаты покупки", getBaseContext());
                            if (task.o().get("coins") != null) {
                                coins = Integer.parseInt(task.o().get("coins").toString());
                                helper.saveIntPreference("coins", coins, getBaseContext());
                            }
                        } else {
                            helper.showErrorToast("Se ha producido un error, intenta otra vez", "An error occured, try again", "Ocorreu um erro, tente novamente", "Il y a une erreur. Réessayez.", "Ein Fehler ist aufgetreten. Bitte, versuche es noch einmal.", "Произошла ошибка, попробуйте еще раз", getBaseContext());

                        }
                        if (adapter != null) {
                            adapter.j();
                        }
                        AppLog.log(tag, "error: " + String.valueOf(task.o()));
                    }
                }
                updateBalance();


            }
        });


    }

    public void refreshList() {
        List<Map<String, Object>> list = null;

        if (tabs.getSelectedTabPosition() == 0) {
            list = monochromeList;
        } else if (tabs.getSelectedTabPosition() == 1) {
            list = multicolorList;
        } else {
            list = purchasedList;
        }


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
        if ((list != null) && (list.size() > 0)) {
            helper.hideViews(emptyImage, emptyText, null);
        } else {
            helper.showEmptyState(emptyImage, emptyText, null, "PurchaseBackground", 0, "", getBaseContext());
        }

    }

    public void updateBalance() {
        balanceProgress.setVisibility(View.INVISIBLE);
        balance.setVisibility(View.VISIBLE);
        rateTitle.setVisibility(View.VISIBLE);
        balance.setText(coins + " " + helper.localize("monedas", "coins", "moedas", "jetons", "Coins", "монеты", getBaseContext()));
        int cost = (int) (coins / 100.0F);
        float testPrice = cost - 0.01f;
        String priceText = "" + cost + "$";


        if ((priceLocale != null) && (priceLocale.length() > 0)) {
            if ((prices != null) && (prices.size() > 0)) {
                if ((prices.get(String.valueOf(cost)) != null)) {
                    priceText = prices.get(String.valueOf(cost)).toString() + prices.get("currency").toString();
                } else if ((prices.get(String.format("%.2f", testPrice)) != null)) {

                    priceText = prices.get(String.format("%.2f", testPrice)).toString() + prices.get("currency").toString();
                }
            }
        }
        rateTitle.setText(helper.localize("aproximadamente", "about", "aproximadamente", "environ", "ungefähr", "примерно", getBaseContext()) + " " + priceText);
    }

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

    public void showError(Exception e) {
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException.a_2 code = ((FirebaseFunctionsException) e).b();
                    Object details = ((FirebaseFunctionsException) e).c();
                    errorMessage = code + "(" + details + ")";
                } else {
                    errorMessage = String.valueOf(e.getMessage());
                }
            }

            errorMessage += helper.buildEventMarker(getBaseContext());
            helper.showPurchaseErrorDialog(this, helper.localize("Error al comprar fondo (Android)", "Error while purchasing a background (Android)", "Erro ao comprar fundo (Android)", "Erreur, fond (Android)", "Fehler, Hintergrundbild (Android)", "Ошибка при покупке фона (Android)", getBaseContext()), errorMessage, supportEmail);
        }
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.i0();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPurchases();
    }

}
