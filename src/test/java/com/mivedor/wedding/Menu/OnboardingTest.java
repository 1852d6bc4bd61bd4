/*
 * Drives the onboarding screen through its three steps with Robolectric. After each tap it checks
 * the step labels, the back button's fade, whether continue is enabled and the pager position. The
 * test logs in as the organiser first, builds the activity directly, then taps next, next, back,
 * next and continue. It expects continue to be enabled only on the last step, and to start the
 * menu while finishing.
 */
package com.mivedor.wedding.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTestBase {

    /**
     * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
     */
    private static String text(Onboarding onboarding, int id) {
        return ((TextView) onboarding.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, then lets one second of queued work run so step changes and page scrolling settle
     * before the next assertion.
     */
    private static void tap(Onboarding onboarding, int id) {
        onboarding.findViewById(id).performClick();
        idleFor(1000);
    }

    @Test
    public void threeStepsWithNextAndBackThenContinueOpensTheMenu() {
        // the new organiser's profile is made in PurchasePackages (another screen), which opens this one
        login("2468-1357", "Anna&Ben2025", Menu.class);
        Onboarding onboarding = Robolectric.buildActivity(Onboarding.class, new Intent(context(), Onboarding.class)).setup().get();
        idleFor(1000);
        assertEquals("CHOOSE", text(onboarding, R.id.step));
        assertEquals("Step 1", text(onboarding, R.id.stepTitle));
        // On the first step the back button is faded to zero alpha rather than hidden, so alpha is
        // what the check reads.
        assertEquals(0f, onboarding.findViewById(R.id.backButton).getAlpha(), 0f);
        assertFalse(onboarding.findViewById(R.id.continueButton).isEnabled());

        tap(onboarding, R.id.nextButton);
        assertEquals("FILL OUT", text(onboarding, R.id.step));
        assertEquals("Step 2", text(onboarding, R.id.stepTitle));
        tap(onboarding, R.id.nextButton);
        assertEquals("INVITE", text(onboarding, R.id.step));
        assertEquals("Send guests invitations to install the app and enter your event profile", text(onboarding, R.id.description));
        assertTrue(onboarding.findViewById(R.id.continueButton).isEnabled());
        // the pages scrolled along to the third step's picture
        RecyclerView pages = onboarding.findViewById(R.id.listView);
        // Position 2 is the third page, zero-based, matching the INVITE step.
        assertEquals(2, ((LinearLayoutManager) pages.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        tap(onboarding, R.id.backButton);
        assertEquals("Step 2", text(onboarding, R.id.stepTitle));
        assertFalse(onboarding.findViewById(R.id.continueButton).isEnabled());
        tap(onboarding, R.id.nextButton);

        tap(onboarding, R.id.continueButton);
        // getNextStartedActivity removes the intent from the shadow's queue, so it can be read
        // only once.
        assertEquals(Menu.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }
}
