/*
 * Robolectric tests of the invitation editor, opened from a gallery row's customize button. They
 * cover editing a text's content, font, colour, size and position, and hiding and recolouring an
 * image layer. They also cover previewing, saving a new invitation, updating an already saved one,
 * the exit confirmation, a purchase that billing reports as unpaid, and a completed purchase
 * driven by calling the listener directly. The gallery is kept in a field so a save can be checked
 * against its list. Loading and saving are awaited with waitFor, which polls the editor's fields
 * for up to 250 rounds before failing.
 */
package com.mivedor.wedding.Invitations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InvitationEditorTest extends AppTestBase {

    /**
     * Set by openEditor and read after a save to count the gallery's rows.
     */
    private InvitationsGallery gallery;

    /** Opens the gallery in invitation-only mode and the editor from the row at the position. */
    private InvitationEditor openEditor(int position) {
        gallery = InvitationsGalleryTest.openGallery();
        InvitationsGalleryTest.row(gallery.findViewById(R.id.listView), position).findViewById(R.id.customizeButton).performClick();
        InvitationEditor editor = next(gallery, InvitationEditor.class);
        // The editor's text items arrive after the activity starts, so the tests wait until more
        // than one is loaded before touching them.
        waitFor(() -> editor.textItems != null && editor.textItems.size() > 1);
        return editor;
    }

    /**
     * Clicks a view inside the row at the position, then drains the main looper so the editor's
     * handlers have run before the next assertion.
     */
    private static void click(RecyclerView list, int position, int id) {
        InvitationsGalleryTest.row(list, position).findViewById(id).performClick();
        idle();
    }

    private static String digital(String id) {
        return EVENT_DOC + "/digital invitations/" + id;
    }

    @Test
    public void adminEditsTextFontColourSizePositionAndLayers() {
        // Position 5 opens an invitation with no saved document, since saving it adds a third one.
        // Position 3, used in another test, opens the saved d1.
        InvitationEditor editor = openEditor(5);
        RecyclerView texts = editor.findViewById(R.id.listViewTexts);
        // Child 0 of textsLayout shows text item 1, so an edit in list row 1 is expected to change
        // this view.
        TextView shown = (TextView) editor.textsLayout.getChildAt(0);
        assertEquals("Anna & Ben", shown.getText().toString());

        ((EditText) InvitationsGalleryTest.row(texts, 1).findViewById(R.id.text)).setText("Mia & Tom");
        // The typed text reaches both the shown view and textItems only after Done is pressed.
        editor.findViewById(R.id.doneButton).performClick();
        assertEquals("Mia & Tom", shown.getText().toString());
        assertEquals("Mia & Tom", editor.textItems.get(1).get("text"));

        click(texts, 1, R.id.fontButton);
        assertEquals(View.VISIBLE, editor.fontsList.getVisibility());
        // The allura row is found by its index in fontNames. The item's font is checked after both
        // the example text and the row itself have been clicked.
        click(editor.fontsList, editor.fontNames.indexOf("allura"), R.id.exampleTextView);
        InvitationsGalleryTest.row(editor.fontsList, editor.fontNames.indexOf("allura")).performClick();
        assertEquals("allura", editor.textItems.get(1).get("font"));

        click(texts, 1, R.id.colorButton);
        ((ColorPickerView) editor.findViewById(R.id.textsColorPickerView)).setColor(Color.rgb(255, 0, 0), true);
        editor.findViewById(R.id.textsSetColorButton).performClick();
        assertEquals(Color.rgb(255, 0, 0), ((TextView) editor.textsLayout.getChildAt(0)).getCurrentTextColor());

        // Size and position are compared through toString, so any numeric type stored in the
        // item's map matches.
        click(texts, 1, R.id.plusButton);
        assertEquals("110", editor.textItems.get(1).get("fontSize").toString());
        click(texts, 1, R.id.downButton);
        assertEquals("690", editor.textItems.get(1).get("position").toString());

        RecyclerView colors = editor.findViewById(R.id.listViewColors);
        // Show hides image layer 0. A colour picked for layer 0 is then stored as channel
        // fractions, with blue 255 giving 1.0, and the layer is flagged recolored.
        click(colors, 0, R.id.showButton);
        assertEquals(View.INVISIBLE, editor.imagesLayout.getChildAt(0).getVisibility());
        click(colors, 0, R.id.colorButton);
        ((ColorPickerView) editor.findViewById(R.id.colorsColorPickerView)).setColor(Color.rgb(0, 0, 255), true);
        editor.findViewById(R.id.colorsSetColorButton).performClick();
        Map<?, ?> color = (Map<?, ?>) editor.colorItems.get(0).get("color");
        assertEquals(1.0, (Double) color.get("blue"), 0.001);
        assertEquals(true, editor.colorItems.get(0).get("recolored"));
    }

    @Test
    public void saveUploadsTheInvitationAndTheGalleryShowsIt() {
        InvitationEditor editor = openEditor(5);
        editor.findViewById(R.id.previewButton).performClick();
        InvitationPreview preview = next(editor, InvitationPreview.class);
        assertNotNull(((android.widget.ImageView) preview.findViewById(R.id.imageView)).getDrawable());
        editor.findViewById(R.id.saveButton).performClick();
        // Saving a new invitation adds a third document to the two seeded ones. The second wait
        // holds until the editor knows the new document id and counts no unsaved changes.
        waitFor(() -> FirestoreBackend.list(EVENT_DOC + "/digital invitations").size() == 3);
        waitFor(() -> editor.hasUnsavedChanges == 0 && editor.documentId.length() > 0);
        Map<String, Object> saved = FirestoreBackend.get(digital(editor.documentId));
        assertEquals(true, saved.get("saved"));
        // A save without purchase leaves purchased unset and writes the rendered image to a local
        // file under invitations/saved.
        assertNull(saved.get("purchased"));
        assertTrue(saved.get("image").toString().contains("/invitations/saved/"));
        assertTrue(new java.io.File(Uri.parse(saved.get("image").toString()).getPath()).isFile());
        assertEquals("Anna & Ben", ((Map<?, ?>) ((java.util.List<?>) saved.get("texts")).get(0)).get("text"));
        // the gallery listens: the new one is listed first among the saved
        assertEquals(7, ((RecyclerView) gallery.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals("You have saved the invitation", latestToast());
    }

    @Test
    public void savingASavedInvitationUpdatesItsDocument() {
        InvitationEditor editor = openEditor(3);
        assertEquals("d1", editor.documentId);
        editor.findViewById(R.id.saveButton).performClick();
        // Updating d1 rewrites its image but keeps the collection at two documents, and d1's first
        // text is expected to carry the font allura.
        waitFor(() -> FirestoreBackend.get(digital("d1")).get("image").toString().contains("/invitations/saved/"));
        assertEquals(2, FirestoreBackend.list(EVENT_DOC + "/digital invitations").size());
        assertEquals("allura", ((Map<?, ?>) ((java.util.List<?>) FirestoreBackend.get(digital("d1")).get("texts")).get(0)).get("font"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        InvitationEditor editor = openEditor(5);
        // With nothing changed, back finishes at once. A fresh editor is then opened, and one down
        // step is enough to make back ask instead.
        editor.findViewById(R.id.backButton).performClick();
        assertTrue(editor.isFinishing());

        editor = openEditor(5);
        click(editor.findViewById(R.id.listViewTexts), 1, R.id.downButton);
        editor.findViewById(R.id.backButton).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && showsText(dialog.getWindow().getDecorView(), "Are you sure you want to exit without saving the changes?"));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void purchaseAsksBillingWhichAnswersUnpaid() {
        InvitationEditor editor = openEditor(5);
        // The title names the 1.99 price and the toast the product id wedding.1.99.invitation.
        // Billing answers unpaid, so purchased stays false and only the two seeded documents
        // exist.
        assertTrue(((TextView) editor.findViewById(R.id.purchaseTitle)).getText().toString().contains("1.99"));
        editor.findViewById(R.id.purchaseButton).performClick();
        idle();
        assertTrue(latestToast().contains("wedding.1.99.invitation"));
        assertFalse(editor.purchased);
        assertEquals(2, FirestoreBackend.list(EVENT_DOC + "/digital invitations").size());
        // not purchased: SEND only explains
        editor.findViewById(R.id.sendButton).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void aPurchasedInvitationIsStoredExportedAndCanBeSent() throws Exception {
        // The public DCIM/Camera folder is created first; after the purchase, exactly one file is
        // expected in its Invitations subfolder.
        java.io.File camera = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        InvitationEditor editor = openEditor(5);
        Bitmap bitmap = Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888);
        // the test's own call stands for a completed store purchase
        new PurchasedInvitationListener(editor, bitmap).onComplete(Tasks.forResult(Uri.parse("file:///tmp/purchased.jpg")));
        // Once the listener gets a finished task carrying the image URI, the editor counts as
        // purchased. Some document must then hold that URI with purchased set to true.
        idle();
        assertTrue(editor.purchased);
        boolean found = false;
        for (String id : FirestoreBackend.list(EVENT_DOC + "/digital invitations")) {
            found |= "file:///tmp/purchased.jpg".equals(FirestoreBackend.get(digital(id)).get("image"))
                    && Boolean.TRUE.equals(FirestoreBackend.get(digital(id)).get("purchased"));
        }
        assertTrue(found);
        assertEquals(1, new java.io.File(camera, "Invitations").list().length);
        editor.findViewById(R.id.sendButton).performClick();
        // SEND opens Administration/Invite by name; in a build without it the app asks for an update
        android.content.Intent send = shadowOf(editor).getNextStartedActivity();
        assertTrue(send != null ? send.getComponent().getClassName().endsWith("Administration.Invite")
                : showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "To open this section please update the app"));
    }
}
