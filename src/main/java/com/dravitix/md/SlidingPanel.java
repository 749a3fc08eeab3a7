/*
 * A vertical-or-horizontal LinearLayout that reads a slide duration in milliseconds from its XML
 * attributes and loads a fade animation once when it is built. An animation listener sets the view
 * to GONE when an animation it watches ends. The nested SavedState carries a single visibility int
 * through a Parcel after the base view state.
 */
package com.dravitix.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Milliseconds; the constructor overwrites this with the slideDuration attribute or the same
     * 300 default.
     */
    private int duration = 300;
    private boolean isOpen = false;
    private Animation fadeAnimation = null;

    // Hides the panel (View.GONE) once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        // Attach this listener to an animation so the panel leaves the layout entirely (GONE frees
        // its space, unlike INVISIBLE) when that animation finishes.
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        /**
         * Reads fields in the same order writeToParcel writes them: base state first, then
         * visibility as one int; changing either side alone corrupts restore.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            this.visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }
    }

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // No default style attribute or style resource is passed, so values come only from the XML
        // tag and the theme.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Without the slideDuration attribute the 300 ms default stays.
        this.duration = attributes.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray is recycled right after the single read; it must not be touched after
        // this.
        attributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
}
