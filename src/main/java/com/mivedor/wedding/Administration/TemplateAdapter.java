/*
 * Lists the invitation templates for the hosting Invite activity: each row shows the item's image,
 * its "text" and a localized Choose button. Images go through the helper with
 * "emptyfullscreenphoto" as the fallback and are registered in the activity's imageTargets. Choose
 * passes the row's adapter position to the activity's selectInvitation. When the activity's
 * textChanged flag is set, a confirmation dialog stands in front of that call, because the unsaved
 * edits would be lost.
 */
package com.mivedor.wedding.Administration;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.util.List;
import java.util.Map;

public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    WeddingViewHelper utils = new WeddingViewHelper();

    Context context;
    private List<Map<String, Object>> items = null;

    public TemplateAdapter(Context context, List<Map<String, Object>> items, List<String> images) {
        this.context = context;
        this.items   = items;

        LayoutInflater.from(context);
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void updateItems(List<Map<String, Object>> items, List<String> images) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TemplateViewHolder templateHolder = (TemplateViewHolder) holder;

        // A missing "image" is passed on as an empty string, leaving the helper to show its
        // fallback drawable.
        String image = "";
        if (this.items.get(position).get("image") != null) {
            image = this.items.get(position).get("image").toString();
        }
        this.utils.loadImageIntoView(image, "emptyfullscreenphoto", templateHolder.image, ((Invite)context).imageTargets, true, context);
        // "text" must be present in every item, since toString is called on it directly.
        templateHolder.templateText.setText(this.items.get(position).get("text").toString());

        templateHolder.useButton.setText(this.utils.localize("Elegir", "Choose", "Selecionar", "Choisir", "Auswählen", "Выбрать", context));

        this.utils.applyFont(templateHolder.templateText, "regular", context);
        this.utils.applyFont(templateHolder.useButton, "bold", context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.invite_item_template, parent, false);
        return new TemplateViewHolder(mItemView);
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView  templateText;
        Button    useButton;

        public TemplateViewHolder(View itemView) {
            super(itemView);

            image        = (ImageView) itemView.findViewById(R.id.imageView);
            templateText = (TextView) itemView.findViewById(R.id.templateText);
            useButton    = (Button) itemView.findViewById(R.id.useButton);

            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no adapter position, for example one being removed, ignores
                    // the tap.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Ask for confirmation before discarding unsaved changes
                    if (((Invite) context).textChanged) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(context, R.style.AlertDialogCustom));
                        builder.setTitle(utils.localize("Elegir", "Choose", "Selecionar", "Choisir", "Auswählen", "Выбрать", context));
                        builder.setMessage(utils.localize("No has guardado las modificaciones de esta invitación. Si vas a elegir otra invitación, estas modificaciones no se guardarán.", "You have not saved changes to this invitation. If you choose another one, these changes will not be saved.", "Você não salvou as alterações neste convite. Se você selecionar um convite diferente, essas alterações não serão salvas.", "Vous n'avez pas sauvegardé les modifications de cette invitation. Si vous choisissez une autre invitation, ces modifications ne seront pas sauvegardées.", "Du hast die Änderungen an dieser Einladung nicht gespeichert. Wenn du eine andere Einladung auswählst, dann werden diese Änderungen nicht gespeichert.", "Вы не сохранили изменения этого приглашения. Если вы выберете другое приглашение, то эти изменения не будут сохранены.", context));
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        builder.setCancelable(false);
                        // Cancel does nothing else, which keeps the unsaved edits and the current
                        // invitation.
                        builder.setNegativeButton(utils.localize("Cancelar", "Cancel", "Cancelar", "Annuler", "Abbrechen", "Отменить", context), new DialogInterface.OnClickListener() { public void onClick(DialogInterface v, int buttonId) { } });
                        // Confirming selects the template at the row's adapter position as read
                        // when the button is pressed.
                        builder.setPositiveButton(utils.localize("Elegir", "Choose", "Selecionar", "Choisir", "Auswählen", "Выбрать", context), new DialogInterface.OnClickListener() { public void onClick(DialogInterface v, int buttonId) {
                            ((Invite)context).selectInvitation(getAdapterPosition());
                        } });
                        Dialog dialog = builder.create();
                        dialog.show();
                    } else {
                        ((Invite)context).selectInvitation(getAdapterPosition());
                    }
                }
            });
        }
    }
}
