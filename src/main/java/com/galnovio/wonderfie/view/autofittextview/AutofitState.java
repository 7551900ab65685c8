/*
 * Shrinks a TextView's text so it fits the view's width within its line limit. Enabling adds a
 * text watcher and a layout listener, and each of them calls resizeText. resizeText measures at
 * the maximum size and, if the text overflows, searches for a smaller size with findFittingSize,
 * clamps it to the minimum and applies it in pixels. The resizing flag lets onTextSizeChanged tell
 * the fit's own size changes from outside ones, which become the original size restored on
 * disable. Setters rerun the fit only when their value changes.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class AutofitState {
	public interface OnResizeListener{}
	private final class TextChangeWatcher implements TextWatcher {
		@Override
		public final void afterTextChanged(Editable s) {}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			resizeText();
		}
	}
	
	private final class LayoutChangeListener implements View.OnLayoutChangeListener {
		
		@Override
		public final void onLayoutChange(View v, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom) {
			resizeText();
		}
		
	}
	
	private TextWatcher textWatcher = new TextChangeWatcher();
	private View.OnLayoutChangeListener layoutListener = new LayoutChangeListener();
	
	private TextView textView;
	private float minSize;
	private float maxSize;
	private float precision;
	/**
	 * Size restored on disable; updated by text size changes made outside a resize.
	 */
	private float originalSize;
	/**
	 * 1 for single-line text; 0 or below, or Integer.MAX_VALUE, turns fitting off.
	 */
	private int maxLines;
	private boolean enabled;
	/**
	 * True while resizeText applies its own size, so onTextSizeChanged ignores that change.
	 */
	private boolean resizing;
	
	private TextPaint paint;
	private ArrayList<OnResizeListener> listeners;
	
	/**
	 * Starts from the paint's size, raised to at least 10, and steps by 1. It climbs while the
	 * font height from CommonUtils.getFontHeight stays within the height, drops once it exceeds
	 * it, and returns the first fitting size after that overshoot. If the font height were 1.2
	 * times the size and the limit were 30, it climbs to 26 (height 31.2), drops to 25 and returns
	 * 25.
	 */
	public static float fitTextSize(TextPaint textPaint, float height){
		TextPaint testPaint = new TextPaint();
		testPaint.set(textPaint);
		if(testPaint.getTextSize() < 10){
			testPaint.setTextSize(10);
		}
		
		boolean found = false;
		float preSize = testPaint.getTextSize();
		// grows until the font is too high, then shrinks until it fits again
		while (true) {
			int fontHeight = CommonUtils.getFontHeight(testPaint);
			if (fontHeight > height) {
				testPaint.setTextSize(preSize - 1);
				found = true;
			} else {
				if (found) {
					return testPaint.getTextSize();
				}
				testPaint.setTextSize(preSize + 1);
			}
			preSize = testPaint.getTextSize();
		}
	}
	
	/**
	 * Bisects between low and high, leaving the last tried size set on textPaint. Too many lines
	 * lowers high and too few raises low. At exactly maxLines, the widest line, or the whole text
	 * when maxLines is 1, is compared with mWidth. Once the range is narrower than precision, low
	 * is returned: from 0 to 40 with precision 0.5, seven halvings leave a gap of 0.3125.
	 */
	public static float findFittingSize(CharSequence text, TextPaint textPaint, float mWidth, int maxLines, float low, float high, float precision, DisplayMetrics metrics){
		float size = low;
		StaticLayout layout = null;
		
		while (true) {
			size = (low + high) / 2f;
			// COMPLEX_UNIT_PX returns the value unchanged, so size is used directly as pixels.
			textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, metrics));
			int lineCount = 1;
			
			// Single-line text always counts as one line, so only its width decides.
			if(maxLines != 1){
				layout = new StaticLayout(text, textPaint, (int)mWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
				lineCount = layout.getLineCount();
			}
			
			if (lineCount > maxLines) {
				if (high - low < precision) {
					break;
				}
				high = size;
				
			} else if (lineCount < maxLines) {
				low = size;
				
			} else {
				float maxWidth = 0;
				if(maxLines == 1){
					maxWidth = textPaint.measureText(text, 0, text.length());
				}else{
					for(int i = 0; i< lineCount; i++){
						if(layout.getLineWidth(i)> maxWidth){
							maxWidth = layout.getLineWidth(i);
						}
					}
				}
				
				if (high - low < precision) {
					break;
					
				} else if (maxWidth > mWidth) {
					high = size;
					
				} else if (maxWidth < mWidth) {
					low = size;
					
				} else {
					// An exact width match ends the search with this size.
					low = size;
					break;
				}
			}
		}
		
		return low;
	}
	
	public static AutofitState attach(TextView tv){
		return attachWithAttributes(tv, null, 0);
	}
	
	public static AutofitState attachWithAttributes(TextView tv, AttributeSet attrs, int defStyle){
		boolean enabled = true;
		AutofitState state = new AutofitState(tv);
		
		if(attrs != null){
			Context context = tv.getContext();
			// The constructor defaults serve as fallbacks when an attribute is missing.
			int minTextSize = (int) state.minSize;
			float precision = state.precision;
			
		    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView, defStyle, 0);
		    enabled = a.getBoolean(R.styleable.AutofitTextView_autofitEnabled, true);
		    minTextSize = a.getDimensionPixelSize(R.styleable.AutofitTextView_minTextSize, minTextSize);
		    precision = a.getFloat(R.styleable.AutofitTextView_precision, precision);
		    a.recycle();
		    
		    state.setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize).setPrecision(precision);
		}
		
		// A new state starts disabled, so setters called above only store values. Enabling last
		// registers the listeners and runs the first fit.
		return state.setAutofitEnabled(enabled);
	}
	
	private AutofitState(TextView tv){
		final Resources r = tv.getContext().getResources();
		float scaledDensity = r.getDisplayMetrics().scaledDensity;
		
		this.textView = tv;
		this.paint = new TextPaint();
		this.setOriginalSize(tv.getTextSize());
		
		int maxLines;
		TransformationMethod method = tv.getTransformationMethod();
		// Single-line text gets 1. From Jelly Bean on, the view's max lines are read; before that,
		// -1 turns fitting off.
		if (method != null && method instanceof SingleLineTransformationMethod) {
			maxLines = 1;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				maxLines = tv.getMaxLines();
			} else {
				maxLines = -1;
			}
		}
		
		this.maxLines = maxLines;
		// 8 sp in pixels: a scaledDensity of 2 gives 16.
		this.minSize = 8 * scaledDensity;
		// The starting text size is the largest size the fit will use.
		this.maxSize = originalSize;
		this.precision = 0.5f;
		
	}
	
	private void resizeText(){
		if(!enabled){
			return;
		}
		// Size before this pass, compared at the end to decide whether to notify listeners.
		float originalSize = textView.getTextSize();
		
		this.resizing = true;
		TextView tv = textView;
		TextPaint paint = this.paint;
		float minSize = this.minSize;
		float maxSize = this.maxSize;
		int maxLines = this.maxLines;
		float precision = this.precision;
		
		// Without a line limit there is nothing to fit, so the text keeps its size.
		if(maxLines <= 0 || maxLines == Integer.MAX_VALUE){
			this.resizing = false;
			return;
		}
		
		final int targetWidth = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
		// Before layout the width is 0; the layout listener calls again once the view has a size.
		if(targetWidth <= 0){
			this.resizing = false;
			return;
		}
		
		CharSequence text = tv.getText();
		TransformationMethod method = tv.getTransformationMethod();
		if(method != null){
			// The transformed text is what gets drawn, so it is what gets measured.
			text = method.getTransformation(text, tv);
		}
		
		Context context = tv.getContext();
		Resources r = Resources.getSystem();
		if(context != null){
			r = context.getResources();
		}
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		
		paint.set(tv.getPaint());
		paint.setTextSize(maxSize);
		
		float size = maxSize;
		// A single line overflows by width. Multiple lines overflow when they wrap past maxLines
		// at the maximum size.
		if(maxLines == 1 && paint.measureText(text, 0, text.length())> targetWidth){
			size = AutofitState.findFittingSize(text, paint, targetWidth, maxLines, 0, maxSize, precision, displayMetrics);
		}else{
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, displayMetrics));
			if(new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getLineCount() > maxLines){
				size = AutofitState.findFittingSize(text, paint, targetWidth, maxLines, 0, maxSize, precision, displayMetrics);
			}
		}
		
		// The minimum takes precedence over the fit, so text may still overflow at minSize.
		if(size < minSize){
			size = minSize;
		}
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		this.resizing = false;
		
		if(this.textView.getTextSize() != originalSize){
			notifyListeners();
		}
	}
	
	private void notifyListeners(){
		if(listeners != null){
			// the listener interface declares no callbacks, so nothing is invoked
			Iterator<OnResizeListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				OnResizeListener l = iterator.next();
			}
		}
	}
	
	private void setOriginalSize(float size){
		if(this.originalSize != size){
			this.originalSize = size;
		}
	}
	
	public final AutofitState setPrecision(float precision){
		if(this.precision != precision){
			this.precision = precision;
			
			resizeText();
		}
		
		return this;
	}
	
	public final AutofitState setMaxLines(int maxLines){
		if(this.maxLines != maxLines){
			this.maxLines = maxLines;
			
			resizeText();
		}
		
		return this;
	}
	
	public final AutofitState setMinTextSize(int unit, float minSize){
		Context context = textView.getContext();
		Resources r = Resources.getSystem();
		if(context != null){
			r = context.getResources();
		}
		
		// Converts to pixels, so 10 sp at a scaledDensity of 2 becomes 20. System resources are
		// used when the view has no context.
		float min = TypedValue.applyDimension(unit, minSize, r.getDisplayMetrics());
		if(min != this.minSize){
			this.minSize = min;
			
			resizeText();
		}
		
		return this;
	}
	
	public final AutofitState addListener(OnResizeListener l){
		if(this.listeners == null){
			this.listeners = new ArrayList<OnResizeListener>();
		}
	
		this.listeners.add(l);
		return this;
	}
	
	public final AutofitState setAutofitEnabled(boolean autofitEnabled){
		// A new state starts disabled, so the first enable registers the listeners. Disabling
		// restores originalSize in pixels.
		if(this.enabled != autofitEnabled){
			this.enabled = autofitEnabled;
			
			if(enabled){
				textView.addTextChangedListener(textWatcher);
				textView.addOnLayoutChangeListener(layoutListener);
				
				this.resizeText();
			}else{
				textView.removeTextChangedListener(textWatcher);
				textView.removeOnLayoutChangeListener(layoutListener);
				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize);
			}
		}
		
		return this;
	}
	
	public final AutofitState setMaxTextSize(float maxSize){
		Context context = textView.getContext();
		Resources r = Resources.getSystem();
		if(context != null){
			r = context.getResources();
		}
		
		// The value is taken as pixels, since COMPLEX_UNIT_PX leaves it unchanged.
		float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, maxSize, r.getDisplayMetrics());
		if(max != this.maxSize){
			this.maxSize = max;
			
			resizeText();
		}
		
		return this;
	}
	
	public final void onTextSizeChanged(int unit, float size){
		// Only size changes made outside a resize become the original size; maxSize is not updated
		// here.
		if(!resizing){
			Context context = textView.getContext();
			Resources r = Resources.getSystem();
			if(context != null){
				r = context.getResources();
			}
			
			float scaled = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
			this.setOriginalSize(scaled);
		}
	}
}
