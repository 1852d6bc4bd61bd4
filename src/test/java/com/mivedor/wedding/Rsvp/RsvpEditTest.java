/*
 * Robolectric test of the RSVP settings editor, opened from the RSVP screen's edit button. The
 * plus and minus buttons change how many companions a guest may bring, and the notifications
 * button toggles alerts. Saving writes rsvp-guests and rsvp-notifications to the guests/settings
 * document, unsubscribes from the "rsvp" plus event topic, and updates the RSVP screen still open
 * underneath.
 */
package com.mivedor.wedding.Rsvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.FirestoreBackend;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RsvpEditTest extends AppTestBase {

    private static Map<String, Object> settings() {
        return FirestoreBackend.get(EVENT_DOC + "/guests/settings");
    }

    @Test
    public void adminSetsCompanionsAndNotificationsAndRsvpFollows() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "RSVP");
        Rsvp rsvp = next(menu, Rsvp.class);
        rsvp.findViewById(R.id.editButton).performClick();
        RsvpEdit edit = next(rsvp, RsvpEdit.class);
        assertEquals("2", ((TextView) edit.findViewById(R.id.guestsNumber)).getText().toString());
        assertEquals("Notifications enabled", ((TextView) edit.findViewById(R.id.notificationsButton)).getText().toString());

        // One plus click takes the limit from 2 to 3, and the click on notifications turns them
        // off.
        edit.findViewById(R.id.plusButton).performClick();
        edit.findViewById(R.id.notificationsButton).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        Map<String, Object> settings = settings();
        // Compared with a Long, so the saved count must come back as a Long and not an Integer.
        assertEquals(3L, settings.get("rsvp-guests"));
        assertEquals(false, settings.get("rsvp-notifications"));
        assertEquals("You have updated the settings", latestToast());
        assertFalse(FirebaseMessaging.subscribedTopics().contains("rsvp" + EVENT));
        assertEquals("You can invite up to 3 guests", ((TextView) rsvp.findViewById(R.id.guestsTextView)).getText().toString());
        assertFalse(rsvp.rsvpNotifications);

        // no companions at all: the RSVP screen offers no +GUEST
        for (int i = 0; i < 3; i++) {
            edit.findViewById(R.id.minusButton).performClick();
        }
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals(0L, settings().get("rsvp-guests"));
        assertEquals(View.GONE, rsvp.findViewById(R.id.footer).getVisibility());
    }
}
