package com.pelmerio.bricks3dengine.widget;

/**
 * The styles of a widget's states. A widget draws with pressedStyle while pressed and with
 * selectedStyle while selected, when those are set, and with defaultStyle otherwise.
 */
public class WidgetStyleList {
    public WidgetStyle defaultStyle = new WidgetStyle();
    public WidgetStyle selectedStyle;
    public WidgetStyle pressedStyle;
}
