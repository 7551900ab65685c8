/*
 * A row with a title, a subtitle and an icon. createView inflates the layout, keeps the child
 * views and fills them through bindViews, so bindViews works only after createView. Subclasses
 * change subtitle and call bindViews to refresh the row.
 */
package com.torrodor.overlay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.ui.R;

/**
 * TextItem
 */
public class TextItem implements PopupItem{
    protected Context context;

    protected String title, subtitle;

    private View.OnClickListener clickListener;

    private TextView titleView, subtitleView;
    private ImageView iconView;

    public TextItem(Context context, @NonNull String title, @NonNull String subtitle) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public final View createView(ViewGroup parent) {
        // Create view
        View view = LayoutInflater.from(context).inflate(R.layout.popup_text_item, parent, false);

        // Find views
        titleView = (TextView) view.findViewById(android.R.id.text1);
        subtitleView = (TextView) view.findViewById(android.R.id.text2);
        iconView = (ImageView) view.findViewById(R.id.popup_item_icon);

        // Bind views
        bindViews();

        // Set listener
        if (clickListener != null) {
            // The handler is attached only if a listener was set before createView. It reads
            // clickListener when clicked, so a later setClickListener changes what an existing
            // view does.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void release() {

    }

    public final void setClickListener(View.OnClickListener listener) {
        // Call this before createView, or the view gets no click handler.
        this.clickListener = listener;
    }

    public final void setSubtitle(String subtitle) {
        // Only the field changes, and bindViews is needed to update the view.
        this.subtitle = subtitle;
    }

    public final void bindViews() {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        // The icon is hidden only when both texts are empty. For example, title "Mode" with an
        // empty subtitle keeps it visible.
        iconView.setVisibility((TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) ? View.GONE : View.VISIBLE);
    }
}
