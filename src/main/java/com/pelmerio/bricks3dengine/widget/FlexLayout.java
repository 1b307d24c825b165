/*
 * Lays out a tree of rectangular nodes in a flexbox-like way. Each node stacks its relative
 * children along a row or column, sizes percent and auto children from the space left over, and
 * aligns them. It places absolute children against its padding box or against an anchor node.
 * Calling update() on the root runs the layout pass only when some node in the tree has requested
 * one, but it recomputes world positions top-down on every call. Sizes, paddings, margins, scroll
 * values and touch state all live in the properties map, so the measuring methods read values that
 * earlier steps of the pass wrote there. Touch events enter at dispatchTouchEvent and travel from
 * a node to its children, last child first.
 */
package com.pelmerio.bricks3dengine.widget;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for creating UI, which works similar to HTML/CSS flexbox layout system.
 */
public class FlexLayout implements com.pelmerio.bricks3dengine.core.Cloneable<FlexLayout> {
    /**
     * Used by justifyContent, which shifts children along the content direction, and by
     * alignContent, which places each relative child across it.
     */
    public enum Alignment {
        START,
        END,
        CENTER
    }

    /**
     * ABSOLUTE children are skipped when stacking, justifying, aligning and measuring content.
     * They are placed instead by alignSelf, either against the parent's padding box or against
     * their anchor.
     */
    public enum PositionType {
        RELATIVE,
        ABSOLUTE
    }

    /**
     * The main axis along which relative children are stacked; the REVERSE values stack from the
     * right or bottom inner edge inward, in list order.
     */
    public enum ContentDirection {
        ROW,
        ROW_REVERSE,
        COLUMN,
        COLUMN_REVERSE;

        private boolean isRow() {
            return this == ContentDirection.ROW ||
                    this == ContentDirection.ROW_REVERSE;
        }

        private boolean isColumn() {
            return this == ContentDirection.COLUMN ||
                    this == ContentDirection.COLUMN_REVERSE;
        }
    }

    /**
     * Read only for absolute layouts: the first word picks the horizontal placement and the second
     * the vertical one, and a bare CENTER centers on both axes.
     */
    public enum AlignSelf {
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        CENTER,
        CENTER_TOP,
        CENTER_BOTTOM,
        LEFT_CENTER,
        RIGHT_CENTER
    }

    /**
     * Used for handling click events, when a touch up that is a tap happens inside the FlexLayout.
     */
    public interface OnClickListener {
        void onClick(FlexLayout flexLayout);
    }

    /**
     * Used when a touch event hits the FlexLayout. Touch events are dispatched from a layout down to its children.
     */
    public interface OnTouchListener {
        void onTouch(TouchEvent event);
    }

    /**
     * Any value other than VISIBLE keeps touches outside this layout from reaching its children;
     * SCROLL_X and SCROLL_Y also shift the children's world positions by the clamped scroll
     * offset.
     */
    public enum Overflow {
        VISIBLE,
        HIDDEN,
        SCROLL_X,
        SCROLL_Y
    }

    /**
     * Offset from the parent's top-left corner, written by the parent's layout pass; an anchored
     * absolute layout holds world coordinates taken from its anchor here instead.
     */
    private final Vector2 position = new Vector2();
    /**
     * Absolute coordinates recomputed by updateWorldPosition; getX, getY, hit testing and anchor
     * placement all read this, not the local offset.
     */
    private final Vector2 worldPosition = new Vector2();
    private String name = "";
    protected FlexLayout parent;
    protected final ArrayList<FlexLayout> children = new ArrayList<>();
    private ContentDirection contentDirection;
    private Alignment justifyContent = Alignment.START;
    private Alignment alignContent = Alignment.START;
    private PositionType positionType = PositionType.RELATIVE;
    private AlignSelf alignSelf = AlignSelf.LEFT_TOP;
    /**
     * When set, the parent's world position is not added to this layout's position, and an
     * absolute layout is placed beside this node by computeAbsolutePosition.
     */
    private FlexLayout anchor;
    private ArrayAssoc<Object> tags;
    protected OnClickListener onClickListener;
    private OnTouchListener onTouchListener;
    protected Overflow overflow = Overflow.VISIBLE;
    /**
     * Holds width, height, the dimenX/dimenY factors, the padding and margin arrays, border width,
     * scroll values and the isTouchDown flag under string keys.
     */
    protected final ContentValues properties = new ContentValues();

    /**
     * If true, then the layout will be updated, as soon as update() method is called.
     */
    private boolean requestLayoutUpdate = true;

