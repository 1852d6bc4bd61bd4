/*
 * Tests the Passwords screen: it shows the guest and admin codes and the event title, and it
 * closes and reopens the profile for guests. It regenerates the guest password once for free, with
 * billing refusing later changes, and it limits the event title length. guestLoginError clears the
 * local profile and logs in from the start to see what another phone would be told, so the admin's
 * stored profile data is gone after it runs.
 */
package com.mivedor.wedding.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.Password.Password;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest extends AdminTestBase {

    /**
     * Shown text of the TextView with that id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One field of the event document as stored.
     */
    private static Object event(String field) {
        return FirestoreBackend.get(EVENT_DOC).get(field);
    }

    /** What a guest sees on another phone after typing the code. */
    private static String guestLoginError(String code) {
        // commit, unlike apply, writes the cleared profile synchronously before the app restarts.
        profile().edit().clear().commit();
        Password password = startApp();
        enterCode(password, code, null);
        return text(password, R.id.errorTitle);
    }

    @Test
    public void showsBothPasswords() {
        Passwords passwords = openRow("Passwords", Passwords.class);
        assertEquals("1234-5678", text(passwords, R.id.guestPassword));
        assertEquals("2468-1357", text(passwords, R.id.adminPassword));
        assertEquals("Open profile", text(passwords, R.id.openButton));
        assertEquals("Anna&Ben2025", text(passwords, R.id.eventTitle));
    }

    @Test
    public void closingTheProfileKeepsGuestsOutAndOpeningLetsThemIn() {
        Passwords passwords = openRow("Passwords", Passwords.class);
        // Each toggle needs the Change confirmation in the dialog. The state is written to both
        // the event document and the profile, and the button label changes with it.
        passwords.findViewById(R.id.openButton).performClick();
        tapInDialog("Change");
        assertEquals("closed", event("profileState"));
        assertEquals("Close profile", text(passwords, R.id.openButton));
        assertEquals("closed", profile().getString("profileState" + EVENT, ""));
        // With the profile closed, the guest code is refused with a private-profile message.
        assertEquals("This profile is private", guestLoginError("1234-5678"));
        passwords.findViewById(R.id.openButton).performClick();
        tapInDialog("Change");
        assertEquals("opened", event("profileState"));
        // Once the profile is reopened, the guest code logs in and reaches the Installation
        // screen.
        login("1234-5678", null, com.mivedor.wedding.Rsvp.Installation.class);
    }

    @Test
    public void regeneratingGivesOneNewGuestPasswordThenGoesToBilling() {
        Passwords passwords = openRow("Passwords", Passwords.class);
        // The first regeneration is free and writes a new guest password. The screen shows it as
        // the first four characters, a hyphen, then the rest.
        passwords.findViewById(R.id.changePasswordButton).performClick();
        idle();
        String fresh = event("guestPassword").toString();
        assertNotEquals("12345678", fresh);
        assertEquals(fresh.substring(0, 4) + "-" + fresh.substring(4), text(passwords, R.id.guestPassword));
        // the second change must be bought; billing answers unpaid and nothing changes
        passwords.findViewById(R.id.changePasswordButton).performClick();
        // idleFor(1000) lets the billing reply arrive, and the password must still be the fresh
        // one.
        idleFor(1000);
        assertTrue(latestToast().startsWith("Error:"));
        assertEquals(fresh, event("guestPassword"));
        assertTrue(passwords.findViewById(R.id.changePasswordButton).isEnabled());
        // on a phone that has not counted the free change, the server asks for the purchase
        profile().edit().remove("numberOfRegenerations" + EVENT).commit();
        // ShadowToast.reset clears earlier toasts, so the next check sees only the new error.
        ShadowToast.reset();
        passwords.findViewById(R.id.changePasswordButton).performClick();
        idleFor(1000);
        assertTrue(latestToast().startsWith("Error:"));
        assertEquals(fresh, event("guestPassword"));
        // The old guest code no longer logs in after the one regeneration.
        assertEquals("Wrong password, try again", guestLoginError("1234-5678"));
    }

    @Test
    public void theEventTitleNeedsFiveToFifteenCharacters() {
        Passwords passwords = openRow("Passwords", Passwords.class);
        EditText title = passwords.findViewById(R.id.eventTitle);
        // Three characters are too few: the title is not saved and the label turns to the error
        // colour.
        title.setText("Ann");
        passwords.findViewById(R.id.saveTitleButton).performClick();
        idle();
        assertEquals("Anna&Ben2025", event("eventTitle"));
        assertEquals(android.graphics.Color.argb(255, 251, 0, 73), ((TextView) passwords.findViewById(R.id.eventTitleLabel)).getCurrentTextColor());
        title.setText("A&B wedding 2026 and more");
        // The field caps input at 15 characters, so the longer text is cut to its first 15 before
        // saving. The cut title is saved both to the event and to the profile under eventTitle.
        assertEquals(15, title.getText().length());
        passwords.findViewById(R.id.saveTitleButton).performClick();
        idle();
        assertEquals("A&B wedding 202", event("eventTitle"));
        assertEquals("A&B wedding 202", profile().getString("eventTitle", ""));
        assertEquals("You have saved the event title", latestToast());
    }
}
