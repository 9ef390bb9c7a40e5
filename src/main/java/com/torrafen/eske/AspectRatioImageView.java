/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * fit flags, width and height ratios and an ancestor id from XML attributes. onMeasure takes the
 * incoming spec sizes minus padding as the content box and may tighten it to a fraction of that
 * ancestor's size. It then derives exact width and/or height specs for the superclass. When no
 * flag is set, or the drawable has no usable intrinsic size, default measuring applies.
 */
package com.torrafen.eske;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final double heightRatio;

    private final double widthRatio;

    private final boolean fitHeight;

    private final boolean fitWidth;

    private final int ratioViewId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // aspectFit is a bit flag: bit 1 fits width, bit 2 fits height, and 3 sets both.
        fitWidth = (array.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
        fitHeight = (array.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;

        // -1 means no ancestor bounds the size.
        ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, -1);

        // Both ratios default to 1, and when both stay 1 the ancestor bound is skipped.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        
        // These are the content box limits, taken from the spec sizes whatever their mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up the hierarchy to the first ancestor with the given id. If none matches, the
            // limits stay unchanged.
            while (parent != null) {
                final View view = (View) parent;
                if (view.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is preferred. match_parent and wrap_content are
                        // negative, so in those cases the ancestor's measured width is used
                        // instead.
                        final double parentWidth = (lp.width > 0) ? lp.width : view
                                .getMeasuredWidth();
                        final double parentHeight = (lp.height > 0) ? lp.height : view
                                .getMeasuredHeight();
                        
                        // Example: an ancestor width of 1000, a widthRatio of 0.5 and padding of
                        // 20 give a limit of 480.
                        double newMaxWidth = parentWidth * widthRatio - hPadding;
                        double newMaxHeight = parentHeight * heightRatio - vPadding;

                        // The ancestor can only shrink a limit, and a non-positive result is
                        // ignored.
                        if (newMaxWidth > 0 && maxWidth > newMaxWidth)
                            maxWidth = newMaxWidth;
                        if (newMaxHeight > 0 && maxHeight > newMaxHeight)
                            maxHeight = newMaxHeight;
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags the drawable is scaled uniformly to fit inside the box. A 200x100
            // drawable in a 400x300 box gives scales of 2 and 3, so the scale is 2 and the content
            // size is 400x200 plus padding.
            if (fitWidth && fitHeight) {
                final double dWidth = drawable.getIntrinsicWidth();
                final double dHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, which falls back to default
                // measuring.
                if (dWidth > 0 && dHeight > 0) {
                    final double scaleByWidth = maxWidth / dWidth;
                    final double scaleByHeight = maxHeight / dHeight;
                    final double scale = Math.min(Math.abs(scaleByWidth), Math.abs(scaleByHeight));
                    
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    final int desiredWidth = (int) (scale * dWidth + 0.5) + hPadding;
                    final int desiredHeight = (int) (scale * dHeight + 0.5) + vPadding;
    
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                final double dWidth = drawable.getIntrinsicWidth();

                if (dWidth > 0) {
                    final double dHeight = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height follows the ratio. For example, a 300
                    // limit and a 600x400 drawable give 200 plus vertical padding.
                    final int desiredHeight = (int) (0.5 + maxWidth * dHeight / dWidth) + vPadding;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                final double dHeight = drawable.getIntrinsicHeight();

                if (dHeight > 0) {
                    final double dWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: the width is derived from the height limit and
                    // the height spec is kept.
                    final int desiredWidth = (int) (0.5 + maxHeight * dWidth / dHeight) + hPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
