/*
 * Shows explore book categories as a row of tabs over a ViewPager, with one fragment per category.
 * Both the initial load, posted to refreshLayout, and pull-to-refresh send the same
 * BookListHandler request. A result whose isSuccess() is true shows the empty view and its
 * message; otherwise the returned categories fill the shared categories list. For a logged-in
 * member with entries in MyFollowCache, a null entry goes first and stands for the following tab,
 * which the adapter maps to BookFollowListFragment. The content is then switched to the
 * tab-and-pager layout, the tabs are sized to equal widths, and selectCategory keeps the tab
 * selection in step with the pager.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.book.action.BookListHandler;
import com.galnovio.wonderfie.book.download.DownloadController;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfiebook.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class BookExplore2Activity extends BaseActivity {
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    /**
     * Created lazily on the first load and reused by later refreshes.
     */
    private BookListHandler exploreLoader;
    /**
     * One category per tab and per pager page, by index; a null element is the following tab and
     * can only be at index 0.
     */
    List<BookExpCg> categories = new ArrayList<BookExpCg>();
    ViewPager categoryPager;
    CategoryPagerAdapter pagerAdapter;
    LinearLayout categoryTabs;

    /**
     * Holds the inflated header at first; once categories arrive it is cleared and given the
     * inflated body.
     */
    LinearLayout headerContainer;

    @Override
    protected final int getLayoutId() {
        return R.d.N;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        // Paired with stopDownloads in onDestroy.
        DownloadController.startDownloads();

        headerContainer = (LinearLayout) findViewById(R.c.aL);
        View header = LayoutInflater.from(this).inflate(R.d.s, headerContainer, false);
        headerContainer.addView(header);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.c.bk);
        emptyView = (TextView) findViewById(R.c.bU);
        refreshLayout.setColorSchemeColors(Color.parseColor("#679c00"));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same steps as the initial load posted below. The two
                // bodies are identical, so they stay consistent only if a change to one is also
                // made to the other.
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                if (exploreLoader == null) {
                    exploreLoader = new BookListHandler(BookExplore2Activity.this);
                }
                Request request = new Request();
                request.setBackground(true);
                exploreLoader.startRequest(2016022001, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (!isFinishing()) {
                            // When isSuccess() returns true, the spinner stops and the empty view
                            // and the result's message are shown; the category data is read only
                            // in the else branch.
                            if (result.isSuccess()) {
                                refreshLayout.setRefreshing(false);
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(BookExplore2Activity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                // The result data is cast to the category list.
                                List<BookExpCg> exploreCategories = (List<BookExpCg>) result.getData();
                                // The empty view is shown only to guests with no categories. A
                                // logged-in member with no categories still reaches the
                                // tab-building branch, which may then add only the following tab.
                                if (exploreCategories.size() == 0 && !MemberManager.getInstance().isLoggedIn()) {
                                    refreshLayout.setRefreshing(false);
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    categories.clear();
                                    // Null placeholder at index 0 for the following tab, added
                                    // only when the member is logged in and MyFollowCache lists at
                                    // least one number.
                                    if (MemberManager.getInstance().isLoggedIn() && new MyFollowCache().listNbrs().size() > 0) {
                                        categories.add(null);
                                    }
                                    categories.addAll(exploreCategories);
                                    headerContainer.removeAllViews();
                                    View body = LayoutInflater.from(BookExplore2Activity.this).inflate(R.d.p, headerContainer, false);
                                    headerContainer.addView(body);
                                    // After this call findViewById searches the new R.d.p content,
                                    // so the tab row and pager below come from it.
                                    setContentView(R.d.p);
                                    categoryTabs = (LinearLayout) findViewById(R.c.aC);
                                    categoryPager = (ViewPager) findViewById(R.c.cc);
                                    LayoutInflater inflater = LayoutInflater.from(BookExplore2Activity.this);
                                    int length = categories.size();
                                    for (int i = 0; i < length; i++) {
                                        // Copied into a final local so each tab's click listener
                                        // keeps its own page index.
                                        final int index = i;
                                        BookExpCg cg = categories.get(i);
                                        View tab = inflater.inflate(R.d.t, categoryTabs, false);
                                        TextView title = (TextView) tab.findViewById(R.c.bT);
                                        View mark = tab.findViewById(R.c.aa);
                                        // A real category shows its label, and the mark only when
                                        // it is purchased; the null placeholder shows the
                                        // following label with no mark.
                                        if (cg != null) {
                                            title.setText(cg.getLabel());
                                            if (cg.isPurchased()) {
                                                mark.setVisibility(View.VISIBLE);
                                            } else {
                                                mark.setVisibility(View.GONE);
                                            }
                                        } else {
                                            title.setText(R.string.wf_follow_following);
                                            mark.setVisibility(View.GONE);
                                        }
                                        categoryTabs.addView(tab);
                                        tab.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Jumps without smooth scrolling and skips the call
                                                // when that page is already current.
                                                if (categoryPager.getCurrentItem() != index) {
                                                    categoryPager.setCurrentItem(index, false);
                                                }
                                            }
                                        });
                                    }
                                    pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
                                    categoryPager.setAdapter(pagerAdapter);
                                    categoryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                            selectCategory(position);
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {

                                        }
                                    });
                                    // The page listener fires only on later page changes, so the
                                    // first tab is marked selected here directly.
                                    selectCategory(0);
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    Display display = getWindowManager().getDefaultDisplay();
                                    display.getMetrics(metrics);
                                    int tabWidth;
                                    int tabCount = categoryTabs.getChildCount();
                                    if (tabCount > 0) {
                                        // Equal widths from the screen width with integer
                                        // division: 1080 px over 4 tabs gives 270 px each, and
                                        // 1080 over 7 gives 154, leaving 2 px unused.
                                        tabWidth = metrics.widthPixels / tabCount;
                                        for (int i = 0; i < tabCount; i++) {
                                            // Changes the existing params objects in place; the
                                            // tabs were inflated with categoryTabs as parent, so
                                            // their params are LinearLayout.LayoutParams.
                                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) categoryTabs.getChildAt(i).getLayoutParams();
                                            lp.width = tabWidth;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        // Initial load, posted so it runs after onAfterContent returns; the same steps as
        // onRefresh above.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                emptyView.setVisibility(View.GONE);
                if (exploreLoader == null) {
                    exploreLoader = new BookListHandler(BookExplore2Activity.this);
                }
                Request request = new Request();
                request.setBackground(true);
                exploreLoader.startRequest(2016022001, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (!isFinishing()) {
                            if (result.isSuccess()) {
                                refreshLayout.setRefreshing(false);
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(BookExplore2Activity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                List<BookExpCg> exploreCategories = (List<BookExpCg>) result.getData();
                                if (exploreCategories.size() == 0 && !MemberManager.getInstance().isLoggedIn()) {
                                    refreshLayout.setRefreshing(false);
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    categories.clear();
                                    // Same null placeholder rule as in onRefresh: logged in and at
                                    // least one followed number.
                                    if (MemberManager.getInstance().isLoggedIn() && new MyFollowCache().listNbrs().size() > 0) {
                                        categories.add(null);
                                    }
                                    categories.addAll(exploreCategories);
                                    headerContainer.removeAllViews();
                                    View body = LayoutInflater.from(BookExplore2Activity.this).inflate(R.d.p, headerContainer, false);
                                    headerContainer.addView(body);
                                    // From here findViewById resolves against the R.d.p content.
                                    setContentView(R.d.p);
                                    categoryTabs = (LinearLayout) findViewById(R.c.aC);
                                    categoryPager = (ViewPager) findViewById(R.c.cc);
                                    LayoutInflater inflater = LayoutInflater.from(BookExplore2Activity.this);
                                    int length = categories.size();
                                    for (int i = 0; i < length; i++) {
                                        final int index = i;
                                        BookExpCg cg = categories.get(i);
                                        View tab = inflater.inflate(R.d.t, categoryTabs, false);
                                        TextView title = (TextView) tab.findViewById(R.c.bT);
                                        View mark = tab.findViewById(R.c.aa);
                                        if (cg != null) {
                                            title.setText(cg.getLabel());
                                            if (cg.isPurchased()) {
                                                mark.setVisibility(View.VISIBLE);
                                            } else {
                                                mark.setVisibility(View.GONE);
                                            }
                                        } else {
                                            title.setText(R.string.wf_follow_following);
                                            mark.setVisibility(View.GONE);
                                        }
                                        categoryTabs.addView(tab);
                                        tab.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (categoryPager.getCurrentItem() != index) {
                                                    categoryPager.setCurrentItem(index, false);
                                                }
                                            }
                                        });
                                    }
                                    // A new adapter is created on each successful load, and it
                                    // reads categories by index.
                                    pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
                                    categoryPager.setAdapter(pagerAdapter);
                                    categoryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                            selectCategory(position);
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {

                                        }
                                    });
                                    // The listener does not fire for the initial page, so the
                                    // first tab is selected directly.
                                    selectCategory(0);
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    Display display = getWindowManager().getDefaultDisplay();
                                    display.getMetrics(metrics);
                                    int tabWidth;
                                    int tabCount = categoryTabs.getChildCount();
                                    if (tabCount > 0) {
                                        // Same equal-width split as in onRefresh; any remainder
                                        // pixels stay unused.
                                        tabWidth = metrics.widthPixels / tabCount;
                                        for (int i = 0; i < tabCount; i++) {
                                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) categoryTabs.getChildAt(i).getLayoutParams();
                                            lp.width = tabWidth;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Selects only the tab at position and clears the rest; a position past the tab count leaves
     * every tab unselected.
     */
    private void selectCategory(int position) {
        int count = categoryTabs.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = categoryTabs.getChildAt(i);
            child.setSelected(position == i);
        }
    }


    /**
     * Pages map one to one onto categories by index. getItem first looks in fragmentCache, whose
     * soft references the garbage collector may clear, and builds a new fragment when no live one
     * is cached: BookFollowListFragment for the null placeholder and BookExpListFragment for a
     * category.
     */
    private final class CategoryPagerAdapter extends FragmentStatePagerAdapter {
        SparseArrayCompat<SoftReference<Fragment>> fragmentCache = new SparseArrayCompat<SoftReference<Fragment>>();

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows the live categories list, which is refilled before each new
            // adapter is created.
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            SoftReference<Fragment> cached = fragmentCache.get(position);
            Fragment fragment = cached != null ? cached.get() : null;
            if (fragment == null) {
                if (categories.get(position) == null) {
                    fragment = BookFollowListFragment.newInstance();
                } else {
                    fragment = BookExpListFragment.newInstance(categories.get(position));
                }
            }
            // Stored again even on a cache hit, replacing the entry with a fresh reference to the
            // same fragment.
            fragmentCache.put(position, new SoftReference<Fragment>(fragment));
            return fragment;
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_bookexplore);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_explore);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the downloads started in onAfterContent.
        DownloadController.stopDownloads();
        // Nulls these view fields and swaps in an empty View, so the activity no longer references
        // the hierarchy it inflated.
        refreshLayout = null;
        emptyView = null;
        setContentView(new View(this));
    }

}
