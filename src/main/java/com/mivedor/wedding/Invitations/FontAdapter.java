/*
 * Lists the available fonts, each row previewing the editor's selected text item in that font and
 * marking the font that item already uses. Every bind reads the hosting InvitationEditor's
 * textItems at selectedFontTextIndex, so that index must point at an existing item while the list
 * is shown. Tapping a row passes its position to the editor's applyFont, and setFonts replaces the
 * names and rebinds all rows.
 */
package com.mivedor.wedding.Invitations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;

import java.util.List;

public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each name is passed to utils.applyFont and compared, ignoring case, with the selected item's
     * "font" value.
     */
    private List<String> fonts = null;
    com.mivedor.wedding.WeddingViewHelper utils = new com.mivedor.wedding.WeddingViewHelper();

    Context context;

    public FontAdapter(Context ctx, List<String> fonts) {
        context = ctx;
        this.fonts = fonts;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    public void setFonts(List<String> fonts) {
        this.fonts = fonts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invitation_editor_item_font, parent, false);
        FontViewHolder holder = new FontViewHolder(view);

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

        FontViewHolder fontViewHolder = (FontViewHolder) holder;

        // The preview text has three cases: a null or empty "text" falls back to the item's
        // localized default, which needs all six textEs to textRu keys; the literal "[empty]"
        // shows a localized placeholder word; anything else is shown as typed.
        if (
            ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("text") == null ||
            ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("text").toString().length() < 1
        ) {

            // Stored defaults may contain literal backslash-n sequences, which the first replace
            // turns into real line breaks.
            fontViewHolder.exampleText.setText(utils.localize(
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textEs").toString(),
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textEn").toString(),
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textPt").toString(),
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textFr").toString(),
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textDe").toString(),
                ((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("textRu").toString(),
                context
            ).replace("\\n", "\n").replace("\n", "\n"));

        } else if (((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("text").toString().equals("[empty]")) {
            fontViewHolder.exampleText.setText(utils.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", context));
        } else {
            fontViewHolder.exampleText.setText(((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("text").toString());
        }

        utils.applyFont(fontViewHolder.exampleText, fonts.get(position), context);
        // Reset on every bind so a recycled holder never keeps the checkmark from an earlier font.
        fontViewHolder.choiceIcon.setVisibility(View.INVISIBLE);

        // Example: a selected item whose "font" is "Regular" marks the row for "regular"; the
        // "font" key must be present, or toString throws.
        if (((InvitationEditor) context).textItems.get(((InvitationEditor) context).selectedFontTextIndex).get("font").toString().toLowerCase().equals(fonts.get(position).toLowerCase())) {
            fontViewHolder.choiceIcon.setVisibility(View.VISIBLE);
        }

    }

    public class FontViewHolder extends RecyclerView.ViewHolder {

        TextView exampleText;
        ImageView choiceIcon;

        public FontViewHolder(View itemView) {

            super(itemView);

            exampleText = (TextView) itemView.findViewById(R.id.exampleTextView);
            choiceIcon = (ImageView) itemView.findViewById(R.id.choiceIcon);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ignores taps on rows that were removed or not yet laid out, whose position
                    // is NO_POSITION.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((InvitationEditor) getFontAdapter().context).applyFont(getAdapterPosition());
                }

            });

        }

        /**
         * Lets the anonymous click listener reach the enclosing adapter's context.
         */
        final FontAdapter getFontAdapter() {
            return FontAdapter.this;
        }

    }

}
