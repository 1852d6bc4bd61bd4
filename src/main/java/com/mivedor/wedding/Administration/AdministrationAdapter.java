/*
 * Shows the administration screen's list of features, where each row is a string-keyed map and
 * rows that carry a "header" key become section titles. Whether an entry is usable comes from two
 * sources: its "included" flag, or its "purchaseId" appearing in purchasedIds. An empty
 * purchasedIds list is treated as "purchases not loaded yet", so non-included rows show a spinner
 * and do nothing when tapped. Tapping a usable row goes through openItem, which picks an action
 * from the "storyboard" and "storyboardId" values. Tapping the purchase button goes through
 * promptPurchase or the host's startPurchase. Several paths cast the context to Administration, so
 * the adapter must be built with that activity as its context.
 */
package com.mivedor.wedding.Administration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.Other.FullScreenCrop;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Rewards.Rewards;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves two view types from one list: type 1 for header maps and type 0 for feature maps, with a
 * different ViewHolder class for each.
 */
public class AdministrationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used both as an Android Context and, through casts, as the Administration host that owns
     * purchase state, preferences and language switching.
     */
    Context context;
    /**
     * Each map holds one row's data: localized titles under titleEs, titleEn, titlePt, titleFr,
     * titleDe and titleRu, and values such as icon, included, price and purchaseId, all read
     * through toString() and parsed where needed.
     */
    private List<Map<String, Object>> items = null;
    /**
     * Purchase ids the host reports as owned; a size of zero is read as "not loaded" by both
     * binding and the click handlers.
     */
    private List<String> purchasedIds = null;
    /**
     * Supplies localization, which picks one of six strings in Spanish, English, Portuguese,
     * French, German, Russian order, as well as fonts, preferences, button styling and activity
     * launching.
     */
    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * Keeps references to the caller's lists rather than copying them, so the host should replace
     * them through updateItems so the view gets refreshed.
     */
    public AdministrationAdapter(Context context, List<Map<String, Object>> items, List<String> purchasedIds) {
        this.context = context;
        this.items = items;
        this.purchasedIds = purchasedIds;
        LayoutInflater.from(context);
    }

    /**
     * Used for items whose price is 0. When the host's appRatedState is 0 it first shows a
     * non-cancelable dialog, where Get adds the feature and Rate only opens the rating page
     * without adding anything. For any other state it calls addFeature straight away. The purchase
     * button has already been switched to its loading look before this runs.
     */
    public void promptPurchase(final String purchaseId, final float price) {
        if (((Administration)context).appRatedState == 0) {
            // The dialog can only be dismissed by one of its two buttons, because
            // setCancelable(false) is set below.
            androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
            mBuilder.setTitle(helper.localize("Conseguir", "Get", "Conseguir", "Obtenir", "Gratis", "Получить", context));
            mBuilder.setMessage(helper.localize("Esta función es gratis, aún así estaremos agradecidos por tu valoración, si te gusta la app", "This feature is free, but we'll be grateful if you rate the app if you like it", "Esta função é grátis, mas agradecemos sua classificação do aplicativo se você gostar dele", "Cette fonction est gratuite, mais si vous aimez cette application, merci de laisser une note", "Das ist eine kostenlose Feature, aber wir wären für deine Bewertung dankbar, wenn sie dir gefällt", "Эта функция бесплатная, но мы будем благодарны за вашу оценку приложения, если оно вам нравится", context));
            mBuilder.setCancelable(false);

            mBuilder.setPositiveButton(helper.localize("Conseguir", "Get", "Conseguir", "Obtenir", "Gratis", "Получить", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((Administration)context).addFeature(purchaseId, price);
                }
            });

            mBuilder.setNegativeButton(helper.localize("Valorar", "Rate", "Classificar", "Noter", "Bewertung abgeben", "Оценить", context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    helper.openRateAppPage(context);
                }
            });
            androidx.appcompat.app.AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        }
        else {
            ((Administration)context).addFeature(purchaseId, price);
        }
    }

    /**
     * Does nothing unless the row is usable. The first branch whose test matches wins, so the
     * order of these checks decides which action runs when a row has, for example, both a
     * storyboard and a storyboardId.
     */
    public void openItem(int position) {
        // A row counts as owned only if purchases are loaded and its purchaseId is in the list;
        // otherwise the "included" flag alone decides. Boolean.parseBoolean is true only for the
        // text "true", ignoring case, so any other value counts as not included.
        if ((purchasedIds.size() > 0 && items.get(position).get("purchaseId") != null && purchasedIds.contains(items.get(position).get("purchaseId").toString())) || Boolean.parseBoolean(items.get(position).get("included").toString())) { //purchased or included items
            // Passes the row's "crop" value as the extra, plus the photo string stored in
            // preferences under that same key, so the crop screen gets both the key and its
            // current value.
            if (items.get(position).get("storyboard") != null && items.get(position).get("storyboard").toString().equals("FullScreenCrop")) {
                Intent mIntent = new Intent(context, FullScreenCrop.class);
                mIntent.putExtra("cropImage", items.get(position).get("crop").toString());
                mIntent.putExtra("photo", helper.getStringPreference(items.get(position).get("crop").toString(), context));
                context.startActivity(mIntent);
            }
            else if (items.get(position).get("storyboard") != null && items.get(position).get("storyboard").toString().equals("Rewards")) {
                Intent mIntent = new Intent(context, Rewards.class);
                // These three values must be integer strings; Integer.parseInt throws
                // NumberFormatException for anything else, such as "1.5" or an empty string.
                mIntent.putExtra("checkInPrice", Integer.parseInt(items.get(position).get("checkInPrice").toString()));
                mIntent.putExtra("adPrice", Integer.parseInt(items.get(position).get("adPrice").toString()));
                mIntent.putExtra("dailyLimit", Integer.parseInt(items.get(position).get("dailyLimit").toString()));
                context.startActivity(mIntent);
            }
            else if (items.get(position).get("storyboardId") != null && items.get(position).get("storyboardId").toString().equals("Faq")) {
                ((Administration)context).profilePreferences.edit().putString("faq", "faq").apply();
                // Stores the title in the app's current language under the storyboardId plus
                // "NavigationTitle", for example "FaqNavigationTitle", before opening the screen.
                // Just above, the host's profilePreferences also gets "faq" written under the key
                // "faq".
                helper.saveStringPreference(items.get(position).get("storyboardId").toString() + "NavigationTitle", helper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), items.get(position).get("titleFr").toString(), items.get(position).get("titleDe").toString(), items.get(position).get("titleRu").toString(), context), context);
                helper.openActivityByName(items.get(position).get("storyboard").toString(), items.get(position).get("storyboardId").toString(), context);
            }
            else if (items.get(position).get("storyboard").toString().equals("Rate")) {
                // Offers the store rating page; Cancel has an empty listener, so it just closes
                // the dialog.
                androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                mBuilder.setTitle(helper.localize("Valorar", "Rate", "Classificar", "Noter", "Bewertung abgeben", "Оценить", context));
                mBuilder.setMessage(helper.localize("Si te gusta la aplicación, estaremos agradecidos por tu reseña", "If you like the app, we'll appreciate your rating", "Se você gostar do aplicativo, agradecemos sua classificação", "Si vous aimez cette application, merci de laisser une note", "Wenn dir die App gefällt, dann wären wir für deine Bewertung dankbar", "Если вам нравится приложение, то мы будем благодарны за вашу оценку", context));
                mBuilder.setCancelable(false);

                mBuilder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                mBuilder.setPositiveButton(helper.localize("Valorar", "Rate", "Classificar", "Noter", "Bewertung abgeben", "Оценить", context), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        helper.openRateAppPage(context);
                    }
                });
                androidx.appcompat.app.AlertDialog mDialog = mBuilder.create();
                mDialog.show();
            }
            else if (items.get(position).get("storyboard").toString().contains("Inspiration")) {
                // Tries a chain of three targets. The first is the first social app, using the
                // row's "pinterest" path if it is not empty, otherwise a built-in board. If that
                // app is missing, getPackageInfo throws NameNotFoundException, or startActivity
                // fails, the catch moves on to the second app using the row's "instagram" name.
                // The last fallback opens the in-app WebController with a web URL.
                PackageManager mPackageManager = context.getPackageManager();
                try {
                    mPackageManager.getPackageInfo("com.pinterest", 0);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setPackage("com.pinterest");
                    i.setData(Uri.parse("pinterest://board/sampleboards/ideas"));
                    if (items.get(position).get("pinterest") != null && items.get(position).get("pinterest").toString().length() > 0) {
                        i.setData(Uri.parse("pinterest://" + items.get(position).get("pinterest").toString()));
                    }
                    context.startActivity(i);
                } catch (Exception e1) {
                    try {
                        mPackageManager.getPackageInfo("com.instagram.android", 0);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setPackage("com.instagram.android");
                        i.setData(Uri.parse("http://instagram.com/_u/sample.studio"));
                        if (items.get(position).get("instagram") != null && items.get(position).get("instagram").toString().length() > 0) {
                            i.setData(Uri.parse("http://instagram.com/_u/" + items.get(position).get("instagram").toString()));
                        }
                        context.startActivity(i);
                    } catch (Exception e2) {
                        Intent mIntent = new Intent(context, WebController.class);
                        mIntent.putExtra("url", "https://www.instagram.com/sample.studio/");
                        if (items.get(position).get("instagram") != null && items.get(position).get("instagram").toString().length() > 0) {
                            mIntent.putExtra("url", "http://instagram.com/_u/" + items.get(position).get("instagram").toString());
                        }
                        context.startActivity(mIntent);
                    }
                }
            }
            else if (items.get(position).get("storyboard").toString().contains("Planner")) {
                // Here "androidScheme" holds a package name: if that package is installed its
                // launcher intent is started, otherwise a dialog titled with "appTitle" offers to
                // open the row's "googleplay" URL.
                PackageManager mPackageManager = context.getPackageManager();
                try {
                    mPackageManager.getPackageInfo(items.get(position).get("androidScheme").toString(), 0);
                    Intent i = mPackageManager.getLaunchIntentForPackage(items.get(position).get("androidScheme").toString());
                    context.startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                    mBuilder.setTitle(items.get(position).get("appTitle").toString());
                    mBuilder.setMessage(helper.localize("¿Quieres instalar un planificador de bodas gratuito?", "Do you want to install a free wedding planner?", "Quer instalar um planejador de casamento grátis?", "Voulez-vous installer un organisateur de mariage gratuit?", "Wollen Sie einen kostenlosen Hochzeitsplaner installieren?", "Хотите установить бесплатный свадебный планировщик?", context));
                    mBuilder.setCancelable(false);

                    mBuilder.setPositiveButton(helper.localize("Instalar", "Install", "Instalar", "Installer", "Installieren", "Установить", context), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The listener uses the position captured when openItem was called, so
                            // it reads the same row's "googleplay" value even if the dialog stays
                            // open for a while.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).get("googleplay").toString())));
                        }
                    });

                    mBuilder.setNegativeButton(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    androidx.appcompat.app.AlertDialog mDialog = mBuilder.create();
                    mDialog.show();
                }
            }
            else if (items.get(position).get("storyboard").toString().equals("Language")) {
                // Inside this branch the name items refers to this local list of language labels,
                // not the adapter's row list.
                ArrayList<String> items = new ArrayList<String>();
                items.add("English");
                items.add("Español");
                items.add("Português");
                items.add("Français");
                items.add("Deutsch");
                items.add("Русский");
                ui.dialog.actionsheet.view.widget.list.ActionSheet mDialog = new ui.dialog.actionsheet.view.widget.list.ActionSheet(context, items);
                mDialog.setTitle(helper.localize("Cambiar idioma\n\nPuedes cambiar el idioma de la app. La información sobre el evento no se traducirá.", "Change language\n\nYou can change the language of the application. Information about your event will not be translated.", "Alterar idioma\n\nVocê pode alterar o idioma do aplicativo. Informações sobre o seu evento não serão traduzidas para o idioma alterado.", "Changer la langue\n\nVous pouvez changer la langue de l'application. L'information sur l'événement ne sera pas traduite.", "Sprache ändern\n\nDu kannst die Sprache der App ändern. Informationen zum Event werden nicht übersetzt.", "Поменять язык\n\nВы можете поменять язык приложения. Информация о мероприятии не будет переведена.", context))
                        .setCancelText(helper.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context)).setTitleColor(Color.argb(255, 170, 170, 170)).setCancelColor(Color.argb(255, 21, 125, 249)).setItemColor(Color.argb(255, 21, 125, 249))
                        .show(new ui.dialog.actionsheet.view.widget.list.listener.OnItemClickListener() {
                            @Override
                            public void onItemClick(String value, int position) {
                                // Here position is the index in the action sheet, not the adapter
                                // row. It maps to language codes in list order, so tapping
                                // "Français" at index 3 calls setLanguage("fr"). Any other index
                                // is ignored.
                                if (position == 0) {
                                    ((Administration)context).setLanguage("en");
                                }
                                else if (position == 1) {
                                    ((Administration)context).setLanguage("es");
                                }
                                else if (position == 2) {
                                    ((Administration)context).setLanguage("pt");
                                }
                                else if (position == 3) {
                                    ((Administration)context).setLanguage("fr");
                                }
                                else if (position == 4) {
                                    ((Administration)context).setLanguage("de");
                                }
                                else if (position == 5) {
                                    ((Administration)context).setLanguage("ru");
                                }
                            }
                        });
            }
            else {
                // Default path: saves the localized navigation title under the same
                // "NavigationTitle" key scheme as the Faq branch, then opens the screen named by
                // storyboard, passing storyboardId.
                helper.saveStringPreference(items.get(position).get("storyboardId").toString() + "NavigationTitle", helper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), items.get(position).get("titleFr").toString(), items.get(position).get("titleDe").toString(), items.get(position).get("titleRu").toString(), context), context);
                helper.openActivityByName(items.get(position).get("storyboard").toString(), items.get(position).get("storyboardId").toString(), context);
            }
        }
    }

    /**
     * Swaps in both lists and redraws every row, which is how the spinners change to purchased or
     * purchase states once the host has loaded the owned ids.
     */
    public void updateItems(List<Map<String, Object>> items, List<String> purchasedIds) {
        this.items = items;
        this.purchasedIds = purchasedIds;
        notifyDataSetChanged();
    }

    /**
     * Counts header rows and feature rows together, since both live in the same list.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Any non-null "header" value gives type 1, even one with unknown text; onCreateViewHolder and
     * onBindViewHolder depend on this same test to match holder classes.
     */
    @Override
    public int getItemViewType(int position) {
        // For example, a map containing header="guests" returns 1 and is inflated from
        // purchase_item_header, while a map with no header key returns 0.
        if(items.get(position).get("header") != null) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Sets every visual property on each call, because RecyclerView reuses holders and a recycled
     * row would otherwise keep the previous row's button, colors or spinner.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Header text is chosen from a fixed set of keys: design, sections, functions, guests and
        // planner. Any other header value is shown as "Other".
        if (items.get(position).get("header") != null) {
            HeaderViewHolder holder1 = (HeaderViewHolder) holder;
            if (items.get(position).get("header").toString().equals("design")) {
                holder1.titleText.setText(helper.localize("Diseño", "Design", "Design", "Personnalisation", "Design", "Дизайн", context));
            }
            else if (items.get(position).get("header").toString().equals("sections")) {
                holder1.titleText.setText(helper.localize("Secciones", "Sections", "Seções", "Sections", "Abschnitte", "Разделы", context));
            }
            else if (items.get(position).get("header").toString().equals("functions")) {
                holder1.titleText.setText(helper.localize("Funciones", "Features", "Funções", "Fonctions", "Features", "Функции", context));
            }
            else if (items.get(position).get("header").toString().equals("guests")) {
                holder1.titleText.setText(helper.localize("Invitados", "Guests", "Convidados", "Invités", "Gäste", "Гости", context));
            }
            else if (items.get(position).get("header").toString().equals("planner")) {
                holder1.titleText.setText(helper.localize("Planificador", "Planner", "Planejador", "Planning", "Planer", "Планер", context));
            }
            else {
                holder1.titleText.setText(helper.localize("Otro", "Other", "Outro", "Autre", "Sonstiges", "Другое", context));
            }
            helper.applyFont(holder1.titleText, "bold", context);
        }
        else {
            // The cast is safe to rely on only because getItemViewType returned 0 for this
            // position, so onCreateViewHolder built an ItemViewHolder.
            final ItemViewHolder holder2 = (ItemViewHolder) holder;
            holder2.iconButton.setImageResource(helper.getDrawableId(items.get(position).get("icon").toString(), context));
            holder2.titleText.setText(helper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), items.get(position).get("titleFr").toString(), items.get(position).get("titleDe").toString(), items.get(position).get("titleRu").toString(), context));
            helper.applyFont(holder2.titleText, "demi", context);
            helper.applyFont(holder2.purchaseButton, "bold", context);

            // Resets to the hidden, enabled baseline first; the branches below only turn on what
            // the row needs.
            holder2.purchaseButton.setEnabled(true);
            holder2.purchaseButton.setVisibility(View.GONE);
            holder2.purchaseProgress.setVisibility(View.GONE);
            // Tints the spinner gray; MULTIPLY blends this color with the drawable's own pixels.
            holder2.loadingProgress.getIndeterminateDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.MULTIPLY); //loading bar color
            if (holder2.iconButton.getDrawable() != null) {
                holder2.iconButton.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            // Included rows never show the spinner or button, whatever the purchase list holds.
            if (Boolean.parseBoolean(items.get(position).get("included").toString())) { //included
                holder2.purchaseButton.setVisibility(View.GONE); //free
                holder2.loadingProgress.setVisibility(View.GONE); //free
                holder2.titleText.setTextColor(Color.argb(255, 0, 0, 0)); //free
            }
            else {
                // Non-included rows start in a gray loading state. This stays until purchasedIds
                // has at least one entry, so an account with no purchases at all would keep
                // showing the spinner.
                holder2.loadingProgress.setVisibility(View.VISIBLE); //loading
                holder2.titleText.setTextColor(Color.argb(255, 170, 170, 170)); //loading
                holder2.iconButton.getDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.SRC_ATOP); //loading

                // Once ids are loaded, the spinner hides and the row becomes either black (owned)
                // or gray with a green outlined button (not owned).
                if (purchasedIds != null && purchasedIds.size() > 0) { //in case purchases were load
                    holder2.loadingProgress.setVisibility(View.GONE); //finished loading
                    if (purchasedIds.contains(items.get(position).get("purchaseId").toString())) { //check if purchased
                        holder2.purchaseButton.setVisibility(View.GONE); //purchased
                        holder2.titleText.setTextColor(Color.argb(255, 0, 0, 0)); //purchased
                        if (holder2.iconButton.getDrawable() != null) {
                            holder2.iconButton.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), android.graphics.PorterDuff.Mode.SRC_ATOP); //purchased
                        }
                    }
                    else { //not purchased
                        // Price must be an integer string here. "0" labels the button GET in the
                        // current language and any other number labels it PURCHASE, for example
                        // "0" gives GET and "3" gives PURCHASE.
                        if (Integer.parseInt(items.get(position).get("price").toString()) == 0) { //free item
                            holder2.purchaseButton.setText(helper.localize("CONSEGUIR", "GET", "CONSEGUIR", "OBTENIR", "GRATIS", "ПОЛУЧИТЬ", context));
                        }
                        else {
                            holder2.purchaseButton.setText(helper.localize("COMPRAR", "PURCHASE", "COMPRAR", "ACHETER", "KAUFEN", "КУПИТЬ", context));
                        }
                        // The RGB values 76, 218, 100 match the ones the click handler passes to
                        // showLoadingButton, so the button keeps the same green while it shows
                        // progress.
                        helper.styleOutlineButton(holder2.purchaseButton, 76, 218, 100); //not purchased
                        holder2.purchaseButton.setTextColor(Color.argb(255, 76, 218, 100)); //not purchased
                        holder2.purchaseButton.setVisibility(View.VISIBLE); //not purchased
                        holder2.titleText.setTextColor(Color.argb(255, 170, 170, 170)); //not purchased
                        if (holder2.iconButton.getDrawable() != null) {
                            holder2.iconButton.getDrawable().setColorFilter(Color.argb(255, 170, 170, 170), android.graphics.PorterDuff.Mode.SRC_ATOP); //not purchased
                        }
                    }
                }
            }
        }
    }

    /**
     * Relies on the viewType codes from getItemViewType: 1 inflates the header layout and anything
     * else inflates the feature row layout. Both inflate with attachToRoot false, because
     * RecyclerView attaches the views itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the value 1 picks a header, so a new view type would need its own branch here and
        // in getItemViewType.
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.purchase_item_header, viewGroup, false);
            return new HeaderViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.administration_item, viewGroup, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Holds one feature row's views and wires its three click targets once, when the holder is
     * created, rather than on every bind; each handler reads the current adapter position when
     * tapped.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        TextView titleText;
        ImageButton iconButton;
        Button purchaseButton;
        ProgressBar purchaseProgress, loadingProgress;

        /**
         * The view ids must exist in administration_item, otherwise findViewById returns null and
         * setting the listeners below fails.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.view);
            iconButton = itemView.findViewById(R.id.icon);
            titleText = itemView.findViewById(R.id.title);
            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchaseProgress = itemView.findViewById(R.id.purchasePB);
            loadingProgress = itemView.findViewById(R.id.loadingPB);

            // Tapping the row background or the icon both lead to openItem, which applies its own
            // usable check.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the holder is being removed or
                    // the data has changed and not yet been laid out, and using it as an index
                    // would be wrong, so the tap is dropped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    openItem(getAdapterPosition());
                }
            });

            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    openItem(getAdapterPosition());
                }
            });

            // The purchase button starts a purchase only when purchases are loaded and the row's
            // purchaseId is not owned yet; otherwise the tap has no effect.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Price is parsed twice: as an int to test for zero, and as a float to pass
                    // on. A price such as "2.5" would therefore throw at the int parse.
                    if (purchasedIds.size() > 0 && !purchasedIds.contains(items.get(getAdapterPosition()).get("purchaseId").toString())) {
                        // The button shows its progress state before the free prompt or the paid
                        // flow starts, and nothing in this adapter changes it back; only a later
                        // bind resets it.
                        helper.showLoadingButton(purchaseButton, purchaseProgress, 76, 218, 100);
                        // Free items go through promptPurchase. Paid items reset the host's
                        // retryCount to 0 and call startPurchase, so each new purchase starts with
                        // no earlier retries counted.
                        if (Integer.parseInt(items.get(getAdapterPosition()).get("price").toString()) == 0) { //free item
                            promptPurchase(items.get(getAdapterPosition()).get("purchaseId").toString(), Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
                        }
                        else { //paid item
                            ((Administration)context).retryCount = 0;
                            ((Administration)context).startPurchase(items.get(getAdapterPosition()).get("purchaseId").toString(), Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the single title view of a section header row; it has no click handling, so tapping a
     * header does nothing.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        /**
         * Expects a view with id headerTitle in purchase_item_header, which onBindViewHolder fills
         * with the localized section name.
         */
        public HeaderViewHolder(View headerView) {
            super(headerView);

            titleText = headerView.findViewById(R.id.headerTitle);
        }
    }
}
