// Stand-in for Firebase Authentication's ID token result: the claims the token carries.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final Map<String, Object> claims;

    GetTokenResult(Map<String, Object> claims) {
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
