/*
 * Covers the login screen and what follows a login. This includes the guest's registration on the
 * installation screen, the organiser's extra event-title field, the count of wrong codes and the
 * wait that follows, and the length check. It also covers skipping the form for a stored login and
 * the help link. Results are read from the preferences returned by profile() and from backend
 * documents. A guest login stores userId 1 and an organiser login userId 2.
 */
package com.mivedor.wedding.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.Other.Faq;
import com.mivedor.wedding.R;
import com.mivedor.wedding.Rsvp.Installation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AppTestBase {

    /**
     * Text of a TextView in any activity, by id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsOnTheLoginScreen() {
        Password password = startApp();
        // The fresh form shows the background view, the password hint, the create button and a
        // help line ending in a read-more link.
        assertEquals(View.VISIBLE, password.findViewById(R.id.ken_burns_view).getVisibility());
        assertEquals("Password", ((EditText) password.findViewById(R.id.password)).getHint().toString());
        assertEquals("CREATE", text(password, R.id.purchaseButton));
        assertTrue(text(password, R.id.hintTitle).endsWith("Read more..."));
    }

    @Test
    public void guestLogsInAndRegistersOnInstallation() {
        Installation installation = login("1234-5678", null, Installation.class);
        assertEquals(EVENT, profile().getString("eventNumber", ""));
        assertEquals(1, profile().getInt("userId", 0));
        // the download list was read: the design step stored the menu colours
        assertTrue(profile().contains("menutextColorRed" + EVENT));

        ((EditText) installation.findViewById(R.id.guestEditText)).setText("Paula Guest");
        installation.findViewById(R.id.confirmButton).performClick();
        // Idle lets the guest document be written before reading the stored guest id, which is
        // that document's id.
        idle();
        String guestId = profile().getString("guestId" + EVENT, "");
        Map<String, Object> guest = FirestoreBackend.get(EVENT_DOC + "/guests/" + guestId);
        assertEquals("Paula Guest", guest.get("name"));
        // Whole numbers read back from Firestore are Long, hence 1L; agent repeats the guest's own
        // id.
        assertEquals(1L, guest.get("login"));
        assertEquals(guestId, guest.get("agent"));
        Intent next = shadowOf(installation).getNextStartedActivity();
        assertEquals(Menu.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void installationRefusesAOneLetterName() {
        Installation installation = login("1234-5678", null, Installation.class);
        ((EditText) installation.findViewById(R.id.guestEditText)).setText("P");
        installation.findViewById(R.id.confirmButton).performClick();
        idle();
        assertEquals("Enter your full name to confirm", latestToast());
        assertNull(shadowOf(installation).getNextStartedActivity());
    }

    @Test
    public void adminNeedsTheEventTitleAndLogsInWithIt() {
        Password password = startApp();
        enterCode(password, "2468-1357", null);
        // An organiser's code alone is not enough: the title field is revealed along with the
        // error.
        idleFor(500);
        assertEquals(View.VISIBLE, password.findViewById(R.id.eventTitle).getVisibility());
        assertEquals("Specify the event title to enter", text(password, R.id.errorTitle));

        enterCode(password, "2468-1357", "Anna&Ben2025");
        // The login with title finishes asynchronously, so the test polls until an activity has
        // been started.
        waitFor(() -> shadowOf(password).peekNextStartedActivity() != null);
        Menu menu = next(password, Menu.class);
        assertEquals(2, profile().getInt("userId", 0));
        assertEquals("Anna&Ben2025", profile().getString("eventTitle", ""));
        // the admin's menu leads with Administration, then the event's sections
        clickRowWithText(menu.findViewById(R.id.listView), "Love story");
        assertEquals("Love story", profile().getString("AboutNavigationTitle" + EVENT, ""));
    }

    @Test
    public void adminWithAWrongTitleIsRefused() {
        Password password = startApp();
        enterCode(password, "2468-1357", "Someone Else");
        assertEquals("Invalid password or event title", text(password, R.id.errorTitle));
        // A refused login stores no userId, so the default 0 is read back.
        assertEquals(0, profile().getInt("userId", 0));
    }

    @Test
    public void wrongPasswordsAreCountedAndTheFifthTryWaits() {
        Password password = startApp();
        // Four wrong codes each show the error and raise the stored counter to i. The fifth try,
        // even with a valid code, opens a ten-second wait dialog and stores no event number.
        for (int i = 1; i <= 4; i++) {
            enterCode(password, "1111-1112", null);
            assertEquals("Wrong password, try again", text(password, R.id.errorTitle));
            assertEquals(i, profile().getInt("wrongPasswords", 0));
        }
        enterCode(password, "1234-5678", null);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotNull(wait);
        assertEquals("Try again in 10 seconds", ((TextView) wait.findViewById(R.id.text)).getText().toString());
        assertEquals("", profile().getString("eventNumber", ""));
    }

    @Test
    public void aShortCodeIsRefused() {
        Password password = startApp();
        // A code that is too short is rejected before it is checked, so the wrong-password counter
        // stays at 0.
        enterCode(password, "1234", null);
        assertEquals("Please enter a valid password", text(password, R.id.errorTitle));
        assertEquals(0, profile().getInt("wrongPasswords", 0));
    }

    @Test
    public void aStoredLoginSkipsTheForm() {
        // With an event number and userId already stored, the screen moves straight to the menu.
        profile().edit().putString("eventNumber", EVENT).putInt("userId", 2).apply();
        Password password = startApp();
        assertEquals(Menu.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpLinkOpensQuestionsAndTheMailFooter() {
        Password password = startApp();
        password.findViewById(R.id.hintTitle).performClick();
        Faq faq = next(password, Faq.class);
        assertEquals("q&a", profile().getString("faq", ""));
        androidx.recyclerview.widget.RecyclerView list = faq.findViewById(R.id.listView);
        // Measuring and laying out the list lets the adapter bind its items; one question is
        // expected.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Questions? Mail us", text(faq, R.id.footerTextView));
        faq.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(faq).getNextStartedActivity();
        assertNotNull(mail);
    }
}
