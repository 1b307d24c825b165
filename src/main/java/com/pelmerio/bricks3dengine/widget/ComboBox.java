package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelmerio.bricks3dengine.R;

/**
 * Shows the selected item and, on click, a drop-down list of all items. Items carry an int id or
 * a String value, which setSelectedItem looks them up by.
 */
public class ComboBox extends AppCompatTextView {
    public static class DropdownItem {
        public final String text;
        public final int id;
        public final String value;
        /**
         * Shown in the box instead of text while this item is selected, e.g. a heading for "all".
         */
        private final String selectedText;

        public DropdownItem(String text, int id) {
            this.text = text;
            this.id = id;
            this.value = String.valueOf(id);
            this.selectedText = text;
        }

        public DropdownItem(String text, String value) {
            this(text, value, text);
        }

        public DropdownItem(String text, String value, String selectedText) {
            this.text = text;
            this.id = 0;
            this.value = value;
            this.selectedText = selectedText;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(DropdownItem item);
    }

    private DropdownItem[] items = new DropdownItem[0];
    private int selectedIndex = -1;
    private int dropdownHeight = ListPopupWindow.WRAP_CONTENT;
    private OnItemSelectedListener onItemSelectedListener;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            setBackgroundResource(R.drawable.combo_box_normal);
            setPadding(padding, padding / 2, padding, padding / 2);
        }
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(v -> showDropdown());
    }

    private void showDropdown() {
        ListPopupWindow popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAnchorView(this);
        popupWindow.setModal(true);
        popupWindow.setHeight(dropdownHeight);
        popupWindow.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            select(position);
        });
        popupWindow.show();
    }

    /**
     * Replaces the items and selects the first one without notifying the listener.
     */
    public void setItems(DropdownItem[] items) {
        this.items = items;
        selectedIndex = items.length > 0 ? 0 : -1;
        setText(selectedIndex >= 0 ? items[0].selectedText : "");
    }

    public DropdownItem getSelectedItem() {
        return selectedIndex >= 0 ? items[selectedIndex] : null;
    }

    /**
     * Selects the item with this id and notifies the listener; an unknown id changes nothing.
     */
    public void setSelectedItem(int id) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                select(i);
                return;
            }
        }
    }

    /**
     * Selects the item with this value and notifies the listener; an unknown value changes nothing.
     */
    public void setSelectedItem(String value) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].value.equals(value)) {
                select(i);
                return;
            }
        }
    }

    private void select(int index) {
        selectedIndex = index;
        setText(items[index].selectedText);
        if (onItemSelectedListener != null) onItemSelectedListener.onItemSelected(items[index]);
    }

    /**
     * @param height The drop-down list's height in dp.
     */
    public void setDropdownHeight(int height) {
        dropdownHeight = Math.round(height * getResources().getDisplayMetrics().density);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
