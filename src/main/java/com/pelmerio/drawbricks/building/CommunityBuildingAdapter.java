/*
 * Feeds a list of shared buildings straight from a JSONArray of server records, appending later
 * pages as they arrive. A null element in the array is drawn as an alternate row with the content
 * views hidden, and appendItems removes the first such entry before adding new records. Filled
 * rows show name, username, an optional vehicle-class icon, the upvote count tinted by whether it
 * is zero, and a thumbnail URL built from user and building ids.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.pelmerio.drawbricks.myg.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;
import com.pelmerio.drawbricks.widget.BuildingImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityBuildingAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final JSONArray data;

    public CommunityBuildingAdapter(Context context, JSONArray jsonArray) {
        this.inflater = LayoutInflater.from(context);
        // A null array becomes an empty one, so getCount is 0 instead of throwing.
        this.data = jsonArray != null ? jsonArray : new JSONArray();
    }

    public void appendItems(JSONArray jsonArray) {
        // Drop the first null entry before appending the new items
        for (int i = 0, length = this.data.length(); i < length; i++) {
            if (this.data.isNull(i)) {
                // Removal shifts later elements down, so the loop stops after the first hit rather
                // than continuing with stale indices.
                this.data.remove(i);
                break;
            }
        }

        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            this.data.put(jsonArray.optJSONObject(i));
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null for the alternate rows and for positions out of range.
        return this.data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.community_building_list_item, parent, false);
        }

        try {
            // Rows are recycled, so both branches must set both views' visibility explicitly.
            if (this.data.isNull(position)) {
                convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_1_e5e5e5_ffffff_6).setVisibility(View.GONE);
                convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_1_e6e6e6_ffffff_6).setVisibility(View.VISIBLE);
                return convertView;
            } else {
                convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_1_e5e5e5_ffffff_6).setVisibility(View.VISIBLE);
                convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_1_e6e6e6_ffffff_6).setVisibility(View.GONE);
            }

            JSONObject jsonObject = this.data.getJSONObject(position);

            TextView titleView = convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_bg_v_game_ad_1579ff_corner_13);
            titleView.setText(jsonObject.getString("name"));

            TextView usernameView = convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_ic_v_game_ad_video_audio_on);
            usernameView.setText(jsonObject.getString("username"));

            ImageView vehicleClassView = convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_close_bg);
            vehicleClassView.setVisibility(View.GONE);
            String vehicleClass = jsonObject.getString("vehicle_class");
            // The icon is hidden first, so an empty vehicle_class leaves a reused row without a
            // stale icon.
            if (!vehicleClass.isEmpty()) {
                vehicleClassView.setImageResource(VehicleClass.getIcon(vehicleClass));
                vehicleClassView.setVisibility(View.VISIBLE);
            }

            String upvotes = jsonObject.getString("upvotes");
            // Compares the string form: "0" gets the grey color, and any other value such as "12"
            // gets the highlight color, which also tints the like icon.
            int upvotesColor = !upvotes.equals("0") ? 0xFFFDC334 : 0xFF969696;
            TextView upvotesView = convertView.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_ic_v_game_ad_video_audio_off);
            upvotesView.setTextColor(upvotesColor);
            upvotesView.setText(upvotes);
            ImageView likeIconView = convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_button_bg_gray_55);
            ImageViewCompat.setImageTintList(likeIconView, ColorStateList.valueOf(upvotesColor));

            BuildingImageView imageView = convertView.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice);
            // The base comes from the "bricks.server" system property or a default; for user_id
            // "7" and id "42" the path ends in "buildings/7/42.webp".
            String url = System.getProperty("bricks.server", "https://cdn.example/") + "buildings/" + jsonObject.getString("user_id") + "/" + jsonObject.getString("id") + ".webp";
            imageView.setImageUrl(url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void clear() {
        // Removes from the end so every index is still valid when it is reached.
        for (int i = this.data.length() - 1; i >= 0; i--) {
            this.data.remove(i);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live array, so changes made through it show up only after the next
     * notifyDataSetChanged.
     */
    public JSONArray getData() {
        return this.data;
    }

}
