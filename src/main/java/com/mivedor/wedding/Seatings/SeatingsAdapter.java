/*
 * Binds a list of table maps to rows of two EditTexts and writes each edit straight back into the
 * map for that row, so the list passed in is the working copy that the owning screen later reads.
 * Each holder installs its two watchers once, when it is created; they find their table through
 * the holder's current adapter position, so a recycled holder writes to whichever table it is
 * showing. updateItems announces a single row added at the end, and refreshItems redraws every
 * row.
 */
package com.mivedor.wedding.Seatings;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

/**
 * Editable table rows: a title and the guests as free text. tables and ids are parallel lists, as
 * in SeatingsEdit; typing writes into the table maps, which the save loop reads.
 */
public class SeatingsAdapter extends RecyclerView.Adapter<SeatingsAdapter.TableViewHolder> {

    private List<Map<String, Object>> tables;
    List<String> ids;
    WeddingViewHelper helper = new WeddingViewHelper();
    Context context;

    public SeatingsAdapter(Context context, List<Map<String, Object>> tables, List<String> ids) {
        this.context = context;
        this.tables = tables;
        this.ids = ids;
    }

    /** One more table at the end of the list. */
    public void updateItems(List<Map<String, Object>> tables, List<String> ids) {
        this.tables = tables;
        this.ids = ids;
        // Example: after a fourth table is appended the size is 4, so an insertion at index 3 is
        // announced.
        notifyItemInserted(tables.size() - 1);
    }

    public void refreshItems(List<Map<String, Object>> tables, List<String> ids) {
        this.tables = tables;
        this.ids = ids;
        notifyDataSetChanged();
    }

    class TableViewHolder extends RecyclerView.ViewHolder {
        EditText titleEdit;
        EditText guestsEdit;

        TableViewHolder(View itemView) {
            super(itemView);
            titleEdit = itemView.findViewById(R.id.titleEditText);
            guestsEdit = itemView.findViewById(R.id.guestsEditText);
            // Watchers are added in the constructor rather than in onBindViewHolder, so each field
            // has exactly one watcher however often the holder is rebound.
            titleEdit.addTextChangedListener(watcher("title"));
            guestsEdit.addTextChangedListener(watcher("guests"));
        }

        private TextWatcher watcher(final String key) {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // NO_POSITION means the holder is not bound to a row at the moment, and there
                    // is no table whose map could be written.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        tables.get(getAdapterPosition()).put(key, s.toString());
                    }
                }
            };
        }
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TableViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.seatings_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TableViewHolder holder, int position) {
        // String.valueOf shows a missing field as the text "null".
        holder.titleEdit.setText(String.valueOf(tables.get(position).get("title")));
        holder.guestsEdit.setText(String.valueOf(tables.get(position).get("guests")));
        // Hints are localized again at every bind, using the adapter's context.
        holder.titleEdit.setHint(helper.localize("Mesa", "Table", "Mesa", "Table", "Tisch", "Стол", context));
        holder.guestsEdit.setHint(helper.localize("Invitados", "Guests", "Convidados", "Invités", "Gäste", "Гости", context));
        helper.applyFont(holder.titleEdit, "demi", context);
        helper.applyFont(holder.guestsEdit, "regular", context);
    }

    @Override
    public int getItemCount() {
        return tables.size();
    }
}
