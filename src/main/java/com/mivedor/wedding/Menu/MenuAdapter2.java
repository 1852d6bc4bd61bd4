package com.mivedor.wedding.Menu;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

/**
 * The menu editor's tiles in two columns: first-group sections at even indices, second-group ones
 * at odd indices. A tile's title can be typed over and its close button hides the section. The
 * list is MenuEdit's own, so its drags and hides show here at once.
 */
public class MenuAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Map<String, Object>> sections;
    MenuEdit menuEdit;
    WeddingViewHelper helper = new WeddingViewHelper();

    public MenuAdapter2(MenuEdit menuEdit, List<Map<String, Object>> sections) {
        this.menuEdit = menuEdit;
        this.sections = sections;
    }

    public void setSections(List<Map<String, Object>> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    /** After a hidden section is added back at the end of the list. */
    public void refresh(List<Map<String, Object>> sections) {
        setSections(sections);
    }

    /** The last tile of an odd-length list has no partner in the second column: it spans both (type 2). */
    @Override
    public int getItemViewType(int position) {
        if (position == sections.size() - 1 && sections.size() % 2 != 0) {
            return 2;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_edit_item, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SectionViewHolder sectionHolder = (SectionViewHolder) holder;
        Map<String, Object> section = sections.get(position);
        sectionHolder.binding = true;
        sectionHolder.title.setText(getTitle(section));
        sectionHolder.binding = false;
        sectionHolder.icon.setImageResource(helper.getDrawableId(section.get("icon").toString(), menuEdit));
    }

    /** A custom title set through renameSection wins over the localized one. */
    String getTitle(Map<String, Object> section) {
        if (section.get("title") != null && section.get("title").toString().length() > 0) {
            return section.get("title").toString();
        }
        return helper.localize(section.get("titleEs").toString(), section.get("titleEn").toString(), section.get("titlePt").toString(),
                section.get("titleFr").toString(), section.get("titleDe").toString(), section.get("titleRu").toString(), menuEdit);
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        EditText title;
        ImageButton hideButton;
        boolean binding;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            hideButton = itemView.findViewById(R.id.hideButton);
            title.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // renameSection ignores the -1 of a tile no longer in the list
                    if (!binding) {
                        menuEdit.renameSection(s.toString(), getAdapterPosition());
                    }
                }
            });
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        menuEdit.hideSection(getAdapterPosition());
                    }
                }
            });
        }
    }
}
