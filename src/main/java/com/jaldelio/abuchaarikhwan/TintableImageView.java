/*
 * An ImageView that applies a colour filter chosen from a ColorStateList for its current drawable
 * state. Both constructors read the list from the tintColors attribute: a resource reference is
 * resolved through AppCompatResources, and otherwise the attribute is read as an inline list.
 * setImageTintList replaces the list and the mode from code. When the drawable state changes and
 * the list is stateful, the filter is recomputed.
 */
package com.jaldelio.abuchaarikhwan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint colour.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		loadAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (this.tintList != null) {
			// If no state matches and the list has no default, the colour is 0 (transparent), and
			// SRC_IN then draws the image fully transparent.
			this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// A missing colour resource is swallowed. The view then stays untinted unless a list was
		// already set.
		try {
			if (context != null) {
				// The two-argument constructor passes 0, so only the layout attributes and the
				// theme supply the value.
				final android.support.v7.widget.TintTypedArray attributes = android.support.v7.widget.TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, 	defStyleAttr, 0);
				final int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tintColors, 0);

				// Zero means the attribute is absent or not a reference. The inline read then
				// yields a colour list or null.
				if (resourceId != 0) {
					this.tintList = AppCompatResources.getColorStateList(context, resourceId);
				}
				else {
					this.tintList = attributes.getColorStateList(R.styleable.TintableImageView_tintColors);
				}

				attributes.recycle();
				this.applyTint();
			}
		}
		catch (final Resources.NotFoundException ex) {


		}
	}

	public final void setImageTintList(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		// A null list clears the filter instead of keeping the previous one. invalidate forces a
		// redraw with the new colour.
		if (this.tintList != null) {
			super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
			this.invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// A non-stateful list has a single colour that is already applied, so it is not recomputed
		// here.
		if (this.tintList != null && this.tintList.isStateful()) {
			this.applyTint();
		}
	}
}
