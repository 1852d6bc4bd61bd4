/*
 * Binds package entries, each a map of string keys, into RecyclerView cards. Each card lists the
 * sections the package includes, looked up by purchaseId in the sections list, and shows a savings
 * label, a price and a purchase button. The context is always cast to PurchasePackages, so the
 * adapter only works when built with that activity. The activity's remoteConfig supplies live
 * prices, its priceLocale and priceMap localize the formatted price, getPurchasePrice chooses paid
 * or free display, and startPurchase receives button taps. setData swaps both lists and rebinds
 * every card.
 */
package com.mivedor.wedding.Purchase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchasePackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Section catalogue; each map needs purchaseId, price, icon and six localized titles, and
     * packages refer to its entries by purchaseId.
     */
    private List<Map<String, Object>> sections = null;
    /**
     * One map per card, with price, image, bestChoice, buttonColor, titles and a "sections" list
     * of purchase ids.
     */
    private List<Map<String, Object>> packages = null;
    WeddingViewHelper uiHelper = new WeddingViewHelper();

    // data is passed into the constructor
    Context context;
    public PurchasePackagesAdapter(Context context, List<Map<String, Object>> packages, List<Map<String, Object>> sections) {
        this.context = context;
        this.sections = sections;
        this.packages = packages;
        LayoutInflater.from(context);
    }

    /**
     * Builds the display price in three steps. It starts from the map's stored "price". A positive
     * remote price replaces it: values of 1 or more are rounded to whole units (4.99 gives "5"),
     * and smaller ones keep two decimals (0.99 gives "0.99"). That string is then looked up in
     * priceMap. Locale.ENGLISH keeps a dot as separator so the key form stays stable. The item
     * must hold "price" and "purchaseId", or toString throws.
     */
    public String formatPrice(Map<String, Object> item) {
        String res;
        res = item.get("price").toString();
        if (hasPrice(item.get("purchaseId").toString())) {
            if (getPrice(item.get("purchaseId").toString())>=1) {
                res = String.format(Locale.ENGLISH, "%.0f", getPrice(item.get("purchaseId").toString()));
            } else {
                res = String.format(Locale.ENGLISH, "%.2f", getPrice(item.get("purchaseId").toString()));
            }
        }
        // A localized price needs a non-empty priceLocale and a priceMap entry keyed by the exact
        // formatted string, for example "5" and not "5.00". The result is that entry plus
        // priceMap's "currency". In every other case "$" is appended to the string.
        if(((PurchasePackages)context).priceLocale != null && ((PurchasePackages)context).priceLocale.length() > 0) {
            if (((PurchasePackages)context).priceMap != null && ((PurchasePackages)context).priceMap.size() > 0 && ((PurchasePackages)context).priceMap.get(res) != null) {
                res = ((PurchasePackages)context).priceMap.get(res) + ((PurchasePackages)context).priceMap.get("currency").toString();
            } else {
                res += "$";
            }
        } else {
            res += "$";
        }
        return res;
    }

    /**
     * Linear scan that returns the first section whose purchaseId matches, or null when none does.
     * The cast requires the stored maps to be HashMap instances, and every section must carry a
     * purchaseId.
     */
    public HashMap<String, Object> findSectionById(String purchaseId) {
        HashMap<String, Object> res = null;
        for (int i = 0; i<sections.size(); i++) {
            if(sections.get(i).get("purchaseId").toString().equals(purchaseId)) {
                res = (HashMap <String, Object>) sections.get(i);
                break;
            }
        }
        return res;
    }

    /**
     * A remote value of zero or below counts as no live price, so formatPrice keeps the stored
     * price.
     */
    public boolean hasPrice(String purchaseId) {
        boolean res = true;
        if(((PurchasePackages)context).remoteConfig.getDouble(purchaseId) <= 0) {
            res = false;
        }
        return res;
    }

    /**
     * Narrowed to float, which is the precision formatPrice then rounds.
     */
    public float getPrice(String purchaseId) {
        return (float) ((PurchasePackages)context).remoteConfig.getDouble(purchaseId);
    }

    // stores and recycles views as they are scrolled off screen
    public class PackageViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout view;
        ImageView background;
        TextView title;
        TextView type;
        ImageView bestChoiceImageView;
        TextView bestChoiceTextView;
        TableLayout sectionsTable;
        TextView economyTitle;
        TextView priceTitle;
        Button purchaseButton;
        ProgressBar purchasePB;
        public PackageViewHolder(View itemView) {
            super(itemView);
            view = itemView.findViewById(R.id.view);
            background = itemView.findViewById(R.id.background);
            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);
            bestChoiceImageView = itemView.findViewById(R.id.bestChoiceImageView);
            bestChoiceTextView = itemView.findViewById(R.id.bestChoiceTextView);
            sectionsTable = itemView.findViewById(R.id.sectionsTable);
            economyTitle = itemView.findViewById(R.id.economyTitle);
            priceTitle = itemView.findViewById(R.id.priceTitle);
            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchasePB = itemView.findViewById(R.id.purchasePB);

            // The package is resolved at tap time from the holder's current position, so a
            // recycled holder always buys what it now shows.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the item was removed or is awaiting layout, so the tap is
                    // ignored rather than indexing the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((PurchasePackages)context).startPurchase((HashMap) packages.get(getAdapterPosition()), purchaseButton, purchasePB);
                }
            });
        }
    }

    /**
     * Fills a package card. Text comes from uiHelper.localize, with arguments in Es, En, Pt, Fr,
     * De, Ru order. The savings label compares the package price with the summed prices of its
     * sections.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TableRow row;
        TextView textView;
        ImageView imageView;
        HashMap section;
        Map<String, Object> buttonColor;

        PackageViewHolder packagesViewHolder = (PackageViewHolder)holder;
        packagesViewHolder.title.setText(uiHelper.localize(packages.get(position).get("titleEs").toString(), packages.get(position).get("titleEn").toString(), packages.get(position).get("titlePt").toString(), packages.get(position).get("titleFr").toString(), packages.get(position).get("titleDe").toString(), packages.get(position).get("titleRu").toString(), context));
        packagesViewHolder.type.setText(uiHelper.localize("Paquete","Package","Pacote","Paquet","Paket","Пакет", context));
        packagesViewHolder.bestChoiceTextView.setText(uiHelper.localize("Elección popular","Popular choice","Pacote mais pedido","Choix populaire","Beliebte Wahl","Популярный выбор", context));

        // A missing bestChoice, or any value other than "true", hides the badge. INVISIBLE keeps
        // its space so cards line up.
        if(packages.get(position).get("bestChoice") != null && Boolean.parseBoolean(packages.get(position).get("bestChoice").toString())) {
            packagesViewHolder.bestChoiceTextView.setVisibility(View.VISIBLE);
            packagesViewHolder.bestChoiceImageView.setVisibility(View.VISIBLE);
        } else {
            packagesViewHolder.bestChoiceTextView.setVisibility(View.INVISIBLE);
            packagesViewHolder.bestChoiceImageView.setVisibility(View.INVISIBLE);
        }

        // This local list of purchase ids hides the sections field; findSectionById still reads
        // the field.
        List<String> sections = (List<String>)packages.get(position).get("sections");
        // The savings figure uses the stored price, not the remote one.
        float packagePrice = Float.parseFloat(packages.get(position).get("price").toString());
        float sectionsPrice = 0;

        // Ids with no matching section are skipped, so they add neither a row nor their price to
        // sectionsPrice.
        for (int i = 0; i<sections.size(); i++) {
            section = findSectionById(sections.get(i));
            if(section != null) {
                sectionsPrice += Float.parseFloat(section.get("price").toString());

                row = new TableRow(context);
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));

                textView = new TextView(context);
                imageView = new ImageView(context);

                // Icon is a 20-by-20 square converted by toPixels, with raw 5-pixel side margins.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(Math.round(uiHelper.toPixels((float)20, context)), Math.round(uiHelper.toPixels((float)20, context)));
                lp.setMargins(5,0,5,0);
                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(uiHelper.getDrawableId(section.get("icon").toString(), context));
                // getDrawable is null when the icon name resolves to nothing, so the white tint is
                // applied only to a loaded image.
                if(imageView.getDrawable() != null) {
                    imageView.getDrawable().setColorFilter(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                }
                textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, Math.round(uiHelper.toPixels((float) 20, context))));
                textView.setText(uiHelper.localize(section.get("titleEs").toString(), section.get("titleEn").toString(), section.get("titlePt").toString(), section.get("titleFr").toString(), section.get("titleDe").toString(), section.get("titleRu").toString(), context));
                textView.setTextColor(Color.argb(255, 255, 255, 255));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                uiHelper.applyFont(textView, "demi", context);
                row.addView(imageView);
                row.addView(textView);
                packagesViewHolder.sectionsTable.addView(row);
            }
        }

        // White solid button, with text coloured from the package's buttonColor red, green and
        // blue integers. Any missing key throws.
        uiHelper.styleSolidButton(packagesViewHolder.purchaseButton, 255, 255, 255);
        buttonColor = (Map)packages.get(position).get("buttonColor");
        packagesViewHolder.purchaseButton.setTextColor(Color.argb(255, Integer.parseInt(buttonColor.get("red").toString()), Integer.parseInt(buttonColor.get("green").toString()), Integer.parseInt(buttonColor.get("blue").toString())));
        if(Float.parseFloat(packages.get(position).get("price").toString()) > 0) {
            packagesViewHolder.purchaseButton.setText(uiHelper.localize("COMPRAR","PURCHASE","COMPRAR","ACHETER","KAUFEN","КУПИТЬ", context));
        } else {
            packagesViewHolder.purchaseButton.setText(uiHelper.localize("CREAR","CREATE","CRIAR","CRÉER","ERSTELLEN","СОЗДАТЬ", context));
        }

        // Hidden first so a recycled card never keeps a previous package's savings. The label is
        // shown only when the sections cost at least 10% more than a paid package. Example:
        // package 10, sections 25 gives 1 - 10/25 = 0.6, then 6 after scaling and rounding, then
        // "save up to 60%". The figure is always rounded to a multiple of ten, and German adds a
        // trailing verb.
        packagesViewHolder.economyTitle.setVisibility(View.GONE);
        if(sectionsPrice >= packagePrice*1.1 && packagePrice > 0) {
            packagesViewHolder.economyTitle.setText(uiHelper.localize("ahorras hasta ","save up to ","economize até ", "économisez jusqu'à ", "bis zu ", "экономия до ",context) + (Math.round( (1-((float)packagePrice/(float)sectionsPrice)) * 10)*10) + "%" + uiHelper.localize("", "", "", "", " sparen", "", context));
            packagesViewHolder.economyTitle.setVisibility(View.VISIBLE);
        }
        // The free-or-paid price label follows the activity's getPurchasePrice. The button text
        // above follows the map's stored price.
        if(((PurchasePackages)context).getPurchasePrice(position) > 0) {
            String formatted = formatPrice(packages.get(position));
            packagesViewHolder.priceTitle.setText(formatted);
        } else {
            packagesViewHolder.priceTitle.setText(uiHelper.localize("GRATIS", "FREE", "GRÁTIS", "GRATUIT", "KOSTENLOS", "БЕСПЛАТНО", context));
        }

        // The image name is resolved at run time. getIdentifier returns 0 for an unknown name, and
        // getDrawable then throws Resources.NotFoundException.
        int resId = context.getResources().getIdentifier(packages.get(position).get("image").toString(), "drawable", context.getPackageName());
        Drawable res = context.getResources().getDrawable(resId);
        packagesViewHolder.background.setImageDrawable(res);

        uiHelper.applyFont(packagesViewHolder.title, "bold", context);
        uiHelper.applyFont(packagesViewHolder.type, "regular", context);
        uiHelper.applyFont(packagesViewHolder.bestChoiceTextView, "demi", context);
        uiHelper.applyFont(packagesViewHolder.economyTitle, "demi", context);
        uiHelper.applyFont(packagesViewHolder.priceTitle, "bold", context);
        uiHelper.applyFont(packagesViewHolder.purchaseButton, "bold", context);
    }

    // inflates the cell layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = layoutInflater.inflate(R.layout.purchasepackages_item, parent, false);
        return new PackageViewHolder(view);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return packages.size();
    }

    /**
     * Both lists are kept by reference, and notifyDataSetChanged rebinds every visible card.
     */
    public void setData(List<Map<String, Object>> packages, List<Map<String, Object>> sections) {
        this.packages = packages;
        this.sections = sections;
        notifyDataSetChanged();
    }


}
