// Stand-in for the Facebook SDK's app event logger: there is no analytics server here, so each
// event goes to the device log under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private final String source;

    private AppEventsLogger(String source) {
        this.source = source;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getClass().getSimpleName());
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", source + ": " + eventName);
    }
}
