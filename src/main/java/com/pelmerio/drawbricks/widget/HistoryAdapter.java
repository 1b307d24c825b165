/*
 * Feeds a list of history entries to an Android list view, reading the count and each entry from
 * the shared HistoryManager on every call rather than keeping its own copy. Each row shows the
 * entry's icon and text resources, and its radio button is checked only for the manager's current
 * index, so the list reflects the manager's state every time rows are rebound.
 */
package com.pelmerio.drawbricks.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelmerio.drawbricks.app.HistoryManager;
import com.pelmerio.drawbricks.myg.R;

public class HistoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final HistoryManager manager;

    public HistoryAdapter(HistoryManager manager) {
        this.manager = manager;
        this.inflater = LayoutInflater.from(manager.activity);
    }

    @Override
    public int getCount() {
        return manager.getCount();
    }

    @Override
    public Object getItem(int position) {
        return manager.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled one is offered; a reused row has all three views
        // reset below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_list_item, parent, false);
        }

        HistoryManager.HistoryItem item = manager.getItemAt(position);

        ImageView icon = convertView.findViewById(R.id.imageView);
        icon.setImageResource(item.iconResId);

        RadioButton check = convertView.findViewById(R.id.RBCurrent);
        check.setChecked(position == manager.getCurrentIndex());

        TextView text = convertView.findViewById(R.id.TextView);
        text.setText(item.textResId);

        return convertView;
    }
}
