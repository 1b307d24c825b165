/*
 * Draws a vertical throttle slider over a background image and turns drags of its indicator into a
 * value. The constructor reads layout positions given in background-image pixels, and onDraw
 * scales them by view height over image height, builds the scaled indicator bitmap on the first
 * draw, and places the indicator and label from currentValue. onTouch starts a drag only on the
 * indicator, and each move passes the indicator's new top to setValueFromTouchPositionY, which
 * stores the value, redraws and notifies the listener. In normal mode the value runs 0 to 1, with
 * -1 meaning reverse; in D-pad mode it runs -1 to 1 and returns to 0 on release.
 */
package com.pelmerio.bricks3dengine.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.math.Mathf;

public class ThrottleControls extends ImageView implements View.OnTouchListener {
    /**
     * The label is drawn centred on the view width in light grey; its size is set later from the
     * textSize attribute.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setTextAlign(Paint.Align.CENTER);
            setColor(0xffe0e0e0);
        }
    };

    private final String reverseChar = "R";
    private Bitmap indicatorBitmap;
    private Drawable indicatorDrawable;
    /**
     * Height of the background image in its own pixels; every Y attribute is in this space and is
     * mapped to the view through scale.
     */
    private int imageOutHeight;
    /**
     * The indicator's top sits here at value 0 and at 0 at full value, so this distance spans the
     * whole value range.
     */
    private float indicatorRegionStartY;
    /**
     * Touches below this line mean reverse in normal mode, and the indicator parks here while
     * reversed.
     */
    private float indicatorRegionEndY;
    private float textPositionY;
    private float currentValue = 0;
    /**
     * Top of the indicator in view pixels, recomputed on every draw and used by onTouch to decide
     * whether a touch grabs it.
     */
    private float indicatorCurrentY;
    private boolean isActionDown = false;
    private float scale = 1;
    private float touchStartY;
    private float indicatorStartY;
    private OnValueChangeListener onValueChangeListener;
    private boolean dPadMode = false;
    /**
     * Snap increment in percent for normal mode; 10 gives values in tenths.
     */
    private int step = 10;

    public ThrottleControls(Context context) {
        this(context, null);
    }

