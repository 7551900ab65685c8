package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.follow.UserListAdapter;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowListTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    private static UserListAdapter rows(ListView list) {
        // The ListView wraps the row adapter in a HeaderViewListAdapter, so the UserListAdapter is
        // unwrapped here. It returns null until the screen sets an adapter, which is why the first
        // wait checks for null before reading the count.
        return list.getAdapter() == null ? null
                : (UserListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void followersArePagedNamedAndFollowedFromTheList() throws Exception {
        String[] star = Members.member("Star");
        String[] fans = new String[25];
        for (int i = 0; i < fans.length; i++) {
            String[] fan = Members.member("Fan" + i);
            fans[i] = fan[1];
            // Each fan follows the star with its own session, in order Fan0 to Fan24. The
            // assertions below expect the newest follower, Fan24, first and Fan0 last.
            Members.call(fan[0], "follow", "addFollow", "UserNbr", star[1]);
        }
        // the viewer already follows Fan0 (made elsewhere); signing in here brings that over
        String email = "vic" + System.nanoTime() + "@example.org";
        Members.register(email, "pw", "Vic");
        Members.signIn(email, "pw");
        Members.call(MemberManager.getInstance().getLoginInfo(), "follow", "addFollow", "UserNbr", fans[0]);
        MemberManager.getInstance().logout();
        Members.signIn(email, "pw");
        Members.waitFor("my follows to sync", () -> new MyFollowCache().isFollowing(fans[0]));

        User user = new User();
        user.setUserId(star[1]);
        Intent intent = new Intent().putExtra("user", user);
        UserFollowerActivity screen = Robolectric.buildActivity(UserFollowerActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        // The first page must hold 20 of the 25 followers. The UserCache check shows the loaded
        // rows were also stored by UserNbr.
        Members.waitFor("the first page", () -> rows(list) != null && rows(list).getCount() == 20);
        assertEquals("Fan24", ((User) rows(list).getItem(0)).getUserName());
        assertEquals("Fan24", new UserCache().getUser(fans[24]).getUserName());

        PullToRefreshView refresh = (PullToRefreshView) screen.findViewById(R.id.pull_refresh_view);
        Members.waitFor("more to be offered", () -> refresh.getLoadMoreView().getVisibility() == View.VISIBLE);
        refresh.getLoadMoreView().performClick();
        // 25 = 20 + the 5 left. After this last page the load-more view must be GONE.
        Members.waitFor("the second page", () -> rows(list).getCount() == 25);
        assertEquals("Fan0", ((User) rows(list).getItem(24)).getUserName());
        assertEquals(View.GONE, refresh.getLoadMoreView().getVisibility());

        // getView with a null convertView builds a fresh row. Position 24 (Fan0, already followed)
        // must read as following, and position 23 (Fan1, not followed) must read as add.
        View row = rows(list).getView(24, null, list);
        TextView button = (TextView) row.findViewById(R.id.user_follow_btn);
        assertEquals(screen.getString(R.string.wf_follow_ing), button.getText().toString());
        row = rows(list).getView(23, null, list);
        TextView follow = (TextView) row.findViewById(R.id.user_follow_btn);
        assertEquals(screen.getString(R.string.wf_follow_add), follow.getText().toString());
        // The same TextView is clicked twice. Its text flips to following and back, and each flip
        // must be mirrored in MyFollowCache.
        follow.performClick();
        Members.waitFor("following Fan1", () -> follow.getText().toString().equals(screen.getString(R.string.wf_follow_ing)));
        assertTrue(new MyFollowCache().isFollowing(fans[1]));
        follow.performClick();
        Members.waitFor("unfollowing Fan1", () -> follow.getText().toString().equals(screen.getString(R.string.wf_follow_add)));
        assertTrue(!new MyFollowCache().isFollowing(fans[1]));
    }
}
