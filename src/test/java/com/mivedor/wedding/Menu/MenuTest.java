package com.mivedor.wedding.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.Password.Password;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    private static Menu guestMenu() {
        profile().edit().putString("guestId" + EVENT, "gGuestAnna1").apply();
        return login("1234-5678", null, Menu.class);
    }

    /** The titles the menu list shows, top to bottom. */
    static List<String> titles(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void guestSeesTheSectionsOfBothGroupsInTheEventsColoursAndTheCountdown() {
        Menu menu = guestMenu();
        idleFor(3000);
        RecyclerView list = menu.findViewById(R.id.listView);
        // first group (1..100), then the second (101..199); the hidden one (200) and Administration are left out
        assertEquals(Arrays.asList("Love story", "Timeline", "RSVP", "Wishlist"), titles(list));
        assertEquals(Color.rgb(26, 26, 26), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.countdown).getVisibility());
        assertFalse(((TextView) menu.findViewById(R.id.days)).getText().toString().isEmpty());
    }

    @Test
    public void aSectionWhoseScreenIsNotInTheAppAsksToUpdate() {
        Menu menu = guestMenu();
        clickRowWithText(menu.findViewById(R.id.listView), "Timeline");
        assertEquals("Timeline", profile().getString("TimelineNavigationTitle" + EVENT, ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("To open this section please update the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAdminsMenuLeadsWithAdministration() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        assertEquals(Arrays.asList("Administration", "Love story", "Timeline", "RSVP", "Wishlist"),
                titles(menu.findViewById(R.id.listView)));
    }

    @Test
    public void remindersAndDiscountsOfTheEventAreClearedWhenTheMenuOpens() {
        profile().edit().putStringSet("scheduledNotifications" + EVENT, new java.util.HashSet<>(Arrays.asList("sale-idPolls")))
                .putStringSet("scheduledDiscounts" + EVENT, new java.util.HashSet<>(Arrays.asList("idPolls"))).apply();
        guestMenu();
        assertTrue(profile().getStringSet("scheduledNotifications" + EVENT, null).isEmpty());
        assertTrue(profile().getStringSet("scheduledDiscounts" + EVENT, null).isEmpty());
    }

    @Test
    public void onTheFourthResumeALowRatingSendsFeedbackInTheUsersLanguage() {
        context().getSharedPreferences("common", 0).edit().putString("selectedLanguage", "pt").apply();
        profile().edit().putString("guestId" + EVENT, "gGuestAnna1").putInt("session" + EVENT, 2).apply();
        Password password = startApp();
        enterCode(password, "1234-5678", null);
        waitFor(() -> shadowOf(password).peekNextStartedActivity() != null);
        ActivityController<Menu> menu = Robolectric.buildActivity(Menu.class, shadowOf(password).getNextStartedActivity()).setup();
        for (int i = 0; i < 3; i++) {
            menu.pause().resume();
            idle();
        }
        // Play's review flow can't run here, so the app's own rating dialog opens
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RatingDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = find(dialog.getWindow().getDecorView(), RatingBar.class);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.3f, stars.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, stars.getWidth() * 0.3f, stars.getHeight() / 2f, 0);
        stars.dispatchTouchEvent(down);
        stars.dispatchTouchEvent(up);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Mais fotos");
        clickRowText(dialog.getWindow().getDecorView(), "ENVIAR");
        idle();
        List<String> ratings = FirestoreBackend.list("purchase/settings/ratings");
        Map<String, Object> feedback = null;
        for (String id : ratings) {
            if (FirestoreBackend.get("purchase/settings/ratings/" + id).get("feedback") != null) {
                feedback = FirestoreBackend.get("purchase/settings/ratings/" + id);
            }
        }
        assertEquals("Mais fotos", feedback.get("feedback"));
        assertEquals("pt", feedback.get("language"));
        assertEquals(EVENT, feedback.get("eventNumber"));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickRowText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickRowText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
