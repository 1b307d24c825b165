/*
 * Shows a full-screen interstitial ad only after an action, named by the caller, has been
 * requested a given number of times, and keeps at most one preloaded ad. load() fetches an ad
 * asynchronously. show() reads a per-name counter from the default SharedPreferences, then either
 * shows the loaded ad or bumps the counter and calls the listener at once. When the ad is
 * dismissed or fails to show, onAdClosed() reloads, resets the latest name's counter and calls the
 * listener.
 */
package com.pelmerio.drawbricks.app;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelmerio.drawbricks.myg.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class InterstitialAdManager {
    private final Activity activity;
    private final SharedPreferences preferences;
    private InterstitialAd interstitialAd;
    private boolean enabled = true;
    private boolean loading = false;
    private String prefKey;
    private OnAdCloseListener onAdCloseListener;

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // Deletes the counter that show("interstitial", ...) would use, so that name starts from
        // zero each time a manager is constructed.
        if (preferences.contains("interstitial_ad_show_count")) {
            preferences.edit().remove("interstitial_ad_show_count").apply();
        }
    }

    /**
     * prefKey holds the key from the latest show() call, so only that name's counter goes back to
     * zero. The listener is cleared after one call so it fires at most once per show().
     */
    private void onAdClosed() {
        final InterstitialAdManager manager = this;
        manager.load();
        preferences.edit().putInt(prefKey, 0).apply();
        if (onAdCloseListener != null) {
            onAdCloseListener.onAdClose(false);
            onAdCloseListener = null;
        }
    }

    public void load() {
        try {
            // Skipped while a load is in flight or when disabled. Clearing interstitialAd first
            // keeps show() from using an ad while its replacement loads.
            if (enabled && !loading) {
                interstitialAd = null;
                loading = true;
                final InterstitialAdManager manager = this;
                InterstitialAd.load(activity, activity.getString(R.string.admob_unit_id_interstitial), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                onAdClosed();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Dropped as soon as it is on screen, so a second show() cannot
                                // display the same ad again.
                                manager.interstitialAd = null;
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                onAdClosed();
                            }
                        });
                        manager.interstitialAd = ad;
                        loading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        manager.interstitialAd = null;
                        loading = false;
                    }
                });
            }
        } catch (Exception exception) {
            // Reset so that a throw before any callback does not block every later load().
            loading = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Example with count 3 and a loaded ad: the first three calls read 0, 1 and 2 and store 1, 2
     * and 3; the fourth call reads 3 and shows the ad. With no ad loaded, the counter keeps rising
     * and the first call after a load shows it. The method returns before calling the listener
     * only when the ad is shown; otherwise the listener runs at once with false.
     */
    public InterstitialAdManager show(String name, int count, OnAdCloseListener onAdCloseListener) {
        prefKey = name + "_ad_show_count";
        this.onAdCloseListener = onAdCloseListener;

        try {
            if (enabled) {
                int showCount = preferences.getInt(prefKey, 0);
                if (interstitialAd != null && showCount >= count) {
                    interstitialAd.show(activity);
                    return this;
                } else {
                    preferences.edit().putInt(prefKey, showCount + 1).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (onAdCloseListener != null) {
            onAdCloseListener.onAdClose(false);
            this.onAdCloseListener = null;
        }

        return this;
    }

    public interface OnAdCloseListener {
        void onAdClose(boolean error);
    }
}
