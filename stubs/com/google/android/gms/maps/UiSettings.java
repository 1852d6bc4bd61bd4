// Stand-in for Google Maps' UiSettings: keeps the flags for the map's toolbar and zoom controls.
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;
    boolean zoomControlsEnabled = false;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
