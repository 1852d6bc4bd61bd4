/*
 * Robolectric tests for the seating editor, opened from the Administration screen's "Seating" row.
 * Adding a table appends a row, and dragging reorders rows through the list's touch helper. Saving
 * writes each table's list position as its number in the seatings collection. The seating plan
 * picture is uploaded to storage under the event's seatings path and deleted from there after a
 * confirmation dialog.
 */
package com.mivedor.wedding.Seatings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SeatingsEditTest extends AppTestBase {

    /** Organisers reach the editor from Administration's row. */
    private SeatingsEdit open() {
        return openAdministrationRow(login("2468-1357", "Anna&Ben2025", Menu.class), "Seating", SeatingsEdit.class);
    }

    @Test
    public void adminAddsTableReordersAndSaves() throws Exception {
        SeatingsEdit edit = open();
        RecyclerView list = edit.findViewById(R.id.listView);
        // Two tables already exist, so the new one is at position 2.
        edit.findViewById(R.id.addTableButton).performClick();
        Sections.type(list, 2, R.id.titleEditText, "Table 3");
        Sections.type(list, 2, R.id.guestsEditText, "Anna, Ben");
        // dragged to the top
        Sections.drag(list, 2, 1);
        Sections.drag(list, 1, 0);
        edit.findViewById(R.id.saveButton).performClick();
        idle();

        assertEquals(3, FirestoreBackend.list(EVENT_DOC + "/seatings").size());
        for (String id : FirestoreBackend.list(EVENT_DOC + "/seatings")) {
            Map<String, Object> table = FirestoreBackend.get(EVENT_DOC + "/seatings/" + id);
            // After the moves the order is Table 3, Table 1, then the remaining table, saved as
            // numbers 0, 1 and 2.
            int expected = table.get("title").equals("Table 3") ? 0 : table.get("title").equals("Table 1") ? 1 : 2;
            assertEquals(expected, ((Number) table.get("number")).intValue());
        }
        // The new table's document is the only one whose id does not start with "s", which is how
        // the test finds it.
        assertEquals("Anna, Ben", FirestoreBackend.get(EVENT_DOC + "/seatings/" + FirestoreBackend.list(EVENT_DOC + "/seatings").stream()
                .filter(id -> !id.startsWith("s")).findFirst().get()).get("guests"));
    }

    @Test
    public void adminUploadsAndDeletesTheSeatingPlan() throws Exception {
        SeatingsEdit edit = open();
        String plan = "events/event" + EVENT + "/seatings";
        // The gallery button starts a pick for a result, which pickPicture answers with a small
        // PNG file.
        edit.findViewById(R.id.galleryButton).performClick();
        Sections.pickPicture(edit);
        edit.findViewById(R.id.uploadButton).performClick();
        idle();
        assertTrue(Sections.stored(plan));
        assertEquals("You have uploaded the image", latestToast());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteLayout).getVisibility());

        // Deleting first asks for confirmation, so the file stays until the dialog's Delete button
        // is clicked.
        edit.findViewById(R.id.deleteButton).performClick();
        clickInLatestDialog("Delete");
        idle();
        assertFalse(Sections.stored(plan));
        assertEquals(View.GONE, edit.findViewById(R.id.deleteLayout).getVisibility());
    }
}
