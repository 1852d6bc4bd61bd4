/*
 * Tests the package screen that the password screen opens to create an event: the listed packages
 * and prices, a free package that creates an event whose admin and guest passwords go into the
 * profile, the limit of one free event per device, a paid package failing when billing is
 * unavailable, the invitation and filter buttons, and what the back button leaves logged in. The
 * static helpers row, opened and inBuild are shared with PurchaseBackgroundTest. With opened and
 * inBuild a test expects a target screen's class name only when that class exists in the build,
 * and null otherwise.
 */
package com.mivedor.wedding.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Password.Password;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchasePackagesTest extends AppTestBase {

    /** The row of the list that shows the text, laid out. */
    static View row(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Only laid-out children are searched, so the first row showing the text is returned, or
        // null when none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Class name the screen opened last, or null; a screen not in this build opens nothing. */
    static String opened(Activity screen) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // one.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * False only when Class.forName throws ClassNotFoundException for the name.
     */
    static boolean inBuild(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Kept by openCreate so a test can press purchase again on the same Password screen.
     */
    private Password password;

    private PurchasePackages openCreate() {
        password = startApp();
        password.findViewById(R.id.purchaseButton).performClick();
        idle();
        return next(password, PurchasePackages.class);
    }

    private String createFree(PurchasePackages packages) {
        row(packages, "Basic").findViewById(R.id.purchaseButton).performClick();
        // Waits until the profile's userId is 2, then returns the event number the profile holds.
        waitFor(() -> profile().getInt("userId", 0) == 2);
        return profile().getString("eventNumber", "");
    }

    @Test
    public void packagesShowWithPrices() {
        PurchasePackages packages = openCreate();
        View free = row(packages, "Basic");
        assertTrue(showsText(free, "FREE") && showsText(free, "CREATE") && showsText(free, "Love story"));
        View full = row(packages, "Complete");
        assertTrue(showsText(full, "2$") && showsText(full, "PURCHASE") && showsText(full, "News"));
        assertEquals(View.VISIBLE, full.findViewById(R.id.bestChoiceTextView).getVisibility());
        assertEquals(View.INVISIBLE, free.findViewById(R.id.bestChoiceTextView).getVisibility());
    }

    @Test
    public void freePackageCreatesAnEventWithItsCreatorAsAdmin() {
        PurchasePackages packages = openCreate();
        String n = createFree(packages);
        Map<String, Object> event = FirestoreBackend.get("events/event" + n);
        assertNotNull(event);
        // The new event's number differs from the seeded EVENT.
        assertFalse(n.equals(EVENT));
        assertEquals(event.get("adminPassword"), profile().getString("adminPassword" + n, ""));
        assertEquals(event.get("guestPassword"), profile().getString("guestPassword" + n, ""));
        // The eighth character of each password must be a digit, odd for the admin password and
        // even for the guest password.
        assertEquals(1, (profile().getString("adminPassword" + n, "").charAt(7) - '0') % 2);
        assertEquals(0, (profile().getString("guestPassword" + n, "").charAt(7) - '0') % 2);
        assertEquals("opened", event.get("profileState"));
        assertEquals("event", event.get("type"));
        List<?> sections = (List<?>) FirestoreBackend.get("events/event" + n + "/design/menu").get("sections");
        assertEquals(2, sections.size()); // the package's sections; the invitation is a feature
        // onboarding next (Menu/Onboarding), and the screen closes
        waitFor(packages::isFinishing);
        String onboarding = "com.mivedor.wedding.Menu.Onboarding";
        // Expects the onboarding class only when it exists in the build; otherwise no screen must
        // be opened.
        assertEquals(inBuild(onboarding) ? onboarding : null, opened(packages));
        // the new event's menu, as onboarding opens it
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        waitFor(() -> row(menu, "Love story") != null && row(menu, "RSVP") != null);
    }

    @Test
    public void aSecondFreeEventOnTheSameDeviceIsRefused() {
        String first = createFree(openCreate());
        int events = FirestoreBackend.list("events").size();
        // Pressing purchase again on the same Password screen opens a second package screen, where
        // Basic is refused with a toast.
        password.findViewById(R.id.purchaseButton).performClick();
        idle();
        PurchasePackages again = next(password, PurchasePackages.class);
        row(again, "Basic").findViewById(R.id.purchaseButton).performClick();
        idleFor(1500);
        assertEquals("You can't create free profiles anymore", latestToast());
        // The event count and the profile's eventNumber still match the state after the first
        // creation.
        assertEquals(events, FirestoreBackend.list("events").size());
        assertEquals(first, profile().getString("eventNumber", ""));
    }

    @Test
    public void aPaidPackageAnswersUnpaid() {
        PurchasePackages packages = openCreate();
        int events = FirestoreBackend.list("events").size();
        row(packages, "Complete").findViewById(R.id.purchaseButton).performClick();
        idleFor(2000);
        // Unchanged event count, userId still 0 and a still enabled button show nothing was
        // created and the row can be pressed again.
        assertTrue(latestToast(), latestToast().startsWith("Error:Billing is not available"));
        assertEquals(events, FirestoreBackend.list("events").size());
        assertEquals(0, profile().getInt("userId", 0));
        assertTrue(row(packages, "Complete").findViewById(R.id.purchaseButton).isEnabled());
    }

    /**
     * Presses one creation button, waits until the profile's eventOrInvitation equals the mode,
     * then checks userId 2, the event's type and the gallery class it opens, or null if that class
     * is not in the build.
     */
    private void createOnly(int button, String mode, String gallery) {
        PurchasePackages packages = openCreate();
        packages.findViewById(button).performClick();
        waitFor(() -> mode.equals(profile().getString("eventOrInvitation", "")));
        String n = profile().getString("eventNumber", "");
        assertEquals(2, profile().getInt("userId", 0));
        assertEquals(mode, FirestoreBackend.get("events/event" + n).get("type"));
        assertEquals(inBuild(gallery) ? gallery : null, opened(packages));
    }

    @Test
    public void invitationCreatesAnInvitationProfile() {
        createOnly(R.id.invitationButton, "invitation", "com.mivedor.wedding.Invitations.InvitationsGallery");
    }

    @Test
    public void filterCreatesAFilterProfile() {
        createOnly(R.id.filterButton, "filter", "com.mivedor.wedding.Snapchat.SnapchatGallery");
    }

    @Test
    public void backLeavesNobodyLoggedInUnlessAnInvitationProfileWasMade() {
        PurchasePackages packages = openCreate();
        // Fakes a logged-in state; the read defaults 9 and null differ from the expected 0 and "",
        // so back must write both keys, not just remove them.
        profile().edit().putInt("userId", 2).putString("eventNumber", EVENT).apply();
        packages.findViewById(R.id.backButton).performClick();
        assertTrue(packages.isFinishing());
        assertEquals(0, profile().getInt("userId", 9));
        assertEquals("", profile().getString("eventNumber", null));

        PurchasePackages invitation = openCreate();
        // With eventOrInvitation set to invitation, back leaves userId at 2.
        profile().edit().putInt("userId", 2).putString("eventNumber", EVENT).putString("eventOrInvitation", "invitation").apply();
        invitation.findViewById(R.id.backButton).performClick();
        assertEquals(2, profile().getInt("userId", 0));
    }
}
