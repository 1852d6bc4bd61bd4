/*
 * Robolectric tests for a guest's own RSVP screen. A fresh guest registers through Installation
 * with a name, then opens RSVP from the menu. Row 0 is the guest and later rows are companions
 * added with the add guest button, up to the limit in the event's settings. Each confirm or
 * decline writes confirm as 1 or -1 to the guest's document. Every companion document stores the
 * registering guest's id as its agent.
 */
package com.mivedor.wedding.Rsvp;

import static org.junit.Assert.assertEquals;

import android.view.View;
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

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RsvpTest extends AppTestBase {

    /** A fresh guest registers on Installation, then opens RSVP from the menu. */
    private Rsvp guestOpensRsvp(String name) {
        // A null password opens the guest path, and the confirm button registers the typed name as
        // a new guest. The new id is kept in the profile under "guestId" plus the event number.
        Installation installation = login("1234-5678", null, Installation.class);
        ((EditText) installation.findViewById(R.id.guestEditText)).setText(name);
        installation.findViewById(R.id.confirmButton).performClick();
        idle();
        Menu menu = next(installation, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "RSVP");
        return next(menu, Rsvp.class);
    }

    /**
     * Lays the list out before each lookup so rows added since the last call exist.
     * findViewByPosition returns null for a row that was not laid out.
     */
    private static View row(Rsvp rsvp, int index) {
        RecyclerView list = rsvp.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(index);
    }

    /**
     * The name is typed before the click, so the answer is written with that name; the idle waits
     * for the write.
     */
    private static void answer(Rsvp rsvp, int index, String name, int button) {
        ((EditText) row(rsvp, index).findViewById(R.id.guestEditText)).setText(name);
        row(rsvp, index).findViewById(button).performClick();
        idle();
    }

    private static Map<String, Object> guest(String id) {
        return FirestoreBackend.get(EVENT_DOC + "/guests/" + id);
    }

    @Test
    public void guestConfirmsDeclinesAndNeedsAName() {
        Rsvp rsvp = guestOpensRsvp("Paula Guest");
        String id = profile().getString("guestId" + EVENT, "");
        assertEquals("Paula Guest", ((EditText) row(rsvp, 0).findViewById(R.id.guestEditText)).getText().toString());

        // An empty name is refused with a toast and nothing is written, so confirm stays absent.
        answer(rsvp, 0, "", R.id.confirmButton);
        assertEquals("Enter a name to confirm", latestToast());
        assertEquals(null, guest(id).get("confirm"));

        answer(rsvp, 0, "Paula Smith", R.id.confirmButton);
        assertEquals(1L, guest(id).get("confirm"));
        assertEquals("Paula Smith", guest(id).get("name"));
        // The registering guest is recorded as its own agent.
        assertEquals(id, guest(id).get("agent"));
        // Once confirmed, the row hides its confirm button, leaving decline to change the answer.
        assertEquals(View.GONE, row(rsvp, 0).findViewById(R.id.confirmButton).getVisibility());

        answer(rsvp, 0, "Paula Smith", R.id.declineButton);
        assertEquals(-1L, guest(id).get("confirm"));
    }

    @Test
    public void guestAddsCompanionsUpToTheLimit() {
        Rsvp rsvp = guestOpensRsvp("Paula Guest");
        String id = profile().getString("guestId" + EVENT, "");
        // The limit of 2 comes from the event's default settings.
        assertEquals("You can invite up to 2 guests", ((TextView) rsvp.findViewById(R.id.guestsTextView)).getText().toString());

        // Each add appends an empty row at the next index, so the companions land at rows 1 and 2.
        rsvp.findViewById(R.id.addGuestButton).performClick();
        answer(rsvp, 1, "Anna Friend", R.id.confirmButton);
        rsvp.findViewById(R.id.addGuestButton).performClick();
        answer(rsvp, 2, "Ben Friend", R.id.declineButton);
        List<String> ids = FirestoreBackend.list(EVENT_DOC + "/guests");
        int companions = 0;
        for (String other : ids) {
            // Counts the documents whose agent is this guest, leaving out the guest's own
            // document. Anna must be stored with 1 and Ben with -1.
            if (!other.equals(id) && id.equals(guest(other).get("agent"))) {
                companions++;
                assertEquals(guest(other).get("name").equals("Anna Friend") ? 1L : -1L, guest(other).get("confirm"));
            }
        }
        assertEquals(2, companions);

        // A third add is refused, leaving three rows: the guest plus two companions.
        rsvp.findViewById(R.id.addGuestButton).performClick();
        assertEquals("You can not invite more guests", latestToast());
        assertEquals(3, ((RecyclerView) rsvp.findViewById(R.id.listView)).getAdapter().getItemCount());
    }
}
