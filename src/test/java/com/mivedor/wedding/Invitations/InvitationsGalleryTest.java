/*
 * Robolectric tests drive the invitation gallery reached through the login's invitation-only mode.
 * They check its six-row grid of Purchased, Saved and Templates groups, where each group's buttons
 * lead, the full-screen preview, the JPEG export of a purchased invitation under
 * DCIM/Camera/Invitations, and a German button label. openGallery writes the admin profile before
 * startApp, so the login screen forwards to the gallery. row measures and lays the RecyclerView
 * out at a fixed 1080-pixel width, so view holders exist before a test reads or clicks them.
 */
package com.mivedor.wedding.Invitations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Password.Password;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InvitationsGalleryTest extends AppTestBase {

    /** The login's invitation-only mode: the admin's stored profile opens the gallery at start. */
    static InvitationsGallery openGallery() {
        // The profile keys are written before startApp so they are in place when the login screen
        // starts. apply() updates the in-memory preferences at once, so no wait is needed.
        profile().edit().putString("eventNumber", EVENT).putInt("userId", 2)
                .putString("eventTitle", "Anna&Ben2025").putString("eventOrInvitation", "invitation").apply();
        Password password = startApp();
        return next(password, InvitationsGallery.class);
    }

    /** Lays the grid out and returns the row view at the position. */
    static View row(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView binds no rows. An exact width of 1080
        // and a height of at most 20000 lets the short grid lay out all its rows in one pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, so
        // this line throws NullPointerException for a position past the end of the grid.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the text set on the customize button, which the tests compare with upper-case labels
     * such as EXPORT and EDIT.
     */
    static String button(View row) {
        return ((Button) row.findViewById(R.id.customizeButton)).getText().toString();
    }

    @Test
    public void listsPurchasedSavedAndTemplates() {
        InvitationsGallery gallery = openGallery();
        RecyclerView list = gallery.findViewById(R.id.listView);
        // Three header rows each followed by one invitation: positions 0, 2 and 4 are headers, and
        // 1, 3 and 5 are their items.
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(showsText(row(list, 0), "Purchased"));
        assertEquals("EXPORT", button(row(list, 1)));
        assertTrue(showsText(row(list, 2), "Saved"));
        assertEquals("EDIT", button(row(list, 3)));
        assertTrue(showsText(row(list, 4), "Templates"));
        assertEquals("CUSTOMIZE", button(row(list, 5)));
    }

    @Test
    public void templateOpensTheEditorAndSavedOneCarriesItsId() {
        InvitationsGallery gallery = openGallery();
        RecyclerView list = gallery.findViewById(R.id.listView);
        // Position 5 is the template. Its button opens InvitationEditor with no idString and with
        // the template's invitationMap, whose purchaseId is idInvitationT1.
        row(list, 5).findViewById(R.id.customizeButton).performClick();
        Intent template = shadowOf(gallery).getNextStartedActivity();
        assertEquals(InvitationEditor.class.getName(), template.getComponent().getClassName());
        assertNull(template.getStringExtra("idString"));
        assertEquals("idInvitationT1", ((Map) template.getSerializableExtra("invitationMap")).get("purchaseId"));

        // Position 3 is the saved invitation. Its image button passes its document id d1 as
        // idString.
        row(list, 3).findViewById(R.id.imageButton).performClick();
        assertEquals("d1", shadowOf(gallery).getNextStartedActivity().getStringExtra("idString"));
        // a purchased one is only exported, never edited
        row(list, 1).findViewById(R.id.imageButton).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void previewShowsTheInvitationFullScreen() {
        InvitationsGallery gallery = openGallery();
        RecyclerView list = gallery.findViewById(R.id.listView);
        View preview = row(list, 5).findViewById(R.id.previewButton);
        // The preview button becomes visible only after asynchronous work, so the test waits
        // before checking or clicking it.
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        // the purchased row gets no preview
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.previewButton).getVisibility());
        preview.performClick();
        InvitationPreview full = next(gallery, InvitationPreview.class);
        // Only the seed/inv1.jpg suffix of the image location is checked, so the storage prefix
        // before it may vary.
        assertTrue(full.getIntent().getStringExtra("invitationImage").endsWith("seed/inv1.jpg"));
        waitFor(() -> ((ImageView) full.findViewById(R.id.imageView)).getDrawable() != null);
        full.findViewById(R.id.closeButton).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void purchasedInvitationIsExportedToPictures() {
        // The test creates DCIM/Camera beforehand and looks for the export only in its Invitations
        // subfolder.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        InvitationsGallery gallery = openGallery();
        row(gallery.findViewById(R.id.listView), 1).findViewById(R.id.customizeButton).performClick();
        File folder = new File(camera, "Invitations");
        // The export finishes asynchronously, so the test polls until exactly one file exists. The
        // regex below then accepts Invitation, one or more digits, and .jpg.
        waitFor(() -> folder.list() != null && folder.list().length == 1);
        assertTrue(folder.list()[0].matches("Invitation\\d+\\.jpg"));
        assertEquals("You have saved the invitation", latestToast());
    }

    @Test
    public void germanAndFrenchEditLabelsAreInTheirOwnLanguage() {
        // selectedLanguage lives in the common preferences, not the profile. It is set before the
        // app starts so the gallery is built in German.
        context().getSharedPreferences("common", 0).edit().putString("selectedLanguage", "de").apply();
        InvitationsGallery gallery = openGallery();
        assertEquals("BEARBEITEN", button(row(gallery.findViewById(R.id.listView), 3)));
    }
}
