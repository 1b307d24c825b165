/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves. No ad
 * network is reached and no ad is ever available: initialisation reports done, loads fail through the
 * callbacks. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(null);
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object initializationStatus);
    }
}
