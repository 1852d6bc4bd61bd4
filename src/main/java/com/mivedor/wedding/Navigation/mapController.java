/*
 * Lets the user pick a place on a Google map and hands its coordinates back to the calling
 * activity. A place can be chosen in two ways: the typed city and address are geocoded, or the
 * user pans the map by hand. onCreate builds the screen through initViews, which also asks for the
 * map asynchronously, and then reads the starting coordinates from the intent. onMapReady stores
 * the map and centers it with moveCamera. The latitude and longitude fields are shared by
 * searchPlace, moveCamera and onCreate. The set button returns the current camera center as float
 * extras with RESULT_OK.
 */
package com.mivedor.wedding.Navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.mivedor.wedding.AppLog;
import com.mivedor.wedding.R;
import com.mivedor.wedding.WeddingViewHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class mapController extends AppCompatActivity implements OnMapReadyCallback {
    String tag = "mapController";
    SharedPreferences prefs;

    LinearLayout navigation;
    TextView navigationTitle;
    ImageButton backButton;
    Button setButton;
    EditText city;
    EditText direction;
    TextView searchTitle;
    ImageView mapPin;

    MapFragment mapFragment;
    GoogleMap map;

    WeddingViewHelper uiHelper = new WeddingViewHelper();


    /**
     * Current target position, stored as float to match the float intent extras. moveCamera treats
     * a value of exactly 0 as "no position", so these start at 0 until the intent or a search
     * fills them.
     */
    float latitude = 0;
    float longitude = 0;

    /**
     * Joins the city and address text with a single space and asks the Geocoder for at most one
     * match. On a hit it stores that match's coordinates and recenters the map. An empty result
     * list and an IOException both show the same localized error toast and leave the position
     * unchanged.
     */
    public void searchPlace() {
        AppLog.debug(tag, "searchPlace");
        Geocoder coder = new Geocoder(this, Locale.getDefault());
        try {
            AppLog.debug(tag, "searchPlace try");
            List<Address> addressList = coder.getFromLocationName(city.getText() + " " + direction.getText(), 1);
            if (addressList.size() > 0) {
                AppLog.debug(tag, "searchPlace >0");
                // Coordinates are narrowed from double to float so they share the type of the
                // extras that are read and returned.
                latitude = (float)addressList.get(0).getLatitude();
                longitude = (float)addressList.get(0).getLongitude();
                AppLog.debug(tag, "searchPlace lat " + latitude + " lon " + longitude);

                moveCamera();
            }
            else  uiHelper.showErrorToast("Error: no se puede encontrar el lugar", "No results for this search", "Erro: local não encontrado", "Erreur : le lieu de tenue n'est pas trouvé", "Fehler: Ort nicht gefunden", "Ошибка: место не найдено", getBaseContext());
        } catch (IOException e) {
            uiHelper.showErrorToast("Error: no se puede encontrar el lugar", "No results for this search", "Erro: local não encontrado", "Erreur : le lieu de tenue n'est pas trouvé", "Fehler: Ort nicht gefunden", "Ошибка: место не найдено", getBaseContext());

            AppLog.debug(tag,"search place exc: " + e);
        }
    }

    /**
     * Does nothing until onMapReady has set map, so an early call from searchPlace is dropped. A
     * stored point is shown at zoom 13; otherwise a fixed point is shown at zoom 2.
     */
    public void moveCamera() {
        if (map != null) {
            // Both coordinates must be nonzero, so a point lying exactly on the equator or on the
            // prime meridian falls through to the default view.
            if (latitude != 0 && longitude != 0) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(latitude, longitude), 13));

            }
            else
                // no stored position: show a wide default view
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(10.381898, -84.097047), 2));

        }
    }

    /**
     * Must run after setContentView, because every view here is looked up by id. It ends by
     * requesting the map, so onMapReady can only fire after the listeners and labels are in place.
     */
    public void initViews() {
        navigation = findViewById(R.id.navigation);
        navigationTitle = findViewById(R.id.navigationTitle);
        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        city = findViewById(R.id.city);
        city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's Done action starts a search. Returning false leaves the
                // event unconsumed, so the keyboard still handles Done the way it normally does.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    // A search runs when at least one of the two fields has text; both fields
                    // apply the same rule, so Done in either one searches with both values.
                    if (city.getText().length() > 0 || direction.getText().length() > 0)
                        searchPlace();
                }
                return false;
            }
        });
        direction = findViewById(R.id.direction);
        direction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    if (city.getText().length() > 0 || direction.getText().length() > 0)
                        searchPlace();
                }
                return false;
            }
        });
        searchTitle = findViewById(R.id.searchTitle);
        mapPin = findViewById(R.id.mapPin);
        setButton = findViewById(R.id.setButton);

        uiHelper.styleOutlineButton(setButton, 76, 218, 100);

        uiHelper.applyFont(city, "regular", getBaseContext());
        uiHelper.applyFont(direction, "demi", getBaseContext());
        uiHelper.applyFont(searchTitle, "regular", getBaseContext());
        uiHelper.applyFont(navigationTitle, "demi", getBaseContext());
        uiHelper.applyFont(setButton, "bold", getBaseContext());

        uiHelper.styleNavigationBar(navigation, navigationTitle, backButton, null, null, "Edit", getBaseContext());

        navigationTitle.setText(uiHelper.localize("MAPA", "MAP", "MAPA", "CARTE", "KARTE", "КАРТА", getBaseContext()));

        city.setHint(uiHelper.localize("Indica la ciudad", "Enter city", "Especifique a cidade", "Spécifiez la ville", "Gib die Stadt an", "Укажите город", getBaseContext()));
        direction.setHint(uiHelper.localize("Indica la dirección", "Enter address", "Especifique o endereço", "Spécifiez l'adresse", "Gib die Adresse an", "Укажите адрес", getBaseContext()));
        searchTitle.setText(uiHelper.localize("Para encontrar el lugar de celebración introduce el nombre de la ciudad y su dirección, o indícalo en el mapa", "You can search the place by entering the city and address or just point it on the map", "Você pode encontrar o local digitando a cidade e seu endereço, ou simplesmente indicá-lo no mapa", "Vous pouvez trouver le lieu de tenue en entrant la ville et l'adresse ou simplement marquez-le sur la carte", "Du kannst den Ort finden, indem du die Stadt und seine Adresse eingibst oder ihn auf der Karte angibst", "Вы можете найти место, введя город и адрес, или просто указать его на карте", getBaseContext()));
        setButton.setText(uiHelper.localize("INDICAR", "SET", "MARCAR", "MARQUER", "ANGEBEN", "УКАЗАТЬ", getBaseContext()));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the map is ready, tapping the button does nothing. Once it is ready, the
                // result is the camera center, not the last geocoded point, so any panning after a
                // search is included.
                if (map != null) {
                    LatLng cameraPosition = map.getCameraPosition().target;

                    Intent locationIntent = new Intent();
                    // Sent as float so the caller can read it with getFloatExtra, the same way
                    // onCreate reads the incoming position.
                    locationIntent.putExtra("latitude", (float)cameraPosition.latitude);
                    locationIntent.putExtra("longitude", (float)cameraPosition.longitude);
                    AppLog.debug(tag, "lat: " + cameraPosition.latitude + " lon: " + cameraPosition.longitude);
                    setResult(RESULT_OK, locationIntent);
                    finish();
                }
            }
        });

        // The fragment comes from the framework fragment manager, and this activity is registered
        // as the OnMapReadyCallback.
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.mapView);
        mapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setPadding(0, 0, 0, 0);
        // The map is assigned before moveCamera is called, because moveCamera returns early while
        // map is null.
        map = googleMap;
        moveCamera();
    }

    /**
     * The intent position is read after initViews has requested the map. onMapReady uses whatever
     * the fields hold when it runs; missing extras default to 0, which gives the default view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_controller);

        initViews();
        prefs = this.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String eventNumber = prefs.getString("eventNumber", "");
        latitude = getIntent().getFloatExtra("latitude", 0);
        longitude = getIntent().getFloatExtra("longitude", 0);
        // The address field is prefilled from the "address" extra, but this does not start a
        // search; the map follows only the incoming coordinates.
        direction.setText(getIntent().getStringExtra("address"));

        uiHelper.setFullscreenSystemUi(getWindow());
    }


}
