/*
 * Robolectric tests for MenuEdit, the admin's section editor opened from the Administration row
 * "Menu settings". The tests rearrange tiles with synthetic touch drags or the Sections helper.
 * They also hide, rename and re-add sections, change the menu position and try to leave with
 * unsaved changes, then read the saved menu document from the fake Firestore. savedSections turns
 * the saved sections into "title:number" strings, so each expected list encodes both the order and
 * the column numbers the editor saves. The menu field keeps the Menu opened at login, so a test
 * can check what it shows after saving.
 */
package com.mivedor.wedding.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuEditTest extends AppTestBase {
    private static final String MENU_DOC = EVENT_DOC + "/design/menu";

    /**
     * Set by openEditor. The one-row-down test reads this menu's list after saving to compare it
     * with the editor.
     */
    private Menu menu;

    /** The admin logs in and opens the editor from Administration's row, as the app does. */
    private MenuEdit openEditor() {
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        MenuEdit edit = openAdministrationRow(menu, "Menu settings", MenuEdit.class);
        // Lets queued loading and layout run, so tile() finds the tiles among the list's children.
        idleFor(100);
        return edit;
    }

    private static RecyclerView list(MenuEdit edit) {
        return edit.findViewById(R.id.listView);
    }

    /**
     * Searches only attached children, so a tile that is not laid out is not found and an
     * AssertionError names the missing title.
     */
    private static View tile(MenuEdit edit, String title) {
        RecyclerView list = list(edit);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((EditText) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** "title:number" of each saved section, in the saved order. */
    private static List<String> savedSections() {
        List<String> saved = new ArrayList<>();
        for (Object o : (List<?>) FirestoreBackend.get(MENU_DOC).get("sections")) {
            Map<?, ?> section = (Map<?, ?>) o;
            String custom = String.valueOf(section.get("title"));
            // An empty custom title falls back to titleEn. For example, title "" with titleEn
            // "Photos" and number 3 gives Photos:3. A missing title becomes the text null through
            // String.valueOf and is not replaced.
            saved.add((custom.isEmpty() ? section.get("titleEn") : custom) + ":" + section.get("number"));
        }
        return saved;
    }

    private static void touch(RecyclerView list, int action, long down, float x, float y) {
        // Every event of one gesture shares the same down time so the list treats them as one
        // touch sequence. Each event is stamped with the current uptime.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }


    @Test
    public void aDraggedSectionIsSavedInItsNewPlace() {
        MenuEdit edit = openEditor();
        RecyclerView list = list(edit);
        View from = tile(edit, "Photos");
        View to = tile(edit, "Invitation");
        long down = SystemClock.uptimeMillis();
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        // Holding still for a second after the down is long enough for a long press before any
        // move.
        touch(list, MotionEvent.ACTION_DOWN, down, x, y);
        idleFor(1000);
        // past the target's left edge, as a finger does
        float dx = to.getLeft() - from.getLeft() - from.getWidth() / 4f;
        // Ten even steps with short idles between them give the list a gradual move, as a finger
        // would, rather than one jump.
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, down, x + dx * step / 10, y);
            idleFor(20);
        }
        touch(list, MotionEvent.ACTION_UP, down, x + dx, y);
        // The pause lets the drop settle before saving.
        idleFor(500);
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // even places are the first group (1 + i), odd ones the second (101 + i), hidden ones 200
        assertEquals(Arrays.asList("Love story:1", "RSVP:102", "Photos:3", "Invitation:104", "Polls:5", "Dress code:106",
                "Playlist:7", "Entourage:108", "Map:9", "Wishlist:110", "Invitations:200"), savedSections());
        assertEquals("You have updated the main menu", latestToast());
    }

    @Test
    public void aSectionDraggedOneRowDownMovesAndTheMenuShowsWhatTheEditorShowed() throws ReflectiveOperationException {
        MenuEdit edit = openEditor();
        RecyclerView list = list(edit);
        com.mivedor.wedding.Sections.drag(list, 0, 2);
        com.mivedor.wedding.Sections.row(list, 0);
        tile(edit, "Invitation").findViewById(R.id.hideButton).performClick();
        idle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((EditText) com.mivedor.wedding.Sections.row(list, i).findViewById(R.id.title)).getText().toString());
        }
        // RSVP now comes first and Love story second. Invitation, once hidden, and the already
        // hidden Invitations no longer appear.
        assertEquals(Arrays.asList("RSVP", "Love story", "Photos", "Polls", "Dress code", "Playlist", "Entourage", "Map", "Wishlist"), shown);
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // By the even/odd rule, RSVP at index 0 saves as 1 and Love story at 1 as 102. The two
        // hidden sections both take 200 and come last.
        assertEquals(Arrays.asList("RSVP:1", "Love story:102", "Photos:3", "Polls:104", "Dress code:5", "Playlist:106",
                "Entourage:7", "Map:108", "Wishlist:9", "Invitations:200", "Invitation:200"), savedSections());
        // The menu pairs 1 with 102, 3 with 104 and so on down to 9, which stands alone, after the
        // admin's Administration row.
        assertEquals(Arrays.asList("Administration", "RSVP | Love story", "Photos | Polls", "Dress code | Playlist", "Entourage | Map", "Wishlist"),
                MenuTest.titles(menu.findViewById(R.id.listView)));
    }

    @Test
    public void renamedHiddenAndAddedBackSectionsAreSavedAndShownInTheMenu() {
        MenuEdit edit = openEditor();
        ((EditText) tile(edit, "Invitation").findViewById(R.id.title)).setText("Our day");
        tile(edit, "RSVP").findViewById(R.id.hideButton).performClick();
        idle();
        edit.findViewById(R.id.addButton).performClick();
        // Picking Invitations in the add dialog brings it back at index 9, which saves as 101 + 9
        // = 110. The now hidden RSVP takes 200.
        clickInLatestDialog("Invitations");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(Arrays.asList("Love story:1", "Our day:102", "Photos:3", "Polls:104", "Dress code:5", "Playlist:106",
                "Entourage:7", "Map:108", "Wishlist:9", "Invitations:110", "RSVP:200"), savedSections());
        // Saving also records appAction 1 for the event in the profile.
        assertEquals(1, profile().getInt("appAction" + EVENT, 0));
    }

    @Test
    public void positionSetsHowLowTheMenuStands() {
        MenuEdit edit = openEditor();
        edit.findViewById(R.id.positionButton).performClick();
        // Each choice is written to the menu document straight away, with no save click. Very low
        // is stored as verylow.
        clickInLatestDialog("Very low");
        assertEquals("verylow", FirestoreBackend.get(MENU_DOC).get("position"));
        edit.findViewById(R.id.positionButton).performClick();
        clickInLatestDialog("Low");
        assertEquals("low", FirestoreBackend.get(MENU_DOC).get("position"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        MenuEdit edit = openEditor();
        tile(edit, "Photos").findViewById(R.id.hideButton).performClick();
        idle();
        edit.findViewById(R.id.backButton).performClick();
        // With unsaved changes the back click shows a confirm dialog instead of finishing.
        // button2, the negative button, then leaves without saving.
        assertFalse(edit.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit without saving the changes?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void typingADefaultTitleKeepsTheCustomOneAndNothingLeftToAddIsSaid() {
        MenuEdit edit = openEditor();
        EditText title = tile(edit, "Invitation").findViewById(R.id.title);
        title.setText("Our day");
        // Setting the default title back keeps the custom one: the expected list still saves Our
        // day.
        title.setText("Invitation");
        edit.findViewById(R.id.addButton).performClick();
        clickInLatestDialog("Invitations");
        edit.findViewById(R.id.addButton).performClick();
        // After Invitations is re-added nothing is left to add, so the second add click only shows
        // this toast.
        assertEquals("You have already added all your sections. You can purchase new sections.", latestToast());
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // The re-added Invitations lands at index 10, an even place, so it saves as 1 + 10 = 11.
        assertEquals(Arrays.asList("Love story:1", "RSVP:102", "Our day:3", "Photos:104", "Polls:5", "Dress code:106",
                "Playlist:7", "Entourage:108", "Map:9", "Wishlist:110", "Invitations:11"), savedSections());
    }

    @Test
    public void aFailedSaveSaysSoAndLeavingStillAsks() {
        MenuEdit edit = openEditor();
        // With the menu document deleted, the save is expected to fail, as the error toast below
        // shows.
        FirestoreBackend.delete(MENU_DOC);
        idle();
        tile(edit, "Photos").findViewById(R.id.hideButton).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("Main menu updating error", latestToast());
        // After the failure the save button stays enabled and the changes count as unsaved, so
        // back still asks first.
        assertTrue(edit.findViewById(R.id.saveButton).isEnabled());
        edit.findViewById(R.id.backButton).performClick();
        assertFalse(edit.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
