package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * A row or column of buttons of which at most one is selected. Tapping a button selects it; each
 * selection, by tap or by code, is reported to the listener, and clearing it as nothing selected.
 */
public class SelectableButtonGroup extends LinearLayout {
    private int selectedPosition = -1;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SelectableButtonGroup(Context context) {
        super(context);
    }

    public SelectableButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every way of adding a child, inflation included, passes through here.
        super.addView(child, index, params);
        child.setOnClickListener(v -> setSelectedPosition(indexOfChild(v)));
    }

    /**
     * Selects the child at position, or none for -1, and notifies the listener.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        if (onItemSelectedListener == null) return;
        if (position >= 0) {
            onItemSelectedListener.onItemSelected(null, getChildAt(position), position, getChildAt(position).getId());
        } else {
            onItemSelectedListener.onNothingSelected(null);
        }
    }

    /**
     * Selects the first child whose tag equals tag; an unknown tag changes nothing.
     */
    public void selectViewWithTag(String tag) {
        for (int i = 0; i < getChildCount(); i++) {
            if (tag.equals(getChildAt(i).getTag())) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * @return The selected child's tag, or null when none is selected.
     */
    public String getSelectedTag() {
        View view = selectedPosition >= 0 ? getChildAt(selectedPosition) : null;
        return view != null && view.getTag() != null ? view.getTag().toString() : null;
    }

    public void deselectAll() {
        setSelectedPosition(-1);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
