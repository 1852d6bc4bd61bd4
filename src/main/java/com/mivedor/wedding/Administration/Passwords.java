/*
 * Shows an event's guest and admin passwords and lets the administrator open or close the profile,
 * get a new guest password and save the event title. Each action calls a Firebase callable
 * function (getPasswords, openProfile or closeProfile, regenerateGuestPassword, saveEventTitle),
 * and its reply is written to preferences and then into the fields and views. onCreate must run
 * setContentView, initViews and the Firebase and billing setup before loadPasswords, because the
 * callbacks use those view fields, functions and billing. A new guest password is free when the
 * stored numberOfRegenerations is 0. After that, the click goes through startPurchase, and
 * onProductPurchased consumes the product and calls regenerateGuestPassword again. eventNumber,
 * profileState, retryCount and the password fields are shared by these callbacks, and every Task
 * listener here is added without an executor, so it runs on the main thread.
 */
package com.mivedor.wedding.Administration;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields mirror server state: they are filled from preferences in onCreate and replaced when a
 * callable replies, and the views are redrawn from them afterwards.
 */
public class Passwords extends AppCompatActivity {

    /**
     * Log tag passed to every AppLog.log call in this activity.
     */
    String TAG = "Passwords";

    /**
     * One helper instance serves localization, preference access, fonts, button styling, toasts
     * and dialogs for the whole screen.
     */
    WeddingViewHelper utils = new WeddingViewHelper();
    // string that gets the event number
    String eventNumber;
    /**
     * Starts as the value cached in the "profile" preferences. It is replaced by the server's
     * eventTitle whenever getPasswords or saveEventTitle returns one, and written back to the same
     * preferences each time.
     */
    String eventTitle;
    // variable for getting saved preferences
    SharedPreferences sharedPreferences;

    /**
     * The password fields are reassigned from preferences in updatePasswordViews, so the
     * preference values, not these fields, are what the views show.
     */
    String guestPassword = "";
    String adminPassword = "";
    /**
     * Compared against "opened" and "closed". While it is still "" (or any other value),
     * updateProfileButton shows the loading label and toggleProfile calls openProfile.
     */
    String profileState = "";
    /**
     * Read from preferences in onCreate; passed to showPurchaseErrorDialog as the contact address.
     */
    String supportEmail = "";


    // variables for top navigation
    LinearLayout navigationLayout;
    /**
     * Top navigation views, styled together by styleNavigationBar in initViews.
     */
    TextView navigationTitle;
    ImageButton backButton;

    /**
     * Guest password block: the progress bar stays visible until a password of more than six
     * characters is found in preferences.
     */
    TextView guestPasswordTitle;
    TextView guestPasswordLabel;
    TextView guestPasswordView;
    ProgressBar guestProgressBar;

    /**
     * The button's text and colour reflect profileState; tapping it opens the confirmation sheet
     * that leads to toggleProfile.
     */
    Button openButton;
    TextView openTitle;

    /**
     * The change-password button and its progress bar are swapped by showLoadingButton and
     * resetLoadingButton while a regeneration or purchase is running.
     */
    TextView changePasswordTitle;
    Button changePasswordButton;
    ProgressBar changePasswordProgressBar;

    /**
     * Admin password block, shown and hidden together with the guest block in updatePasswordViews.
     */
    TextView adminPasswordTitle;
    TextView adminPasswordLabel;
    TextView adminPasswordView;
    ProgressBar adminProgressBar;

    /**
     * Event title input with its label; the label is turned to the error colour when a save is
     * refused and back to grey on the next edit.
     */
    EditText eventTitleInput;
    TextView eventTitleLabel;
    Button saveTitleButton;
    ProgressBar saveTitleProgressBar;

    /**
     * Footer text reminding the user to keep the admin password and event title.
     */
    TextView footerTitle;


    // progress dialog shown while the profile state changes
    Dialog dialog = null;

    /**
     * Refreshed from the int preference on every change-password click. 0 means the next
     * regeneration is free, and regenerateGuestPassword stores 1 after a successful change.
     */
    int numberOfRegenerations = 0;

    /**
     * Assigned in onCreate before loadPasswords; every callable in this class goes through it.
     */
    private FirebaseFunctions functions;
    /**
     * Created in onCreate with the handler that drives the paid path, and released in onDestroy.
     */
    BillingProcessor billing;

    /**
     * Holds the product id most recently sent to billing.purchase.
     */
    String purchaseSku = "";

