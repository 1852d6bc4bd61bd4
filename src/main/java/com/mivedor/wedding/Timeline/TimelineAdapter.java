/*
 * Shows timeline items as editable rows and writes each edit straight back into the item maps it
 * was given. getItemViewType picks the place layout for items whose "type" is "place" and the
 * event layout for every other item. Each holder attaches its text watchers once, and a watcher
 * looks up the item by the holder's current position when the text changes, so a recycled row
 * writes into whichever item it now shows. The caller owns the list and must change it before
 * calling updateItems, moveItem or reloadItems.
 */
package com.mivedor.wedding.Timeline;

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
 * Editable timeline rows of two kinds: a place ("type" "place", "title") and an event ("type"
 * "event", "time", "description"). Typing writes the text back into the item maps, which
 * TimelineEdit's save loop reads.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's own list, not a copy, so edits made here are visible to the caller.
     */
    private List<Map<String, Object>> items;
    WeddingViewHelper helper = new WeddingViewHelper();
    Context context;

    public TimelineAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    /** The list got one more item at its end. */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;
        // Only the last position is announced, so the caller must have appended exactly one item.
        notifyItemInserted(items.size() - 1);
    }

    public void moveItem(int from, int to) {
        // Only notifies the view; the caller must already have moved the item in its list.
        notifyItemMoved(from, to);
    }

    public void reloadItems(List<Map<String, Object>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Writes the field's text into the item at the holder's position, under the given key. */
    class FieldWatcher implements TextWatcher {
        final RecyclerView.ViewHolder holder;
        final String key;

        FieldWatcher(RecyclerView.ViewHolder holder, String key) {
            this.holder = holder;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The position is read when the text changes, not when the watcher is made, because
            // the holder may be bound to another item by then; NO_POSITION, during a removal or
            // pending update, is skipped.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                items.get(position).put(key, s.toString());
            }
        }
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        EditText titleEdit;

        PlaceViewHolder(View itemView) {
            super(itemView);
            titleEdit = itemView.findViewById(R.id.titleEditText);
            // Attached once per holder in its constructor, so rebinding the holder does not stack
            // watchers.
            titleEdit.addTextChangedListener(new FieldWatcher(this, "title"));
        }
    }

    class EventViewHolder extends RecyclerView.ViewHolder {
        EditText timeEdit;
        EditText descriptionEdit;

        EventViewHolder(View itemView) {
            super(itemView);
            timeEdit = itemView.findViewById(R.id.timeEditText);
            descriptionEdit = itemView.findViewById(R.id.descriptionEditText);
            timeEdit.addTextChangedListener(new FieldWatcher(this, "time"));
            descriptionEdit.addTextChangedListener(new FieldWatcher(this, "description"));
        }
    }

    // 1 = place, 2 = event
    @Override
    public int getItemViewType(int position) {
        // Items with a missing or other type get the event row.
        return "place".equals(items.get(position).get("type")) ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 1) {
            return new PlaceViewHolder(inflater.inflate(R.layout.timeline_item_place, parent, false));
        }
        return new EventViewHolder(inflater.inflate(R.layout.timeline_item_event, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Map<String, Object> item = items.get(position);
        if (holder instanceof PlaceViewHolder) {
            PlaceViewHolder place = (PlaceViewHolder) holder;
            place.titleEdit.setText(String.valueOf(item.get("title")));
            place.titleEdit.setHint(helper.localize("Lugar", "Place", "Local", "Lieu", "Ort", "Место", context));
            helper.applyFont(place.titleEdit, "demi", context);
        } else {
            EventViewHolder event = (EventViewHolder) holder;
            event.timeEdit.setText(String.valueOf(item.get("time")));
            event.descriptionEdit.setText(String.valueOf(item.get("description")));
            event.timeEdit.setHint(helper.localize("Hora", "Time", "Hora", "Heure", "Zeit", "Время", context));
            event.descriptionEdit.setHint(helper.localize("Descripción", "Description", "Descrição", "Description", "Beschreibung", "Описание", context));
            helper.applyFont(event.timeEdit, "bold", context);
            helper.applyFont(event.descriptionEdit, "regular", context);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
