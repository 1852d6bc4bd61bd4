/*
 * Lists font names as rows, each previewing the selected text item's content in that font, and
 * marks with a check icon the font that item already uses. The context must be a SnapchatEditor.
 * Binding reads its textItems and selectedTextIndex, and tapping a row passes that row's index to
 * its selectFont. updateFonts swaps the list and rebinds every row.
 */
package com.mivedor.wedding.Snapchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;

public class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must hold a non-null list before the RecyclerView first asks for the count, because
     * getItemCount calls size() on it directly.
     */
    private List<String> fonts = null;
    Context context;
    WeddingViewHelper textHelper = new WeddingViewHelper();

    public FontListAdapter(Context context, List<String> fonts) {
        this.context = context;
        this.fonts = fonts;
        LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference rather than a copy, then rebinds all rows so every check
     * icon is recomputed.
     */
    public void updateFonts(List<String> fonts) {
        this.fonts = fonts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.fonts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontViewHolder h = (FontViewHolder) holder;

        // A non-empty "text" wins, and the marker "[empty]" shows a localized placeholder instead.
        // A null or empty "text" falls back to the six per-language fields picked by localize, so
        // every one of textEs to textRu must be non-null on that path.
        if (((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("text") != null && ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("text").toString().length() > 0) {
            if (((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("text").toString().equals("[empty]")) {
                h.textView.setText(textHelper.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", context));
            } else {
                h.textView.setText(((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("text").toString());
            }
        } else {
            h.textView.setText(textHelper.localize(
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textEs").toString(),
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textEn").toString(),
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textPt").toString(),
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textFr").toString(),
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textDe").toString(),
                    ((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("textRu").toString(),
                    context
            ));
        }

        // Each row gets its own font from the list, so the same label renders once per font.
        textHelper.applyFont(h.textView, fonts.get(position), context);
        // Rows are recycled, so the icon is hidden first; otherwise a view that checked an earlier
        // font would keep the check.
        h.checkIcon.setVisibility(View.INVISIBLE);

        // The comparison ignores case, so a stored "Bold" still checks the row for "bold"; the
        // item's "font" value must be non-null.
        if (((SnapchatEditor)context).textItems.get(((SnapchatEditor)context).selectedTextIndex).get("font").toString().toLowerCase().equals(fonts.get(position).toLowerCase())) {
            h.checkIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.snapchat_editor_item_font, viewGroup, false);
        FontViewHolder vh = new FontViewHolder(v);
        return vh;
    }

    @Override
    public int getItemViewType(int pos) {
        return 1;
    }

    public class FontViewHolder extends RecyclerView.ViewHolder {
        TextView textView = null;
        ImageView checkIcon = null;

        public FontViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.exampleTextView);
            checkIcon = itemView.findViewById(R.id.choiceIcon);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The position can be NO_POSITION while a data change, such as updateFonts, is
                    // waiting for relayout.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((SnapchatEditor)getOuter().context).selectFont(getAdapterPosition());
                }
            });
        }

        private FontListAdapter getOuter() {
            return FontListAdapter.this;
        }
    }
}