    /**
     * Asks the server for a new guest password for eventNumber. It is reached from the
     * change-password click when no regeneration was stored, and from onPurchasesSuccess after a
     * bought product is consumed. A reply without an "error" key carries the new password. An
     * "error" of "purchase" sends the user into the paid flow, and any other error or failure
     * resets the button.
     */
    public void regenerateGuestPassword() {
        // The callable is invoked with the bare event number. continueWith turns the
        // HttpsCallableResult into a map. If the call fails, getResult throws inside then, so the
        // listener receives a failed task instead of a map.
        functions
                .getHttpsCallable("regenerateGuestPassword")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    // The unchecked cast assumes the server returns a JSON object. Any other shape
                    // throws a ClassCastException here, and that exception fails the task.
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        //noinspection unchecked
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                                                                              @Override
                                                                                              public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                                                                                  // Failed call: log it, give the button back and show
                                                                                                  // the purchase error dialog so the user can retry or
                                                                                                  // contact support.
                                                                                                  if (!task.isSuccessful()) {
                                                                                                      AppLog.log(TAG, "!task: " + task.getException());
                                                                                                      Exception e = task.getException();
                                                                                                      // FirebaseFunctionsException carries the server's
                                                                                                      // error code and details; only the details are
                                                                                                      // logged here, and showPurchaseError builds its own
                                                                                                      // text from both.
                                                                                                      if (e instanceof FirebaseFunctionsException) {
                                                                                                          FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                                                                          FirebaseFunctionsException.Code code = ffe.getCode();
                                                                                                          Object details = ffe.getDetails();
                                                                                                          AppLog.log(TAG, "getPasswords exc: " + details);
                                                                                                      }
                                                                                                      // Resetting before the dialog opens leaves the
                                                                                                      // button usable once the dialog is closed.
                                                                                                      utils.resetLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                                                                                                      showPurchaseError(e);
                                                                                                  } else {
                                                                                                      // The server reports application errors as an
                                                                                                      // "error" key in a normal reply rather than as a
                                                                                                      // failed call, so success means that key is absent.
                                                                                                      if (!task.getResult().containsKey("error")) {
                                                                                                          AppLog.log(TAG, "success");
                                                                                                          // Trace: the first click reads 0 and regenerates for
                                                                                                          // free; this line then stores 1, so the next click
                                                                                                          // reads 1 and goes to startPurchase instead.
                                                                                                          utils.saveIntPreference("numberOfRegenerations", 1, getBaseContext());
                                                                                                          // The preference is written before
                                                                                                          // updatePasswordViews runs, because that method
                                                                                                          // reloads guestPassword from preferences and would
                                                                                                          // otherwise show the old value.
                                                                                                          utils.saveStringPreference("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                                                                                                          guestPassword = task.getResult().get("guestPassword").toString();
                                                                                                          updatePasswordViews();
                                                                                                          utils.resetLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                                                                                                      } else {
                                                                                                          if (task.getResult().get("error") != null) {
                                                                                                              // "purchase" means the server refused a free change.
                                                                                                              // The paid flow starts with a fresh retry budget,
                                                                                                              // and the button is left in its loading state until
                                                                                                              // billing reports success or an error.
                                                                                                              if (task.getResult().get("error").toString().equals("purchase")) {
                                                                                                                  retryCount = 0;
                                                                                                                  startPurchase();
                                                                                                              } else {
                                                                                                                  // Any other error value only resets the button; the
                                                                                                                  // details go to the log below and nothing is shown
                                                                                                                  // to the user.
                                                                                                                  utils.resetLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                                                                                                              }
                                                                                                          } else {
                                                                                                              utils.resetLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                                                                                                          }
                                                                                                          // Logs the whole reply map for every error branch
                                                                                                          // above.
                                                                                                          AppLog.log(TAG, "error: " + task.getResult());
                                                                                                      }
                                                                                                  }
                                                                                              }


                                                                                          }
                );

    }

    /**
     * Switches the profile between opened and closed on the server. While the call runs it blocks
     * touches and shows a progress dialog. On success it does not flip profileState locally; it
     * reloads everything through loadPasswords, and that call updates the button.
     */
    public void toggleProfile() {
        // Paired with clearNotTouchableFlag at the top of the listener; without that call the
        // window would stay blocked.
        utils.setNotTouchableFlag(getWindow());
        // A new Dialog is built on every toggle and kept in the field so the asynchronous listener
        // can dismiss it.
        dialog = new Dialog(this);
        // show progress dialog
        utils.showLoadingDialog("Actualización",
                "Updating",
                "Atualização",
                "Chargement en cours",
                "Aktualisierung",
                "Обновление", dialog, getBaseContext());

        // Trace: profileState "opened" gives "close" and calls closeProfile; "closed" or the
        // initial "" gives "open" and calls openProfile.
        String functionName = "";
        if (profileState.equals("opened")) {
            functionName = "close";
        } else {
            functionName = "open";
        }

        // open or close the profile
        functions
                .getHttpsCallable(functionName + "Profile")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        //noinspection unchecked
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                                                                              @Override
                                                                                              public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                                                                                  // Unblocking and dismissing come before the success
                                                                                                  // check, so both outcomes leave the screen usable.
                                                                                                  utils.clearNotTouchableFlag(getWindow());
                                                                                                  // close progress dialog
                                                                                                  dialog.dismiss();
                                                                                                  // On failure only logging happens; profileState and
                                                                                                  // the button keep their previous state.
                                                                                                  if (!task.isSuccessful()) {
                                                                                                      AppLog.log(TAG, "!task: " + task.getException());
                                                                                                      Exception e = task.getException();
                                                                                                      if (e instanceof FirebaseFunctionsException) {
                                                                                                          FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                                                                          FirebaseFunctionsException.Code code = ffe.getCode();
                                                                                                          Object details = ffe.getDetails();
                                                                                                          AppLog.log(TAG, "getPasswords exc: " + details);
                                                                                                      }
                                                                                                  } else {
                                                                                                      AppLog.log(TAG, "success: " + task.getResult());
                                                                                                      // The reply itself is only logged; the new state
                                                                                                      // comes from the fresh getPasswords call.
                                                                                                      loadPasswords();
                                                                                                  }
                                                                                              }


                                                                                          }
                );

    }

    /**
     * Retry budget for startPurchase. Each caller sets it to 0 before starting a chain, and only
     * startPurchase increments it.
     */
    int retryCount = 0;

    /**
     * Fetches the admin password, guest password, profile state and optional event title for
     * eventNumber. It is called once from onCreate and again after each successful toggle. Values
     * are saved to preferences first and then copied into the fields and views.
     */
    public void loadPasswords() {
        functions
                .getHttpsCallable("getPasswords")
                .call(eventNumber)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        //noinspection unchecked
                        return (HashMap<String, Object>) task.getResult().getData();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                                                                              @Override
                                                                                              public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                                                                                  // On failure only logging happens; the screen keeps
                                                                                                  // the values cached in preferences and read in
                                                                                                  // onCreate.
                                                                                                  if (!task.isSuccessful()) {
                                                                                                      AppLog.log(TAG, "!task: " + task.getException());
                                                                                                      Exception e = task.getException();
                                                                                                      if (e instanceof FirebaseFunctionsException) {
                                                                                                          FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                                                                          FirebaseFunctionsException.Code code = ffe.getCode();
                                                                                                          Object details = ffe.getDetails();
                                                                                                          AppLog.log(TAG, "getPasswords exc: " + details);
                                                                                                      }
                                                                                                  } else {
                                                                                                      // A reply without "error" must hold adminPassword,
                                                                                                      // guestPassword and profileState, because each is
                                                                                                      // read with toString.
                                                                                                      if (!task.getResult().containsKey("error")) {
                                                                                                          AppLog.log(TAG, "success");
                                                                                                          // Written to preferences before updatePasswordViews,
                                                                                                          // which reads the passwords back by these same keys.
                                                                                                          utils.saveStringPreference("adminPassword", task.getResult().get("adminPassword").toString(), getBaseContext());
                                                                                                          utils.saveStringPreference("guestPassword", task.getResult().get("guestPassword").toString(), getBaseContext());
                                                                                                          utils.saveStringPreference("profileState", task.getResult().get("profileState").toString(), getBaseContext());
                                                                                                          // assign values to fields
                                                                                                          adminPassword = task.getResult().get("adminPassword").toString();
                                                                                                          guestPassword = task.getResult().get("guestPassword").toString();
                                                                                                          profileState = task.getResult().get("profileState").toString();

                                                                                                          // get the event title
                                                                                                          if (task.getResult().get("eventTitle") != null) {
                                                                                                              eventTitle = task.getResult().get("eventTitle").toString();
                                                                                                              // setText passes through the 15-character filter
                                                                                                              // from initViews and fires the TextWatcher, which
                                                                                                              // greys the label.
                                                                                                              eventTitleInput.setText(eventTitle);
                                                                                                              sharedPreferences.edit().putString("eventTitle", eventTitle).apply();
                                                                                                          }

                                                                                                          // Refresh both views only after all three fields are
                                                                                                          // assigned.
                                                                                                          updatePasswordViews();
                                                                                                          updateProfileButton();
                                                                                                      } else {
                                                                                                          AppLog.log(TAG, "error: " + task.getResult());
                                                                                                      }
                                                                                                  }
                                                                                              }

                                                                                          }
                );

    }

    /**
     * Maps profileState to the button: "closed" and "opened" each get their own label and colour,
     * and any other value shows a grey loading label.
     */
    public void updateProfileButton() {
        if (profileState.equals("closed")) {
            openButton.setText(utils.localize("Perfil cerrado",
                    "Close profile",
                    "Perfil privado",
                    "Profil privé",
                    "Privates Profil",
                    "Закрытый профиль", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 251, 0, 73));
        } else if (profileState.equals("opened")) {
            openButton.setText(utils.localize("Perfil abierto",
                    "Open profile",
                    "Perfil público",
                    "Profil public",
                    "Öffentliches Profil",
                    "Открытый профиль", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 76, 218, 100));
        } else {
            openButton.setText(utils.localize("Cargando",
                    "Loading",
                    "Carregando",
                    "Chargement en cours",
                    "Laden",
                    "Загрузка", getBaseContext()));
            openButton.setTextColor(Color.argb(255, 170, 170, 170));
        }
    }

    /**
     * Reloads both passwords from preferences and decides whether they are ready by checking only
     * the admin password's length. When ready, the spinners are hidden and each password is shown
     * as two groups of four characters; otherwise both spinners stay visible.
     */
    public void updatePasswordViews() {
        adminPassword = utils.getStringPreference("adminPassword", getBaseContext());
        guestPassword = utils.getStringPreference("guestPassword", getBaseContext());
        if (adminPassword != null && adminPassword.length() > 6) {
            guestProgressBar.setVisibility(View.GONE);
            adminProgressBar.setVisibility(View.GONE);
            // Example: "abcd1234" is shown as "abcd-1234". substring(4, 8) needs at least eight
            // characters, and anything past the eighth is not shown.
            guestPasswordView.setText(guestPassword.substring(0, 4) + "-" + guestPassword.substring(4, 8));
            adminPasswordView.setText(adminPassword.substring(0, 4) + "-" + adminPassword.substring(4, 8));
        } else {
            // A null or short admin password (six characters or fewer) keeps both blocks in the
            // loading state.
            guestProgressBar.setVisibility(View.VISIBLE);
            adminProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds every view field, applies fonts, colours and localized texts, and attaches the click,
     * text and filter listeners. It must run after setContentView and before anything that touches
     * these fields, which is the order onCreate keeps.
     */
    public void initViews() {
        // initialize views that need to be changed

        navigationLayout = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        // The back arrow just finishes this activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        guestPasswordView = findViewById(R.id.guestPassword);
        guestPasswordTitle = findViewById(R.id.guestPasswordTitle);
        guestPasswordLabel = findViewById(R.id.guestPasswordLabel);
        guestProgressBar = findViewById(R.id.guestPB);

        openButton = findViewById(R.id.openButton);
        openTitle = findViewById(R.id.openTitle);

        changePasswordTitle = findViewById(R.id.changePasswordTitle);
        changePasswordButton = findViewById(R.id.changePasswordButton);
        changePasswordProgressBar = findViewById(R.id.changePasswordPB);

        adminPasswordView = findViewById(R.id.adminPassword);
        adminPasswordTitle = findViewById(R.id.adminPasswordTitle);
        adminPasswordLabel = findViewById(R.id.adminPasswordLabel);
        adminProgressBar = findViewById(R.id.adminPB);

        eventTitleInput = findViewById(R.id.eventTitle);
        eventTitleLabel = findViewById(R.id.eventTitleLabel);
        saveTitleButton = findViewById(R.id.saveTitleButton);
        saveTitleProgressBar = findViewById(R.id.saveTitlePB);

        footerTitle = findViewById(R.id.footerTitle);

        // set fonts
        utils.applyFont(guestPasswordView, "demi", getBaseContext());
        utils.applyFont(guestPasswordTitle, "regular", getBaseContext());
        utils.applyFont(guestPasswordLabel, "regular", getBaseContext());
        utils.applyFont(openButton, "bold", getBaseContext());
        utils.applyFont(openTitle, "regular", getBaseContext());
        utils.applyFont(changePasswordTitle, "regular", getBaseContext());
        utils.applyFont(changePasswordButton, "bold", getBaseContext());
        utils.applyFont(adminPasswordView, "demi", getBaseContext());
        utils.applyFont(adminPasswordTitle, "regular", getBaseContext());
        utils.applyFont(adminPasswordLabel, "regular", getBaseContext());
        utils.applyFont(eventTitleInput, "demi", getBaseContext());
        utils.applyFont(eventTitleLabel, "regular", getBaseContext());
        utils.applyFont(saveTitleButton, "bold", getBaseContext());
        utils.applyFont(footerTitle, "regular", getBaseContext());

        // change button outline
        utils.styleOutlineButton(changePasswordButton, 76, 218, 100);
        utils.styleOutlineButton(saveTitleButton, 76, 218, 100);

        // change color of the progress bar
        guestProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), PorterDuff.Mode.MULTIPLY);
        adminProgressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), PorterDuff.Mode.MULTIPLY);

        // The navigation bar is styled with two null arguments and an "Edit" argument before its
        // title is set.
        utils.styleNavigationBar(navigationLayout, navigationTitle, backButton, null, null, "Edit", getBaseContext());
        // localize takes Spanish, English, Portuguese, French, German and Russian text in that
        // order, then the context, and the same order is used for every call here.
        navigationTitle.setText(utils.localize("CONTRASEÑAS",
                "PASSWORDS",
                "SENHAS",
                "MOTS DE PASSE",
                "PASSWÖRTER",
                "ПАРОЛИ", getBaseContext()));

        guestPasswordTitle.setText(utils.localize("Contraseña de invitado:",
                "Guest password:",
                "Senha do convidado:",
                "Mot de passe de l'invité :",
                "Gast-Passwort:",
                "Гостевой пароль:", getBaseContext()));
        guestPasswordLabel.setText(utils.localize("Esta contraseña la deben utilizar los invitados para entrar en tu perfil",
                "This password must be used by guests to enter your profile",
                "Os convidados devem usar essa senha para acessar seu perfil",
                "Les invités doivent se servir de ce mot de passe pour accéder à votre profil",
                "Dieses Passwort müssen die Gäste benutzen, um sich in euer Profil einzuloggen",
                "Этот пароль должны использовать гости, чтобы войти в ваш профиль", getBaseContext()));

        // A placeholder label; updateProfileButton in onCreate replaces it with the label for the
        // real state.
        openButton.setText(utils.localize("Perfil abierto",
                "Open profile",
                "Perfil público",
                "Profil public",
                "Öffentliches Profil",
                "Открытый профиль", getBaseContext()));
        openTitle.setText(utils.localize("Puedes cerrar tu perfil para que nadie pueda entrar con la contraseña de invitado. Puedes utilizarlo si estás segura de que todos los invitados ya han entrado en tu perfil.",
                "You can close your profile so that no one can access it using the guest password. This can come useful when you are sure that all your guests have already entered the profile.",
                "Você pode fazer seu perfil privado para que ninguém possa acessá-lo usando a senha do convidado. Isso pode ser útil quando você tiver certeza de que todos os seus convidados já acessaram o perfil.",
                "Vous pouvez faire votre profil privé pour que personne ne puisse y accéder via le mot de passe de l'invité. Cela peut vous servir dans le cas où vous êtes sûr(e) que tous les invités ont déjà accédé au profil.",
                "Du kannst dein Profil schließen, damit sich keiner mit dem Gast-Passwort einloggen kann. Dies wäre in dem Fall nützlich, wenn du sicher bist, dass sich alle Gäste ins Profil schon eingeloggt haben.",
                "Вы можете закрыть свой профиль, чтобы никто в него не мог попасть по гостевому паролю. Это может пригодиться в случае, когда вы уверены, что все гости уже вошли в профиль.", getBaseContext()));

        // The text promises a free first change and paid later ones, which the
        // numberOfRegenerations check in the click handler below carries out.
        changePasswordTitle.setText(utils.localize("Puedes cambiar la contraseña de invitado, pero va a ser aleatoria. La primera vez es gratis, las siguientes veces por un pequeño precio.",
                "You can change the guest password to a new randomly generated one. " +
                        "It's free for the first time, the next time it's for a small fee.",
                "Você pode alterar a senha do convidado para uma nova, gerada aleatoriamente." +
                        " Pela primeira vez é grátis, pela segunda vez terá que pagar uma uma " +
                        "pequena taxa.",
                "Vous pouvez changer le mot de passe de l'invité pour un nouveau mot de passe aléatoire. La première fois c'est gratuit, après - à bas prix.",
                "Du kannst das Gast-Passwort durch ein neues zufällig generiertes Passwort ersetzen. Das erste Mal ist es kostenlos, die nächsten Male - gegen eine kleine Gebühr.",
                "Вы можете сменить гостевой пароль на новый, случайно сгенерированный. В первый раз это бесплатно, в следующие - за небольшую плату.", getBaseContext()));
        changePasswordButton.setText(utils.localize("NUEVA",
                "NEW",
                "NOVA",
                "NOUVEAU",
                "NEU",
                "НОВЫЙ", getBaseContext()));

        adminPasswordTitle.setText(utils.localize("Contraseña de admin:",
                "Admin password:",
                "Senha do admin:",
                "Mot de passe admin :",
                "Admin-Passwort:",
                "Админ пароль:", getBaseContext()));
        adminPasswordLabel.setText(utils.localize("NO compartas con nadie la contraseña de administrador porque eso da acceso para editar el perfil del evento",
                "DO NOT share your admin password because it gives access to edit your profile",
                "NÃO comunique a senha do administrador para ninguém, pois ela dá acesso à edição de seu perfil",
                "NE partagez pas votre mot de passe admin. Sinon n'importe qui pourra modifier votre profil",
                "Behalte das Admin-Passwort für dich, denn es gibt den Zugriff auf das Bearbeiten deines Profils frei",
                "НЕ делитесь админ паролем, потому что он дает доступ к редактированию вашего профиля", getBaseContext()));

        eventTitleInput.setHint(utils.localize("Nombre del evento",
                "Event title",
                "Título do evento",
                "Nom de l'événement",
                "Event-Name",
                "Название мероприятия", getBaseContext()));
        // The 5 to 15 character rule in this text is enforced in two places: the 15-character
        // input filter below and the minimum-of-5 check in the save handler.
        eventTitleLabel.setText(utils.localize("El nombre del evento no figurará en ningún sitio. Se utiliza con la contraseña de administrador para acceder al perfil como administrador. Si dejar este campo vacío nadie incluso tú (si sales del perfil en tu dispositivo) podrá entrar en el perfil como administrador. El nombre del evento debe contener de 5 a 15 símbolos. Por ejemplo, se pueden indicar las siglas y la fecha de la boda.",
                "The event title will not be displayed anywhere. It is used with the admin password to enter the profile for administrators. If you leave this field empty, no one, including you (if you exit from the profile on your device), will not be able to enter the profile as an administrator. The event title should be from 5 to 15 characters. For example, you can specify the initials and the date of the wedding.",
                "O título do evento não será exibido em nenhum lugar. Ele é usado junto com a senha do administrador para acessar o perfil como administrador. Se você deixar este campo vazio, ninguém, incluindo você (se você sair do perfil em seu dispositivo), não poderá acessar o perfil como administrador. O título do evento deve ter de 5 a 15 caracteres. Por exemplo, você pode especificar as iniciais e a data do casamento.",
                "Le nom de l'événement ne sera pas affiché en aucun cas. Vous en avez besoin en tant qu'administrateur pour accéder au profil, avec le mot de passe admin. Si vous laissez ce champ vide, personne ne pourra accéder au profil en tant qu'administrateur, et vous non plus (si vous quittez le profil sur votre appareil). La longueur du nom de l'événement doit être entre 5 et 15 caractères. Par exemple, vous pouvez spécifier vos initiales et la date du mariage.",
                "Der Event-Name wird nicht angezeigt. Er wird von Administratoren zusammen mit dem Admin-Passwort zum Einloggen ins Profil benutzt. Wenn dieses Textfeld leer bleibt, dann wird sich niemand (auch du nicht, wenn du auf deinem Gerät das Profil verlässt), in das Profil als Administrator einloggen können. Der Event-Name beträgt von 5 bis 15 Zeichen. Du kannst zum Beispiel die Anfangsbuchstaben von euren Namen und das Hochzeitsdatum angeben.",
                "Название мероприятия нигде не будет отображено. Оно используется вместе с админ паролем для входа в профиль для администраторов. Если оставить это поле пустым, то никто, включая вас (если вы выйдете из профиля на своем устройстве), не сможет войти в профиль в качестве администратора. Название мероприятия должно быть от 5 до 15 символов. Например, можно указать ваши инициалы и дату свадьбы.", getBaseContext()));

        saveTitleButton.setText(utils.localize("GUARDAR",
                "SAVE",
                "SALVAR",
                "SAUVEGARDER",
                "SPEICHERN",
                "СОХРАНИТЬ", getBaseContext()));

        footerTitle.setText(utils.localize("*Aconsejamos recordar la contraseña de administrador y el nombre del evento. Sin ellos será imposible entrar en el perfil como administrador.",
                "*We recommend that you write down the admin password and the event title, because it will be impossible to enter the profile as an administrator without them",
                "*Recomendamos anotar a senha do administrador e o título do evento, porque sem eles será impossível acessar o perfil como administrador",
                "*Nous vous recommandons de noter votre mot de passe admin et le nom de l'événement car si vous les oubliez, vous ne pourrez pas accéder au profil en tant qu'administrateur",
                "*Es ist empfehlenswert, sich das Admin-Passwort und den Event-Namen zu notieren, denn ohne sie wird es unmöglich sein, sich als Administrator ins Profil einzuloggen",
                "*Рекомендуем записать админ пароль и название мероприятия, потому что без них будет невозможно войти в профиль в качестве администратора", getBaseContext()));


        // set OnClickListeners
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> options = new ArrayList<String>();
                options.add(utils.localize(
                                "Cambiar",
                                "Change",
                                "Alterar",
                                "Modifier",
                                "Ändern",
                                "Поменять", getBaseContext())
                );
                // The action sheet offers one item, "Change", at index 0, plus a cancel entry with
                // its own text and colour.
                new ui.dialog.actionsheet.view.widget.list.ActionSheet(Passwords.this, options)
                        .setTitle(utils.localize(
                                        "Cambiar el tipo de perfil\n\n¿Estás segura de que deseas cambiar el tipo de perfil? Luego podrás modificarlo.",
                                        "Change your profile type\n\nAre you sure you want to change your profile type? Then you can change it back.",
                                        "Alterar o modo de perfil\n\nTem certeza de que deseja alterar o modo de seu perfil? Você poderá alterá-lo de novo depois.",
                                        "Modifier le type du profil\n\nVous voulez modifier le type de votre profil ? Après vous pourrez annuler les modifications.",
                                        "Profiltyp ändern\n\nSicher, dass du deinen Profiltyp ändern möchtest? Du kannst ihn dann wieder ändern.",
                                        "Поменять тип профиля\n\nВы уверены, что хотите поменять тип своего профиля? Потом вы сможете поменять его обратно.", getBaseContext())
                        )
                        .setCancelText(utils.localize(
                                        "Cancelar",
                                        "Cancel",
                                        "Cancelar",
                                        "Annuler",
                                        "Abbrechen",
                                        "Отменить", getBaseContext())
                        )
                        .setTitleColor(Color.argb(255, 170, 170, 170))
                        .setCancelColor(Color.argb(255, 21, 125, 249))
                        .setItemColor(Color.argb(255, 21, 125, 249))
                        .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(String item, int i) {
                                // Index 0 is the only item, so choosing it always starts a toggle;
                                // cancelling does nothing.
                                if (i == 0) {
                                    // change profile state
                                    toggleProfile();
                                }
                            }
                        });
            }
        });

        // Chooses between the free and paid paths. First it checks utils.isEnabled, and if that
        // check fails the user only gets a Google Play connection toast.
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the purchase process
                if (utils.isEnabled(getBaseContext())) {
                    // Read fresh on each click, so the 1 stored after a successful free change
                    // applies to the very next click.
                    numberOfRegenerations = utils.getIntPreference("numberOfRegenerations", getBaseContext());
                    utils.showLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                    // Trace: a stored 0 calls the server directly; any other stored value starts
                    // the purchase with a reset retry budget.
                    if (numberOfRegenerations == 0) {
                        regenerateGuestPassword();
                    } else {
                        retryCount = 0;
                        startPurchase();
                    }
                } else {
                    utils.showErrorToast("No se puede conectar a Google Play",
                            "Can not connect to Google Play",
                            "Nenhuma conexão com o Google Play",
                            "Erreur de connexion avec Google Play",
                            "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play.",
                            "Ошибка соединения с Google Play", getBaseContext());
                }
            }
        });

        // Any change to the title, typed or set from code, greys the label and so clears the error
        // colour set by a refused save.
        eventTitleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                utils.setGrayTextColor(eventTitleLabel);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Caps the title at 15 characters; the override only adds a warning toast on top of the
        // standard truncation.
        eventTitleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The standard LengthFilter returns null when the edit fits unchanged, and a
                // shortened (possibly empty) replacement when it has to cut.
                CharSequence filter = super.filter(source, start, end, dest, dstart, dend);
                // for debugging
                AppLog.log(TAG, "dest: " + dest + " dstart: " + dstart + " dend: " + dend);
                // The toast needs a cut, an edit ending at position 15 or later, and focus.
                // Example: with 15 characters, typing at the end gives dstart = dend = 15 and
                // shows the toast. Typing in the middle gives dend < 15, so the edit is still cut
                // but no toast appears. Text set from code while the field is unfocused never
                // shows it.
                if (filter != null && dend >= 15 && eventTitleInput.hasFocus()) {
                    utils.showAlertToast("La longitud permitida es hasta 15 caracteres",
                            "The maximum allowed length is 15 characters",
                            "O tamanho máximo permitido é de 15 caracteres",
                            "Longueur permise - 15 caractères maximum",
                            "Maximal erlaubte Länge - 15 Zeichen",
                            "Максимально разрешенная длина - 15 символов", getBaseContext());
                    // Both branches return the same result, so the toast is the only difference.
                    return filter;
                }
                else
                    return filter;
            }
        }});

        // Saves the title on the server. Titles shorter than five characters are refused locally
        // by colouring the label, and the button shows its loading state only while a call is
        // running.
        saveTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check the length of the event title
                if (eventTitleInput.getText().toString().length() >= 5) {
                    utils.showLoadingButton(saveTitleButton, saveTitleProgressBar, 76, 218, 100);
                    functions
                            .getHttpsCallable("saveEventTitle")
                            .call(eventNumber + ";:;" + eventTitleInput.getText().toString())
                            .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                                @Override
                                public HashMap<String, Object> then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                    //noinspection unchecked
                                    return (HashMap<String, Object>) task.getResult().getData();
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                                                                                                          @Override
                                                                                                          public void onComplete(@NonNull Task<HashMap<String, Object>> task) {
                                                                                                              // A failed call shows the same error toast as a
                                                                                                              // server-side error reply.
                                                                                                              if (!task.isSuccessful()) {
                                                                                                                  AppLog.log(TAG, "!task: " + task.getException());
                                                                                                                  Exception e = task.getException();
                                                                                                                  if (e instanceof FirebaseFunctionsException) {
                                                                                                                      FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                                                                                                      FirebaseFunctionsException.Code code = ffe.getCode();
                                                                                                                      Object details = ffe.getDetails();
                                                                                                                      AppLog.log(TAG, "getPasswords exc: " + details);
                                                                                                                  }
                                                                                                                  utils.showErrorToast("Error al guardar el nombre del evento",
                                                                                                                          "Error while saving the event title",
                                                                                                                          "Erro ao salvar o título do evento",
                                                                                                                          "Erreur de sauvegarde du nom de l'événement",
                                                                                                                          "Beim Speichern des Event-Namens ist ein Fehler aufgetreten",
                                                                                                                          "Ошибка при сохранении названия мероприятия", getBaseContext());
                                                                                                              } else {
                                                                                                                  // On success the title stored and shown is the one
                                                                                                                  // the server returns, not the typed text.
                                                                                                                  if (!task.getResult().containsKey("error")) {
                                                                                                                      AppLog.log(TAG, "success: " + task.getResult());
                                                                                                                      eventTitle = task.getResult().get("eventTitle").toString();
                                                                                                                      sharedPreferences.edit().putString("eventTitle", eventTitle).apply();
                                                                                                                      eventTitleInput.setText(eventTitle);
                                                                                                                      utils.showSuccessToast("Has guardado el nombre del evento",
                                                                                                                              "You have saved the event title",
                                                                                                                              "Você salvou o título do evento",
                                                                                                                              "Vous avez sauvegardé le nom de l'événement",
                                                                                                                              "Du hast den Event-Namen erfolgreich gespeichert",
                                                                                                                              "Вы сохранили название мероприятия", getBaseContext());
                                                                                                                  } else {
                                                                                                                      AppLog.log(TAG, "error: " + task.getResult());
                                                                                                                      utils.showErrorToast("Error al guardar el nombre del evento",
                                                                                                                              "Error while saving the event title",
                                                                                                                              "Erro ao salvar o título do evento",
                                                                                                                              "Erreur de sauvegarde du nom de l'événement",
                                                                                                                              "Beim Speichern des Event-Namens ist ein Fehler aufgetreten",
                                                                                                                              "Ошибка при сохранении названия мероприятия", getBaseContext());
                                                                                                                  }
                                                                                                              }
                                                                                                              // Runs after every outcome, so the save button
                                                                                                              // always comes back after the call completes.
                                                                                                              utils.resetLoadingButton(saveTitleButton, saveTitleProgressBar, 76, 218, 100);
                                                                                                          }

                                                                                                      }
                            );
                } else {
                    // The TextWatcher turns the label grey again on the next edit.
                    utils.setErrorTextColor(eventTitleLabel);
                }
            }

        });
    }


    // show error with billing process
    public void showPurchaseError(@Nullable Exception e) {
        // When the window is not shown, for example after the user left the screen, nothing is
        // displayed.
        if (getWindow().getDecorView().isShown()) {
            if (e != null) {
                if (e instanceof FirebaseFunctionsException) {
                    FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                    FirebaseFunctionsException.Code code = ffe.getCode();
                    Object details = ffe.getDetails();
                    // A Functions error is rendered as its code followed by the details in
                    // parentheses, e.g. "INTERNAL(null)" when the server sent no details.
                    errorMessage = code + "(" + details + ")";

                } else {
                    // String.valueOf makes a missing message read as "null" instead of throwing.
                    errorMessage = String.valueOf(e.getMessage());
                }
            }
            // The helper's marker is appended to every message before it is shown.
            errorMessage += utils.buildEventMarker(getBaseContext());
            utils.showPurchaseErrorDialog(Passwords.this,
                    utils.localize("Error al comprar la función (Android)",
                            "Error while purchasing a feature (Android)",
                            "Erro ao comprar função (Android)",
                            "Erreur, fonction (Android)",
                            "Fehler, Funktion (Android)",
                            "Ошибка при покупке функции (Android)", getBaseContext()),
                    errorMessage, supportEmail);
        }
    }

    /**
     * Starts the paid purchase of "wedding.0.33" once billing.isInitialized() reports true, otherwise retries
     * as described below. Callers reset retryCount to 0 before each new chain.
     */
    public void startPurchase() {
        if (billing.isInitialized()) {
            // buy "wedding.0.33"
            purchaseSku = "wedding.0.33";
            // The outcome arrives later in the IBillingHandler from onCreate: a purchase leads to
            // consumption and regeneration, and an error resets the change-password button.
            billing.purchase(Passwords.this, "wedding.0.33");
        } else {
            // When billing is not ready, the attempt repeats every 500 ms. At retryCount 0 and 1
            // it just waits; at 2 and 3 it calls billing.initialize() before waiting; at 4 it shows an
            // error toast. That is at most five checks over about two seconds.
            if (retryCount < 2) {
                retryCount++;
                // wait 500 ms
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startPurchase();
                    }
                }, 500);
            }
            else if (retryCount < 4) {
                retryCount++;
                billing.initialize();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        startPurchase();
                    }
                }, 500);
            } else {
                utils.showErrorToast("No se puede conectar a Google Play",
                        "Can not connect to Google Play",
                        "Nenhuma conexão com o Google Play",
                        "Erreur de connexion avec Google Play",
                        "Ein Fehler ist aufgetreten. Keine Verbindung zum Google Play.",
                        "Ошибка соединения с Google Play", getBaseContext());
            }
        }
    }

    /**
     * Message text for the purchase error dialog, set only in showPurchaseError.
     */
    String errorMessage;

    /**
     * The order matters: the layout and views come first, then the stored event number, Firebase
     * Functions and billing. loadPasswords starts asynchronously, so the cached preference values
     * are shown first and its reply overwrites them later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwords);

        initViews();

        // get the event number
        sharedPreferences = getSharedPreferences("profile", MODE_PRIVATE);
        // "" when nothing is stored; this value is the argument, or its first part, in every
        // callable.
        eventNumber = sharedPreferences.getString("eventNumber", "");
        eventTitle = sharedPreferences.getString("eventTitle", "");

        FirebaseFirestore.getInstance();
        // Must be assigned before loadPasswords below, which is the first use.
        functions = FirebaseFunctions.getInstance();
        // initialize billing
        billing = new BillingProcessor(this, utils.getServiceKey(), utils.getNumericId(), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String skuId, @NonNull PurchaseInfo purchaseInfo) {
                // The bought product is consumed so the same product can be bought again for the
                // next change; only after consumption succeeds is the server asked for the new
                // password.
                billing.consumePurchaseAsync(skuId, new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        // start the password replacement process on the server
                        regenerateGuestPassword();
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
            }

            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Any billing error hands the button back; a toast is added only when a Throwable
                // is supplied.
                utils.resetLoadingButton(changePasswordButton, changePasswordProgressBar, 76, 218, 100);
                if (error != null)
                    utils.showErrorToast("Error:" + error.getLocalizedMessage(),
                            "Error:" + error.getLocalizedMessage(),
                            "Erro:" + error.getLocalizedMessage(),
                            "Erreur :" + error.getLocalizedMessage(),
                            "Fehler:" + error.getLocalizedMessage(),
                            "Ошибка:" + error.getLocalizedMessage(), getBaseContext());
            }

            @Override
            public void onBillingInitialized() {
                // Initialization is only logged; startPurchase checks isInitialized itself.
                AppLog.log(TAG, "onBillingInitialized: ");
            }
        });

        // load passwords
        loadPasswords();

        // get saved values
        profileState = utils.getStringPreference("profileState", getBaseContext());
        supportEmail = utils.getStringPreference("supportEmail", getBaseContext());

        // Shows the cached passwords, or spinners if none longer than six characters are stored.
        updatePasswordViews();
        updateProfileButton();

        utils.setFullscreenSystemUi(getWindow());
        // prevent showing keyboard first
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Only a cached title of at least five characters fills the input; otherwise the input
        // stays empty and shows its hint.
        if (eventTitle != null && eventTitle.length() >= 5) {
            eventTitleInput.setText(eventTitle);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection created in onCreate; the null check covers an activity
        // destroyed before billing was assigned.
        if (billing != null) billing.release();
        super.onDestroy();
    }
}
