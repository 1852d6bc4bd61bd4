/*
 * Shows purchasable sections as cards with an icon, title, expandable description, price and two
 * buttons. Purchase state is read from the context, always cast to PurchaseSection. Its
 * purchasedIds hides the buy controls for owned sections, and discountedIds plus stored preference
 * discounts override prices. Its remoteConfig gives live prices, and its prices map localizes
 * them. Taps are routed back to that activity: the view button goes to openSection, and the buy
 * button goes to showPurchaseOptions for priced sections or grantSection for free ones. setData
 * replaces the list and rebinds it.
 */
package com.mivedor.wedding.Purchase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.transition.TransitionManager;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PurchaseSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map needs purchaseId, icon, six localized titles and descriptions, and optionally
     * price.
     */
    private List<Map<String, Object>> items = null;
    WeddingViewHelper uiHelper = new WeddingViewHelper();

    // data is passed into the constructor
    Context context;
    public PurchaseSectionAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Applies the same remote-price rounding as the package adapter, then a stored discount, then
     * localization, in that order. A discount therefore wins over the remote price, and the final
     * string is the key into the prices map.
     */
    public String formatPrice(Map<String, Object> item) {
        String res = item.get("price").toString();
        if (hasPrice(item.get("purchaseId").toString())) {
            if (getPrice(item.get("purchaseId").toString())>=1) {
                res = String.format(Locale.ENGLISH, "%.0f", getPrice(item.get("purchaseId").toString()));
            } else {
                res = String.format(Locale.ENGLISH, "%.2f", getPrice(item.get("purchaseId").toString()));
            }
        }
        if(((PurchaseSection)context).discountedIds.contains(item.get("purchaseId").toString())) {
            // Discounts are stored per section and event under "sectionDiscounts-" + purchaseId +
            // eventNumber, defaulting to 100. A stored value of exactly 100 means no discount. Any
            // other value replaces the price: 7 gives "7" and 0.5 gives "0.50".
            if (((PurchaseSection)context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection)context).eventNumber, 100) != 100) {
                if (((PurchaseSection) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100) >= 1) {
                    res = String.format(Locale.ENGLISH, "%.0f", ((PurchaseSection) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100));
                } else {
                    res = String.format(Locale.ENGLISH, "%.2f", ((PurchaseSection) context).prefs.getFloat("sectionDiscounts-" + item.get("purchaseId").toString() + ((PurchaseSection) context).eventNumber, 100));
                }
            }
        }
        // Localization only applies when priceLocale is set and prices holds the exact formatted
        // string. Otherwise "$" is appended.
        if(((PurchaseSection)context).priceLocale != null && ((PurchaseSection)context).priceLocale.length() > 0) {
            if (((PurchaseSection)context).prices != null && ((PurchaseSection)context).prices.size() > 0 && ((PurchaseSection)context).prices.get(res) != null) {
                res = ((PurchaseSection)context).prices.get(res) + ((PurchaseSection)context).prices.get("currency").toString();
            } else {
                res += "$";
            }
        } else {
            res += "$";
        }
        return res;
    }

    /**
     * A remote value of zero or below means the stored or discounted price is shown instead.
     */
    public boolean hasPrice(String purchaseId) {
        boolean res = true;
        if(((PurchaseSection)context).remoteConfig.getDouble(purchaseId) <= 0) {
            res = false;
        }
        return res;
    }

    /**
     * Narrowed to float before formatPrice rounds it.
     */
    public float getPrice(String purchaseId) {
        return (float) ((PurchaseSection)context).remoteConfig.getDouble(purchaseId);
    }

    // stores and recycles views as they are scrolled off screen
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout view;
        ImageButton icon;
        TextView title;
        TextView type;
        TextView priceTitle;
        TextView price;
        Button notifyButton;
        Button purchaseButton;
        ProgressBar purchasePB;
        ProgressBar loadingPB;
        TextView description;
        Button moreButton;

        public SectionViewHolder(View itemView) {
            super(itemView);

            view = itemView.findViewById(R.id.view);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            type = itemView.findViewById(R.id.type);
            priceTitle = itemView.findViewById(R.id.priceTitle);
            price = itemView.findViewById(R.id.price);
            notifyButton = itemView.findViewById(R.id.notifyButton);
            // Opens the section at the holder's current position. The position guard skips taps
            // while the item is removed or awaiting layout.
            notifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((PurchaseSection)getAdapter().context).openSection(getAdapterPosition());
                }
            });
            purchaseButton = itemView.findViewById(R.id.purchaseButton);
            purchasePB = itemView.findViewById(R.id.purchasePB);
            // Shows the loading state in the same green used by bind, then branches on the stored
            // price. A null or non-positive price grants the section for free and logs an
            // analytics event. A positive price resets connectAttempts to 0 before showing
            // purchase options, so each purchase starts a fresh count.
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PurchaseSectionAdapter temp = getAdapter();
                    temp.uiHelper.showLoadingButton(purchaseButton, purchasePB, 76, 218, 100);
                    if(items.get(getAdapterPosition()).get("price") != null && Float.parseFloat(items.get(getAdapterPosition()).get("price").toString()) > 0) {
                        ((PurchaseSection)temp.context).connectAttempts = 0;
                        ((PurchaseSection)temp.context).showPurchaseOptions(items.get(getAdapterPosition()));
                    } else {
                        ((PurchaseSection)temp.context).grantSection(items.get(getAdapterPosition()), true);
                        ((PurchaseSection)context).analytics.logEvent("purchaseSectionAddForFree");
                    }
                }
            });
            loadingPB = itemView.findViewById(R.id.loadingPB);
            description = itemView.findViewById(R.id.description);
            moreButton = itemView.findViewById(R.id.moreButton);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A maxLines value of 1 marks the collapsed state. Expanding allows up to 200
                    // lines and lifts single-line mode, and the button label flips between the two
                    // localized words.
                    if(description.getMaxLines() == 1) {
                        description.setMaxLines(200);
                        description.setSingleLine(false);
                        moreButton.setText(getAdapter().uiHelper.localize("Cerrar","Hide","Ocultar","Cacher","Bergen","Скрыть", getAdapter().context));
                    } else {
                        description.setMaxLines(1);
                        moreButton.setText(getAdapter().uiHelper.localize("Más","More","Mais","Voir plus","Mehr","Читать", getAdapter().context));
                    }
                    TransitionManager.beginDelayedTransition(view);
                }
            });
        }

        /**
         * Lets the listeners reach the enclosing adapter's context and uiHelper.
         */
        final PurchaseSectionAdapter getAdapter() {
            return PurchaseSectionAdapter.this;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Recycled holders keep earlier state, so every control is reset first. Spinners are
        // hidden, the view button is hidden and disabled, and the purchase button is enabled with
        // a green outline.
        SectionViewHolder sectionViewHolder = (SectionViewHolder)holder;
        // Icon tinted black, but only if the named drawable loaded.
        sectionViewHolder.icon.setImageResource(uiHelper.getDrawableId(items.get(position).get("icon").toString(), context));
        if(sectionViewHolder.icon.getDrawable() != null) {
            sectionViewHolder.icon.getDrawable().setColorFilter(Color.argb(255, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        sectionViewHolder.title.setText(uiHelper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), items.get(position).get("titleFr").toString(), items.get(position).get("titleDe").toString(), items.get(position).get("titleRu").toString(), context));
        sectionViewHolder.type.setText(uiHelper.localize("Sección", "Section", "Seção", "Section", "Abschnitt", "Раздел", context));
        sectionViewHolder.loadingPB.getIndeterminateDrawable().setColorFilter(Color.argb(255,170,170,170), PorterDuff.Mode.MULTIPLY);
        sectionViewHolder.loadingPB.setVisibility(View.GONE);
        sectionViewHolder.purchasePB.setVisibility(View.GONE);
        sectionViewHolder.notifyButton.setVisibility(View.INVISIBLE);
        sectionViewHolder.notifyButton.setEnabled(false);
        sectionViewHolder.purchaseButton.setEnabled(true);
        sectionViewHolder.purchaseButton.setTextColor(Color.argb(255, 76, 218, 100));
        uiHelper.styleOutlineButton(sectionViewHolder.purchaseButton, 76, 218, 100);

        // Button and price state is set only when purchasedIds is non-empty. Otherwise those views
        // keep their layout or earlier state.
        if(((PurchaseSection)context).purchasedIds.size() > 0) {
            sectionViewHolder.loadingPB.setVisibility(View.GONE);
            // A paid section with a stored discount other than 100 gets a solid green button with
            // white text, marking it as discounted.
            if((((PurchaseSection)context).getSectionPrice(position) > 0) && (((PurchaseSection)context).discountedIds.size() > 0)) {
                if (((PurchaseSection)context).prefs.getFloat("sectionDiscounts-" + items.get(position).get("purchaseId").toString() + ((PurchaseSection)context).eventNumber, 100) != 100) {
                    sectionViewHolder.purchaseButton.setTextColor(Color.argb(255, 255, 255, 255));
                    uiHelper.styleSolidButton(sectionViewHolder.purchaseButton, 76, 218, 100);
                }
            }
            // Owned sections lose the button, spinner and price. INVISIBLE on the price views
            // keeps card heights equal.
            if(((PurchaseSection)context).purchasedIds.contains(items.get(position).get("purchaseId").toString())) {
                sectionViewHolder.purchaseButton.setVisibility(View.GONE);
                sectionViewHolder.purchasePB.setVisibility(View.GONE);
                sectionViewHolder.price.setVisibility(View.INVISIBLE);
                sectionViewHolder.priceTitle.setVisibility(View.INVISIBLE);
            } else {
                sectionViewHolder.purchaseButton.setVisibility(View.VISIBLE);
                // A null or zero price shows an ADD button and FREE, with the "Price:" label
                // hidden.
                if(items.get(position).get("price") != null && Float.parseFloat(items.get(position).get("price").toString()) > 0) {
                    sectionViewHolder.purchaseButton.setText(uiHelper.localize("COMPRAR","PURCHASE","COMPRAR","ACHETER","KAUFEN","КУПИТЬ", context));
                    sectionViewHolder.price.setText(formatPrice(items.get(position)));
                    sectionViewHolder.priceTitle.setVisibility(View.VISIBLE);
                } else {
                    sectionViewHolder.purchaseButton.setText(uiHelper.localize("AÑADIR","ADD","ADICIONAR","AJOUTER","EINFÜGEN","ДОБАВИТЬ", context));
                    sectionViewHolder.price.setText(uiHelper.localize("GRATIS", "FREE", "GRÁTIS", "GRATUIT", "KOSTENLOS", "БЕСПЛАТНО", context));
                    sectionViewHolder.priceTitle.setVisibility(View.INVISIBLE);
                }
                sectionViewHolder.priceTitle.setText(uiHelper.localize("Precio:", "Price:", "Preço:", "Prix:", "Preis:", "Цена:", context));
                sectionViewHolder.price.setVisibility(View.VISIBLE);
            }
        }
        // The view button ends visible and enabled for every item, whatever its purchase state.
        sectionViewHolder.notifyButton.setText(uiHelper.localize("Ver la sección", "View section", "Ver a seção", "Voir la section", "Abschnitt anzeigen", "Посмотреть раздел", context));
        sectionViewHolder.notifyButton.setEnabled(true);
        sectionViewHolder.notifyButton.setVisibility(View.VISIBLE);
        sectionViewHolder.description.setText(uiHelper.localize(items.get(position).get("descriptionEs").toString(), items.get(position).get("descriptionEn").toString(), items.get(position).get("descriptionPt").toString(), items.get(position).get("descriptionFr").toString(), items.get(position).get("descriptionDe").toString(), items.get(position).get("descriptionRu").toString(), context));
        sectionViewHolder.moreButton.setText(uiHelper.localize("Más", "More", "Mais", "Voir plus", "Mehr", "Читать", context));
        // Each bind starts collapsed, matching the "More" label, so the toggle's first tap always
        // expands.
        sectionViewHolder.description.setMaxLines(1);

        uiHelper.applyFont(sectionViewHolder.title, "demi", context);
        uiHelper.applyFont(sectionViewHolder.type, "regular", context);
        uiHelper.applyFont(sectionViewHolder.price, "bold", context);
        uiHelper.applyFont(sectionViewHolder.priceTitle, "regular", context);
        uiHelper.applyFont(sectionViewHolder.notifyButton, "bold", context);
        uiHelper.applyFont(sectionViewHolder.purchaseButton, "bold", context);
        uiHelper.applyFont(sectionViewHolder.description, "regular", context);
        uiHelper.applyFont(sectionViewHolder.moreButton, "demi", context);
    }

    // inflates the cell layout from xml when needed
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view.
        View view = layoutInflater.inflate(R.layout.purchasesection_item, parent, false);
        return new SectionViewHolder(view);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list by reference and rebinds every card.
     */
    public void setData(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }


}
