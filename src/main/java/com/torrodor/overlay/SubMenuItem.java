/*
 * A text row whose subtitle shows the label of the selected option. Tapping it opens a dropdown
 * list in an overlay that fills hostLayout, placed near the row's right edge. Picking an enabled
 * option asks SelectListener.canSelect. On true the subtitle is updated, the row's views are
 * rebound and the overlay is removed. Touching the overlay outside the list, or calling release,
 * removes the overlay as well. setSelectListener must be called before createView, because
 * TextItem attaches its click handler only when a listener already exists.
 */
package com.torrodor.overlay;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.List;

/**
 * 子菜单
 */
public final class SubMenuItem extends TextItem {
    /**
     * Option ids are matched against the value passed to the constructor and to updateOptions.
     */
    private List<DropdownOption> options;

    private View anchorView;
    /**
     * dropdownLayout is non-null only while the overlay is attached to hostLayout.
     */
    private RelativeLayout hostLayout, dropdownLayout;

    SubMenuItem(Context context, @NonNull String title,
                @NonNull List<DropdownOption> options, int value,
                @NonNull RelativeLayout hostLayout) {
        super(context, title, "");

        DropdownOption selectedOption = findSelectedOption(options, value);
        this.subtitle = selectedOption.getLabel();

        // Options
        this.options = options;

        // HostLayout
        this.hostLayout = hostLayout;
    }

    /**
     * indexOf compares each option, through DropdownOption's equals, with a probe built from
     * value. With no match it falls back to the first enabled option, and it returns null if none
     * is enabled. For example, ids 0 and 1 with value 1 select index 1.
     */
    private static DropdownOption findSelectedOption(List<DropdownOption> options, int value) {
        DropdownOption selectedOption = null;

        int index = options.indexOf(new DropdownOption(value, "", true));
        if (index < 0) {
            for (DropdownOption opt : options) {
                if (opt.isEnabled()) {
                    selectedOption = opt;
                    break;
                }
            }
        } else {
            selectedOption = options.get(index);
        }

        return selectedOption;
    }

    /**
     * Does nothing when no overlay is open. Clearing the field makes the next tap build a new
     * overlay.
     */
    void dismissDropdown() {
        if (dropdownLayout != null) {
            hostLayout.removeView(dropdownLayout);
            dropdownLayout = null;
        }
    }

    @Override
    public final void release() {
        super.release();
        dismissDropdown();
    }

    /**
     * The selection listener is wrapped in the row's click handler. Each tap rebuilds the list
     * from the current options.
     */
    public final void setSelectListener(final SelectListener listener) {
        super.setClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // 宽度
                int width = view.getWidth() / 2;

                // 背景层
                if (dropdownLayout == null) {
                    // The overlay fills hostLayout, so it catches every touch outside the list.
                    dropdownLayout = new RelativeLayout(context);
                    hostLayout.addView(dropdownLayout, new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    // An overlay that is still open is reused, and only its old list is cleared.
                    dropdownLayout.removeAllViews();
                }

                // Touches on the overlay close the dropdown and are consumed, so the views beneath
                // never see them.
                dropdownLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        dismissDropdown();
                        return true;
                    }
                });

                // 展开列表
                LinearLayout listLayout = new LinearLayout(context);
                listLayout.setOrientation(LinearLayout.VERTICAL);

                final int PADDING = CommonUtils.dpToPx(context, 12.0F);
                for (int i = 0, n = options.size(); i < n; i++) {
                    final DropdownOption option = options.get(i);

                    // 选项
                    TextView item = new TextView(context);
                    item.setText(option.getLabel());
                    item.setTextColor(context.getResources().getColorStateList(R.color.popup_sub_item_text));
                    item.setTextSize(12);
                    item.setPadding(PADDING, PADDING, PADDING, PADDING);
                    item.setBackgroundResource(R.drawable.gw_pop_sub_item_selector);

                    // Disabled options are still shown but cannot be clicked.
                    item.setEnabled(option.isEnabled());

                    // 分割线
                    if (i != 0) {
                        // Dividers go only between options, not above the first one.
                        View divider = new View(context);
                        divider.setBackgroundColor(context.getResources().getColor(R.color.popup_divider));
                        listLayout.addView(divider, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    }

                    listLayout.addView(item, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // If canSelect returns false, the dropdown stays open and the subtitle
                            // keeps its old value.
                            if (listener.canSelect(option.getId())) {
                                setSubtitle(option.getLabel());
                                bindViews();
                                dismissDropdown();
                            }
                        }
                    });
                }

                // The list is half as wide as the tapped row.
                dropdownLayout.addView(listLayout, new RelativeLayout.LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // 位置
                anchorView = view;
                if (anchorView != null) {
                    int X = 0;
                    int Y = 0;
                    View ancestor = anchorView;
                    // Adds up the left and top offsets from the row to hostLayout, so the row must
                    // be a descendant of hostLayout. For a ScrollView, its scroll is subtracted.
                    // Example: row top 40, container top 100, ScrollView scrolled by 30 gives Y =
                    // 110.
                    while (ancestor != hostLayout) {
                        X += ancestor.getLeft();
                        Y += ancestor.getTop();
                        if (ancestor instanceof ScrollView) {
                            Y -= ancestor.getScrollY();
                        }
                        ancestor = (View) ancestor.getParent();
                    }

                    RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) listLayout.getLayoutParams();
                    // Right-aligns the list 8dp inside the row. Example: X 0, row width 600, 8dp =
                    // 24 and list width 300 give 276.
                    int dropdownX = X + anchorView.getWidth() - CommonUtils.dpToPx(context, 8.0F) - listLayoutParams.width;
                    // The list starts four fifths of the way down the row. For a row 100 px high
                    // that is Y + 80.
                    int dropdownY = Y + anchorView.getHeight() * 4 / 5;

                    // 距底部至少32dp
                    listLayout.measure(listLayoutParams.width, listLayoutParams.height);

                    final int MARGIN = CommonUtils.dpToPx(context, 32.0F);
                    // Keeps at least 32dp below the list. Example: host 1000, list height 300,
                    // margin 96 and dropdownY 700 give 1096, which is more than 1000, so dropdownY
                    // becomes 604.
                    if (dropdownY + listLayout.getMeasuredHeight() + MARGIN > hostLayout.getHeight()) {
                        dropdownY = hostLayout.getHeight() - listLayout.getMeasuredHeight() - MARGIN;
                    }

                    listLayoutParams.setMargins(dropdownX, dropdownY, 0, 0);
                    listLayout.setLayoutParams(listLayoutParams);
                }
            }
        });
    }

    /**
     * Replaces the options and the subtitle text but does not rebind the views. Call bindViews to
     * show the new subtitle, and reopen an open dropdown to see the new options.
     */
    public final void updateOptions(List<DropdownOption> options, int value) {
        DropdownOption selectedOption = findSelectedOption(options, value);
        this.subtitle = selectedOption.getLabel();

        this.options = options;
    }

    /**
     * 下拉选择器
     */
    interface SelectListener {
        /**
         * @param id 数据ID
         * @return 是否允许选择
         */
        boolean canSelect(int id);
    }
}
