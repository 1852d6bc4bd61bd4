/*
 * Shows a list of color entries, each row with a localized title, a rounded swatch in that color
 * and an eye-shaped visibility toggle. Rows come from a list of maps given at construction or
 * through setItems, which rebinds every row. The hosting context must be an InvitationEditor:
 * binding asks it to turn each color map into a color int, and taps on the swatch or the toggle
 * pass the row position to it with the section name "colors".
 */
package com.mivedor.wedding.Invitations;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map must hold the six title keys and a "color" map, and may hold "invisible".
     */
    private List<Map<String, Object>> items = null;
    com.mivedor.wedding.WeddingViewHelper utils = new com.mivedor.wedding.WeddingViewHelper();

    /**
     * Cast to InvitationEditor when binding and on taps, so any other context type throws
     * ClassCastException.
     */
    Context context;

    public ColorAdapter(Context ctx, List<Map<String, Object>> items) {
        context = ctx;
        this.items = items;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole list and rebinds every visible row, with no per-item diffing.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invitation_editor_item_color, parent, false);
        ColorViewHolder holder = new ColorViewHolder(view);

        return holder;

    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(
        final RecyclerView.ViewHolder holder,
        int position
    ) {

        ColorViewHolder colorViewHolder = (ColorViewHolder) holder;

        // All six title keys must be present, or toString throws NullPointerException; the
        // variants go to utils.localize in Es, En, Pt, Fr, De, Ru order.
        colorViewHolder.title.setText(utils.localize(
            items.get(position).get("titleEs").toString(),
            items.get(position).get("titleEn").toString(),
            items.get(position).get("titlePt").toString(),
            items.get(position).get("titleFr").toString(),
            items.get(position).get("titleDe").toString(),
            items.get(position).get("titleRu").toString(),
            context
        ));

        // The "color" value must be a HashMap holding red, green and blue entries.
        HashMap<String, Object> itemColor = (HashMap<String, Object>) items.get(position).get("color");
        GradientDrawable colorDrawable = new GradientDrawable();
        colorDrawable.setColor(((InvitationEditor) context).colorFromMap(itemColor));
        // 15 dp converted to pixels with the system density, e.g. density 2.0 gives a 30 px
        // radius.
        colorDrawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);

        // Channels are stored as fractions and scaled by 255 here, so the sum runs from 0 for
        // black to 765 for white.
        float brightness =
            Float.parseFloat(itemColor.get("red").toString()) * 255 +
            Float.parseFloat(itemColor.get("green").toString()) * 255 +
            Float.parseFloat(itemColor.get("blue").toString()) * 255;

        // The threshold is 690: 0.95 per channel gives 726.75 and a 1 dp light grey outline, so
        // near-white swatches keep a visible edge, while 0.9 per channel gives 688.5 and no
        // outline.
        if (brightness > 255 + 255 + 180) {
            colorDrawable.setStroke(
                (int) (1 * Resources.getSystem().getDisplayMetrics().density),
                Color.argb(
                    255,
                    235,
                    235,
                    235
                )
            );
        }

        colorViewHolder.colorButton.setBackgroundDrawable(colorDrawable);

        // A missing "invisible" counts as visible, and parseBoolean is true only for "true" in any
        // letter case.
        if (
            items.get(position).get("invisible") != null &&
            Boolean.parseBoolean(items.get(position).get("invisible").toString())
        ) {
            colorViewHolder.showButton.setImageResource(R.drawable.invisible);
            colorViewHolder.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
        } else {
            colorViewHolder.showButton.setImageResource(R.drawable.visible);
            colorViewHolder.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
        }
        utils.applyFont(colorViewHolder.title, "regular", context);

    }

    /**
     * Listeners are attached once per holder and read the position at tap time, so a recycled
     * holder acts on its current row.
     */
    public class ColorViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageButton colorButton, showButton;

        public ColorViewHolder(View itemView) {

            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            colorButton = (ImageButton) itemView.findViewById(R.id.colorButton);
            showButton = (ImageButton) itemView.findViewById(R.id.showButton);

            colorButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row was removed or not yet laid out; passing it on
                    // would hand -1 to the editor.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((InvitationEditor) getColorAdapter().context).openEditPanel(getAdapterPosition(), "colors");
                }
            });

            showButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((InvitationEditor) getColorAdapter().context).toggleItemVisibility(getAdapterPosition(), "colors");
                }

            });

        }

        final ColorAdapter getColorAdapter() {
            return ColorAdapter.this;
        }

    }

}
