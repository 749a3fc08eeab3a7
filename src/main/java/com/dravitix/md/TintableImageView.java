/*
 * An ImageView that tints its image with a color filter taken from a tint attribute, which may
 * name a color state list resource or hold a plain color. Both constructors read that attribute
 * through AppCompat's TintTypedArray and apply the filter at once. When the list varies by state,
 * each drawable state change reapplies it, so pressed or focused states change the tint.
 */
package com.dravitix.md;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        loadAttributes(context, attributeSet, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Picks the color for the current drawable state, falling back to 0 (fully
            // transparent) when no state in the list matches.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource reference goes through AppCompatResources so color state list
                // resources load on older APIs; otherwise an inline color value is read directly.
                this.tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : attributes.getColorStateList(R.styleable.TintableImageView_tint);
                attributes.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list yields one color, already applied at load, so reapplying is skipped.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
