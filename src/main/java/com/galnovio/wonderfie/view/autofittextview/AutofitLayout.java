/*
 * A FrameLayout that reads autofit settings once from its XML attributes and attaches an
 * AutofitState with them to each child as it is added. The enabled flag always applies to each
 * child. Precision and minimum size override the state defaults only when set to positive values.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

import java.util.WeakHashMap;

public class AutofitLayout extends FrameLayout {
	private float minSize;
	private float precision;
	private boolean autofitEnabled;
	
	/**
	 * Keyed weakly, so an entry does not keep a child view alive.
	 */
	private WeakHashMap<View, AutofitState> autofitViews;
	
	public AutofitLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		autofitViews = new WeakHashMap<View, AutofitState>();
		
		readAttributes(context, attrs, 0);
	}

	public AutofitLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		autofitViews = new WeakHashMap<View, AutofitState>();
		
		readAttributes(context, attrs, defStyle);
	}
	
	private void readAttributes(Context context, AttributeSet attrs, int defStyle){
		boolean autofit = true;
	    // -1 marks an unset attribute, which the checks in addView then skip.
	    int minTextSize = -1;
	    float precision = -1f;
	    
	    if (attrs != null) {
	        // Reads the same styleable attributes that AutofitState reads for a single text view.
	        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
	        autofit = a.getBoolean(R.styleable.AutofitTextView_autofitEnabled, true);
	        minTextSize = a.getDimensionPixelSize(R.styleable.AutofitTextView_minTextSize, -1);
	        precision = a.getFloat(R.styleable.AutofitTextView_precision, -1f);
	        a.recycle();
	    }
	    
	    this.autofitEnabled = autofit;
	    this.minSize = minTextSize;
	    this.precision = precision;
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params){
		super.addView(child, index, params);
		
		// Every child is cast to TextView, so only text views may be added.
		TextView tv = (TextView)child;
		AutofitState state = AutofitState.attach(tv).setAutofitEnabled(autofitEnabled);
		if(precision > 0){
			state.setPrecision(precision);
		}
		if(minSize > 0){
			// The minimum is already in pixels from getDimensionPixelSize.
			state.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
		}
		
		this.autofitViews.put(tv, state);
	}
}
