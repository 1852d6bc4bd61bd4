/*
 * Adapts a list of guest records (maps keyed by "name" and "agent") into rows of a RecyclerView.
 * The owner builds it with the guest list, a parallel list of agent strings and a filter word, and
 * later swaps all three together through updateData. The view type picks one of two row layouts,
 * and binding fills in the guest's name. Names stored as "[admin]" or "[demo]" are shown as a
 * localized word for "you" instead.
 */
package com.mivedor.wedding.Rsvp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class GuestlistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by every override, so it must be non-null before the RecyclerView asks for a count.
     */
    private List<Map<String, Object>> guests = null;
    Context context;
    /**
     * Read at the same index as guests, so it needs at least as many entries as guests whenever
     * the filter is "confirmed" or "declined".
     */
    List<String> agents;
    /**
     * Compared with equals in getItemViewType, so it must be non-null.
     */
    String filter, logTag = "GuestlistAdapter";

    WeddingViewHelper utils = new WeddingViewHelper();

    public GuestlistAdapter(Context context, List<Map<String, Object>> guests, List<String> agents, String filter) {
        this.context = context;
        this.guests = guests;
        this.agents = agents;
        this.filter = filter;
        LayoutInflater.from(context);
    }

    /**
     * Holds the two text views of a row; both layouts must define nameTextView and plusTextView,
     * or the fields end up null.
     */
    public class GuestViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, plusText;

        public GuestViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.nameTextView);
            plusText = (TextView) itemView.findViewById(R.id.plusTextView);
        }
    }

    /**
     * Replaces the data, then notifyDataSetChanged rebinds every visible row, because the filter
     * can change the view type of any position.
     */
    public void updateData(List<Map<String, Object>> guests, List<String> agents, String filter) {
        AppLog.debug(logTag, "list: "+guests);
        this.guests = guests;
        this.agents = agents;
        this.filter = filter;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return guests.size();
    }

    /**
     * Type 1 is returned when the guest's "agent" equals agents.get(pos), or for any filter other
     * than "confirmed" or "declined"; otherwise 2. For example, under "declined", agent "a1"
     * against agents entry "a2" gives 2.
     */
    @Override
    public int getItemViewType(int pos) {
        if (filter.equals("confirmed")) {
            if (guests.get(pos).get("agent").equals(agents.get(pos))) {
                return 1;
            } else {
                return 2;
            }
        } else if (filter.equals("declined")) {
            if (guests.get(pos).get("agent").equals(agents.get(pos))) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 rows use the invited layout; type 1 rows use the main layout.
        if (viewType != 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guestlist_item_invited, parent, false);
            return new GuestViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guestlist_item_main, parent, false);
            return new GuestViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        GuestViewHolder viewHolder = (GuestViewHolder) holder;
        // Names are compared as strings, so the "name" value must be non-null.
        if (!guests.get(pos).get("name").toString().equals("[admin]")
                && !guests.get(pos).get("name").toString().equals("[demo]")) {
            viewHolder.nameText.setText(guests.get(pos).get("name").toString());
        } else {
            viewHolder.nameText.setText(utils.localize(
                    "Tu", "You", "Você", "Vous", "Du", "Вы", context));
        }
        utils.applyFont(viewHolder.nameText, "regular", context);
        utils.applyFont(viewHolder.plusText, "bold", context);
        utils.applyTextColor(viewHolder.nameText, context);
        utils.applyTextColor(viewHolder.plusText, context);
    }
}
