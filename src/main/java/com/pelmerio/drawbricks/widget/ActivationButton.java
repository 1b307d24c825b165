/*
 * Compound view combining a d-pad with an optional row of numbered group buttons. Callers fill the
 * public groupSet and then call init, which makes the lowest group active and builds one
 * selectable button per group when there are at least two. Direction, press state and hold time
 * are read straight from the d-pad. The active group changes only by tapping a group button, which
 * also shows a toast naming the group.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.myg.R;

public class ActivationButton extends LinearLayout {
    private final ViewGroup groupButtons;
    private final DPadControls dPadControls;

    /**
     * Must be filled before init; later changes reach the buttons only when init runs again.
     */
    public final ArrayIntSet groupSet = new ArrayIntSet();
    /**
     * Stays -1 until init runs.
     */
    private int activeGroup = -1;
    private int firstGroup = -1;

    private Toast toast;

    public ActivationButton(Context context) {
        this(context, null);
    }

    public ActivationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View v = inflater.inflate(R.layout.activation_button, this, true);
        dPadControls = v.findViewById(R.id.dpad);
        dPadControls.setDeltaOffset(0.00001f);
        groupButtons = v.findViewById(R.id.layout);
    }

    public void init() {
        // Integer.MAX_VALUE is a sentinel for the minimum scan. An empty set leaves it in place,
        // so group 1 is used; for {3, 1, 2} the result is 1.
        activeGroup = Integer.MAX_VALUE;
        for (int group : groupSet) {
            if (group < activeGroup) {
                activeGroup = group;
            }
        }
        if (activeGroup == Integer.MAX_VALUE) {
            activeGroup = 1;
        }
        // Remembers the initial choice so createGroupButtons can mark that button as selected.
        firstGroup = activeGroup;
        createGroupButtons();
    }

    public int getActiveGroup() {
        return activeGroup;
    }

    public byte getDirection() {
        // Only the sign of the d-pad's vertical delta is reported, narrowed to a byte.
        return (byte) Mathf.sign(dPadControls.getDeltaY());
    }

    public boolean isActive() {
        return dPadControls.isActionDown() || dPadControls.isActionUp();
    }

    public long getTotalTime() {
        return dPadControls.getTotalTime();
    }

    private void createGroupButtons() {
        // Clearing first stops repeated init calls from duplicating buttons. With zero or one
        // group the row stays empty, since there is nothing to switch between.
        groupButtons.removeAllViews();
        if (groupSet.size() <= 1) {
            return;
        }

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final int group : groupSet) {
            TextView button = (TextView) inflater.inflate(R.layout.activation_group_button, groupButtons, false);

            if (group == firstGroup) {
                button.setSelected(true);
            }

            button.setOnClickListener(view -> {
                // Tapping the already active group does nothing and shows no toast.
                if (activeGroup == group) {
                    return;
                }
                // Every button is deselected before the tapped one is selected, so exactly one
                // appears selected.
                for (int i = 0; i < groupButtons.getChildCount(); i++) {
                    groupButtons.getChildAt(i).setSelected(false);
                }
                view.setSelected(true);
                activeGroup = group;
                // The previous toast is cancelled so rapid taps don't queue a line of messages.
                if (toast != null) {
                    toast.cancel();
                }
                toast = AppUtils.showToast(context, context.getString(R.string.group_activated, activeGroup));
            });

            button.setText(String.valueOf(group));

            groupButtons.addView(button);
        }
    }
}
