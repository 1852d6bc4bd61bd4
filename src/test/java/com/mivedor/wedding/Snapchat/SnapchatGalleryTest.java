/*
 * Robolectric tests for the Snapchat filter gallery, which opens straight from the app's start
 * when the stored profile selects filter mode. The list shows a Saved header, the saved filter, a
 * Templates header and a template, read through row(), which lays the list out first. Its help
 * button opens a web page, and a template's preview opens the filter over the camera. Without
 * camera permission, the preview asks for it and explains a denial.
 */
package com.mivedor.wedding.Snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.Password.Password;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SnapchatGalleryTest extends AppTestBase {

    /** The login's filter-only mode: the admin's stored profile opens the filter gallery at start. */
    static SnapchatGallery openGallery() {
        profile().edit().putString("eventNumber", EVENT).putInt("userId", 2)
                .putString("eventTitle", "Anna&Ben2025").putString("eventOrInvitation", "filter").apply();
        Password password = startApp();
        return next(password, SnapchatGallery.class);
    }

    /**
     * Lays the list out before the lookup; findViewHolderForAdapterPosition returns null, and this
     * method then throws, for a row that was not laid out.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsSavedFiltersAndTemplates() {
        SnapchatGallery gallery = openGallery();
        RecyclerView list = gallery.findViewById(R.id.listView);
        // The four rows are the Saved header, the one saved filter, the Templates header and the
        // one template.
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(showsText(row(list, 0), "Saved"));
        // A saved filter's button reads EDIT, while a template's reads CUSTOMIZE.
        assertEquals("EDIT", ((Button) row(list, 1).findViewById(R.id.customizeButton)).getText().toString());
        assertTrue(showsText(row(list, 2), "Templates"));
        assertEquals("CUSTOMIZE", ((Button) row(list, 3).findViewById(R.id.customizeButton)).getText().toString());
        // the saved filter's backgroundPreview: black at half opacity
        assertEquals(0x80000000, ((ColorDrawable) row(list, 1).findViewById(R.id.colorImageView).getBackground()).getColor());
    }

    @Test
    public void helpButtonOpensTheWebPage() {
        SnapchatGallery gallery = openGallery();
        gallery.findViewById(R.id.footerButton).performClick();
        // The help button starts WebController with the page address in the "url" extra.
        Intent help = shadowOf(gallery).getNextStartedActivity();
        assertEquals(WebController.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").startsWith("https://businesshelp.snapchat.com/"));
    }

    @Test
    public void previewShowsTheFilterOverTheCamera() {
        // Camera permission is granted before opening so the preview can start the camera without
        // asking.
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.CAMERA);
        SnapchatGallery gallery = openGallery();
        View preview = row(gallery.findViewById(R.id.listView), 3).findViewById(R.id.previewButton);
        // The preview button only becomes visible after the row finishes loading, so the test
        // waits before clicking.
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        preview.performClick();
        FilterPreview filter = next(gallery, FilterPreview.class);
        // The preview gets the template's image path in the filterImage extra and starts the
        // camera preview.
        assertTrue(filter.getIntent().getStringExtra("filterImage").endsWith("seed/filter1.png"));
        assertTrue(shadowOf(filter.camera).isPreviewing());
        waitFor(() -> ((ImageView) filter.findViewById(R.id.imageView)).getDrawable() != null);
    }

    @Test
    public void previewWithoutCameraAccessAsksForItAndExplainsADenial() {
        SnapchatGallery gallery = openGallery();
        View preview = row(gallery.findViewById(R.id.listView), 3).findViewById(R.id.previewButton);
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        preview.performClick();
        // The same request code is passed back with -1, which is PackageManager.PERMISSION_DENIED,
        // to trigger the explanation dialog.
        assertEquals(102, shadowOf(gallery).getLastRequestedPermission().requestCode);
        gallery.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No access to Camera"));
    }
}
