/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin), a sign-in service this
 * project does not rebuild. There is one local account: its ID token and e-mail come from the system
 * properties bricks.account.idToken and bricks.account.email (defaults "local-user" and
 * "local-user@localhost"), so that the server stand-in can tell users apart. Sign-in always succeeds.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return new Task<>(GoogleSignInAccount.local(), null);
    }
}
