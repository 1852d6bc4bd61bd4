/*
 * Tests the Administration screen reached from the menu: the header and grouped feature rows, and
 * the profile values stored on opening. It also covers the screens each row starts, the language
 * switch, adding a free feature and the refused purchase of a paid one. Purchases are read back
 * from the event document's purchases list and from the locally kept purchasedIds list. Rows are
 * located by laying the RecyclerView out and matching their text.
 */
package com.mivedor.wedding.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.Other.Faq;
import com.mivedor.wedding.Other.FullScreenCrop;
import com.mivedor.wedding.Other.WebController;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdministrationTest extends AdminTestBase {

    /**
     * Returns the event document's purchases field cast to a list; if the field is absent this is
     * null and contains() would throw.
     */
    private static List<?> purchases() {
        return (List<?>) FirestoreBackend.get(EVENT_DOC).get("purchases");
    }

    /**
     * Opening the screen alone must store the support address, the check-in price, the paid amount
     * and the coin count in the profile, under keys suffixed with the event key.
     */
    @Test
    public void showsTheFeaturesGroupedWithHeaderAndPurchases() {
        Administration administration = openAdministration();
        assertEquals("Manage your event", ((TextView) administration.findViewById(R.id.headerTitle)).getText().toString());
        assertEquals("support@example.test", profile().getString("supportEmail" + EVENT, ""));
        RecyclerView list = administration.findViewById(R.id.listView);
        for (String text : new String[]{"Design", "Sections", "Guests", "Features", "Planner", "Passwords", "Suggestions"}) {
            row(list, text);
        }
        // No row named Widgets may be shown on this platform.
        assertFalse(showsText(list, "Widgets")); // iOS only
        assertEquals(10, profile().getInt("checkInPrice" + EVENT, 0));
        // a header row stands before the first row of its group
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertTrue(new WeddingViewHelper().getStringList("purchasedIds", context()).contains("idRsvp"));
        assertEquals(0f, profile().getFloat("paid" + EVENT, -1f), 0f);
        assertEquals(150, profile().getInt("coins" + EVENT, 0));
        // the paid row offers PURCHASE once purchases are known
        assertEquals(View.VISIBLE, row(list, "Planner app").findViewById(R.id.purchaseButton).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreens() {
        Administration administration = openAdministration();
        RecyclerView list = administration.findViewById(R.id.listView);
        // Each pair is a row label and the class name of the activity its tap must start.
        String[][] rows = {{"Colours", Design.class.getName()}, {"Passwords", Passwords.class.getName()},
                {"Invite guests", Invite.class.getName()}, {"Suggestions", Suggestions.class.getName()},
                {"FAQ", Faq.class.getName()}, {"Main image", FullScreenCrop.class.getName()}};
        for (String[] row : rows) {
            clickRowWithText(list, row[0]);
            Intent intent = shadowOf(administration).getNextStartedActivity();
            assertEquals(row[1], intent.getComponent().getClassName());
            // The main-image row also passes the crop target and the currently stored main photo
            // as extras.
            if (row[0].equals("Main image")) {
                assertEquals("main", intent.getStringExtra("cropImage"));
                assertEquals(profile().getString("main" + EVENT, null), intent.getStringExtra("photo"));
            }
        }
        // Tapping the rows also stores titles in the profile, which are checked here.
        assertEquals("faq", profile().getString("faq", ""));
        assertEquals("Passwords", profile().getString("PasswordsNavigationTitle" + EVENT, ""));
        // MenuEdit belongs to another part of the app: its title is saved, then it opens (or the
        // app asks to be updated where that screen is not built in)
        clickRowWithText(list, "Menu settings");
        assertEquals("Menu settings", profile().getString("MenuEditNavigationTitle" + EVENT, ""));
        Intent menuEdit = shadowOf(administration).getNextStartedActivity();
        assertTrue(menuEdit == null ? org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                : menuEdit.getComponent().getClassName().endsWith("Menu.MenuEdit"));
        // the language switch
        clickRowWithText(list, "Language");
        // Choosing the Spanish entry writes es into the common preferences, and the navigation
        // title is shown again in that language in upper case.
        tapInDialog("Español");
        assertEquals("es", context().getSharedPreferences("common", Context.MODE_PRIVATE).getString("language", ""));
        assertEquals("ADMINISTRACIÓN", ((TextView) administration.findViewById(R.id.navigationTitle)).getText().toString());
    }

    @Test
    public void aFreeFeatureIsAddedAndItsWebRowOpens() {
        Administration administration = openAdministration();
        RecyclerView list = administration.findViewById(R.id.listView);
        // not owned yet: the row does nothing
        clickRowWithText(list, "Inspiration");
        // A tap on a feature row that is not owned starts no activity.
        assertNull(shadowOf(administration).getNextStartedActivity());
        row(list, "Inspiration").findViewById(R.id.purchaseButton).performClick();
        idle();
        // The Get entry in the purchase dialog adds the feature to both the event's purchases and
        // the local list, and then the purchase button is gone.
        tapInDialog("Get");
        assertTrue(purchases().contains("idInspiration"));
        assertTrue(new WeddingViewHelper().getStringList("purchasedIds", context()).contains("idInspiration"));
        assertEquals(View.GONE, row(list, "Inspiration").findViewById(R.id.purchaseButton).getVisibility());
        clickRowWithText(list, "Inspiration");
        // peek leaves the intent queued, so next() can still build the web screen from it.
        Intent web = shadowOf(administration).peekNextStartedActivity();
        assertEquals(WebController.class.getName(), web.getComponent().getClassName());
        assertEquals("http://instagram.com/_u/wedding.ideas.test", web.getStringExtra("url"));
        WebController page = next(administration, WebController.class);
        // The web screen titles itself with the host of the URL it was given.
        assertEquals("instagram.com", ((TextView) page.findViewById(R.id.navigationTitle)).getText().toString());
    }

    /**
     * The purchase button of a paid feature goes to billing, which answers with an error toast.
     * Nothing is added, and the button stays enabled and visible.
     */
    @Test
    public void aPaidFeatureGoesToBillingWhichAnswersUnpaid() {
        Administration administration = openAdministration();
        RecyclerView list = administration.findViewById(R.id.listView);
        row(list, "Planner app").findViewById(R.id.purchaseButton).performClick();
        // idleFor(2000) gives the billing reply time to arrive before the toast is read.
        idleFor(2000);
        assertTrue(latestToast().startsWith("Error:"));
        assertFalse(purchases().contains("idPlanner"));
        View button = row(list, "Planner app").findViewById(R.id.purchaseButton);
        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
