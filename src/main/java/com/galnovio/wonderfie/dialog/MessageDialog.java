/*
 * A prompt dialog with an optional title, a message or custom content, and up to two buttons. The
 * left button is the positive side and the right button the negative side: setPositiveButton and
 * setButton configure the left one, setNegativeButton the right one. Each button setter makes its
 * button visible and installs a click listener. That listener may dismiss the dialog and then
 * calls the ButtonCallback through onClick2. Several setters are aliases that forward to another.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

/**
 * 消息提示框。<br>
 * 显示的内容可以是文本，也可以是自定义内容。<br>
 *
 */
public final class MessageDialog extends Dialog {

    private TextView messageView;
	private Button rightButton;
    private Button leftButton;
	private LinearLayout contentLayout;
	private LinearLayout buttonLayout;
	private TextView titleView;

	/**
	 * 初始化触发。
	 * 
	 * @param context Application或者Activity Context。
	 */
	public MessageDialog(Context context) {
		super(context, R.style.basic_dialog);
		
		setContentView(R.layout.basic_message_dialog);
		
		contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		buttonLayout = (LinearLayout) findViewById(R.id.layout_buttons);
		leftButton = (Button) findViewById(R.id.btn_left);
		rightButton = (Button) findViewById(R.id.btn_right);
		titleView = (TextView) findViewById(R.id.tv_title);
		messageView = (TextView) findViewById(R.id.tv_message);
	} 
	
	/**
	 * 点击按钮的回调事件。
	 */
	public interface ButtonCallback {
		// Callers implement the click under one of three names; onClick2 runs whichever they wrote.
		default void onClick2() {
			onClick();
			onButtonClick();
		}

		default void onClick() {
		}

		default void onButtonClick() {
		}
	}

	public final void setPositiveButton(int textResId, ButtonCallback callback) {
		setLeftButton(textResId, callback);
	}

	public final void setPositiveButton(int textResId, ButtonCallback callback, boolean autoDismiss) {
		setLeftButton(textResId, callback, autoDismiss);
	}

	public final void setButton(int textResId, ButtonCallback callback) {
		setPositiveButton(textResId, callback);
	}

	public final void setNegativeButton(int textResId, ButtonCallback callback) {
		setRightButton(textResId, callback);
	}

    /**
     * 设置提示文本。
     *
     * @param resourceId 提示文本的资源Id。
     */
    public final void setMessageResId(int resourceId) {
        messageView.setText(resourceId);
    }
    public final void setMessage(int resourceId) { setMessageResId(resourceId); }

    /**
	 * 设置右侧按钮，点击后关闭提示框。
	 * 
	 * @param textResId 按钮文本的字符串资源Id。
	 * @param callback 点击右侧按钮的回调。
	 */
    public final void setRightButton(int textResId, final ButtonCallback callback) {
		// The right button always dismisses first and then runs the callback, so the dialog is
		// already closing when the callback runs.
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(textResId);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

				// A null callback is allowed; the click then only dismisses.
				if (callback != null) {
					callback.onClick2();
				}
			}
		});
	}

    /**
	 * 设置左侧按钮。
	 * 
	 * @param textResId 按钮文本的字符串资源Id。
	 * @param callback 点击左侧按钮的回调。
	 * @param autoDismiss 点击后是否关闭提示框。
	 */
    public final void setLeftButton(int textResId, final ButtonCallback callback, final boolean autoDismiss) {
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(textResId);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With autoDismiss false the dialog stays open after the callback, so the callback
				// must dismiss it when done.
				if (autoDismiss) {
					dismiss();
				}

				if (callback != null) {
					callback.onClick2();
				}
			}
		});
	}

    /**
	 * 设置左侧按钮，点击后关闭提示框。
	 * 
	 * @param textResId 按钮文本的字符串资源Id。
	 * @param callback 点击左侧按钮的回调。
	 */
    public final void setLeftButton(int textResId, final ButtonCallback callback) {
		// Defaults autoDismiss to true, which matches the right button.
		setLeftButton(textResId, callback, true);
	}

	/**
	 * 设置自定义内容。
	 * 
	 * @param contentView 要自定义显示的内容View。
	 */
    public final void setContent(View contentView) {
        // Clears the layout first so that repeated calls replace content instead of stacking it.
        // The view fills the width and wraps its height.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
	}
    
    /**
    *
    * @param title 标题文本
    */
    public final void setTitleText(String title) {
        // Both title setters make the title view visible before setting its text.
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public final void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public final void setTitle(int titleId){
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(titleId);
    }
}
