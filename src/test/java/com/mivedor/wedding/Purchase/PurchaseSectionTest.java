/*
 * Robolectric tests for the purchase screen, which an admin reaches by logging in and tapping the
 * menu's notification card. They check the balance and the rows offered, and the writes to the
 * event's Firestore document and its menu design. Every test goes through open() first, because
 * the other helpers read the screen and menu fields it sets. Paying with coins goes through the
 * purchase button's options dialog. When the balance is too low, the same button goes straight to
 * billing, which answers with an error toast in these tests.
 */
package com.mivedor.wedding.Purchase;

import static com.mivedor.wedding.Purchase.PurchasePackagesTest.inBuild;
import static com.mivedor.wedding.Purchase.PurchasePackagesTest.opened;
import static com.mivedor.wedding.Purchase.PurchasePackagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Menu.MenuEdit;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSectionTest extends AppTestBase {

    /**
     * Set by open() and read by balance() and payWithCoins, so they are null until open() has run.
     */
    private PurchaseSection screen;
    /**
     * Kept so a test can click into the menu's list after the menu editor saves.
     */
    private Menu menu;

    /** Admin login, then the menu's purchase card. */
    private PurchaseSection open() {
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        menu.findViewById(R.id.notificationView).performClick();
        idle();
        screen = next(menu, PurchaseSection.class);
        // The rows load asynchronously, so without this wait the row lookups in the tests could
        // find an empty list and pass or fail by timing.
        waitFor(() -> row(screen, "News") != null);
        return screen;
    }

    private String balance() {
        return ((TextView) screen.findViewById(R.id.balance)).getText().toString();
    }

    /**
     * Scans the sections array of the menu design document and returns the first entry whose
     * purchaseId matches, or null when none does. This lets a test either wait for the section to
     * appear or assert that it never did.
     */
    private static Map<?, ?> menuSection(String purchaseId) {
        for (Object s : (List<?>) FirestoreBackend.get(EVENT_DOC + "/design/menu").get("sections")) {
            if (purchaseId.equals(((Map<?, ?>) s).get("purchaseId"))) {
                return (Map<?, ?>) s;
            }
        }
        return null;
    }

    /**
     * The idle after the first click lets the options dialog exist before getLatestDialog reads
     * it. In that dialog the neutral button is the coin option.
     */
    private void payWithCoins(String title) {
        row(screen, title).findViewById(R.id.purchaseButton).performClick();
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    @Test
    public void showsTheBalanceAndTheSectionsStillToBuy() {
        open();
        // The event starts with 150 coins. A later test ends at 51 after buying News, so News
        // costs 99 coins (150 - 99 = 51).
        assertEquals("150 coins", balance());
        assertNull(row(screen, "Love story")); // bought
        assertNull(row(screen, "Wishlist"));
        assertNull(row(screen, "Old section")); // number 9999
        assertTrue(showsText(row(screen, "News"), "0.99$"));
    }

    @Test
    public void aRowPreviewsTheSectionInTheDemoEventAndReturns() {
        open();
        row(screen, "News").findViewById(R.id.notifyButton).performClick();
        idle();
        String section = "com.mivedor.wedding.Notifications.Notifications";
        // The preview is only checked when the notifications screen is compiled into this build;
        // the restore check below runs either way.
        if (inBuild(section)) {
            assertEquals(section, opened(screen));
            assertEquals("DemoEn", profile().getString("eventNumber", ""));
            assertEquals(0, profile().getInt("userId", 9));
        }
        // Coming back must put back the event number and userId 2 that the demo preview replaced
        // with DemoEn and 0.
        screen.onResume(); // back from the preview
        assertEquals(EVENT, profile().getString("eventNumber", ""));
        assertEquals(2, profile().getInt("userId", 0));
        assertEquals(EVENT, profile().getString("eventNumberMain", ""));
    }

    @Test
    public void aSectionPaidWithCoinsAndAddedBackInTheMenuEditorOpensFromTheMenu() {
        open();
        payWithCoins("News");
        // The purchase writes asynchronously, so the test waits for the section to appear in the
        // menu design before reading the coin total.
        waitFor(() -> menuSection("idNews") != null);
        assertEquals(51L, ((Number) FirestoreBackend.get(EVENT_DOC).get("coins")).longValue());
        assertEquals(200, ((Number) menuSection("idNews").get("number")).intValue());
        assertTrue(((List<?>) FirestoreBackend.get(EVENT_DOC).get("purchases")).contains("idNews"));
        // A bought section drops out of the list of sections still to buy.
        waitFor(() -> row(screen, "News") == null);
        assertEquals("51 coins", balance());
        assertEquals("You have purchased the section", latestToast());
        // added back in the menu editor, it opens its screen from the menu
        screen.findViewById(R.id.menuEditButton).performClick();
        MenuEdit edit = next(screen, MenuEdit.class);
        edit.findViewById(R.id.addButton).performClick();
        clickInLatestDialog("News");
        edit.findViewById(R.id.saveButton).performClick();
        idle();
        clickRowWithText(menu.findViewById(R.id.listView), "News");
        next(menu, com.mivedor.wedding.Notifications.Notifications.class);
    }

    @Test
    public void coinsSpentElsewhereMeanNotEnough() {
        open();
        // The merge write lowers the server's coins while the screen still shows 150, so the coin
        // option is still offered. The payment must be refused against the stored value, which
        // then stays at 50.
        FirestoreBackend.set(EVENT_DOC, Collections.<String, Object>singletonMap("coins", 50), true);
        payWithCoins("News");
        assertEquals("Not enough coins to pay the purchase", latestToast());
        assertNull(menuSection("idNews"));
        assertEquals(50L, ((Number) FirestoreBackend.get(EVENT_DOC).get("coins")).longValue());
    }

    @Test
    public void withoutEnoughCoinsASectionGoesToBillingWhichAnswersUnpaid() {
        // Written before open(), so the screen starts from 50 coins and never offers the coin
        // dialog for a 99-coin section.
        FirestoreBackend.set(EVENT_DOC, Collections.<String, Object>singletonMap("coins", 50), true);
        open();
        waitFor(() -> "50 coins".equals(balance()));
        row(screen, "News").findViewById(R.id.purchaseButton).performClick(); // 0.99 > 50 coins
        idleFor(1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The toast carries the billing product id, wedding.0.99, for the section's price.
        assertTrue(latestToast(), latestToast().startsWith("Error:Billing is not available (wedding.0.99)"));
        assertNull(menuSection("idNews"));
        assertEquals(50L, ((Number) FirestoreBackend.get(EVENT_DOC).get("coins")).longValue());
    }
}
