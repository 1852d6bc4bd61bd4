/*
 * Shows the same two-person rows as editable fields, writes each change back into the shared row
 * maps, and lets the user open a photo upload screen for either person in a row. A parallel ids
 * list holds each row's saved identifier; an empty id means the row has no saved record yet, so
 * upload is refused with a toast. Text watchers and click listeners live in the holder and look up
 * their row through getAdapterPosition when the event happens, while onBindViewHolder only fills
 * text, photos, fonts, hints and localized labels. The context must be a CourtEdit, since binding
 * reads its photoCache and the watchers set its unsavedChanges flag.
 */
package com.mivedor.wedding.Court;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.Other.UploadPhotos;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class CourtEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each row needs "type", "title1", "name1", "photo1", "title2", "name2" and "photo2" present,
     * since binding and the upload buttons call toString on them; the watchers overwrite the title
     * and name entries in place.
     */
    private List<Map<String,Object>> items=null;
    /**
     * Index-aligned with items: ids.get(i) belongs to items.get(i), and an empty string marks a
     * row that has not been saved yet.
     */
    List<String> ids;

    WeddingViewHelper helper=new WeddingViewHelper();

    Context context;

    public CourtEditAdapter(Context context, List<Map<String,Object>> items, List<String> ids){
        this.context=context;
        this.items=items;
        this.ids= ids;
        LayoutInflater.from(context);
    }

    /**
     * Replaces both lists but announces only one inserted row at the last index, so it fits a new
     * list that is the old one plus one appended row; going from 4 rows to 5, for example,
     * notifies position 4.
     */
    public void addItems(List<Map<String,Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyItemInserted(items.size() - 1);
    }

    /**
     * For any change other than one appended row, replaces both lists and redraws all rows.
     */
    public void setItems(List<Map<String,Object>> items, List<String> ids) {
        this.items = items;
        this.ids = ids;
        notifyDataSetChanged();
    }

    public class CourtEditViewHolder extends RecyclerView.ViewHolder {

        EditText titleEdit1;
        EditText nameEdit1;
        ImageView photoView1;
        Button uploadButton1;

        EditText titleEdit2;
        EditText nameEdit2;
        ImageView photoView2;
        Button uploadButton2;

        public CourtEditViewHolder(View itemView) {
            super(itemView);

            titleEdit1=(EditText) itemView.findViewById(R.id.titleEditText1);
            nameEdit1=(EditText)itemView.findViewById(R.id.nameEditText1);
            photoView1=(ImageView)itemView.findViewById(R.id.photo1);

            titleEdit2=(EditText) itemView.findViewById(R.id.titleEditText2);
            nameEdit2=(EditText)itemView.findViewById(R.id.nameEditText2);
            photoView2=(ImageView)itemView.findViewById(R.id.photo2);

            uploadButton1=(Button)itemView.findViewById(R.id.uploadPhotoButton1);
            uploadButton2=(Button)itemView.findViewById(R.id.uploadPhotoButton2);

            // Watchers and click listeners are attached once per holder, not on each bind, so
            // rebinding never stacks them. Each watcher writes into items at getAdapterPosition(), not at a
            // captured bind position.
            titleEdit1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                // Stores the Editable from getText rather than a String; code that reads the row
                // calls toString on it and gets the typed text.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {items.get(getAdapterPosition()).put("title1",titleEdit1.getText());}

                @Override
                public void afterTextChanged(Editable s) {
                    // only edits typed by the user mark the screen as changed
                    if(titleEdit1.hasFocus()) {
                        ((CourtEdit)context).unsavedChanges =1;
                    }
                }
            });

            nameEdit1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {items.get(getAdapterPosition()).put("name1",nameEdit1.getText());}

                @Override
                public void afterTextChanged(Editable s) {
                    if(nameEdit1.hasFocus()) {
                        ((CourtEdit)context).unsavedChanges =1;
                    }
                }
            });

            titleEdit2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {items.get(getAdapterPosition()).put("title2",titleEdit2.getText());}

                @Override
                public void afterTextChanged(Editable s) {
                    if(titleEdit2.hasFocus()) {
                        ((CourtEdit)context).unsavedChanges =1;
                    }
                }
            });

            nameEdit2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {items.get(getAdapterPosition()).put("name2",nameEdit2.getText());}

                @Override
                public void afterTextChanged(Editable s) {
                    if(nameEdit2.hasFocus()) {
                        ((CourtEdit)context).unsavedChanges =1;
                    }
                }
            });

            uploadButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that is no longer attached to a row ignores the click rather than
                    // indexing the lists with NO_POSITION.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position is resolved again at click time, so a row that moved since
                    // binding still uploads with its current id and photo.
                    if(ids.get(getAdapterPosition()).length()>0) {
                        // The extras give the upload screen the record id, the "court" section, a
                        // 240 by 240 size, which of the row's two people this is (1 here) and the
                        // current photo value.
                        Intent intent = new Intent(context, UploadPhotos.class);
                        intent.putExtra("idString", ids.get(getAdapterPosition()));
                        intent.putExtra("photoSection", "court");
                        intent.putExtra("height", 240);
                        intent.putExtra("width", 240);
                        intent.putExtra("personNumber", 1);
                        intent.putExtra("photo", items.get(getAdapterPosition()).get("photo1").toString());
                        context.startActivity(intent);
                    } else {
                        helper.showSaveBeforeUploadToast(context);
                    }
                }
            });

            uploadButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Same check and request as the first button, differing only in personNumber 2
                    // and the "photo2" value.
                    if(ids.get(getAdapterPosition()).length()>0) {
                        Intent intent = new Intent(context, UploadPhotos.class);
                        intent.putExtra("idString", ids.get(getAdapterPosition()));
                        intent.putExtra("photoSection", "court");
                        intent.putExtra("height", 240);
                        intent.putExtra("width", 240);
                        intent.putExtra("personNumber", 2);
                        intent.putExtra("photo", items.get(getAdapterPosition()).get("photo2").toString());
                        context.startActivity(intent);
                    } else {
                        helper.showSaveBeforeUploadToast(context);
                    }
                }
            });

        }

    }

    // 1 = main entry, 2 = regular entry
    @Override
    public int getItemViewType(int position) {
        if(items.get(position).get("type").equals("main")){
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than 1 gets the regular edit layout; both feed the same holder, so each
        // must contain all eight ids it looks up.
        if(viewType!=1){
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.court_edit_item_regular, parent,false);

            return new CourtEditViewHolder(itemView);
        } else {
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.court_edit_item_main, parent,false);

            return new CourtEditViewHolder(itemView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CourtEditViewHolder myHolder=(CourtEditViewHolder)holder;

        // These setText calls also fire the holder's watchers, which write the same text back into
        // the row at the holder's position.
        myHolder.titleEdit1.setText(items.get(position).get("title1").toString());
        myHolder.nameEdit1.setText(items.get(position).get("name1").toString());
        // Photos go through loadImageWithPlaceholder with the "emptyuserphoto" fallback and the
        // CourtEdit photoCache.
        helper.loadImageWithPlaceholder(items.get(position).get("photo1").toString(),"emptyuserphoto",myHolder.photoView1,((CourtEdit)context).photoCache,context);

        myHolder.titleEdit2.setText(items.get(position).get("title2").toString());
        myHolder.nameEdit2.setText(items.get(position).get("name2").toString());
        helper.loadImageWithPlaceholder(items.get(position).get("photo2").toString(),"emptyuserphoto",myHolder.photoView2,((CourtEdit)context).photoCache,context);

        // Main rows get bold titles, demi names and the 60, 3 rounded photo background; other rows
        // get demi titles, regular names and 40, 2.
        if(items.get(position).get("type").toString().equals("main")) {
            helper.applyFont(myHolder.titleEdit1,"bold",context);
            helper.applyFont(myHolder.nameEdit1,"demi",context);
            helper.applyFont(myHolder.titleEdit2,"bold",context);
            helper.applyFont(myHolder.nameEdit2,"demi",context);
            helper.setRoundedImageBackground(myHolder.photoView1,60,3);
            helper.setRoundedImageBackground(myHolder.photoView2,60,3);
        } else {
            helper.applyFont(myHolder.titleEdit1,"demi",context);
            helper.applyFont(myHolder.nameEdit1,"regular",context);
            helper.applyFont(myHolder.titleEdit2,"demi",context);
            helper.applyFont(myHolder.nameEdit2,"regular",context);
            helper.setRoundedImageBackground(myHolder.photoView1,40,2);
            helper.setRoundedImageBackground(myHolder.photoView2,40,2);
        }

        // Upload buttons are bold whatever the row type.
        helper.applyFont(myHolder.uploadButton1,"bold",context);
        helper.applyFont(myHolder.uploadButton2,"bold",context);

        // Every localize call here passes six variants in the same order: Spanish, English,
        // Portuguese, French, German, Russian.
        myHolder.nameEdit1.setHint(helper.localize("Nombre","Name","Nome","Nom","Name","Имя",context));
        myHolder.nameEdit2.setHint(helper.localize("Nombre","Name","Nome","Nom","Name","Имя",context));

        myHolder.titleEdit1.setHint(helper.localize("Rol","Role","Papel","Fonction","Rolle","Роль",context));
        myHolder.titleEdit2.setHint(helper.localize("Rol","Role","Papel","Fonction","Rolle","Роль",context));

        // The button label is set on each bind, so a recycled holder always shows the label for
        // the current language.
        myHolder.uploadButton1.setText(helper.localize("Subir foto","Upload photo","Carregar foto","Télécharger une photo","Foto hochladen","Загрузить фото",context));
        myHolder.uploadButton2.setText(helper.localize("Subir foto","Upload photo","Carregar foto","Télécharger une photo","Foto hochladen","Загрузить фото",context));

    }

    @Override
    public int getItemCount() {
        // Reads the current list, so the count follows whichever list addItems or setItems last
        // stored.
        return items.size();
    }

}
