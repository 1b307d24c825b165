/*
 * Signs the user in to Google and, on request, checks the account against the app server before
 * running a success action. login() passes a callback to googleSignIn(), which tries a silent
 * sign-in and falls back to the interactive sign-in activity. A null account means failure and
 * shows an alert. With remote set, verifyUserAccount() sends the account's ID token to the server
 * and maps the reply code to an alert, a registration dialog or the success action.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.contentdialog.RegisterDialog;
import com.pelmerio.drawbricks.myg.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginManager {
    /**
     * Sign into Google.
     *
     * @param activity        an activity.
     * @param remote          if <tt>true</tt>, it will verify account on remote database.
     * @param onSuccessAction an action to perform when the login is successful.
     */
    public static void login(BaseActivity activity, boolean remote, final com.pelmerio.bricks3dengine.core.Callback<GoogleSignInAccount> onSuccessAction) {
        // googleSignIn reports each of its failure paths as a null account, so this single check
        // covers failed, refused and cancelled sign-ins alike.
        googleSignIn(activity, googleAccount -> {
            if (googleAccount == null) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
            } else if (remote) {
                verifyUserAccount(activity, googleAccount, onSuccessAction);
            } else {
                onSuccessAction.call(googleAccount);
            }
            return true;
        });
    }

    /**
     * Reaches onAccountCallback directly when the silent task has already succeeded, otherwise
     * from the task's completion listener or, after an interactive sign-in, from the activity
     * result.
     */
    private static void googleSignIn(BaseActivity activity, final com.pelmerio.bricks3dengine.core.Callback<GoogleSignInAccount> onAccountCallback) {
        // The ID token is requested because verifyUserAccount sends it to the server; without
        // requestIdToken the account would carry no token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_sign_in_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);

        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        // silentSignIn can return a task that has already completed, and that case is handled
        // synchronously instead of through a listener.
        if (task.isSuccessful()) {
            onAccountCallback.call(task.getResult());
        } else {
            task.addOnCompleteListener(resultTask -> {
                try {
                    onAccountCallback.call(resultTask.getResult(ApiException.class));
                } catch (ApiException e) {
                    // Only SIGN_IN_REQUIRED starts the interactive flow; any other status gives a
                    // null account. The sign-in intent is launched under the "LOGIN" tag and its
                    // result data is turned into an account; null data or a failed parse also
                    // gives null.
                    if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                        AppUtils.startActivityForResult(activity, "LOGIN", mGoogleSignInClient.getSignInIntent(), result -> {
                            if (result != null) {
                                try {
                                    onAccountCallback.call(GoogleSignIn.getSignedInAccountFromIntent(result).getResult(ApiException.class));
                                } catch (ApiException exception) {
                                    onAccountCallback.call(null);
                                }
                            } else {
                                onAccountCallback.call(null);
                            }
                            return true;
                        });
                    } else {
                        onAccountCallback.call(null);
                    }
                }
            });
        }
    }

    private static void verifyUserAccount(BaseActivity activity, GoogleSignInAccount googleAccount, final com.pelmerio.bricks3dengine.core.Callback<GoogleSignInAccount> onSuccessAction) {
        // The branches below close the preloader again, except the one that passes the account to
        // onSuccessAction.
        activity.simplePreloaderDialog.show();
        // The ID token is appended to the query string, and RestClient adds the server base URL in
        // front.
        RestClient.get("verify_user_account.php?id_token=" + googleAccount.getIdToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                try {
                    // Codes are tested in order, so 120 and 130 get their own handling before the
                    // generic positive test. Any other positive code shows the generic alert, and
                    // zero or below counts as success. Code 130 hands onSuccessAction to a
                    // RegisterDialog built with the same account.
                    int responseCode = object.getInt("code");
                    if (responseCode == 120) {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.msg_response_code_120);
                        activity.simplePreloaderDialog.close();
                    } else if (responseCode == 130) {
                        new RegisterDialog(activity, googleAccount).show(onSuccessAction);
                        activity.simplePreloaderDialog.close();
                    } else if (responseCode > 0) {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                        activity.simplePreloaderDialog.close();
                    } else if (onSuccessAction != null) {
                        onSuccessAction.call(googleAccount);
                    } else {
                        activity.simplePreloaderDialog.close();
                    }
                } catch (JSONException e) {
                    // A reply without an integer "code" field is only logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A network or HTTP failure shows the generic alert and closes the preloader.
                ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                activity.simplePreloaderDialog.close();
            }
        });
    }
}
