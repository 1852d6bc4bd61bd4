// Stand-in for the Branch deep-link SDK: its link service can't be reached here, so a session
// starts at once and its params are the query of the link that opened the app (empty without one).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                try {
                    params.put(name, data.getQueryParameter(name));
                } catch (JSONException ignored) {
                    // a null name: skipped
                }
            }
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onInitFinished(params, null);
                }
            });
        }
        return true;
    }
}
