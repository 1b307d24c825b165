/*
 * Base dialog that adds an ad loader and a helper for wiring one click listener to the buttons
 * inside a container.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.anythink.sdk.core.R;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Custom content dialog.
 */
public class CustomContentDialog extends ContentDialog {
    public CustomContentDialog(AppCompatActivity activity, int layoutId) {
        super(activity, layoutId);
    }

    public CustomContentDialog(AppCompatActivity activity, int layoutId, boolean use_ads) {
        super(activity, layoutId, use_ads);
    }

    /**
     * The ad request is built on a background thread, then loaded on the UI thread because views
     * may only be touched there.
     */
    protected void loadAdView() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            final AdRequest adRequest = new AdRequest.Builder().build();
            activity.runOnUiThread(() -> {
                AdView adContainerView = findViewById(R.drawable.anythink_browser_close_icon);
                adContainerView.loadAd(adRequest);
            });
        });
        // shutdown lets the queued task finish and then ends the thread.
        executor.shutdown();
    }

    /**
     * Only direct children that are CustomTextView or ImageButton get the listener; nested views
     * are not reached, and a container that is not a ViewGroup is ignored.
     */
    public static void setViewsOnClickListener(View container, View.OnClickListener listener) {
        if (!(container instanceof ViewGroup)) return;
        ViewGroup viewContainer = (ViewGroup) container;
        for (int i = 0; i < viewContainer.getChildCount(); i++) {
            View view = viewContainer.getChildAt(i);
            if (view instanceof CustomTextView || view instanceof ImageButton)
                view.setOnClickListener(listener);
        }
    }
}
