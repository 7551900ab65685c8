/*
 * Checks the member screens that show liked albums, a member's albums and a member's profile, each
 * filled from the local test backend. Each test creates members, albums and likes through Members
 * and the server, signs in where the screen needs a viewer, opens the screen with open(), then
 * waits with Members.waitFor until the grid's album ids, read by Explore.albums, match the
 * expected ones in order. The profile test also follows the member and checks which screens its
 * taps start and what they are given.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.gui.BookLikeListActivity;
import com.galnovio.wonderfie.book.gui.UserAlbumActivity;
import com.galnovio.wonderfie.book.gui.UserBookLikeListActivity;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the member the screens read from the user extra; only its id and name are set.
     */
    private static User user(String nbr, String name) {
        User user = new User();
        user.setUserId(nbr);
        user.setUserName(name);
        return user;
    }

    /**
     * A null user opens the screen with no user extra at all, as the test of the signed-in
     * member's own likes does.
     */
    private <T extends Activity> T open(Class<T> screen, User user) {
        Intent intent = new Intent(app, screen);
        if (user != null) {
            intent.putExtra("user", user);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Looks the id up from the window's decor view, so any view in the screen's layout can be
     * read.
     */
    private static String text(Activity screen, int id) {
        return Members.text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void myLikedAlbumsShowWhatTheMemberLikes() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        // The nanosecond suffix gives each run a new account id, so registering does not meet an
        // account made earlier.
        String userid = "liker" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        // The second element of what Members.member returns is the id used below as the member's
        // user id.
        String bob = Members.member("Bob")[1];
        String liked = server.putAlbum(bob, "Liked", "", Books.pages(1));
        server.putAlbum(bob, "Not liked", "", Books.pages(1));
        // Ann likes only the first of Bob's two albums, so the grid must hold exactly that one.
        server.albumReaction(me, liked, null);
        Members.signIn(userid, "pw");

        BookLikeListActivity likes = open(BookLikeListActivity.class, null);
        GridView grid = likes.findViewById(R.c.I);
        // The wait ends as soon as the liked album shows; the assert then requires it to be the
        // only entry.
        Members.waitFor("the liked album", () -> Explore.albums(grid).contains(liked));
        assertEquals(Collections.singletonList(liked), Explore.albums(grid));
    }

    @Test
    public void anotherMembersLikedAlbumsShow() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String bob = Members.member("Bob")[1];
        String cat = Members.member("Cat")[1];
        String first = server.putAlbum(cat, "First", "", Books.pages(1));
        String second = server.putAlbum(cat, "Second", "", Books.pages(1));
        server.albumReaction(bob, first, null);
        server.albumReaction(bob, second, null);

        UserBookLikeListActivity likes = open(UserBookLikeListActivity.class, user(bob, "Bob"));
        GridView grid = likes.findViewById(R.c.F);
        Members.waitFor("Bob's likes", () -> Explore.albums(grid).size() == 2);
        // Bob liked first and then second, and the grid must list second before first.
        assertEquals(Arrays.asList(second, first), Explore.albums(grid));
    }

    @Test
    public void aProfileShowsCountsFollowsAndOpensItsListsAndAlbums() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "visitor" + System.nanoTime() + "@example.org";
        Members.register(userid, "pw", "Ann");
        String bob = Members.member("Bob")[1];
        String cat = Members.member("Cat")[1];
        String trip = server.putAlbum(bob, "Trip", "", Books.pages(1));
        String home = server.putAlbum(bob, "Home", "", Books.pages(1));
        // Bob likes one album of Cat's, which gives his profile its likes count of 1.
        server.albumReaction(bob, server.putAlbum(cat, "Cat's", "", Books.pages(1)), null);
        Members.signIn(userid, "pw");

        UserProfileActivity profile = open(UserProfileActivity.class, user(bob, "Bob"));
        assertEquals("Bob", text(profile, R.c.bT));
        // albums 2, likes 1, following 0, followers 0
        Members.waitFor("the counts", () -> "2".equals(text(profile, R.c.bF)) && "1".equals(text(profile, R.c.bN)));
        assertEquals("0/0", text(profile, R.c.bO) + "/" + text(profile, R.c.bQ));
        // Bob's albums, newest first
        GridView grid = profile.findViewById(R.c.F);
        Members.waitFor("Bob's albums", () -> Explore.albums(grid).size() == 2);
        assertEquals(Arrays.asList(home, trip), Explore.albums(grid));

        // follow: the button turns to following, chat shows, Bob has a follower
        assertEquals(app.getString(R.string.wf_follow_add), text(profile, R.c.bM));
        assertEquals(View.GONE, profile.findViewById(R.c.aE).getVisibility());
        profile.findViewById(R.c.bM).performClick();
        // The follow goes to the server asynchronously, so the wait watches the button's text;
        // only then are the followers count and the newly shown view checked.
        Members.waitFor("following", () -> app.getString(R.string.wf_follow_ing).equals(text(profile, R.c.bM)));
        assertEquals("1", text(profile, R.c.bQ));
        assertEquals(View.VISIBLE, profile.findViewById(R.c.aE).getVisibility());

        // following, followers and likes open their lists for Bob
        profile.findViewById(R.c.E).performClick();
        // Each started intent is taken from the shadow's queue in click order; the following list
        // must carry Bob's id, so it is opened for him and not for the signed-in visitor.
        Intent following = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserFollowingActivity.class.getName(), following.getComponent().getClassName());
        assertEquals(bob, ((User) following.getParcelableExtra("user")).getUserId());
        profile.findViewById(R.c.D).performClick();
        assertEquals(UserFollowerActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.c.av).performClick();
        Intent likes = shadowOf(profile).getNextStartedActivity();
        assertEquals(UserBookLikeListActivity.class.getName(), likes.getComponent().getClassName());
    }

    @Test
    public void aMembersAlbumsGridShowsTheirAlbums() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String bob = Members.member("Bob")[1];
        String trip = server.putAlbum(bob, "Trip", "", Books.pages(1));

        UserAlbumActivity albums = open(UserAlbumActivity.class, user(bob, "Bob"));
        GridView grid = albums.findViewById(R.c.F);
        Members.waitFor("Bob's album", () -> Explore.albums(grid).contains(trip));
        assertEquals(Collections.singletonList(trip), Explore.albums(grid));
    }
}
