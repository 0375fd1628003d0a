/*
 * Arranges children in lines along a main axis, left to right for HORIZONTAL and top to bottom for
 * VERTICAL, and starts a new line when a child overflows the available length or asks for one. All
 * positioning happens in onMeasure, which stores each child's top-left corner in its LayoutParams.
 * onLayout only places children at those stored points, so it relies on a measure pass having run
 * first. With maxLines above 0, children past the last allowed line are set GONE and flagged, and
 * a later measure with room for them makes them VISIBLE again.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A Layout where the views are positioned in a flow.
 */
public class FlowLayout extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Default gaps in pixels between children, replaced by android:horizontalSpacing and
     * android:verticalSpacing when given, and per child by LayoutParams values.
     */
    private int horizontalSpacing = 14;
    private int verticalSpacing = 14;
    private int orientation = HORIZONTAL;
    /**
     * Any value of 0 or below means no line limit.
     */
    private int maxLines = -1;

    public FlowLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    private Paint createPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        return paint;
    }

    /**
     * A child's own spacing wins over the layout-wide value unless it still holds NO_SPACING.
     */
    private int getHorizontalSpacing(LayoutParams params) {
        if (params.horizontalSpacingSpecified()) {
            return params.horizontalSpacing;
        }
        return this.horizontalSpacing;
    }

    private int getVerticalSpacing(LayoutParams params) {
        if (params.verticalSpacingSpecified()) {
            return params.verticalSpacing;
        }
        return this.verticalSpacing;
    }

    private void init(Context context, AttributeSet attrs) {
        // Order matters: index 0 is read as horizontal spacing and index 1 as vertical.
        int[] attrIds = new int[]{android.R.attr.horizontalSpacing, android.R.attr.verticalSpacing};
        TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
        horizontalSpacing = a.getDimensionPixelSize(0, horizontalSpacing);
        verticalSpacing = a.getDimensionPixelSize(1, verticalSpacing);
        a.recycle();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // lp.x and lp.y were computed in onMeasure and already include padding.
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Available content size on each axis, with padding removed.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // the flow runs along the main axis, which is the height for vertical orientation
        if (orientation != HORIZONTAL) {
            widthSize = heightSize;
            widthMode = heightMode;
        }

        final int count = getChildCount();

        // Per-pass state: flowLength is the running offset along the current line including the
        // trailing gap, flowThickness the offset of the current line across the axis,
        // lineThickness and lineThicknessWithSpacing the line's thickest child without and with
        // the cross gap, maxLength the furthest line end and totalThickness the cross extent so
        // far.
        int maxLength = 0;
        int totalThickness = 0;
        // Starts at 1 because the first child opens line one.
        int currentLines = 1;
        int flowLength = 0;
        int lineThicknessWithSpacing = 0;
        int flowThickness = 0;
        int lineThickness = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Children beyond the line limit are set GONE and marked, so a later pass with more
            // room or lines shows them again.
            if(maxLines > 0 && currentLines > maxLines) {
                // The OR keeps an earlier flag and newly flags only children that were visible, so
                // a child the app itself made GONE is never shown again by this layout.
                lp.hiddenByLineLimit |= child.getVisibility() != GONE;
                child.setVisibility(GONE);
                continue;
            }

            // GONE children take no space, except those hidden by the line limit, which are
            // measured again so they can reappear.
            if (child.getVisibility() == GONE && !lp.hiddenByLineLimit) {
                continue;
            }

            // Each child is measured against the whole content area, not against the space left on
            // its line; wrapping is decided afterwards from the measured size.
            child.measure(
                    getChildMeasureSpec(
                            widthMeasureSpec,
                            getPaddingLeft() + getPaddingRight(),
                            lp.width),
                    getChildMeasureSpec(
                            heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom(),
                            lp.height
                    )
            );

            int spacingX = getHorizontalSpacing(lp);
            int spacingY = getVerticalSpacing(lp);
            int childLength;
            int childThickness;
            int lengthSpacing;
            int thicknessSpacing;
            if (orientation == HORIZONTAL) {
                childLength = child.getMeasuredWidth();
                childThickness = child.getMeasuredHeight();
                lengthSpacing = spacingX;
                thicknessSpacing = spacingY;
            } else {
                childLength = child.getMeasuredHeight();
                childThickness = child.getMeasuredWidth();
                lengthSpacing = spacingY;
                thicknessSpacing = spacingX;
            }

            // childEnd is where this child would end on the current line; flowLength moves past it
            // plus one gap for the next child.
            int childEnd = flowLength + childLength;
            flowLength = childEnd + lengthSpacing;

            // Wraps on an explicit newLine or on overflow, but never by size when the main axis is
            // UNSPECIFIED. A first child wider than the line stays on line one instead of
            // wrapping.
            if (lp.newLine || (widthMode != MeasureSpec.UNSPECIFIED && childEnd > widthSize && childEnd > childLength)) {
                // The new line is offset from the previous one by that line's thickest child plus
                // its cross gap.
                flowThickness += lineThicknessWithSpacing;
                currentLines += 1;

                // Once the limit is passed, currentLines stays above maxLines, so every later
                // child is hidden by the check at the top of the loop.
                if(maxLines > 0 && currentLines > maxLines) {
                    lp.hiddenByLineLimit = true;
                    child.setVisibility(GONE);
                    continue;
                }

                // The wrapped child opens the new line: its thickness seeds the line, and it ends
                // at childLength from the line start.
                lineThicknessWithSpacing = childThickness + thicknessSpacing;
                flowLength = lengthSpacing + childLength;
                lineThickness = childThickness;
                childEnd = childLength;
            }

            // On the same line the thickest child so far sets the line; right after a wrap this
            // keeps the values just set.
            lineThicknessWithSpacing = Math.max(lineThicknessWithSpacing, thicknessSpacing + childThickness);
            lineThickness = Math.max(lineThickness, childThickness);

            int x;
            int y;
            if (orientation == HORIZONTAL) {
                // childEnd - childLength is the child's start on its line. Example, HORIZONTAL,
                // width 100, gap 10, three children 40 wide and 20 tall: the first two start at 0
                // and 50 and end at 40 and 90; the third would end at 140, more than 100, so it
                // wraps to x 0 and y 30.
                x = getPaddingLeft() + childEnd - childLength;
                y = getPaddingTop() + flowThickness;
            } else {
                x = getPaddingLeft() + flowThickness;
                y = getPaddingTop() + childEnd - childLength;
            }

            lp.setPosition(x, y);
            // A child previously hidden by the limit now fits, so it is shown again.
            if (lp.hiddenByLineLimit) {
                lp.hiddenByLineLimit = false;
                child.setVisibility(VISIBLE);
            }

            // In the example above maxLength is 90 and totalThickness is 30 + 20 = 50, because the
            // last line counts without a trailing gap.
            maxLength = Math.max(maxLength, childEnd);
            totalThickness = flowThickness + lineThickness;
        }

        // Converts from main and cross axes back to width and height, adding the padding of the
        // matching sides.
        int thicknessWithPadding;
        int lengthWithPadding;
        if (orientation == HORIZONTAL) {
            lengthWithPadding = maxLength + (getPaddingLeft() + getPaddingRight());
            thicknessWithPadding = totalThickness + (getPaddingBottom() + getPaddingTop());
        } else {
            lengthWithPadding = maxLength + (getPaddingBottom() + getPaddingTop());
            thicknessWithPadding = totalThickness + (getPaddingLeft() + getPaddingRight());
        }

        if (orientation == HORIZONTAL) {
            // resolveSize keeps the wanted size under UNSPECIFIED, caps it under AT_MOST and uses
            // the given size under EXACTLY.
            setMeasuredDimension(resolveSize(lengthWithPadding, widthMeasureSpec), resolveSize(thicknessWithPadding, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(thicknessWithPadding, widthMeasureSpec), resolveSize(lengthWithPadding, heightMeasureSpec));
        }
    }

    /**
     * Takes effect at the next measure pass; this setter does not request one.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    /**
     * Changes only the layout-wide default; children with their own vertical spacing keep it.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Per-child settings plus the position computed by onMeasure: newLine forces the child onto a
     * new line, and hiddenByLineLimit marks a child that this layout set GONE.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * -1 means no per-child spacing, so the layout-wide value applies.
         */
        private static int NO_SPACING = -1;

        private boolean newLine = false;
        private boolean hiddenByLineLimit = false;
        private int horizontalSpacing = NO_SPACING;
        private int verticalSpacing = NO_SPACING;
        /**
         * Top-left corner in this layout's coordinates, padding included; written by onMeasure and
         * read by onLayout.
         */
        private int x;
        private int y;

        /**
         * Only the standard width and height attributes are read here; the flow-specific fields
         * keep their defaults.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public boolean horizontalSpacingSpecified() {
            return horizontalSpacing != NO_SPACING;
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public boolean verticalSpacingSpecified() {
            return verticalSpacing != NO_SPACING;
        }

    }
}
