/*
 * Dialog for reporting a building by its id: the user picks a reason from a combo box, may add a
 * description, and Send signs in through the login manager and posts the report with the account's
 * ID token. A zero response code shows a thank-you toast, while any other code or a network
 * failure shows an alert.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.EditText;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.myg.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuildingDialog extends CustomContentDialog {
    private final BaseActivity activity;
    private final String buildingId;

    public ReportBuildingDialog(BaseActivity activity, String buildingId) {
        super(activity, R.layout.report_building_dialog);
        this.activity = activity;
        this.buildingId = buildingId;
    }

    private void report() {
        ComboBox comboBox = findViewById(R.id.PickOptionsView);

        // Reason and description are read now, before login, and captured by the callback, so they
        // stay fixed after the dialog is dismissed.
        String type = comboBox.getSelectedItem().value;

        // The value 0 belongs to the placeholder item added in create, so an untouched combo box
        // stops here with an alert and the dialog stays open.
        if (type.equals("0")) {
            show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_select_the_reason_for_reporting);
            return;
        }

        EditText editText = findViewById(R.id.DescriptionView);
        String description = editText.getText().toString();

        LoginManager.login(activity, true, account -> {
            RequestParams params = new RequestParams();
            params.put("id_token", account.getIdToken());
            params.put("building_id", buildingId);
            params.put("type", type);
            params.put("description", description);

            RestClient.post("report_building.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        int code = response.getInt("code");

                        if (code == 0) {
                            AppUtils.showToast(activity, R.string.thank_you_for_reporting);
                        } else show(activity, ContentDialog.Type.ALERT, R.string.something_went_wrong);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Placed after the try block, so the preloader is closed after a parsed
                    // response and after a JSON parse error alike.
                    activity.simplePreloaderDialog.close();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    show(activity, ContentDialog.Type.ALERT, R.string.something_went_wrong);
                    activity.simplePreloaderDialog.close();
                }
            });

            return true;
        });

        // The dialog closes right after login is started, without waiting for the sign-in or the
        // request.
        dismiss();
    }

    @Override
    public void create() {
        ComboBox comboBox = findViewById(R.id.PickOptionsView);
        // The first item is a placeholder whose value 0 is rejected by report(), so only the
        // values 1 and 2 are ever sent as the type.
        comboBox.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(R.string.select), "0"),
                new ComboBox.DropdownItem(activity.getString(R.string.reason_sexual_content), "1"),
                new ComboBox.DropdownItem(activity.getString(R.string.reason_offensive), "2")
        });

        findViewById(R.id.SendButton).setOnClickListener(v -> report());
        created = true;
    }
}
