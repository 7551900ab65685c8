/*
 * Shows and hides a popup inside the parent view group and fills its container with one row per
 * PopupItem, each row with a 1-pixel divider above it. The child views are looked up and the touch
 * handlers wired on the first show(), which sets the container, so renderItems depends on show
 * having run. Touches on the panel are consumed, and a touch anywhere else on the parent hides the
 * popup. The optional PanelListener hears each show and hide. The item list is locked on itself
 * while it is rendered or replaced.
 */
package com.torrodor.overlay;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrodor.ui.R;

import java.util.ArrayList;
import java.util.List;

public final class PopupPanel {
    private final List<PopupItem> items = new ArrayList<>();

    private Context context;

    private ViewGroup parent;
    private LinearLayout container;
    private int panelWidth;
    private PanelListener listener;

    public PopupPanel(Context context, ViewGroup parent, List<PopupItem> items) {
        this.context = context;
        this.parent = parent;

        if (items != null) {
            this.items.addAll(items);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The panel is 70% of the shorter screen side. For example, 1080x1920 gives 1080 * 7 / 10
        // = 756 px.
        panelWidth = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 10;
    }

    public final void renderItems() {
        // Every render rebuilds all rows, so createView runs again for each item and older views
        // are dropped.
        container.removeAllViews();

        synchronized (items) {
            for (PopupItem item : items) {
                // Divider
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.popup_divider));
                // A divider is added above every row, the first row included.
                container.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));

                // Item
                container.addView(item.createView(container));
            }
        }
    }

    public final void rotateIndicator(int degree) {
        if (parent == null) {
            return;
        }

        // The indicator is found by id under the parent, so the parent's layout must contain it.
        parent.findViewById(R.id.popup_indicator).setRotation(degree);

        for (PopupItem item : items) {
        }
    }

    public final void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /**
     * Old items are released before they are dropped, which lets a SubMenuItem remove its open
     * dropdown. The new items are not drawn until the next renderItems or show, and passing null
     * leaves the panel empty.
     */
    public final void replaceItems(List<PopupItem> items) {
        synchronized (this.items) {
            for (PopupItem item : this.items) {
                item.release();
            }

            this.items.clear();

            if (items != null) {
                this.items.addAll(items);
            }
        }
    }

    public final void show() {
        // A null container means show has not run yet, so the views are looked up and wired only
        // once.
        if (container == null) {
            // 初始化
            container = (LinearLayout) parent.findViewById(R.id.popup_container);

            parent.findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    hide();
                }
            });

            // 面板
            View panel = parent.findViewById(R.id.popup_panel);
            panel.getLayoutParams().width = panelWidth;
            // Consuming touches on the panel keeps them from reaching the parent's handler, which
            // would hide the popup.
            panel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // RootView
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    // Only touches outside the panel reach this handler, and each one hides the
                    // popup.
                    hide();
                    return true;
                }
            });
        }

        // Rendering on every show picks up any items set through replaceItems.
        renderItems();

        parent.setVisibility(View.VISIBLE);

        if (listener != null) {
            listener.onShow();
        }
    }

    public final void hide() {
        // GONE also frees the popup's layout space, and the listener is notified after the popup
        // is hidden.
        parent.setVisibility(View.GONE);

        if (listener != null) {
            listener.onHide();
        }
    }

    public final boolean isShowing() {
        // Reports false when there is no parent.
        return (parent != null && parent.getVisibility() == View.VISIBLE);
    }

    /**
     * 菜单监听器
     */
    public interface PanelListener {
        /**
         * 显示时回调
         */
        void onShow();

        /**
         * 隐藏后回调
         */
        void onHide();
    }
}
