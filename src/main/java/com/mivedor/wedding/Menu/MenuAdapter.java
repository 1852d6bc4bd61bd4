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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the event's menu sections: the main sections first, then the second group. A tap opens the
 * section's screen, named by its storyboard and storyboardId.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Map<String, Object>> items = new ArrayList<>();
    Context context;
    WeddingViewHelper helper = new WeddingViewHelper();

    public MenuAdapter(Context context, List<Map<String, Object>> sections, List<Map<String, Object>> extraSections) {
        this.context = context;
        setLists(sections, extraSections);
    }

    public void updateSections(List<Map<String, Object>> sections, List<Map<String, Object>> extraSections) {
        setLists(sections, extraSections);
        notifyDataSetChanged();
    }

    /** The Administration entry stands at the head of both lists, so it is listed once. */
    private void setLists(List<Map<String, Object>> sections, List<Map<String, Object>> extraSections) {
        items = new ArrayList<>(sections);
        for (Map<String, Object> section : extraSections) {
            if (!items.contains(section)) {
                items.add(section);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MenuViewHolder menuHolder = (MenuViewHolder) holder;
        Map<String, Object> section = items.get(position);
        menuHolder.title.setText(getTitle(section));
        menuHolder.title.setTextColor(helper.getMenuTextColor(context));
        helper.applyFont(menuHolder.title, "demi", context);
        menuHolder.itemView.setBackgroundColor(helper.getMenuBackgroundColor(context));
        menuHolder.icon.setImageResource(helper.getDrawableId(section.get("icon").toString(), context));
        menuHolder.icon.setColorFilter(helper.getMenuTextColor(context));
    }

    /** A custom title set in MenuEdit wins over the localized one. */
    String getTitle(Map<String, Object> section) {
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

    public class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Map<String, Object> section = items.get(position);
            helper.saveStringPreference(section.get("storyboardId").toString() + "NavigationTitle", getTitle(section), context);
            helper.openActivityByName(section.get("storyboard").toString(), section.get("storyboardId").toString(), context);
        }
    }
}
