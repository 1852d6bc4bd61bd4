// Stand-in for the Google Mobile Ads banner view: no ad server is reachable here, so no ad ever
// fills; the view stays empty and each load is logged as a no-fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Ad failed to load: no fill (" + request.getNetworkExtrasCount() + " network extras)");
    }
}
