/*
 * Feeds a RecyclerView with a mixed list of header rows and invitation cards, where each row is a
 * string-keyed map and a parallel ids list holds the saved invitation's identifier at the same
 * index. Binding a card loads its image through Picasso into a Target that is also stored as the
 * item view's tag, so callbacks arriving after the row was rebound are ignored. The card buttons
 * open the preview or the editor activity, or, for purchased entries, reload the image from
 * Picasso's cache only and write it as a JPEG under DCIM/Camera. The context is cast to
 * InvitationsGallery whenever its picassoTargets list is used or a permission is requested, so the
 * adapter must be created with that activity.
 */
package com.mivedor.wedding.Invitations;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitationsGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to start activities, read resources and localize text, and cast to InvitationsGallery
     * in button handlers, image callbacks and the permission request.
     */
    Context context;
    /**
     * One map per row: a non-null "header" makes a header row; card rows are read for "image", the
     * six per-language image keys, "purchased" and "saved".
     */
    private List<Map<String, Object>> items = null;
    /**
     * Indexed by the same adapter position as items and read only for saved entries, so both lists
     * must stay the same length and in the same order.
     */
    List<String> ids;
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_ITEM = 0;
    /**
     * Log tag passed to AppLog by every callback and by saveBitmap.
     */
    String tag = "InvitationsGalleryAdapter";
    /**
     * Supplies localization, fonts, toasts and outline button styling for the rows.
     */
    WeddingViewHelper utils = new WeddingViewHelper();

    /**
     * Listeners are attached once here and call getAdapterPosition at tap time, so a recycled
     * holder always acts on the row it currently shows.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        Button customizeButton, editButton;
        ImageButton previewButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            editButton = (Button) itemView.findViewById(R.id.imageButton);
            previewButton = (ImageButton) itemView.findViewById(R.id.previewButton);
            customizeButton = (Button) itemView.findViewById(R.id.customizeButton);
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the holder was removed or the data changed and layout has
                    // not caught up; indexing items with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent previewIntent = new Intent(context, InvitationPreview.class);
                    // Sends the same URL string that onBindViewHolder loaded for this row.
                    previewIntent.putExtra("invitationImage", localizedImage(getAdapterPosition()));
                    context.startActivity(previewIntent);

                }
            });
            customizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Any non-null "purchased" value counts as purchased, whatever it holds, and
                    // turns this button into an export.
                    if (items.get(getAdapterPosition()).get("purchased") != null) {
                        Target picassoTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                AppLog.log(tag, "bitmap loaded");
                                // saveBitmap may only request the storage permission and return,
                                // in which case the user has to tap again after granting it.
                                saveBitmap(bitmap);
                                if (((InvitationsGallery) context).picassoTargets != null) {
                                    ((InvitationsGallery) context).picassoTargets.remove(this);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                AppLog.log(tag, "bitmap failed:" + e);
                                if (((InvitationsGallery) context).picassoTargets != null) {
                                    ((InvitationsGallery) context).picassoTargets.remove(this);
                                }
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                AppLog.log(tag, "bitmap onPrepare");
                            }
                        };
                        // Picasso keeps only a weak reference to a Target, so holding it in the
                        // activity's list keeps it from being collected before a callback fires
                        // and removes it.
                        if (((InvitationsGallery) context).picassoTargets != null) {
                            ((InvitationsGallery) context).picassoTargets.add(picassoTarget);
                        }
                        RequestCreator requestCreator = Picasso.get().load(localizedImage(getAdapterPosition()));
                        // OFFLINE makes Picasso answer from its caches only; if the image is not
                        // cached the load fails, onBitmapFailed only logs, and nothing is saved.
                        // No resize is applied, so the full-size image is exported rather than the
                        // card thumbnail.
                        requestCreator.networkPolicy(NetworkPolicy.OFFLINE).into(picassoTarget);
                    } else {
                        Intent editorActivity = new Intent(context, InvitationEditor.class);
                        // The cast requires the row map to be a HashMap; the editor receives the
                        // whole map as a Serializable extra.
                        editorActivity.putExtra("invitationMap", (HashMap) items.get(getAdapterPosition()));
                        // The id is passed only when "saved".toString() parses as true, ignoring
                        // case: Boolean.TRUE or "TRUE" passes it, while "yes" or false opens the
                        // editor without an id.
                        if (items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            editorActivity.putExtra("idString", ids.get(getAdapterPosition()));
                        }
                        context.startActivity(editorActivity);
                    }
                }
            });
            // For unpurchased rows this repeats the customize button's editor launch; for
            // purchased rows a tap does nothing.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (items.get(getAdapterPosition()).get("purchased") == null) {
                        Intent editorActivity = new Intent(context, InvitationEditor.class);
                        editorActivity.putExtra("invitationMap", (HashMap) items.get(getAdapterPosition()));
                        if (items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            editorActivity.putExtra("idString", ids.get(getAdapterPosition()));
                        }
                        context.startActivity(editorActivity);
                    }
                }
            });
        }
    }

    // Provide a direct reference to each of the views within a data item
// Used to cache the views within the item layout for fast access
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // Bound to the "header" value in onBindViewHolder.
            title = (TextView) itemView.findViewById(R.id.headerTitle);
        }
    }

    /**
     * The lists are kept as given rather than copied, so changing them from outside needs a notify
     * call; updateData replaces them and refreshes.
     */
    public InvitationsGalleryAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
        this.context = context;
        this.items = items;
        this.ids = ids;
        LayoutInflater.from(context);
    }

    /**
     * A non-empty "image" wins. Otherwise all six per-language keys must be present, because
     * toString() on a missing one throws, and localize picks the app language's one.
     */
    String localizedImage(int position) {
        if (items.get(position).get("image") != null && items.get(position).get("image").toString().length() > 0) {
            return items.get(position).get("image").toString();
        }
        return utils.localize(items.get(position).get("imageEs").toString(), items.get(position).get("imageEn").toString(), items.get(position).get("imagePt").toString(), items.get(position).get("imageFr").toString(), items.get(position).get("imageDe").toString(), items.get(position).get("imageRu").toString(), context);
    }

    /**
     * Writes the bitmap as DCIM/Camera/<localized folder>/<localized name><millis>.jpg, registers
     * it with the media scanner and shows a success toast; any failure in the write path ends in
     * the outer catch and the error toast instead.
     */
    public void saveBitmap(Bitmap bitmap) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            int i = Build.VERSION.SDK_INT;
            // Without the permission, from M up to but excluding TIRAMISU, this requests it with
            // code 101 and returns without saving. Below M it falls through and writes directly. On TIRAMISU
            // and later it falls through without asking.
            if (i >= Build.VERSION_CODES.M && i < Build.VERSION_CODES.TIRAMISU) {
                // The cast requires the context to be the InvitationsGallery activity, which
                // receives the result under request code 101.
                ActivityCompat.requestPermissions((InvitationsGallery) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        File file = null;
        try {
            // With English as the app language this yields the public DCIM directory followed by
            // "/Camera/Invitations".
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/" + utils.localize("Invitaciones", "Invitations", "Convites", "Invitations", "Einladungen", "Приглашения", context);
            File dir = new File(filePath);
            // The result of mkdirs is not checked; if the folder still does not exist, opening the
            // output stream throws and the error toast is shown.
            if (!dir.exists()) {
                // mkdirs also creates any missing parent folders such as DCIM/Camera.
                dir.mkdirs();
            }

            // The empty string makes the timestamp concatenate as text, giving names such as
            // Invitation1234567890123.jpg; two saves in the same millisecond would target the same
            // file.
            String targetFilename = utils.localize("Invitación", "Invitation", "Convite", "Invitation", "Einladung", "Приглашение", context) + "" + Calendar.getInstance().getTimeInMillis() + ".jpg";
            file = new File(dir, targetFilename);
            // try-with-resources closes the stream even when compress or flush throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG quality the API accepts.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                fileOutputStream.flush();
            } catch (Exception e) {
                AppLog.log(tag, "Save filter exception:" + e);
                e.printStackTrace();
                // Rethrowing sends the failure to the outer catch so the error toast is shown
                // instead of the success toast.
                throw e;
            }
            // Scanning adds the new file to the media store so gallery apps list it; no completion
            // callback is needed.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpg"}, null);

            utils.showSuccessToast("Has guardado la invitación", "You have saved the invitation", "Você salvou convite", "Vous avez sauvegardé l'invitation", "Du hast die Einladung gespeichert", "Вы сохранили приглашение", context);

        } catch (Exception e) {
            AppLog.log(tag, "save filter not found:" + e);
            utils.showErrorToast("Error al guardar la invitación", "Error while saving the invitation", "Erro ao salvar convite", "Erreur de sauvegarde de l'invitation", "Beim Speichern der Einladung ist ein Fehler aufgetreten", "Ошибка при сохранении приглашения", context);
        }

    }

    /**
     * Replaces both lists together and rebinds every row, keeping items and ids aligned by index.
     */
    public void updateData(List<Map<String, Object>> data, List<String> ids) {
        this.items = data;
        this.ids = ids;
        notifyDataSetChanged();
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than TYPE_HEADER gets the card layout and an ItemViewHolder.
        if (viewType != TYPE_HEADER) {

            // Inflate the custom layout
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitations_gallery_item, parent, false);

            // Return a new holder instance
            ItemViewHolder viewHolder = new ItemViewHolder(contactView);
            return viewHolder;
        }

        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.invitations_gallery_item_header, parent, false);

        // Return a new holder instance
        HeaderViewHolder viewHolder = new HeaderViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Must use the same key test as onBindViewHolder, or a holder would be cast to the wrong
        // class.
        return items.get(position).get("header") == null ? TYPE_ITEM : TYPE_HEADER;
    }


    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // Same test as getItemViewType, which makes the cast below match the holder created for
        // this row.
        if (items.get(position).get("header") != null) {
            // Get the data model based on position
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.title.setText(items.get(position).get("header").toString());

            utils.applyFont(holder.title, "bold", context);

        } else {
            // Get the data model based on position
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Reset on every bind because a recycled holder may still show the button from its
            // previous row; the load callback shows it again once the image arrives.
            holder.previewButton.setVisibility(View.GONE);


            String invitationImage = localizedImage(position);
            if (invitationImage != null && invitationImage.length() > 0) {
                AppLog.log(tag, "Image url:" + invitationImage);
                Target picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        AppLog.log(tag, "bitmap loaded");
                        // Each bind stores its new Target as the view's tag, so a Target from an
                        // earlier bind sees a different tag, unregisters itself and leaves the
                        // current image alone.
                        if (holder.itemView.getTag() != this) {
                            if (((InvitationsGallery) context).picassoTargets != null) {
                                ((InvitationsGallery) context).picassoTargets.remove(this);
                            }
                            return;
                        }
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        holder.image.setImageDrawable(drawable);

                        if (((InvitationsGallery) context).picassoTargets != null) {
                            ((InvitationsGallery) context).picassoTargets.remove(this);
                        }
                        // The anonymous Target captures the position it was bound with, and
                        // only the holder's latest load gets here.
                        if (items.get(position).get("purchased") == null) {
                            holder.previewButton.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        AppLog.log(tag, "bitmap failed:" + e);
                        if (holder.itemView.getTag() != this) {
                            if (((InvitationsGallery) context).picassoTargets != null) {
                                ((InvitationsGallery) context).picassoTargets.remove(this);
                            }
                            return;
                        }

                        String packageName = context.getPackageName();
                        // The placeholder is looked up by name at run time; an OutOfMemoryError
                        // while loading it is logged and leaves the view's previous drawable.
                        int resId = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", packageName);
                        try {
                            Drawable d = context.getResources().getDrawable(resId);
                            holder.image.setImageDrawable(d);
                        } catch (OutOfMemoryError e2) {
                            AppLog.log(tag, "bitmap failed e:" + e2);
                        }

                        if (((InvitationsGallery) context).picassoTargets != null) {
                            ((InvitationsGallery) context).picassoTargets.remove(this);
                        }

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        AppLog.log(tag, "bitmap onPrepare");
                    }
                };
                // The tag is set before the request starts because Picasso can deliver a
                // memory-cached bitmap synchronously inside into(), and the tag check must already
                // match.
                holder.itemView.setTag(picassoTarget);
                if (((InvitationsGallery) context).picassoTargets != null) {
                    ((InvitationsGallery) context).picassoTargets.add(picassoTarget);
                }
                RequestCreator requestCreator = Picasso.get().load(invitationImage);
                // Card images are decoded at 411 by 576 pixels to limit memory.
                requestCreator.resize(411, 576);
                requestCreator.into(picassoTarget);

            } else {
                // Clearing the tag makes any pending Target from an earlier bind fail its tag
                // check, so it cannot replace the placeholder set below.
                holder.itemView.setTag(null);
                String packageName = context.getPackageName();
                int resId = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", packageName);
                try {
                    Drawable d = context.getResources().getDrawable(resId);
                    holder.image.setImageDrawable(d);
                } catch (OutOfMemoryError e2) {
                    AppLog.log(tag, "bitmap failed e:" + e2);
                }
            }


            // Purchased rows show EXPORT in blue (0, 122, 255), matching the export path of the
            // customize listener.
            if (items.get(position).get("purchased") != null) {
                holder.customizeButton.setText(utils.localize("EXPORTAR", "EXPORT", "EXPORTAR", "EXPORTER", "EXPORTIEREN", "ЭКСПОРТ", context));

                utils.styleOutlineButton(holder.customizeButton, 0, 122, 255);
                holder.customizeButton.setTextColor(Color.argb(255, 0, 122, 255));


            } else {
                // Any non-null "saved" shows EDIT, whereas the click handlers pass the id only
                // when the value parses as true.
                if (items.get(position).get("saved") != null) {
                    holder.customizeButton.setText(utils.localize("EDITAR", "EDIT", "EDITAR", "MODIFIER", "BEARBEITEN", "ИЗМЕНИТЬ", context));

                } else {
                    holder.customizeButton.setText(utils.localize("PERSONALIZAR", "CUSTOMIZE", "PERSONALIZAR", "PERSONNALISER", "ANPASSEN", "ВЫБРАТЬ", context));

                }
                // Unsaved and saved rows both use the green outline (76, 218, 100), restyled on
                // every bind so recycled holders lose a previous row's blue.
                utils.styleOutlineButton(holder.customizeButton, 76, 218, 100);
                holder.customizeButton.setTextColor(Color.argb(255, 76, 218, 100));
            }
            utils.applyFont(holder.customizeButton, "bold", context);

        }

    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // Header rows are counted alongside cards, since both live in the same items list.
        return items.size();
    }
}
