/*
 * Drives the text-layer list of a SnapchatEditor, which must be the context. Each map in items
 * becomes either an add row, marked by the text "[add]", or an editing row for one text layer.
 * getItemViewType and onBindViewHolder test that marker the same way, and onCreateViewHolder
 * inflates the layout for the chosen type, so both tests must stay identical for the holder casts
 * to hold. Editing rows show the layer's text, color swatch, visibility, size limits and the half
 * of the preview that holds the text. Each control passes the row's current adapter position to a
 * SnapchatEditor method.
 */
package com.mivedor.wedding.Snapchat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Besides "text", editing rows are read for textEs to textRu, "color" (a map with red, green
     * and blue), "invisible", "fontSize" and "position", and these are parsed from their
     * toString() forms.
     */
    private List<Map<String, Object>> items = null;
    Context context;
    WeddingViewHelper textHelper = new WeddingViewHelper();

    public TextListAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
        LayoutInflater.from(context);
    }

    /**
     * Swaps the list but reports only one item inserted at index 1, so RecyclerView rebinds no
     * other rows. It suits a list whose only change is a new entry at that index.
     */
    public void setItemsAndRefreshTop(List<Map<String, Object>> items) {
        this.items = items;
        notifyItemInserted(1);
    }

    /**
     * Rebinds every row, which is needed whenever existing entries change or move.
     */
    public void setItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 1 is the add row and 0 an editing row; onCreateViewHolder treats any value other
        // than 1 as an editing row.
        if (items.get(pos).get("text") != null && items.get(pos).get("text").toString().equals("[add]")) {
            return 1;

        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same "[add]" test as getItemViewType, so the holder here is always the type
        // that onCreateViewHolder built for this position.
        if (items.get(position).get("text") != null && items.get(position).get("text").toString().equals("[add]")) {
            AddViewHolder h = (AddViewHolder) holder;

            h.addButton.setText(textHelper.localize("+TEXTO", "+TEXT", "+TEXTO", "+TEXTE", "+TEXT", "+ТЕКСТ", this.context));
            h.addTitle.setText(textHelper.localize("Evita añadir demasiados textos", "Avoid adding too many texts", "Evite acrescentar muitos textos", "Évitez d'ajouter beaucoup de textes", "Achte darauf, dass du nicht zu viele Texte hinzufügst", "Старайтесь не добавлять много текстов", this.context));

            textHelper.styleOutlineButton(h.addButton, 0, 0, 0);
            textHelper.applyFont(h.addButton, "bold", this.context);
            textHelper.applyFont(h.addTitle, "regular", this.context);

        } else {
            TextViewHolder h = (TextViewHolder) holder;

            h.sizeTitle.setText(textHelper.localize("Tamaño", "Size", "Tamanho", "Taille", "Größe", "Размер", this.context));
            h.positionTitle.setText(textHelper.localize("Ubicación", "Position", "Posição", "Position", "Position", "Расположение", this.context));
            h.fontButton.setText(textHelper.localize("Elegir la fuente", "Choose a font", "Escolher fonte", "Choisir la police", "Schriftart auswählen", "Выбрать шрифт", this.context));
            h.textInput.setHint(textHelper.localize("Texto", "Text", "Texto", "Texte", "Text", "Текст", this.context));

            // Same text rules as the font list, except that "[empty]" clears the field so the
            // localized hint shows instead of a placeholder value.
            if (items.get(position).get("text") != null && items.get(position).get("text").toString().length() > 0) {
                if (items.get(position).get("text").toString().equals("[empty]")) {
                    h.textInput.setText("");
                } else {
                    h.textInput.setText(items.get(position).get("text").toString());
                }
            } else {
                h.textInput.setText(textHelper.localize(
                        items.get(position).get("textEs").toString(),
                        items.get(position).get("textEn").toString(),
                        items.get(position).get("textPt").toString(),
                        items.get(position).get("textFr").toString(),
                        items.get(position).get("textDe").toString(),
                        items.get(position).get("textRu").toString(),
                        this.context
                ));
            }

            // The Done action is what the editor listener below waits for to save the text.
            // setRawInputType sets plain text with sentence capitalization without altering any
            // other EditText state.
            h.textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            h.textInput.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

            // Color channels are multiplied by 255 and summed, and a sum above 690 (an average
            // over 230 per channel) adds a 1dp light-grey outline. For example, 1.0 in each
            // channel gives 765 and is outlined, while 0.9 in each gives 688.5 and is not.
            HashMap colorMap = (HashMap) items.get(position).get("color");
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(((SnapchatEditor)context).colorFromMap(colorMap));
            // The 15dp corner radius is converted to pixels using the system display density.
            drawable.setCornerRadius(15 * Resources.getSystem().getDisplayMetrics().density);
            if (Float.parseFloat(colorMap.get("red").toString()) * 255 + Float.parseFloat(colorMap.get("green").toString()) * 255 + Float.parseFloat(colorMap.get("blue").toString()) * 255 > 690) {
                drawable.setStroke((int) (1.0 * Resources.getSystem().getDisplayMetrics().density), Color.argb(255, 235, 235, 235));
            }

            h.colorButton.setBackgroundDrawable(drawable);

            // A missing "invisible", or any value other than "true" ignoring case, counts as
            // visible.
            if (items.get(position).get("invisible") != null && Boolean.parseBoolean(items.get(position).get("invisible").toString())) {
                h.showButton.setImageResource(R.drawable.invisible);
                h.showButton.setColorFilter(Color.argb(255, 199, 199, 199));
            } else {
                h.showButton.setImageResource(R.drawable.visible);
                h.showButton.setColorFilter(Color.argb(255, 0, 0, 0));
            }

            // Both tints are reset to black before the limit checks because recycled holders may
            // still carry the grey from another row.
            h.minusButton.setColorFilter(Color.argb(255, 0, 0, 0));
            h.plusButton.setColorFilter(Color.argb(255, 0, 0, 0));

            // At a size of 20 or less the minus button is greyed, and at 300 or more the plus
            // button is. Only the tint changes, so clicks still reach changeFontSize.
            if (Integer.parseInt(items.get(position).get("fontSize").toString()) <= 20) {
                h.minusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }

            if (Integer.parseInt(items.get(position).get("fontSize").toString()) >= 300) {
                h.plusButton.setColorFilter(Color.argb(255, 199, 199, 199));
            }

            // The stored position is multiplied by the preview width over 1080 and divided by
            // scale, then compared with half the container height over scale. For example,
            // position 540, width 540 and scale 1 give 270; a container 600 high gives a threshold
            // of 300, so the row reads "Top section". Before layout both sizes are 0, and every
            // row reads top.
            float position_y = (Float.parseFloat(items.get(position).get("position").toString())) * ((SnapchatEditor)context).previewView.getWidth() / ((SnapchatEditor)context).scale / 1080;
            if (position_y <= ((SnapchatEditor)context).previewContainer.getHeight() * 0.5f / ((SnapchatEditor)context).scale) {
                h.sectionButton.setText(textHelper.localize("Parte superior", "Top section", "Metade superior", "Section haut", "Obere Hälfte", "Верхняя секция", this.context));
            } else {
                h.sectionButton.setText(textHelper.localize("Parte inferior", "Bottom section", "Metade inferior", "Section bas", "Untere Hälfte", "Нижняя секция", this.context));
            }

            textHelper.applyFont(h.textInput, "demi", this.context);
            textHelper.applyFont(h.fontButton, "bold", this.context);
            textHelper.applyFont(h.sectionButton, "bold", this.context);
            textHelper.applyFont(h.positionTitle, "regular", this.context);
            textHelper.applyFont(h.sizeTitle, "regular", this.context);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Any view type other than 1 gets the editing layout, matching the two values
        // getItemViewType returns.
        if (i != 1) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.snapchat_editor_item_text, viewGroup, false);
            TextViewHolder vh = new TextViewHolder(v);
            return vh;

        } else {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.snapchat_editor_item_text_add, viewGroup, false);
            AddViewHolder vh = new AddViewHolder(v);
            return vh;
        }
    }

    /**
     * Listeners are attached once per holder and read getAdapterPosition at event time, so they
     * target the right entry after rows are moved or rebound.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        EditText textInput = null;
        ImageButton minusButton = null;
        ImageButton plusButton = null;
        ImageButton upButton = null;
        ImageButton downButton = null;
        ImageButton colorButton = null;
        Button fontButton = null;
        ImageButton showButton = null;
        Button sectionButton = null;
        TextView sizeTitle = null;
        TextView positionTitle = null;

        public TextViewHolder(View itemView) {
            super(itemView);
            textInput = itemView.findViewById(R.id.text);
            fontButton = itemView.findViewById(R.id.fontButton);
            sectionButton = itemView.findViewById(R.id.sectionButton);
            positionTitle = itemView.findViewById(R.id.positionTitle);
            downButton = itemView.findViewById(R.id.downButton);
            upButton = itemView.findViewById(R.id.upButton);
            colorButton = itemView.findViewById(R.id.colorButton);
            showButton = itemView.findViewById(R.id.showButton);
            sizeTitle = itemView.findViewById(R.id.sizeTitle);
            minusButton = itemView.findViewById(R.id.minusButton);
            plusButton = itemView.findViewById(R.id.plusButton);

            textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent e) {
                    // Only the Done action reports the text; typing without pressing Done sends
                    // nothing to updateText.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((SnapchatEditor)getOuter().context).updateText(getAdapterPosition(), view.getText().toString());
                    }

                    // Returning false lets the EditText's default Done handling still run after
                    // the text is saved.
                    return false;
                }
            });

            sectionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Every row button below ignores the click when getAdapterPosition() returns -1.
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).showSectionOptions(getAdapterPosition());
                    }
                }
            });

            fontButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).showFontOptions(getAdapterPosition());
                    }
                }
            });

            // The "texts" argument tells the shared color picker which list the position refers
            // to; toggleVisibility below gets the same argument.
            colorButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).showColorPicker(getAdapterPosition(), "texts");
                    }
                }
            });

            showButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).toggleVisibility(getAdapterPosition(), "texts");
                    }
                }
            });

            // Down passes true and up passes false to moveText.
            downButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).moveText(getAdapterPosition(), true);
                    }
                }
            });

            upButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).moveText(getAdapterPosition(), false);
                    }
                }
            });

            // Minus passes true and plus passes false to changeFontSize; the grey tint set at bind
            // time does not block either click.
            minusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).changeFontSize(getAdapterPosition(), true);
                    }
                }
            });

            plusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getAdapterPosition() != -1) {
                        ((SnapchatEditor)getOuter().context).changeFontSize(getAdapterPosition(), false);
                    }
                }
            });
        }

        private TextListAdapter getOuter() {
            return TextListAdapter.this;
        }
    }

    /**
     * Holder for the add row, whose button calls addText with no position because that row stands
     * for no layer.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        Button addButton = null;
        TextView addTitle = null;

        public AddViewHolder(View itemView) {
            super(itemView);

            addButton = itemView.findViewById(R.id.addTextButton);
            addTitle = itemView.findViewById(R.id.addTextTitle);

            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((SnapchatEditor)context).addText();
                }
            });
        }
    }
}
