/*
 * Wraps a BillingClient so callers can load product details, launch a purchase and learn which
 * in-app purchases the user owns. Each public operation goes through startServiceConnection, which
 * connects on first use and then runs the work directly while serviceConnected stays true.
 * Purchases from both a store query and a finished purchase flow pass through onPurchasesUpdated.
 * There, handlePurchase keeps only signature-verified, purchased entries in the shared purchases
 * list and acknowledges them before the listener is told. onDestroy is meant to be the last call.
 */
package com.pelmerio.drawbricks.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.myg.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as its own purchase listener and query callback, so both store-pushed updates and
 * query results arrive in this object.
 */
public class BillingManager implements PurchasesUpdatedListener, PurchasesResponseListener {
    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    /**
     * Verified purchases: cleared before each successful query result is applied, and appended to
     * when a purchase flow completes.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * Set by the setup callback and cleared on disconnect or onDestroy; while true,
     * startServiceConnection skips reconnecting.
     */
    private boolean serviceConnected = false;
    /**
     * Marks that a billing flow was launched; onPurchasesUpdated reads it to decide whether to
     * report onPurchaseCompleted, then clears it.
     */
    private boolean activePurchaseFlow = false;

    public BillingManager(Activity activity, BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        // Loads owned purchases at once, which also opens the service connection.
        queryPurchases();
    }

    /**
     * Drops purchases whose signature fails verification, and keeps only those in the purchased
     * state, so pending ones are not listed. An unacknowledged purchase is acknowledged
     * asynchronously and added without waiting for that result.
     */
    private void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, billingResult -> {
                    // do nothing
                });
            }
            purchases.add(purchase);
        }
    }

    /**
     * Receives both store-pushed updates and query results forwarded by onQueryPurchasesResponse.
     * On OK with a list, each purchase is filtered, and the listener gets the manager's own list
     * rather than a copy. A user cancel only shows a toast, and other errors are ignored. The flow
     * flag is cleared in every case.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            billingUpdatesListener.onPurchasesUpdated(this.purchases);
            if (activePurchaseFlow) {
                billingUpdatesListener.onPurchaseCompleted();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppUtils.showToast(activity, R.string.purchase_cancelled);
        }
        activePurchaseFlow = false;
    }

    /**
     * Runs onSuccessCallback at once when already connected. Otherwise it connects and runs one of
     * the two callbacks from the setup result; either may be null. A dropped connection clears
     * both flags, so the next call reconnects and a launched flow no longer counts as active.
     */
    private void startServiceConnection(final Runnable onSuccessCallback, final Runnable onErrorCallback) {
        if (serviceConnected) {
            if (onSuccessCallback != null) {
                onSuccessCallback.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        serviceConnected = true;

                        if (onSuccessCallback != null) {
                            onSuccessCallback.run();
                        }
                    } else {
                        serviceConnected = false;

                        if (onErrorCallback != null) {
                            onErrorCallback.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    serviceConnected = false;
                    activePurchaseFlow = false;
                }
            });
        }
    }

    /**
     * On setup failure the given work is simply not run.
     */
    private void startServiceConnection(final Runnable runnable) {
        startServiceConnection(runnable, null);
    }

    public void initiatePurchaseFlow(ProductDetails productDetails) {
        // Cleared first so that a failed connection leaves it false. It is set only just before
        // launching, so only a real launch marks the next update as a completed purchase.
        activePurchaseFlow = false;

        startServiceConnection(() -> {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            activePurchaseFlow = true;
            billingClient.launchBillingFlow(activity, flowParams);
        });

    }

    /**
     * Requests details for every id in BillingConstants.productIds as in-app products. If the
     * connection fails, the listener still gets one reply: a SERVICE_DISCONNECTED result with an
     * empty list.
     */
    public void queryProductDetailsAsync(final ProductDetailsResponseListener onProductDetailsResponseListener) {
        startServiceConnection(() -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : BillingConstants.productIds) {
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
            }

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

            billingClient.queryProductDetailsAsync(params, onProductDetailsResponseListener);

        }, () -> onProductDetailsResponseListener.onProductDetailsResponse(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .build(), Collections.emptyList()));
    }

    public void queryPurchases() {
        startServiceConnection(() -> {
            // Covers onDestroy clearing the client between starting the connection and this setup
            // callback running.
            if (billingClient == null) {
                return;
            }

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // Results come back through onQueryPurchasesResponse.
            billingClient.queryPurchasesAsync(params, this);
        });
    }

    /**
     * Acts only when the client reports ready; otherwise the client and flags stay as they were.
     */
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
            serviceConnected = false;
        }
    }

    /**
     * A failed query keeps the previous purchase list. On success the list is rebuilt from the
     * query result, so purchases no longer returned drop out.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingClient == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        this.purchases.clear();
        onPurchasesUpdated(billingResult, list);
    }

    /**
     * Checks the purchase JSON against its signature using the embedded public key; a key that
     * cannot be parsed raises IOException, which counts as invalid.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmRIBEHaARQJGfbmF" +
                    "7+5VKQZwk+UlEDQr1Z885Z/4s84WzkVrnyE1YoTp7sylucyKhHpmEfXpzBXJgAw4DTKJjQKvHspK0OHkx" +
                    "ANETRo8emhd3IZAhYd3h2Yfoh0d/CN44msij2tAp+sDrdkefKClXPEbNyelKAQlGBe5WUyPZ932ooonYcu" +
                    "agoQQrmaGNwelKqseLO+Xs8sxnujQyngeUHTnyCpLBz9FNYPdsvvAz4i5EmCUZkicwD6Hf68vSFyf4noQN" +
                    "libK40IfEOYX7PaeLFLBYa3Cnim7mrqydgh1eHqoTuzEE+CohFjmNJAam2I3I3hYP5G/Ym+W9KPeLW81wIDAQAB"
                    , signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * onPurchasesUpdated receives the current verified purchases after each successful update;
     * onPurchaseCompleted follows it when that update ended a launched flow.
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseCompleted();
    }
}
