/*
 * Checks the admin's backgrounds screen, opened from the Administration menu: its three tabs
 * (monochrome, multicolor, purchased), the coin balance, whether a row's button sits over its
 * picture with readable contrast, setting the free background, which uploads it to storage and
 * stores its URL, and a paid background refused because billing is not available. NATIVE graphics
 * mode lets a row be drawn into a Bitmap with real pixels, which the contrast measure reads.
 */
package com.mivedor.wedding.Purchase;

import static com.mivedor.wedding.Purchase.PurchasePackagesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseBackgroundTest extends AppTestBase {

    private Menu menu;

    /** The admin logs in and opens Administration's row "Backgrounds", as the app does. */
    private PurchaseBackground open() {
        // The Menu is kept in a field after login; the screen itself is reached through
        // openAdministrationRow.
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        return openAdministrationRow(menu, "Backgrounds", PurchaseBackground.class);
    }

    /** Contrast ratio (WCAG) of the button's text against its face: its brightest pixel against the face beside the text. */
    private static double contrast(View row, Button button) {
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        // White underlay, so any part the row leaves transparent is measured as white rather than
        // black.
        bitmap.eraseColor(Color.WHITE);
        row.draw(new Canvas(bitmap));
        Rect face = new Rect();
        // The rect is then moved from the button's coordinates into the row's, where the button
        // was drawn in the bitmap.
        button.getDrawingRect(face);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(button, face);
        double text = 0;
        // Scans the button's centre line between its paddings and keeps the brightest luminance,
        // taken as the text colour.
        for (int x = face.left + button.getPaddingLeft(); x < face.right - button.getPaddingRight(); x++) {
            text = Math.max(text, Color.luminance(bitmap.getPixel(x, face.centerY())));
        }
        // The face is sampled inside the left padding, half the padding plus 2 px in from the
        // face's edge, away from the text.
        double background = Color.luminance(bitmap.getPixel(face.left + button.getPaddingLeft() / 2 + 2, face.centerY()));
        // Lighter value on top; for example text at 1.0 on a face at 0.2 gives 1.05 / 0.25 = 4.2.
        return (Math.max(text, background) + 0.05) / (Math.min(text, background) + 0.05);
    }

    /**
     * Selects the tab, lets the list reload, and returns its item count.
     */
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
        // the row's buttons stand over its picture and read
        View row = row(screen, "SET");
        // The row that shows SET is the owned free background in the purchased tab.
        Button set = row.findViewById(R.id.purchaseButton);
        assertEquals("SET", set.getText().toString());
        assertTrue(set.isShown());
        View picture = row.findViewById(R.id.background);
        Rect pictureRect = new Rect(0, 0, picture.getWidth(), picture.getHeight());
        Rect buttonRect = new Rect(0, 0, set.getWidth(), set.getHeight());
        ((ViewGroup) row).offsetDescendantRectToMyCoords(picture, pictureRect);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(set, buttonRect);
        // The button's whole rect must lie inside the picture's, and its contrast must reach 3:1;
        // the failure message carries the measured ratio.
        assertTrue(pictureRect.contains(buttonRect));
        assertTrue(String.valueOf(contrast(row, set)), contrast(row, set) >= 3);
    }

    @Test
    public void setOnTheFreeBackgroundUploadsItAndTheMenuShowsIt() throws Exception {
        FirestoreBackend.delete(EVENT_DOC + "/images/background"); // an event without a background yet
        File stored = new File(FirestoreBackend.storageRoot(), "events/event" + EVENT + "/background");
        // The bytes stored under the event's background path before the test, compared afterwards
        // to show the upload replaced them.
        byte[] before = Files.readAllBytes(stored.toPath());
        PurchaseBackground screen = open();
        rows(screen, 2);
        View free = row(screen, "SET");
        // Waits until the picture has loaded as a BitmapDrawable before pressing SET.
        waitFor(() -> ((ImageView) free.findViewById(R.id.background)).getDrawable() instanceof BitmapDrawable);
        free.findViewById(R.id.purchaseButton).performClick();
        waitFor(() -> FirestoreBackend.get(EVENT_DOC + "/images/background") != null);
        String url = FirestoreBackend.get(EVENT_DOC + "/images/background").get("image").toString();
        // The stored URL is the storage URL of the same path followed by a query string.
        assertTrue(url.startsWith(FirestoreBackend.storageUrl("events/event" + EVENT + "/background") + "?"));
        assertFalse(Arrays.equals(before, Files.readAllBytes(stored.toPath())));
        assertEquals("The image is uploaded", latestToast());
        // Done once the profile holds the same URL under background + EVENT.
        waitFor(() -> url.equals(profile().getString("background" + EVENT, "")));
    }

    @Test
    public void aPaidBackgroundWithoutCoinsAnswersUnpaid() {
        PurchaseBackground screen = open();
        rows(screen, 1);
        row(screen, "1.99$").findViewById(R.id.purchaseButton).performClick(); // 1.99 > 150 coins
        idleFor(1000);
        // The toast names the product that failed, and the background's id must not be added to
        // the event's purchases.
        assertTrue(latestToast(), latestToast().startsWith("Error:Billing is not available (wedding.1.99)"));
        assertFalse(((java.util.List<?>) FirestoreBackend.get(EVENT_DOC).get("purchases")).contains("idBackgroundFlowers"));
    }
}
