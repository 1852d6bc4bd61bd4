/*
 * Robolectric test of the dress code flow, opened from the menu as admin. In the editor, a save
 * without a title creates nothing, a full save creates a document with five picked colours, and a
 * second save updates it. A gallery picture is then uploaded, and the entry is reopened from the
 * list and deleted. The seeded entry d1 is left out of every count, so only documents created here
 * are seen.
 */
package com.mivedor.wedding.Dresscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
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
public class DresscodeTest extends AppTestBase {

    /**
     * Writes straight into a field of the editor screen itself, not into a list row.
     */
    private static void type(DresscodeEdit edit, int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    /**
     * Ids in the dresscode collection without the seeded d1, so an empty result means nothing has
     * been created yet.
     */
    private static List<String> newIds() {
        List<String> ids = new ArrayList<>(FirestoreBackend.list(EVENT_DOC + "/dresscode"));
        ids.remove("d1");
        return ids;
    }

    @Test
    public void adminCreatesEditsUploadsAndDeletesADressCode() throws Exception {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Dress code");
        Dresscode list = next(menu, Dresscode.class);
        assertTrue(showsText(list.findViewById(R.id.listView), "All guests"));
        list.findViewById(R.id.editButton).performClick();
        DresscodeEdit edit = next(list, DresscodeEdit.class);

        // a missing title is refused
        type(edit, R.id.descriptionEditText, "Green tones");
        // Only the description is filled; the group field, which is stored as title, is still
        // empty, so no document is written.
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(0, newIds().size());

        type(edit, R.id.groupEditText, "Family");
        type(edit, R.id.themeEditText, "Forest");
        type(edit, R.id.dressesEditText, "Suits");
        ColorPickerView picker = edit.findViewById(R.id.color_picker_view);
        // Each pass opens a colour slot, sets blue 255 with green stepping through 0, 51, 102, 153
        // and 204, and confirms it. Five slots reach the limit, so a sixth add is refused with a
        // toast.
        for (int i = 0; i < 5; i++) {
            edit.findViewById(R.id.addColorButton).performClick();
            picker.setColor(Color.rgb(0, 51 * i, 255), false);
            edit.findViewById(R.id.setColorButton).performClick();
        }
        edit.findViewById(R.id.addColorButton).performClick();
        assertEquals("You can not add more colors", latestToast());
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        String id = newIds().get(0);
        Map<String, Object> saved = FirestoreBackend.get(EVENT_DOC + "/dresscode/" + id);
        assertEquals("Family", saved.get("title"));
        assertEquals(2L, ((Number) saved.get("number")).longValue());
        Map<String, Object> colors = (Map<String, Object>) saved.get("colors");
        // Five colours stored as three channel entries each give 15 entries. The fifth colour has
        // green 204, and 204 / 255 = 0.8 is what green5 holds.
        assertEquals(15, colors.size());
        assertEquals(0.8, ((Number) colors.get("green5")).doubleValue(), 0.001);

        // Saving again from the same editor changes the document just created rather than adding
        // another, and the toast says it was updated.
        type(edit, R.id.descriptionEditText, "Dark green tones");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("You have updated the dress code", latestToast());
        assertEquals("Dark green tones", FirestoreBackend.get(EVENT_DOC + "/dresscode/" + id).get("description"));

        edit.findViewById(R.id.galleryButton).performClick();
        Sections.pickPicture(edit);
        edit.findViewById(R.id.uploadButton).performClick();
        idle();
        assertTrue(Sections.stored("events/event" + EVENT + "/dresscode/" + id));
        assertTrue(FirestoreBackend.get(EVENT_DOC + "/dresscode/" + id).get("photo").toString().startsWith("file:"));

        // the list shows it; a tap opens it with its colours, and it is deleted there
        RecyclerView rows = list.findViewById(R.id.listView);
        // The list screen under the editor shows the new entry by its title. Tapping it opens a
        // fresh editor loaded with the saved description and all five colours.
        clickRowWithText(rows, "Family");
        DresscodeEdit existing = next(list, DresscodeEdit.class);
        assertEquals("Dark green tones", ((EditText) existing.findViewById(R.id.descriptionEditText)).getText().toString());
        assertEquals(5, ((RecyclerView) existing.findViewById(R.id.listView)).getAdapter().getItemCount());
        // Delete asks first; choosing Delete in the dialog removes the document and finishes the
        // editor.
        existing.findViewById(R.id.deleteButton).performClick();
        clickInLatestDialog("Delete");
        idle();
        assertNull(FirestoreBackend.get(EVENT_DOC + "/dresscode/" + id));
        assertTrue(existing.isFinishing());
    }
}
