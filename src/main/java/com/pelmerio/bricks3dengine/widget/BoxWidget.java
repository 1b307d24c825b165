package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;

/**
 * A FlexLayout drawn on a GLCanvas with a WidgetStyle: box shadow, background, border image and
 * border, then its children, clipped unless the overflow is VISIBLE. Scrolling layouts follow the
 * finger and show a scroll thumb. Drawing is on request: any change in a tree asks its root for a
 * redraw, and draw() on the root does nothing until then.
 */
public class BoxWidget extends FlexLayout {
    protected final Context context;
    /**
     * The style of the default state; it is the style list's defaultStyle.
     */
    public WidgetStyle style;
    private WidgetStyleList styleList = new WidgetStyleList();
    private boolean visible = true;
    private boolean selected = false;
    private boolean pressed = false;
    private boolean selectableGroup = false;
    private boolean requestDraw = true;
    private float lastTouchX, lastTouchY;

    public BoxWidget(Context context) {
        super();
        this.context = context;
        style = styleList.defaultStyle;
    }

    public BoxWidget(Context context, float width, float height) {
        super(width, height);
        this.context = context;
        style = styleList.defaultStyle;
    }

    public BoxWidget(Context context, String width, float height) {
        super(width, height);
        this.context = context;
        style = styleList.defaultStyle;
    }

    public BoxWidget(Context context, float width, String height) {
        super(width, height);
        this.context = context;
        style = styleList.defaultStyle;
    }

    public BoxWidget(Context context, String width, String height) {
        super(width, height);
        this.context = context;
        style = styleList.defaultStyle;
    }

    public WidgetStyleList getStyleList() {
        return styleList;
    }

    /**
     * The list may be shared by several widgets; its defaultStyle becomes this widget's style.
     */
    public void setStyleList(WidgetStyleList styleList) {
        this.styleList = styleList;
        style = styleList.defaultStyle;
        requestDraw();
    }

    /**
     * Hidden widgets are neither drawn nor touched, but keep their place in the layout.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        requestDraw();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        requestDraw();
    }

    /**
     * In a selectable group, clicking a child widget selects it and deselects its siblings.
     */
    public void setSelectableGroup(boolean selectableGroup) {
        this.selectableGroup = selectableGroup;
    }

    /**
     * Asks for a redraw of the tree this widget is in.
     */
    public void requestDraw() {
        requestDraw = true;
        for (FlexLayout layout = parent; layout != null; layout = layout.parent) {
            if (layout instanceof BoxWidget) ((BoxWidget) layout).requestDraw = true;
        }
    }

    /**
     * @return True when this widget or one below it has something new to draw.
     */
    public boolean isCanDraw() {
        return requestDraw || isCanDrawChildren(this);
    }

