/*
 * Lets the user page through every dock as a large image and open the one on screen with an OK
 * button. The ViewPager, a dot indicator and, when the layout has one, a horizontal strip of tab
 * thumbnails all follow one position. Page changes move the dot and refresh the tab selection, and
 * taps on a dot or a tab move the pager. A layout listener rebuilds the tab strip whenever its
 * scroll view's width changes. Scrolling to the selected tab is posted through scrollHandler.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.adapter.BasePagerAdapter;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.DotView;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockItem;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DockSwitchActivity extends BaseActivity {

    /**
     * Dock keys in DockManager's map order. Pager position, dot index and tab index all refer to
     * this list.
     */
    private List<String> dockKeys = new ArrayList<String>();
    ViewPager pager;
    private DotView dotIndicator;

    HorizontalScrollView tabScroll;
    private LinearLayout tabContainer;

    private Drawable placeholderDrawable;

    /**
     * Marks the tab at the pager position as selected and, if the strip is wider than its
     * viewport, scrolls to it. During the walk, scrollX ends at each tab's right edge (margins
     * included) and tabX is its centre. Example: 280-px tabs, 72-px outer margins, 48-px gaps and
     * a 1080-px view. The fourth of four tabs has tabX 1196 and right edge 1408; 1408 - 1080 = 328
     * > 0, so it is centred at 1196 - 540 = 656. The second tab ends at 680, which fits.
     */
    private void updateTabSelection() {

        if (tabContainer != null) {
            int tabNum = tabContainer.getChildCount();
            for (int i = 0; i < tabNum; i++) {
                tabContainer.getChildAt(i).setSelected(i == pager.getCurrentItem());
            }

            if (tabContainer != null) {
                // Measures with an unspecified width, so the content's full width is known even
                // when it is wider than the scroll view.
                tabContainer.measure(0, 0);
                if (tabContainer.getMeasuredWidth() > tabScroll.getWidth()) {
                    int v = tabContainer.getChildCount();
                    int scrollX = 0;
                    for (int i = 0; i < v; i++) {

                        View child = tabContainer.getChildAt(i);
                        LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                        final int tabX = scrollX + child.getMeasuredWidth() / 2 + tabParams.leftMargin;
                        scrollX += tabParams.rightMargin + tabParams.leftMargin + child.getMeasuredWidth();
                        if (child.isSelected()) {
                            final int contentX = scrollX - tabScroll.getWidth();
                            if (contentX > 0) {
                                scrollTo(tabX - tabScroll.getWidth() / 2);
                            } else {
                                // contentX is zero or negative here. smoothScrollTo keeps the
                                // position inside the scrollable range, so the strip goes to its
                                // start.
                                scrollTo(contentX);
                            }
                            return;
                        }
                    }
                }
            }
        }

    }

    @Override
    protected final int getLayoutId() {

        return R.layout.wf_dock_switch;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {

        dockKeys.clear();
        for (Map.Entry<String, DockItem> dockItem : DockManager.getInstance().getDocks().entrySet()) {
            dockKeys.add(dockItem.getKey());
        }

        // Shown for any dock whose icon has no bundled drawable, in both the pages and the tabs.
        placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        pager = (ViewPager) findViewById(R.id.wf_dock_pager);
        pager.setAdapter(new DockPagerAdapter(this));

        dotIndicator = (DotView) findViewById(R.id.wf_dock_dot_indicator);
        dotIndicator.setDotResId(R.drawable.wf_dock_switch_dot);
        dotIndicator.setDotCount(dockKeys.size());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                dotIndicator.selectDot(position);
                updateTabSelection();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A dot tap moves the pager with animation. When the page changes, that comes back through
        // onPageSelected.
        dotIndicator.listener = new MessageHandler(){
            @Override
            public void handleMessage(Message message){
                int index = dotIndicator.getCurrentIndex();
                pager.setCurrentItem(index, true);
            }
        };

        tabScroll = (HorizontalScrollView) findViewById(R.id.wf_dock_scroll);
        // The tab strip is optional in the layout. Without it, tabContainer and scrollHandler stay
        // null and the tab steps are skipped.
        if (tabScroll != null) {
            tabContainer = (LinearLayout) tabScroll.findViewById(R.id.wf_dock_tab_container);
            scrollHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case 0:
                            tabScroll.smoothScrollTo(msg.arg1, 0);
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        findViewById(R.id.wf_dock_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The current page index picks the key. The dock is added to my docks before it is
                // opened.
                final String uuid = dockKeys.get(pager.getCurrentItem());
                DockItem dock = DockManager.getInstance().getDock(uuid);
                DockManager.getInstance().addMyDock(uuid);
                Analytics.getInstance().trackEventFromResources(R.string.ga_dock_category_select, R.string.ga_dock_action_click, dock.getTrackingLabel());
                DockManager.getInstance().openDock(DockSwitchActivity.this, dock);

            }
        });

        // The pager starts on the first of my docks that is still in dockKeys. If none matches, it
        // stays on page 0.
        List<String> myDocks = DockManager.getInstance().getMyDocks();

        for (String dockKey : myDocks) {
            int index = dockKeys.indexOf(dockKey);
            if (index >= 0) {
                pager.setCurrentItem(index, false);
                break;
            }
        }

    }

    @Override
    protected final String getPageName() {

        return getString(R.string.wf_dock_select_model);
    }

    /**
     * Keeps the page's icon view, so a recycled page skips the findViewById lookup.
     */
    private static final class DockViewHolder {
        ImageView icon;
    }

    private Handler scrollHandler;


    private final class DockPagerAdapter extends BasePagerAdapter {

        private Context context;

        private DockPagerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Reuses convertView when it is given. The icon is the bundled drawable named by the
         * dock's icon value, or the grey placeholder when none exists.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DockItem dock = DockManager.getInstance().getDock(dockKeys.get(position));
            DockViewHolder holder;
            if (convertView == null) {
                holder = new DockViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.wf_dock_detail, parent, false);
                holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (DockViewHolder) convertView.getTag();
            }
            if (holder.icon != null) {

                int res = WFApp.getInstance().getResourceId("drawable", dock.getIcon());

                if (res > 0) {
                    holder.icon.setImageResource(res);
                }else{
                    holder.icon.setImageDrawable(placeholderDrawable);
                }

            }
            return convertView;
        }

        @Override
        public int getCount() {

            return dockKeys.size();
        }
    }

    protected void onResume() {

        super.onResume();


        if (tabScroll != null) {
            // The listener is attached on resume and removed on stop. The tabs are built once the
            // scroll view reports a width.
            tabScroll.addOnLayoutChangeListener(layoutListener);
        }

    }

    protected void onStop() {

        super.onStop();

        if (tabScroll != null) {
            tabScroll.removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Sends the target x as arg1 of a what-0 message with a 1 ms delay. The smooth scroll then
     * runs on a later turn of the message loop, not inside the current call.
     */
    private void scrollTo(final int x) {

        Message msg = Message.obtain(scrollHandler);
        msg.what = 0;
        msg.arg1 = x;
        scrollHandler.sendMessageDelayed(msg, 1);
    }

    // Rebuilds the tab strip whenever the scroll view's width changes.
    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

        // The last width the tabs were built for. Layouts that keep the same width, or report 0,
        // do not trigger a rebuild.
        private int lastWidth;
        @Override
        public void onLayoutChange(View view, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            final int currW = tabScroll.getWidth();
            if (currW > 0 && lastWidth != currW) {
                lastWidth = currW;
                if (tabContainer != null) {
                    tabContainer.removeAllViews();
                    final int dockNum = dockKeys.size();
                    int margin = CommonUtils.dpToPx(DockSwitchActivity.this, 24f);
                    int containerGap = CommonUtils.dpToPx(DockSwitchActivity.this, 16f);
                    // Sizes the tabs so three fit between the outer margins with two gaps. For a
                    // 1080-px view at 3 px per dp, margin 72 and gap 48 give (1080 - 144 - 96) / 3
                    // = 280. The height is then 280 * 455 / 348 = 366 with integer division.
                    int itemW = (tabScroll.getWidth() - margin * 2 - containerGap * 2) / 3;
                    int itemH = itemW * 455 / 348;

                    for (int i = 0; i < dockNum; i++) {

                        String key = dockKeys.get(i);
                        final int idx = i;
                        DockItem dock = DockManager.getInstance().getDock(key);
                        View v = LayoutInflater.from(DockSwitchActivity.this).inflate(R.layout.wf_dock_switch_tab, tabContainer, false);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                        params.width = itemW;
                        // The first tab gets the outer left margin, the last a gap plus the outer
                        // right margin, and the rest a gap. A single dock takes only the first
                        // branch, so it gets no right margin.
                        if (idx == 0) {

                            params.leftMargin = margin;
                        } else if (idx == dockNum - 1) {

                            params.leftMargin = containerGap;
                            params.rightMargin = margin;
                        } else {
                            params.leftMargin = containerGap;
                        }

                        ImageView icon = (ImageView) v.findViewById(R.id.wf_dock_tab_icon);
                        if (icon != null) {
                            int res = WFApp.getInstance().getResourceId("drawable", dock.getIcon());
                            if (res > 0) {
                                icon.setImageResource(res);
                            }else{
                                icon.setImageDrawable(placeholderDrawable);
                            }
                            icon.getLayoutParams().width = itemW;
                            icon.getLayoutParams().height = itemH;
                        }

                        View shade = v.findViewById(R.id.wf_dock_tab_layout);
                        if (shade != null) {
                            shade.getLayoutParams().width = itemW;
                        }
                        TextView title = (TextView) v.findViewById(R.id.wf_dock_tab_title);
                        if (title != null) {
                            String titleStr = WFApp.getInstance().getLocalizedString(dock.getName());
                            // A dock whose localized name is empty shows no title.
                            if (!TextUtils.isEmpty(titleStr)) {
                                title.setVisibility(View.VISIBLE);
                                title.setText(titleStr);
                            } else {
                                title.setVisibility(View.GONE);
                            }
                        }

                        v.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(idx, true);
                            }
                        });
                        tabContainer.addView(v);
                    }
                    // Selection and scroll are reapplied, because the rebuilt tabs start
                    // unselected.
                    updateTabSelection();
                }

            }

        }
    };


}
