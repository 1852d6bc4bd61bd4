/*
 * Logs in with the admin code and title and keeps the resulting menu in a field for later checks.
 * It also lays out a RecyclerView to find a row by its text, and taps a clickable text in the
 * latest dialog. Both lookup helpers fail the test with an AssertionError when nothing matches.
 */
package com.mivedor.wedding.Administration;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.robolectric.shadows.ShadowDialog;

/** The way in for the admin: log in, open the menu's Administration entry, then one of its rows. */
abstract class AdminTestBase extends AppTestBase {
    /**
     * Set by each open helper and read by tests afterwards, e.g. to check that the menu repainted;
     * it is null until one of them runs.
     */
    Menu menu;

    Administration openAdministration() {
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Administration");
        return next(menu, Administration.class);
    }

    <T extends Activity> T openRow(String row, Class<T> screen) {
        // Logs in afresh each time and replaces menu, then opens the named row through the
        // Administration entry.
        menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        return openAdministrationRow(menu, row, screen);
    }

    /** The list row that shows the text, after a fresh layout. */
    static View row(RecyclerView list, String text) {
        // Lays the list out 1080 pixels wide and up to 20000 tall, so the adapter binds its rows
        // as children before they are searched. Rows beyond that height are not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Returns the first child, in child order, whose subtree shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the view showing the text in the dialog shown last (action sheets, alerts). */
    static void tapInDialog(String text) {
        // Searches only the most recent dialog, so an earlier dialog that is still showing is
        // never searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("dialog shows no " + text);
        }
        found.performClick();
        idle();
    }

    /**
     * Depth-first search for a clickable TextView whose text equals the wanted text, ignoring
     * case, so a button showing GET matches Get. The first match in child order wins, and null
     * means none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
