/*
 * Image view that clips its drawing to a rounded rectangle covering the whole view. The radius
 * comes from the ImageViewRoundedCorners styleable or from a dimension default. The clip rectangle
 * follows the view size through onSizeChanged, and onDraw rebuilds the path from both before the
 * image is drawn.
 */
package com.melrolin.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.melrolin.R;

import logging.Logger;

public class ImageViewRoundedCorners extends AppCompatImageView {
    private static final String TAG = "ImageViewRoundedCorners";

    private float mRoundedCornersRadius;
    private Path mRoundedCornersClipPath;
    private RectF mRoundedCornersRect;

    public ImageViewRoundedCorners(Context context) {
        super(context);
        init(null);
    }

    public ImageViewRoundedCorners(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImageViewRoundedCorners(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        final TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ImageViewRoundedCorners, 0, 0);
        int defaultRadius = 12; // used in edit mode
        if(!isInEditMode()) {
            defaultRadius = getResources().getDimensionPixelSize(R.dimen.image_rounded_corners_radius); // get radius from dimensions
        }
        // The styleable attribute at index 0 overrides whichever default applies.
        mRoundedCornersRadius = attributes.getDimensionPixelSize(0, defaultRadius);
        attributes.recycle();
        mRoundedCornersClipPath = new Path();
        mRoundedCornersRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of 0 or less draws the image unclipped.
        if(mRoundedCornersRadius > 0) {
            // Reset before adding the shape, otherwise rectangles from earlier draws would pile up
            // in the path.
            mRoundedCornersClipPath.reset();
            mRoundedCornersClipPath.addRoundRect(mRoundedCornersRect, mRoundedCornersRadius, mRoundedCornersRadius, Path.Direction.CW);
            try {
                canvas.clipPath(mRoundedCornersClipPath);
            } catch(UnsupportedOperationException e) {
                Logger.d(e, "%s: UnsupportedOperationException", TAG);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Covers the full view bounds including padding, so the corners follow the view's edges.
        mRoundedCornersRect.set(0, 0, w, h);
    }

    public void setRoundedCornersRadius(float radius) {
        // invalidate makes onDraw rebuild the clip with the new radius.
        mRoundedCornersRadius = radius;
        invalidate();
    }

}
