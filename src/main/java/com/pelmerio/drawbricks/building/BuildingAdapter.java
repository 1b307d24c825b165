/*
 * Backs a grid or list of catalog buildings built from a JSON array and filters them by category.
 * data holds every parsed Building and filteredData holds the visible subset. filteredData stays
 * empty until setSelectedCategory or filterData runs, so one of them must be called before
 * anything is shown. Each row starts an asynchronous thumbnail load from the building's filename
 * and keeps that task in the image view's tag so a recycled row can cancel it.
 */
package com.pelmerio.drawbricks.building;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Building> data = new ArrayList<>();
    private final ArrayList<Building> filteredData = new ArrayList<>();

    /**
     * Index into filteredData, not into data.
     */
    private int selectedPosition = 0;
    private String selectedCategory = "all";

    private boolean clearViews = true;

    /**
     * Entries that fail to parse are logged and left out, so later positions shift down.
     */
    public BuildingAdapter(Context context, JSONArray jsonArray) {
        this.inflater = LayoutInflater.from(context);
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                this.data.add(new Building(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getCount() {
        return this.filteredData.size();
    }

    @Override
    public Building getItem(int position) {
        return this.filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClearViews(boolean clearViews) {
        this.clearViews = clearViews;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.building_list_item, parent, false);
            // The ViewHolder is stored in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        viewHolder.frame.setSelected(position == this.selectedPosition);
        // A recycled row may still have a load running for its previous building; interrupting it
        // keeps a late result from overwriting the new thumbnail.
        if (viewHolder.imageView.getTag() != null) {
            ((FileImageLoadTask)viewHolder.imageView.getTag()).interrupt();
            viewHolder.imageView.setTag(null);
        }
        // When clearViews is false the old image stays visible until the new one arrives, which
        // avoids a flash of the placeholder.
        if (clearViews) {
            viewHolder.imageView.setImageResource(R.drawable.unknown);
        }

        Building building = this.filteredData.get(position);
        FileImageLoadTask asyncTask = new FileImageLoadTask(viewHolder.imageView);
        viewHolder.imageView.setTag(asyncTask);
        asyncTask.load(building.getFilename());

        return convertView;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public String getSelectedCategory() {
        return this.selectedCategory;
    }

    /**
     * Resets the selection to the first item. An unknown category falls back to "all"; for
     * example, "boat" with no boat entries shows everything.
     */
    public void setSelectedCategory(String category) {
        this.selectedPosition = 0;

        this.selectedCategory = "all";
        for (Building data : this.data) {
            if (data.getCategory().equals(category)) {
                this.selectedCategory = category;
                break;
            }
        }

        this.filterData();
    }

    /**
     * Throws IndexOutOfBoundsException when filteredData is empty.
     */
    public Building getSelectedItem() {
        return this.filteredData.get(this.selectedPosition);
    }

    public void filterData() {
        this.filteredData.clear();

        for (Building item : this.data) {
            String category = item.getCategory();

            if (this.selectedCategory.equals("all") || category.equals(this.selectedCategory)) {
                this.filteredData.add(item);
            }
        }

        this.notifyDataSetChanged();
    }

    private static class ViewHolder {

        private final ImageView frame;
        private final ImageView imageView;

        private ViewHolder(View view) {
            this.imageView = view.findViewById(R.id.imageView);
            this.frame = view.findViewById(R.id.IVFrame);
        }

    }

}
