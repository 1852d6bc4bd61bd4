/*
 * Feeds a RecyclerView in the invitation editor with one editing row per text item, plus an add
 * row, where each item is a map keyed by strings. getItemViewType picks type 1 for an item whose
 * text is exactly "[add]" and type 0 for the rest. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it from the map: the text, the color swatch, the visibility
 * icon, the size-limit tinting and the alignment highlight. The holders never edit the maps
 * themselves; each button click passes the row's adapter position to a method on the hosting
 * context, cast to InvitationEditor. The list reaches the adapter through the constructor,
 * setItems or refreshItems.
 */
package com.mivedor.wedding.Invitations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context given to the constructor must be an InvitationEditor, because every holder listener
 * and the color binding cast it to that class and would throw a ClassCastException otherwise.
 */
public class TextItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One map per row; the binding code reads the keys text, textEs to textRu, color, invisible,
     * fontSize and alignment. The list must be non-null before the RecyclerView asks for
     * getItemCount, since size() is called on it directly.
     */
    private List<Map<String, Object>> items = null;

    /**
     * Shared by the binding code and by both holder classes, which reach it through
     * TextItemAdapter.this to call back into the editor.
     */
    Context context;

    /**
     * A single helper instance serves every bind call for localizing labels, styling the add
     * button and applying fonts.
     */
    com.mivedor.wedding.WeddingViewHelper textFormatter = new com.mivedor.wedding.WeddingViewHelper();

    // standard initializer
    public TextItemAdapter(Context context, List<Map<String, Object>> list) {
        // The list is kept by reference rather than copied, so changes the caller makes to it show
        // up on the next bind.
        this.context = context;
        this.items = list;
        LayoutInflater inflater = LayoutInflater.from(context);
    }

    // replace the texts collection and notify the item at position 1
    public void refreshItems(List<Map<String, Object>> list) {
        // Swaps the list but signals only an insertion at position 1. Rows at other positions are
        // not rebound until something else refreshes them.
        this.items = list;
        this.notifyItemInserted(1);
    }

    // replace the texts collection and refresh the whole list
    public void setItems(List<Map<String, Object>> list) {
        // notifyDataSetChanged makes the RecyclerView rebind every visible row from the new list.
        this.items = list;
        this.notifyDataSetChanged();
    }

    // return total number of texts
    @Override
    public int getItemCount() {
        // Counts every map, including the "[add]" entry, so the add row takes up a position like
        // any text row.
        return items.size();
    }

    // define if it is add button or view
    @Override
    public int getItemViewType(int position) {
        // return the add text item type if the text says [add]
        if (items.get(position).get("text") != null && items.get(position).get("text").toString().equals("[add]")) {
            // Type 1 is the add row. onCreateViewHolder and onBindViewHolder test this same
            // "[add]" condition, so all three must change together, or a holder gets cast to the
            // wrong class.
            return 1;
        }
        return 0;
    }

    // bind created viewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // if add button
        if (items.get(position).get("text") != null && items.get(position).get("text").toString().equals("[add]")) {
            // The cast holds because this position was given type 1 by getItemViewType and so got
            // an AddTextViewHolder from onCreateViewHolder.
            AddTextViewHolder viewHolder = (AddTextViewHolder) holder;
            // localize button
            viewHolder.addTextButton.setText(textFormatter.localize("+TEXTO", "+TEXT", "+TEXTO",
                    "+TEXTE", "+TEXT", "+ТЕКСТ", context));
            // apply button styling
            textFormatter.styleOutlineButton(viewHolder.addTextButton, 0, 0, 0);
            // apply font
            textFormatter.applyFont(viewHolder.addTextButton, "bold", context);
        }
        // text style object
        else {
            // Any position whose text is not "[add]" was given type 0, so its holder is a
            // TextItemViewHolder. The six localize arguments below follow the same language order
            // as the textEs to textRu keys.
            TextItemViewHolder viewHolder = (TextItemViewHolder) holder;
            // localize labels
            viewHolder.alignmentTitle.setText(textFormatter.localize("Alineación", "Alignment", "Alinhamento",
                    "Alignement", "Textausrichtung", "Выравнивание", context));
            viewHolder.fontButton.setText(textFormatter.localize("Elegir la fuente", "Choose a font",
                    "Escolher fonte", "Choisir la police", "Schriftart auswählen", "Выбрать шрифт", context));
            viewHolder.positionTitle.setText(textFormatter.localize("Ubicación", "Position", "Posição",
                    "Position", "Position", "Расположение", context));
            viewHolder.sizeTitle.setText(textFormatter.localize("Tamaño", "Size", "Tamanho",
                    "Taille", "Größe", "Размер", context));
            // set field text
            viewHolder.textField.setHint(textFormatter.localize("Texto", "Text", "Texto", "Texte",
                    "Text", "Текст", context));
            // Text is chosen in three cases: "[empty]" shows an empty field, any other non-empty
            // text is shown as is, and a missing or empty text falls back to the localized
            // default.
            if (items.get(position).get("text") != null && items.get(position).get("text").toString().length() > 0) {
                if (items.get(position).get("text").toString().equals("[empty]")) {
                    viewHolder.textField.setText("");
                } else {
                    viewHolder.textField.setText(items.get(position).get("text").toString());
                }
            } else {
                // The fallback needs all six textXx keys present and non-null, since toString() is
                // called on each one. A literal backslash-n in the stored default becomes a real
                // line break, so "Line1\nLine2" shows on two lines.
                viewHolder.textField.setText(textFormatter.localize(
                        items.get(position).get("textEs").toString(),
                        items.get(position).get("textEn").toString(),
                        items.get(position).get("textPt").toString(),
                        items.get(position).get("textFr").toString(),
                        items.get(position).get("textDe").toString(),
                        items.get(position).get("textRu").toString(),
                        context).replace("\\n", "\n").replace("\n", "\n"));
            }
            // set color
            HashMap color = (HashMap) items.get(position).get("color");
            // A fresh drawable is built on every bind, so a recycled holder never keeps the swatch
            // of the item it showed before.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(((InvitationEditor) context).colorFromMap(color));
            // Both the 15 corner radius and the 1 stroke width are scaled by the system display
            // density, so they come out in pixels. At density 2 that gives a radius of 30 px and a
            // stroke of 2 px.
            drawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
            // The channels are read as fractions and multiplied by 255 in the next test. The map
            // must hold red, green and blue, or toString() throws.
            float red = Float.parseFloat(color.get("red").toString()),
                    green = Float.parseFloat(color.get("green").toString()),
                    blue = Float.parseFloat(color.get("blue").toString());
            // The sum ranges from 0 to 765. White gives 765 and gets the light grey border, while
            // 0.9 on every channel gives 688.5 and gets none. The border keeps a very light swatch
            // visible against the background.
            if ((red * 255) + (green * 255) + (blue * 255) > 690) {
                drawable.setStroke((int) (1 * Resources.getSystem().getDisplayMetrics().density),
                        Color.argb(255, 235, 235, 235));
            }
            // Sets the swatch as the view's background, so it replaces whatever background the
            // layout gave the button.
            viewHolder.colorButton.setBackgroundDrawable(drawable);
            // set show/hide state
            if (items.get(position).get("invisible") != null && Boolean.parseBoolean(items.get(position).get("invisible").toString())) {
                // A missing invisible key, or any value that Boolean.parseBoolean does not read as
                // true, is treated as visible.
                viewHolder.showButton.setImageResource(R.drawable.invisible);
                viewHolder.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
            } else {
                viewHolder.showButton.setImageResource(R.drawable.visible);
                viewHolder.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
            }
            // set buttons size limit state
            viewHolder.minusButton.setColorFilter(Color.argb(255, 0, 0, 0));
            viewHolder.plusButton.setColorFilter(Color.argb(255, 0, 0, 0));
            // Both size buttons were set back to black just above, because holders are recycled
            // and might still carry grey from an earlier item. A fontSize of 10 or less greys the
            // minus button, and 400 or more greys the plus button. Since these ranges don't
            // overlap, at most one button is greyed. fontSize must parse as an int.
            if (Integer.parseInt(items.get(position).get("fontSize").toString()) <= 10) {
                viewHolder.minusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            } if (Integer.parseInt(items.get(position).get("fontSize").toString()) >= 400) {
                viewHolder.plusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }
            // set align state
            viewHolder.alignLeftButton.setColorFilter(Color.argb(255, 199, 199, 199));
            viewHolder.alignCenterButton.setColorFilter(Color.argb(255, 199, 199, 199));
            viewHolder.alignRightButton.setColorFilter(Color.argb(255, 199, 199, 199));
            viewHolder.alignJustifyButton.setColorFilter(Color.argb(255, 199, 199, 199));
            // All four alignment buttons were greyed just above, and at most one is darkened here.
            // A missing alignment, or a value other than the four listed, leaves all four grey.
            if (items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("left")) {
                viewHolder.alignLeftButton.setColorFilter(Color.argb(255, 0, 0, 0));
            } else if (items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("center")) {
                viewHolder.alignCenterButton.setColorFilter(Color.argb(255, 0, 0, 0));
            } else if (items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("right")) {
                viewHolder.alignRightButton.setColorFilter(Color.argb(255, 0, 0, 0));
            } else if (items.get(position).get("alignment") != null && items.get(position).get("alignment").toString().equals("justify")) {
                viewHolder.alignJustifyButton.setColorFilter(Color.argb(255, 0, 0, 0));
            }
            // set font
            textFormatter.applyFont(viewHolder.textField, "demi", context);
            textFormatter.applyFont(viewHolder.alignmentTitle, "regular", context);
            textFormatter.applyFont(viewHolder.fontButton, "bold", context);
            textFormatter.applyFont(viewHolder.positionTitle, "regular", context);
            textFormatter.applyFont(viewHolder.sizeTitle, "regular", context);
        }
    }

    // create particular viewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the text-editing layout, so type 0 from getItemViewType lands
        // here.
        if (viewType != 1) {
            // attachToRoot is false because the RecyclerView attaches the row itself. The parent
            // is passed only so the layout params get resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_editor_item_text, parent, false);
            TextItemViewHolder viewHolder = new TextItemViewHolder(view);
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitation_editor_item_text_add, parent, false);
            AddTextViewHolder viewHolder = new AddTextViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * All listeners are wired once, in the constructor. They look up getAdapterPosition when
     * clicked rather than storing a position, so they stay correct after the holder is rebound to
     * a different item.
     */
    public class TextItemViewHolder extends RecyclerView.ViewHolder {

        EditText textField;
        TextView alignmentTitle;
        ImageButton alignLeftButton;
        ImageButton alignCenterButton;
        ImageButton alignRightButton;
        ImageButton alignJustifyButton;
        Button fontButton;
        TextView positionTitle;
        ImageButton leftButton;
        ImageButton rightButton;
        ImageButton downButton;
        ImageButton upButton;
        ImageButton colorButton;
        ImageButton showButton;
        TextView sizeTitle;
        ImageButton minusButton;
        ImageButton plusButton;

        /**
         * The findViewById calls need the ids to exist in invitation_editor_item_text. A missing
         * id leaves the field null, and the listener setup below would then throw.
         */
        public TextItemViewHolder(View textItem) {
            super(textItem);

            // define controls for text editing
            textField = (EditText) textItem.findViewById(R.id.text);
            alignmentTitle = (TextView) textItem.findViewById(R.id.alignmentTitle);
            alignLeftButton = (ImageButton) textItem.findViewById(R.id.alignLeftButton);
            alignCenterButton = (ImageButton) textItem.findViewById(R.id.alignCenterButton);
            alignRightButton = (ImageButton) textItem.findViewById(R.id.alignRightButton);
            alignJustifyButton = (ImageButton) textItem.findViewById(R.id.alignJustifyButton);
            fontButton = (Button) textItem.findViewById(R.id.fontButton);
            positionTitle = (TextView) textItem.findViewById(R.id.positionTitle);
            leftButton = (ImageButton) textItem.findViewById(R.id.leftButton);
            rightButton = (ImageButton) textItem.findViewById(R.id.rightButton);
            downButton = (ImageButton) textItem.findViewById(R.id.downButton);
            upButton = (ImageButton) textItem.findViewById(R.id.upButton);
            colorButton = (ImageButton) textItem.findViewById(R.id.colorButton);
            showButton = (ImageButton) textItem.findViewById(R.id.showButton);
            sizeTitle = (TextView) textItem.findViewById(R.id.sizeTitle);
            minusButton = (ImageButton) textItem.findViewById(R.id.minusButton);
            plusButton = (ImageButton) textItem.findViewById(R.id.plusButton);

            // remember which text is being edited
            textField.addTextChangedListener(new TextWatcher() {
                // Each time the field is about to change, the row's current adapter position is
                // written to the editor's editingTextIndex. This tells the editor which item the
                // typed text belongs to. The other two callbacks do nothing.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    ((InvitationEditor) TextItemAdapter.this.context).editingTextIndex = getAdapterPosition();
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // keep the parent from intercepting touches until the finger is lifted
            textField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Telling the parent not to intercept lets the EditText keep scrolling and
                    // selecting text inside a scrolling list. The lock is released on ACTION_UP.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the EditText still handles
                    // focus, cursor placement and scrolling.
                    return false;
                }
            });

            // if the align left button was pressed
            alignLeftButton.setOnClickListener(new View.OnClickListener() {
                // getAdapterPosition returns NO_POSITION when the holder's item has been removed
                // or its position isn't known yet. Each listener skips the call then, so an
                // invalid index never reaches the editor.
                @Override
                public void onClick(View view) {
                    // Clicks are ignored when getAdapterPosition() returns RecyclerView.NO_POSITION.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).setTextAlignment(getAdapterPosition(), "left");
                    }
                }
            });

            // if the align center button was pressed
            alignCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).setTextAlignment(getAdapterPosition(), "center");
                    }
                }
            });

            // if the align right button was pressed
            alignRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).setTextAlignment(getAdapterPosition(), "right");
                    }
                }
            });

            // if the align justify button was pressed
            alignJustifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).setTextAlignment(getAdapterPosition(), "justify");
                    }
                }
            });

            // when the font button was pressed
            fontButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same guard as the other buttons, written as an early return. The valid
                    // position is then passed to showFontPanel.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ((InvitationEditor) TextItemAdapter.this.context).showFontPanel(getAdapterPosition());
                }
            });

            // show text color panel
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the editor's panel for this item. The "texts" argument names the item
                    // category, just as it does for the visibility toggle.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).openEditPanel(getAdapterPosition(), "texts");
                    }
                }
            });

            // toggle text visibility
            showButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only asks the editor to toggle visibility. The eye icon changes only when
                    // this row is bound again with the updated invisible value.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).toggleItemVisibility(getAdapterPosition(), "texts");
                    }
                }
            });

            // move left
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each of the four arrow buttons calls moveText with the same position and
                    // only the direction string changes: left, right, down or up.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).moveText(getAdapterPosition(), "left");
                    }
                }
            });

            // move right
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).moveText(getAdapterPosition(), "right");
                    }
                }
            });

            // move down
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).moveText(getAdapterPosition(), "down");
                    }
                }
            });

            // move up
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).moveText(getAdapterPosition(), "up");
                    }
                }
            });

            // decrease size
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Minus passes true and plus passes false to resizeText. The grey tint set
                    // during binding only changes how the button looks; clicks at the size limits
                    // still reach the editor.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).resizeText(getAdapterPosition(), true);
                    }
                }
            });

            // increase size
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes false to resizeText, the opposite flag to the minus button.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ((InvitationEditor) TextItemAdapter.this.context).resizeText(getAdapterPosition(), false);
                    }
                }
            });
        }
    }

    /**
     * Holder for the single "[add]" row. Its label, outline style and font are applied in
     * onBindViewHolder, not here.
     */
    public class AddTextViewHolder extends RecyclerView.ViewHolder {

        Button addTextButton;

        public AddTextViewHolder(View addTextItem) {
            super(addTextItem);

            addTextButton = (Button) addTextItem.findViewById(R.id.addTextButton);

            // This click calls addTextField without checking the adapter position, because adding
            // a text does not depend on which row was tapped.
            addTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((InvitationEditor) TextItemAdapter.this.context).addTextField();
                }
            });
        }
    }

}
