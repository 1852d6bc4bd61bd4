/*
 * Lets the user edit a list of contact entries in a RecyclerView, writing each keystroke straight
 * into the backing maps. Each row has a name field bound to "person" and a contact field bound to
 * "text". The entry's "type" decides whether the contact field takes a phone number or an email.
 * Edits made while a field has focus set hasChanges on the hosting NotificationsEdit activity, so
 * changes made by code during binding do not count.
 */
package com.mivedor.wedding.Notifications;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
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

public class NotificationsEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Map<String, Object>> notifications = null;
    WeddingViewHelper uiHelper = new WeddingViewHelper();
    Context context;

    //Row definition
    class EditViewHolder extends RecyclerView.ViewHolder {

        /**
         * The watchers below are added once per holder, so they follow whatever row the holder is
         * bound to through getAdapterPosition.
         */
        EditText personEditText;
        EditText contactEditText;

        public EditViewHolder(View itemView) {
            super(itemView);

            personEditText = itemView.findViewById(R.id.personEditText);
            contactEditText = itemView.findViewById(R.id.contactEditText);

            personEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Writes the whole current field text into the map at the holder's present
                    // adapter position, not the position it was first bound at.
                    notifications.get(getAdapterPosition()).put("person", personEditText.getText().toString());
                }
                public void afterTextChanged(Editable s) {
                    // Checking focus keeps setText calls made in onBindViewHolder from marking the
                    // screen as changed.
                    if (personEditText.hasFocus()){
                        ((NotificationsEdit) context).hasChanges = 1;
                    }
                }
            });

            contactEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    notifications.get(getAdapterPosition()).put("text", contactEditText.getText().toString());
                }
                public void afterTextChanged(Editable s) {
                    if (contactEditText.hasFocus()){
                        ((NotificationsEdit) context).hasChanges = 1;
                    }
                }
            });

        }

    }

    //Functions
    public void insertNotifications(List<Map<String, Object>> newList) {
        // Swaps in the new list and reports one insertion at its last index, so the new list is
        // expected to be the old one with a single entry added at the end.
        this.notifications = newList;
        notifyItemInserted(this.notifications.size()-1);
    }

    public void replaceNotifications(List<Map<String, Object>> newList) {
        this.notifications = newList;
        // Used when the list may differ anywhere, so every row is rebound.
        notifyDataSetChanged();
    }

    public NotificationsEditAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        notifications = data;
        LayoutInflater inflater = LayoutInflater.from(context);

    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        EditViewHolder vh = (EditViewHolder) holder;

        // Each map must have non-null "person", "text" and "type" values, or binding fails on
        // toString or equals.
        vh.personEditText.setText(notifications.get(position).get("person").toString());
        vh.contactEditText.setText(notifications.get(position).get("text").toString());

        // Set the ui model data in views
        uiHelper.applyFont(vh.personEditText, "regular", context);
        uiHelper.applyFont(vh.contactEditText, "demi", context);

        String contactString = uiHelper.localize("Nombre del contacto", "Contact name",
                "Nome do contato", "Nom de contact", "Kontaktname", "Контактное лицо", context);

        vh.personEditText.setHint(contactString);

        // Only the exact type "phone" gets a phone keypad, and any other type is treated as an
        // email address.
        if (notifications.get(position).get("type").equals("phone")) {
            contactString = uiHelper.localize("Número de teléfono", "Phone number",
                    "Número de telefone", "Numéro de téléphone", "Telefonnummer", "Номер телефона", context);
            vh.contactEditText.setHint(contactString);

            vh.contactEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            contactString = uiHelper.localize("Email", "E-mail",
                    "E-mail", "E-mail", "E-Mail", "Email", context);
            vh.contactEditText.setHint(contactString);
            vh.contactEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        EditViewHolder holder;

        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notifications_edit_item, parent, false);
        holder = new EditViewHolder(view);
        return holder;
    }

}
