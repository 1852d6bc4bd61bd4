/*
 * Binds two-cell rows from two parallel section lists; the row count comes from the first list
 * alone. Each MenuViewHolder wraps two Cell objects. onBindViewHolder gives the first cell
 * sections[position] and the second the result of getExtraSection, and a null section hides its
 * cell. A tap stores the section's display title in preferences, then asks WeddingViewHelper to
 * open the screen by storyboard name and id. updateSections swaps both lists and redraws every
 * row.
 */
package com.mivedor.wedding.Menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

/**
 * Shows the event's menu sections as MenuEdit arranges them: row i holds sections[i] (numbers up to
 * 100, the first column) with extraSections[i] (101-199, the second column) beside it when there is
 * one. A tap opens the section's screen, named by its storyboard and storyboardId.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sets the row count, so every row position must exist in this list.
     */
    private List<Map<String, Object>> sections;
    /**
     * May be shorter than sections. Rows past its end get an empty second cell.
     */
    private List<Map<String, Object>> extraSections;
    Context context;
    WeddingViewHelper helper = new WeddingViewHelper();

    public MenuAdapter(Context context, List<Map<String, Object>> sections, List<Map<String, Object>> extraSections) {
        this.context = context;
        this.sections = sections;
        this.extraSections = extraSections;
    }

    public void updateSections(List<Map<String, Object>> sections, List<Map<String, Object>> extraSections) {
        this.sections = sections;
        this.extraSections = extraSections;
        // Rebinds every row, because no per-row difference is computed.
        notifyDataSetChanged();
    }

    /** The second column's section of a row, or null. The Administration entry heads both lists and shows once. */
    Map<String, Object> getExtraSection(int position) {
        // The maps are compared by reference, so a duplicate is only the same object at the same
        // index. For example, with sections [A, B] and extraSections [A], row 0 gets null because
        // A appears twice, and row 1 gets null because it is past the end.
        if (position < extraSections.size() && extraSections.get(position) != sections.get(position)) {
            return extraSections.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder menuHolder = (MenuViewHolder) holder;
        // Colors are read from the helper on every bind rather than cached in the holder.
        menuHolder.itemView.setBackgroundColor(helper.getMenuBackgroundColor(context));
        menuHolder.first.bind(sections.get(position));
        menuHolder.second.bind(getExtraSection(position));
    }

    /** A custom title set in MenuEdit wins over the localized one. */
    String getTitle(Map<String, Object> section) {
        // An absent or empty title falls through to the six localized fields. Each of them must be
        // present, since toString is called on all six.
        if (section.get("title") != null && section.get("title").toString().length() > 0) {
            return section.get("title").toString();
        }
        return helper.localize(section.get("titleEs").toString(), section.get("titleEn").toString(), section.get("titlePt").toString(),
                section.get("titleFr").toString(), section.get("titleDe").toString(), section.get("titleRu").toString(), context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        /**
         * first shows sections[position] in the firstCell view; second shows the extra section in
         * the secondCell view.
         */
        Cell first;
        Cell second;

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            first = new Cell(itemView.findViewById(R.id.firstCell));
            second = new Cell(itemView.findViewById(R.id.secondCell));
        }
    }

    /** One section's place in a row: its icon and title; a tap opens it. */
    class Cell implements View.OnClickListener {
        View view;
        ImageView icon;
        TextView title;
        /**
         * The section bound last, read on click. It is null while the cell is hidden.
         */
        Map<String, Object> section;

        Cell(View view) {
            this.view = view;
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            view.setOnClickListener(this);
        }

        void bind(Map<String, Object> section) {
            this.section = section;
            // INVISIBLE rather than GONE keeps the empty cell's space in the row's layout.
            view.setVisibility(section == null ? View.INVISIBLE : View.VISIBLE);
            if (section == null) {
                return;
            }
            title.setText(getTitle(section));
            title.setTextColor(helper.getMenuTextColor(context));
            helper.applyFont(title, "demi", context);
            // The icon name is resolved to a drawable id by the helper and tinted with the same
            // menu text color as the title.
            icon.setImageResource(helper.getDrawableId(section.get("icon").toString(), context));
            icon.setColorFilter(helper.getMenuTextColor(context));
        }

        @Override
        public void onClick(View view) {
            // The title is written before the screen is opened, under the storyboardId plus
            // "NavigationTitle". For example, storyboardId "menu1" gives the key
            // "menu1NavigationTitle".
            helper.saveStringPreference(section.get("storyboardId").toString() + "NavigationTitle", getTitle(section), context);
            helper.openActivityByName(section.get("storyboard").toString(), section.get("storyboardId").toString(), context);
        }
    }
}