    private static boolean isCanDrawChildren(FlexLayout layout) {
        for (FlexLayout child : layout.children) {
            if (child instanceof BoxWidget ? ((BoxWidget) child).isCanDraw() : isCanDrawChildren(child)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestLayoutUpdate() {
        // What changes the layout changes the picture, so callers such as ComputerMinigame learn
        // from isCanDraw() before the layout pass that the canvas needs clearing.
        super.requestLayoutUpdate();
        requestDraw();
    }

    @Override
    public boolean dispatchTouchEvent(TouchEvent<FlexLayout> event) {
        return visible && super.dispatchTouchEvent(event);
    }

    @Override
    public void onTouch(TouchEvent event) {
        switch (event.type) {
            case TOUCH_DOWN:
                pressed = true;
                requestDraw();
                break;
            case TOUCH_MOVE:
                // The content moves with the finger, so the scroll offset moves against it.
                if (overflow == Overflow.SCROLL_X) {
                    setScrollLeft(getScrollLeft() - (event.x - lastTouchX));
                    requestDraw();
                } else if (overflow == Overflow.SCROLL_Y) {
                    setScrollTop(getScrollTop() - (event.y - lastTouchY));
                    requestDraw();
                }
                if (pressed && !event.isTap()) {
                    pressed = false;
                    requestDraw();
                }
                break;
            case TOUCH_UP:
                pressed = false;
                requestDraw();
                break;
        }
        lastTouchX = event.x;
        lastTouchY = event.y;
        super.onTouch(event);
    }

    @Override
    public void onClick() {
        if (parent instanceof BoxWidget && ((BoxWidget) parent).selectableGroup) {
            for (FlexLayout sibling : parent.children) {
                if (sibling instanceof BoxWidget) ((BoxWidget) sibling).setSelected(sibling == this);
            }
        }
        super.onClick();
    }

    /**
     * @return The style of the current state.
     */
    protected WidgetStyle getCurrentStyle() {
        if (pressed && styleList.pressedStyle != null) return styleList.pressedStyle;
        if (selected && styleList.selectedStyle != null) return styleList.selectedStyle;
        return style;
    }

    /**
     * Draws this widget and its children. On the root of a tree it draws only when a redraw was
     * requested (see isCanDraw); below the root it always draws, as its root does.
     */
    public synchronized void draw(float deltaTime, GLCanvas canvas) {
        if (parent == null && !isCanDraw()) return;
        requestDraw = false;
        if (!visible) return;
        WidgetStyle style = getCurrentStyle();
        float x = getX(), y = getY(), width = getWidth(), height = getHeight();
        WidgetStyle.Transform transform = style.getTransform();
        transform.onBeginDraw(canvas, x, y, width, height);
        float opacity = style.getOpacity();
        if (opacity < 1) canvas.saveLayerAlpha(opacity);
        onDraw(canvas, style, x, y, width, height);
        if (overflow != Overflow.VISIBLE) {
            canvas.save();
            canvas.scissor(x, y, width, height);
        }
        drawChildren(this, deltaTime, canvas);
        if (overflow == Overflow.SCROLL_X || overflow == Overflow.SCROLL_Y) {
            drawScrollThumb(canvas, x, y, width, height);
        }
        if (overflow != Overflow.VISIBLE) canvas.restore();
        if (opacity < 1) canvas.restore();
        transform.onEndDraw(canvas);
    }

    /**
     * Draws the box itself, under the children: shadow, background, border image and border.
     */
    protected void onDraw(GLCanvas canvas, WidgetStyle style, float x, float y, float width, float height) {
        float radius = style.getBorderRadius();
        WidgetStyle.BoxShadow boxShadow = style.getBoxShadow();
        if (boxShadow != null) boxShadow.onDraw(canvas, x, y, width, height, radius);
        WidgetStyle.Background background = style.getBackground();
        if (background != null) {
            // The background only sets the paint; the box is filled here.
            background.onDraw(canvas, x, y, width, height);
            canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
            drawBox(canvas, x, y, width, height, radius);
        }
        WidgetStyle.BorderImage borderImage = style.getBorderImage();
        if (borderImage != null) borderImage.onDraw(canvas, x, y, width, height);
        float borderWidth = getBorderWidth();
        int borderColor = style.getBorderColor();
        if (borderWidth > 0 && Color.alpha(borderColor) > 0) {
            // The stroke is centred on its path, so the path is inset by half the border to keep
            // the border inside the box.
            float half = borderWidth * 0.5f;
            canvas.setColor(borderColor, Color.alpha(borderColor) / 255f);
            canvas.setPaintStyle(GLCanvas.PaintStyle.STROKE);
            canvas.setStrokeWidth(borderWidth);
            drawBox(canvas, x + half, y + half, width - borderWidth, height - borderWidth, Math.max(0, radius - half));
        }
    }

    private static void drawBox(GLCanvas canvas, float x, float y, float width, float height, float radius) {
        if (radius > 0) canvas.drawRoundRect(x, y, width, height, radius);
        else canvas.drawRect(x, y, width, height);
    }

    private void drawScrollThumb(GLCanvas canvas, float x, float y, float width, float height) {
        float thickness = 4;
        canvas.setColor(0, 0.3f);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
        if (getScrollThumbHeight() > 0) {
            canvas.drawRect(x + width - thickness, getScrollThumbY(), thickness, getScrollThumbHeight());
        }
        if (getScrollThumbWidth() > 0) {
            canvas.drawRect(getScrollThumbX(), y + height - thickness, getScrollThumbWidth(), thickness);
        }
    }

    /**
     * Draws the widgets among the layout's children, looking through plain FlexLayouts, which
     * only place their children.
     */
    private static void drawChildren(FlexLayout layout, float deltaTime, GLCanvas canvas) {
        for (FlexLayout child : layout.children) {
            if (child instanceof BoxWidget) ((BoxWidget) child).draw(deltaTime, canvas);
            else drawChildren(child, deltaTime, canvas);
        }
    }
}
