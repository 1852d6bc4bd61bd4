/*
 * Robolectric tests for the coin rewards screen, which an admin reaches from the purchase screen's
 * earn coins button. A daily check-in raises the balance from 150 to 160, both on screen and in
 * the event document's coins field. A second check-in on the same day is refused with a toast and
 * leaves the coins unchanged. That holds whether it is repeated here or already recorded on the
 * server as today's date.
 */
package com.mivedor.wedding.Rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Purchase.PurchaseSection;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest extends AppTestBase {

    private Rewards screen;

    /** Admin login, the menu's purchase card, then "Earn coins". */
    private Rewards open() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        menu.findViewById(R.id.notificationView).performClick();
        idle();
        PurchaseSection section = next(menu, PurchaseSection.class);
        section.findViewById(R.id.earnCoinsButton).performClick();
        screen = next(section, Rewards.class);
        return screen;
    }

    private String balance() {
        return ((TextView) screen.findViewById(R.id.balance)).getText().toString();
    }

    /**
     * Reads the coins field of the event document as a long; it throws if the field is missing.
     */
    private long serverCoins() {
        return ((Number) FirestoreBackend.get(EVENT_DOC).get("coins")).longValue();
    }

    @Test
    public void dailyCheckInAddsCoinsOnceADay() {
        open();
        assertEquals("150 coins", balance());
        // The ad button stays disabled in tests because no ad ever loads.
        assertFalse(screen.findViewById(R.id.adButton).isEnabled()); // no ad ever fills
        screen.findViewById(R.id.checkInButton).performClick();
        idle();
        assertEquals("160 coins", balance());
        assertEquals(160, serverCoins());
        screen.findViewById(R.id.checkInButton).performClick();
        idle();
        assertEquals("You have already checked in today, come back tomorrow!", latestToast());
        assertEquals(160, serverCoins());
        assertFalse(screen.findViewById(R.id.adButton).isEnabled());
    }

    @Test
    public void theServerRefusesASecondCheckInFromAnotherDevice() {
        open();
        // Today's date in yyyy-MM-dd form, in the default time zone. It is merged into the event
        // document so the stored coins stay at 150.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        FirestoreBackend.set(EVENT_DOC, Collections.<String, Object>singletonMap("checkedIn", today), true);
        screen.findViewById(R.id.checkInButton).performClick();
        idle();
        assertEquals("You have already checked in today, come back tomorrow!", latestToast());
        assertEquals(150, serverCoins());
        assertEquals("150 coins", balance());
        // The server's refusal also sets the screen's own flag, so later taps are treated as
        // already checked in.
        assertTrue(screen.checkedInToday);
    }
}