    /**
     * Every constructor starts with ROW; a float size is fixed, while a string size is parsed by
     * parseDimension and resolved later by the parent's layout pass.
     */
    public FlexLayout(float width, float height) {
        contentDirection = ContentDirection.ROW;
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(float width, String height) {
        contentDirection = ContentDirection.ROW;
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(String width, float height) {
        contentDirection = ContentDirection.ROW;
        setWidth(width);
        setHeight(height);
    }

    public FlexLayout(String width, String height) {
        contentDirection = ContentDirection.ROW;
        setWidth(width);
        setHeight(height);
    }

    /**
     * Auto on both axes, so the size is measured from the children.
     */
    public FlexLayout() {
        this("auto", "auto");
    }

    /**
     * Inclusive hit test against the world position and border-box size without margins; for a
     * layout whose stored width is 0, the size is measured from its children.
     */
    public boolean containsPoint(float x, float y) {
        return x >= getX() && x <= getX() + getOuterWidth(false) &&
                y >= getY() && y <= getY() + getOuterHeight(false);
    }

    public void onClick() {
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
    }

    public void onTouch(TouchEvent event) {
        if (onTouchListener != null) {
            onTouchListener.onTouch(event);
        }
    }

    /**
     * Returns whether the point lies inside this layout, which the parent uses to stop offering
     * the event to earlier siblings. A touch up still reaches a layout that received the touch
     * down after the point has moved outside it, so that layout can clear isTouchDown. onClick
     * fires only when the up lands inside and the event counts as a tap.
     */
    public boolean dispatchTouchEvent(TouchEvent<FlexLayout> event) {
        boolean isUnderPoint = containsPoint(event.x, event.y);
        if (isUnderPoint ||
                event.type == TouchEvent.Type.TOUCH_UP && properties.getBoolean("isTouchDown")) {

            // target and the local coordinates are meaningful only during the onTouch call; target
            // is reset to null afterwards, so the shared event does not name this layout while
            // children handle it.
            event.target = this;
            event.localX = event.x - getX();
            event.localY = event.y - getY();

            if (event.type == TouchEvent.Type.TOUCH_DOWN) {
                properties.put("isTouchDown", true);
            } else if (event.type == TouchEvent.Type.TOUCH_UP) {
                properties.remove("isTouchDown");
                if (isUnderPoint && event.isTap()) {
                    onClick();
                }
            }

            onTouch(event);

            event.target = null;
        }

        // Children are visited from last to first, so later children get the event before earlier
        // ones, and a clipping or scrolling layout forwards only points inside itself. The loop
        // stops at the first child whose bounds contain the point.
        if (overflow == Overflow.VISIBLE || isUnderPoint) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                FlexLayout flexLayout = getChildAt(i);
                if (flexLayout.dispatchTouchEvent(event)) {
                    break;
                }
            }
        }

        return isUnderPoint;
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * Recalculates the world position to make it properly dependent on parent's movement.
     * This method is invoked in {@link FlexLayout#update()}
     */
    private void updateWorldPosition() {
        // Starts from the local offset; a parent must have a fresh world position before its
        // children, which the top-down recursion below ensures. Example: parent at world (100, 50)
        // with SCROLL_Y scrolled by 20 and child local (10, 30) gives world (110, 60).
        worldPosition.copy(position);

        if (parent != null) {
            // An anchored layout is not offset by the parent's world position, because
            // computeAbsolutePosition has already put an absolute one in world coordinates; the
            // parent's scroll offset is still subtracted.
            if (anchor == null) {
                worldPosition.add(parent.worldPosition);
            }

            if (parent.overflow == Overflow.SCROLL_X) {
                worldPosition.x -= parent.getScrollLeft();
            }
            if (parent.overflow == Overflow.SCROLL_Y) {
                worldPosition.y -= parent.getScrollTop();
            }
        }

        for (FlexLayout flexLayout : children) {
            flexLayout.updateWorldPosition();
        }
    }

    /**
     * Ignores null and layouts already under this parent. Otherwise it first detaches the layout
     * from its old parent, which marks that parent's chain for layout, and then appends it as the
     * last child.
     */
    public void addChild(FlexLayout flexLayout) {
        if (flexLayout != null && flexLayout.parent != this) {
            flexLayout.remove();
            flexLayout.parent = this;
            children.add(flexLayout);
            requestLayoutUpdate();
        }
    }

    /**
     * Does nothing unless this layout is the child's parent; the back link is cleared as well as
     * the list entry, so the child ends up fully detached.
     */
    public void removeChild(FlexLayout flexLayout) {
        if (flexLayout != null && flexLayout.parent == this) {
            flexLayout.parent = null;
            children.remove(flexLayout);
            requestLayoutUpdate();
        }
    }

    public void remove() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void removeAllChildren() {
        // Walks backwards because each removeChild shrinks the list.
        for (int i = children.size() - 1; i >= 0; i--) {
            removeChild(children.get(i));
        }
    }

    public FlexLayout getChildAt(int index) {
        // Out-of-range indices return null instead of throwing.
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /**
     * Depth-first pre-order search: child 0's name, then its whole subtree, then child 1, so a
     * grandchild under an earlier child is found before a later direct child. This layout's own
     * name is not checked, and null means nothing matched.
     */
    public FlexLayout getChildByName(String name) {
        for (FlexLayout flexLayout : children) {
            if (flexLayout.name.equals(name)) {
                return flexLayout;
            } else {
                FlexLayout layout = flexLayout.getChildByName(name);
                if (layout != null) return layout;
            }
        }
        return null;
    }

    public int getChildCount() {
        return children.size();
    }

    @Override
    public FlexLayout clone() {
        // Builds a default layout and overwrites it with copy, so the clone holds the same child
        // objects as the source.
        return new FlexLayout().copy(this);
    }

    /**
     * Pre-order traversal; when the callback returns false, that layout's subtree is skipped but
     * its later siblings are still visited.
     */
    public void forEach(Callback<FlexLayout> callback) {
        if (callback == null) return;
        if (!callback.call(this)) return;
        for (FlexLayout flexLayout : children) {
            flexLayout.forEach(callback);
        }
    }

    public FlexLayout getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ContentDirection getContentDirection() {
        return contentDirection;
    }

    /**
     * Like the other alignment setters, this does not request a layout update, so the change
     * appears only once something else marks the tree for layout.
     */
    public void setContentDirection(ContentDirection contentDirection) {
        this.contentDirection = contentDirection;
    }

    public Alignment getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(Alignment justifyContent) {
        this.justifyContent = justifyContent;
    }

    public Alignment getAlignContent() {
        return alignContent;
    }

    public void setAlignContent(Alignment alignContent) {
        this.alignContent = alignContent;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
    }

    public AlignSelf getAlignSelf() {
        return alignSelf;
    }

    public void setAlignSelf(AlignSelf alignSelf) {
        this.alignSelf = alignSelf;
    }

    public FlexLayout getAnchor() {
        return anchor;
    }

    public void setAnchor(FlexLayout anchor) {
        this.anchor = anchor;
    }

    public Overflow getOverflow() {
        return overflow;
    }

    public void setOverflow(Overflow overflow) {
        this.overflow = overflow;
    }

    /**
     * Marks this layout and all of its ancestors up to the root for a layout update.
     */
    public void requestLayoutUpdate() {
        requestLayoutUpdate = true;
        // Walks up to the root because update() checks only its own flag before running a layout
        // that recurses through the whole tree.
        FlexLayout parent = this.parent;
        while (parent != null) {
            parent.requestLayoutUpdate = true;
            parent = parent.parent;
        }
    }

    /**
     * Hook run over the whole subtree at the start of a layout pass, before any size is reset or
     * computed; the base version only recurses into the children.
     */
    public void onUpdateLayout() {
        for (FlexLayout flexLayout : children) {
            flexLayout.onUpdateLayout();
        }
    }

    /**
     * This method is called automatically if {@code requestLayoutUpdate} set to true.
     */
    private void updateLayout() {
        // Order matters: percent and auto sizes are zeroed before they are recomputed, positions
        // need the computed sizes, and scroll extents need the final sizes. Each step walks the
        // subtree on its own.
        onUpdateLayout();

        resetChildrenDimension();

        computeChildrenDimension();

        computeChildrenPosition();

        computeScrollSize();
    }

    /**
     * Layout runs only when flagged, but world positions are refreshed on every call, so a new
     * scroll offset takes effect without a layout pass.
     */
    public void update() {
        if (requestLayoutUpdate) {
            updateLayout();
        }

        updateWorldPosition();
    }

    /**
     * Content-box width: the stored width minus horizontal padding and both borders, so width 200,
     * padding 10 per side and border 5 give 170. When that is not positive, as for an auto or
     * unresolved layout, the width is measured from the relative children: summed for rows, the
     * widest otherwise.
     */
    public float getInnerWidth() {
        float innerWidth = properties.getFloat("width") - (getPaddingLeft() + getPaddingRight() + (getBorderWidth() * 2));
        if (!(innerWidth > 0)) {
            if (contentDirection.isRow()) {
                innerWidth = sumChildrenWidth();
            } else {
                innerWidth = getMaxChildrenWidth();
            }
        }
        return innerWidth;
    }

    public float getInnerHeight() {
        float innerHeight = properties.getFloat("height") - (getPaddingTop() + getPaddingBottom() + (getBorderWidth() * 2));
        if (!(innerHeight > 0)) {
            if (contentDirection.isColumn()) {
                innerHeight = sumChildrenHeight();
            } else {
                innerHeight = getMaxChildrenHeight();
            }
        }
        return innerHeight;
    }

    /**
     * Border-box width, plus margins if asked for. A positive stored width is used as it is;
     * otherwise the children are measured and this layout's padding and borders are added.
     * Example: width 0 in ROW, relative children of outer width 40 and 60, padding 5 per side and
     * no border give 110.
     */
    public float getOuterWidth(boolean includeMargins) {
        float width = properties.getFloat("width");
        float margin = includeMargins ? getMarginLeft() + getMarginRight() : 0;
        float padding = !(width > 0) ? getPaddingLeft() + getPaddingRight() + (getBorderWidth() * 2) : 0;

        if (!(width > 0)) {
            if (contentDirection.isRow()) {
                width = sumChildrenWidth() + padding;
            } else {
                width = getMaxChildrenWidth() + padding;
            }
        }

        width += margin;

        return width;
    }

    /**
     * Same rules as getOuterWidth on the vertical axis, with columns summing the child heights.
     */
    public float getOuterHeight(boolean includeMargins) {
        float height = properties.getFloat("height");
        float margin = includeMargins ? getMarginTop() + getMarginBottom() : 0;
        float padding = !(height > 0) ? getPaddingTop() + getPaddingBottom() + (getBorderWidth() * 2) : 0;

        if (!(height > 0)) {
            if (contentDirection.isColumn()) {
                height = sumChildrenHeight() + padding;
            } else {
                height = getMaxChildrenHeight() + padding;
            }
        }

        height += margin;

        return height;
    }

    public float getWidth() {
        return properties.getFloat("width");
    }

    /**
     * Stores the parsed factor in dimenX and zeroes the width, so the real width is written later
     * by the parent's layout pass. A root has no parent to do this, so its width stays 0 and is
     * measured from its children.
     */
    public void setWidth(String dimension) {
        properties.put("dimenX", parseDimension(dimension));
        properties.put("width", 0f);
        requestLayoutUpdate();
    }

    /**
     * Drops dimenX, so the layout keeps this fixed size across passes; negative values become 0,
     * which means the width is measured from the children.
     */
    public void setWidth(float dimension) {
        properties.remove("dimenX");
        properties.put("width", Math.max(0, dimension));
        requestLayoutUpdate();
    }

    public float getHeight() {
        return properties.getFloat("height");
    }

    public void setHeight(String dimension) {
        properties.put("dimenY", parseDimension(dimension));
        properties.put("height", 0f);
        requestLayoutUpdate();
    }

    public void setHeight(float dimension) {
        properties.remove("dimenY");
        properties.put("height", Math.max(0, dimension));
        requestLayoutUpdate();
    }

    /**
     * World coordinate from the last updateWorldPosition, not the local offset.
     */
    public float getX() {
        return worldPosition.x;
    }

    public float getY() {
        return worldPosition.y;
    }

    public float getScrollWidth() {
        return properties.getFloat("scrollWidth");
    }

    public float getScrollHeight() {
        return properties.getFloat("scrollHeight");
    }

    /**
     * Largest allowed scroll offset; 0 when the content fits.
     */
    public float getScrollMaxLeft() {
        return Math.max(0, getScrollWidth() - getWidth());
    }

    public float getScrollMaxTop() {
        return Math.max(0, getScrollHeight() - getHeight());
    }

    /**
     * Thumb start in world coordinates, scaled from the scroll offset by the ratio of viewport to
     * content. With width 100, scroll width 400 and scroll left 300, it starts 75 past getX().
     * When nothing overflows, it returns -Float.MAX_VALUE, far outside any layout.
     */
    public float getScrollThumbX() {
        float scrollWidth = getScrollWidth();
        float width = getWidth();
        return scrollWidth > 0 && scrollWidth > width ? (width / scrollWidth) * getScrollLeft() +
                getX() : -Float.MAX_VALUE;
    }

    public float getScrollThumbY() {
        float scrollHeight = getScrollHeight();
        float height = getHeight();
        return scrollHeight > 0 && scrollHeight > height ? (height / scrollHeight) * getScrollTop() +
                getY() : -Float.MAX_VALUE;
    }

    /**
     * Equals width times width over scroll width, written as the width minus its hidden share.
     * Width 100 and scroll width 400 give 100 - (300 / 400) * 100 = 25, so at maximum scroll the
     * thumb ends at 75 + 25 = 100, the far edge. Returns 0 when nothing overflows.
     */
    public float getScrollThumbWidth() {
        float scrollWidth = getScrollWidth();
        float width = getWidth();
        return scrollWidth > 0 && scrollWidth > width ? width - ((getScrollMaxLeft() / scrollWidth) * width) : 0;
    }

    public float getScrollThumbHeight() {
        float scrollHeight = getScrollHeight();
        float height = getHeight();
        return scrollHeight > 0 && scrollHeight > height ? height - ((getScrollMaxTop() / scrollHeight) * height) : 0;
    }

    /**
     * The stored offset is clamped on every read, so a value that was out of range becomes valid
     * once the content size changes.
     */
    public float getScrollTop() {
        return Mathf.clamp(properties.getFloat("scrollTop"), 0, getScrollMaxTop());
    }

    /**
     * Stores the raw value without clamping or requesting a layout; the next update() applies it
     * to the children's world positions.
     */
    public void setScrollTop(float scrollTop) {
        properties.put("scrollTop", scrollTop);
    }

    public float getScrollLeft() {
        return Mathf.clamp(properties.getFloat("scrollLeft"), 0, getScrollMaxLeft());
    }

    public void setScrollLeft(float scrollLeft) {
        properties.put("scrollLeft", scrollLeft);
    }

    /**
     * Main-axis extent of the relative children. A percent child whose width is still 0 adds only
     * its margins, which keeps unresolved percent widths out of the fixed content when
     * computeChildrenDimension works out the remaining space.
     */
    private float sumChildrenWidth() {
        float total = 0;
        for (FlexLayout flexLayout : children) {
            if (flexLayout.positionType == PositionType.RELATIVE) {
                total += flexLayout.isPercentWidth() && !(flexLayout.getWidth() > 0) ?
                        flexLayout.getMarginLeft() + flexLayout.getMarginRight() : flexLayout.getOuterWidth(true);
            }
        }
        return total;
    }

    private float sumChildrenHeight() {
        float total = 0;
        for (FlexLayout flexLayout : children) {
            if (flexLayout.positionType == PositionType.RELATIVE) {
                total += flexLayout.isPercentHeight() && !(flexLayout.getHeight() > 0) ?
                        flexLayout.getMarginTop() + flexLayout.getMarginBottom() : flexLayout.getOuterHeight(true);
            }
        }
        return total;
    }

    /**
     * Cross-axis extent: the widest relative child including margins. Unlike the sum, a percent
     * child with width 0 counts here with its measured width.
     */
    private float getMaxChildrenWidth() {
        float total = 0;
        for (FlexLayout flexLayout : children) {
            if (flexLayout.positionType == PositionType.RELATIVE) {
                total = Math.max(total, flexLayout.getOuterWidth(true));
            }
        }
        return total;
    }

    private float getMaxChildrenHeight() {
        float total = 0;
        for (FlexLayout flexLayout : children) {
            if (flexLayout.positionType == PositionType.RELATIVE) {
                total = Math.max(total, flexLayout.getOuterHeight(true));
            }
        }
        return total;
    }

    /**
     * Runs after positioning, so each layout measures its children's final sizes before recursing.
     */
    private void computeScrollSize() {
        computeScrollWidth();
        computeScrollHeight();
        for (FlexLayout flexLayout : children) {
            flexLayout.computeScrollSize();
        }
    }

    /**
     * Content extent along x: outer widths summed in a row, the widest child otherwise, plus the
     * left padding; every child counts, absolute ones included. The key is kept only when it
     * exceeds the width. Example: width 100, ROW children of outer width 80 and 60 and padding
     * left 10 give 150.
     */
    private void computeScrollWidth() {
        float scrollWidth = 0;
        for (FlexLayout flexLayout : children) {
            if (contentDirection.isRow()) {
                scrollWidth += flexLayout.getOuterWidth(true);
            } else {
                scrollWidth = Math.max(scrollWidth, flexLayout.getOuterWidth(true));
            }
        }
        float width = getWidth();
        scrollWidth = Math.max(getPaddingLeft() + scrollWidth, width);
        if (scrollWidth > width) {
            properties.put("scrollWidth", scrollWidth);
        } else {
            properties.remove("scrollWidth");
        }
    }

    private void computeScrollHeight() {
        float scrollHeight = 0;
        for (FlexLayout flexLayout : children) {
            if (contentDirection.isColumn()) {
                scrollHeight += flexLayout.getOuterHeight(true);
            } else {
                scrollHeight = Math.max(scrollHeight, flexLayout.getOuterHeight(true));
            }
        }
        float height = getHeight();
        scrollHeight = Math.max(getPaddingTop() + scrollHeight, height);
        if (scrollHeight > height) {
            properties.put("scrollHeight", scrollHeight);
        } else {
            properties.remove("scrollHeight");
        }
    }

    /**
     * Clears the pending flag on this layout and every descendant. It also zeroes the stored size
     * of each child that has a dimenX or dimenY, so the new pass cannot reuse a size from the
     * previous one; fixed-size children keep theirs.
     */
    private void resetChildrenDimension() {
        requestLayoutUpdate = false;
        for (FlexLayout flexLayout : children) {
            if (flexLayout.properties.containsKey("dimenX")) {
                flexLayout.properties.put("width", 0f);
            }
            if (flexLayout.properties.containsKey("dimenY")) {
                flexLayout.properties.put("height", 0f);
            }
            flexLayout.resetChildrenDimension();
        }
    }

    /**
     * A relative percent child takes its factor of the space its parent has left, while an
     * absolute one takes it of the parent's full inner width. Margins are subtracted only for a
     * column parent, because in a row they were already removed from the remaining space. Auto
     * children fall through to their measured border-box width.
     */
    private float computeChildWidth(float availableWidth, float innerWidth, boolean isHeightProportional) {
        float margin = isHeightProportional ? getMarginLeft() + getMarginRight() : 0;
        return isPercentWidth() ? ((positionType != PositionType.RELATIVE ? innerWidth : availableWidth) *
                properties.getFloat("dimenX")) - margin : getOuterWidth(false);
    }

    private float computeChildHeight(float availableHeight, float innerHeight, boolean isWidthProportional) {
        float margin = isWidthProportional ? getMarginTop() + getMarginBottom() : 0;
        return isPercentHeight() ? ((positionType != PositionType.RELATIVE ? innerHeight : availableHeight) *
                properties.getFloat("dimenY")) - margin : getOuterHeight(false);
    }

    /**
     * Results go out through the two references, which the caller reuses for every child; 0 means
     * leave that axis alone, and a child with a fixed size always gets 0.
     */
    protected void computeChildDimension(float availableWidth,
                                         float innerWidth,
                                         float availableHeight,
                                         float innerHeight,
                                         ContentDirection contentDirection,
                                         AtomicReference<Float> widthReference,
                                         AtomicReference<Float> heightReference) {
        widthReference.set(0f);
        heightReference.set(0f);
        if (properties.containsKey("dimenX")) {
            widthReference.set(computeChildWidth(availableWidth, innerWidth, contentDirection.isColumn()));
        }
        if (properties.containsKey("dimenY")) {
            heightReference.set(computeChildHeight(availableHeight, innerHeight, contentDirection.isRow()));
        }
    }

    /**
     * Remaining space on the main axis is the inner size minus what sumChildrenWidth counts, so
     * fixed and auto children and the margins of percent children come first; the cross axis keeps
     * the whole inner size. Example: ROW, inner width 300, one fixed child of 100 and two 60%
     * children without margins leave 200, so each gets 120.
     */
    private void computeChildrenDimension() {
        float innerWidth = getInnerWidth();
        float innerHeight = getInnerHeight();
        float remainingWidth = contentDirection.isRow() ? innerWidth - sumChildrenWidth() : innerWidth;
        float remainingHeight = contentDirection.isColumn() ? innerHeight - sumChildrenHeight() : innerHeight;
        float totalWidth = 0;
        float totalHeight = 0;
        AtomicReference<Float> width = new AtomicReference<>();
        AtomicReference<Float> height = new AtomicReference<>();
        for (FlexLayout flexLayout : children) {
            flexLayout.computeChildDimension(remainingWidth, innerWidth, remainingHeight, innerHeight,
                    contentDirection, width, height);
            // Only positive sizes are stored, and only relative percent sizes feed the totals used
            // for shrinking below.
            if (width.get() > 0) {
                flexLayout.properties.put("width", width.get());
                if (flexLayout.positionType == PositionType.RELATIVE && flexLayout.isPercentWidth()) {
                    totalWidth += width.get();
                }
            }
            if (height.get() > 0) {
                flexLayout.properties.put("height", height.get());
                if (flexLayout.positionType == PositionType.RELATIVE && flexLayout.isPercentHeight()) {
                    totalHeight += height.get();
                }
            }
        }
        // Percent sizes shrink proportionally only along the main axis and only when they
        // overflow. In the example above the total 240 exceeds 200, so each 120 is scaled by 200 /
        // 240 to 100; totals below the remaining space are left as they are.
        if (contentDirection.isRow() && totalWidth > remainingWidth) {
            float factor = remainingWidth / totalWidth;
            for (FlexLayout flexLayout : children) {
                if (flexLayout.positionType == PositionType.RELATIVE && flexLayout.isPercentWidth()) {
                    flexLayout.properties.put("width", flexLayout.getWidth() * factor);
                }
            }
        } else if (contentDirection.isColumn() && totalHeight > remainingHeight) {
            float factor = remainingHeight / totalHeight;
            for (FlexLayout flexLayout : children) {
                if (flexLayout.positionType == PositionType.RELATIVE && flexLayout.isPercentHeight()) {
                    flexLayout.properties.put("height", flexLayout.getHeight() * factor);
                }
            }
        }
        // Children resolve their own children after their sizes are set, so their percent children
        // see the final size; an auto child was measured above, before its own percent children
        // had been sized.
        for (FlexLayout flexLayout : children) {
            flexLayout.computeChildrenDimension();
        }
    }

    /**
     * True only when the width was set to "auto", whose factor is -1.
     */
    protected boolean isAutoWidth() {
        return properties.getFloat("dimenX") == -1;
    }

    protected boolean isAutoHeight() {
        return properties.getFloat("dimenY") == -1;
    }

    /**
     * Any string width other than "auto" leaves a factor of 0 or more, so it counts as a
     * percentage here, including strings that parse to 0.
     */
    private boolean isPercentWidth() {
        return properties.containsKey("dimenX") && properties.getFloat("dimenX") >= 0;
    }

    private boolean isPercentHeight() {
        return properties.containsKey("dimenY") && properties.getFloat("dimenY") >= 0;
    }

    /**
     * Stacks relative children along the main axis, shifts them by justifyContent and sets the
     * cross axis by alignContent. Absolute children are placed next, and anchored ones last,
     * because their placement reads the anchor's world position.
     */
    private void computeChildrenPosition() {
        switch (contentDirection) {
            case ROW:
                // Each child starts after the previous child's right margin. Example: padding 10,
                // no border, and children of width 50 with margins of 5 land at x 15 and 75.
                float xLeft = getPaddingLeft() + getBorderWidth();
                for (FlexLayout flexLayout : children) {
                    if (flexLayout.positionType == PositionType.RELATIVE) {
                        flexLayout.position.x = xLeft + flexLayout.getMarginLeft();
                        xLeft = flexLayout.position.x + (flexLayout.getWidth() + flexLayout.getMarginRight());
                    }
                }
                justifyChildrenHorizontally();
                alignChildrenVertically();
                break;
            case ROW_REVERSE:
                // Stacks leftwards from the right inner edge in list order, so the first child
                // ends up rightmost.
                float xRight = getWidth() - (getPaddingRight() + getBorderWidth());
                for (FlexLayout flexLayout : children) {
                    if (flexLayout.positionType == PositionType.RELATIVE) {
                        flexLayout.position.x = xRight - (flexLayout.getWidth() + flexLayout.getMarginRight());
                        xRight = flexLayout.position.x - flexLayout.getMarginLeft();
                    }
                }
                justifyChildrenHorizontally();
                alignChildrenVertically();
                break;
            case COLUMN:
                float yTop = getPaddingTop() + getBorderWidth();
                for (FlexLayout flexLayout : children) {
                    if (flexLayout.positionType == PositionType.RELATIVE) {
                        flexLayout.position.y = yTop + flexLayout.getMarginTop();
                        yTop = flexLayout.position.y + (flexLayout.getHeight() + flexLayout.getMarginBottom());
                    }
                }
                justifyChildrenVertically();
                alignChildrenHorizontally();
                break;
            case COLUMN_REVERSE:
                float yBottom = getHeight() - (getPaddingBottom() + getBorderWidth());
                for (FlexLayout flexLayout : children) {
                    if (flexLayout.positionType == PositionType.RELATIVE) {
                        flexLayout.position.y = yBottom - (flexLayout.getHeight() + flexLayout.getMarginBottom());
                        yBottom = flexLayout.position.y - flexLayout.getMarginTop();
                    }
                }
                justifyChildrenVertically();
                alignChildrenHorizontally();
                break;
        }

        // Anchored children are skipped here, both for placement inside this layout and for
        // recursion.
        for (FlexLayout flexLayout : children) {
            if (flexLayout.anchor == null) {
                if (flexLayout.positionType == PositionType.ABSOLUTE) {
                    computeChildAbsolutePosition(flexLayout);
                }
                flexLayout.computeChildrenPosition();
            }
        }

        // World positions are refreshed for this subtree, so an anchor inside it has current
        // coordinates before the anchored children below read them.
        updateWorldPosition();

        for (FlexLayout flexLayout : children) {
            if (flexLayout.positionType == PositionType.ABSOLUTE && flexLayout.anchor != null) {
                flexLayout.computeAbsolutePosition();
                flexLayout.computeChildrenPosition();
            }
        }
    }

    /**
     * Moves every relative child by the free space along the column: down for COLUMN and, with the
     * sign flipped, up for COLUMN_REVERSE; CENTER moves half as far and START changes nothing.
     * Example: inner height 300 and children totalling 200 give +100 for END and +50 for CENTER in
     * COLUMN.
     */
    private void justifyChildrenVertically() {
        if (justifyContent == Alignment.END || justifyContent == Alignment.CENTER) {
            byte direction = (byte) (contentDirection == ContentDirection.COLUMN ? 1 : -1);
            float scale = (getInnerHeight() - sumChildrenHeight()) * direction;
            if (justifyContent == Alignment.CENTER) scale *= 0.5f;
            for (FlexLayout flexLayout : children) {
                if (flexLayout.positionType == PositionType.RELATIVE) {
                    flexLayout.position.y += scale;
                }
            }
        }
    }

    /**
     * Horizontal counterpart for rows; when the width is measured from the children, the free
     * space is 0 and nothing moves.
     */
    private void justifyChildrenHorizontally() {
        if (justifyContent == Alignment.END || justifyContent == Alignment.CENTER) {
            byte direction = (byte) (contentDirection == ContentDirection.ROW ? 1 : -1);
            float scale = (getInnerWidth() - sumChildrenWidth()) * direction;
            if (justifyContent == Alignment.CENTER) scale *= 0.5f;
            for (FlexLayout flexLayout : children) {
                if (flexLayout.positionType == PositionType.RELATIVE) {
                    flexLayout.position.x += scale;
                }
            }
        }
    }

    /**
     * Places this layout outside or centered on its anchor, using the anchor's world coordinates
     * and border-box size, so the result is already a world position. LEFT ends a right margin
     * before the anchor, and RIGHT starts a left margin after it. Example: anchor at x 50 with
     * width 100 and this width 40 with CENTER gives 50 + (100 - 40) / 2 = 80.
     */
    private void computeAbsolutePosition() {
        float anchorWidth = anchor.getOuterWidth(false);
        float anchorHeight = anchor.getOuterHeight(false);
        float anchorX = anchor.getX();
        float anchorY = anchor.getY();
        float width = getWidth();
        float height = getHeight();
        if (alignSelf == AlignSelf.LEFT_TOP || alignSelf == AlignSelf.LEFT_BOTTOM ||
                alignSelf == AlignSelf.LEFT_CENTER) {
            position.x = anchorX - width - getMarginRight();
        } else if (alignSelf == AlignSelf.RIGHT_TOP || alignSelf == AlignSelf.RIGHT_BOTTOM ||
                alignSelf == AlignSelf.RIGHT_CENTER) {
            position.x = anchorX + anchorWidth + getMarginLeft();
        } else if (alignSelf == AlignSelf.CENTER || alignSelf == AlignSelf.CENTER_TOP ||
                alignSelf == AlignSelf.CENTER_BOTTOM) {
            position.x = anchorX + ((anchorWidth - width) * 0.5f);
        }
        if (alignSelf == AlignSelf.LEFT_TOP || alignSelf == AlignSelf.RIGHT_TOP ||
                alignSelf == AlignSelf.CENTER_TOP) {
            position.y = anchorY - height - getMarginBottom();
        } else if (alignSelf == AlignSelf.LEFT_BOTTOM || alignSelf == AlignSelf.RIGHT_BOTTOM ||
                alignSelf == AlignSelf.CENTER_BOTTOM) {
            position.y = anchorY + anchorHeight + getMarginTop();
        } else if (alignSelf == AlignSelf.CENTER || alignSelf == AlignSelf.LEFT_CENTER ||
                alignSelf == AlignSelf.RIGHT_CENTER) {
            position.y = anchorY + ((anchorHeight - height) * 0.5f);
        }
    }

    /**
     * Places an absolute child inside this layout's padding box, borders included, in local
     * coordinates. Centering balances the two insets and margins: parent width 200, child width
     * 50, padding 10 left and 30 right, and no border or margins give (200 - 50 + 10 - 30) / 2 =
     * 65.
     */
    private void computeChildAbsolutePosition(FlexLayout flexLayout) {
        float parentWidth = getWidth();
        float parentHeight = getHeight();
        float x = 0;
        float y = 0;
        float borderWidth = getBorderWidth();
        float paddingTop = getPaddingTop() + borderWidth;
        float paddingBottom = getPaddingBottom() + borderWidth;
        float paddingLeft = getPaddingLeft() + borderWidth;
        float paddingRight = getPaddingRight() + borderWidth;
        if (flexLayout.alignSelf == AlignSelf.LEFT_TOP || flexLayout.alignSelf == AlignSelf.LEFT_BOTTOM ||
                flexLayout.alignSelf == AlignSelf.LEFT_CENTER) {
            x = flexLayout.getMarginLeft() + paddingLeft;
        } else if (flexLayout.alignSelf == AlignSelf.RIGHT_TOP || flexLayout.alignSelf == AlignSelf.RIGHT_BOTTOM ||
                flexLayout.alignSelf == AlignSelf.RIGHT_CENTER) {
            x = parentWidth - flexLayout.getWidth() - paddingRight - flexLayout.getMarginRight();
        } else if (flexLayout.alignSelf == AlignSelf.CENTER || flexLayout.alignSelf == AlignSelf.CENTER_TOP ||
                flexLayout.alignSelf == AlignSelf.CENTER_BOTTOM) {
            x = (parentWidth - flexLayout.getWidth() + paddingLeft - paddingRight +
                    flexLayout.getMarginLeft() - flexLayout.getMarginRight()) * 0.5f;
        }
        if (flexLayout.alignSelf == AlignSelf.LEFT_TOP || flexLayout.alignSelf == AlignSelf.RIGHT_TOP ||
                flexLayout.alignSelf == AlignSelf.CENTER_TOP) {
            y = paddingTop + flexLayout.getMarginTop();
        } else if (flexLayout.alignSelf == AlignSelf.LEFT_BOTTOM || flexLayout.alignSelf == AlignSelf.RIGHT_BOTTOM ||
                flexLayout.alignSelf == AlignSelf.CENTER_BOTTOM) {
            y = parentHeight - flexLayout.getHeight() - paddingBottom - flexLayout.getMarginBottom();
        } else if (flexLayout.alignSelf == AlignSelf.CENTER || flexLayout.alignSelf == AlignSelf.LEFT_CENTER ||
                flexLayout.alignSelf == AlignSelf.RIGHT_CENTER) {
            y = (parentHeight - flexLayout.getHeight() + paddingTop - paddingBottom +
                    flexLayout.getMarginTop() - flexLayout.getMarginBottom()) * 0.5f;
        }
        flexLayout.position.x = x;
        flexLayout.position.y = y;
    }

    /**
     * Sets the y of each relative child on the cross axis of a row; absolute children get 0 here
     * and are placed afterwards. CENTER example: parent height 100, child height 40 and zero
     * paddings and margins give 30.
     */
    private void alignChildrenVertically() {
        float parentHeight = getHeight();
        float margin;
        float borderWidth = getBorderWidth();
        float paddingTop = getPaddingTop() + borderWidth;
        float paddingBottom = getPaddingBottom() + borderWidth;
        for (FlexLayout flexLayout : children) {
            float position = 0;
            if (flexLayout.positionType == PositionType.RELATIVE) {
                if (alignContent == Alignment.START) {
                    margin = flexLayout.getMarginTop();
                    position = margin + paddingTop;
                } else if (alignContent == Alignment.CENTER) {
                    position = (parentHeight - flexLayout.getHeight() + paddingTop - paddingBottom +
                            flexLayout.getMarginTop() - flexLayout.getMarginBottom()) * 0.5f;
                } else if (alignContent == Alignment.END) {
                    margin = flexLayout.getMarginBottom();
                    position = parentHeight - flexLayout.getHeight() - paddingBottom - margin;
                }
            }
            flexLayout.position.y = position;
        }
    }

    /**
     * Horizontal counterpart used by column layouts, applying the same rules to x.
     */
    private void alignChildrenHorizontally() {
        float parentWidth = getWidth();
        float margin;
        float borderWidth = getBorderWidth();
        float paddingLeft = getPaddingLeft() + borderWidth;
        float paddingRight = getPaddingRight() + borderWidth;
        for (FlexLayout flexLayout : children) {
            float position = 0;
            if (flexLayout.positionType == PositionType.RELATIVE) {
                if (alignContent == Alignment.START) {
                    margin = flexLayout.getMarginLeft();
                    position = margin + paddingLeft;
                } else if (alignContent == Alignment.CENTER) {
                    position = (parentWidth - flexLayout.getWidth() + paddingLeft - paddingRight +
                            flexLayout.getMarginLeft() - flexLayout.getMarginRight()) * 0.5f;
                } else if (alignContent == Alignment.END) {
                    margin = flexLayout.getMarginRight();
                    position = parentWidth - flexLayout.getWidth() - paddingRight - margin;
                }
            }
            flexLayout.position.x = position;
        }
    }

    /**
     * Creates and stores a four-slot array ordered top, right, bottom, left on first use; empty
     * slots read as 0.
     */
    private Float[] getPadding() {
        Float[] padding = (Float[]) properties.get("padding");
        if (padding == null) {
            properties.put("padding", padding = new Float[4]);
        }
        return padding;
    }

    public void setPadding(float paddingAll) {
        setPadding(paddingAll, paddingAll, paddingAll, paddingAll);
    }

    /**
     * Only positive arguments replace a slot; 0 or a negative value keeps the existing one, so
     * this overload cannot clear padding. Unlike the single-side setters, it requests no layout
     * update.
     */
    public void setPadding(float paddingTop, float paddingRight, float paddingBottom, float paddingLeft) {
        Float[] padding = getPadding();
        padding[0] = paddingTop > 0 ? Float.valueOf(paddingTop) : padding[0] != null ? padding[0] : null;
        padding[1] = paddingRight > 0 ? Float.valueOf(paddingRight) : padding[1] != null ? padding[1] : null;
        padding[2] = paddingBottom > 0 ? Float.valueOf(paddingBottom) : padding[2] != null ? padding[2] : null;
        padding[3] = paddingLeft > 0 ? Float.valueOf(paddingLeft) : padding[3] != null ? padding[3] : null;
    }

    public float getPaddingTop() {
        Float[] padding = getPadding();
        return padding[0] != null ? padding[0] : 0;
    }

    public void setPaddingTop(float paddingTop) {
        // Stores the value as given, including 0 or negatives, and marks the tree for layout.
        getPadding()[0] = paddingTop;
        requestLayoutUpdate();
    }

    public float getPaddingRight() {
        Float[] padding = getPadding();
        return padding[1] != null ? padding[1] : 0;
    }

    public void setPaddingRight(float paddingRight) {
        getPadding()[1] = paddingRight;
        requestLayoutUpdate();
    }

    public float getPaddingBottom() {
        Float[] padding = getPadding();
        return padding[2] != null ? padding[2] : 0;
    }

    public void setPaddingBottom(float paddingBottom) {
        getPadding()[2] = paddingBottom;
        requestLayoutUpdate();
    }

    public float getPaddingLeft() {
        Float[] padding = getPadding();
        return padding[3] != null ? padding[3] : 0;
    }

    public void setPaddingLeft(float paddingLeft) {
        getPadding()[3] = paddingLeft;
        requestLayoutUpdate();
    }

    /**
     * Same lazily created four-slot array as getPadding, ordered top, right, bottom, left.
     */
    private Float[] getMargin() {
        Float[] margin = (Float[]) properties.get("margin");
        if (margin == null) {
            properties.put("margin", margin = new Float[4]);
        }
        return margin;
    }

    public void setMargin(float marginAll) {
        setMargin(marginAll, marginAll, marginAll, marginAll);
    }

    /**
     * Same rule as setPadding: non-positive arguments keep the existing slot, and no layout update
     * is requested.
     */
    public void setMargin(float marginTop, float marginRight, float marginBottom, float marginLeft) {
        Float[] margin = getMargin();
        margin[0] = marginTop > 0 ? Float.valueOf(marginTop) : margin[0] != null ? margin[0] : null;
        margin[1] = marginRight > 0 ? Float.valueOf(marginRight) : margin[1] != null ? margin[1] : null;
        margin[2] = marginBottom > 0 ? Float.valueOf(marginBottom) : margin[2] != null ? margin[2] : null;
        margin[3] = marginLeft > 0 ? Float.valueOf(marginLeft) : margin[3] != null ? margin[3] : null;
    }

    public float getMarginTop() {
        Float[] margin = getMargin();
        return margin[0] != null ? margin[0] : 0;
    }

    public void setMarginTop(float marginTop) {
        getMargin()[0] = marginTop;
        requestLayoutUpdate();
    }

    public float getMarginRight() {
        Float[] margin = getMargin();
        return margin[1] != null ? margin[1] : 0;
    }

    public void setMarginRight(float marginRight) {
        getMargin()[1] = marginRight;
        requestLayoutUpdate();
    }

    public float getMarginBottom() {
        Float[] margin = getMargin();
        return margin[2] != null ? margin[2] : 0;
    }

    public void setMarginBottom(float marginBottom) {
        getMargin()[2] = marginBottom;
        requestLayoutUpdate();
    }

    public float getMarginLeft() {
        Float[] margin = getMargin();
        return margin[3] != null ? margin[3] : 0;
    }

    public void setMarginLeft(float marginLeft) {
        getMargin()[3] = marginLeft;
        requestLayoutUpdate();
    }

    /**
     * Counted once on each side, hence the doubling in the size methods.
     */
    public float getBorderWidth() {
        return properties.getFloat("borderWidth");
    }

    public void setBorderWidth(float borderWidth) {
        properties.put("borderWidth", borderWidth);
        requestLayoutUpdate();
    }

    /**
     * Maps a percentage to a factor, so "50%" becomes 0.5 and "auto" becomes -1; anything else,
     * null included, becomes 0. The pattern allows several dots, so a string such as "1.2.%"
     * passes it, and Float.parseFloat then throws NumberFormatException.
     */
    private static float parseDimension(String dimension) {
        if (dimension != null) {
            if (dimension.matches("^[0-9\\.]+%$")) {
                return Float.parseFloat(dimension.substring(0, dimension.indexOf("%"))) / 100;
            } else if (dimension.equals("auto")) {
                return -1;
            }
        }
        return 0;
    }

    public void setTag(String key, Object value) {
        if (tags == null) tags = new ArrayAssoc<>();
        tags.put(key, value);
    }

    public Object getTag(String key) {
        // Creates the tag map on first use, even for a lookup.
        if (tags == null) tags = new ArrayAssoc<>();
        return tags.get(key);
    }

    /**
     * Swaps this layout with its previous sibling in the parent's children.
     *
     * @return True if successful
     */
    public boolean bringToBack() {
        if (parent != null) {
            // Finding the index is linear in the number of siblings. The swap requests no layout
            // update, so stacked positions change only when a pass runs for another reason, while
            // touch order changes at once.
            int oldIndex = parent.children.indexOf(this);
            int newIndex = oldIndex - 1;
            if (newIndex >= 0) {
                Collections.swap(parent.children, newIndex, oldIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps this layout with its next sibling in the parent's children.
     *
     * @return True if successful
     */
    public boolean bringToFront() {
        if (parent != null) {
            // A layout that is already last returns false; later children receive touches before
            // earlier ones.
            int oldIndex = parent.children.indexOf(this);
            int newIndex = oldIndex + 1;
            if (newIndex < parent.children.size()) {
                Collections.swap(parent.children, oldIndex, newIndex);
                return true;
            }
        }
        return false;
    }

    @Override
    public FlexLayout copy(FlexLayout source) {
        this.name = source.name;
        this.position.copy(source.position);
        this.worldPosition.copy(source.worldPosition);
        this.contentDirection = source.contentDirection;
        this.justifyContent = source.justifyContent;
        this.alignContent = source.alignContent;
        this.alignSelf = source.alignSelf;
        this.overflow = source.overflow;
        this.positionType = source.positionType;
        this.properties.copy(source.properties);
        this.children.clear();
        this.children.addAll(source.children);
        return this;
    }
}
