/*
 * Shows a mixed list of header rows and filter rows in a RecyclerView, built from maps in `items`,
 * with `ids` read at the same positions. A row is a header when its map has a "header" key;
 * `getItemViewType` and `onBindViewHolder` both apply that same test. Filter rows load the
 * localized image with Picasso into a Target. The Target is stored in the row view's tag and in
 * the activity's `picassoTargets` list, and is removed from that list once it finishes. The row
 * buttons act on the row's state. Unpurchased filters open `SnapchatEditor` with the row map.
 * Purchased filters are exported: the image is reloaded from Picasso's cache and written by
 * `saveBitmap` to DCIM/Camera/Snapchat. `context` is cast to `SnapchatGallery` in many places, so
 * the adapter only works when created from that activity.
 */
package com.mivedor.wedding.Snapchat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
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

/**
 * Adapter for two row kinds, view type 1 for headers and 0 for filters; its holders, Targets and
 * click handlers all read the outer `items`, `ids` and `context` fields.
 */
public class SnapchatGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag passed to `AppLog` by every log call in this adapter.
     */
    String tag = "SnapchatGalleryAdapter";
    /**
     * Shared helper for localized strings, fonts, toasts and outline button styling.
     */
    WeddingViewHelper helper = new WeddingViewHelper();

    /**
     * One map per row. Keys read here are "header", "image", "imageEs" to "imageRu", "purchased",
     * "saved" and "backgroundPreview".
     */
    private List<Map<String, Object>> items = null;
    Context context;
    
    /**
     * Indexed by the same positions as `items`; an entry is read only when that row's "saved"
     * value parses as true.
     */
    List<String> ids;

    /**
     * `context` must be a `SnapchatGallery` activity, because the Targets and click handlers cast
     * it to reach `picassoTargets` and to request permissions.
     */
    public SnapchatGalleryAdapter(Context context, List<Map<String, Object>> items, List<String> ids) {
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
        return helper.localize(items.get(position).get("imageEs").toString(), items.get(position).get("imageEn").toString(), items.get(position).get("imagePt").toString(), items.get(position).get("imageFr").toString(), items.get(position).get("imageDe").toString(), items.get(position).get("imageRu").toString(), context);
    }

    /**
     * Writes the bitmap as a new PNG file in the public DCIM/Camera/Snapchat folder. It then asks
     * the media scanner to index the file and shows a localized success toast. Failures are only
     * logged, so the caller never learns whether the save worked.
     */
    public void saveBitmap(Bitmap resource) {
        // On API 33 and above this falls through to the save without requesting anything. On API
        // 23 to 32, when the permission is not yet granted, the method requests
        // WRITE_EXTERNAL_STORAGE with code 101 and returns, so nothing is written on that call.
        if (
                androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {    //ask for the WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions((SnapchatGallery) context, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        101);

                return;
            }
        }

        try {    //Camera directory route

            // Builds the folder path under the shared DCIM directory, so the exported filter
            // appears alongside camera photos.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera/Snapchat";

            File newPath = new File(path);

            if (!newPath.exists()) {
                // mkdirs also creates any missing parent folders such as DCIM/Camera.
                newPath.mkdirs();
            }

            // The current time in milliseconds keeps names from separate saves apart, giving names
            // such as Filter followed by a 13-digit number and .png.
            String fileName = "Filter" + Calendar.getInstance().getTimeInMillis() + ".png";

            File photo = new File(newPath, fileName);

            // try-with-resources closes the stream whether or not compress or flush throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(photo)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                fileOutputStream.flush();

            } catch (Exception e) {
                AppLog.log(tag, "Save filter exception:" + e);

                e.printStackTrace();

                return;
            }

            // The scan and the success toast run only when the write above succeeded.
            MediaScannerConnection.scanFile(context, new String[]{photo.getPath()}, new String[]{"image/png"}, null);

            helper.showSuccessToast("Has guardado el filtro", "You have saved the filter", "Você salvou o filtro", "Vous avez sauvegardé le filtre", "Du hast den Filter gespeichert", "Вы сохранили фильтр", context);
        }
        catch(Exception e) {
            // Catches failures outside the write, for example while resolving or creating the
            // folder.
            AppLog.log(tag, "save filter not found:" + e);
        }
    }

    /**
     * Replaces both lists together so their positions stay aligned, then rebinds every visible
     * row.
     */
    public void updateData(List<Map<String, Object>> items, List<String> ids) {
        this.items = items;

        this.ids = ids;

        notifyDataSetChanged();
    }

    /**
     * Holds the views of one filter row. Its listeners are set once, here, and read the row index
     * at click time through `getAdapterPosition`, so a recycled holder acts on the row it
     * currently shows.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImageView;
        ImageView colorImageView;
        ImageView imageView;
        Button imageButton;
        ImageButton previewButton;
        Button customizeButton;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            backgroundImageView = itemView.findViewById(R.id.backgroundImageView);

            colorImageView = itemView.findViewById(R.id.colorImageView);

            imageView = itemView.findViewById(R.id.imageView);

            imageButton = itemView.findViewById(R.id.imageButton);

            previewButton = itemView.findViewById(R.id.previewButton);

            customizeButton = itemView.findViewById(R.id.customizeButton);

            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is returned when the row was removed or the data changed and
                    // layout has not caught up; indexing `items` with it would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The preview screen is opened only with camera permission. Otherwise request
                    // code 102 is sent to the activity, and the user must tap again after
                    // granting.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(context, FilterPreview.class);

                        intent.putExtra("filterImage", localizedImage(getAdapterPosition()));

                        // Only the key's presence is checked, so any non-null "purchased" value,
                        // even false, counts as purchased.
                        if (items.get(getAdapterPosition()).get("purchased") != null) {
                            intent.putExtra("purchased", true);
                        }

                        context.startActivity(intent);
                    }
                    else {    //permission not granted.
                        //Show(or-not) the system permission popup and pass the result to onRequestPermissionsResult
                        ActivityCompat.requestPermissions((SnapchatGallery) context, new String [] { Manifest.permission.CAMERA },
                                102);
                    }
                }
            });

            customizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Purchased rows export the image instead of opening the editor; the label set
                    // in `onBindViewHolder` shows EXPORT for these rows.
                    if (items.get(getAdapterPosition()).get("purchased") != null) {
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap resource, Picasso.LoadedFrom from) {
                                AppLog.log(tag, "bitmap loaded");

                                saveBitmap(resource);

                                // The Target drops itself from the activity list once done, so the
                                // list holds only loads still in flight.
                                if (((SnapchatGallery) context).picassoTargets != null) {
                                    ((SnapchatGallery) context).picassoTargets.remove(this);
                                }
                            }
                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                AppLog.log(tag, "bitmap failed:" + e);

                                if (((SnapchatGallery) context).picassoTargets != null) {
                                    ((SnapchatGallery) context).picassoTargets.remove(this);
                                }
                            }
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                                AppLog.log(tag, "bitmap onPrepare");
                            }
                        };

                        // Picasso keeps only a weak reference to a Target, so this strong
                        // reference keeps the export Target alive until one of its callbacks runs.
                        if (((SnapchatGallery) context).picassoTargets != null) {
                            ((SnapchatGallery) context).picassoTargets.add(target);
                        }

                        RequestCreator requestCreator = Picasso.get().load(localizedImage(getAdapterPosition()));

                        // OFFLINE makes Picasso skip the network and serve the image only from its
                        // cache. An image that was never cached ends in `onBitmapFailed`, and
                        // nothing is saved.
                        requestCreator.networkPolicy(NetworkPolicy.OFFLINE);

                        requestCreator.into(target);
                    }
                    else {
                        // The row map goes to the editor as a Serializable extra, so the cast
                        // needs every row map to be a HashMap.
                        Intent intent = new Intent(context, SnapchatEditor.class);

                        intent.putExtra("filterMap", (HashMap) items.get(getAdapterPosition()));

                        // Parsing `toString()` accepts both a Boolean true and a string such as
                        // "true" or "TRUE"; any other value leaves `idString` out.
                        if (items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            intent.putExtra("idString", ids.get(getAdapterPosition()));
                        }

                        context.startActivity(intent);
                    }
                }
            });

            // Tapping the image opens the editor only for unpurchased filters; for purchased ones
            // the tap does nothing.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (items.get(getAdapterPosition()).get("purchased") == null) {
                        Intent intent = new Intent(context, SnapchatEditor.class);

                        intent.putExtra("filterMap", (HashMap) items.get(getAdapterPosition()));

                        if (items.get(getAdapterPosition()).get("saved") != null && Boolean.parseBoolean(items.get(getAdapterPosition()).get("saved").toString())) {
                            intent.putExtra("idString", ids.get(getAdapterPosition()));
                        }

                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Holds the title view of a header row.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.headerTitle);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must match the header test in `onBindViewHolder`, because that method casts the holder on
     * the same condition.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).get("header") != null) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 gets the filter row layout.
        if (viewType != 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_gallery_item, parent,
                    false);

            return new ItemViewHolder(itemView);
        }
        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.snapchat_gallery_item_header, parent,
                    false);

            return new HeaderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Same test as `getItemViewType`, so the holder here was created as a `HeaderViewHolder`
        // and the cast holds.
        if (items.get(position).get("header") != null) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;

            headerViewHolder.titleView.setText(items.get(position).get("header").toString());

            helper.applyFont(headerViewHolder.titleView, "bold", context);
        }
        else {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;

            //image loading handling
            itemViewHolder.previewButton.setVisibility(View.GONE);

            // Throws if the row lacks a non-empty "image" and any of the six per-language keys.
            String finalLocalizedImageString = localizedImage(position);

            if (finalLocalizedImageString != null && finalLocalizedImageString.length() > 0) {
                AppLog.log(tag, "Image url:" + finalLocalizedImageString);

                // Both callbacks first compare the row's tag with this Target. If the holder was
                // rebound in the meantime, the result belongs to an old row, and the Target just
                // unregisters itself.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap resource, Picasso.LoadedFrom from) {
                        AppLog.log(tag, "bitmap loaded");

                        if (itemViewHolder.itemView.getTag() != this) {
                            if (((SnapchatGallery) context).picassoTargets != null) {
                                ((SnapchatGallery) context).picassoTargets.remove(this);
                            }

                            return;
                        }

                        try {
                            // Cycles three backgrounds by position. Multiples of 3 (0, 3, 6, 9)
                            // get background3, the remaining even ones (2, 4, 8) get background2,
                            // and the rest (1, 5, 7) get background1.
                            if (position % 3 == 0) {
                                itemViewHolder.backgroundImageView.setImageResource(R.drawable.snapchat_background3);
                            }
                            else if (position % 2 == 0) {
                                itemViewHolder.backgroundImageView.setImageResource(R.drawable.snapchat_background2);
                            }
                            else {
                                itemViewHolder.backgroundImageView.setImageResource(R.drawable.snapchat_background1);
                            }
                        }
                        catch(OutOfMemoryError e) {
                            AppLog.log("commonVoids", "getDrawable error:" + e);

                            // After an OutOfMemoryError, the same choice is decoded directly and
                            // scaled down to 270 by 585 pixels to use less memory.
                            if (position % 3 == 0) {
                                itemViewHolder.backgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.snapchat_background3), 270, 585, false));
                            }
                            else if (position % 2 == 0) {
                                itemViewHolder.backgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.snapchat_background2), 270, 585, false));
                            }
                            else {
                                itemViewHolder.backgroundImageView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.snapchat_background1), 270, 585, false));
                            }
                        }

                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), resource);

                        itemViewHolder.imageView.setImageDrawable(drawable);

                        if (((SnapchatGallery) context).picassoTargets != null) {
                            ((SnapchatGallery) context).picassoTargets.remove(this);
                        }

                        // Made visible only here, so the preview is available only for rows whose
                        // image loaded.
                        itemViewHolder.previewButton.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        AppLog.log(tag, "bitmap failed:" + e);

                        if (itemViewHolder.itemView.getTag() != this) {
                            if (((SnapchatGallery) context).picassoTargets != null) {
                                ((SnapchatGallery) context).picassoTargets.remove(this);
                            }

                            return;
                        }

                        Drawable drawable;

                        // The placeholder drawable is resolved by name at run time rather than
                        // through an R constant.
                        int resourceInt = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", context.getPackageName());
                        try {
                            drawable =
                                    context.getResources().getDrawable(resourceInt);

                            itemViewHolder.imageView.setImageDrawable(drawable);
                        }
                        catch (OutOfMemoryError ex) {
                            AppLog.log(tag, "bitmap failed e:" + ex);
                        }

                        if (((SnapchatGallery) context).picassoTargets != null) {
                            ((SnapchatGallery) context).picassoTargets.remove(this);
                        }
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        AppLog.log(tag, "bitmap onPrepare");
                    }
                };

                // The tag marks which Target this row expects. A later bind replaces or clears it,
                // and that makes earlier Targets ignore their results.
                itemViewHolder.itemView.setTag(target);

                // Keeps the Target strongly reachable while Picasso holds only a weak reference to
                // it.
                if ((((SnapchatGallery) context).picassoTargets) != null) {
                    ((SnapchatGallery) context).picassoTargets.add(target);
                }

                RequestCreator requestCreator = Picasso.get().load(finalLocalizedImageString);

                // Picasso decodes the image at 324 by 702 pixels instead of its full size.
                requestCreator.resize(324, 702);

                requestCreator.into(target);
            }
            else {
                // Clearing the tag makes any Target still loading for this holder's previous row
                // find a mismatch and stop.
                itemViewHolder.itemView.setTag(null);

                Drawable drawable;

                int resourceInt = context.getResources().getIdentifier("emptyfullscreenphoto", "drawable", context.getPackageName());
                try {
                    drawable =
                            context.getResources().getDrawable(resourceInt);

                    itemViewHolder.imageView.setImageDrawable(drawable);
                }
                catch (OutOfMemoryError ex) {
                    AppLog.log(tag, "bitmap failed e:" + ex);
                }
            }

            //backgroundPreview handling
            if (items.get(position).get("backgroundPreview") != null) {
                // Expects "red", "green", "blue" and "alpha" as fractions from 0 to 1, each scaled
                // to a 0 to 255 channel. For example, 0.5 times 255 is 127.5, which rounds to 128.
                HashMap colorSelectorMap = (HashMap) items.get(position).get("backgroundPreview");

                int red = Math.round(Float.parseFloat(colorSelectorMap.get("red").toString()) * 255f);
                int green =  Math.round(Float.parseFloat(colorSelectorMap.get("green").toString()) * 255f);
                int blue =  Math.round(Float.parseFloat(colorSelectorMap.get("blue").toString()) * 255f);
                int alpha =  Math.round(Float.parseFloat(colorSelectorMap.get("alpha").toString()) * 255f);

                itemViewHolder.colorImageView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            else {
                // Default overlay when no preview color is given: black at alpha 122 of 255,
                // roughly half transparent.
                itemViewHolder.colorImageView.setBackgroundColor(Color.argb(122, 0, 0, 0));
            }

            // The label follows the click behavior. Purchased rows show EXPORT in blue, saved rows
            // show EDIT, and the rest show CUSTOMIZE, both of those in green.
            if (items.get(position).get("purchased") != null) {
                itemViewHolder.customizeButton.setText(helper.localize("EXPORTAR", "EXPORT", "EXPORTAR", "EXPORTER", "EXPORTIEREN", "ЭКСПОРТ", context));

                helper.styleOutlineButton(itemViewHolder.customizeButton, 0, 122, 255);

                itemViewHolder.customizeButton.setTextColor(Color.argb(255, 0, 122, 255));
            }
            else {
                if (items.get(position).get("saved") != null) {
                    itemViewHolder.customizeButton.setText(helper.localize("EDITAR", "EDIT", "EDITAR", "MODIFIER", "BEARBEITEN", "ИЗМЕНИТЬ", context));
                }
                else {
                    itemViewHolder.customizeButton.setText(helper.localize("PERSONALIZAR", "CUSTOMIZE", "PERSONALIZAR", "PERSONNALISER", "ANPASSEN", "ВЫБРАТЬ", context));
                }

                helper.styleOutlineButton(itemViewHolder.customizeButton, 76, 218, 100);

                itemViewHolder.customizeButton.setTextColor(Color.argb(255, 76, 218, 100));
            }

            // Applied after the text and style are set, on every bind, since a recycled holder may
            // come from a row in another state.
            helper.applyFont(itemViewHolder.customizeButton, "bold", context);
        }
    }
}
