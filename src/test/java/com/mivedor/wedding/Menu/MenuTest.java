/*
 * Robolectric tests for the main Menu as guest and as admin. They cover the two-column section
 * list with its colours and countdown, and a section whose screen the app lacks. Other cases are
 * the admin's leading Administration row, the clearing of scheduled reminders, the rating dialog
 * on the fourth resume and the calendar reminder's permission flow. Logging out, the admin's
 * missing-title warning and the admin's reminder notification are also tested. guestMenu stores a
 * guest id and logs in with the guest code. titles lays the list out at 1080 pixels and joins each
 * row's visible cells into one string. find and clickRowText walk a view tree depth first,
 * reaching the rating dialog's widgets by type or text rather than by id.
 */
package com.mivedor.wedding.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {
    /** The seed's sections row by row as MenuEdit arranges them: the first column's (1..100) beside the second's (101..199). */
    private static final List<String> SECTIONS = Arrays.asList("Love story | RSVP", "Invitation | Photos", "Polls | Dress code",
            "Playlist | Entourage", "Map | Wishlist");

    private static Menu guestMenu() {
        profile().edit().putString("guestId" + EVENT, "gGuestAnna1").apply();
        return login("1234-5678", null, Menu.class);
    }

    /** The rows the menu list shows, top to bottom: a row's titles side by side. */
    static List<String> titles(RecyclerView list) {
        // The same fixed-width measure and layout as the gallery test's row, so every row of the
        // menu is a child before it is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = ((TextView) list.getChildAt(i).findViewById(R.id.firstCell).findViewById(R.id.title)).getText().toString();
            View second = list.getChildAt(i).findViewById(R.id.secondCell);
            // A row without a partner leaves its second cell not VISIBLE, so only the first title
            // is used, as with Wishlist in MenuEditTest.
            if (second.getVisibility() == View.VISIBLE) {
                row += " | " + ((TextView) second.findViewById(R.id.title)).getText();
            }
            titles.add(row);
        }
        return titles;
    }

    @Test
    public void guestSeesTheSectionsInTwoColumnsInTheEventsColoursAndTheCountdown() {
        Menu menu = guestMenu();
        // Waits out the menu's delayed loading before reading images, colours and the countdown.
        idleFor(3000);
        waitFor(() -> ((android.widget.ImageView) menu.findViewById(R.id.mainImage)).getDrawable() != null);
        RecyclerView list = menu.findViewById(R.id.listView);
        assertEquals(SECTIONS, titles(list));
        // findViewById on row 0 returns its first title, so this checks the first column's text
        // colour.
        assertEquals(Color.rgb(26, 26, 26), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.countdown).getVisibility());
        // The seeded event is dated 2030-06-15, as the calendar test shows, so the days field has
        // a value.
        assertFalse(((TextView) menu.findViewById(R.id.days)).getText().toString().isEmpty());
    }

    @Test
    public void aSectionWhoseScreenIsNotInTheAppAsksToUpdate() {
        // a section added by a newer app: every screen of the seed's menu exists, this one does not
        String menuDoc = EVENT_DOC + "/design/menu";
        List<Map<String, Object>> sections = (List<Map<String, Object>>) FirestoreBackend.get(menuDoc).get("sections");
        // Copies the first section so the new one has every field a section carries. Only its
        // title and screen names are then changed to Timeline.
        Map<String, Object> added = new HashMap<>(sections.get(0));
        added.put("title", "Our day");
        added.put("storyboard", "Timeline");
        added.put("storyboardId", "Timeline");
        sections.add(added);
        // The grown list is written back before login so the menu loads it.
        FirestoreBackend.set(menuDoc, Collections.singletonMap("sections", sections), true);
        Menu menu = guestMenu();
        clickRowWithText(menu.findViewById(R.id.listView), "Our day");
        // The tapped title is stored as the Timeline screen's navigation title for the event, and
        // the update dialog is shown.
        assertEquals("Our day", profile().getString("TimelineNavigationTitle" + EVENT, ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("To open this section please update the app", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAdminsMenuLeadsWithAdministration() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        List<String> titles = titles(menu.findViewById(R.id.listView));
        assertEquals("Administration", titles.remove(0));
        assertEquals(SECTIONS, titles);
    }

    @Test
    public void remindersAndDiscountsOfTheEventAreClearedWhenTheMenuOpens() {
        // Both sets are keyed by the event number. Opening the menu leaves them empty rather than
        // removing them, since getStringSet with a null default returns a set here.
        profile().edit().putStringSet("scheduledNotifications" + EVENT, new java.util.HashSet<>(Arrays.asList("sale-idPolls")))
                .putStringSet("scheduledDiscounts" + EVENT, new java.util.HashSet<>(Arrays.asList("idPolls"))).apply();
        guestMenu();
        assertTrue(profile().getStringSet("scheduledNotifications" + EVENT, null).isEmpty());
        assertTrue(profile().getStringSet("scheduledDiscounts" + EVENT, null).isEmpty());
    }

    @Test
    public void onTheFourthResumeALowRatingSendsFeedbackInTheUsersLanguage() {
        context().getSharedPreferences("common", 0).edit().putString("selectedLanguage", "pt").apply();
        // session 2 is stored beforehand. setup() gives the first resume and each of the three
        // pause/resume cycles below adds one, reaching the fourth.
        profile().edit().putString("guestId" + EVENT, "gGuestAnna1").putInt("session" + EVENT, 2).apply();
        Password password = startApp();
        enterCode(password, "1234-5678", null);
        waitFor(() -> shadowOf(password).peekNextStartedActivity() != null);
        // The Menu is built from the intent the login started, so its pause and resume can be
        // driven by hand.
        ActivityController<Menu> menu = Robolectric.buildActivity(Menu.class, shadowOf(password).getNextStartedActivity()).setup();
        for (int i = 0; i < 3; i++) {
            menu.pause().resume();
            idle();
        }
        // Play's review flow can't run here, so the app's own rating dialog opens
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RatingDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        RatingBar stars = find(dialog.getWindow().getDecorView(), RatingBar.class);
        // A touch at 30% of the bar's width, with down and up at the same point, picks a low
        // rating.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.3f, stars.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, stars.getWidth() * 0.3f, stars.getHeight() / 2f, 0);
        stars.dispatchTouchEvent(down);
        stars.dispatchTouchEvent(up);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Mais fotos");
        // ENVIAR is the dialog's send label in Portuguese.
        clickRowText(dialog.getWindow().getDecorView(), "ENVIAR");
        idle();
        List<String> ratings = FirestoreBackend.list("purchase/settings/ratings");
        Map<String, Object> feedback = null;
        // Other rating documents may have no feedback, so the loop keeps the last one that has it.
        for (String id : ratings) {
            if (FirestoreBackend.get("purchase/settings/ratings/" + id).get("feedback") != null) {
                feedback = FirestoreBackend.get("purchase/settings/ratings/" + id);
            }
        }
        assertEquals("Mais fotos", feedback.get("feedback"));
        assertEquals("pt", feedback.get("language"));
        assertEquals(EVENT, feedback.get("eventNumber"));
    }

    @Test
    public void theRemindButtonAsksForTheCalendarThenAddsTheEventDate() throws Exception {
        Menu menu = guestMenu();
        idleFor(3000);
        menu.findViewById(R.id.remindButton).performClick();
        // Clicking remind first asks for WRITE_CALENDAR. The following getNextStartedActivity
        // drains any intent already started, so later calls see only new ones.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_CALENDAR, request.requestedPermissions[0]);
        shadowOf(menu).getNextStartedActivity();
        // the user refuses: the app points to the settings
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("The app has no access to your calendar. You can fix this by going to Settings.",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // button1, the positive button, leads to the app's details in Settings.
        warning.findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());
        // the user allows it
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent insert = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Wedding", insert.getStringExtra(CalendarContract.Events.TITLE));
        // Parsed in the default time zone, which yields the same instant the app passes as the
        // begin time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-06-15 17:30").getTime(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void logOutForgetsTheEventAndReturnsToTheLogin() {
        Menu menu = guestMenu();
        menu.findViewById(R.id.exitButton).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("If you exit, you need to re-type the password to enter the profile.\n\nAre you sure you want to exit?",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // button1 confirms. The profile's event keys are then reset to empty strings and 0 rather
        // than removed.
        prompt.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(menu.isFinishing());
        assertEquals("", profile().getString("eventNumber", null));
        assertEquals(0, profile().getInt("userId", -1));
        assertEquals("", profile().getString("eventTitle", null));
    }

    @Test
    public void anAdminWithoutAnEventTitleIsOfferedPasswordsInsteadOfLoggingOut() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        // Overwriting the event title after login makes exit show the title warning instead of the
        // log-out prompt.
        profile().edit().putString("eventTitle", "Ann").apply();
        menu.findViewById(R.id.exitButton).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString()
                .startsWith("You did not specify the event title"));
        assertEquals("Passwords", ((TextView) warning.findViewById(android.R.id.button1)).getText().toString());
        // button2 dismisses the warning: the menu stays open and userId is still 2.
        warning.findViewById(android.R.id.button2).performClick();
        idle();
        assertFalse(menu.isFinishing());
        assertEquals(2, profile().getInt("userId", 0));
    }

    @Test
    public void theAdminsReminderIsPostedOnTheAppsChannel() throws Exception {
        login("2468-1357", "Anna&Ben2025", Menu.class);
        idleFor(3000);
        ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ten minutes are meant; the code passes 600000 seconds
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 599_000L);
        // Sending the alarm's PendingIntent fires the reminder, and idle() lets the notification
        // be posted.
        alarm.operation.send();
        idle();
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("com.mivedor.wedding.channelId", notification.getChannelId());
        assertEquals("Continue creating your invitation to send to guests!", shadowOf(notification).getContentText().toString());
    }

    /**
     * Depth-first search in child order. It returns the first view of the type, the root itself
     * included, or null if none matches.
     */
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

    /**
     * Unlike find, this does not stop at the first match: every TextView whose text equals the
     * given text is clicked.
     */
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
