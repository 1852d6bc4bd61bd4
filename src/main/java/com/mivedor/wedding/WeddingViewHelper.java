/*
 * Collects the shared helpers that the app's screens call with a Context: localized toasts and
 * dialogs, colored button and view backgrounds, fonts, Picasso image loading, alarms for local
 * notifications and a push request. Most reads and writes go to the "profile" SharedPreferences
 * file and append the stored "eventNumber" string to the key, so one name keeps a separate value
 * per event. The chosen language lives in the "common" file: detectAndSaveLanguage writes it and
 * localize reads it, and until it has run localize falls back to English. Style colors flow from
 * saveFloatSettings into float preferences that the color getters turn back into ARGB ints. Image
 * loaders keep Picasso targets in caller lists or in the single static list.
 */
package com.mivedor.wedding;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivedor.wedding.Other.ValueAssembler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Instances carry no fields, so any instance behaves the same and callers can create one wherever
 * they need it. The only state is the static cacheTargets list, which all instances share, plus
 * whatever each method reads from or writes to SharedPreferences.
 */
public class WeddingViewHelper {
    
    /**
     * Converts the given dp value to pixels for the device density
     * @param dp
     * @return
     */
    public float toPixels (Float dp, Context context){
        // densityDpi divided by 160 gives the scale factor against the 160 dpi baseline. For
        // example, 2 dp on a 480 dpi screen is 2 * (480 / 160) = 6 px. The result is a float and
        // is not rounded, and a null dp throws when it is unboxed.
        Resources r = context.getResources();
        DisplayMetrics displaymetrics = r.getDisplayMetrics();
        float px = dp * (displaymetrics.densityDpi / 160f);
        return px;
    }

    /**
     * This method finds the style preferences and apply them to TextViews.
     * @param text
     */
    public void applyTextColor(TextView text, Context context){
        // Delegates to getTextColor, so the view gets the general text color stored for the
        // current event, or opaque white when the event has none.
        text.setTextColor(getTextColor( context));
    }

    public Boolean isEnabled (Context context){
        // Returns true on every call; the context argument is not read at all.
        Boolean enabled = true;
        return enabled;
    }


    public void setButtonVisibleForUser (ImageButton button, Context context){
        // userId is read from the bare key without the event suffix, so one value applies to every
        // event.
        SharedPreferences admin_settings = context.getSharedPreferences( "profile", Context.MODE_PRIVATE);
        int userId = admin_settings.getInt("userId", 0);
        // Only userId 2 shows and enables the button. Any other value, including the missing-key
        // default 0, makes it INVISIBLE rather than GONE, so it still takes its space in the
        // layout, and it is disabled as well.
        if (userId == 2){
            button.setVisibility(View.VISIBLE);
            button.setEnabled(true);
        }else{
            button.setVisibility(View.INVISIBLE);
            button.setEnabled(false);
        }
    }


