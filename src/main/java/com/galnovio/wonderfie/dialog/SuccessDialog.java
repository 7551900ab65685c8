/*
 * Shows a small success dialog with a fixed icon and a settable message; touches outside the
 * dialog do not close it.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfiebasic.R;

/**
 * 操作成功提示框。
 */
public final class SuccessDialog extends Dialog {
    private Context context;
    private TextView text;
    private ImageView icon;

    public SuccessDialog(@NonNull Context context) {
        super(context, R.style.basic_success_dialog);
        this.context = context;
        setContentView(R.layout.basic_success_dialog);
        icon = (ImageView) findViewById(R.id.iv_success_icon);

        text = (TextView) findViewById(R.id.tv_success_text);

        icon.setImageResource(R.drawable.basic_ic_tool_ok);

        // Sets a 150dp square size, 0.5 alpha and zero dim on the attribute object returned by
        // getAttributes.
        WindowManager.LayoutParams attr = getWindow().getAttributes();

        attr.height = CommonUtils.dpToPx(this.context, 150);
        attr.width = CommonUtils.dpToPx(this.context, 150);
        attr.alpha = 0.5f;
        attr.dimAmount = 0.0f;

        // Only outside touches are blocked here; this call does not affect the back key.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Sets only the text; the icon stays the one set in the constructor.
     */
    public final void setMessage(String message) {
        text.setText(message);
    }

    @Override
    public final void show() {
        super.show();
    }
}
