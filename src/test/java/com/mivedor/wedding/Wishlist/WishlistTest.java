/*
 * Runs the wishlist screens once as a guest and once as an organiser. Each test logs in, opens the
 * Wishlist row from the menu, and then moves between the gift list, a gift's detail, its edit
 * screen and the web view through next(). It checks both the widgets and the documents in the
 * Firestore test backend. The guest test covers tab counts, the two-gift reservation limit,
 * cancelling and the shop link. The organiser test covers adding, renaming, photo upload and
 * deletion. back() pauses and resumes the list by hand so the list's resume handling runs between
 * gifts.
 */
package com.mivedor.wedding.Wishlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Sections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest extends AppTestBase {

    private static WishlistCollection open(String code, String title) {
        Menu menu = login(code, title, Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Wishlist");
        return next(menu, WishlistCollection.class);
    }

    private static int shown(WishlistCollection gifts) {
        return ((RecyclerView) gifts.findViewById(R.id.listView)).getAdapter().getItemCount();
    }

    private static Wishlist openGift(WishlistCollection gifts, String title) {
        ((TabLayout) gifts.findViewById(R.id.tabs)).getTabAt(0).select();
        clickRowWithText(gifts.findViewById(R.id.listView), title);
        return next(gifts, Wishlist.class);
    }

    /** Leaves the gift with its back button: the list resumes. */
    private static void back(Wishlist gift, WishlistCollection gifts) {
        gift.findViewById(R.id.backButton).performClick();
        // The back button only finishes the gift screen; the list is paused and resumed explicitly
        // so that its resume handling runs, which is what brings the "mine" tab into view below.
        new android.app.Instrumentation().callActivityOnPause(gifts);
        new android.app.Instrumentation().callActivityOnResume(gifts);
        idle();
    }

    private static long reservation(String id) {
        // The counter is read through Number so either a Long or an Integer value works; a missing
        // document or field makes this throw.
        return ((Number) FirestoreBackend.get(EVENT_DOC + "/wishlist/" + id).get("reservation")).longValue();
    }

    @Test
    public void guestBrowsesReservesAtMostTwoCancelsAndOpensTheLink() {
        // Puts a guest id for this event into the profile preferences before the list opens.
        profile().edit().putString("guestId" + EVENT, "gGuest0001").apply();
        WishlistCollection gifts = open("1234-5678", null);
        TabLayout tabs = gifts.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // The seeded list shows 4 gifts in the first tab and 3 in the second.
        assertEquals(4, shown(gifts));
        tabs.getTabAt(1).select();
        assertEquals(3, shown(gifts));

        Wishlist coffee = openGift(gifts, "Coffee machine");
        coffee.findViewById(R.id.reserveButton).performClick();
        idle();
        // One reservation raises the counter from 0 to 1 and turns the same button into CANCEL.
        assertEquals(1, reservation("w1"));
        assertEquals("CANCEL", ((Button) coffee.findViewById(R.id.reserveButton)).getText().toString());
        coffee.findViewById(R.id.linkButton).performClick();
        WebController shop = next(coffee, WebController.class);
        assertEquals("http://www.example.test/coffee",
                shadowOf((WebView) shop.findViewById(R.id.webView)).getLastLoadedUrl());

        back(coffee, gifts);
        // "mine" lists the reserved gift
        assertEquals(3, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(1, shown(gifts));

        Wishlist basket = openGift(gifts, "Picnic basket");
        basket.findViewById(R.id.reserveButton).performClick();
        idle();
        back(basket, gifts);
        Wishlist third = openGift(gifts, "Cookbook");
        third.findViewById(R.id.reserveButton).performClick();
        idle();
        // With w1 and w2 already reserved, a third attempt is refused with a toast and w4's
        // counter stays 0.
        assertEquals("You have already reserved 2 gifts", latestToast());
        assertEquals(0, reservation("w4"));

        back(third, gifts);
        coffee = openGift(gifts, "Coffee machine");
        // Pressing the button on a gift already reserved cancels it: w1 drops back to 0 while w2
        // keeps its 1.
        coffee.findViewById(R.id.reserveButton).performClick();
        idle();
        assertEquals(0, reservation("w1"));
        assertEquals(1, reservation("w2"));
    }

    @Test
    public void adminAddsEditsUploadsAndDeletesAGift() throws Exception {
        WishlistCollection gifts = open("2468-1357", "Anna&Ben2025");
        gifts.findViewById(R.id.addButton).performClick();
        WishlistEdit edit = next(gifts, WishlistEdit.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Toaster");
        ((EditText) edit.findViewById(R.id.description)).setText("Crispy mornings");
        ((EditText) edit.findViewById(R.id.link)).setText("www.example.test/toaster");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        // The new gift's id is generated, so it is found as the single id left after removing the
        // four seeded ones.
        List<String> ids = new ArrayList<>(FirestoreBackend.list(EVENT_DOC + "/wishlist"));
        ids.removeAll(List.of("w1", "w2", "w3", "w4"));
        String id = ids.get(0);
        Map<String, Object> gift = FirestoreBackend.get(EVENT_DOC + "/wishlist/" + id);
        assertEquals("http://www.example.test/toaster", gift.get("link"));
        assertEquals(5L, ((Number) gift.get("number")).longValue());

        ((EditText) edit.findViewById(R.id.title)).setText("Red toaster");
        // Saving again from the same screen updates the same document instead of creating a second
        // one, shown by the new title under the same id.
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("You have updated the gift", latestToast());
        assertEquals("Red toaster", FirestoreBackend.get(EVENT_DOC + "/wishlist/" + id).get("title"));

        edit.findViewById(R.id.galleryButton).performClick();
        Sections.pickPicture(edit);
        edit.findViewById(R.id.uploadButton).performClick();
        idle();
        // The picked picture is stored under the event's gifts folder with the gift's id, and the
        // document's photo becomes a file: URL in this test setup.
        assertTrue(Sections.stored("events/event" + EVENT + "/gifts/" + id));
        assertTrue(FirestoreBackend.get(EVENT_DOC + "/wishlist/" + id).get("photo").toString().startsWith("file:"));

        Wishlist detail = openGift(gifts, "Red toaster");
        assertEquals("Crispy mornings", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        detail.findViewById(R.id.editButton).performClick();
        WishlistEdit existing = next(detail, WishlistEdit.class);
        existing.findViewById(R.id.deleteButton).performClick();
        // Deletion waits for the confirmation dialog; once confirmed, the document is gone and the
        // edit screen finishes.
        clickInLatestDialog("Delete");
        idle();
        assertNull(FirestoreBackend.get(EVENT_DOC + "/wishlist/" + id));
        assertTrue(existing.isFinishing());
    }
}
