/*
 * Horizontally scrolling strip of image thumbnails that follows a ViewPager and draws a colored
 * indicator bar under the page being shown. Images are first collected with addImage;
 * setViewPager, or a later notifyDataSetChanged, then rebuilds the visible row, wires each
 * thumbnail to select its page, and scrolls to the pager's current item once layout has given the
 * children widths. While the pager moves, its callbacks update currentPosition and
 * currentPositionOffset, which the scroll calculation and onDraw both read to slide the strip and
 * the bar between thumbnails.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelmerio.drawbricks.myg.R;

import java.util.ArrayList;

public class ImageGalleryLayout extends HorizontalScrollView {
    private final LinearLayout container;
    private final Paint rectPaint;
    /**
     * Thumbnail wrappers in page order; they reach the visible container only when
     * notifyDataSetChanged runs.
     */
    private final ArrayList<ViewGroup> viewGroups = new ArrayList<>();
    private ViewPager viewPager;
    private int currentPosition = 0;

    private int indicatorHeight = 6;
    private int imageMargin = 4;
    private int indicatorColor = 0xFF666666;
    /**
     * Fraction from 0 to 1 of the way from currentPosition to the next page, as reported by the
     * pager.
     */
    private float currentPositionOffset = 0f;

    public ImageGalleryLayout(Context context) {
        this(context, null);
    }

    public ImageGalleryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageGalleryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; this flag is needed for the indicator bar to be
        // painted.
        setWillNotDraw(false);

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, com.pelmerio.drawbricks.R.styleable.ImageGalleryLayout);
            indicatorColor = a.getColor(1, indicatorColor);
            indicatorHeight = a.getDimensionPixelSize(2, indicatorHeight);
            imageMargin = a.getDimensionPixelSize(0, imageMargin);
            a.recycle();
        }

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The bottom padding reserves a strip as tall as the indicator, so the bar is drawn below
        // the thumbnails rather than over them.
        container.setPadding(0, 0, 0, indicatorHeight);
        addView(container);
    }

    /**
     * Centers the view on a point moving from the selected child's center toward the next child's.
     * Example: left 300, widths 100 and 120, offset 0.5, strip width 400 gives 300 + 55 + 50 - 200
     * = 205.
     */
    private int calculateScrollXForTab(int position, float positionOffset) {
        View selectedChild = container.getChildAt(position);
        View nextChild = position + 1 < container.getChildCount() ? container.getChildAt(position + 1) : null;
        int selectedWidth = selectedChild != null ? selectedChild.getWidth() : 0;
        int nextWidth = nextChild != null ? nextChild.getWidth() : 0;

        // Apply the offset to the width of the selected
        // and the next child to calculate the offset
        return (int) (selectedChild.getLeft() + (selectedWidth + nextWidth) * positionOffset * 0.5f +
                selectedChild.getWidth() * 0.5f - getWidth() * 0.5f);
    }

    private void setScrollPosition(int position, float positionOffset) {
        // Does nothing before any image exists or for a negative position; scrollTo is skipped
        // when the strip is already there.
        if (position >= 0 && !viewGroups.isEmpty()) {
            int x = calculateScrollXForTab(position, positionOffset);
            if (x != getScrollX()) {
                scrollTo(x, 0);
            }
        }
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        if (viewPager != null) {
            // Moves the pager without animation; invalidate then redraws the indicator at the new
            // position.
            viewPager.setCurrentItem(position, false);
        }
        invalidate();
    }

    public void addImage(Bitmap image) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        relativeLayout.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
        relativeLayout.setClickable(true);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(image);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        relativeLayout.addView(imageView);

        // The wrapper is only stored; it appears once notifyDataSetChanged rebuilds the container.
        viewGroups.add(relativeLayout);
    }

    public void setViewPager(ViewPager viewPager) {
        if (viewPager == null) {
            return;
        }
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentPositionOffset = positionOffset;

                setScrollPosition(position, positionOffset);
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // When scrolling settles, snaps the strip to the pager's final item with no
                    // offset.
                    setScrollPosition(viewPager.getCurrentItem(), 0f);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Clears and re-adds every stored wrapper, so repeated calls do not duplicate thumbnails.
        container.removeAllViews();
        for (int i = 0; i < viewGroups.size(); i++) {
            ViewGroup viewGroup = viewGroups.get(i);
            viewGroup.setBackgroundResource(R.drawable.image_gallery_layout);
            // Notes: On setOnClickListener don't use "i" to set
            // the position, because the variable is not final.
            final int position = i;
            // A tap moves the pager to that page, so this listener relies on setViewPager having
            // been called.
            viewGroup.setOnClickListener(view -> viewPager.setCurrentItem(position));
            container.addView(viewGroup, i);
        }
        // Child widths are only known after layout, so the initial scroll waits for one layout
        // pass and then removes its own listener so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                currentPosition = viewPager.getCurrentItem();
                setScrollPosition(currentPosition, 0);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode() || container.getChildCount() == 0) {
            return;
        }

        int height = getHeight();

        View currentTab = container.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // if there is an offset, start interpolating left and right coordinates between current and next tab
        if (currentPositionOffset > 0f && currentPosition < container.getChildCount() - 1) {
            View nextTab = container.getChildAt(currentPosition + 1);
            final float nextTabLeft = nextTab.getLeft();
            final float nextTabRight = nextTab.getRight();

            // Linear blend by the offset: with offset 0.25, a current left of 0 and a next left of
            // 100, the bar starts at 25.
            lineLeft = (currentPositionOffset * nextTabLeft +
                    (1.0f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTabRight +
                    (1.0f - currentPositionOffset) * lineRight);
        }

        rectPaint.setColor(indicatorColor);
        // The bar spans the interpolated thumbnail edges across the bottom indicatorHeight pixels
        // of the view.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
    }
}
