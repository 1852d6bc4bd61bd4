package com.mivedor.wedding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.Password.Password;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What every test shares: fresh seed data, Picasso's provider, looper idling and screen reading. */
public abstract class AppTestBase {

    protected static final String EVENT = "wed1700000000";
    protected static final String EVENT_DOC = "events/event" + EVENT;

    @Before
    public void resetBackend() {
        android.animation.ValueAnimator.setDurationScale(0f);
        FirestoreBackend.reset();
        FirebaseAuth.resetForTests();
        ProviderInfo info = new ProviderInfo();
        info.authority = context().getPackageName() + ".com.squareup.picasso";
        Robolectric.buildContentProvider(PicassoProvider.class).create(info);
        // Robolectric ends background loopers after each test, Picasso's dispatcher among them:
        // each test gets its own Picasso.
        try {
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences profile() {
        return context().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /** Runs what is due on the main looper until nothing more is, so task listeners have run. */
    protected static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.idle();
        }
    }

    /** Lets the given time pass on the main looper, e.g. for animations and delayed posts. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    /**
     * Lets time pass in small steps, giving background work (Picasso's dispatcher runs on the
     * shadowed clock) time, until the condition holds.
     */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idleFor(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** The event has bought the catalogue's section (purchase/settings/list/{entry}) and shows it in the menu's first column. */
    protected static void eventHasBought(String entry) {
        java.util.Map<String, Object> section = new java.util.HashMap<>(FirestoreBackend.get("purchase/settings/list/" + entry));
        section.put("title", "");
        section.put("number", 50);
        java.util.List<Object> sections = new java.util.ArrayList<>((java.util.List<?>) FirestoreBackend.get(EVENT_DOC + "/design/menu").get("sections"));
        sections.add(section);
        FirestoreBackend.set(EVENT_DOC + "/design/menu", java.util.Collections.singletonMap("sections", sections), true);
        java.util.List<Object> purchases = new java.util.ArrayList<>((java.util.List<?>) FirestoreBackend.get(EVENT_DOC).get("purchases"));
        purchases.add(section.get("purchaseId"));
        FirestoreBackend.set(EVENT_DOC, java.util.Collections.singletonMap("purchases", purchases), true);
    }

    /** The app's launcher, started as a user starts it. */
    protected static Password startApp() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Password password = Robolectric.buildActivity(Password.class, launch).setup().get();
        idle();
        return password;
    }

    /** Types the code (and, for an admin code, the event title) and presses ENTER. */
    protected static void enterCode(Password password, String code, String eventTitle) {
        ((EditText) password.findViewById(R.id.password)).setText(code);
        if (eventTitle != null) {
            ((EditText) password.findViewById(R.id.eventTitle)).setText(eventTitle);
        }
        password.findViewById(R.id.enterButton).performClick();
        idle();
    }

    /** Logs in from the start screen and returns the screen the app opens next. */
    protected static <T extends Activity> T login(String code, String eventTitle, Class<T> expected) {
        Password password = startApp();
        enterCode(password, code, eventTitle);
        waitFor(() -> shadowOf(password).peekNextStartedActivity() != null);
        return next(password, expected);
    }

    /** The activity the given one started last, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
        }
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** From the admin's menu, opens Administration and then the screen of its row that shows the given text. */
    protected static <T extends Activity> T openAdministrationRow(com.mivedor.wedding.Menu.Menu menu, String row, Class<T> screen) {
        clickRowWithText(menu.findViewById(R.id.listView), "Administration");
        com.mivedor.wedding.Administration.Administration administration = next(menu, com.mivedor.wedding.Administration.Administration.class);
        clickRowWithText(administration.findViewById(R.id.listView), row);
        return next(administration, screen);
    }

    /** Lays the list out and clicks the row, or the part of it with its own listener, that shows the given text. */
    protected static void clickRowWithText(androidx.recyclerview.widget.RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View clicked = findText(list.getChildAt(i), text);
            if (clicked != null) {
                while (clicked != list.getChildAt(i) && !clicked.hasOnClickListeners()) {
                    clicked = (View) clicked.getParent();
                }
                clicked.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    protected static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /** The view at or under the given one that shows the text, or null. */
    protected static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks what shows the text in the dialog shown last, e.g. an action sheet's item. */
    protected static void clickInLatestDialog(String text) {
        View item = findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (item == null) {
            throw new AssertionError("the dialog shows no " + text);
        }
        item.performClick();
        idle();
    }

    /** Text of the app's custom toast (toastview layout), or of a plain one. */
    protected static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        if (view != null) {
            return ((TextView) view.findViewById(R.id.text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
