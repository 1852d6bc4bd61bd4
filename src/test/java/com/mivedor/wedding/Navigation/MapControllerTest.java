/*
 * Checks the map screen that turns a typed city and street into a point. A shadow replaces the
 * platform Geocoder so searches resolve without a network. The tests assert the camera move, the
 * result intent handed back to the caller and the message for a failed search. Two tests open the
 * map from the menu after an organiser login. The third starts it directly with a point, an
 * address and the event number preset, as a calling screen would.
 */
package com.mivedor.wedding.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mivedor.wedding.AppTestBase;
import com.mivedor.wedding.Menu.Menu;
import com.mivedor.wedding.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapControllerTest.AddressBook.class)
public class MapControllerTest extends AppTestBase {

    /** The geocoder's service for the tests: knows one address, by the text the app sends. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Replaces the listener-based lookup. The max count and the four bounding doubles are
         * ignored, and the listener is called at once on the calling thread. Any text other than
         * the single known one yields an empty list, which drives the no-results path.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            // The match is on exact text, so the app must send the city, one space, then the
            // street: "Lyon" and "12 Rue de la Paix" give this string.
            if (name.equals("Lyon 12 Rue de la Paix")) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(45.7578);
                address.setLongitude(4.8320);
                found.add(address);
            }
            listener.onGeocode(found);
        }
    }

    /**
     * Logs in as organiser, taps the Map row and returns the map activity that tap started.
     */
    private static mapController openMap() {
        Menu menu = login("2468-1357", "Anna&Ben2025", Menu.class);
        clickRowWithText(menu.findViewById(R.id.listView), "Map");
        return next(menu, mapController.class);
    }

    /**
     * Fills both fields and fires the Done editor action to start the search; idle lets the
     * geocoder callback and the camera update run.
     */
    private static void search(mapController map, String city, String address) {
        ((EditText) map.findViewById(R.id.city)).setText(city);
        EditText direction = map.findViewById(R.id.direction);
        direction.setText(address);
        direction.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void findsTheAddressAndReturnsTheChosenPoint() {
        mapController map = openMap();
        assertEquals("MAP", ((android.widget.TextView) map.findViewById(R.id.navigationTitle)).getText().toString());
        search(map, "Lyon", "12 Rue de la Paix");
        assertEquals(45.7578, map.map.getCameraPosition().target.latitude, 1e-4);
        // A hit moves the camera to zoom 13, while the failed search below expects the zoom to
        // stay at 2.
        assertEquals(13f, map.map.getCameraPosition().zoom, 0f);

        map.findViewById(R.id.setButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // Coordinates come back as float extras, so the tolerance is a float; 0 is returned only
        // if the extra is absent.
        assertEquals(45.7578f, result.getFloatExtra("latitude", 0), 1e-4f);
        assertEquals(4.8320f, result.getFloatExtra("longitude", 0), 1e-4f);
        assertTrue(map.isFinishing());
    }

    @Test
    public void anUnknownAddressShowsTheMessageAndKeepsTheMap() {
        mapController map = openMap();
        search(map, "Atlantis", "1 Sunken Road");
        assertEquals("No results for this search", latestToast());
        assertEquals(2f, map.map.getCameraPosition().zoom, 0f);
        assertFalse(map.isFinishing());
    }

    @Test
    public void aCallersPointIsShownOnceTheMapIsReady() {
        // The event number is stored by hand because this test skips the login helper.
        profile().edit().putString("eventNumber", EVENT).apply();
        Intent intent = new Intent(context(), mapController.class).putExtra("latitude", 48.8566f).putExtra("longitude", 2.3522f).putExtra("address", "Rue X");
        mapController map = Robolectric.buildActivity(mapController.class, intent).setup().get();
        // Idle lets the map become ready; by then the passed address fills the direction field and
        // the passed point is what set returns.
        idle();
        assertEquals("Rue X", ((EditText) map.findViewById(R.id.direction)).getText().toString());
        map.findViewById(R.id.setButton).performClick();
        assertEquals(48.8566f, shadowOf(map).getResultIntent().getFloatExtra("latitude", 0), 1e-4f);
    }
}
