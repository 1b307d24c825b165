/*
 * Feeds a grid of piece thumbnails, showing either the top level or the members of one opened
 * group. filterData rebuilds the visible list from the full list by dropping disabled and locked
 * pieces and choosing by group. Inside a group, a null entry at position 0 stands for the back
 * button. getView reads only the filtered list and marks the selected piece by id.
 */
package com.pelmerio.drawbricks.piece;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;

public class PieceAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<Piece> data;
    /**
     * Rebuilt by filterData; it may contain one null entry, which getView draws as the back
     * button.
     */
    private final ArrayList<Piece> filteredData = new ArrayList<>();
    /**
     * A value of -1 means the top level is shown rather than one opened group.
     */
    private int selectedGroup;
    private Piece selectedItem;
    private final MainActivity activity;

    public PieceAdapter(MainActivity activity, ArrayList<Piece> pieces) {
        super();

        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.data = pieces;

        // Builds the initial top-level list.
        setSelectedGroup(-1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.piece_list_item, parent, false);
            convertView.setTag(holder = new ViewHolder(convertView));
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Piece piece = filteredData.get(position);

        // Recycled views may have been a back button or held an old image, so every state is reset
        // before this position is bound.
        holder.container.setVisibility(View.VISIBLE);
        holder.backButton.setVisibility(View.GONE);
        holder.imageView.setImageBitmap(null);

        if (piece == null) {
            holder.container.setVisibility(View.GONE);
            holder.backButton.setVisibility(View.VISIBLE);
        } else {
            // The group badge appears only on covers at the top level, where tapping them can open
            // the group.
            if (selectedGroup == -1 && piece.isGroupCover()) {
                holder.groupButton.setVisibility(View.VISIBLE);
            } else {
                holder.groupButton.setVisibility(View.GONE);
            }

            // Selection is compared by id. When selectedItem is null the reused view is shown as
            // not selected.
            if (selectedItem != null) {
                holder.container.setSelected(piece.getId() == selectedItem.getId());
            } else {
                holder.container.setSelected(false);
            }

            holder.imageView.setImageBitmap(piece.getImage());
        }

        return convertView;
    }

    public Piece getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Piece piece) {
        this.selectedItem = piece;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Piece getItem(int position) {
        return filteredData.get(position);
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(int group) {
        this.selectedGroup = group;
        filterData();
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change whenever the filtered list is rebuilt.
        return i;
    }

    private boolean checkIfPieceIsUnlocked(Piece piece) {
        // A piece is unlocked when it is neither marked premium nor in the premium id list, or
        // when the premium pack has been bought, which unlocks everything.
        return !piece.isPremiumPack()
                && !BillingConstants.premiumPackPieceIds.contains((int) piece.getId())
                || activity.billingProvider.isPremiumPackPurchased();
    }

    public void filterData() {
        filteredData.clear();
        if (selectedGroup != -1) {
            filteredData.add(null);
        }

        for (Piece piece : data) {
            if (!piece.isEnabled() || !checkIfPieceIsUnlocked(piece)) {
                continue;
            }

            short group = piece.getGroup();
            // At the top level only ungrouped pieces and group covers are kept; inside a group
            // every member is kept, its cover included, since the cover shares the group number.
            if (selectedGroup == -1 && (group == -1 || piece.isGroupCover()) || selectedGroup != -1 && group == selectedGroup) {
                filteredData.add(piece);
            }
        }
    }

    private static class ViewHolder {
        private final ImageView backButton;
        private final ImageView groupButton;
        private final FrameLayout container;
        private final ImageView imageView;

        private ViewHolder(final View view) {
            this.backButton = view.findViewById(R.id.btn_back);
            this.groupButton = view.findViewById(R.id.image_group);
            this.container = view.findViewById(R.id.container);
            this.imageView = view.findViewById(R.id.image_view);
        }
    }
}
