/*
 * Wraps a modal ListPopupWindow that is 150dp wide and shifted 90dp left of its anchor. It exposes
 * adapter, item-click, show and dismiss, with showPopup and dismissPopup as aliases.
 */
package com.galnovio.wonderfie.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;

import com.galnovio.wonderfie.util.CommonUtils;

/**
 * 列表弹出菜单。
 */
public final class ListPopup {

    ListPopupWindow popup;

    public ListPopup(Context context, View anchor) {
        popup = new ListPopupWindow(context);
        popup.setModal(true);
        // A negative offset moves the list to the left; dpToPx converts 90dp to pixels for this
        // context.
        popup.setHorizontalOffset(-CommonUtils.dpToPx(context, 90));
        popup.setVerticalOffset(0);
        // A null anchor is skipped and leaves the window without an anchor view.
        if (anchor != null) {
            popup.setAnchorView(anchor);
        }
        popup.setWidth(CommonUtils.dpToPx(context, 150));
    }

    public final void show() {
        popup.show();
    }
    public final void showPopup() { show(); }

    public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
        popup.setOnItemClickListener(listener);
    }

    public final void setAdapter(BaseAdapter adapter) {
        popup.setAdapter(adapter);
    }

    public final void dismiss() {
        popup.dismiss();
    }
    public final void dismissPopup() { dismiss(); }
}
