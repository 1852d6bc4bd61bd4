/*
 * Shows the invitation images for the hosting Invite activity as a RecyclerView, plus one special
 * row that opens the invitations gallery. An item whose "image" is "[create]" gets the create
 * layout. Items with a "number" key are built-in templates loaded through the helper. All other
 * items are loaded with Picasso into a per-holder Target. Rows share state with the Invite
 * activity: its imageTargets list holds in-flight targets, and its currentInvitation "image"
 * decides which row shows the chosen mark and changes when a row is picked.
 */
package com.mivedor.wedding.Administration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.Map;

public class InviteTemplatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag passed to AppLog by the Picasso callbacks.
     */
    String           tag = "InviteTemplatesAdapter";
    WeddingViewHelper utils = new WeddingViewHelper();

    Context context;
    /**
     * Each map is one row; getItemCount dereferences this list, so it must not be null.
     */
    private List<Map<String, Object>> items = null;

    public InviteTemplatesAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items   = items;

        LayoutInflater.from(context);
    }
    /**
     * Swaps the whole list reference and rebinds every row; there is no per-item diffing.
     */
    public void updateItems(List<Map<String, Object>> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An item whose image is "[create]" is the entry that opens the invitation editor
        if ((this.items.get(position).get("image") != null) && (this.items.get(position).get("image").toString().equals("[create]"))) {
            return VIEW_TYPE_CREATE;
        } else {
            return VIEW_TYPE_INVITATION;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Same test as getItemViewType, so this branch always receives the CreateViewHolder built
        // for that type and the cast holds.
        if ((this.items.get(position).get("image") != null) && (this.items.get(position).get("image").toString().equals("[create]"))) {
            CreateViewHolder createHolder = (CreateViewHolder) holder;

            createHolder.createButton.setText(this.utils.localize("CREAR", "CREATE", "CRIAR", "CRÉER", "ERSTELLEN", "СОЗДАТЬ", this.context));
            createHolder.createTitle.setText(this.utils.localize("Crea tu invitación única", "Create your unique invitation", "Crie seu convite exclusivo", "Créez votre invitation unique", "Erstelle deine unikale Einladung", "Создайте свое приглашение", this.context));

            // Outline style in the green RGB 76,218,100 that the other adapters also use.
            this.utils.styleOutlineButton(createHolder.createButton, 76, 218, 100);

            this.utils.applyFont(createHolder.createButton, "bold", this.context);
            this.utils.applyFont(createHolder.createTitle, "regular", this.context);
        } else {
            final InvitationViewHolder invitationHolder = (InvitationViewHolder) holder;

            // Holders are recycled, so the chosen mark and the previous row's target are reset
            // first; otherwise a mark or a late image from an earlier row could show up here.
            invitationHolder.chosenButton.setVisibility(View.INVISIBLE);
            invitationHolder.pendingTarget = null;

            // Numbered items are built-in templates with a localized image
            if (this.items.get(position).get("number") != null) {
                String image = "";
                // A non-empty "image" wins; only when it is missing or empty are the six localized
                // keys read, and each of them must then be present because toString is called on
                // it.
                if ((this.items.get(position).get("image") != null) && (this.items.get(position).get("image").toString().length() > 0)) {
                    image = this.items.get(position).get("image").toString();
                } else {
                    image = this.utils.localize(this.items.get(position).get("imageEs").toString(), this.items.get(position).get("imageEn").toString(), this.items.get(position).get("imagePt").toString(), this.items.get(position).get("imageFr").toString(), this.items.get(position).get("imageDe").toString(), this.items.get(position).get("imageRu").toString(), this.context);
                }
                // The helper loads the image with "emptyfullscreenphoto" as its fallback drawable
                // and registers its work in the activity's imageTargets.
                this.utils.loadImageIntoView(image, "emptyfullscreenphoto", invitationHolder.image, ((Invite)this.context).imageTargets, true, this.context);
                // Built-in templates never show the chosen mark, matching the click handler that
                // refuses to attach them.
                invitationHolder.chosenButton.setVisibility(View.INVISIBLE);
            } else {
                // The callback runs after an asynchronous load. It compares against the image
                // read at bind time, and does nothing to the row once the holder is rebound.
                final String image_ = this.items.get(position).get("image").toString();
                // Each bind creates a new Target, and the holder's pendingTarget identifies the
                // latest one; callbacks from any other target are treated as stale.
                Target target = new Target() {
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorElement) {
                        AppLog.log(InviteTemplatesAdapter.this.tag, "bitmap failed:"+e);

                        // Stale callback: the holder was rebound, so only the strong reference is
                        // dropped and the row is left alone.
                        if (invitationHolder.pendingTarget != this) {
                            if (((Invite)context).imageTargets != null) {
                                ((Invite)context).imageTargets.remove(this);
                            }
                            return;
                        }

                        // The placeholder is looked up by drawable name; its result replaces the
                        // failed image.
                        int resID2 = context.getResources().getIdentifier("emptyfullscreenphoto" , "drawable", context.getPackageName());
                        try {
                            Drawable image2 = context.getResources().getDrawable(resID2);
                            invitationHolder.image.setImageDrawable(image2);
                        } catch (OutOfMemoryError e_) {
                            AppLog.log(InviteTemplatesAdapter.this.tag, "bitmap failed e:"+e_);
                        }

                        if (((Invite)context).imageTargets != null) {
                            ((Invite)context).imageTargets.remove(this);
                        }
                    }
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppLog.log(InviteTemplatesAdapter.this.tag, "bitmap loaded");
                        if (invitationHolder.pendingTarget != this) {
                            if (((Invite)context).imageTargets != null) {
                                ((Invite)context).imageTargets.remove(this);
                            }
                            return;
                        }
                        // Wraps the loaded bitmap with the app's resources so it is scaled for the
                        // screen density.
                        BitmapDrawable image = new BitmapDrawable(context.getResources(), bitmap);
                        invitationHolder.image.setImageDrawable(image);

                        // Once the bitmap has been delivered, the target no longer needs to be
                        // held.
                        if (((Invite)context).imageTargets != null) {
                            ((Invite)context).imageTargets.remove(this);
                        }

                        // The chosen mark appears only after the image has loaded, and only when
                        // the current invitation's image equals the URL read at bind time; for
                        // example, both "a.jpg" shows the mark, while "a.jpg" against "b.jpg"
                        // leaves it hidden.
                        if ((((Invite)InviteTemplatesAdapter.this.context).currentInvitation.get("image") != null) && (((Invite)InviteTemplatesAdapter.this.context).currentInvitation.get("image").toString().equals(image_))) {
                            invitationHolder.chosenButton.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeholder) {
                        AppLog.log(InviteTemplatesAdapter.this.tag, "bitmap onPrepare");
                    }
                };
                // Keep a strong reference so the target is not collected before loading finishes
                if (((Invite)this.context).imageTargets != null) {
                    ((Invite)this.context).imageTargets.add(target);
                }
                // Set before load so that a callback delivered at once from Picasso's memory cache
                // already sees itself as current.
                invitationHolder.pendingTarget = target;
                Picasso.get().load(image_).into(target);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than VIEW_TYPE_INVITATION gets the create layout.
        if (viewType != VIEW_TYPE_INVITATION) {
            View mItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invite_item_invitation_create, parent, false);
            return new CreateViewHolder(mItemView);
        } else {
            View mItemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.invite_item_invitation, parent, false);
            return new InvitationViewHolder(mItemView);
        }

    }

    /**
     * Holds the views of the create row; its click listener is attached once, when the holder is
     * created.
     */
    public class CreateViewHolder extends RecyclerView.ViewHolder {
        Button createButton;
        TextView createTitle;

        public CreateViewHolder(View itemView) {
            super(itemView);

            createButton = (Button) itemView.findViewById(R.id.createButton);
            createTitle = (TextView) itemView.findViewById(R.id.createTitle);

            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gallery activity by its name through the helper.
                    utils.openActivityByName("Invitations", "InvitationsGallery", context);
                }
            });
        }
    }

    /**
     * Holds the views of an image row; pendingTarget is the Target of this holder's latest Picasso
     * load.
     */
    public class InvitationViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Button    chooseButton;
        ImageButton chosenButton;
        Target pendingTarget;

        public InvitationViewHolder(View itemView) {
            super(itemView);

            image   = (ImageView) itemView.findViewById(R.id.imageView);
            chosenButton = (ImageButton) itemView.findViewById(R.id.chosenButton);
            chooseButton  = (Button) itemView.findViewById(R.id.chooseButton);

            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no adapter position, for example while its item is being
                    // removed, ignores the tap.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Numbered built-in templates cannot be attached; a localized toast explains
                    // that the user can create their own.
                    if (items.get(getAdapterPosition()).get("number") != null) {
                        utils.showAlertToast("No puedes adjuntar la plantilla de la invitación pero puedes crear tu propia", "You can't attach the invitation template but can create your own", "Você não pode anexar um modelo do convite, mas pode criar o seu próprio", "Vous ne pouvez pas attacher un modèle de l'invitation, mais vous pouvez créer votre propre invitation", "Du kannst keine Einladungsvorlage anhängen, aber du kannst deine eigene Einladung erstellen", "Вы не можете прикрепить образец приглашения, но можете создать свое собственное", context);
                    } else {
                        // Selecting the already chosen image clears it
                        if ((((Invite)context).currentInvitation.get("image") != null) && (((Invite)context).currentInvitation.get("image").toString().equals(items.get(getAdapterPosition()).get("image").toString()))) {
                            ((Invite)context).currentInvitation.put("image", "");
                        } else {
                            ((Invite)context).currentInvitation.put("image", items.get(getAdapterPosition()).get("image").toString());
                        }
                        ((Invite)context).textChanged = true;
                        // After the image choice flips and textChanged marks the invitation as
                        // edited, every row is rebound so the chosen mark moves to the picked row,
                        // or leaves all rows when the choice was cleared.
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * getItemViewType returns these codes, and onCreateViewHolder picks the matching layout.
     */
    private final static int VIEW_TYPE_CREATE = 1;
    private final static int VIEW_TYPE_INVITATION = 0;
}
