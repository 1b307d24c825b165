/* Stand-in for Google Sign-In's status codes (see GoogleSignIn). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
}
