/*
 * Tests the organiser's album editor, reached from the albums screen. It covers creating an album
 * with its switches, renaming it, deleting it through an action sheet and exporting its photos
 * into the device's MediaStore. The event starts with one album, Engagement, whose export yields
 * two inserts, so a newly created album is expected at album2. Exports are checked through
 * Robolectric's ContentResolver shadow, which records each insert. tapText is public so other
 * tests can tap sheet items by text too.
 */
package com.mivedor.wedding.Photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotosEditTest extends AppTestBase {

    /**
     * Path prefix for album documents; an album id is appended.
     */
    private static final String ALBUMS = EVENT_DOC + "/photos/";

    private static Albums openAlbums() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Photos");
        return next(menu, Albums.class);
    }

    /** Taps the view showing the text, e.g. an action sheet's item. */
    public static void tapText(View view, String text) {
        // Depth-first search that clicks every TextView whose text matches exactly and recurses
        // into groups. idle runs after each call, recursive ones included, so every tap's work
        // settles.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tapText(((ViewGroup) view).getChildAt(i), text);
            }
        }
        idle();
    }

    /**
     * Sets the title, taps save, then idles so the backend write completes before checks.
     */
    private static void save(PhotosEdit edit, String title) {
        ((EditText) edit.findViewById(R.id.titleEditText)).setText(title);
        edit.findViewById(R.id.saveButton).performClick();
        idle();
    }

    @Test
    public void adminCreatesEditsAndDeletesAnAlbum() {
        Albums albums = openAlbums();
        albums.findViewById(R.id.editButton).performClick();
        PhotosEdit edit = next(albums, PhotosEdit.class);
        // The saved flags follow from these two taps: likes ends false and open true, while
        // download, untouched, is true.
        edit.findViewById(R.id.likesButton).performClick();
        edit.findViewById(R.id.openButton).performClick();
        save(edit, "Wedding day");
        Map<String, Object> album = FirestoreBackend.get(ALBUMS + "album2");
        assertEquals("Wedding day", album.get("title"));
        assertEquals(false, album.get("likes"));
        assertEquals(true, album.get("open"));
        assertEquals(true, album.get("download"));
        assertEquals(0, ((Number) album.get("photosNumber")).intValue());
        assertEquals("You have saved the album", latestToast());
        // Finishing this editor lets the next tap on the album row start a fresh one.
        edit.finish();

        clickRowWithText(albums.findViewById(R.id.listView), "Wedding day");
        edit = next(albums, PhotosEdit.class);
        edit.findViewById(R.id.downloadButton).performClick();
        // Editing the same album keeps the id album2; only download was toggled, so likes stays
        // false.
        save(edit, "Our wedding");
        album = FirestoreBackend.get(ALBUMS + "album2");
        assertEquals("Our wedding", album.get("title"));
        assertEquals(false, album.get("download"));
        assertEquals(false, album.get("likes"));

        edit.findViewById(R.id.deleteButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        tapText(sheet.getWindow().getDecorView(), "Delete");
        assertNull(FirestoreBackend.get(ALBUMS + "album2"));
        // The editor reports deletion through the result intent's data string, and the albums list
        // drops back to its one earlier album.
        assertEquals("albumDeleted", shadowOf(edit).getResultIntent().getData().toString());
        assertTrue(edit.isFinishing());
        assertEquals(1, ((RecyclerView) albums.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void adminExportsTheAlbumsPhotosToThePhone() {
        Albums albums = openAlbums();
        clickRowWithText(albums.findViewById(R.id.listView), "Engagement");
        PhotosEdit edit = next(albums, PhotosEdit.class);
        edit.findViewById(R.id.exportButton).performClick();
        // Export runs in the background; waitFor polls until the success toast appears.
        waitFor(() -> "You have exported the album".equals(latestToast()));
        ShadowContentResolver resolver = shadowOf(edit.getContentResolver());
        // One insert per photo, each into the external images collection.
        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
    }

    @Test
    public void anEmptyTitleSavesNothingAndAnEmptyAlbumHasNothingToExport() {
        Albums albums = openAlbums();
        albums.findViewById(R.id.editButton).performClick();
        PhotosEdit edit = next(albums, PhotosEdit.class);
        // An empty title stores no document; saving "Party" then creates an album with no photos,
        // so export reports it empty.
        save(edit, "");
        assertNull(FirestoreBackend.get(ALBUMS + "album2"));
        save(edit, "Party");
        edit.findViewById(R.id.exportButton).performClick();
        idle();
        assertEquals("The album is empty now, no photos to export", latestToast());
        assertEquals(0, shadowOf(edit.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void aPhotoThatCannotBeLoadedEndsTheExportWithTheError() {
        Albums albums = openAlbums();
        // Removing the stored file of photo p1 in album1 makes one download fail. The export then
        // inserts nothing and hides its progress dialog.
        new java.io.File(FirestoreBackend.storageRoot(), EVENT_DOC + "/photos/album1/p1").delete();
        clickRowWithText(albums.findViewById(R.id.listView), "Engagement");
        PhotosEdit edit = next(albums, PhotosEdit.class);
        edit.findViewById(R.id.exportButton).performClick();
        waitFor(() -> "Not all photos were downloaded, please try again later".equals(latestToast()));
        assertEquals(0, shadowOf(edit.getContentResolver()).getInsertStatements().size());
        assertTrue(!edit.progressDialog.isShowing());
    }
}
