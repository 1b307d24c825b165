package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A black cover over the screen that fades in before the app switches between editing and playing
 * and fades out once the new mode is ready. While disabled it never shows: fading in calls back at
 * once. Both calls may come from any thread.
 */
public class CrossfadeView extends View {
    private static final long DURATION = 300;

    public CrossfadeView(Context context) {
        this(context, null);
    }

    public CrossfadeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setVisibility(GONE);
    }

    /**
     * Covers the screen, then runs onCovered on the UI thread.
     */
    public void animateIn(Runnable onCovered) {
        post(() -> {
            if (!isEnabled()) {
                onCovered.run();
                return;
            }
            animate().cancel();
            setAlpha(0);
            setVisibility(VISIBLE);
            animate().alpha(1).setDuration(DURATION).withEndAction(onCovered);
        });
    }

    public void animateOut() {
        post(() -> {
            if (getVisibility() != VISIBLE) return;
            animate().cancel();
            animate().alpha(0).setDuration(DURATION).withEndAction(() -> setVisibility(GONE));
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are swallowed while the screen is covered, so nothing is edited mid-switch.
        return true;
    }
}
