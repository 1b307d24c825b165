package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Rows of a popup menu: a text with an optional icon before it, which a tint can recolour.
 */
public class MenuAdapter extends BaseAdapter {
    public static class MenuItem {
        public final String text;
        private final int icon;
        private final Drawable drawable;
        private final boolean tinted;
        /**
         * The icon's colour, used only when the item was made with one. Changing it recolours the
         * icon on the next notifyDataSetChanged.
         */
        public int tint;

        public MenuItem(String text) {
            this(text, 0);
        }

        public MenuItem(String text, int icon) {
            this.text = text;
            this.icon = icon;
            this.drawable = null;
            this.tinted = false;
        }

        /**
         * @param drawable Shown instead of the icon resource when not null.
         */
        public MenuItem(String text, int icon, Drawable drawable, int tint) {
            this.text = text;
            this.icon = icon;
            this.drawable = drawable;
            this.tint = tint;
            this.tinted = true;
        }
    }

    private final Context context;
    private final MenuItem[] items;

    public MenuAdapter(Context context, MenuItem[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public MenuItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int padding = Math.round(12 * density);
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMinHeight(Math.round(44 * density));
            textView.setPadding(padding, 0, padding, 0);
            textView.setCompoundDrawablePadding(padding);
        }
        MenuItem item = items[position];
        textView.setText(item.text);
        Drawable icon = item.drawable != null ? item.drawable :
                item.icon != 0 ? ContextCompat.getDrawable(context, item.icon) : null;
        if (icon != null && item.tinted) {
            // Engine colours are often plain RGB, so the tint is made opaque.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, 0xff000000 | item.tint);
        }
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        return textView;
    }
}
