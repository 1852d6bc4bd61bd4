/*
 * Shows the colour entries of a SnapchatEditor as rows, each with a localized title, a rounded
 * swatch filled with the entry's colour and an eye icon for its visibility. Rows are bound from
 * the maps held in items, and setItems swaps that list and redraws every row. Taps are not handled
 * here. They are forwarded to the hosting SnapchatEditor with the row's adapter position and the
 * "colors" section name, so the context passed in must be that activity or the casts fail.
 */
package com.mivedor.wedding.Snapchat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map must hold titleEs, titleEn, titlePt, titleFr, titleDe and titleRu, a "color"
     * HashMap with red, green and blue entries, and optionally "invisible". A missing title or
     * colour component makes toString throw during binding.
     */
    private List<Map<String,Object>> items = null;
    Context context;
    WeddingViewHelper helper = new WeddingViewHelper();

    public ColorAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }
    /**
     * Replaces the whole list, and notifyDataSetChanged rebinds every visible row.
     */
    public void setItems(List<Map<String, Object>> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        ColorViewHolder holder = (ColorViewHolder) holder0;
        holder.titleView.setText(helper.localize(items.get(position).get("titleEs").toString(), items.get(position).get("titleEn").toString(), items.get(position).get("titlePt").toString(), items.get(position).get("titleFr").toString(), items.get(position).get("titleDe").toString(), items.get(position).get("titleRu").toString(), context));
        // The stored colour must be a HashMap for this cast to succeed, and the editor's
        // colorFromMap turns it into the fill colour.
        HashMap<String,Object> colorMap = (HashMap<String, Object>)items.get(position).get("color");
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(((SnapchatEditor)context).colorFromMap(colorMap));
        // A corner radius of 15 dp, converted to pixels with the system display density.
        shape.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
        // Each component is multiplied by 255 before summing, so fractional components reach 765
        // for white. For example, 0.9 on all three gives 688.5 and no border, while 0.95 on all
        // three gives about 726.75 and gets one.
        Float allRGB = Float.parseFloat(colorMap.get("red").toString()) * 255 + Float.parseFloat(colorMap.get("green").toString()) * 255 + Float.parseFloat(colorMap.get("blue").toString()) * 255;
        // Very light colours get a thin border so they stay visible
        if (allRGB > 690){
            shape.setStroke((int)(1 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 235, 235, 235));
        }
        holder.colorButton.setBackgroundDrawable(shape);
        // Only a stored value whose text parses as true, in any letter case, shows the grey hidden
        // icon. A missing key or any other value shows the black visible icon.
        if (items.get(position).get("invisible") != null && Boolean.parseBoolean(items.get(position).get("invisible").toString())){
            holder.showButton.setImageResource(R.drawable.invisible);
            holder.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
        } else {
            holder.showButton.setImageResource(R.drawable.visible);
            holder.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
        }
        helper.applyFont(holder.titleView, "regular", context);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_editor_item_color, parent, false);
        return new ColorViewHolder(view);
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageButton colorButton;
        ImageButton showButton;

        public ColorViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            colorButton = view.findViewById(R.id.colorButton);
            showButton = view.findViewById(R.id.showButton);
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A holder whose item was removed, or whose data is mid-refresh, reports
                    // NO_POSITION, and passing that on would address no valid entry.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((SnapchatEditor)context).editColor(getAdapterPosition(), "colors");
                }
            });
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((SnapchatEditor)context).toggleVisibility(getAdapterPosition(), "colors");
                }
            });
        }
    }
}
