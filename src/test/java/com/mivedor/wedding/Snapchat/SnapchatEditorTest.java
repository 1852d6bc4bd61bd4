/*
 * Robolectric tests for the Snapchat filter editor, opened from the gallery's customize button.
 * Position 3 is a template and position 1 the saved filter s1. The editor holds texts and colours
 * in textItems and colorItems, shows them in textsLayout and imagesLayout, and counts edits in
 * hasUnsavedChanges. Saving a template creates a new filter document. Saving s1 updates its
 * document in place, and leaving with unsaved edits asks first. Buying a template goes to billing,
 * which does not complete the purchase in tests.
 */
package com.mivedor.wedding.Snapchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SnapchatEditorTest extends AppTestBase {

    /**
     * Kept so the save test can check the gallery's row count once the editor has saved.
     */
    private SnapchatGallery gallery;

    private SnapchatEditor openEditor(int position) {
        gallery = SnapchatGalleryTest.openGallery();
        SnapchatGalleryTest.row(gallery.findViewById(R.id.listView), position).findViewById(R.id.customizeButton).performClick();
        SnapchatEditor editor = next(gallery, SnapchatEditor.class);
        // The editor loads its filter asynchronously, and its lists can only be used once
        // textsAdapter is set.
        waitFor(() -> editor.textsAdapter != null);
        return editor;
    }

    private static void click(RecyclerView list, int position, int id) {
        SnapchatGalleryTest.row(list, position).findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the first entry of the filter's texts array; it throws if the document or the array
     * is missing.
     */
    private static Map<?, ?> firstText(String id) {
        return (Map<?, ?>) ((List<?>) FirestoreBackend.get(EVENT_DOC + "/snapchat/" + id).get("texts")).get(0);
    }

    @Test
    public void editorChangesTextsFontsAndColours() {
        SnapchatEditor editor = openEditor(3);
        RecyclerView texts = editor.findViewById(R.id.listViewTexts);
        // As the assertions below show, row 1 of the texts list edits the text shown as
        // textsLayout's first child.
        TextView shown = (TextView) editor.textsLayout.getChildAt(0);
        assertEquals("Anna & Ben", shown.getText().toString());

        EditText input = SnapchatGalleryTest.row(texts, 1).findViewById(R.id.text);
        input.setText("Mia & Tom");
        // The done action commits the typed text to the shown view.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Mia & Tom", shown.getText().toString());

        click(texts, 1, R.id.fontButton);
        // The font row is found by its index in editor.fonts, and picking it hides the font list.
        SnapchatGalleryTest.row(editor.fontsList, editor.fonts.indexOf("milkshake")).performClick();
        assertEquals("milkshake", editor.textItems.get(1).get("font"));
        assertEquals(View.GONE, editor.fontsList.getVisibility());

        click(texts, 1, R.id.colorButton);
        ((ColorPickerView) editor.findViewById(R.id.textsColorPickerView)).setColor(Color.rgb(0, 255, 0), true);
        editor.findViewById(R.id.textsSetColorButton).performClick();
        assertEquals(Color.rgb(0, 255, 0), shown.getCurrentTextColor());

        // One minus click leaves a font size of 80, and one up click a position of 1630, for this
        // template's text.
        click(texts, 1, R.id.minusButton);
        assertEquals("80", editor.textItems.get(1).get("fontSize").toString());
        assertTrue(showsText(SnapchatGalleryTest.row(texts, 1), "Bottom section"));
        click(texts, 1, R.id.upButton);
        assertEquals("1630", editor.textItems.get(1).get("position").toString());

        RecyclerView colors = editor.findViewById(R.id.listViewColors);
        click(colors, 0, R.id.colorButton);
        ((ColorPickerView) editor.findViewById(R.id.textsColorPickerView)).setColor(Color.rgb(0, 0, 255), true);
        editor.findViewById(R.id.textsSetColorButton).performClick();
        // The colour is stored as a map of channels on a 0 to 1 scale, so pure blue saves blue as
        // 1.0.
        assertEquals(1.0, (Double) ((Map<?, ?>) editor.colorItems.get(0).get("color")).get("blue"), 0.001);
        // The show button hides the matching image while keeping its space, so it becomes
        // INVISIBLE and not GONE.
        click(colors, 0, R.id.showButton);
        assertEquals(View.INVISIBLE, editor.imagesLayout.getChildAt(0).getVisibility());
        assertEquals(1, editor.hasUnsavedChanges);
    }

    @Test
    public void saveAddsTheFilterToTheEventAndTheGalleryShowsIt() {
        SnapchatEditor editor = openEditor(3);
        // The text hidden through row 1 is saved as the first entry of texts, with invisible set
        // to true.
        click(editor.findViewById(R.id.listViewTexts), 1, R.id.showButton);
        editor.findViewById(R.id.saveButton).performClick();
        // Saving a template adds a second document beside s1 and then fills idString with the new
        // id.
        waitFor(() -> FirestoreBackend.list(EVENT_DOC + "/snapchat").size() == 2);
        waitFor(() -> editor.idString.length() > 0);
        Map<String, Object> saved = FirestoreBackend.get(EVENT_DOC + "/snapchat/" + editor.idString);
        assertEquals(true, saved.get("saved"));
        // The image field holds a file URI whose path must exist on disk.
        assertTrue(new java.io.File(Uri.parse(saved.get("image").toString()).getPath()).isFile());
        assertEquals(true, firstText(editor.idString).get("invisible"));
        assertEquals(0, editor.hasUnsavedChanges);
        assertEquals("You have saved the filter", latestToast());
        // The gallery grows from 4 rows to 5 for the new saved filter.
        assertEquals(5, ((RecyclerView) gallery.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void savingASavedFilterUpdatesItsDocumentAndLeavingUnsavedAsks() {
        SnapchatEditor editor = openEditor(1);
        assertEquals("s1", editor.idString);
        EditText input = SnapchatGalleryTest.row(editor.findViewById(R.id.listViewTexts), 1).findViewById(R.id.text);
        input.setText("Dance!");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // With an unsaved edit, back shows a confirmation dialog and does not finish the editor.
        editor.findViewById(R.id.backButton).performClick();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Are you sure you want to exit without saving the changes?"));
        assertFalse(editor.isFinishing());

        // Saving s1 rewrites its texts in place, so the collection still has one document.
        editor.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "Dance!".equals(firstText("s1").get("text")));
        assertEquals(1, FirestoreBackend.list(EVENT_DOC + "/snapchat").size());
        // After the save nothing is unsaved, so back finishes without asking.
        editor.findViewById(R.id.backButton).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void purchaseAsksBillingWhichAnswersUnpaid() {
        SnapchatEditor editor = openEditor(3);
        // The template's price is shown as 1.99$. The purchase toast names the billing product
        // wedding.1.99.filter, and no filter is saved.
        assertTrue(((TextView) editor.findViewById(R.id.purchaseTitle)).getText().toString().contains("1.99$"));
        idle();
        editor.findViewById(R.id.purchaseButton).performClick();
        idle();
        assertTrue(latestToast().contains("wedding.1.99.filter"));
        assertEquals(1, FirestoreBackend.list(EVENT_DOC + "/snapchat").size());
    }
}
