/*
 * Shows a paged grid of community buildings fetched from the server, with a combo box that
 * switches between trending, best and newest listings. init rebuilds the adapter, page, filter and
 * grid scroll position from activity.cachedData when it exists. Otherwise the first
 * onVisibilityChange fetches page 1. loadBuildings appends each page and adds a null entry when
 * the server reports more items, and onItemClick turns a click on that entry into the next page
 * request. onFinish writes the listing back into activity.cachedData so a later init can restore
 * it without a request, while showBuildingDialog fetches one building by id on its own.
 */
package com.pelmerio.drawbricks;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.app.RestClient;
import com.pelmerio.drawbricks.building.CommunityBuildingAdapter;
import com.pelmerio.drawbricks.building.CommunityBuildingDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingsTab extends BuildingsTab implements AdapterView.OnItemClickListener {
    private CommunityBuildingAdapter adapter;
    private GridView gridView;
    /**
     * Page sent to the server; starts at 1, is raised by onItemClick before a load-more request
     * and lowered again when that request fails.
     */
    private int currentPage = 1;
    private String currentFilter = "TRENDING";
    /**
     * Sent as the id_token query parameter only while it is non-null.
     */
    protected String idToken = null;

    public CommunityBuildingsTab(BuildingsActivity activity) {
        super(activity);
    }

    @Override
    public void init() {
        // Stays null when there is no cache or the cached string does not parse, so the adapter
        // then starts without items.
        JSONArray data = null;
        if (activity.cachedData != null) {
            this.currentPage = activity.cachedData.getInt("page");
            this.currentFilter = activity.cachedData.getString("filter");
            try {
                // onFinish stores the list as a JSON string, so it is parsed back here; any null
                // load-more entry it held comes back with it.
                data = new JSONArray(activity.cachedData.getString("data"));
            } catch (JSONException e) {
                data = null;
            }
        }
        this.adapter = new CommunityBuildingAdapter(activity, data);

        this.gridView = activity.findViewById(R.drawable.anythink_reward_shape_mf_selector);
        this.gridView.setOnItemClickListener(this);
        this.gridView.setAdapter(this.adapter);

        // Restored after setAdapter so the saved scroll position applies to the restored items.
        if (activity.cachedData != null) {
            this.gridView.onRestoreInstanceState(activity.cachedData.getParcelable("gridViewState"));
        }

        this.createCBFilter();
    }

    @Override
    public void onVisibilityChange(boolean visible) {
        // With a cache, init has already filled the grid, so only a first showing without one
        // fetches page 1.
        if (visible && activity.cachedData == null) {
            this.loadBuildings(true);
        }
    }

    private void createCBFilter() {
        ComboBox cbFilter = activity.findViewById(R.drawable.anythink_myoffer_bg_feedback_textview);
        cbFilter.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.trending), "TRENDING"),
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.best), "BEST"),
                new ComboBox.DropdownItem(activity.getString(com.pelmerio.drawbricks.myg.R.string.newest), "NEWEST")
        });
        cbFilter.setSelectedItem(this.currentFilter);

        // A new filter always restarts at page 1 with an empty grid.
        cbFilter.setOnItemSelectedListener(dropdownItem -> {
            this.currentFilter = dropdownItem.value;
            this.loadBuildings(true);
        });
    }

    public void loadBuildings(boolean clear) {
        // clear=true starts a fresh listing; clear=false appends the page that onItemClick has
        // already incremented.
        if (clear) {
            this.currentPage = 1;
            this.adapter.clear();
        }
        activity.simplePreloaderDialog.show();

        final View llWarning = activity.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_back_gray_32_32);
        TextView tvWarning = activity.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_star_view_rating_gray);

        // The generic error text is set before each request, and the success path may swap it for
        // the no-items text.
        tvWarning.setText(com.pelmerio.drawbricks.myg.R.string.something_went_wrong);
        llWarning.setVisibility(View.GONE);

        int appVersionCode = AppUtils.getVersionCode(activity);
        // Example: page 2, filter BEST, version code 30 and no token give
        // "load_buildings.php?page=2&filter=BEST&appvs=30".
        RestClient.get("load_buildings.php?page=" + this.currentPage + "&filter=" + this.currentFilter + "&appvs=" + appVersionCode + (idToken != null ? "&id_token=" + idToken : ""), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only code 0 counts as success; any other code takes the failure path below.
                    if (response.getInt("code") == 0) {
                        boolean hasMoreItems = response.getBoolean("has_more_items");
                        JSONArray data = response.getJSONArray("data");
                        // The trailing null becomes the load-more cell that onItemClick
                        // recognises.
                        if (hasMoreItems) data.put(null);

                        adapter.appendItems(data);
                        // Shows the no-items text in place of the generic error when the adapter
                        // still holds nothing after appending.
                        if (adapter.isEmpty()) {
                            TextView tvWarning = CommunityBuildingsTab.this.activity.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_star_view_rating_gray);
                            tvWarning.setText(com.pelmerio.drawbricks.myg.R.string.no_item_found);
                            llWarning.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Undoes the onItemClick increment so the next load-more asks for the same
                        // page again; a cleared load stays at page 1.
                        if (!clear) currentPage--;
                        llWarning.setVisibility(View.VISIBLE);
                    }

                    activity.simplePreloaderDialog.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!clear) currentPage--;
                    llWarning.setVisibility(View.VISIBLE);
                    activity.simplePreloaderDialog.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (!clear) currentPage--;
                llWarning.setVisibility(View.VISIBLE);
                activity.simplePreloaderDialog.close();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null only at the load-more entry appended in loadBuildings.
        JSONObject item = this.adapter.getItem(position);

        // If the item is null it means we've clicked the "Load more" button, so we need to load more buildings.
        if (item == null) {
            this.currentPage++;
            this.loadBuildings(false);
        } else {
            new CommunityBuildingDialog(activity, item).show();
        }
    }

    public String getIdToken() {
        return this.idToken;
    }

    public CommunityBuildingAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public void onFinish(BuildingsTab switchingTo) {
        // State is saved only when switchingTo is this tab and the grid holds at least one entry,
        // so an empty listing leaves any earlier cache in place.
        if (switchingTo == this) {
            JSONArray data = this.adapter.getData();
            if (data.length() > 0) {
                Bundle cachedData = new Bundle();
                cachedData.putInt("page", this.currentPage);
                cachedData.putParcelable("gridViewState", this.gridView.onSaveInstanceState());
                cachedData.putString("data", data.toString());
                cachedData.putString("filter", this.currentFilter);
                activity.cachedData = cachedData;
            }
        }
    }

    /**
     * Opens one building's dialog straight from the server by id, without changing the grid, page
     * or filter; any failure shows a generic alert.
     */
    public void showBuildingDialog(String buildingId) {
        activity.simplePreloaderDialog.show();

        RestClient.get("load_building.php?id=" + buildingId, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        JSONObject buildingData = response.getJSONObject("data");
                        new CommunityBuildingDialog(activity, buildingData).show();
                    } else {
                        ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(com.pelmerio.drawbricks.myg.R.string.something_went_wrong));
                    }
                    activity.simplePreloaderDialog.close();
                } catch (JSONException e) {
                    e.printStackTrace();
                    ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(com.pelmerio.drawbricks.myg.R.string.something_went_wrong));
                    activity.simplePreloaderDialog.close();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ContentDialog.show(activity, ContentDialog.Type.ALERT, activity.getString(com.pelmerio.drawbricks.myg.R.string.something_went_wrong));
                activity.simplePreloaderDialog.close();
            }
        });
    }
}
