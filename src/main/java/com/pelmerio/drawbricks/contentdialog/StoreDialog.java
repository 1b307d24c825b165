/*
 * Lists purchasable products and starts the billing purchase flow for the one the user taps, then
 * closes. The constructor keeps only products whose id appears in BillingConstants.productIds. The
 * same filtered list feeds both the adapter and the click handler.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ListView;

import com.android.billingclient.api.ProductDetails;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.billing.ProductDetailsAdapter;
import com.pelmerio.drawbricks.myg.R;

import java.util.List;

public class StoreDialog extends ContentDialog {
    private final MainActivity activity;
    private final List<ProductDetails> productDetailsList;

    public StoreDialog(MainActivity activity, List<ProductDetails> productDetailsList) {
        super(activity, R.layout.store_dialog);
        this.activity = activity;

        // Walking backward means a removal never shifts entries not yet visited. The removals
        // change the caller's list itself.
        for (int i = productDetailsList.size() - 1; i >= 0; i--) {
            ProductDetails productDetails = productDetailsList.get(i);

            if (!BillingConstants.productIds.contains(productDetails.getProductId())) {
                productDetailsList.remove(i);
            }
        }

        this.productDetailsList = productDetailsList;
    }

    @Override
    public void create() {
        ListView listView = findViewById(R.id.productListView);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener((adapterView, view, index, l) -> {
            // The list position indexes the same list the adapter shows, so the tapped row and the
            // product match.
            activity.getBillingManager().initiatePurchaseFlow(productDetailsList.get(index));
            dismiss();
        });

        listView.setAdapter(new ProductDetailsAdapter(activity.billingProvider, productDetailsList));
    }
}
