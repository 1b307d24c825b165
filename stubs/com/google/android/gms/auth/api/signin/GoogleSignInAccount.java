/* Stand-in for Google Sign-In's account (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;

    private GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    static GoogleSignInAccount local() {
        return new GoogleSignInAccount(System.getProperty("bricks.account.idToken", "local-user"),
                System.getProperty("bricks.account.email", "local-user@localhost"));
    }

    /**
     * This is never null in this stub; Google Sign-In gives null unless an ID token was requested.
     */
    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
