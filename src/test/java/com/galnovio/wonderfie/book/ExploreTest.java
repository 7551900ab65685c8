/*
 * Robolectric tests of the book explore screens, run against the test backend server: each test
 * puts albums (and, for the category screen, explore categories) on the server, opens a screen,
 * waits through Members.waitFor until the views show the expected data, then asserts on the tabs,
 * the pager and the album grids. openFromShelf is shared by the first two tests; it clicks the
 * shelf's explore entry and builds the explore activity from the intent that click started. The
 * third test hosts the older album grid in its own activity, OldExplore.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.gui.BookExplore2Activity;
import com.galnovio.wonderfie.book.gui.BookExploreDetailActivity;
import com.galnovio.wonderfie.book.gui.BookListFragment;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    /**
     * Used to read the string resources that the tests match tab and entry texts against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The shelf's explore entry (config.ini enables it) opens the explore screen. */
    private BookExplore2Activity openFromShelf() throws Exception {
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        TestSupport.run(200);
        Explore.withText(shelf.getWindow().getDecorView(), app.getString(R.string.wf_book_explore)).performClick();
        // Robolectric records the started intent rather than opening the activity, so the explore
        // activity is built from that intent and receives whatever extras the shelf put on it.
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookExplore2Activity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(BookExplore2Activity.class, started).setup().get();
    }

    @Test
    public void exploreShowsCategoryTabsAndACategoryGridThatRefreshesAndLoadsMore() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String bob = Members.member("Bob")[1];
        List<String> travel = new ArrayList<String>();
        for (int i = 0; i < 25; i++) {
            travel.add(server.putAlbum(bob, "Trip " + i, "", Books.pages(1)));
        }
        // Derived from the clock, so the category numbers and names differ from run to run; for
        // example, a remainder of 4321 gives category 5321 named "Travel5321" and category 5322
        // named "Food5322".
        int travelNbr = 1000 + (int) (System.nanoTime() % 100000);
        // The two categories get opposite boolean flags; the later checks expect the purchased
        // mark on Travel only, and a grid of 25 albums in Travel against one album in Food.
        server.putExploreCategory(travelNbr, "Travel" + travelNbr, true, true, true, true, travel.toArray(new String[0]));
        server.putExploreCategory(travelNbr + 1, "Food" + travelNbr, false, false, false, false,
                server.putAlbum(bob, "Soup", "", Books.pages(1)));

        BookExplore2Activity explore = openFromShelf();
        // Both conditions are checked because the tab strip can exist before its tabs are filled;
        // the wait ends only once the Food tab's text is found.
        Members.waitFor("the category tabs", () -> explore.findViewById(R.c.aC) != null
                && Explore.withText(explore.findViewById(R.c.aC), "Food" + travelNbr) != null);
        LinearLayout tabs = explore.findViewById(R.c.aC);
        View travelTab = Explore.withText(tabs, "Travel" + travelNbr);
        View foodTab = Explore.withText(tabs, "Food" + travelNbr);
        // The text views sit inside a tab view, so their parents are the tab strip's children, and
        // those indices are compared with the pager's current item below.
        int travelIndex = tabs.indexOfChild((View) travelTab.getParent());
        int foodIndex = tabs.indexOfChild((View) foodTab.getParent());
        // the purchased mark shows on the marked category only
        assertEquals(View.VISIBLE, ((View) travelTab.getParent()).findViewById(R.c.aa).getVisibility());
        assertEquals(View.GONE, ((View) foodTab.getParent()).findViewById(R.c.aa).getVisibility());

        // a tab turns the pager to its category and marks itself
        ViewPager pager = explore.findViewById(R.c.cc);
        ((View) travelTab.getParent()).performClick();
        TestSupport.run(100);
        assertEquals(travelIndex, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(travelIndex).isSelected());
        ((View) foodTab.getParent()).performClick();
        TestSupport.run(100);
        assertEquals(foodIndex, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(foodIndex).isSelected() && !tabs.getChildAt(travelIndex).isSelected());

        // the travel grid: a first page of 24, pulling reloads it, dragging at the end brings the 25th
        ((View) travelTab.getParent()).performClick();
        TestSupport.run(100);
        // The category page's grid is read from the fragment at the travel tab's index.
        View page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(travelIndex).getView();
        GridView grid = page.findViewById(R.c.F);
        // 25 albums were put, so stopping at 24 shows that the first load is a single page of 24.
        Members.waitFor("the first 24 albums", () -> Explore.albums(grid).size() == 24);
        // The first page keeps the order in which the albums were put on the server.
        assertEquals(travel.subList(0, 24), Explore.albums(grid));
        SwipeRefreshLayout refresh = page.findViewById(R.c.bj);
        Explore.pull(refresh);
        Members.waitFor("the reload", () -> !refresh.isRefreshing());
        // Still 24 after the pull, so a reload replaces the first page rather than adding to it.
        assertEquals(24, Explore.albums(grid).size());
        Explore.dragForMore(refresh, grid);
        Members.waitFor("all 25 albums", () -> Explore.albums(grid).size() == 25);
        // After the drag, all 25 are shown in put order, with the 25th album last.
        assertEquals(travel, Explore.albums(grid));

        // an album of the grid opens its explore detail
        grid.performItemClick(null, 0, 0);
        Intent detail = shadowOf(explore).getNextStartedActivity();
        assertEquals(BookExploreDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void theFollowingTabShowsTheAlbumsOfFollowedMembers() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        // A new user id on each run, so registering does not clash with an account from an earlier
        // run.
        String userid = "fan" + System.nanoTime() + "@example.org";
        Members.register(userid, "pw", "Ann");
        String bob = Members.member("Bob")[1];
        String cat = Members.member("Cat")[1];
        String bobs = server.putAlbum(bob, "Bob's trip", "", Books.pages(1));
        server.putAlbum(cat, "Cat's trip", "", Books.pages(1));
        Members.signIn(userid, "pw");
        BookListMainActivity shelf = Robolectric.buildActivity(BookListMainActivity.class).setup().get();
        // Only Bob is followed, so Cat's album must not appear on the following tab.
        assertTrue(MyFollowCache.addFollow(shelf, bob));

        BookExplore2Activity explore = openFromShelf();
        Members.waitFor("the tabs", () -> explore.findViewById(R.c.aC) != null
                && ((LinearLayout) explore.findViewById(R.c.aC)).getChildCount() > 0);
        LinearLayout tabs = explore.findViewById(R.c.aC);
        // the first tab is the following page
        assertEquals(app.getString(R.string.wf_follow_following),
                ((android.widget.TextView) tabs.getChildAt(0).findViewById(R.c.bT)).getText().toString());
        ViewPager pager = explore.findViewById(R.c.cc);
        View page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView();
        GridView grid = page.findViewById(R.c.F);
        Members.waitFor("Bob's album", () -> Explore.albums(grid).contains(bobs));
        // The following grid holds exactly Bob's one album, even though Cat's was also put on the
        // server.
        assertEquals(java.util.Collections.singletonList(bobs), Explore.albums(grid));

        // 31 albums in all, come in one pull: a first page of 30, dragging at the end brings the last
        server.tickPageSize = 40;
        for (int i = 0; i < 30; i++) {
            server.putAlbum(bob, "Bob's day " + i, "", Books.pages(1));
        }
        Explore.pull(page.findViewById(R.c.bk));
        // Bob now has 31 albums, and this wait requires the pull to show 30 of them.
        Members.waitFor("the first 30 albums", () -> Explore.albums(grid).size() == 30);
        server.tickPageSize = 20;
        Explore.dragForMore(page.findViewById(R.c.bj), grid);
        // The last of the 31 albums shows only after the drag at the end of the grid.
        Members.waitFor("all 31 albums", () -> Explore.albums(grid).size() == 31);
    }

    /** The older explore screen's grid of every public album, hosted as a screen would. */
    public static class OldExplore extends Members.Host {
        @Override
        protected void onAfterContent(android.os.Bundle savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(com.galnovio.wonderfiemember.R.id.fragment_container, new BookListFragment()).commit();
        }
    }

    @Test
    public void theOlderGridShowsAllPublicAlbumsAndRefreshes() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String bob = Members.member("Bob")[1];
        String first = server.putAlbum(bob, "First", "", Books.pages(1));
        // setup runs the activity through creation and resume, so the fragment is attached and its
        // views can be found.
        OldExplore screen = Robolectric.buildActivity(OldExplore.class).setup().get();
        GridView grid = screen.findViewById(R.c.F);
        SwipeRefreshLayout refresh = screen.findViewById(R.c.bj);
        Explore.pull(refresh);
        // The first pull must both end and show the album put before the screen opened.
        Members.waitFor("the public albums", () -> !refresh.isRefreshing() && Explore.albums(grid).contains(first));
        // Put after the first load, so the following wait shows that a second pull fetches albums
        // added since.
        String second = server.putAlbum(bob, "Second", "", Books.pages(1));
        Explore.pull(refresh);
        Members.waitFor("the new album", () -> Explore.albums(grid).contains(second));
    }
}
