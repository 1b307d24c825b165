package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;

/**
 * A text widget styled as a key: centred dark text on a light rounded gradient that brightens
 * while pressed. Its style list comes with the pressed style set, for callers to adjust.
 */
public class ButtonWidget extends TextWidget {
    private static final int TOP_COLOR = 0xcfd8dc;
    private static final int BOTTOM_COLOR = 0xb0bec5;

    public ButtonWidget(Context context, String width, String height) {
        super(context, width, height);
        setJustifyContent(Alignment.CENTER);
        setAlignContent(Alignment.CENTER);
        style.setBackgroundLinearGradient(90, TOP_COLOR, BOTTOM_COLOR).setBorderRadius(6).setColor(0x263238);
        WidgetStyle pressedStyle = style.clone();
        pressedStyle.setBackgroundLinearGradient(90, ColorUtils.setBrightness(TOP_COLOR, 0.1f),
                ColorUtils.setBrightness(BOTTOM_COLOR, 0.1f));
        getStyleList().pressedStyle = pressedStyle;
    }
}
