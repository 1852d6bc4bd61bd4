/*
 * Turns the result of a camera capture or a gallery pick into a Bitmap. getImageFromResult treats
 * the result as a camera image when it has no data URI or its URI contains the fixed temp cache
 * file path; otherwise it uses the returned URI. resizeBitmap decodes the image at progressively
 * finer sample sizes until it is wide enough, and rotateBitmap turns it by an angle taken from
 * EXIF for camera images or from MediaStore for picked ones. Decoding failures yield a blank
 * bitmap and lookup failures yield zero rotation, so these cases do not throw.
 */
package com.mivedor.wedding.Other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivedor.wedding.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImagePicker {
    /**
     * resizeBitmap stops trying finer sample sizes once a decoded width reaches this value.
     */
    public static int targetWidth = 1080;

    /**
     * A larger inSampleSize decodes fewer pixels per dimension, trading detail for memory.
     */
    private static Bitmap decodeSampled(Context context, Uri selectedImage, int inSampleSize) {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = inSampleSize;
        AssetFileDescriptor fileDescriptor = null;
        try {
            if (selectedImage.getAuthority() == null) AppLog.debug("ImagePicker", "AUTHORITY NULL");
            else AppLog.debug("ImagePicker", "AUTHORITY NOT NULL");
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // This blank 200x200 bitmap is returned when the URI cannot be opened or decoding yields
        // null, so callers never receive null from here.
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        if (fileDescriptor != null) {
            try {
                Bitmap d = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, o2);
                if (d != null) b = d;
                AppLog.info("ImagePicker", o2.inSampleSize + " sample method bitmap ... " + b.getWidth() + " " + b.getHeight());
            } catch (OutOfMemoryError o) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSampleSize;
                opts.inJustDecodeBounds = false;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inDither = true;
                Bitmap d = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, opts);
                if (d != null) b = d;
            } finally {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b;
    }

    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        AppLog.info("ImagePicker", "getImageFromResult, resultCode: " + resultCode);
        Bitmap bm = null;
        boolean imageFromCamera = false;
        File imageFile = getTempFile(context);

        // A cancelled result or a null intent makes the method return null.
        if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            if (imageReturnedIntent != null && imageReturnedIntent.getData() == null || imageReturnedIntent.getData().toString().contains(imageFile.toString()))
                imageFromCamera = true;

            Uri selectedImage;
            if (imageFromCamera) selectedImage = Uri.fromFile(imageFile);
            else selectedImage = imageReturnedIntent.getData();

            AppLog.info("ImagePicker", "selectedImage: " + selectedImage);
            // Resizing happens before rotation, so the rotation matrix works on the smaller
            // bitmap.
            final Bitmap imgBitmap = resizeBitmap(context, selectedImage);
            bm = rotateBitmap(imgBitmap, getRotation(context, selectedImage, imageFromCamera));
        }

        return bm;
    }

    private static Bitmap resizeBitmap(Context context, Uri selectedImage) {
        Bitmap imgBitmap;
        // The sizes run from coarse to fine, so the first try uses the least memory.
        int[] sampleSizes = new int[]{5, 3, 2, 1};
        int i = 0;
        // For example, if sample 5 gives a width of 800, which is below 1080, the loop tries 3; if
        // that gives 1333, it stops there. If every width stays narrow, as with the 200-wide
        // fallback, it ends after sample 1 and returns that result.
        do {
            imgBitmap = decodeSampled(context, selectedImage, sampleSizes[i]);
            AppLog.info("ImagePicker", "resizer: new bitmap width = " + imgBitmap.getWidth());
            i++;
        } while (imgBitmap.getWidth() < targetWidth && i < sampleSizes.length);
        return imgBitmap;
    }

    private static int getRotation(Context context, Uri selectedImage, boolean imageFromCamera) {
        int rotation;
        // A camera image is a local file whose EXIF data can be read by path, while a picked image
        // is a content URI queried through MediaStore.
        if (imageFromCamera) rotation = getExifRotation(context, selectedImage);
        else rotation = getMediaRotation(context, selectedImage);
        AppLog.info("ImagePicker", "Image rotation: " + rotation);
        return rotation;
    }

    private static int getExifRotation(Context context, Uri selectedImage) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(selectedImage, null);
            // getPath only names a readable file for file URIs, which is what the camera branch
            // builds with Uri.fromFile. Any exception leaves the rotation at 0.
            ExifInterface exif = new ExifInterface(selectedImage.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three plain rotations, including flips, fall through and
            // give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static int getMediaRotation(Context context, Uri photoUri) {
        Cursor cursor = null;
        int result = 0;
        String[] filePathColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
        try {
            cursor = context.getContentResolver().query(photoUri, filePathColumn, null, null, null);
            // A null cursor or an empty result gives a rotation of 0.
            if (cursor == null || !cursor.moveToFirst()) return result;
            // A missing column gives an index of -1, and getInt then throws; the empty catch turns
            // that into a result of 0.
            int rotationIndex = cursor.getColumnIndex(filePathColumn[0]);
            result = cursor.getInt(rotationIndex);
        } catch (Exception e) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private static File getTempFile(Context context) {
        // The fixed name gives the same path on every call, which is what the camera check in
        // getImageFromResult compares against.
        final File imageFile = new File(context.getExternalCacheDir(), "tempImage");
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    private static Bitmap rotateBitmap(Bitmap bm, int rotation) {
        Bitmap resultBitmap = bm;
        // A rotation of 0 returns the same instance. Otherwise a new filtered bitmap is created,
        // and 90 or 270 degrees swaps its width and height.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            resultBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return resultBitmap;
    }

}
