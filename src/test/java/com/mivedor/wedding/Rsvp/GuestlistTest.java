/*
 * Robolectric tests for the admin's guest list, reached through the menu's RSVP row and the guest
 * list button. The rows helper selects a tab and forces a layout, then reads each row's name,
 * marking companions with "+". Tab 0 holds everyone who installed, tab 1 the confirmed guests and
 * tab 2 the declined ones. A companion appears under its agent only when both sit in the same tab;
 * otherwise it is listed on its own row.
 */
package com.mivedor.wedding.Rsvp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestlistTest extends AppTestBase {

    private Guestlist adminOpensGuestlist() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "RSVP");
        Rsvp rsvp = next(menu, Rsvp.class);
        rsvp.findViewById(R.id.guestlistButton).performClick();
        return next(rsvp, Guestlist.class);
    }

    /** The names of the rows, with "+" before a companion shown under its guest. */
    private static List<String> rows(Guestlist guestlist, int tab) {
        // Selecting the tab and idling lets the list rebind to that tab's guests before it is laid
        // out.
        TabLayout tabs = guestlist.findViewById(R.id.tabs);
        tabs.getTabAt(tab).select();
        idle();
        RecyclerView list = guestlist.findViewById(R.id.listView);
        // Measuring at a width of exactly 1080 and a height of at most 20000, then laying out,
        // makes the RecyclerView create child views. Without this, getChildCount stays 0 under
        // Robolectric.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView plus = list.getChildAt(i).findViewById(R.id.plusTextView);
            TextView name = list.getChildAt(i).findViewById(R.id.nameTextView);
            // A row gets the "+" prefix only when its plus view shows exactly "+". For example,
            // Tom under Carla reads "+Tom Demo".
            names.add(("+".equals(plus.getText().toString()) ? "+" : "") + name.getText());
        }
        return names;
    }

    @Test
    public void adminSeesInstallsConfirmedAndDeclinedWithCompanions() {
        Guestlist guestlist = adminOpensGuestlist();
        assertEquals(List.of("Carla Demo", "Max Demo"), rows(guestlist, 0));
        assertEquals(List.of("Carla Demo", "+Tom Demo"), rows(guestlist, 1));
        // The total counts both confirmed people, Carla and her companion Tom.
        assertEquals("TOTAL: 2", ((TextView) guestlist.findViewById(R.id.totalTitle)).getText().toString());
        assertEquals(List.of("Max Demo"), rows(guestlist, 2));
    }

    @Test
    public void emptyGuestListOffersInvite() {
        // Deletes every guest document before login so the list opens empty and shows the invite
        // button in place of the header.
        for (String id : FirestoreBackend.list(EVENT_DOC + "/guests")) {
            FirestoreBackend.delete(EVENT_DOC + "/guests/" + id);
        }
        Guestlist guestlist = adminOpensGuestlist();
        Button invite = guestlist.findViewById(R.id.emptyButton);
        assertEquals(View.VISIBLE, invite.getVisibility());
        assertEquals("INVITE", invite.getText().toString());
        assertEquals(View.GONE, guestlist.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void companionOfAGuestInAnotherTabIsListedOnItsOwn() {
        // Tom declines while Carla (his agent) stays confirmed: he is listed alone among the declined
        java.util.Map<String, Object> tom = FirestoreBackend.get(EVENT_DOC + "/guests/gGuest2");
        // The whole document is read, edited and written back without merge, so its other fields,
        // including the agent, are kept.
        tom.put("confirm", -1);
        FirestoreBackend.set(EVENT_DOC + "/guests/gGuest2", tom, false);
        Guestlist guestlist = adminOpensGuestlist();
        assertEquals(List.of("Carla Demo"), rows(guestlist, 1));
        // Tom now appears after Max among the declined, without a "+", since his agent Carla is in
        // another tab.
        assertEquals(List.of("Max Demo", "Tom Demo"), rows(guestlist, 2));
    }
}
