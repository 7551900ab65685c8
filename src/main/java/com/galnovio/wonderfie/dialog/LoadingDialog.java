/*
 * A wait dialog inflated from a layout, with an optional message and a rotation applied to its
 * whole content.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

/**
 * 等待提示框。<br>
 * 使用方式：<br>
 * {@code LoadingDialog dialog = new LoadingDialog(context);<br>
 * dialog.show();}
 *
 */
public final class LoadingDialog extends Dialog {
	private TextView messageView;
	private View contentView;
	private View overlay;

	/**
	 * 初始化触发。
	 * 
	 * @param context Application或者Activity Context。
	 */
	public LoadingDialog(Context context) {
		super(context, R.style.basic_dialog);
		
		contentView = LayoutInflater.from(context).inflate(R.layout.basic_loading_dialog, null);
		setContentView(contentView);
		
		// The overlay background turns white only once a message is set.
		overlay = contentView.findViewById(R.id.layout_loading);
		
		messageView = (TextView) contentView.findViewById(R.id.tv_loading_message);
	}
	
	/**
	 * 设置内容的旋转角度。
	 * 
	 * @param degree 旋转的角度。
	 */
	public final void setRotationAngle(float degree) {
		// Rotates the inflated root view, message text included, about its default pivot.
		contentView.setRotation(degree);
	}
	
	/**
	 * 设置提示文本。
	 * 
	 * @param text 提示文本。
	 */
	public final void setMessage(CharSequence text) {
		// Null or empty text changes nothing, so the earlier message and overlay background stay
		// as they were.
		if (overlay != null && messageView != null
				&& !TextUtils.isEmpty(text)) {
			overlay.setBackgroundColor(0xFFffffff);
			messageView.setText(text);
		}
	}
}
