/*
 * Holds a texture that setTexture swaps in, requesting a new layout so an "auto" width is computed
 * again from the new aspect ratio. onDraw then stretches the texture over the box inside border
 * and padding.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A widget drawing a texture over its content box. With an "auto" width the box takes the
 * texture's aspect ratio at its height.
 */
public class ImageWidget extends BoxWidget {
    private Texture texture;

    public ImageWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public ImageWidget(Context context, String width, String height) {
        super(context, width, height);
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
        requestLayoutUpdate();
    }

    @Override
    protected void computeChildDimension(float availableWidth, float innerWidth, float availableHeight,
                                         float innerHeight, ContentDirection contentDirection,
                                         AtomicReference<Float> widthReference,
                                         AtomicReference<Float> heightReference) {
        super.computeChildDimension(availableWidth, innerWidth, availableHeight, innerHeight,
                contentDirection, widthReference, heightReference);
        // The scaled width fits the texture's aspect ratio into the inner height. For example:
        // height 100, top and bottom padding 10, border 2 gives imageHeight 100 - 20 - 4 = 76. A
        // 200x100 texture then gives 76 * 2 = 152, plus left and right padding 20 and border 4, so
        // 176.
        if (isAutoWidth() && texture != null && texture.getHeight() > 0) {
            float inset = getBorderWidth() * 2;
            // The height for this pass may still be 0, so the widget's stored height is used
            // instead.
            float height = heightReference.get() > 0 ? heightReference.get() : getHeight();
            float imageHeight = height - getPaddingTop() - getPaddingBottom() - inset;
            widthReference.set(imageHeight * texture.getWidth() / texture.getHeight()
                    + getPaddingLeft() + getPaddingRight() + inset);
        }
    }

    @Override
    protected void onDraw(GLCanvas canvas, WidgetStyle style, float x, float y, float width, float height) {
        super.onDraw(canvas, style, x, y, width, height);
        // Without a texture only the box from the base class is drawn.
        if (texture == null) return;
        float inset = getBorderWidth();
        canvas.drawImage(texture, x + inset + getPaddingLeft(), y + inset + getPaddingTop(),
                width - inset * 2 - getPaddingLeft() - getPaddingRight(),
                height - inset * 2 - getPaddingTop() - getPaddingBottom());
    }
}
