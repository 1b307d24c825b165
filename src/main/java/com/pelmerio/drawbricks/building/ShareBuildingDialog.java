/*
 * Lets the user upload the building currently open in MainActivity, with a name and a screenshot.
 * Taking a screenshot hides the dialog, stores a scaled copy in screenshotImage and shows the
 * dialog again with the preview. screenshotImage is the state shared between that step and upload.
 * upload checks pieces, name and screenshot in that order, signs in, and posts the image as base64
 * WebP with the BZip2-compressed building JSON and the purchase state. It then maps the response
 * code to an alert or a success toast. Another button signs in and opens BuildingsActivity showing
 * the user's uploaded buildings.
 */
package com.pelmerio.drawbricks.building;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.BZip2Utils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.app.Screenshot;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.myg.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareBuildingDialog extends CustomContentDialog {
    private final MainActivity activity;
    /**
     * Null until a screenshot is taken; reset on every create, and upload refuses to run while it
     * is null.
     */
    private Bitmap screenshotImage;

    public ShareBuildingDialog(MainActivity activity) {
        super(activity, R.layout.share_building_dialog);
        this.activity = activity;
    }

    @Override
    public void create() {
        int pieceCount = activity.getPieceCount();
        ((TextView) findViewById(R.id.buildingPieceCountTextView)).setText(pieceCount + " " + activity.getString(R.string.pieces));

        activity.getBillingManager().queryPurchases();

        // Login is called with false here, so the callback may get a null account; the dialog is
        // dismissed either way.
        findViewById(R.id.showMyBuildingsButton).setOnClickListener(v -> LoginManager.login(activity, false, account -> {
            if (account != null) {
                Intent intent = new Intent(activity, BuildingsActivity.class);
                intent.putExtra("no_ads_purchased", activity.billingProvider.isNoAdsPurchased());
                intent.putExtra("premium_pack_purchased", activity.billingProvider.isPremiumPackPurchased());
                // These extras tell BuildingsActivity to list this user's uploads, and they pass
                // the token and purchase flags along.
                intent.putExtra("uploaded_buildings", true);
                intent.putExtra("id_token", account.getIdToken());
                activity.startActivity(intent);
            }
            dismiss();
            return true;
        }));

        screenshotImage = null;
        findViewById(R.id.takeScreenshotButton).setOnClickListener(v -> {
            if (!activity.hasObjects()) {
                AppUtils.showToast(activity, R.string.your_building_has_no_pieces);
            } else {
                // The dialog is closed so it is not in the capture, then show() brings it back
                // once the image arrives.
                dismiss();
                Screenshot.take(activity, image -> {
                    screenshotImage = ImageUtils.createScaledBitmap(image, 320, 0);
                    ((ImageView) findViewById(R.id.screenshotImageView)).setImageBitmap(screenshotImage);
                    show();
                    return true;
                });
            }
        });

        findViewById(R.id.btUpload).setOnClickListener(v -> upload());

        created = true;
    }

    private void upload() {
        // Trimming makes a name of only spaces count as empty.
        final String name = ((EditText) findViewById(R.id.buildingNameEditText)).getText().toString().trim();
        // Only the first failing check is reported: no pieces, then no name, then no screenshot.
        if (!activity.hasObjects()) {
            AppUtils.showToast(activity, R.string.your_building_has_no_pieces);
        } else if (name.isEmpty()) {
            ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_provide_a_name);
        } else if (screenshotImage == null) {
            ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.you_need_to_provide_a_screenshot);
        } else {
            LoginManager.login(activity, true, account -> {
                // The screenshot is sent as WebP at quality 70, base64-encoded, so it travels as a
                // plain string parameter.
                String imageData = ImageUtils.base64Encode(screenshotImage, Bitmap.CompressFormat.WEBP, 70);
                // The building is serialised with generateJSONObject(true), then BZip2-compressed
                // into a string.
                String buildingData = BZip2Utils.compress(activity.fileManager.generateJSONObject(true).toString());
                RequestParams params = new RequestParams();
                params.put("name", name);
                params.put("app_version", AppUtils.getVersionCode(activity));
                params.put("id_token", account.getIdToken());
                params.put("image_data", imageData);
                params.put("building_data", buildingData);
                params.put("purchases", activity.billingProvider.toJSONString());
                RestClient.post("upload_building.php", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            String errorMessage = null;
                            Bitmap errorIconBitmap = null;
                            int code = response.getInt("code");
                            String msg = response.getString("msg");
                            // Codes 102, 120, 121, 122, 123, 125 and 126 each have their own
                            // string. 122, 123 and 125 insert "msg" into the text, so code 123
                            // with msg "x" shows that string with "x". Any other positive code
                            // shows the generic error. A code of 0 or below leaves errorMessage
                            // null and shows the success toast.
                            if (code == 102) {
                                errorMessage = activity.getString(R.string.msg_response_code_102);
                            } else if (code == 120) {
                                errorMessage = activity.getString(R.string.msg_response_code_120);
                            } else if (code == 121) {
                                errorMessage = activity.getString(R.string.msg_response_code_121);
                            } else if (code == 122) {
                                errorMessage = activity.getString(R.string.msg_response_code_122, msg);
                            } else if (code == 123) {
                                errorMessage = activity.getString(R.string.msg_response_code_123, msg);
                            } else if (code == 125) {
                                errorMessage = activity.getString(R.string.msg_response_code_125, msg);
                            } else if (code == 126) {
                                // msg holds the id of the piece to show next to the message
                                errorMessage = activity.getString(R.string.msg_response_code_126);
                                // The piece's image is looked up by the id parsed from "msg" and
                                // shown beside the message.
                                errorIconBitmap = activity.getPieceHelper().getPieceById(Integer.parseInt(msg)).getImage();
                            } else if (code > 0) {
                                errorMessage = activity.getString(R.string.something_went_wrong);
                            }
                            if (errorMessage != null) {
                                View contentDialog = ContentDialog.show(activity, ContentDialog.Type.ALERT, errorMessage);
                                if (errorIconBitmap != null) {
                                    // The icon goes on the end side of the alert's text view.
                                    BitmapDrawable errorIcon = new BitmapDrawable(activity.getResources(), errorIconBitmap);
                                    ((TextView) contentDialog.findViewById(R.id.TextView)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, errorIcon, null);
                                }
                            } else {
                                AppUtils.showToast(activity, R.string.your_building_has_been_successfully_shared);
                            }
                            activity.simplePreloaderDialog.close();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                        activity.simplePreloaderDialog.close();
                    }
                });
                return true;
            });
            // The dialog closes as soon as login starts, without waiting for the upload result;
            // results appear as alerts or a toast.
            dismiss();
        }
    }
}
