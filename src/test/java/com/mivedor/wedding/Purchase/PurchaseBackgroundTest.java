package com.mivedor.wedding.Purchase;

import static com.mivedor.wedding.Purchase.PurchasePackagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBackgroundTest extends AppTestBase {

    private Menu menu;

    // Its way in is the Administration row "Backgrounds" (Administration comes with its own issue):
    // the admin logs in, then the screen starts as that row starts it.
    private PurchaseBackground open() {
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        PurchaseBackground screen = Robolectric.buildActivity(PurchaseBackground.class).setup().get();
        idle();
        return screen;
    }

    private static int rows(PurchaseBackground screen, int tab) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(tab).select();
        idle();
        return ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().getItemCount();
    }

    @Test
    public void listsTheBackgroundsByType() {
        PurchaseBackground screen = open();
        assertEquals(1, rows(screen, 0)); // monochrome; the free one counts as owned
        assertTrue(showsText(row(screen, "0.99$"), "PURCHASE"));
        assertEquals(1, rows(screen, 1)); // multicolor, without the one numbered 9999
        assertTrue(showsText(row(screen, "1.99$"), "PURCHASE"));
        assertEquals(1, rows(screen, 2)); // purchased
        assertEquals("150 coins", ((android.widget.TextView) screen.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void setOnTheFreeBackgroundUploadsItAndTheMenuShowsIt() throws Exception {
        FirestoreBackend.delete(EVENT_DOC + "/images/background"); // an event without a background yet
        File stored = new File(FirestoreBackend.storageRoot(), "events/event" + EVENT + "/background");
        byte[] before = Files.readAllBytes(stored.toPath());
        PurchaseBackground screen = open();
        rows(screen, 2);
        View free = row(screen, "SET");
        waitFor(() -> ((ImageView) free.findViewById(R.id.background)).getDrawable() instanceof BitmapDrawable);
        free.findViewById(R.id.purchaseButton).performClick();
        waitFor(() -> FirestoreBackend.get(EVENT_DOC + "/images/background") != null);
        String url = FirestoreBackend.storageUrl("events/event" + EVENT + "/background");
        assertEquals(url, FirestoreBackend.get(EVENT_DOC + "/images/background").get("image"));
        assertFalse(Arrays.equals(before, Files.readAllBytes(stored.toPath())));
        assertEquals("The image is uploaded", latestToast());
        waitFor(() -> url.equals(profile().getString("background" + EVENT, "")));
    }

    @Test
    public void aPaidBackgroundWithoutCoinsAnswersUnpaid() {
        PurchaseBackground screen = open();
        rows(screen, 1);
        row(screen, "1.99$").findViewById(R.id.purchaseButton).performClick(); // 1.99 > 150 coins
        idleFor(1000);
        assertTrue(latestToast(), latestToast().startsWith("Error:Billing is not available (wedding.1.99)"));
        assertFalse(((java.util.List<?>) FirestoreBackend.get(EVENT_DOC).get("purchases")).contains("idBackgroundFlowers"));
    }
}
