/*
 * Registration dialog for a signed-in account: it prefills the account's email, shows an agreement
 * message with clickable terms and privacy links, and on Register validates the chosen username
 * before posting it with the account's ID token to the server. Validation failures show an alert
 * and keep the dialog open; a valid name dismisses the dialog at once while the request runs with
 * the preloader visible. On a success code the callback passed to show(Callback) receives the
 * account once and is then cleared.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.myg.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDialog extends CustomContentDialog {
    private final BaseActivity activity;
    private final GoogleSignInAccount account;
    private Callback<GoogleSignInAccount> onSuccessCallback;

    public RegisterDialog(BaseActivity activity, GoogleSignInAccount account) {
        super(activity, R.layout.register_dialog);
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void create() {
        ((EditText) findViewById(R.id.EmailEditText)).setText(account.getEmail());

        // The translated link labels are wrapped in anchor tags and passed as format arguments
        // into the agreement string, so the full HTML exists before it is parsed.
        String termsLink = "<a href=\"https://www.legal-pages.example/terms_of_use.html\">" +
                activity.getString(R.string.terms_of_use) + "</a>";

        String privacyPolicyLink = "<a href=\"https://www.legal-pages.example/privacy_policy.html\">" +
                activity.getString(R.string.privacy_policy) + "</a>";

        String message = activity.getString(R.string.by_clicking_register_you_are_agreeing_to_the_terms, termsLink, privacyPolicyLink);

        TextView textView = findViewById(R.id.TextView);

        // The fromHtml overload that takes a mode flag exists only from API level N, so older
        // devices use the one-argument form; LinkMovementMethod is set in both branches so taps on
        // the anchors open them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(message));
        }

        findViewById(R.id.RegisterButton).setOnClickListener(v -> register());

        created = true;
    }

    private void register() {
        EditText editText = findViewById(R.id.UsernameEditText);
        String username = editText.getText().toString().trim();

        // Checks run in order and only the first failure is reported; for example "a-b" gets the
        // character message although its length is fine, "_ab" passes the pattern and length but
        // fails the edge check, and "a_b_c" fails only the single-underscore rule.
        if (username.isEmpty()) {
            show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_provide_a_username);
        } else if (!username.matches("[a-zA-Z0-9_]+")) {
            show(activity, ContentDialog.Type.ALERT, R.string.username_must_be_only_letters_and_numbers);
        } else if (username.length() < 3 || username.length() > 20) {
            show(activity, ContentDialog.Type.ALERT, R.string.username_must_be_3_to_20_characters);
        } else if (username.startsWith("_") || username.endsWith("_")) {
            show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.usernames_cannot_start_or_end_with, "_"));
        } else if (StringUtils.countChars(username, '_') > 1) {
            show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.usernames_can_have_at_most_one, "_"));
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("username", username);
            requestParams.put("id_token", account.getIdToken());

            activity.simplePreloaderDialog.show();

            RestClient.post("create_user_account.php", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        // Code 124 has its own message and any other positive code gets a generic
                        // one; zero or a negative code counts as success.
                        if (code == 124) {
                            show(activity, ContentDialog.Type.ALERT, R.string.msg_response_code_124);
                            activity.simplePreloaderDialog.close();
                        } else if (code > 0) {
                            show(activity, ContentDialog.Type.ALERT, R.string.something_went_wrong);
                            activity.simplePreloaderDialog.close();
                        } else {
                            // When a callback is set the preloader is not closed here, and the
                            // field is nulled so a later response cannot run the same callback
                            // again.
                            if (onSuccessCallback != null) {
                                onSuccessCallback.call(account);
                                onSuccessCallback = null;
                            } else activity.simplePreloaderDialog.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    show(activity, ContentDialog.Type.ALERT, R.string.something_went_wrong);
                    activity.simplePreloaderDialog.close();
                }
            });

            // Dismissal does not wait for the response; the handler keeps running after the dialog
            // is gone and reports through new alerts.
            dismiss();
        }
    }

    /**
     * Stores the callback before showing, so register() finds it when the response arrives; any
     * callback stored earlier is replaced.
     */
    public void show(Callback<GoogleSignInAccount> onSuccessCallback) {
        this.onSuccessCallback = onSuccessCallback;
        show();
    }
}
