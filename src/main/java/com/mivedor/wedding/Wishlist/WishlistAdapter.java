/*
 * Binds gift maps to cards and opens the gift's detail screen on a tap. items and ids must stay
 * the same length and order, because the click handler takes the document id from ids at the
 * card's position. The reservation value is parsed from its string form both when binding and on a
 * click, so it must hold a whole number.
 */
package com.mivedor.wedding.Wishlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

/**
 * Horizontal gift cards of WishlistCollection: photo, title and reservation state. items and ids
 * are parallel lists; a tap opens the gift in Wishlist with the extras it reads.
 */
public class WishlistAdapter extends RecyclerView.Adapter<WishlistAdapter.GiftViewHolder> {

    /**
     * items and ids are read index for index.
     */
    private List<Map<String, Object>> items;
    private List<String> ids;
    WeddingViewHelper helper = new WeddingViewHelper();
    Context context;

    public WishlistAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
    }

    /**
     * Replaces both lists together and redraws every card.
     */
    public void update(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyDataSetChanged();
    }

    class GiftViewHolder extends RecyclerView.ViewHolder {
        ImageView photoView;
        TextView titleView;
        TextView reservationView;

        GiftViewHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photo);
            titleView = itemView.findViewById(R.id.title);
            reservationView = itemView.findViewById(R.id.reservationTitle);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position at tap time, so a recycled card opens the gift it shows now; a tap
                    // during a list change, NO_POSITION, is ignored.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Map<String, Object> gift = items.get(position);
                    Intent intent = new Intent(context, Wishlist.class);
                    // ids must match items index for index, or the wrong document opens.
                    intent.putExtra("idString", ids.get(position));
                    // String.valueOf turns a missing field into the text "null".
                    intent.putExtra("photo", String.valueOf(gift.get("photo")));
                    intent.putExtra("title", String.valueOf(gift.get("title")));
                    intent.putExtra("description", String.valueOf(gift.get("description")));
                    intent.putExtra("link", String.valueOf(gift.get("link")));
                    // Passed as an int; a value that is not a whole number makes parseInt throw.
                    intent.putExtra("reservation", Integer.parseInt(String.valueOf(gift.get("reservation"))));
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GiftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wishlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        Map<String, Object> gift = items.get(position);
        holder.titleView.setText(String.valueOf(gift.get("title")));
        helper.applyFont(holder.titleView, "demi", context);
        helper.applyFont(holder.reservationView, "regular", context);
        helper.applyTextColor(holder.titleView, context);
        helper.loadImageIntoView(String.valueOf(gift.get("photo")), "emptygiftphoto", holder.photoView, null, true, context);
        // 0 reservable, 1 reserved, 2 reservation switched off
        int reservation = Integer.parseInt(String.valueOf(gift.get("reservation")));
        // Only reserved gifts get a label; 0 and 2 leave it blank.
        if (reservation == 1) {
            holder.reservationView.setText(helper.localize("RESERVADO", "RESERVED", "RESERVADO", "RÉSERVÉ", "RESERVIERT", "ЗАРЕЗЕРВИРОВАН", context));
        } else {
            holder.reservationView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
