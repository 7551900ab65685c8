/*
 * A TextView that drives an AutofitState built from its own XML attributes and registers itself as
 * that state's resize listener. Its setLines, setMaxLines and setTextSize overrides pass the new
 * values to the state after the normal TextView handling.
 */
package com.galnovio.wonderfie.view.autofittextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitTextView extends TextView implements AutofitState.OnResizeListener{
	private AutofitState autofit;
	
	public AutofitTextView(Context context) {
		super(context);
		init(null, 0);
	}
	
	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}
	
	public AutofitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	private void init(AttributeSet attrs, int defStyle){
		autofit = AutofitState.attachWithAttributes(this, attrs, defStyle).addListener(this);
	}
	
	public final void enableAutofit(){
		autofit.setAutofitEnabled(true);
	}
	public final void disableAutofit(){ autofit.setAutofitEnabled(false); }
	
	public final void setMaxTextSize(float size){
		autofit.setMaxTextSize(size);
	}
	
	public final void setDefaultMinSize(){
		// 10 sp, which the state converts to pixels.
		autofit.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	}
	
	@Override
	public void setLines(int lines){
		super.setLines(lines);
		
		// TextView's constructor can call these overrides before init runs, while autofit is still
		// null.
		if(autofit != null){
			autofit.setMaxLines(lines);
		}
	}
	
	@Override
	public void setMaxLines(int maxlines){
		super.setMaxLines(maxlines);
		
		if(autofit != null){
			autofit.setMaxLines(maxlines);
		}
	}
	
	@Override
	public void setTextSize(int unit, float size){
		super.setTextSize(unit, size);
		
		if(autofit != null){
			// A size set outside a resize becomes the size restored when autofit is disabled.
			autofit.onTextSizeChanged(unit, size);
		}
	}

	/** Lays the text out again after its size or lines were changed. */
	public final void refreshLayout(){
		requestLayout();
		invalidate();
	}
}
