// Stand-in for Firebase Authentication's sign-in result (the app reads the user via getCurrentUser()).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