    public void saveIntPreference ( String key, int value, Context context){
        // write the Weddings preferences to the device's shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The event suffix is appended even when it is empty, so without a saved event the value
        // lands under the bare key. getIntPreference builds its key the same way, so both must run
        // with the same saved event number.
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key+ eventNumber, value);
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a getIntPreference that follows right away already sees the new value.
        editor.apply();
    }


    public void showEmailSendError (Context context){
        // The message is resolved here in the current language.
        String message = localize("No se puede enviar el correo electrónico", "Unable to send the email", "Não é possível enviar email", "Impossible d'envoyer un e-mail", "Es ist unmöglich, die E-Mail abzusenden", "Невозможно отправить имейл",  context);
        // Passing the already chosen text in all six language slots makes the second lookup inside
        // showErrorToast return it unchanged, whatever the language is.
        showErrorToast(message, message, message,  message,  message,  message, context);
    }

    public void saveStringList ( String key, List stringList, Context context){
        // SharedPreferences stores only string sets, so the list is copied into a HashSet. This
        // drops duplicates and order. For example, ["b","a","b"] comes back from getStringList as
        // two entries in set order.
        Set<String> set = new HashSet<String>();
        set.addAll(stringList);
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        // The suffixed key is used only when the event number has more than one character. With an
        // empty or one-character event number the bare key is written instead.
        if (eventNumber.length() > 1) {
            sharedPreferences.edit().putStringSet(key+ eventNumber, set).apply();
        }else{
            sharedPreferences.edit().putStringSet(key, set).apply();
        }
    }


    public void clearNotTouchableFlag (Window window){
        // Undoes setNotTouchableFlag, so the window receives touch events again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    public void saveMapList ( String key, List<Map<String,Object>> list, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        Set <String> set = new HashSet <String>();

        // Each map is serialized to one JSON string. Maps that serialize to the same text collapse
        // into a single set entry, and the stored set keeps no order.
        for (int i = 0; i < list.size(); i++ ){
            Gson gson = new Gson();
            String jsonString = gson.toJson(list.get(i));
            set.add(jsonString);
        }

        // Chooses between the suffixed and the bare key by the same rule as saveStringList.
        if (eventNumber.length() > 1) {
            sharedPreferences.edit().putStringSet(key+ eventNumber, set).apply(); }
        else {
            sharedPreferences.edit().putStringSet(key, set).apply();
        }
        AppLog.debug("setListMap", "finished");
    }


    public void showErrorToast (String textSp, String textEn, String textPt, String textFr, String textDe, String textRu, Context context){
        // Inflates the shared toastview layout, which must contain an ImageView with id icon and a
        // TextView with id text. showAlertToast, showSuccessToast and showNetworkError build the
        // same toast with a different icon or a fixed message.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.toastview, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toasterror);
        TextView text = (TextView) layout.findViewById(R.id.text);

        // Picks one of the six texts according to the saved language. The result goes straight
        // into the toast's text view.
        String md5 = localize(textSp, textEn, textPt, textFr, textDe, textRu,  context);

        text.setText(md5);
        // The toast is built on the application context, so it is not tied to the calling screen.
        // LENGTH_LONG with CENTER_VERTICAL keeps it in the middle of the screen for the long
        // duration.
        Toast toastView = new Toast(context.getApplicationContext());
        toastView.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastView.setDuration(Toast.LENGTH_LONG);
        toastView.setView(layout);
        toastView.show();

    }


    public void styleNavigationBar (LinearLayout backgroundView, TextView label, ImageButton button1, ImageButton button2, ImageButton button3, String pageType, Context context){
        // Only the exact strings "Edit" and "edit" select the fixed editing style. Null or any
        // other page type, such as "EDIT", takes the preference-driven branch below.
        if (pageType != null && (pageType.equals("Edit") || pageType.equals("edit"))) {
            //results
            if (backgroundView != null) {
                // Editing mode uses fixed colors: an off-white 250,250,250 background with black
                // text and icons. These do not depend on the event's style preferences.
                backgroundView.setBackgroundColor(Color.argb(255,
                        250,
                        250,
                        250));
            }

            if (label != null) {
                label.setTextColor(Color.argb(255,
                        0,
                        0,
                        0));
                applyFont(label, "demi", context);
                // The page's stored title is replaced by the localized word for editing.
                String editText = localize("EDICÍON", "EDITING", "EDIÇÃO", "MODIFIER", "BEARBEITEN", "РЕДАКТИРОВАНИЕ",  context);
                label.setText(editText);
            }


            if (button1 != null) {
                // SRC_ATOP paints the color only over the icon's non-transparent pixels, so the
                // icon keeps its shape and becomes solid black. A null button is skipped, but a
                // button without a drawable would throw here.
                button1.getDrawable().setColorFilter(Color.argb(255,
                        0,
                        0,
                        0), PorterDuff.Mode.SRC_ATOP);
            }

            if (button2 != null) {
                button2.getDrawable().setColorFilter(Color.argb(255,
                        0,
                        0,
                        0), PorterDuff.Mode.SRC_ATOP);
            }

            if (button3 != null) {
                button3.getDrawable().setColorFilter(Color.argb(255,
                        0,
                        0,
                        0), PorterDuff.Mode.SRC_ATOP);
            }




        }else{
            //results
            if (backgroundView != null) {
                // Normal pages take their colors from getNavbarBackgroundColor and
                // getNavbarTextColor. These fall back to off-white and black when the event stores
                // no navbar colors.
                backgroundView.setBackgroundColor(getNavbarBackgroundColor(context));
            }

            if (label != null) {
                label.setTextColor(getNavbarTextColor(context));
                applyFont(label, "demi", context);
                // The title comes from the string preference pageType + "NavigationTitle" for the
                // current event. For example, pageType "Albums" reads "AlbumsNavigationTitle". A
                // missing preference yields an empty title, and a null pageType reads the key
                // "nullNavigationTitle".
                String string = getStringPreference(pageType + "NavigationTitle", context).toUpperCase();
                label.setText(string);
            }

            if (button1 != null) {
                // Icons are tinted with the same navbar text color as the title.
                button1.getDrawable().setColorFilter(getNavbarTextColor( context),
                        PorterDuff.Mode.SRC_ATOP);
            }

            if (button2 != null) {
                button2.getDrawable().setColorFilter(getNavbarTextColor( context),
                        PorterDuff.Mode.SRC_ATOP);
            }

            if (button3 != null) {
                button3.getDrawable().setColorFilter(getNavbarTextColor( context),
                        PorterDuff.Mode.SRC_ATOP);
            }

        }

    }

    /**
     * This dialogs asks the user if they want to exist without saving
     */
    public void showExitDialog (Context context) {
        // Wrapping the context in a ContextThemeWrapper with AlertDialogCustom gives the dialog
        // the app's own dialog style.
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        alert.setTitle(localize("Salir", "Exit", "Sair", "Quitter", "Beenden", "Выйти", context));
        alert.setMessage(localize("¿Seguro que quieres salir sin guardar los cambios?", "Are you sure you want to exit without saving the changes?", "Tem certeza de que quer sair sem salvar as alterações?", "Vous voulez quitter sans sauvegarde ?", "Sicher, dass du den Vorgang beenden möchtest, ohne zu speichern?", "Вы уверены, что хотите выйти без сохранения?", context));

        // Because the dialog is not cancelable, neither back nor an outside tap closes it, so the
        // user must pick one of the two buttons.
        alert.setCancelable(false);
        // The positive slot carries the Cancel label. Its listener is empty, so tapping it only
        // dismisses the dialog and leaves the user on the screen.
        alert.setPositiveButton(localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        // The negative slot carries the Exit label and finishes the caller. For that reason
        // context must be an Activity, or the cast below throws ClassCastException.
        alert.setNegativeButton(localize("Salir", "Exit", "Sair", "Quitter", "Beenden", "Выйти", context), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Screens whose class simple name contains "Snapchat" or "Invitation" request a
                // garbage collection before they finish.
                if ((context.getClass().getSimpleName().contains("Snapchat")) || (context.getClass().getSimpleName().contains("Invitation"))) {
                    System.gc();
                    AppLog.debug("common", "System.gc");
                }

                ((Activity) context).finish();
            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
        // getButton returns the button only after show() has created the dialog's views, so the
        // red 251,0,73 label color has to be set after show.
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Color.argb(255, 251, 0, 73));
    }


    /**
     * This method saves Weddings preference with the given name and string in the device
     * @param name
     * @param value
     */
    public void saveStringPreference ( String name, String value, Context context){
        // write the Weddings preferences to the device's shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The key is the name plus the current event number. For example, name "background" with
        // event "42" becomes "background42". getStringPreference builds the same key, so the two
        // only meet while the same event number is saved.
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name + eventNumber , value);
        editor.apply();
    }


    /**
     * Return saved float preference with the given name, or a low float if it does not exist
     * @param prefTitle
     * @return
     */
    public float getFloatPreference (String prefTitle, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile",
                Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        // A missing key returns 0.01, which the color getters treat as "no value saved".
        float newSetting = sharedPreferences.getFloat(prefTitle + eventNumber, 0.01f);
        // Only the upper end is limited. For example, 1.4 becomes 1, values from 0 to 1 pass
        // through, and negative values are returned as stored.
        if (newSetting > 1) { newSetting = 1; } // values are capped at 1
        return newSetting;
    }


    /**
     * This method styles tabs with gray text and indicator
     * @param tabLayout
     */
    public void styleTabLayout (TabLayout tabLayout){
        // Unselected tabs get gray at alpha 125 of 255, about half opacity. Selected tabs and the
        // indicator get the same gray fully opaque.
        tabLayout.setTabTextColors(Color.argb(125, 170, 170, 170) , Color.argb(255, 170, 170, 170));
        tabLayout.setSelectedTabIndicatorColor(Color.argb(255, 170, 170, 170));
    }


    /**
     * This method builds the event marker text from the saved event number
     */
    public String buildEventMarker (Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        String text;

        // With an event number longer than 10 characters, the last 10 characters are cut off and
        // the rest is shown. For example, a 13-character number keeps its first 3. Shorter or
        // missing numbers fall back to "000". The marker starts with a newline and is followed by
        // a localized line asking the reader to keep the text.
        if (eventNumber != null && eventNumber.length() > 10) {
            String first = eventNumber.substring(0, eventNumber.length() - 10);
            text = "\n#:" + first + "\n" + localize("↑ NO ELIMINES ESTE TEXTO", "↑ DO NOT DELETE THIS TEXT", "↑ NÃO ELIMINAR", "↑ N'EFFACEZ PAS CE TEXTE", "↑ DEN TEXT NICHT ENTFERNEN", "↑ НЕ УДАЛЯЙТЕ ЭТОТ ТЕКСТ", context);
        }else{
            text = "\n#:000\n" + localize("↑ NO ELIMINES ESTE TEXTO", "↑ DO NOT DELETE THIS TEXT", "↑ NÃO ELIMINAR", "↑ N'EFFACEZ PAS CE TEXTE", "↑ DEN TEXT NICHT ENTFERNEN", "↑ НЕ УДАЛЯЙТЕ ЭТОТ ТЕКСТ", context);

        }
        return text;
    }


    /**
     * This method applies the demi font to the text views of the tabs
     */
    public void applyDemiFontToTabs(TabLayout tabLayout, Context context) {
        // Walks TabLayout's internal view tree. Its first child is taken as the strip holding one
        // ViewGroup per tab, and every TextView child of a tab gets the demi font. A child that is
        // not a ViewGroup makes a cast throw. Tabs added after this call are not touched.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    applyFont ((TextView)tabViewChild, "demi", context);
                }
            }
        }
    }


    /**
     * Return saved float preference with the given name
     * @param prefTitle
     * @return
     */
    public float getRawFloatPreference (String prefTitle, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile",
                Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        // Unlike getFloatPreference, a missing key yields 0 and no cap is applied. A stored 1.4 is
        // returned as 1.4.
        float newSetting = sharedPreferences.getFloat(prefTitle + eventNumber, 0.00f);
        return newSetting;
    }


    /**
     * This method styles tabs to be inherit the text color
     * @param tabLayout
     */
    public void styleTabLayoutWithTextColor (TabLayout tabLayout, Context context){
        int appTextColor = getTextColor(context);
        // Unselected tabs reuse the red, green and blue channels of the general text color at
        // alpha 80, about 31 percent. Selected tabs and the indicator use that color unchanged.
        tabLayout.setTabTextColors(Color.argb(80, Color.red(appTextColor), Color.green(appTextColor), Color.blue(appTextColor)) ,appTextColor);
        tabLayout.setSelectedTabIndicatorColor(appTextColor);
    }


    /**
     * This method gets the general text color
     * @return
     */
    public int getTextColor (Context context){
        int color;

        // The capped lookup only detects whether a red value was saved, because 0.01 is its
        // missing-key default. A saved red of exactly 0.01 therefore counts as unsaved too.
        if (getFloatPreference("generaltextColorRed", context) != 0.01f) {
            // Each channel uses the raw stored float times 255, rounded. For example, 0.5 becomes
            // Math.round(127.5) = 128.
            color = Color.argb(255,
                    Math.round(getRawFloatPreference("generaltextColorRed", context) * 255),
                    Math.round(getRawFloatPreference("generaltextColorGreen", context) * 255),
                    Math.round(getRawFloatPreference("generaltextColorBlue", context) * 255));
        }else{
            // Without saved general colors, text defaults to opaque white.
            color = Color.argb(255, 255,255,255);
        }
        return color;
    }

    /**
     * This method shows an alert toast with the appropriate localized message
     * @param context
     */
    public void showAlertToast(String textSp, String textEn, String textPt, String textFr, String textDe, String textRu, Context context){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.toastview, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        // Same toast as showErrorToast, with the toastalert icon instead of the error icon.
        imageView.setImageResource(R.drawable.toastalert);
        TextView text = (TextView) layout.findViewById(R.id.text);

        String messageText = localize(textSp, textEn, textPt, textFr, textDe, textRu,  context);

        text.setText(messageText);
        Toast toastView = new Toast(context.getApplicationContext());
        toastView.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastView.setDuration(Toast.LENGTH_LONG);
        toastView.setView(layout);
        toastView.show();

    }



    public int getDrawableId(String drawableName, Context context){
        // Any name containing "http" is treated as a remote image. Such a name maps straight to
        // the emptyicon drawable without a resource lookup.
        if ((drawableName.contains("http"))) {
            return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
        }else{
            // Below API 21 AppCompat's vector-from-resources support is switched on before the
            // lookup. This is a static AppCompat setting, so it stays on for the whole process.
            if (Build.VERSION.SDK_INT < 21) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }

            // getIdentifier returns 0 when no drawable of that name exists. That zero is the case
            // that falls back to emptyicon.
            int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if (resourceId != 0) { return resourceId; } else  {
                return context.getResources().getIdentifier("emptyicon", "drawable", context.getPackageName());
            }
        }
    }

    /**
     * This method lets the layout extend behind the status bar
     * @param window
     */
    public void setFullscreenSystemUi (Window window){
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content draw under the status bar. The
        // insets passed to the layout stay the same when the system bars show or hide.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    /**
     * This method gets a saved int preference with the given name, or an 0 if it does not exist
     * @param prefTitle
     * @return
     */
    public int getIntPreference (String prefTitle, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        // Uses the same name plus event-number key as saveIntPreference. A missing key yields 0.
        int setting = sharedPreferences.getInt(prefTitle + eventNumber, 0);
        return setting;
    }

    /**
     * This method resets the loading button
     * @param button
     */
    public void resetLoadingButton(Button button, ProgressBar progressBar, int red, int green, int blue){
        // Reverses showLoadingButton. It hides the spinner, makes the label opaque again and
        // re-enables the button. The red, green and blue arguments are not read. The color is
        // rebuilt from the button's own current text color, so the channels come back unchanged
        // and only alpha goes from 0 to 255. Nothing happens if either view is null.
        if (button != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            int currentColor = button.getCurrentTextColor();
            int redColor =  Color.red(currentColor);
            int blueColor =  Color.green(currentColor);
            int greenColor =  Color.blue(currentColor);
            button.setTextColor(Color.argb(255,
                    redColor, blueColor, greenColor));
            button.setEnabled(true);
        }
    }


    /**
     * This method return a saved string set with a given key
     * @param key
     * @return
     */
    public List <String> getStringList( String key, Context context){
        List<String> inputList;
        SharedPreferences admin_settings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = admin_settings.getString("eventNumber", "");
        // The suffixed key is read first.
        Set<String> stringSet = admin_settings.getStringSet(key+eventNumber, new HashSet<String>());

        // With an empty event number the bare key is read instead, matching what saveStringList
        // writes in that case. A missing key yields an empty list.
        if (eventNumber.length() == 0) { // in case not save on a specific event
            stringSet = admin_settings.getStringSet(key, new HashSet<String>());
        }

        // The result is a new ArrayList, so callers may change it and pass it back to
        // saveStringList without touching the set held by SharedPreferences.
        inputList = new ArrayList<>();
        inputList.addAll(stringSet);
        return inputList;
    }

    /**
     * This method shows a success toast with the appropriate localized message
     * @param context
     */
    public void showSuccessToast(String textSp, String textEn, String textPt, String textFr, String textDe, String textRu, Context context){

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.toastview, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        // Same toast as showErrorToast, with the toastsuccess icon.
        imageView.setImageResource(R.drawable.toastsuccess);
        TextView text = (TextView) layout.findViewById(R.id.text);

        String messageText = localize(textSp, textEn, textPt, textFr, textDe, textRu, context);

        text.setText(messageText);
        Toast toastView = new Toast(context.getApplicationContext());
        toastView.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastView.setDuration(Toast.LENGTH_LONG);
        toastView.setView(layout);
        toastView.show();
    }


    /**
     * This method return a saved list of maps with a given key
     * @param key
     * @return
     */
    public List <Map<String,Object>> getMapList( String key, Context context){

        SharedPreferences admin_settings = context.getSharedPreferences( "profile", Context.MODE_PRIVATE);
        String eventNumber = admin_settings.getString("eventNumber", "");
        // Chooses between the suffixed and the bare key the way getStringList does.
        Set<String> stringSet = admin_settings.getStringSet(key+eventNumber, new HashSet<String>());

        if (eventNumber.length() == 0) { // in case not save on a specific event
            stringSet = admin_settings.getStringSet(key, new HashSet<String>());
        }
        List <Map<String,Object>> list = new ArrayList();
        for (Object object : stringSet) {
            String jsonString = object.toString();
            Type typeOfHashMap = new TypeToken<HashMap<String, Object>>() { }.getType();
            Gson gson = new Gson();
            // Each stored string is parsed back into a HashMap. Because the values are typed as
            // Object, Gson returns JSON numbers as Double, so a saved 3 comes back as 3.0. The
            // maps follow set iteration order, not the order in which they were saved.
            Map<String,Object> map = gson.fromJson(jsonString, typeOfHashMap);
            list.add (map);
        }

        return list;
    }


    /**
     * This method swaps the case of the ASCII letters in the given text
     * @param message
     * @return
     */
    public String swapLetterCase (String message, int num, int num2){

        // Works on the bytes of the platform default charset. A-Z (65-90) move to a-z, because 65
        // - 65 + 96 + 1 = 97. a-z (97-122) move to A-Z by subtracting 32. For example, "aB1"
        // becomes "Ab1".
        byte[] bytes = message.getBytes();

        // Digits, punctuation and the bytes of non-ASCII characters are left as they are, since
        // those bytes are negative as Java bytes. num and num2 are not read.
        for(int i=0;i < bytes.length;i++) {
            if(bytes[i]>=65 && bytes[i]<=90) {
                bytes[i]=(byte) (bytes[i]-65+96+1);
            }else if(bytes[i]>=97 && bytes[i]<=122) {
                bytes[i]=(byte) (bytes[i]-97+65);
            }
        }
        String swapped = new String (bytes);
        return swapped;
    }

    /**
     * This method gets a color for the menu title background
     * @return
     */
    public int getMenuBackgroundColor (Context context){
        int backgroundColor;

        // Follows the same pattern as getTextColor, but every channel goes through the capped
        // getFloatPreference, so each one stays at most 255. Without saved menu colors the
        // background is white.
        if (getFloatPreference("menubackgroundColorRed", context) != 0.01f) {
            backgroundColor = Color.argb(255,
                    Math.round(getFloatPreference("menubackgroundColorRed", context) * 255),
                    Math.round(getFloatPreference("menubackgroundColorGreen", context) * 255),
                    Math.round (getFloatPreference("menubackgroundColorBlue", context) * 255));
        }else{
            backgroundColor = Color.argb(255, 255, 255, 255);
        }

        return backgroundColor;
    }


    /***
     * This method return a string that starts by http or www
     * @param link
     * @return
     */
    public String ensureHttpPrefix (String link){
        if (link.length() > 0 && !link.contains("http")) {
            if (link.contains("www")) {
                link = link.replace("www", "http://www");
            }else{
                link = "http://www." + link;
            }
        }
        return link;
    }

    /**
     * This method gets a color for the main menu items text
     * @return
     */
    public int getMenuTextColor (Context context){
        int textColor;

        // Reads the keys saveFloatSettings writes from its "menu" group, such as "menu" +
        // "textColorRed" + event number. Without them the text is black, and the red value is also
        // written to the debug log.
        if (getFloatPreference("menutextColorRed", context) != 0.01f) {
            AppLog.debug("menuText", "red: " + getFloatPreference("menutextColorRed", context) );

            textColor = Color.argb(255,
                    Math.round(getFloatPreference("menutextColorRed", context) * 255),
                    Math.round(getFloatPreference("menutextColorGreen", context) * 255),
                    Math.round (getFloatPreference("menutextColorBlue", context) * 255));
        }else{
            textColor = Color.argb(255, 0,0,0);
        }

        return textColor;
    }

    /**
     * This method gets a color for the navigation bar background
     * @return
     */
    public int getNavbarBackgroundColor (Context context){
        int backgroundColor;

        // Reads the "navbar" group's background keys. The default is off-white 250,250,250, the
        // same color the editing style in styleNavigationBar uses.
        if (getFloatPreference("navbarbackgroundColorRed", context) != 0.01f) {
            backgroundColor = Color.argb(255,
                    Math.round(getFloatPreference("navbarbackgroundColorRed", context) * 255),
                    Math.round(getFloatPreference("navbarbackgroundColorGreen", context) * 255),
                    Math.round (getFloatPreference("navbarbackgroundColorBlue", context) * 255));
        }else{
            backgroundColor = Color.argb(255, 250,250,250);
        }

        return backgroundColor;
    }

    /**
     * This method gets a color for the navigation bar text and icons
     * @return
     */
    public int getNavbarTextColor (Context context){
        int textColor;

        // Reads the "navbar" group's text keys. For example, a stored "navbartextColorRed" of 0.2
        // gives a red channel of 51. Without them, text and icons are black.
        if (getFloatPreference("navbartextColorRed", context) != 0.01f) {
            textColor = Color.argb(255,
                    Math.round(getFloatPreference("navbartextColorRed", context) * 255),
                    Math.round(getFloatPreference("navbartextColorGreen", context) * 255),
                    Math.round (getFloatPreference("navbartextColorBlue", context) * 255));
        }else{
            textColor = Color.argb(255, 0,0,0);
        }

        return textColor;
    }

    /**
     * This method return a saved string preference with a given name
     * @param name
     * @return
     */
    public  String getStringPreference( String name, Context context){
        SharedPreferences admin_settings = context.getSharedPreferences( "profile",
                Context.MODE_PRIVATE);
        String eventNumber = admin_settings.getString("eventNumber", "");
        // A missing key gives the empty string. That is why styleNavigationBar can call
        // toUpperCase on the result directly.
        String setting = admin_settings.getString(name + eventNumber , "");
        return setting;
    }

    /**
     * Shows a dialog that the photos cannot be accessed, with a button to the app settings
     * @param context
     */
    public void showPhotoPermissionDialog (final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        alert.setTitle(localize("No hay acceso a Fotos", "No access to Photos", "Sem acesso a Fotos", "Pas d'accès aux photos", "Kein Zugriff auf Fotos-Mediathek", "Нет доступа к фотографиям", context));
        alert.setMessage(localize("Para permitir el acceso haz clic al botón Ajustes", "To permit access press Settings button", "Para permitir o acesso, clique no botão Ajustes", "Passez aux Réglages pour ajuster", "Um das zu beheben, gehe zu den Einstellungen", "Перейдите в Настройки, чтобы разрешить доступ", context));

        // Not cancelable, so the user must choose Settings or Cancel.
        alert.setCancelable(false);

        alert.setPositiveButton(localize("Ajustes", "Settings", "Ajustes", "Réglages", "Einstellungen", "Настройки", context), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent();
                // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI built from this app's
                // package name opens this app's system details page, where its permissions can be
                // changed.
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(i);
            }
        });

        alert.setNegativeButton(localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //cancelled, do nothing

            }
        });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * This method assembles a key string from its parts.
     * @return
     */
    public  String getServiceKey(){
        ValueAssembler valueGetter = new ValueAssembler();
        // Lower-cases the literal prefix. The assembled value from ValueAssembler is appended, and
        // swapLetterCase then inverts every ASCII letter in the whole string. As a result the
        // prefix comes back upper-case, while the assembled part's letters end up in the opposite
        // case from what buildValue returned.
        String text1 = toLower("MIIBI");
        String keyText = text1 + valueGetter.buildValue("");
        return swapLetterCase(keyText, 484291, 83101);
    }


    /**
     * The methods returns the appropriate text string based on the current locale
     */
    public String localize ( final String textSp, final String textEn, final String  textPt, final String textFr, final String textDe, final String  textRu, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences ("common", Context.MODE_PRIVATE);
        String string;
        // Reads "language" from the "common" file, which detectAndSaveLanguage fills.
        String language = sharedPreferences.getString("language", "");

        // Only "es", "pt", "fr", "de" and "ru" select their own argument. An empty or unknown
        // value, including the "uk" that detectAndSaveLanguage can save, falls back to textEn. The
        // chosen argument is returned exactly as given.
        if (language.equals("es")) { string = textSp; } else if (language.equals("pt")) {
            string = textPt;
        } else if (language.equals("fr")) {
            string = textFr;
        } else if (language.equals("de")) {
            string = textDe;
        } else if (language.equals("ru")) {
            string = textRu;
        } else {
            string = textEn;
        }

        return string;
    }
    
    /**
     * Returns the appropriate error toast based on the current locale
     */
    public void showImageUploadError (Context context){
        // Shows the message in an error toast rather than returning anything. The language is
        // resolved here and the result handed to showErrorToast in every slot.
        String errorMessage = localize("Error al subir la imagen", "Image uploading error", "Erro ao carregar a imagem", "Erreur de téléchargement de l'image", "Beim Hochladen des Bildes ist ein Fehler aufgetreten", "Ошибка при загрузке изображения", context);
        showErrorToast(errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, context);
    }

    /**
     * This method shows a success toast with the appropriate localized message
     * @param context
     */
    public void showImageUploadedToast (Context context){
        String messageText = localize("Has subido la imagen", "You have uploaded the image", "Você carregou a imagem", "Vous avez téléchargé l'image", "Du hast das Bild hochgeladen", "Вы загрузили изображение", context);
        showSuccessToast(messageText, messageText, messageText, messageText, messageText, messageText, context);

    }



    public void showSaveError (Context context){
        // Same pattern as showImageUploadError, with the text for a failed save.
        String errorMessage = localize("Error al guardar la información", "Information saving error", "Erro ao salvar os dados", "Erreur de sauvegarde de l'information", "Beim Speichern der Informationen ist ein Fehler aufgetreten", "Ошибка при сохранении информации", context);
        showErrorToast(errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, context);
    }

    /**
     * This method shows a loading button with the correct color and no text
     * @param button
     */
    public void showLoadingButton(Button button, ProgressBar progressBar, int red, int green, int blue){
        if (button != null && progressBar != null) {
            // The label is hidden by keeping its channels and setting alpha to 0, so the button
            // keeps its size. The spinner is tinted with the same channels fully opaque and placed
            // over it. The button is disabled, so presses are ignored until resetLoadingButton
            // runs. The red, green and blue arguments are not read.
            int currentColor = button.getCurrentTextColor();
            int redColor =  Color.red(currentColor);
            int blueColor =  Color.green(currentColor);
            int greenColor =  Color.blue(currentColor);
            button.setTextColor(Color.argb(0,
                    redColor, blueColor, greenColor));
            // MULTIPLY combines the spinner drawable's pixels with the label color.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.argb (255, redColor, blueColor, greenColor), PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);
            button.setEnabled(false);
        }
    }


    /**
     * This method shows a success toast with the appropriate localized message
     * @param context
     */
    public void showSavedToast(Context context) {
        String messageText = localize("Has guardado la información", "You have saved the information", "Você salvou os dados", "Vous avez sauvegardé l'information", "Du hast die Informationen gespeichert", "Вы сохранили информацию", context);
        showSuccessToast(messageText, messageText, messageText, messageText, messageText, messageText, context);
    }



    /**
     * This method sets ERROR red color
     * @param text
     */
    public void setErrorTextColor (TextView text){
        // 251,0,73 is the same red that showExitDialog uses for its Exit button.
        text.setTextColor(Color.argb(255, 251, 0, 73));
    }

    public void showUpdateError(Context context){
        // Same pattern as showSaveError, with the text for a failed update.
        String errorMessage = localize ("Error al actualizar la información", "Information updating error", "Erro ao atualizar os dados", "Erreur d'actualisation de l'information", "Bei der Aktualisierung der Informationen ist ein Fehler aufgetreten", "Ошибка при обновлении информации", context);
        showErrorToast(errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, errorMessage, context);

    }


    /**
     * This method makes a text string lowercase
     * @param message
     * @return
     */
    public String toLower (String message){
        // toLowerCase() without an argument follows the device's default locale rules.
        return(message.toLowerCase());
    }


    /**
     * This method shows a success toast with the appropriate localized message
     * @param context
     */
    public void showUpdatedToast (Context context){
        // Same pattern as showSavedToast, with the text for a successful update.
        String messageText = localize("Has actualizado la información", "You have updated the information", "Você atualizou os dados", "Vous avez actualisé l'information", "Du hast die Informationen aktualisiert", "Вы обновили информацию", context);
        showSuccessToast(messageText, messageText, messageText, messageText, messageText, messageText, context);
    }

    public void loadBackgroundImage (ImageView view, ArrayList<Target> arrayList, Context context){
        // The event's "background" URL is loaded cache-first through loadImageIntoView, with fit
        // enabled. The "background" drawable is the fallback name. arrayList is the caller's list
        // that keeps the Picasso target alive while it loads.
        String  url = getStringPreference("background", context);
        loadImageIntoView(url, "background", view, arrayList, true, context);
    }


    /**
     * This method shows a loading dialog in the center of the screen
     */
    public void showLoadingDialog (final String textSp, final String textEn, final String  textPt, final String textFr, final String textDe, final String  textRu, Dialog loading, Context context){
        // requestWindowFeature has to run before setContentView, or the framework throws. Removing
        // the title leaves only the dialog layout.
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so back dismisses the spinner. Any work the caller started keeps running.
        loading.setCancelable(true);
        loading.setContentView(R.layout.dialog);
        try {
            // A transparent window background lets the custom layout show without the default
            // dialog frame. A missing window is only logged.
            loading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }catch (NullPointerException e){
            AppLog.debug("loading", "exc: " + e);
        }
        ProgressBar progressBar = (ProgressBar) loading.findViewById(R.id.toastPB);
        TextView text = (TextView) loading.findViewById(R.id.text);
        // The spinner is tinted black regardless of the event's colors.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.argb (255, 0, 0, 0), PorterDuff.Mode.MULTIPLY);

        String messageText = localize(textSp, textEn, textPt, textFr, textDe, textRu, context);

        text.setText(messageText);

        loading.show();
    }

    /**
     * Styles a button with the proper colors
     */
    public void styleOutlineButton (Button button, int red, int green, int blue){
        // Transparent fill (alpha 0) with a 2 dp outline in the given color and 15 dp corners.
        // Density comes from Resources.getSystem(), the device-wide metrics. At density 3 the
        // radius is 45 px, the stroke (int)6 = 6 px and the side padding 21 px.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(0, red, green, blue));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, red, green, blue));
        button.setMaxLines(1);
        // Side padding is 7 dp and top and bottom padding is 0. setMaxLines(1) keeps the label on
        // a single line.
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);

        button.setBackgroundDrawable(shape);
    }

    public void updateLoadingDialog (final String textSp, final String textEn, final String  textPt, final String textFr, final String textDe, final String  textRu, Dialog loading, float progress, Context context){
        // When the dialog is already showing, only its text changes and progress is ignored.
        if(loading.isShowing()) {
            TextView text = (TextView) loading.findViewById(R.id.text);

            String messageText = localize(textSp, textEn, textPt, textFr, textDe, textRu, context);
            text.setText(messageText);


        }else {
            // Otherwise the dialog is set up as in showLoadingDialog, except that
            // requestWindowFeature is not called, and then shown.
            loading.setCancelable(true);
            loading.setContentView(R.layout.dialog);
            try {
                loading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }catch (NullPointerException e){
                AppLog.debug("loading", "exc: " + e);
            }
            ProgressBar progressBar = (ProgressBar) loading.findViewById(R.id.toastPB);
            TextView text = (TextView) loading.findViewById(R.id.text);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.MULTIPLY);
            // progress is truncated to an int, so 42.9 becomes 42.
            progressBar.setProgress((int) progress);
            String messageText = localize(textSp, textEn, textPt, textFr, textDe, textRu, context);

            text.setText(messageText);

            loading.show();
        }
    }

    /**
     * This method styles the button with a translucent background in the general text color.
     * @param button
     */
    public void styleTranslucentButton (Button button, Context context){
        // White label on a fill of the general text color at alpha 122, about 48 percent, with a
        // solid 2 dp stroke in that color. showEmptyState uses this style for its action button.
        button.setTextColor(Color.argb(255, 255, 255, 255));
        GradientDrawable shape = new GradientDrawable();
        int preferredColor = getTextColor(context);
        shape.setColor(Color.argb(122, Color.red(preferredColor), Color.green(preferredColor), Color.blue(preferredColor)));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(2 * Resources.getSystem().getDisplayMetrics().density), preferredColor);
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(shape);
    }

    public String insertAndJoin(List<String> list, String newString, int at){
        // Inserts newString into the caller's own list, which modifies that list. An index outside
        // 0..size throws IndexOutOfBoundsException.
        list.add(at, newString);
        String str = "";
        // Joins all elements with "+" and puts no separator before the first. For example,
        // ["a","b"] with "x" at 1 gives "a+x+b".
        for (int i = 0; i< list.size(); i++){
            if (i ==0) {
                str = str + list.get(i);
            }else{
                str = str + "+" + list.get(i);}
        }
        return str;
    }

    /**
     * This method styles the button with WHITE
     * @param button
     */
    public void styleWhiteButton (Button button){
        // Opaque white fill with a white stroke, so the outline merges with the fill into one
        // white rounded rectangle.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(255, 255, 255, 255));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 255, 255, 255));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(shape);
    }



    /**
     * This method shows a bad network connection toast with the appropriate localized message
     * @param context
     */
    public void showNetworkError (Context context){
        // Builds the same toast as showErrorToast inline, with a fixed localized message about the
        // connection.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.toastview, null);

        ImageView imageView = (ImageView) layout.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.toasterror);
        TextView text = (TextView) layout.findViewById(R.id.text);

        String messageText = localize("No hay conexión", "Bad network connection", "Falha na conexão", "Mauvaise connexion réseau", "Schlechte Netzwerkverbindung", "Нет соединения", context);

        text.setText(messageText);
        Toast toastView = new Toast(context.getApplicationContext());
        toastView.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toastView.setDuration(Toast.LENGTH_LONG);
        toastView.setView(layout);
        toastView.show();

    }

    /**
     * This method styles ghost button with translucent background
     * @param button
     */
    public void styleGhostButton (Button button){
        // White label and stroke over a white fill at alpha 122. What is behind the button shows
        // through its face.
        button.setTextColor(Color.argb(255, 255, 255, 255));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(122, 255, 255, 255));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 255, 255, 255));
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round( 7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(shape);
    }

    public String assembleReversedParts ( List<String> authKeys, int value ){
        String token = "JanbGKQHKIg9W0baqefaaocaq8amiibcGkcaqeaH0PEj2ucYIm83+0rz/5p+ug34OJTHMf1Ex/9mV72QQRo+a6ouz08v69C1QYy";
        // Every part is appended in order after the fixed prefix. Parts at even indices are
        // reversed first, except the one at index value. For example, parts ["ab","cd","ef"] with
        // value 2 append "ba", "cd" and "ef". An odd or out-of-range value leaves every even-index
        // part reversed.
        for (int i=0; i<authKeys.size(); i++){
            if (i % 2 == 0 && i != value) {
                token = token + new StringBuffer(authKeys.get(i)).reverse().toString();
            }else{
                token = token + authKeys.get(i);}
        }
        return token;
    }


    /**
     * This method styles the button with bacground and corner radius
     * @param button
     */
    public void styleSolidButton (Button button, int red, int green, int blue){
        // Opaque fill in the given color with 15 dp corners and no stroke. The label color is left
        // as it is.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(255, red, green, blue));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        button.setMaxLines(1);
        button.setPadding(Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0, Math.round(7 * Resources.getSystem().getDisplayMetrics().density), 0);
        button.setBackgroundDrawable(shape);
    }

    public void showPhotoUploadError(Context context) {
        String  message = localize("Error al subir la foto", "Photo uploading error", "Erro ao carregar a foto", "Erreur de téléchargement de la photo", "Beim Hochladen des Fotos ist ein Fehler aufgetreten", "Ошибка при загрузке фотографии", context);
        showErrorToast(message, message, message, message, message, message, context);
    }

    public void styleRoundedEditText( EditText editText, int radius){
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(255, 255, 255, 255));
        // radius is in dp and is scaled by the system density. Fill and the 2 dp stroke are both
        // white.
        shape.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(2 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 255, 255, 255));
        editText.setBackgroundDrawable(shape);
    }


    public void showPhotoUploadedToast(Context context) {
        String  messageText = localize("Has subido la foto", "You have uploaded the photo", "Você carregou a foto", "Vous avez téléchargé la photo", "Du hast das Foto hochgeladen", "Вы загрузили фотографию", context);
        showSuccessToast(messageText, messageText, messageText, messageText, messageText, messageText, context);
    }

    /**
     * This method styles an EditText with background and radius
     * @param text
     */
    public void setRoundedEditBackground (EditText text, int value, int red, int green, int blue){
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.argb(255, red, green, blue));
        // value is the corner radius in dp. For example, 10 at density 2 gives 20 px.
        shape.setCornerRadius(value * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        text.setBackgroundDrawable(shape);
    }

    public void openActivityByName ( String folder, String activityName, Context context){
        // The list is read before the attempt, so both the success path and the catch block work
        // on the same copy.
        List<String> activitiesList = getStringList("activitiesList", context);
        try {
            Class activity = null;
            try {
                // A class that does not exist in the installed app is only logged here. activity
                // then stays null, the Intent constructor below throws on the null class, and
                // control lands in the outer catch with the update prompt.
                activity = Class.forName("com.mivedor.wedding." + folder + "." + activityName);
            } catch (ClassNotFoundException e) {
                AppLog.debug("presentActivity", "class exc: " + e);
            }

            Intent intent = new Intent(context, activity);
            context.startActivity(intent);
            // The entry is "folder;;;activityName" and is recorded only after startActivity
            // returns. Because saveStringList stores a set, a screen opened twice appears once and
            // the order is not kept.
            activitiesList.add(folder + ";;;" + activityName);
            saveStringList("activitiesList", activitiesList, context);


        } catch (Exception e) {
            AppLog.debug("CV", "can not open activity: " + e);

            // Any failure to start ends up here, including an unknown class or one that cannot be
            // started. The user is offered an app update.
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            alert.setTitle(localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context));
            alert.setMessage(localize("Para abrir esta sección, es necesario actualizar la app", "To open this section please update the app", "Para abrir esta seção, você precisa atualizar o aplicativo", "Actualisez l'application pour accéder à cette section", "Um diesen Abschnitt zu öffnen, muss man die App aktualisieren", "Чтобы открыть этот раздел, необходимо обновить приложение", context));

            alert.setCancelable(false);

            alert.setNegativeButton(localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            alert.setPositiveButton(localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }

                }

            });


            AlertDialog dialog = alert.create();
            dialog.show();

            // If the list as read back ends with this same entry, that entry is dropped and the
            // list saved again.
            if (activitiesList != null && activitiesList.size() > 0) {
                String lastValue = activitiesList.get(activitiesList.size() - 1);
                if (lastValue.equals(folder + ";;;" + activityName)) {
                    activitiesList.remove(activitiesList.size() - 1);
                    saveStringList("activitiesList", activitiesList, context);
                }
            }
        }
    }

    /**
     * This method sets an Image view provided corner radius and stroke
     * @param imageView
     */
    public void styleImageViewBackground (ImageView imageView, int radius, int strokeWidth, Context context){
        GradientDrawable shape =  new GradientDrawable();
        // Fill and stroke both use the general text color, so transparent or padded areas of the
        // image show a frame in that color. radius and strokeWidth are in dp.
        shape.setColor(getTextColor(context));
        shape.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        shape.setStroke((int)(strokeWidth * Resources.getSystem().getDisplayMetrics().density), getTextColor(context));
        imageView.setBackgroundDrawable(shape);
    }

    public void showPurchaseErrorDialog (final Context context, final String title, final String details, final String email) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));

        alert.setTitle(localize("Error", "Error", "Erro", "Erreur", "Fehler", "Ошибка", context));
        alert.setMessage(localize("Lamentablemente se ha producido un error al realizar la compra. Por favor, mándanos un correo electrónico explicando el error producido.", "Unfortunately, there was an error with the purchase. Please send us an email with details of the error.", "Infelizmente, houve um erro na compra. Por favor envie um email com detalhes do erro para nós", "Désolé, il y a une erreur. S'il vous plaît, envoyez-nous les détails.", "Leider ist ein Fehler aufgetreten. Sende uns eine E-Mail mit Details.", "К сожалению, при покупке произошла ошибка. Пожалуйста, отправьте нам письмо с деталями ошибки.", context));
        // Not cancelable, and Send is its only button, so the dialog closes only through Send.
        alert.setCancelable(false);

        alert.setPositiveButton(localize("Enviar", "Send", "Enviar", "Envoyer", "Senden", "Отправить", context), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // ACTION_SEND with type text/plain, shown through a chooser, lets the user
                    // pick a mail or share app. The body is the localized request, a blank line,
                    // then details.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    i.putExtra(Intent.EXTRA_SUBJECT, title);
                    i.putExtra(Intent.EXTRA_TEXT, localize("Por favor contáctame para resolver el error de la compra", "Please contact me to fix the purchasing error", "Entre em contato comigo para resolver um erro de compra", "S'il vous plaît, contactez-moi s'il y a une erreur d'achat", "Kontaktieren Sie mich bitte, um den Fehler beim Kauf zu beheben", "Пожалуйста, свяжитесь со мной для решения ошибки при покупке", context) + "\n\n" + details);
                    i.setType("text/plain");
                    context.startActivity(Intent.createChooser(i, ""));

                } catch (Exception e) {
                    e.printStackTrace();
                    showEmailSendError(context);
                }
            }
        });


        AlertDialog dialog = alert.create();
        dialog.show();

    }

    /**
     * This method sets rounded image background and stroke color
     * @param imageView
     */
    public void setRoundedImageBackground (ImageView imageView, int value, int strokeWidth){
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.argb(255, 255, 255, 255));
        shape.setCornerRadius(value * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        // White fill and white stroke. value is the corner radius and strokeWidth the stroke
        // width, both in dp.
        shape.setStroke((int)(strokeWidth * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 255, 255, 255));
        imageView.setBackgroundDrawable(shape);
    }


    /**
     * This method opens the rate page
     * @param context
     */
    public void openRateAppPage(Context context) {

        int appRated = 1;
        // appRated is stored as 1 for the current event before any intent starts, so it is set
        // even when no store opens.
        saveIntPreference("appRated", appRated, context);

        boolean isPlayStoreInstalled = false;
        final String appName = context.getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + appName);
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                // The resolver from the com.android.vending package becomes the explicit
                // component, so no app chooser appears.
                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK starts the store outside this app's task. RESET_TASK_IF_NEEDED and
                // CLEAR_TOP apply to an existing store task.
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // only the Google Play app receives the intent
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                isPlayStoreInstalled = true;
                break;
            }
        }
        // Without a matching resolver the generic market intent is tried. If even that fails to
        // start, the web store page is used.
        if (!isPlayStoreInstalled) {
            Uri uri = Uri.parse("market://details?id=" + appName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(goToMarket);
            } catch (Exception e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
            }
        }

    }


    /**
     * This method styles background layout with background and radius
     * @param layout
     */
    public void styleLayoutBackground (RelativeLayout layout, Context context){
        GradientDrawable shape = new GradientDrawable();
        int preferredColor = getTextColor(context);
        // Fill of the general text color at alpha 122 with 15 dp corners and no stroke, the same
        // face as styleTranslucentButton.
        shape.setColor(Color.argb(122, Color.red(preferredColor), Color.green(preferredColor), Color.blue(preferredColor)));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        layout.setBackgroundDrawable(shape);
    }


    /**
     * This method sets light gray color
     * @param text
     */
    public void setGrayTextColor (TextView text){
        // The same gray 170,170,170 that styleTabLayout uses, fully opaque.
        text.setTextColor(Color.argb(255, 170, 170, 170));
    }


    /**
     * This method sets a layout background color and corner radius
     * @param layout
     */
    public void setLayoutBackground (RelativeLayout layout, int red, int green, int blue){
        GradientDrawable shape = new GradientDrawable();
        // Opaque fill in the given color with 15 dp corners.
        shape.setColor(Color.argb(255, red, green, blue));
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        layout.setBackgroundDrawable(shape);
    }

    /**
     * This method scales the given bitmap to the given width or height, using the ratio of the original bitmap
     * @param sourceImage
     * @param newHeight
     * @param newWidth
     * @return
     */
    public Bitmap scaleBitmapToFill (Bitmap sourceImage, int newHeight, int newWidth){
        float oldHeight = sourceImage.getHeight();
        float oldWidth =  sourceImage.getWidth();
        float ratio;

        // A source smaller than the target in either dimension is returned as it is, unscaled.
        if(oldHeight < newHeight || oldWidth < newWidth ) {

            // if the source is smaller than new options we do nothing
            return sourceImage;
        }else {

            // find the ratio of the original image
            ratio = oldWidth / oldHeight;

            // Landscape sources keep the new width and divide the new height by the ratio. For
            // example, 2000x1000 into 500x500 has ratio 2 and gives 500x250. Portrait sources
            // multiply the width instead, so 1000x2000 gives 250x500. Square sources take the
            // target size exactly.
            if (ratio > 1) {
                return Bitmap.createScaledBitmap(sourceImage, newWidth, Math.round(newHeight / ratio), true);

            } else if (ratio < 1) {
                return Bitmap.createScaledBitmap(sourceImage, Math.round(newWidth * ratio), newHeight, true);

            } else {
                return  Bitmap.createScaledBitmap(sourceImage, newWidth, newHeight, true);
            }
        }
    }


    public void cancelNotification (String identifier, Context context){

        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        int notificationNumber;
        String eventNumber = sharedPreferences.getString("eventNumber", "");

        // Looks up the request code scheduleNotification stored for this identifier, suffixed with
        // the event number when there is one. The default is 0.
        if (eventNumber.length() > 0) {
            notificationNumber = sharedPreferences.getInt("notificationNumberFor" + identifier + eventNumber, 0);
        }else{
            notificationNumber = sharedPreferences.getInt("notificationNumberFor" + identifier, 0);

        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling needs a PendingIntent equal to the scheduled one. That means the same
        // component and the same request code. Extras are not compared, so passing only identifier
        // is enough.
        Intent intent = new Intent(context, MyNotificationPublisher.class);
        intent.putExtra("identifier", identifier);
        PendingIntent pendingIntent;
        // API 23 and above use FLAG_IMMUTABLE, older versions FLAG_UPDATE_CURRENT, the same choice
        // scheduleNotification makes.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        try {
            alarmManager.cancel(pendingIntent);
            // After the alarm is cancelled, the identifier is removed from the event's
            // "scheduledNotifications" list and the list saved. An identifier not in the list
            // leaves it unchanged apart from the save.
            List<String> notificationsList = getStringList("scheduledNotifications", context);
            if (notificationsList.contains(identifier)){
                notificationsList.remove(identifier);
            }
            saveStringList("scheduledNotifications", notificationsList, context);


        }catch (Exception e) {
            AppLog.debug("cancelNotification", "e:" + e);
        }

    }


    /**
     * This method resizes a given bitmap to the given height and width values
     * @param sourceImage
     * @param newHeight
     * @param newWidth
     * @return
     */
    public Bitmap resizeBitmap(Bitmap sourceImage, int newHeight, int newWidth){
        // Scales to exactly the given size and ignores the aspect ratio. Note the order: this
        // method takes height before width, while createScaledBitmap takes width first.
        return  Bitmap.createScaledBitmap(sourceImage, newWidth, newHeight, true);
    }


    /**
     * This method sets circular property for the provided image view and radius
     * @param view
     * @param value
     */
    public void setRoundedCorners (ImageView view, int value){
        GradientDrawable drawable = new GradientDrawable();
        // No color is set, so the drawable is transparent and only carries the corner radius.
        drawable.setCornerRadius(value * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        view.setBackgroundDrawable(drawable);
    }

    /**
     * Shows prompt about the image pick for upload
     * @param context
     */
    public void showImagePickPrompt(Context context){
        String toast = "Elige una imagen para subirla";
        String toast2 = "Select an image to upload";
        String toast3 = "Selecione a imagem para upload";
        String toast4 = "Choisir une image pour télécharger";
        String toast5 = "Wähle ein Bild zum Hochladen aus";
        String toast6 = "Выберите изображение для загрузки";
        // Passes all six translations to showAlertToast, which picks one by the saved language.
        showAlertToast(toast, toast2, toast3, toast4, toast5, toast6, context);
    }

    /**
     * This method sets rounded background and stroke color
     * @param textView
     */
    public void setRoundedTextBackground (TextView textView, float value, int red, int green, int blue){
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(Color.argb(255, red, green, blue));
        // Opaque fill in the given color. value is a float corner radius in dp.
        shape.setCornerRadius(value * Resources.getSystem().getDisplayMetrics().density); // pixels to dp
        textView.setBackgroundDrawable(shape);
    }

    /**
     * Shows prompt about the photo pick for upload
     * @param context
     */
    public void showPhotoPickPrompt(Context context){
        String toast = "Elige una foto para subirla";
        String toast2 = "Select a photo to upload";
        String toast3 = "Selecione a foto para upload";
        String toast4 = "Choisir une photo pour télécharger";
        String toast5 = "Wähle ein Foto zum Hochladen aus";
        String toast6 = "Выберите фото для загрузки";
        // Same as showImagePickPrompt, with the wording for a photo.
        showAlertToast(toast, toast2, toast3, toast4, toast5, toast6, context);
    }

    /*** Shows prompt about saving before upload
     *
     * @param context
     */
    public void showSaveBeforeUploadToast(Context context) {
        String toast = "Entra y guarda la información antes de subir la foto";
        String toast2 = "Enter and save the information before uploading a photo";
        String toast3 = "Insira e salve os dados antes de fazer o upload de foto";
        String toast4 = "Sauvegardez avant de télécharger une photo";
        String toast5 = "Speichere die Informationen, bevor du ein Foto hochlädst";
        String toast6 = "Сохраните информацию, прежде чем загружать фото";
        // Same alert toast, asking the user to save the information before uploading a photo.
        showAlertToast(toast, toast2, toast3, toast4, toast5, toast6, context);
    }

    /**
     * This method detects the OS language and saves it for further localization
     */
    public void detectAndSaveLanguage(Context context){
        SharedPreferences commonSettings = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        String chosenLanguage = commonSettings.getString("selectedLanguage", "");
        String language;
        // A language chosen in the app under "selectedLanguage" overrides the device locale. The
        // locale is checked only when none is saved.
        if (chosenLanguage.length() == 0) {
            // Locale language codes are matched with contains. For example, "pt" maps to pt. "uk"
            // is kept as uk, which localize shows in English, and any other code becomes en.
            language = Locale.getDefault().getLanguage().toLowerCase();
            if (language.contains("pt")) {
                language = "pt";
            } else if (language.contains("es")) {
                language = "es";
            } else if (language.contains("fr")) {
                language = "fr";
            } else if (language.contains("de")) {
                language = "de";
            } else if (language.contains("ru")) {
                language = "ru";
            } else if (language.contains("uk")) {
                language = "uk";
            }else {
                language = "en";
            }

        }else{
            language = commonSettings.getString("selectedLanguage", "");
        }

        SharedPreferences.Editor editor = commonSettings.edit();
        // The result goes to "language", the key localize reads. Localized texts built before this
        // call use whatever value was saved earlier.
        editor.putString("language", language);
        editor.apply();
    }

    /**
     * Provides notification scheduling functionality
     */
    public void scheduleNotification(String title, String message, int seconds, String notificationIdentifier, Context context)
    {

        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");

        // notificationNumber is a global counter stored under the bare key. Its current value
        // becomes this alarm's request code, and the stored counter moves one ahead, so each call
        // gets a different code until the int wraps around.
        int notificationNumber = sharedPreferences.getInt("notificationNumber", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("notificationNumber", notificationNumber + 1);
        editor.apply();


        // The code is also saved under "notificationNumberFor" plus identifier, suffixed with the
        // event number when that has more than one character. cancelNotification reads it there to
        // rebuild the same PendingIntent.
        if (eventNumber.length() > 1) {
            editor.putInt("notificationNumberFor" + notificationIdentifier + eventNumber, notificationNumber);
        }else{
            editor.putInt("notificationNumberFor" + notificationIdentifier, notificationNumber);

        }
        editor.apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        // The fire time is now plus seconds on the wall clock. RTC_WAKEUP wakes the device when
        // that time comes.
        calendar.add(Calendar.SECOND, seconds);
        Intent intent = new Intent(context, MyNotificationPublisher.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("identifier", notificationIdentifier);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Cancelling first clears any alarm already registered under the same request code before
        // the new one is set.
        alarmManager.cancel(pendingIntent);

        // API 23 and above use setAndAllowWhileIdle, so the alarm can fire in Doze. API 19-22 use
        // setExact. Older versions use set, which fires at the exact time there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        }
        // The identifier is added to "scheduledNotifications", suffixed by the same rule. Going
        // through a set means scheduling one identifier twice keeps a single entry.
        if (eventNumber.length() > 1) {


            Set<String> setofNotifications = sharedPreferences.getStringSet("scheduledNotifications"+eventNumber, new HashSet<String>());
            List<String> notificationsList = new ArrayList<>();
            notificationsList.addAll(setofNotifications);
            notificationsList.add(notificationIdentifier);
            Set<String> notificationSet = new HashSet<String>();
            notificationSet.addAll(notificationsList);
            sharedPreferences.edit().putStringSet("scheduledNotifications"+eventNumber, notificationSet).apply();

        }else{

        SharedPreferences notificationSettings = context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        Set<String> setofNotifications = notificationSettings.getStringSet("scheduledNotifications", new HashSet<String>());
        List<String> notificationsList = new ArrayList<>();
        notificationsList.addAll(setofNotifications);
        notificationsList.add(notificationIdentifier);
        Set<String> notificationSet = new HashSet<String>();
        notificationSet.addAll(notificationsList);
            sharedPreferences.edit().putStringSet("scheduledNotifications", notificationSet).apply();
        }
    }

    public void setNotTouchableFlag (Window window){
        // While this flag is set, touch events pass through the window instead of reaching its
        // views. clearNotTouchableFlag removes it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    /**
     * Sends notifications to guests with devices registered to topics
     */
    public void sendPushNotification(String message, String topic, Context context){
        SharedPreferences sharedPreferences =  context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The HTTP call runs on the AsyncTask's background thread, because network I/O on the main
        // thread throws NetworkOnMainThreadException. The method returns before the request
        // finishes.
        AsyncTask<Void, Void, Void> sendPush = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    OkHttpClient  client = new OkHttpClient();
                    JSONObject jsonObjectMain = new JSONObject();
                    JSONObject jsonObjectData = new JSONObject();
                    JSONObject jsonObjectSub = new JSONObject();
                    // In the payload, "notification" holds the body and the default sound. "to"
                    // addresses /topics/ plus topic plus event number, "priority" is high, and
                    // "data" repeats the topic name. Each event therefore has its own topic.
                    jsonObjectSub.put("body", message);
                    jsonObjectSub.put("sound", "default");
                    jsonObjectData.put("topic", topic + eventNumber);
                    jsonObjectMain.put("notification", jsonObjectSub);
                    jsonObjectMain.put("to", "/topics/" +topic+ eventNumber);
                    jsonObjectMain.put("priority", "high");
                    jsonObjectMain.put("data", jsonObjectData);



                    RequestBody body = RequestBody.create(JSON, jsonObjectMain.toString());

                    Request.Builder builder = new Request.Builder();
                    // The request carries a key-based Authorization header and is sent by POST
                    // with the JSON body to the FCM send endpoint.
                    builder.header("Authorization", "key=<FCM_SERVER_KEY>");
                    builder.url("https://fcm.googleapis.com/fcm/send");
                    builder.post(body);
                    Request request = builder.build();

                    // execute() blocks until the response arrives. The body is read and discarded,
                    // so the response status is not checked, and exceptions are only logged.
                    client.newCall(request).execute().body().string();
                } catch (Exception e) {
                    AppLog.error("sendPush", "" + e);
                }
                return null;
            }


        };
        sendPush.execute();

    }


    /**
     * Sets views as invisible
     * @param emptyIcon
     * @param message
     * @param button
     */
    public void hideViews (ImageView emptyIcon, TextView message, Button button){
        // emptyIcon and message must be non-null, while button is optional. INVISIBLE keeps their
        // layout space, and this undoes what showEmptyState makes visible.
        emptyIcon.setVisibility(View.INVISIBLE);
        message.setVisibility(View.INVISIBLE);

        if (button != null) {
            button.setEnabled(false);
            button.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Saves the menu, navbar and general style values as float preferences
     * @param menuTuple
     */
    public void saveFloatSettings(Map<String, Object> menuTuple, Context context){
        SharedPreferences sharedPreferences =  context.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = sharedPreferences.getString("eventNumber", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();


        // The map groups style values under "menu", "navbar" and "general". Each inner key becomes
        // group + key + event number. For example, {"navbar": {"textColorRed": 0.2}} stores 0.2
        // under "navbartextColorRed" plus the event number, which getNavbarTextColor reads.
        if (menuTuple != null) {
            if (menuTuple.get("menu") != null) {
                Map<String, Object> stylesMenuTuple = (Map<String, Object>) menuTuple.get("menu");
                //MENU STYLES
                for (String key : stylesMenuTuple.keySet()) {
                    // Values are parsed from their string form, so numbers and numeric strings
                    // both work. A non-numeric value throws NumberFormatException before apply
                    // runs, and then nothing from this call is saved.
                    editor.putFloat("menu" + key + eventNumber, Float.parseFloat(stylesMenuTuple.get(key).toString()));
                }
            }
            if (menuTuple.get("navbar") != null) {
                Map<String, Object> stylesMenuTuple = (Map<String, Object>) menuTuple.get("navbar");
                //NAVBAR STYLES
                for (String key : stylesMenuTuple.keySet()) {
                    editor.putFloat("navbar" + key + eventNumber, Float.parseFloat(stylesMenuTuple.get(key).toString()));
                }
            }


            if (menuTuple.get("general") != null) {
                Map<String, Object> stylesMenuTuple = (Map<String, Object>) menuTuple.get("general");
                //GENERAL STYLES
                for (String key : stylesMenuTuple.keySet()) {
                    editor.putFloat("general" + key + eventNumber, Float.parseFloat(stylesMenuTuple.get(key).toString()));
                }
            }
            // A single apply commits all three groups together. A null map writes nothing.
            editor.apply();
        }
    }

    /**
     * This method loads image from the given url
     * @param url
     * @param imageViewPlaceholder
     * @param imageView
     */
    public void loadImageWithFallback (final String url, final String preferenceName, final String imageViewPlaceholder, final ImageView imageView, Context context) {
        // The preference holds the last URL that loaded successfully. When it matches, the image
        // should already be in Picasso's cache, so it is loaded with the OFFLINE policy and the
        // network is skipped.
        if (getStringPreference(preferenceName, context).equals(url)) {
            // The string "null", not a null reference, means no placeholder.
            if (imageViewPlaceholder.equals("null")) {
                if (url != null && url.length() > 0) {
                    RequestCreator request = Picasso.get()
                            .load(url);
                    request.networkPolicy(NetworkPolicy.OFFLINE);
                    // fit() decodes at the view's size, and Picasso defers the request until the
                    // view has been measured.
                    request.fit();
                    request.into(imageView);
                }
            }else{
                // The placeholder name must match a drawable. A name with no match gives id 0, and
                // getDrawable(0) throws Resources.NotFoundException.
                int resourceId = context.getResources().getIdentifier(imageViewPlaceholder , "drawable",
                        context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(resourceId);
                // An empty URL shows only the placeholder, and Picasso is not called.
                if (url.isEmpty()) {
                    imageView.setImageDrawable(drawable);
                } else {
                    RequestCreator request = Picasso.get()
                            .load(url);
                    request.placeholder(drawable);
                    request.networkPolicy(NetworkPolicy.OFFLINE);
                    request.fit();
                    request.into(imageView);
                }
            }
        }else {

            // A URL that differs from the saved one is loaded from the network. Once it loads,
            // onSuccess saves it, so later calls with this URL take the offline branch above.
            if (imageViewPlaceholder.equals("null")) {
                if (url != null && url.length() > 0) {
                    Picasso.get()
                            .load(url)
                            .into(imageView, new Callback() { // setting  image view with Picasso
                                @Override
                                public void onError(Exception e) {
                                    AppLog.debug("picasso", "exc: " + e);
                                }

                                @Override
                                public void onSuccess() {
                                    AppLog.debug("", "");
                                    saveStringPreference(preferenceName, url, context);
                                }
                            });
                }
            }else{
                int resourceId = context.getResources().getIdentifier(imageViewPlaceholder , "drawable",
                        context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(resourceId);
                if (url.isEmpty()) {
                    imageView.setImageDrawable(drawable);
                } else {
                    // The placeholder shows while the network load runs. On success the URL is
                    // saved, as in the branch without a placeholder.
                    RequestCreator request = Picasso.get()
                            .load(url);
                    request.placeholder(drawable);
                    request.into(imageView, new Callback() { // setting  image view with Picasso
                        @Override
                        public void onError(Exception e) {
                            AppLog.debug("picasso", "exc: " + e);
                        }

                        @Override
                        public void onSuccess() {
                            AppLog.debug("", "");
                            saveStringPreference(preferenceName, url, context);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows a section's empty or error state. It uses the drawable empty_ plus resourceName in
     * lower case, a message chosen by resourceName, errorInt and userId, and, for userId 2 only,
     * an action button.
     */
    public void showEmptyState (ImageView imageView, TextView textView, Button button, String resourceName, int errorInt, String buttonText, Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences( "profile", Context.MODE_PRIVATE);
        int userId = sharedPreferences.getInt("userId", 0);
        String drawableName = "empty_" + resourceName.toLowerCase();
        // resourceName must have a matching drawable. For example, "Albums" needs empty_albums.
        int resourceId = context.getResources().getIdentifier(drawableName , "drawable", context.getPackageName());
        try {
            Drawable drawable = context.getResources().getDrawable(resourceId);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        } catch (OutOfMemoryError e) {
            AppLog.debug("common", "emptyPage error:" + e);
            try {
                imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId), 250, 250, false));
            } catch (OutOfMemoryError error) {
                System.gc();
                imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId), 125, 125, false));
            }
        }

        // stays null when no message applies, so the text is left unchanged
        String message = null;
        // In sections that check userId, errorInt 0 means the section is empty. userId 1 gets a
        // "not yet available" line, 2 gets a prompt to add content, and any other id leaves
        // message null. A non-zero errorInt picks the load-error text for every user.
        if (resourceName.equals("About")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay texto en la sección", "Section text is not yet available", "O texto da seção ainda não apareceu", "Le texte de la section n'est pas encore ajouté", "Der Text des Abschnitts ist noch nicht vorhanden", "Текст раздела пока не появился", context);
                }else if (userId == 2) {
                    message = localize("Añade el texto y la foto en la sección", "Add text and photo to the section", "Adicione texto e foto à seção", "Ajoutez le texte et la photo de la section", "Füge Text und Foto in den Abschnitt hinzu", "Добавьте текст и фото в раздел", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar la sección", "Unable to download section", "Ocorreu um erro ao carregar a seção", "Erreur de téléchargement de la section", "Beim Laden des Abschnitts ist ein Fehler aufgetreten", "Произошла ошибка при загрузке раздела", context);
            }
        }else if (resourceName.equals("Albums")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no han aparecido las fotos", "Photos have not appeared yet", "Fotos ainda não apareceram", "Les photos ne sont pas encore ajoutées", "Fotos sind noch nicht vorhanden", "Фотографии пока не появились", context);
                }else if (userId == 2) {
                    message = localize("Añade tu primer álbum", "Add your first album",  "Adicione seu álbum",  "Ajoutez votre album",  "Füge dein Fotoalbum hinzu",  "Добавьте свой альбом", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar las fotos", "Unable to download photos", "Ocorreu um erro ao carregar fotos", "Erreur de téléchargement des photos", "Beim Laden der Fotos ist ein Fehler aufgetreten", "Произошла ошибка при загрузке фотографий", context);

            }
        }else if (resourceName.equals("Administration")) {
            // Administration ignores both errorInt and userId and shows its load-error text.
            message = localize("Se ha producido un error al cargar el menú de administración", "Unable to download administration menu", "Ocorreu um erro ao carregar o menu de gerenciamento", "Erreur de téléchargement du menu d'administration", "Beim Laden des Administrationsmenüs ist ein Fehler aufgetreten", "Произошла ошибка при загрузке меню администрирования", context);

        }else if (resourceName.equals("Court")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay séquito nupcial", "Entourage has not appeared yet", "Damas e damos ainda não apareceram", "L'entourage n'est pas encore ajouté", "Entourage ist noch nicht vorhanden", "Окружение пока не появилось", context);
                }else if (userId == 2) {
                    message = localize("Sube vuestro séquito nupcial", "Upload your Entourage", "Carregue seus damas e damos", "Téléchargez votre entourage", "Lade eure Entourage", "Загрузите ваше окружение", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar el séquito nupcial", "Unable to download Entourage", "Ocorreu um erro ao carregar damas e damos", "Erreur de téléchargement de l'entourage", "Beim Laden der Entourage ist ein Fehler aufgetreten", "Произошла ошибка при загрузке окружения", context);
            }
        }else if (resourceName.equals("Dresscode")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no está el código de vestimenta", "Dress code is not yet available", "O dress code ainda não apareceu", "Le code vestimentaire n'est pas encore ajouté", "Dresscode ist noch nicht vorhanden", "Дресс-код пока не появился", context);
                }else if (userId == 2) {
                    message = localize("Indica el código de vestimenta de tu evento", "Specify the dress code for your event",  "Especifique o dress code para o seu evento",  "Spécifiez le code vestimentaire pour votre événement",  "Gib den Dresscode für deinen Event an", "Укажите дресс-код для своего мероприятия", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar el código de vestimenta", "Unable to download dress code", "Ocorreu um erro ao carregar o dress code", "Erreur de téléchargement du code vestimentaire", "Beim Laden des Dresscodes ist ein Fehler aufgetreten", "Произошла ошибка при загрузке дресс-кода", context);
            }
        }else if (resourceName.equals("Invitations")) {
            // Invitations does not check userId, so every user sees the same text for each
            // errorInt.
            if (errorInt == 0) {
                //no error, no text
                message = localize("Aún no hay invitaciones", "Invitations have not appeared yet", "Convites ainda não apareceram", "Les invitations ne sont pas encore ajoutées", "Einladungen sind noch nicht vorhanden", "Приглашения пока не появились", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar las invitaciones", "Unable to download invitations", "Ocorreu um erro ao carregar convites", "Erreur de téléchargement des invitations", "Beim Laden der Einladungen ist ein Fehler aufgetreten", "Произошла ошибка при загрузке приглашений", context);
            }
        }else if (resourceName.equals("Launch")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay imagen de la invitación", "Invitation image is not yet available", "A imagem do convite ainda não apareceu", "L'image de l'invitation n'est pas encore affichée", "Das Bild von der gedruckten Einladungskarte noch nicht vorhanden", "Изображение приглашения пока не появилось", context);
                }else if (userId == 2) {
                    message = localize("Sube la imagen de tu invitación", "Upload an image of your invitation", "Carregue a imagem de seu convite", "Téléchargez l'image de votre invitation", "Lade das Bild von deiner gedruckten Einladungskarte hoch", "Загрузите изображение своего приглашения", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar la imagen de la invitación", "Unable to download an invitation image", "Ocorreu um erro ao carregar a imagem do convite", "Erreur de téléchargement de l'image de l'invitation", "Beim Hochladen des Bildes von deiner gedruckten Einladungskarte ist ein Fehler aufgetreten", "Произошла ошибка при загрузке изображения приглашения", context);

            }
        }else if (resourceName.equals("Navigation")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay lugares de celebración", "Event places are not yet available", "Locais de eventos ainda não apareceram", "Les lieux de tenue ne sont pas encore ajoutés", "Eventorte sind noch nicht vorhanden", "Места проведения мероприятия еще не появились", context);
                }else if (userId == 2) {
                    message = localize("Añade lugares de celebración de tu evento", "Add your event places", "Adicione o local do seu evento", "Ajoutez les lieux de tenue de votre événement", "Füge deine Eventorte hinzu", "Добавьте места проведения своего мероприятия", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar lugares de celebración", "Unable to download event places", "Ocorreu um erro ao carregar locais de evento", "Erreur de téléchargement des lieux de tenue de l'événement", "Beim Laden der Eventorte ist ein Fehler aufgetreten", "Произошла ошибка при загрузке мест проведения мероприятия", context);
            }
        }else if (resourceName.equals("Notifications")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay notificaciones", "There were no notifications yet", "Notificações ainda não apareceram", "Les notifications ne sont pas encore ajoutées", "Mitteilungen sind noch nicht vorhanden", "Уведомления еще не появились", context);
                }else if (userId == 2) {
                    message = localize("Envía a los invitados una notificación", "Send your first notification", "Envie a primeira notificação aos convidados", "Envoyez la première notification à vos invités", "Sende deine erste Mitteilung an die Gäste", "Отправьте гостям первое уведомление", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar las notificaciones", "Unable to download notifications", "Ocorreu um erro ao carregar notificações", "Erreur de téléchargement des notifications", "Beim Laden der Mitteilungen ist ein Fehler aufgetreten", "Произошла ошибка при загрузке уведомлений", context);
            }
        }else if (resourceName.equals("Padrinos")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay lista de Padrinos", "Padrinos list is not yet available", "A lista de Padrinhos ainda não apareceu", "", "", "", context);
                }else if (userId == 2) {
                    message = localize("Añade la lista de tus Padrinos", "Add your Padrinos list", "Adicione a lista de seus Padrinhos", "", "", "", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar la lista de Padrinos", "Unable to download Padrinos list", "Ocorreu um erro ao carregar a lista de Padrinhos", "", "", "", context);
            }
        }else if (resourceName.equals("Photos")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no han aparecido las fotos", "Photos have not appeared yet", "Fotos ainda não apareceram", "Les photos ne sont pas encore ajoutées", "Fotos sind noch nicht vorhanden", "Фотографии пока не появились", context);
                }else if (userId == 2) {
                    message = localize("Sube tu primera foto", "Upload your first photo", "Carregue sua primeira foto", "Téléchargez votre première photo", "Lade dein erstes Foto hoch", "Загрузите свое первое фото", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar las fotos", "Unable to download photos", "Ocorreu um erro ao carregar fotos", "Erreur de téléchargement des photos", "Beim Laden der Fotos ist ein Fehler aufgetreten", "Произошла ошибка при загрузке фотографий", context);

            }
        }else if (resourceName.equals("Playlist")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay playlists", "Playlists are not yet available", "Playlists ainda não apareceram", "Les playlists ne sont pas encore ajoutées", "Noch keine Playlists vorhanden", "Плейлисты еще не появились", context);
                }else if (userId == 2) {
                    message = localize("Añade tu primera playlist", "Add your first playlist", "Adicione sua primeira playlist", "Ajoutez votre premier titre", "Füge deine erste Playlist hinzu", "Добавьте свой первый плейлист", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar las playlists", "Unable to download playlists", "Ocorreu um erro ao carregar playlists", "Erreur de téléchargement des playlists", "Beim Laden der Playlists ist ein Fehler aufgetreten", "Произошла ошибка при загрузке плейлистов", context);

            }
        }else if (resourceName.equals("Tracks")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay tracks", "Tracks are not yet available", "As faixas ainda não apareceram", "Les titres ne sont pas encore ajoutés", "Noch keine Tracks vorhanden", "Треки еще не появились", context);
                }else if (userId == 2) {
                    message = localize("Añade un track", "Add your first track", "Adicione sua primeira faixa", "Ajoutez votre premier titre", "Füge deinen ersten Track hinzu", "Добавьте свой первый трек", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar los tracks", "Unable to download tracks", "Ocorreu um erro ao carregar faixas", "Erreur de téléchargement des titres", "Beim Laden der Tracks ist ein Fehler aufgetreten", "Произошла ошибка при загрузке треков", context);

            }
        }else if (resourceName.equals("Polls")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay encuestas", "Polls have not yet appeared", "As enquetes ainda não apareceram", "Les questionnaires ne sont pas encore ajoutés", "Umfragen sind noch nicht vorhanden", "Опросы пока не появились", context);
                }else if (userId == 2) {
                    message = localize("Añade tu primera encuesta para los invitados", "Add your first guest poll", "Adicione sua enquete para os convidados", "Ajoutez votre questionnaire pour les invités", "Füge deine Umfrage für die Gäste hinzu", "Добавьте свой опрос для гостей", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar las encuestas", "An error occurred while loading the polls", "Ocorreu um erro ao carregar enquetes", "Erreur de téléchargement des questionnaires", "Beim Laden der Umfragen ist ein Fehler aufgetreten", "Произошла ошибка при загрузке опросов", context);
            }
        }else if (resourceName.equals("Polls_Statistics")) {
            if (errorInt == 0) {
                //no error, no text
                message =  localize("Aún nadie ha completado esta encuesta. Para invitar puedes ir a Administración - Enviar invitaciones.", "No one has completed this poll yet. You can invite guests by going to Administration - Invite guests.", "Ninguém ainda respondeu à enquete. Você pode convidar pessoas clicando em Gerenciamento - Enviar convites.", "Personne n'a pas encore répondu au questionnaire. Vous pouvez envoyer les invitations en accédant à la section Administration - Envoyer les invitations.", "Die Umfrage wurde noch von keinem beantwortet.  Du kannst Gäste einladen, indem du auf Administration - Einladungen versenden gehst.", "Пока никто не прошел этот опрос. Вы можете пригласить гостей перейдя в Администрирование - Пригласить гостей.", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar las respuestas", "An error occurred while loading the answers", "Ocorreu um erro ao carregar as respostas", "Erreur de téléchargement des réponses", "Beim Laden der Antworten ist ein Fehler aufgetreten", "При загрузке ответов произошла ошибка", context);
            }
        }else if (resourceName.equals("Purchase")) {
            if (errorInt == 0) {
                //no error, no text
                message = localize("Has comprado todas las secciones disponibles. Pronto aparecerán nuevas.", "You have purchased all the available sections, but soon there will be new ones.", "Você comprou todas as seções disponíveis, mas as novas estarão disponíveis em breve.", "Vous avez acheté toutes les sections disponibles. Bientôt nous ajouterons de nouvelles sections.", "Du hast alle verfügbaren Abschnitte gekauft, aber bald gibt es neue.", "Вы купили все имеющиеся разделы, но скоро появятся новые.", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar las secciones", "Unable to download sections", "Ocorreu um erro ao carregar seções", "Erreur de téléchargement des sections", "Beim Laden der Abschnitte ist ein Fehler aufgetreten", "Произошла ошибка при загрузке разделов", context);
            }
        }else if (resourceName.equals("PurchaseBackground")) {
            // PurchaseBackground, Rsvp and RsvpPurchase each show one fixed text, whatever
            // errorInt or userId is.
            message = localize("Se ha producido un error al cargar los fondos.", "Unable to download backgrounds", "Ocorreu um erro ao carregar fundos", "Erreur de téléchargement des fonds", "Beim Laden der Hintergrundbilder ist ein Fehler aufgetreten", "Произошла ошибка при загрузке фонов", context);
        }else if (resourceName.equals("Rsvp")) {
            message = localize("Se ha producido un error al cargar la información sobre tu RSVP", "Unable to download your RSVP information", "Ocorreu um erro ao carregar os informações de seu RSVP", "Il y a une erreur de téléchargement de l'information sur votre RSVP", "Beim Hochladen der Informationen über u.A.w.g. ist ein Fehler aufgetreten", "Произошла ошибка при загрузке информации о вашем RSVP", context);
        }else if (resourceName.equals("RsvpPurchase")) {
            message = localize("Añade la sección RSVP para que los invitados puedan confirmar la asistencia", "Add the RSVP section so that guests can confirm participation", "Adicione uma seção RSVP para que os convidados confirmem sua participação", "Ajoutez la section RSVP pour que les invités puissent accepter ou rejeter l'invitation", "Füge den Abschnitt u.A.w.g. hinzu, damit die Gäste ihre Teilnahme am Event bestätigen können", "Добавьте раздел RSVP, чтобы гости могли подтвердить свое участие в мероприятии", context);
        }else if (resourceName.equals("Seatings")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay esquema de asientos", "Seating plan is not yet available", "O plano de assentos ainda não apareceu", "Le plan de table n'est pas encore ajouté", "Sitzplan ist noch nicht vorhanden", "План рассадки пока не появился", context);
                }else if (userId == 2) {
                    message = localize("Añade el esquema de asientos", "Add your seating plan", "Adicione o plano de assentos", "Ajoutez le plan de table", "Füge den Sitzplan hinzu", "Добавьте план рассадки", context);
                }
            }else{
                //error
                message = localize("Se ha producido un error al cargar el esquema de asientos", "Unable to download seating plan", "Ocorreu um erro ao carregar o plano de assentos", "Erreur de téléchargement du plan de table", "Beim Laden des Sitzplans ist ein Fehler aufgetreten", "Произошла ошибка при загрузке плана рассадки", context);
            }
        }else if (resourceName.equals("Snapchat")) {
            if (errorInt == 0) {
                //no error, no text
                message = localize("Aún no hay filtros", "Filters have not appeared yet", "Filtros ainda não apareceram", "Les filtres ne sont pas encore ajoutés", "Filter sind noch nicht vorhanden", "Фильтры пока не появились", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar los filtros", "Unable to download filters", "Ocorreu um erro ao carregar filtros", "Erreur de téléchargement des filtres ", "Beim Laden der Filter ist ein Fehler aufgetreten", "Произошла ошибка при загрузке фильтров", context);
            }
        }else if (resourceName.equals("Statistics")) {
            if (errorInt == 0) {
                //no error, no text
                message = localize("La lista de invitados está vacía. Para invitarlos puedes ir a Administración - Enviar invitaciones.", "Guest list is empty. You can invite guests by going to Administration - Invite guests.", "A lista de convidados está vazia no momento. Você pode convidar pessoas clicando em Gerenciamento - Enviar convites.", "La liste des invités est vide. Vous pouvez envoyer les invitations en accédant à la section Administration - Envoyer les invitations.", "Die Gästeliste ist noch leer. Du kannst Gäste einladen, indem du auf Administration - Einladungen versenden gehst.", "Список гостей пока пуст. Вы можете пригласить гостей перейдя в Администрирование - Пригласить гостей.", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar la lista de invitados", "Unable to download guest list", "Ocorreu um erro ao carregar a lista de convidados", "Il y a une erreur de téléchargement de la liste des invités", "Beim Hochladen der Gästeliste ist ein Fehler aufgetreten", "Произошла ошибка при загрузке списка гостей", context);
            }
        }else if (resourceName.equals("Suggestions")) {
            if (errorInt == 0) {
                //no error, no text
                message = localize("Aún no hay nuevas secciones", "New sections are not yet available", "Novas seções ainda não apareceram", "Les nouvelles sections ne sont pas encore disponibles", "Neue Abschnitte noch nicht vorhanden", "Новые разделы еще не появились", context);
            }else{
                //error
                message = localize("Se ha producido un error al cargar cargar las nuevas secciones", "Unable to download new sections", "Ocorreu um erro ao carregar novas seções", "Erreur de téléchargement des nouvelles sections", "Beim Laden der neuen Abschnitte ist ein Fehler aufgetreten", "Произошла ошибка при загрузке новых разделов", context);
            }
        }else if (resourceName.equals("Timeline")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message = localize("Aún no hay horario", "Timeline is not yet available", "A programação ainda não apareceu", "L'horaire n'est pas encore ajouté", "Das Programm ist noch nicht vorhanden", "Расписание еще не появилось", context);
                }else if (userId == 2) {
                    message =  localize("Añade el horario de tu evento", "Add your event timeline", "Adicione uma programação de seu evento", "Ajoutez l'horaire de votre événement", "Füge dein Event-Programm hinzu", "Добавьте расписание своего мероприятия", context);
                }
            }else{
                //error
                message =  localize("Se ha producido un error al cargar cargar el horario", "Unable to download timeline", "Ocorreu um erro ao carregar a programação", "Erreur de téléchargement de l'horaire", "Beim Laden des Programms ist ein Fehler aufgetreten", "Произошла ошибка при загрузке расписания", context);
            }
        }else if (resourceName.equals("Voting")) {
            if (errorInt == 0) {
                //no error, no text
                message =  localize("Ahora no hay nuevas secciones", "No new sections now", "Agora não há novas seções", "", "", "", context);
            }else{
                //error
                message =  localize("Se ha producido un error al cargar las nuevas secciones", "Unable to download new sections", "Ocorreu um erro ao carregar novas seções", "", "", "", context);
            }
        }else if (resourceName.equals("Wishlist")) {
            if (errorInt == 0) {
                //no error, no text
                if (userId == 1) {
                    message =  localize("Aún no hay lista de regalos", "Wishlist is not yet available", "A lista de presentes ainda não apareceu", "La liste de cadeaux n'est pas encore ajoutée", "Wunschliste noch nicht vorhanden", "Список подарков пока не появился", context);
                }else if (userId == 2) {
                    message =  localize("Añade tu lista de regalos", "Add your wishlist", "Adicione sua lista de presentes", "Ajoutez votre liste de cadeaux", "Füge deine Wunschliste hinzu", "Добавьте свой список подарков", context);
                }
            }else{
                //error
                message =  localize("Se ha producido un error al cargar la lista de regalos", "Unable to download wishlist", "Ocorreu um erro ao carregar a lista de presentes", "Erreur de téléchargement de la liste de cadeaux", "Beim Laden der Wunschliste ist ein Fehler aufgetreten", "Произошла ошибка при загрузке списка подарков", context);
            }
        }

        // Unknown names, and role-dependent cases for users other than 1 or 2, leave message null.
        // The text view then keeps whatever text it already had.
        if (message != null) {
            textView.setText(message);
        }

        // The text is restyled and both views are made visible in every case, even when no message
        // was set.
        applyFont(textView, "demi", context);
        applyTextColor(textView, context);
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        // The button is shown only for userId 2 with a non-empty buttonText and a non-null button.
        // Otherwise it is left as it was, so a button hidden earlier stays hidden.
        if (buttonText != null && buttonText.length() > 0 && userId == 2 && button != null) {
            button.setText(buttonText);
            applyFont(button, "bold", context);
            styleTranslucentButton(button, context);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
        }

    }

    /** Picasso holds a target weakly, so cacheImage keeps each one here until its load ends. */
    static final ArrayList<Target> cacheTargets = new ArrayList<>();

    /**
     * This method loads the image and saves its url under the given preference name
     * @param parseFileUrl
     * @param pictureName
     */
    public void cacheImage (final String parseFileUrl, final String pictureName, final Context context) {

        // Downloads parseFileUrl into Picasso's cache without showing it. After a successful load
        // the URL is saved under pictureName, and loadImageWithFallback compares against that
        // preference to choose its offline path. A null or empty URL does nothing.
        if (parseFileUrl != null && parseFileUrl.length() > 0) {

            Target target = new Target() {

                @Override

                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    // The target removes itself from the list, so finished loads do not pile up in
                    // it.
                    cacheTargets.remove(this);
                    // The URL is saved only after the bitmap arrived, so the preference names only
                    // URLs that loaded.
                    saveStringPreference(pictureName, parseFileUrl, context);

                }

                @Override

                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed load is dropped without saving the URL, so the next attempt goes to
                    // the network again.
                    cacheTargets.remove(this);
                }

                @Override

                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

            };
            // The target is added to the list before into() runs, so it is already held when
            // Picasso takes it.
            cacheTargets.add(target);
            Picasso.get()
                    .load(parseFileUrl)
                    .into(target);
        }
    }


    /**
     * Saves the float preference with the given name for the current event
     * @param prefTitle
     * @param value
     * @return
     */
    public void saveFloatPreference (String prefTitle, float value, Context context){
        // write the Weddings preferences to the device's shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE);

        String eventNumber = sharedPreferences.getString("eventNumber", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Same name plus event-number key that getFloatPreference and getRawFloatPreference read.
        editor.putFloat(prefTitle + eventNumber, value);
        editor.apply();
    }

    /**
     * This method loads image from the given url
     * @param url
     * @param imageViewPlaceholder
     * @param imageView
     */
    public void loadImageIntoView (final String url, final String imageViewPlaceholder, final ImageView imageView, final ArrayList<Target> targets_strong, final boolean animate, final Context context) {
        // Loads in two stages: first from Picasso's cache only, through a Target, and on failure
        // straight from the network into the view. targets_strong holds the Target during the
        // first stage. It may be null, and then nothing here keeps the Target alive.
        if (url != null && url.length() > 0) {

            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                    AppLog.debug("CV", "bitmap onPrepare");
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppLog.debug("CV", "bitmap loaded");

                    // The bitmap is wrapped in a BitmapDrawable with the app's resources, so it is
                    // drawn at the screen density.
                    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    imageView.setImageDrawable(drawable);

                    if (targets_strong != null) {
                        targets_strong.remove(this);
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    AppLog.debug("CV", "bitmap failed:" + e);
                    // A placeholder name containing "null" means no placeholder. animate then
                    // decides whether the network load is sized to the view with fit().
                    if (imageViewPlaceholder.contains("null")) {

                        if (!animate) {
                            Picasso.get()
                                    .load(url)
                                    .into(imageView);
                        }else {
                            RequestCreator request =  Picasso.get()
                                    .load(url);
                            request.fit();
                            request.into(imageView);                  }

                    } else {

                        // With a placeholder, the drawable shows while the network request runs.
                        // An OutOfMemoryError while getting it is logged and the view is left as
                        // it is.
                        int resourceId = context.getResources().getIdentifier(imageViewPlaceholder, "drawable",
                                context.getPackageName());
                        try {
                            Drawable drawable = context.getResources().getDrawable(resourceId);
                            if (url.isEmpty()) {
                                imageView.setImageDrawable(drawable);
                            } else {
                                if (!animate) {
                                    RequestCreator request = Picasso.get()
                                            .load(url);
                                    request.placeholder(drawable);
                                    request.into(imageView);                  } else {
                                    RequestCreator request = Picasso.get()
                                            .load(url);
                                    request.placeholder(drawable);
                                    request.fit();
                                    request.into(imageView);                  }
                            }
                        } catch (OutOfMemoryError e2) {
                            AppLog.debug("commonVoids", "bitmap failed error:" + e2);
                        }

                    }

                    // The Target is released after the network stage has been started; later loads
                    // no longer involve it.
                    if (targets_strong != null) {
                        targets_strong.remove(this);
                    }
                }
            };

            if (targets_strong != null) {
                targets_strong.add(target);
            }
            //loads image from cache only
            RequestCreator request =  Picasso.get()
                    .load(url);   request.networkPolicy(NetworkPolicy.OFFLINE);
            // NetworkPolicy.OFFLINE makes a cache miss fail at once. That failure triggers
            // onBitmapFailed and, with it, the network stage.
            request.into(target);
        }else if (!imageViewPlaceholder.equals("null")) {
            AppLog.debug("downloadAndSet", "drawable: " + imageViewPlaceholder);
            int resourceId = context.getResources().getIdentifier(imageViewPlaceholder, "drawable",
                    context.getPackageName());
            try {
                imageView.setImageDrawable(context.getResources().getDrawable(resourceId));
            } catch (OutOfMemoryError e2) {
                AppLog.debug("commonVoids", "getDrawable error:" + e2);
                // If decoding runs out of memory, the resource is scaled to the view's size, or to
                // 200x200 when the view has not been laid out yet.
                int targetWidth = imageView.getWidth();
                int targetHeight = imageView.getHeight();
                if (targetWidth == 0 || targetHeight == 0) {
                    targetHeight = 200;
                    targetWidth = 200;
                }
                try {
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId), targetWidth, targetHeight, false));
                } catch (OutOfMemoryError e3) {
                    // After a second failure and a garbage collection it tries half of each side.
                    // For example, 200x200 becomes 100x100.
                    System.gc();
                    targetWidth = targetWidth / 2;
                    targetWidth = (int) Math.round(targetWidth);
                    targetHeight = targetHeight / 2;
                    targetHeight = (int) Math.round(targetHeight);

                    imageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId), targetWidth, targetHeight, false));
                }
            }
        }

    }

    /**
     * This method applies the font asset with the given name to the given text view
     * @param textView
     */
    public void applyFont (TextView textView, String font, Context context){

        Typeface custom_font;
        // Names containing "Avenir" are mapped to the asset base names "demi", "bold" or
        // "regular", depending on whether they contain "Demi" or "Bold". Other names are used as
        // given, in lower case. font must not be null.
        if (font != null && font.contains("Avenir")) {
            if (font.contains("Demi")) {
                font = "demi";
            }else if (font.contains("Bold")) {
                font = "bold";
            }else { //regular
                font = "regular";
            }
        }

        try {
           // When no .ttf asset exists the call throws, and the .otf with the same base name is
           // tried next. If that is missing too, its exception leaves the method. A new Typeface
           // is created from the assets on every call.
           custom_font = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".ttf");
        } catch (Exception e) {
            custom_font = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".otf"); //where otf is file extension
        }

        textView.setTypeface(custom_font);
    }

    /**
     * Loads url through a Target that sets the bitmap, or on failure the placeholder drawable.
     * targets_strong must be non-null whenever url is non-empty, because it is used without a
     * check. It keeps the Target alive until one of its callbacks removes it.
     */
    public void loadImageWithPlaceholder (final String url, final String imageViewPlaceholder, final ImageView imageView, final ArrayList<Target> targets_strong, Context context) {

        if (url != null && url.length() > 0) {
            final Context finalContext = context;
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    AppLog.debug("picasso", "bitmapLoaded:" + url);
                    imageView.setImageBitmap(bitmap);
                    targets_strong.remove(this);

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    if (!imageViewPlaceholder.equals("null")) {
                        int resourceId = finalContext.getResources().getIdentifier(imageViewPlaceholder, "drawable",
                                finalContext.getPackageName());
                        Drawable drawable = finalContext.getResources().getDrawable(resourceId);
                        imageView.setImageDrawable(drawable);
                    }
                    targets_strong.remove(this);
                }
            };

            targets_strong.add(target);

            // Picasso hands the placeholder to onPrepareLoad, which is empty here. The view
            // therefore keeps its current content until a callback runs.
            if (!imageViewPlaceholder.equals("null")) {
                int resourceId = context.getResources().getIdentifier(imageViewPlaceholder, "drawable",
                        context.getPackageName());
                Drawable drawable = context.getResources().getDrawable(resourceId);
                RequestCreator request =  Picasso.get()
                        .load(url);
                request.placeholder(drawable);
                request.into(target);
            } else {
                Picasso.get()
                        .load(url)
                        .into(target);
            }

        }else if (!imageViewPlaceholder.equals("null")) {
            // Without a URL only the placeholder is set, and only when its name is not "null".
            int resourceId = context.getResources().getIdentifier(imageViewPlaceholder, "drawable",
                    context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(resourceId);
            imageView.setImageDrawable(drawable);
        }
    }


    /**
     * This method applies the font asset with the given name to the given text view,
     * and asks to update the app when the font is missing
     * @param textView
     */
    public void applyFontOrPrompt (TextView textView, String font, Context context){

        // Works like applyFont, except when neither the .ttf nor the .otf asset exists. Then it
        // shows a non-cancelable update prompt and falls back to regular.ttf, which must exist in
        // the assets.
        Typeface custom_font;

        if (font != null && font.contains("Avenir")) {
            if (font.contains("Demi")) {
                font = "demi";
            }else if (font.contains("Bold")) {
                font = "bold";
            }else { //regular
                font = "regular";
            }
        }

        try {
            custom_font = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".ttf");
        } catch (Exception e) {
            try {
                custom_font = Typeface.createFromAsset(context.getAssets(), font.toLowerCase() + ".otf");

            } catch (Exception f) {
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                alert.setTitle(localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context));
                alert.setMessage(localize("Actualiza la aplicación para descargar las fuentes que faltan", "Update the app to download the missing fonts", "Atualize o aplicativo para baixar fontes perdidas", "Actualisez l'application pour télécharger les polices manquantes", "Aktualisiere die App, um fehlende Schriftarten herunterzuladen", "Обновите приложение, чтобы скачать недостающие шрифты", context));
                alert.setCancelable(false);

                alert.setNegativeButton(localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

                alert.setPositiveButton(localize("Actualizar", "Update", "Atualizar", "Actualiser", "Aktualisieren", "Обновить", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the store page the same way the update prompt in
                        // openActivityByName does, with the web page as fallback.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }

                    }

                });

                AlertDialog dialog = alert.create();
                dialog.show();

                // The text view gets this fallback font right away; it does not wait for the user
                // to answer the dialog.
                custom_font = Typeface.createFromAsset(context.getAssets(), "regular.ttf");

            }
        }

        textView.setTypeface(custom_font);
    }

    public String getNumericId() {
        // Returns the same fixed string on every call. Nothing is read from preferences.
        return "15954265207582573782";
    }

}
