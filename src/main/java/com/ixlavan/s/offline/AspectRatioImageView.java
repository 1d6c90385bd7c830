/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio and can cap the available
 * space at a fraction of a chosen ancestor's size. The constructor reads the adjust flags, the two
 * ratios and the ancestor id from styled attributes. onMeasure first computes the content box
 * (spec size minus padding) and shrinks it against the matching ancestor if one is found. It then
 * scales the drawable into that box and passes EXACTLY specs to ImageView.onMeasure. If a case
 * lacks a drawable or intrinsic size, the original specs are used unchanged.
 */
package com.ixlavan.s.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 means no ancestor limit; the limit is also skipped when both ratios stay at 1.0.
     */
    private final int targetId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Treated as bit flags: 1 adjusts width, 2 adjusts height, 3 adjusts both, and 0 leaves
        // plain ImageView measuring.
        int adjustWhich = a.getInt(0, 0);
        this.adjustWidth = (adjustWhich & 1) == 1;
        this.adjustHeight = (adjustWhich & 2) == 2;

        this.targetId = a.getResourceId(2, -1);

        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);

        // The TypedArray must be recycled once all values are read, because the framework reuses
        // these arrays.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddings = getPaddingLeft() + getPaddingRight();
        int paddingTops = getPaddingTop() + getPaddingBottom();

        // Content size can go negative when padding exceeds the spec size, for example a spec size
        // of 0 in UNSPECIFIED mode.
        double adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddings;
        double adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTops;

        // If specified, limit the size by the ancestor with the target ID.
        if (targetId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f))
        {
            View target;
            // Walks up the parents until it reaches a non-View root or the first ancestor whose id
            // matches. target is assigned in the body before the update step reads it.
            for (ViewParent p = getParent(); p instanceof View; p = target.getParent())
            {
                target = (View) p;
                if (target.getId() == targetId)
                {
                    ViewGroup.LayoutParams params = target.getLayoutParams();
                    if (params != null)
                    {
                        // MATCH_PARENT and WRAP_CONTENT are not positive, so those cases use the
                        // measured width, which may come from an earlier pass or be 0. Example:
                        // width 400, widthRatio 0.5, paddings 20 gives maxWidth 180.
                        int targetWidth =
                            params.width > 0 ?
                                // Absolute size.
                                params.width :
                                // Otherwise use the measured width.
                                target.getMeasuredWidth();
                        double maxWidth = widthRatio * targetWidth - paddings;

                        int targetHeight =
                            params.height > 0 ?
                                params.height :
                                target.getMeasuredHeight();
                        double maxHeight = heightRatio * targetHeight - paddingTops;

                        // A non-positive maximum, such as from an unmeasured ancestor, leaves the
                        // size uncapped; otherwise only a larger size is reduced.
                        if (maxWidth > 0.0 && adjustedWidth > maxWidth)
                        {
                            adjustedWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && adjustedHeight > maxHeight)
                        {
                            adjustedHeight = maxHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0)
                {
                    // Adjust within the width and height limits.
                    double widthScale = Math.abs(adjustedWidth / intrinsicWidth);
                    double heightScale = Math.abs(adjustedHeight / intrinsicHeight);
                    double scale = Math.min(widthScale, heightScale);
                    int height = (int) (intrinsicHeight * scale + 0.5);
                    int width = (int) (intrinsicWidth * scale + 0.5);
                    width += paddings;
                    height += paddingTops;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // Accept the size we already have if we do not have intrinsic size information.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0)
                {
                    // Keep the width spec and derive the height from the aspect ratio.
                    double adjustedHeight2 = 0.5 + adjustedWidth * d.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)adjustedHeight2 + paddingTops, MeasureSpec.EXACTLY));
                } else {
                    // Accept the size we already have if we do not have intrinsic size information.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0)
                {
                    // Keep the height spec and derive the width from the aspect ratio.
                    double adjustedWidth2 = 0.5 + adjustedHeight * d.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)adjustedWidth2 + paddings, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                } else {
                    // Accept the size we already have if we do not have intrinsic size information.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures as a normal ImageView and the ancestor
                // cap has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
