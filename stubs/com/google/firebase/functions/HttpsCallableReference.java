// Stand-in for Firebase Cloud Functions' callable reference: call() runs the named in-process
// function at once and returns an already completed Task.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(CloudFunctions.call(name, data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (RuntimeException e) {
            // A crash of the function reaches the caller as INTERNAL, as from a real server.
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL: " + e, FirebaseFunctionsException.Code.INTERNAL, null));
        }
    }
}
