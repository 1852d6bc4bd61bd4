/*
 * Robolectric tests of the entourage screens reached from the menu's Entourage row. A guest sees
 * the seeded pairs of titles and names. An admin in CourtEdit adds rows, saves them to the event's
 * court collection, and uploads a photo for one person of a row through UploadPhotos. Further
 * checks cover an unsaved row, an emptied row and leaving with pending edits. Each screen is built
 * from the intent the previous one started: login gives Menu, Menu gives Court, Court gives
 * CourtEdit.
 */
package com.mivedor.wedding.Court;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Other.UploadPhotos;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CourtTest extends AppTestBase {

    /**
     * A non-null title makes enterCode fill the event title field too, as the admin path does; the
     * guest test passes null.
     */
    private static Court open(String code, String title) {
        Menu menu = login(code, title, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Entourage");
        return next(menu, Court.class);
    }

    private CourtEdit openEditor() {
        Court court = open("2468-1357", "Anna&Ben2025");
        court.findViewById(R.id.editButton).performClick();
        return next(court, CourtEdit.class);
    }

    @Test
    public void guestSeesTheEntourage() {
        // The guest id is written to the profile preferences before the app starts, so it is
        // already there when the guest login runs.
        profile().edit().putString("guestId" + EVENT, "gGuest0001").apply();
        Court court = open("1234-5678", null);
        RecyclerView rows = court.findViewById(R.id.listView);
        Sections.row(rows, 1);
        for (String text : new String[]{"Best man", "Max", "Maid of honour", "Lea", "Flower girl", "Tim"}) {
            assertTrue(text, showsText(rows, text));
        }
    }

    @Test
    public void adminAddsRowsSavesAndUploadsAPhoto() throws Exception {
        CourtEdit edit = openEditor();
        RecyclerView rows = edit.findViewById(R.id.listView);
        // One main and one regular row are appended after the two seeded rows, so they sit at
        // positions 2 and 3. Their stored number fields are expected to be 2 and 3.
        edit.findViewById(R.id.addMainButton).performClick();
        edit.findViewById(R.id.addRegularButton).performClick();
        Sections.type(rows, 2, R.id.titleEditText1, "Mother of the bride");
        Sections.type(rows, 2, R.id.nameEditText1, "Eva");
        Sections.type(rows, 3, R.id.titleEditText2, "Usher");
        Sections.type(rows, 3, R.id.nameEditText2, "Leo");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("You have saved the entourage", latestToast());
        // Two seeded rows plus the two added rows make four documents.
        assertEquals(4, FirestoreBackend.list(EVENT_DOC + "/court").size());
        for (String id : FirestoreBackend.list(EVENT_DOC + "/court")) {
            Map<String, Object> row = FirestoreBackend.get(EVENT_DOC + "/court/" + id);
            if ("Eva".equals(row.get("name1"))) {
                assertEquals("main", row.get("type"));
                assertEquals(2L, ((Number) row.get("number")).longValue());
            } else if ("Leo".equals(row.get("name2"))) {
                assertEquals("regular", row.get("type"));
                assertEquals("Usher", row.get("title2"));
                assertEquals(3L, ((Number) row.get("number")).longValue());
            }
        }

        // Row 0 is the seeded document k1. Its second photo button sends idString k1 and
        // personNumber 2. The picture is then stored under court/k1_2 and its URI is written to
        // k1's photo2 field.
        Sections.row(rows, 0).findViewById(R.id.uploadPhotoButton2).performClick();
        Intent upload = shadowOf(edit).peekNextStartedActivity();
        assertEquals("k1", upload.getStringExtra("idString"));
        assertEquals(2, upload.getIntExtra("personNumber", 0));
        UploadPhotos photos = next(edit, UploadPhotos.class);
        photos.findViewById(R.id.galleryButton).performClick();
        Sections.pickPicture(photos);
        photos.findViewById(R.id.uploadButton).performClick();
        idle();
        assertEquals("You have uploaded the photo", latestToast());
        assertTrue(Sections.stored("events/event" + EVENT + "/court/k1_2"));
        assertTrue(FirestoreBackend.get(EVENT_DOC + "/court/k1").get("photo2").toString().startsWith("file:"));
        assertTrue(photos.isFinishing());
    }

    @Test
    public void rowRulesClearingDeletesUnsavedRowHasNoUploadAndBackAsks() {
        CourtEdit edit = openEditor();
        RecyclerView rows = edit.findViewById(R.id.listView);
        edit.findViewById(R.id.addRegularButton).performClick();
        // The newly added row at position 2 has no saved document yet, so its upload button only
        // shows a toast and starts nothing.
        Sections.row(rows, 2).findViewById(R.id.uploadPhotoButton1).performClick();
        assertNull(shadowOf(edit).peekNextStartedActivity());
        assertEquals("Enter and save the information before uploading a photo", latestToast());

        // Emptying all four fields of seeded row 1 is expected to make the save delete document
        // k2.
        for (int id : new int[]{R.id.titleEditText1, R.id.nameEditText1, R.id.titleEditText2, R.id.nameEditText2}) {
            Sections.type(rows, 1, id, "");
        }
        // Back with pending edits only opens a confirmation dialog, so the screen is still live
        // for the save. After the save, k2 is gone and the empty added row is not stored either,
        // leaving only k1.
        edit.findViewById(R.id.backButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertNull(FirestoreBackend.get(EVENT_DOC + "/court/k2"));
        assertEquals(1, FirestoreBackend.list(EVENT_DOC + "/court").size());
    }
}
