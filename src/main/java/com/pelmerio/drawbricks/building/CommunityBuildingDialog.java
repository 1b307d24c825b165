/*
 * Shows one community building from a JSON record: its name, author, piece count, like count and,
 * when the record has a "predecessor", a link that opens that building's dialog. The like button
 * signs in, posts to like_building.php, then saves liked ids in default shared preferences under
 * "liked_buildings" and writes the returned count back into the record. The options menu offers
 * comments, share and report. It offers removal only while the community tab holds an id token,
 * and removal confirms first, then posts to remove_building.php and reloads the tab. The download
 * button hands the building's file address to the activity's result and finishes the activity.
 */
package com.pelmerio.drawbricks.building;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.collection.ArraySet;
import androidx.core.app.ShareCompat;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.UnitUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.CommunityBuildingsTab;
import com.pelmerio.drawbricks.app.LoginManager;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.contentdialog.CustomContentDialog;
import com.pelmerio.drawbricks.contentdialog.ReportBuildingDialog;
import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.widget.BuildingImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingDialog extends CustomContentDialog {
    private final BuildingsActivity activity;
    /**
     * Server record for the building; "upvotes" is overwritten here after a like so
     * updateLikeButton can read the new count.
     */
    private final JSONObject data;

    public CommunityBuildingDialog(BuildingsActivity activity, JSONObject data) {
        super(activity, R.layout.community_building_dialog);

        this.activity = activity;
        this.data = data;
    }

    @Override
    public void create() {
        // Any missing key raises JSONException, which ends setup at that point, so listeners
        // further down stay unset.
        try {
            CommunityBuildingsTab communityBuildingsTab = activity.getCommunityBuildingsTab();

            ((TextView) findViewById(R.id.buildingNameTextView)).setText(data.getString("name"));
            ((TextView) findViewById(R.id.authorNameTextView)).setText(data.getString("username"));
            ((TextView) findViewById(R.id.buildingPieceCountTextView)).setText(data.getString("piece_count") + " " + activity.getString(R.string.pieces));

            LinearLayout remixLayout = findViewById(R.id.remixLayout);
            // Hidden unless the record carries a "predecessor" object.
            remixLayout.setVisibility(View.GONE);
            if (data.has("predecessor")) {
                remixLayout.setVisibility(View.VISIBLE);
                final JSONObject predecessor = data.getJSONObject("predecessor");
                // For a predecessor named "Tower" by "ann" this gives " Tower (ann)"; the leading
                // space separates it from the label before it.
                String predecessorName = " " + predecessor.getString("name") + " (" + predecessor.getString("username") + ")";
                TextView predecessorNameTextView = remixLayout.findViewById(R.id.predecessorNameTextView);
                predecessorNameTextView.setText(predecessorName);
                predecessorNameTextView.setOnClickListener(v -> {
                    // This dialog is closed before the tab opens the predecessor's dialog in its
                    // place.
                    dismiss();
                    try {
                        communityBuildingsTab.showBuildingDialog(predecessor.getString("id"));
                    } catch (JSONException ignored) {
                    }
                });
            }

            updateLikeButton();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // With nothing stored yet, an empty set is used, so the button starts unselected.
            Set<String> likedSet = prefs.getStringSet("liked_buildings", new ArraySet<>());
            String authorId = data.getString("user_id");
            final String buildingId = data.getString("id");
            final View btLike = findViewById(R.id.likeButton);
            // The selected state comes from the locally stored likes, not from the server record.
            btLike.setSelected(likedSet.contains(buildingId));
            btLike.setOnClickListener(v -> {
                // The button stays disabled from the tap until either callback runs, so repeated
                // taps cannot send several requests.
                if (!btLike.isEnabled()) return;
                btLike.setEnabled(false);
                LoginManager.login(activity, true, account -> {
                    RequestParams params = new RequestParams();
                    params.put("id_token", account.getIdToken());
                    params.put("building_id", buildingId);
                    RestClient.post("like_building.php", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                            try {
                                if (res.getInt("code") == 0) {
                                    boolean liked = res.getBoolean("liked");
                                    // The set returned by getStringSet must not be modified, so a
                                    // copy is edited and stored. The server's "liked" flag decides
                                    // whether the id is added or removed.
                                    Set<String> modifiedLikedSet = new ArraySet<>(likedSet);
                                    if (liked) modifiedLikedSet.add(buildingId);
                                    else modifiedLikedSet.remove(buildingId);
                                    prefs.edit().putStringSet("liked_buildings", modifiedLikedSet).apply();
                                    btLike.setSelected(liked);

                                    // Replacing the count with the server's value keeps this label
                                    // and the tab's list in step after notifyDataSetChanged.
                                    data.put("upvotes", res.getString("upvotes"));
                                    updateLikeButton();
                                    communityBuildingsTab.getAdapter().notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs whether or not the response code was 0 or the JSON parsed, so
                            // the button always becomes usable again.
                            btLike.setEnabled(true);
                            activity.simplePreloaderDialog.close();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
                            btLike.setEnabled(true);
                            activity.simplePreloaderDialog.close();
                        }
                    });
                    return true;
                });
            });

            findViewById(R.id.optionsButton).setOnClickListener(v -> showMenu(v, buildingId));

            BuildingImageView buildingImageView = findViewById(R.id.buildingImageView);
            // The server base comes from the "bricks.server" system property, with a built-in
            // default. The image path is "buildings/<user_id>/<id>.webp".
            String imageUrl = System.getProperty("bricks.server", "https://modelhub.example/") + "buildings/" + data.getString("user_id") + "/" + data.getString("id") + ".webp";
            buildingImageView.setImageUrl(imageUrl);

            View downloadButton = findViewById(R.id.downloadButton);
            downloadButton.setOnClickListener(v -> {
                activity.result.setAction("DOWNLOAD_BUILDING");
                // Uses the same path as the image but with the ".brk" extension; the calling
                // screen reads the action and URL from the activity's result.
                activity.result.putExtra("building_url", System.getProperty("bricks.server", "https://modelhub.example/") + "buildings/" + authorId + "/" + buildingId + ".brk");
                activity.finish();
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Menu positions map straight to actions: 0 comments, 1 share, 2 report, 3 remove. Position 3
     * exists only when the remove item was added.
     */
    private void showMenu(final View view, final String buildingId) {
        ListPopupWindow popupWindow = new ListPopupWindow(activity);
        popupWindow.setAnchorView(view);
        popupWindow.setContentWidth((int) UnitUtils.dpToPx(180));

        ArrayList<MenuAdapter.MenuItem> menuItems = new ArrayList<>();
        menuItems.add(new MenuAdapter.MenuItem(activity.getString(R.string.comments), R.drawable.icon_comment));
        menuItems.add(new MenuAdapter.MenuItem(activity.getString(R.string.share), R.drawable.icon_share));
        menuItems.add(new MenuAdapter.MenuItem(activity.getString(R.string.report), R.drawable.icon_flag));
        // The remove item is listed only while the community tab has an id token.
        if (activity.getCommunityBuildingsTab().getIdToken() != null) {
            menuItems.add(new MenuAdapter.MenuItem(activity.getString(R.string.remove), R.drawable.icon_clear));
        }
        MenuAdapter menuAdapter = new MenuAdapter(activity, menuItems.toArray(new MenuAdapter.MenuItem[0]));

        // Page address "building/<id>" on the same server; comments open it with a fragment, and
        // share sends it as text.
        final String buildingLink = System.getProperty("bricks.server", "https://modelhub.example/") + "building/" + buildingId;
        AdapterView.OnItemClickListener onItemClickListener = (parent, view1, position, id) -> {
            popupWindow.dismiss();
            switch (position) {
                case 0:
                    // Comments are shown on the building's web page
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buildingLink + "#disqus_thread")));
                    break;
                case 1:
                    new ShareCompat.IntentBuilder(activity)
                            .setType("text/plain")
                            .setChooserTitle(R.string.share_building)
                            .setText(buildingLink)
                            .startChooser();
                    break;
                case 2:
                    new ReportBuildingDialog(activity, buildingId).show();
                    break;
                case 3:
                    // This dialog closes before the confirmation is shown; removal runs only if
                    // the user confirms.
                    dismiss();
                    ContentDialog.show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_erase_the_building, dialog -> {
                        removeBuilding(buildingId);
                        return true;
                    });
                    break;
            }
        };
        popupWindow.setOnItemClickListener(onItemClickListener);

        popupWindow.setAdapter(menuAdapter);
        popupWindow.show();
    }

    /**
     * The label reads the "like" string, a space, then the record's current "upvotes".
     */
    private void updateLikeButton() {
        try {
            TextView likeButtonTextView = findViewById(R.id.likeButtonTextView);
            likeButtonTextView.setText(activity.getString(R.string.like) + " " + data.getString("upvotes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the token again at call time and does nothing if it is null by then.
     */
    private void removeBuilding(String buildingId) {
        String idToken = activity.getCommunityBuildingsTab().getIdToken();
        if (idToken != null) {
            RequestParams params = new RequestParams();
            params.put("id_token", idToken);
            params.put("building_id", buildingId);
            // The preloader opens before the request, and both callbacks close it.
            activity.simplePreloaderDialog.show();
            RestClient.post("remove_building.php", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getInt("code") == 0) {
                            AppUtils.showToast(activity, R.string.your_building_has_been_successfully_removed);
                            // On code 0 the tab reloads its list, so the removed building
                            // disappears from it.
                            activity.getCommunityBuildingsTab().loadBuildings(true);
                        } else {
                            ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    activity.simplePreloaderDialog.close();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(R.string.something_went_wrong));
                    activity.simplePreloaderDialog.close();
                }
            });
        }
    }
}
