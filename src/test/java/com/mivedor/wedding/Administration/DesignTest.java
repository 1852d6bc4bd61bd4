/*
 * Tests the Colours screen. Each colour is set by opening a picker with its change button, setting
 * the picker's colour and confirming with its set button; saving then writes the design/colors
 * document, which the menu also follows. The saved document holds one map per part (menu, navbar,
 * general) of channel values scaled to 0..1, so 255 is stored as 1.0 and 0 as 0.0. Leaving with
 * unsaved changes must ask first and write nothing.
 */
package com.mivedor.wedding.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.google.firebase.firestore.FirestoreBackend;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignTest extends AdminTestBase {

    /**
     * Opens the picker with changeButton, sets the colour on the ColorPickerView with true as the
     * second argument, and confirms with setButton. The menu text and menu background share one
     * picker and one set button.
     */
    private static void pick(Design design, int changeButton, int picker, int setButton, int color) {
        design.findViewById(changeButton).performClick();
        ((ColorPickerView) design.findViewById(picker)).setColor(color, true);
        design.findViewById(setButton).performClick();
    }

    @SuppressWarnings("unchecked")
    private static double channel(String part, String key) {
        Map<String, Object> colors = FirestoreBackend.get(EVENT_DOC + "/design/colors");
        return ((Number) ((Map<String, Object>) colors.get(part)).get(key)).doubleValue();
    }

    @Test
    public void pickedColoursAreSavedAndTheMenuShowsThem() {
        Design design = openRow("Colours", Design.class);
        pick(design, R.id.menuTextColorButton, R.id.menuColorPickerView, R.id.menuSetColorButton, Color.rgb(255, 0, 0));
        pick(design, R.id.menuBackgroundColorButton, R.id.menuColorPickerView, R.id.menuSetColorButton, Color.rgb(255, 255, 0));
        pick(design, R.id.navbarBackgroundColorButton, R.id.navbarColorPickerView, R.id.navbarSetColorButton, Color.rgb(0, 0, 255));
        pick(design, R.id.generalTextColorButton, R.id.generalColorPickerView, R.id.generalSetColorButton, Color.rgb(0, 255, 0));
        // Before saving, the preview title already takes the picked red.
        assertEquals(Color.RED, ((TextView) design.findViewById(R.id.menuViewTitle)).getCurrentTextColor());
        design.findViewById(R.id.saveButton).performClick();
        idle();
        assertEquals("You have updated the design", latestToast());
        // Red 255 becomes 1.0 and green 0 becomes 0.0; the yellow background (255, 255, 0) has
        // blue 0.
        assertEquals(1.0, channel("menu", "textColorRed"), 0.001);
        assertEquals(0.0, channel("menu", "textColorGreen"), 0.001);
        assertEquals(0.0, channel("menu", "backgroundColorBlue"), 0.001);
        assertEquals(1.0, channel("navbar", "backgroundColorBlue"), 0.001);
        // Navbar text red reads 0.0, although only the navbar background was picked.
        assertEquals(0.0, channel("navbar", "textColorRed"), 0.001);
        assertEquals(1.0, channel("general", "textColorGreen"), 0.001);
        // After saving, the menu picker panel is hidden again.
        assertEquals(View.GONE, design.findViewById(R.id.menuColorPicker).getVisibility());
        // the menu listens to design/colors and repaints its rows
        TextView title = row(menu.findViewById(R.id.listView), "Administration").findViewById(R.id.title);
        // Red here shows the already open menu took the saved colour.
        assertEquals(Color.RED, title.getCurrentTextColor());
    }

    @Test
    public void backWithUnsavedColoursAsksFirstAndSavesNothing() {
        Design design = openRow("Colours", Design.class);
        pick(design, R.id.menuTextColorButton, R.id.menuColorPickerView, R.id.menuSetColorButton, Color.rgb(255, 0, 0));
        design.findViewById(R.id.backButton).performClick();
        idle();
        assertFalse(design.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0.1, channel("menu", "textColorRed"), 0.001);
    }
}
