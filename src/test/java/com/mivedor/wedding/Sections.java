package com.mivedor.wedding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the section tests share: list rows, typing into them, and a picture from the gallery. */
public final class Sections {

    private Sections() {
    }

    /** Lays the list out tall enough for all its rows and returns the row view at position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, Math.max(list.getMeasuredHeight(), 20000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void type(RecyclerView list, int position, int id, String text) {
        EditText field = row(list, position).findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /** Drags the row at from onto the row at to, as the list's touch helper reports a drag. */
    public static void drag(RecyclerView list, int from, int to) throws ReflectiveOperationException {
        androidx.recyclerview.widget.ItemTouchHelper touchHelper = (androidx.recyclerview.widget.ItemTouchHelper) list.getItemDecorationAt(0);
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        row(list, 0);
        ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(touchHelper)).onMove(list,
                list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
    }


    /** Whether the Storage stand-in holds the object at path. */
    public static boolean stored(String path) {
        return new File(com.google.firebase.firestore.FirestoreBackend.storageRoot(), path).isFile();
    }

    /** Answers the gallery pick the activity started last with a small picture file. */
    public static void pickPicture(Activity activity) throws IOException {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
