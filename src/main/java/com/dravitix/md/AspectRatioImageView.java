package com.dravitix.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of {@link android.widget.ImageView} that provides control over the way it handles
 * image scaling.  In particular, this class can handle scaling the drawable even when it exceeds
 * the size of the view.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags come from bits of one attribute. With both set, the image is fitted inside the
	 * available box; with one set, that side fixes the other.
	 */
	final private boolean widthDriven;
	final private boolean heightDriven;
	final private int parentId;
	final private double widthRatio;
	final private double heightRatio;
	
	/**
	 * Creates an instance of {@link AspectRatioImageView} with the given context and attribute set.
	 * @param context The context to use for this instance
	 * @param attrs The attribute set to use for this instance
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Creates an instance of {@link AspectRatioImageView} with the given context, attribute set,
	 * and default style.
	 * @param context The context to use for this instance
	 * @param attrs The attribute set to use for this instance
	 * @param defStyle The style to use for this instance
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is read as a bit set: 0x1 makes the width drive and 0x2 the height, so
		// a value of 3 sets both.
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		// A value of -1 means no ancestor is named, and onMeasure then skips the ancestor walk.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All fields are final, so every attribute has to be read before the array is recycled.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int w, final int h) {
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// This is the space left for the image after padding. A 300 px spec with 10 + 10 padding
		// gives 280, and it goes negative if the padding exceeds the spec.
		double specSizeWidth = MeasureSpec.getSize(w) - hPadding;
		double specSizeHeight = MeasureSpec.getSize(h) - vPadding;
		
		/* Check the parent container. */
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent v = getParent();
			// The walk stops at the first ancestor whose id matches, or at the first parent that
			// is not a View.
			while (v != null && (v instanceof View)) {
				final View view = (View)v;
				if (view.getId() == parentId) {
					final ViewGroup.LayoutParams l = view.getLayoutParams();
					if (l != null) {
						// A positive fixed layout size wins; otherwise the ancestor's last
						// measured size is used. Example: 400 px × 0.5 − 20 padding = 180.
						final double parentMesuredWidth = ((l.width > 0 ? l.width :
							view.getMeasuredWidth()) * widthRatio) - hPadding;
						final double parentMesuredHeight = ((l.height > 0 ? l.height :
							view.getMeasuredHeight()) * heightRatio) - vPadding;
						// This only ever shrinks the spec size. A zero or negative result from the
						// ancestor is ignored.
						if (parentMesuredWidth > 0.0 && specSizeWidth > parentMesuredWidth) {
							specSizeWidth = parentMesuredWidth;
						}
						
						if (parentMesuredHeight > 0.0 && specSizeHeight > parentMesuredHeight) {
							specSizeHeight = parentMesuredHeight;
						}
					}
					
					break;
				}
				
				v = view.getParent();
			}
		}
		
		final Drawable d = getDrawable();
		if (d != null) {
			if (widthDriven && heightDriven) {
				/* Both width and height are free to adjust.  Constrain the image to the specified dimensions. */
				final double intrinsicWidth = d.getIntrinsicWidth();	
				final double intrinsicHeight = d.getIntrinsicHeight();	
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {	
					// The smaller ratio keeps both sides inside the box. Example: a 200×100 image
					// in 300×300 gives min(1.5, 3) = 1.5, so the view is 300×150 plus padding.
					final double widthResizeRatio = Math.abs(specSizeWidth / intrinsicWidth);
					final double heightResizeRatio = Math.abs(specSizeHeight / intrinsicHeight);
					final double resizeRatio = Math.min(widthResizeRatio, heightResizeRatio);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY stops
					// the superclass from changing either size.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * resizeRatio + 0.5) +
						hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * resizeRatio + 0.5) +
						vPadding, MeasureSpec.EXACTLY));
				} else {
					/* At least one dimension isn't set yet.  Punt! */
					super.onMeasure(w, h);
				}
			} else if (widthDriven) {
				/* The width drives the size.  Adjust the height to the image aspect ratio. */
				final double intrinsicWidth = d.getIntrinsicWidth();	
				if (intrinsicWidth > 0) {
					/*
					* Scale the height by the same ratio as the width
					* so the aspect ratio is preserved.
					*/
					final double intrinsicHeight = d.getIntrinsicHeight();
	
					// The incoming width spec is passed on unchanged. Example: a 200×100 image
					// with 280 px of width gives ratio 1.4, so the height is 140 plus vertical
					// padding.
					final double ratio = specSizeWidth / intrinsicWidth;
					final double scaledHeight = intrinsicHeight * ratio;
	
					final int specHeight = (int)(scaledHeight + 0.5) + vPadding;
					super.onMeasure(w, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
				} else {
					/* Not enough information to track. Punt! */
					super.onMeasure(w, h);
				}
			} else if (heightDriven) {
				/* The height drives the size.  Adjust the width to the image aspect ratio. */
				final double intrinsicHeight = d.getIntrinsicHeight();	
				if (intrinsicHeight > 0) {
					/*
					* Scale the width by the same ratio as the height
					* so the aspect ratio is preserved.
					*/
					final double intrinsicWidth = d.getIntrinsicWidth();
	
					// This mirrors the width-driven case. A 100×200 image with 280 px of height
					// gives ratio 1.4, so the width is 140 plus horizontal padding.
					final double ratio = specSizeHeight / intrinsicHeight;
					final double scaledWidth = intrinsicWidth * ratio;
	
					final int specWidth = (int)(scaledWidth + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY), h);
				} else {
					/* Not enough information to track. Punt! */
					super.onMeasure(w, h);
				}
			} else {
				/* Neither dimension is constrained. Do the default behavior. */
				super.onMeasure(w, h);
			}
		} else {
			/* Nothing to measure. Punt! */
			super.onMeasure(w, h);
		}
	}
}
