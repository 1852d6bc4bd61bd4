package com.mivedor.wedding.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    private static Menu guestMenu() {
        profile().edit().putString("guestId" + EVENT, "gGuestAnna1").apply();
        return login("1234-5678", null, Menu.class);
    }

    /** The titles the menu list shows, top to bottom. */
    static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void guestSeesTheSectionsOfBothGroupsInTheEventsColoursAndTheCountdown() {
        Menu menu = guestMenu();
        idleFor(3000);
        RecyclerView list = menu.findViewById(R.id.listView);
        // first group (1..100), then the second (101..199); the hidden one (200) and Administration are left out
        assertEquals(Arrays.asList("Love story", "Timeline", "RSVP", "Wishlist"), titles(list));
        assertEquals(Color.rgb(26, 26, 26), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.countdown).getVisibility());
        assertFalse(((TextView) menu.findViewById(R.id.days)).getText().toString().isEmpty());
    }

    @Test
    public void aSectionWhoseScreenIsNotInTheAppAsksToUpdate() {
        Menu menu = guestMenu();
        clickRowWithText(menu.findViewById(R.id.listView), "Timeline");
        assertEquals("Timeline", profile().getString("TimelineNavigationTitle" + EVENT, ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("To open this section please update the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAdminsMenuLeadsWithAdministration() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        assertEquals(Arrays.asList("Administration", "Love story", "Timeline", "RSVP", "Wishlist"),
                titles(menu.findViewById(R.id.listView)));
    }

    @Test
    public void remindersAndDiscountsOfTheEventAreClearedWhenTheMenuOpens() {
        profile().edit().putStringSet("scheduledNotifications" + EVENT, new java.util.HashSet<>(Arrays.asList("sale-idPolls")))
                .putStringSet("scheduledDiscounts" + EVENT, new java.util.HashSet<>(Arrays.asList("idPolls"))).apply();
        guestMenu();
        assertTrue(profile().getStringSet("scheduledNotifications" + EVENT, null).isEmpty());
        assertTrue(profile().getStringSet("scheduledDiscounts" + EVENT, null).isEmpty());
    }
}
