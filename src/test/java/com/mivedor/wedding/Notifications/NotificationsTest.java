/*
 * Exercises the announcements screen for a guest and for the organiser. It covers reading the list
 * newest first, sending and deleting an announcement, the contacts footer that dials or mails, and
 * the editor for those contacts. Each test marks the notifications package as bought for the
 * event, logs in with the matching code and opens the screen from the News row. Results are
 * checked both on screen and in FirestoreBackend, where the event holds two announcements and
 * three contact documents (c0 to c2) before any test acts.
 */
package com.mivedor.wedding.Notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.About.AboutTest;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestBase {

    /**
     * A guest gets a guest id stored under the event-specific key, then logs in with the guest
     * code and no title. The organiser logs in with code and event title.
     */
    private static Notifications openNotifications(boolean admin) {
        eventHasBought("notifications");
        Menu menu;
        if (admin) {
            menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        } else {
            profile().edit().putString("guestId" + EVENT, "gGuest001").apply();
            menu = login("1234-5678", null, Menu.class);
        }
        clickRowWithText(menu.findViewById(R.id.listView), "News");
        return next(menu, Notifications.class);
    }

    /**
     * Builds a row straight from the adapter with no recycled view, so rows can be inspected
     * without laying out the ListView.
     */
    private static View row(Notifications screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(Notifications screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.notificationTextView)).getText().toString();
    }

    /** Taps the item of the action sheet on screen that shows the text. */
    private static void tapSheetItem(String text) {
        // Fails clearly if no sheet is showing, instead of tapping into a stale dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickInLatestDialog(text);
    }

    @Test
    public void guestReadsTheAnnouncementsNewestFirst() {
        Notifications screen = openNotifications(false);
        // The guest sees both stored announcements. Admin-only controls are hidden: the header and
        // delete buttons as GONE, the edit button as INVISIBLE so it keeps its space.
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("The bus leaves the church at 16:00", rowText(screen, 0));
        // The date label shows the day and an upper-case month name.
        assertEquals("14 JUNE", ((TextView) row(screen, 0).findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("Welcome, dear guests!", rowText(screen, 1));
        assertEquals(View.GONE, screen.findViewById(R.id.header).getVisibility());
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.editButton).getVisibility());
    }

    @Test
    public void adminSendsAndDeletesAnAnnouncement() {
        Notifications screen = openNotifications(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.header).getVisibility());
        ((EditText) screen.findViewById(R.id.notificationEditText)).setText("Dinner is served at 20:00");
        screen.findViewById(R.id.sendButton).performClick();
        // Sending writes to the backend asynchronously; idle lets it finish before the toast, the
        // cleared field and the list are checked.
        idle();
        assertEquals("You have sent the notification", latestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.notificationEditText)).getText().toString());
        List<String> ids = FirestoreBackend.list(EVENT_DOC + "/notifications");
        // Two stored announcements plus the new one, which heads the list because the newest comes
        // first.
        assertEquals(3, ids.size());
        assertEquals("Dinner is served at 20:00", rowText(screen, 0));

        // The new document's id is generated, so it is found by scanning for its text; its date
        // must be stored as a Firestore Timestamp.
        String sentId = null;
        for (String id : ids) {
            Map<String, Object> doc = FirestoreBackend.get(EVENT_DOC + "/notifications/" + id);
            if (doc.get("notification").equals("Dinner is served at 20:00")) {
                sentId = id;
                assertTrue(doc.get("date") instanceof Timestamp);
            }
        }

        // Deletion goes through an action sheet; only tapping Delete removes the document, after
        // which the list falls back to the two earlier rows.
        row(screen, 0).findViewById(R.id.deleteButton).performClick();
        tapSheetItem("Delete");
        assertEquals("You have deleted the notification", latestToast());
        assertNull(FirestoreBackend.get(EVENT_DOC + "/notifications/" + sentId));
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("The bus leaves the church at 16:00", rowText(screen, 0));
    }

    @Test
    public void contactsFooterCallsOrMailsTheContact() {
        Notifications screen = openNotifications(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer).getVisibility());
        assertEquals("Questions? Ask us", AboutTest.text(screen, R.id.contactsTextView));

        screen.findViewById(R.id.contactButton).performClick();
        tapSheetItem("Anna - +34600111222");
        // The phone item starts ACTION_DIAL with a tel: uri, which opens the dialer without
        // placing the call.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34600111222", dial.getData().toString());

        screen.findViewById(R.id.contactButton).performClick();
        tapSheetItem("Ben - ben@example.test");
        // Mail goes through a chooser, so the actual send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("ben@example.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void adminEditsTheContacts() {
        Notifications screen = openNotifications(true);
        screen.findViewById(R.id.editButton).performClick();
        NotificationsEdit edit = next(screen, NotificationsEdit.class);
        EditText title = edit.findViewById(R.id.titleEditText);
        assertEquals("Questions? Ask us", title.getText().toString());

        // Adding a mail row gives the list a third item. The RecyclerView is measured and laid out
        // by hand so its child views exist for getChildCount and getChildAt.
        edit.findViewById(R.id.addMailButton).performClick();
        RecyclerView list = edit.findViewById(R.id.listView);
        // A fixed 1080 width and up to 20000 height leave room for every row to be bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(3, list.getChildCount());
        // the phone row is emptied (deleted on save), the new mail row filled in
        ((EditText) list.getChildAt(0).findViewById(R.id.contactEditText)).setText("");
        ((EditText) list.getChildAt(2).findViewById(R.id.personEditText)).setText("Planner");
        ((EditText) list.getChildAt(2).findViewById(R.id.contactEditText)).setText("planner@example.test");
        title.setText("Write to us");
        edit.findViewById(R.id.saveButton).performClick();
        idle();

        assertEquals("You have saved the information", latestToast());
        // After save, the emptied first row's document c1 is gone and c2 is untouched. The title
        // is stored as the text of c0, and the new mail contact is added under a generated id,
        // leaving three documents.
        assertNull(FirestoreBackend.get(EVENT_DOC + "/contacts/c1"));
        assertEquals("ben@example.test", FirestoreBackend.get(EVENT_DOC + "/contacts/c2").get("text"));
        assertEquals("Write to us", FirestoreBackend.get(EVENT_DOC + "/contacts/c0").get("text"));
        List<String> ids = FirestoreBackend.list(EVENT_DOC + "/contacts");
        assertEquals(3, ids.size());
        boolean added = false;
        for (String id : ids) {
            Map<String, Object> doc = FirestoreBackend.get(EVENT_DOC + "/contacts/" + id);
            added |= doc.get("type").equals("mail") && doc.get("person").equals("Planner") && doc.get("text").equals("planner@example.test");
        }
        assertTrue(added);
        // The notifications screen already shows the new title when the editor returns.
        assertEquals("Write to us", AboutTest.text(screen, R.id.contactsTextView));
    }

    @Test
    public void emptyAnnouncementIsRefusedAndUnsavedContactsAskBeforeLeaving() {
        Notifications screen = openNotifications(true);
        // An empty text is refused with a toast and nothing is written, so the two announcements
        // remain.
        screen.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals("Enter a notification text to send it", latestToast());
        assertEquals(2, FirestoreBackend.list(EVENT_DOC + "/notifications").size());

        screen.findViewById(R.id.editButton).performClick();
        NotificationsEdit edit = next(screen, NotificationsEdit.class);
        // With nothing changed, back closes the editor at once.
        edit.findViewById(R.id.backButton).performClick();
        assertTrue(edit.isFinishing());

        screen.findViewById(R.id.editButton).performClick();
        edit = next(screen, NotificationsEdit.class);
        edit.findViewById(R.id.addPhoneButton).performClick();
        // After adding a phone row, back asks for confirmation instead of finishing.
        edit.findViewById(R.id.backButton).performClick();
        assertFalse(edit.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Are you sure you want to exit without saving the changes?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the empty new row was not stored
        assertEquals(3, FirestoreBackend.list(EVENT_DOC + "/contacts").size());
    }
}
