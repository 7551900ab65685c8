/*
 * Shows a paged, pull-to-refresh list of the users followed by the user passed in the intent. A
 * FollowingCache keyed by that user's id loads the pages. The refresh callback replaces the
 * contents of the shared followings list, and the load-more callback appends to it. One
 * UserListAdapter wraps that list, so notifyDataSetChanged shows both kinds of change. The first
 * refresh starts 200 ms after setup, and tapping a row opens that user's profile screen.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.cache.FollowingCache;
import com.galnovio.wonderfie.member.follow.UserListAdapter;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingActivity extends MemberLoginBaseActivity {

    private ListView listView;
    private PullToRefreshView refreshView;
    private View emptyView;

    private UserListAdapter adapter;
    private FollowingCache followingLoader;
    private User user;

    /**
     * The backing list is shared by reference with the adapter and changed only in place. The
     * callbacks also lock on it.
     */
    private List<User> followings = new ArrayList<>();

    @Override
    protected final String getActionBarTitle() {
        return getString(R.string.wf_follow_following);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.user_follow_list;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra("user");
        // The intent must carry a "user" parcelable, because getUserId is called on it straight
        // away.
        followingLoader = new FollowingCache(user.getUserId());

        refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        emptyView = findViewById(R.id.empty_view);
        // With pauseOnScroll false and pauseOnFling true, images keep loading while the list is
        // dragged but pause during a fling. onPause stops the same shared loader.
        refreshView.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView = (ListView) findViewById(android.R.id.list);
        refreshView.setup();
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (user != null) {
                    followingLoader.refresh(followingsCallback);
                }
            }

            @Override
            public void onLoadMore() {
                if (user != null) {
                    followingLoader.loadMore(moreFollowingsCallback);
                }
            }
        });
        listView.setSelection(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                Bundle bundle = new Bundle();
                User u = (User) arg0.getItemAtPosition(arg2);
                ActivityRequest request = new ActivityRequest();
                request.setBundle(bundle);
                bundle.putParcelable("user", u);
                // Every row opens the profile screen named by this string, with no check for the
                // logged-in member's own entry.
                launchActivityByName(request, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
            }
        });
        // The first load is started through the refresh view 200 ms after setup, not directly
        // here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.startRefresh();
            }
        }, 200);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_follow_following);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            // Redraws the rows each time the screen returns, after the adapter updates its
            // following data. The adapter is null until the first page arrives.
            adapter.refreshFollowing();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created during construction, so the handler is bound to the main thread's looper. Both
     * callbacks return it from getHandler.
     */
    private Handler handler = new Handler();

    /**
     * Used for pull-to-refresh. showItems and appendItems both replace the list contents, but only
     * appendItems switches between the empty view and the list. showLoading updates the load-more
     * footer and ends the refresh animation.
     */
    private ListSyncView<User> followingsCallback = new ListSyncView<User>() {

        private List<User> items;

        @Override
        public void showItems(List<User> viewItems) {
            if (isFinishing()) {
                return;
            }
            items = viewItems;
            // A refresh result replaces the list instead of adding to it.
            synchronized (followings) {
                followings.clear();
            }
            synchronized (followings) {
                if (viewItems != null)
                    followings.addAll(viewItems);
                // The adapter is created lazily on the first delivered page, around the same list
                // instance.
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowingActivity.this, followings);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void hideLoading() {
            if (isFinishing()) {
                return;
            }
            // Shows the network error toast and leaves the list as it is.
            Toast.makeText(UserFollowingActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void appendItems(List<User> moreItems) {
            if (isFinishing()) {
                return;
            }
            items = moreItems;
            synchronized (followings) {
                followings.clear();
            }
            synchronized (followings) {
                if (moreItems != null)
                    followings.addAll(moreItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowingActivity.this, followings);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            // Example: an empty or null page leaves size 0, so the empty view is shown and the
            // list is hidden. A page of 5 users shows the list again.
            if (followings.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                refreshView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                refreshView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void showLoading() {
            if (!isFinishing()) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                boolean canMore = followingLoader.isFinished();
                refreshView.setLoadMoreEnabled(canMore);
                if (canMore) {
                    refreshView.showLoadMore();
                }
            }
            // This runs outside the finishing guard, so the pull animation always ends.
            refreshView.onRefreshComplete();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    /**
     * Used for load-more. It only appends, never clears the list or toggles the empty view, and
     * leaves the refresh animation alone.
     */
    private ListSyncView<User> moreFollowingsCallback = new ListSyncView<User>() {

        private List<User> items;

        @Override
        public void showItems(List<User> viewItems) {
            if (isFinishing()) {
                return;
            }
            items = viewItems;
            synchronized (followings) {
                // Example: with 20 users shown, a further page of 20 makes the list 40 long in the
                // same adapter.
                if (viewItems != null)
                    followings.addAll(viewItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowingActivity.this, followings);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void hideLoading() {
            if (isFinishing()) {
                return;
            }
            Toast.makeText(UserFollowingActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void appendItems(List<User> moreItems) {
            if (isFinishing()) {
                return;
            }
            items = moreItems;
            synchronized (followings) {
                if (moreItems != null)
                    followings.addAll(moreItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowingActivity.this, followings);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void showLoading() {
            // Unlike the refresh callback, this returns before touching the footer when the
            // activity is finishing.
            if (isFinishing()) {
                return;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            boolean canMore = followingLoader.isFinished();
            refreshView.setLoadMoreEnabled(canMore);
            if (canMore) {
                refreshView.showLoadMore();
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };
}
