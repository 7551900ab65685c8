/*
 * Shows a paged, pull-to-refresh list of the followers of the user passed in the intent. A
 * FollowStore keyed by that user's id loads the pages. The refresh callback replaces the contents
 * of the shared followers list, and the load-more callback appends to it. A single UserListAdapter
 * wraps that same list, so notifyDataSetChanged shows both kinds of change. The first refresh
 * starts 200 ms after setup. Tapping a row opens the member's own profile screen for the logged-in
 * member, or another user's profile screen for anyone else.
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
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.follow.UserListAdapter;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UserFollowerActivity extends MemberLoginBaseActivity {

    private ListView listView;
    private PullToRefreshView refreshView;
    private View emptyView;

    private UserListAdapter adapter;
    private FollowStore followerLoader;
    private User user;

    /**
     * The backing list is shared by reference with the adapter. The callbacks change it in place
     * and never swap in a new list, so the adapter always sees the current contents. The list also
     * serves as their lock.
     */
    private List<User> followers = new ArrayList<>();

    @Override
    protected final String getActionBarTitle() {
        return getString(R.string.wf_follow_follower);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.user_follow_list;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        // The intent must carry a "user" parcelable, because getUserId is called on it straight
        // away.
        user = getIntent().getParcelableExtra("user");
        followerLoader = new FollowStore(user.getUserId());

        refreshView = (PullToRefreshView) findViewById(R.id.pull_refresh_view);
        emptyView = findViewById(R.id.empty_view);
        // The scroll listener wraps the shared image loader, which onPause also stops.
        refreshView.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        listView = (ListView) findViewById(android.R.id.list);
        refreshView.setup();
        refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (user != null) {
                    followerLoader.refresh(followersCallback);
                }
            }

            @Override
            public void onLoadMore() {
                if (user != null) {
                    followerLoader.loadMore(moreFollowersCallback);
                }
            }
        });
        listView.setSelection(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                User u = (User) arg0.getItemAtPosition(arg2);
                // isLoggedIn is checked first, so getUserNbr is only compared while a member is
                // logged in. equals is called on that number, not on the tapped user's id.
                if (MemberManager.getInstance().isLoggedIn()
                        && MemberManager.getInstance().getUserNbr().equals(u.getUserId())) {
                    launchActivity(MemberProfileActivity.class);
                } else {
                    Bundle bundle = new Bundle();
                    ActivityRequest request = new ActivityRequest();
                    request.setBundle(bundle);
                    bundle.putParcelable("user", u);
                    // The target is named by a string, so the compiler does not check it.
                    launchActivityByName(request, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
                }
            }
        });
        // The first load is not started here directly. It is started through the refresh view 200
        // ms after setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.startRefresh();
            }
        }, 200);
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_follow_follower);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows each time the screen returns, after the adapter updates its following
        // data. The adapter is null until the first page arrives.
        if (adapter != null) {
            adapter.refreshFollowing();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Created while the activity is constructed, so the handler is bound to the main thread's
     * looper. Both callbacks hand it out through getHandler.
     */
    private Handler handler = new Handler();

    /**
     * Used for pull-to-refresh. Both showItems and appendItems replace the list contents with the
     * delivered page, but only appendItems switches between the empty view and the list.
     * showLoading updates the load-more state and ends the refresh animation.
     */
    private ListSyncView<User> followersCallback = new ListSyncView<User>() {

        private List<User> items;

        @Override
        public void showItems(List<User> viewItems) {
            if (isFinishing()) {
                return;
            }
            items = viewItems;
            // The refresh result replaces the list instead of adding to it.
            synchronized (followers) {
                followers.clear();
            }
            synchronized (followers) {
                if (viewItems != null)
                    followers.addAll(viewItems);
                // The adapter is created lazily on the first delivered page, around the same list
                // instance, and is kept afterwards.
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowerActivity.this, followers);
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
            // Shows the network error toast and leaves the list unchanged.
            Toast.makeText(UserFollowerActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void appendItems(List<User> moreItems) {
            if (isFinishing()) {
                return;
            }
            items = moreItems;
            synchronized (followers) {
                followers.clear();
            }
            synchronized (followers) {
                if (moreItems != null)
                    followers.addAll(moreItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowerActivity.this, followers);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
            // Example: a refresh that delivers an empty or null page leaves size 0, so the empty
            // view is shown and the refresh view is hidden. A page of 3 users reverses this.
            if (followers.size() == 0) {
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
                // hasMore decides whether the load-more footer is enabled and shown.
                boolean canMore = followerLoader.hasMore();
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
     * does not call onRefreshComplete.
     */
    private ListSyncView<User> moreFollowersCallback = new ListSyncView<User>() {

        private List<User> items;

        @Override
        public void showItems(List<User> viewItems) {
            if (isFinishing()) {
                return;
            }
            items = viewItems;
            synchronized (followers) {
                // Example: with 20 followers shown, a further page of 20 makes the list 40 long in
                // the same adapter.
                if (viewItems != null)
                    followers.addAll(viewItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowerActivity.this, followers);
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
            Toast.makeText(UserFollowerActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void appendItems(List<User> moreItems) {
            if (isFinishing()) {
                return;
            }
            items = moreItems;
            synchronized (followers) {
                if (moreItems != null)
                    followers.addAll(moreItems);
                if (adapter == null) {
                    adapter = new UserListAdapter(UserFollowerActivity.this, followers);
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void showLoading() {
            if (isFinishing()) {
                return;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            boolean canMore = followerLoader.hasMore();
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
