/*
 * Supplies a list view with one row per store product, showing its formatted price, title,
 * description and icon. A row shows the purchased label instead of the price when the shared
 * BillingProvider marks that product as owned. For a purchase to appear, the provider must be
 * updated and the list redrawn. The premium pack row also shows a strip of piece thumbnails read
 * from app assets.
 */
package com.pelmerio.drawbricks.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.drawbricks.myg.R;

import java.util.List;

public class ProductDetailsAdapter extends BaseAdapter {
    private final BillingProvider provider;
    /**
     * Rows follow this list's order; the reference is kept as given.
     */
    private final List<ProductDetails> data;

    public ProductDetailsAdapter(BillingProvider provider, List<ProductDetails> data) {
        this.provider = provider;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id names the same product only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is offered, storing its child views in a
        // ViewHolder tag that later reuse depends on.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_list_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ProductDetails productDetails = data.get(position);
        String productId = productDetails.getProductId();
        // Each product must carry one-time offer details, since the price text is read from them.
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
        holder.price.setText(oneTimePurchaseOfferDetails.getFormattedPrice());

        // A recycled row may still hold thumbnails from the premium pack, so the strip is emptied
        // before it is refilled.
        holder.premiumPackItems.removeAllViews();

        // Tapping the thumbnail strip is reported as a click on this row's position; this is wired
        // only when the parent is an AdapterView.
        if (parent instanceof AdapterView) {
            holder.premiumPackItems.setOnClickListener(view -> ((AdapterView) parent).performItemClick(view, position, 0));
        }

        // Ids other than the two known products set no icon and never show as purchased.
        boolean purchased = false;

        if (productId.equals(BillingConstants.NO_ADS_ID)) {
            holder.icon.setImageResource(R.drawable.store_ic_no_ads);
            purchased = provider.isNoAdsPurchased();

        } else if (productId.equals(BillingConstants.PREMIUM_PACK_ID)) {
            holder.icon.setImageResource(R.drawable.store_ic_premium_pack);
            purchased = provider.isPremiumPackPurchased();
            loadPremiumPackItems(BillingConstants.premiumPackPieceIds, holder.premiumPackItems);
        }

        // Replaces the price set above, so an owned product shows the purchased label.
        if (purchased) {
            holder.price.setText(R.string.purchased);
        }

        holder.title.setText(productDetails.getTitle());
        holder.description.setText(productDetails.getDescription());

        return convertView;
    }

    /**
     * Adds one inflated item per piece id, in list order, with its image read from assets. For
     * example, id 2154 loads piece_image/2154.png. The first item hides its separator, so
     * separators appear only between items.
     */
    private void loadPremiumPackItems(List<Integer> itemsIds, LinearLayout itemsLayout) {
        Context context = itemsLayout.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < itemsIds.size(); i++) {
            final int pieceId = itemsIds.get(i);
            View storeListItem = inflater.inflate(R.layout.store_premium_pack_item, null, false);

            if (i == 0) {
                storeListItem.findViewById(R.id.VSeparator).setVisibility(View.GONE);
            }

            ImageView icon = storeListItem.findViewById(com.anythink.sdk.core.R.drawable.anythink_splash_notice);
            icon.setImageBitmap(ImageUtils.getBitmapFromAsset(context, "piece_image/" + pieceId + ".png"));

            itemsLayout.addView(storeListItem);
        }
    }

    /**
     * Caches a row's child views so recycled rows skip repeated lookups.
     */
    private static class ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView description;
        private final TextView price;
        private final LinearLayout premiumPackItems;

        private ViewHolder(View view) {
            icon = view.findViewById(com.anythink.sdk.core.R.drawable.anythink_shape_splash_corners_14);
            title = view.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_ic_v_game_ad_mask_hand);
            description = view.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_bg_start_v_fail_tips_update);
            price = view.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.v_bg_v_game_ad_ffd300_corner22);
            premiumPackItems = view.findViewById(com.ss.union.game.sdk.v.ad.R.drawable.lg_age_16_tips);
        }
    }
}
