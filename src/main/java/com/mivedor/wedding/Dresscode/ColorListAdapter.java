/*
 * Binds three parallel colour-channel lists to swatch rows and passes taps on to DresscodeEdit.
 * The caller hands the lists over again through setColors, notifyColorAdded or notifyColorRemoved.
 * Each of these stores the references and sends the matching change notice to RecyclerView.
 */
package com.mivedor.wedding.Dresscode;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;

import java.util.List;

/**
 * Colour swatches of a dress code, from three parallel lists of 0..255 values (2 in all three
 * means the slot is not picked yet). A tap on a swatch opens DresscodeEdit's picker for it, the
 * cross removes it.
 */
public class ColorListAdapter extends RecyclerView.Adapter<ColorListAdapter.ColorViewHolder> {

    /**
     * Only references are kept; the three lists must have equal length, because getItemCount uses
     * reds alone and onBindViewHolder reads the same index from all three.
     */
    private List<Integer> reds, greens, blues;
    Context context;

    public ColorListAdapter(Context context, List<Integer> reds, List<Integer> greens, List<Integer> blues) {
        this.context = context;
        setLists(reds, greens, blues);
    }

    private void setLists(List<Integer> reds, List<Integer> greens, List<Integer> blues) {
        this.reds = reds;
        this.greens = greens;
        this.blues = blues;
    }

    public void setColors(List<Integer> reds, List<Integer> greens, List<Integer> blues) {
        setLists(reds, greens, blues);
        notifyDataSetChanged();
    }

    /**
     * Assumes the new colour was appended at the end: with three colours after the add, row 2 is
     * reported as inserted.
     */
    public void notifyColorAdded(List<Integer> reds, List<Integer> greens, List<Integer> blues) {
        setLists(reds, greens, blues);
        notifyItemInserted(reds.size() - 1);
    }

    /**
     * removedIndex must be the position the colour had before removal, so that RecyclerView takes
     * the right row out.
     */
    public void notifyColorRemoved(List<Integer> reds, List<Integer> greens, List<Integer> blues, int removedIndex) {
        setLists(reds, greens, blues);
        notifyItemRemoved(removedIndex);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        View colorView;
        ImageButton removeButton;

        ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.colorView);
            removeButton = itemView.findViewById(R.id.removeButton);
            colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while a removal or data change is not yet
                    // laid out, and such taps are ignored. The context must be a DresscodeEdit or
                    // the cast throws, and the position is stored in its selectedIndex before
                    // showColorPicker is called.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((DresscodeEdit) context).selectedIndex = getAdapterPosition();
                        ((DresscodeEdit) context).showColorPicker();
                    }
                }
            });
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard and cast; the position is stored in selectedIndex before
                    // removeSelectedColor is called.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((DresscodeEdit) context).selectedIndex = getAdapterPosition();
                        ((DresscodeEdit) context).removeSelectedColor();
                    }
                }
            });
        }
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        int red = reds.get(position), green = greens.get(position), blue = blues.get(position);
        // A slot not picked yet shows as light grey until the picker sets it.
        if (red == 2 && green == 2 && blue == 2) {
            holder.colorView.setBackgroundColor(Color.argb(255, 230, 230, 230));
        } else {
            // Other values are drawn fully opaque, e.g. 255, 0, 0 gives solid red.
            holder.colorView.setBackgroundColor(Color.argb(255, red, green, blue));
        }
    }

    @Override
    public int getItemCount() {
        return reds.size();
    }
}
