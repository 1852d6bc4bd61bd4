/*
 * Checks the timeline editor as an organiser. The test logs in with the admin code, reaches the
 * editor through Administration, and edits the list rows with the Sections helpers. It then saves
 * and compares what the Firestore test backend holds. stored() turns each document in the event's
 * timeline collection into a sortable "number:text" string, so the check does not depend on the
 * backend's listing order.
 */
package com.mivedor.wedding.Timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TimelineEditTest extends AppTestBase {

    /** Organisers reach the editor from Administration's row. */
    private TimelineEdit open() {
        return openAdministrationRow(login("2468-1357", "Anna&Ben2025", Menu.class), "Timeline", TimelineEdit.class);
    }

    /** The stored timeline as "number:text" in number order. */
    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        for (String id : FirestoreBackend.list(EVENT_DOC + "/timeline")) {
            Map<String, Object> doc = FirestoreBackend.get(EVENT_DOC + "/timeline/" + id);
            // Place documents show their title, event documents their time and description: an
            // event numbered 1 with time 17:30 and description Ceremony reads "1:17:30 Ceremony".
            Object text = "place".equals(doc.get("type")) ? doc.get("title") : doc.get("time") + " " + doc.get("description");
            out.add(doc.get("number") + ":" + text);
        }
        // Natural string order; with the single-digit numbers used here it matches number order.
        out.sort(null);
        return out;
    }

    @Test
    public void adminAddsPlaceAndEventDragsSavesAndClears() throws Exception {
        TimelineEdit edit = open();
        RecyclerView list = edit.findViewById(R.id.listView);
        assertEquals("St. Mary's Church", ((EditText) Sections.row(list, 0).findViewById(R.id.titleEditText)).getText().toString());

        // The seed holds three rows (0 to 2), so the new place becomes row 3 and the new event row
        // 4.
        edit.findViewById(R.id.addPlaceButton).performClick();
        edit.findViewById(R.id.addEventButton).performClick();
        Sections.type(list, 3, R.id.titleEditText, "Beach Club");
        Sections.type(list, 4, R.id.timeEditText, "23:00");
        Sections.type(list, 4, R.id.descriptionEditText, "Party");
        // the new event is dragged above the new place
        Sections.drag(list, 4, 3);
        // clearing the dinner deletes it
        Sections.type(list, 2, R.id.timeEditText, "");
        // With both fields of row 2 emptied, saving deletes its document (t3) instead of storing a
        // blank event. The remaining rows keep their numbers 0, 1, 3 and 4 rather than being
        // renumbered.
        Sections.type(list, 2, R.id.descriptionEditText, "");
        edit.findViewById(R.id.saveButton).performClick();
        idle();

        assertEquals(List.of("0:St. Mary's Church", "1:17:30 Ceremony", "3:23:00 Party", "4:Beach Club"), stored());
        assertNull(FirestoreBackend.get(EVENT_DOC + "/timeline/t3"));
        assertEquals("You have updated the timeline", latestToast());
        // the list reloads in the stored order
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Party", ((EditText) Sections.row(list, 2).findViewById(R.id.descriptionEditText)).getText().toString());
        assertEquals("Beach Club", ((EditText) Sections.row(list, 3).findViewById(R.id.titleEditText)).getText().toString());
    }
}
