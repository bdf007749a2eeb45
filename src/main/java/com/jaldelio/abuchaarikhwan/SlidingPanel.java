/*
 * A LinearLayout whose constructor reads an animation duration from its layout attributes and
 * loads a fade animation. A listener set on an animation hides the panel when that animation ends,
 * and a saved-state type carries one int through a Parcel after the superclass state.
 */
package com.jaldelio.abuchaarikhwan;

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

	private int animationDuration = 300;
	private boolean panelOpen = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The styled array must be recycled once the duration is read, so no read may come after
		// the recycle call.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// 300 ms applies when the layout sets none.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
	}
	
	// Hides the panel once its animation has finished
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	    @Override
	    public void onAnimationStart(Animation animation) {
	    	
	    }
	    @Override
	    public void onAnimationEnd(Animation animation) {
	        // GONE also takes the panel out of layout, so its siblings reflow into the freed
	        // space.
	        setVisibility(View.GONE);
	    }
	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    	
	    }
	};
	
	static class SavedState extends BaseSavedState {
		int savedValue;
		
		private SavedState(Parcel in) {
			super(in);
			// Reads must mirror writeToParcel: superclass state first, then the int, or the int
			// would be read from the wrong position.
			savedValue = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out,flags);
			out.writeInt(savedValue);
		}
		
		/**
		 * Android finds this static field by name to rebuild SavedState objects from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
		= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