    public ThrottleControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThrottleControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        setOnTouchListener(this);
        if (attrs != null) {
            // Only the src resource id is read, and decoding with inJustDecodeBounds gets the
            // image height without allocating its pixels.
            final TypedArray imageTypedArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src});
            final int imageResId = imageTypedArray.getResourceId(0, -1);
            if (imageResId != -1) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), imageResId, options);
                imageOutHeight = options.outHeight;
            } else if (getDrawable() != null) {
                imageOutHeight = getDrawable().getIntrinsicHeight();
            }
            imageTypedArray.recycle();

            final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThrottleControls);
            // The defaults apply when the layout leaves these attributes out.
            indicatorRegionStartY = typedArray.getFloat(R.styleable.ThrottleControls_indicatorRegionStartY, 136);
            indicatorRegionEndY = typedArray.getFloat(R.styleable.ThrottleControls_indicatorRegionEndY, 174);
            textPositionY = typedArray.getFloat(R.styleable.ThrottleControls_textPositionY, 218);
            paint.setTextSize(typedArray.getDimension(R.styleable.ThrottleControls_textSize, 12));
            indicatorDrawable = typedArray.getDrawable(R.styleable.ThrottleControls_indicatorSrc);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (width == 0 || height == 0) return;

        // The indicator can only be scaled once the view width is known, so it is built on the
        // first draw. A private copy of the source bitmap is recycled here, and the drawable is
        // dropped and not reused.
        if (indicatorBitmap == null && indicatorDrawable != null) {
            final Bitmap bitmap = ((BitmapDrawable) indicatorDrawable).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            indicatorBitmap = ImageUtils.createScaledBitmap(bitmap, width, 0);
            if (indicatorBitmap != bitmap) bitmap.recycle();
            indicatorDrawable = null;
        }

        // A 400 px tall view over a 200 px image gives scale 2, so a region start of 136 lands at
        // 272 px.
        this.scale = (float) height / this.imageOutHeight;

        final String percentageStr;
        if (currentValue < 0 && !dPadMode) {
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            this.indicatorCurrentY = this.indicatorRegionEndY * this.scale;
            percentageStr = reverseChar;
        } else {
            this.paint.setTypeface(Typeface.DEFAULT);
            if (!dPadMode) {
                percentageStr = Math.round(this.currentValue * 100) + "%";
                // Value 1 puts the indicator top at 0 and value 0 at the region start; 0.5 with
                // start 136 and scale 1 gives 68.
                this.indicatorCurrentY = (1f - this.currentValue) * this.indicatorRegionStartY * this.scale;
            } else {
                // Shows tenths with an explicit sign: 0.3 reads +3 and -0.3 reads -3.
                percentageStr = (this.currentValue > 0 ? "+" : "") + Math.round(this.currentValue * 10);
                // Maps -1..1 onto the region start..0, so value 0 rests halfway.
                this.indicatorCurrentY = (0.5f - this.currentValue * 0.5f) * this.indicatorRegionStartY * this.scale;
            }
        }

        if (this.indicatorBitmap != null) {
            canvas.drawBitmap(this.indicatorBitmap, 0, this.indicatorCurrentY, null);
        }

        // Ascent is negative, so this is minus half the glyph height, and subtracting it centres
        // the text vertically on textPositionY.
        final float fontTopMargin = (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(percentageStr, (float) width / 2, textPositionY * this.scale - fontTopMargin, this.paint);
    }

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    /**
     * y is the indicator's intended top in view pixels, not the finger position.
     */
    private void setValueFromTouchPositionY(float y) {
        if (y > this.indicatorRegionEndY * this.scale && !dPadMode) {
            this.currentValue = -1;
        } else {
            //Value
            float value = 100 - (y / (this.indicatorRegionStartY * this.scale)) * 100;

            if (!dPadMode) {
                //Step
                value = value - (value % step);
                value = value / 100;
                value = Mathf.clamp01(value);
            } else {
                // Rescales 0..100 to -1..1, so 50 becomes 0.
                value = (value / 100) * 2 + (-1);
                value = Mathf.clamp(value, -1, 1);
            }

            this.currentValue = value;
        }
        this.postInvalidate();

        if (this.onValueChangeListener != null) {
            this.onValueChangeListener.onValueChange(this.getValue());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The indicator bitmap only exists after the first onDraw, so earlier touches are consumed
        // and ignored.
        if (this.indicatorBitmap == null)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (this.isActionDown) {
                    // Moves the indicator by the finger's travel since the down event, so the grab
                    // point inside the indicator stays fixed.
                    final float indicatorNewY = indicatorStartY + (event.getY() - this.touchStartY);
                    this.setValueFromTouchPositionY(indicatorNewY);
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // A drag starts only when the touch lands within the indicator's vertical span.
                if (event.getY() > this.indicatorCurrentY && event.getY() < this.indicatorCurrentY + this.indicatorBitmap.getHeight()) {
                    isActionDown = true;
                    this.touchStartY = event.getY();
                    this.indicatorStartY = indicatorCurrentY;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                isActionDown = false;

                // D-pad mode springs back to centre on release and reports that to the listener.
                if (dPadMode) {
                    setValue(0);
                    if (this.onValueChangeListener != null) {
                        this.onValueChangeListener.onValueChange(this.getValue());
                    }
                }
                break;
            }
        }
        return true;
    }

    public boolean isDPadMode() {
        return dPadMode;
    }

    public void setDPadMode(boolean dPadMode) {
        this.dPadMode = dPadMode;
        this.postInvalidate();
    }

    public int getStep() {
        return this.step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return onValueChangeListener;
    }

    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }

    public float getValue() {
        return this.currentValue;
    }

    public void setValue(float value) {
        // Clamped to -1..1 with no step snapping and no listener call; in normal mode any negative
        // value draws as reverse.
        this.currentValue = Mathf.clamp(value, -1, 1);
        this.postInvalidate();
    }
}
