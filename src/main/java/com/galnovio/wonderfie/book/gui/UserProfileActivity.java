/*
 * Shows one user's profile, taken from the "user" intent extra: photo, name, four counters, a
 * follow toggle, a chat button and an embedded BookListFragment3 of their albums. Each onResume
 * first redraws from local caches. A worker thread then refreshes the user record, the user counts
 * and, for a logged-in viewer, the viewer's follow list, and posts redraws back to the UI thread
 * only when something changed. loginWithFacebook sets follow and chat visibility from
 * MemberManager and MyFollowCache, and refreshStats copies the counters from UserCountCache, so
 * both can be called again whenever those caches change. onClick routes taps by view id.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.Counters;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

public class UserProfileActivity extends MemberLoginBaseActivity implements View.OnClickListener {
	
    /**
     * Set in onAfterContent from the intent and then used without null checks throughout, so the
     * extra must be present.
     */
    User user;

    private UserPhotoView photoView;
    private TextView nameView;
    private TextView followButton;
    private View chatButton;
    private TextView photoCountView;
    private TextView followerCountView;
    private TextView followingCountView;
    private TextView likeCountView;
    private View likeBookButton;
    private View followingButton;
    private View followerButton;


    @Override
    protected final int getLayoutId() {
        return R.d.W;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra("user");

        photoView = (UserPhotoView) findViewById(R.c.as);
        // The photo is for display only; taps on it are disabled.
        photoView.setClickable(false);
        nameView = (TextView) findViewById(R.c.bT);
        followButton = (TextView) findViewById(R.c.bM);
        chatButton = findViewById(R.c.aE);
        photoCountView = (TextView) findViewById(R.c.bF);
        followerCountView = (TextView) findViewById(R.c.bQ);
        followingCountView = (TextView) findViewById(R.c.bO);
        likeCountView = (TextView) findViewById(R.c.bN);
        likeBookButton = findViewById(R.c.av);

        followingButton = findViewById(R.c.E);
        followerButton  = findViewById(R.c.D);

        followButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        likeBookButton.setOnClickListener(this);
        followingButton.setOnClickListener(this);
        followerButton.setOnClickListener(this);

        // Added only on first creation; after a configuration change the fragment manager restores
        // the one already added under "user_album", and adding again would stack a duplicate.
        if (savedInstanceState == null){
            BookListFragment3 fragment = new BookListFragment3();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.c.aL, fragment, "user_album").commit();
		}
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_user_profile);
    }

    @Override
    protected final String getHeaderTitle() {
        return getString(R.string.wf_member_user_profile);
    }

	final void loginWithFacebook() {
		// On one's own profile, follow and chat are hidden entirely; otherwise the follow button
		// reflects the cached follow state, and chat is shown only while following.
		if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
            followButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
		} else {
			boolean following = new MyFollowCache().isFollowing(user.getUserId());
			if (following){
				followButton.setText(R.string.wf_follow_ing);
				followButton.setBackgroundResource(R.drawable.user_btn_follow);
				chatButton.setVisibility(View.VISIBLE);
			} else {
				followButton.setText(R.string.wf_follow_add);
				followButton.setBackgroundResource(R.drawable.user_btn_not_follow);
				chatButton.setVisibility(View.GONE);
			}
            followButton.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume from the parcelled user and the local caches, so the screen is
        // filled before any network work finishes.
        photoView.setUser(user);
        nameView.setText(user.getUserName());
        loginWithFacebook();
		refreshStats();
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserCache userCache = new UserCache();
				boolean refreshSuccess = true;
				// The network refresh runs only when the cache has no entry for this user; a
				// cached user counts as success, so the error toast appears only when that refresh
				// fails.
				User latestUser = userCache.getUser(user.getUserId());
				if (latestUser == null) {
					refreshSuccess = userCache.refreshUser(UserProfileActivity.this, user);
				}
				if (!refreshSuccess) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								Toast.makeText(UserProfileActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				// refreshUserCount reports whether the stored counts changed; refreshStats is
				// posted only in that case.
				boolean stateChanged = UserCountCache.refreshUserCount(UserProfileActivity.this, user.getUserId());
				if (stateChanged) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshStats();
						}
					});
				}
				// The viewer's follow pages are synced only while MyFollowCache reports them
				// unfinished; a successful sync redraws the follow button, because its state
				// depends on that cache.
				if (MemberManager.getInstance().isLoggedIn()){//Sync my follows
					if (!MyFollowCache.isFinishSynced()) {
						if (MyFollowCache.syncFollowPages()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loginWithFacebook();
								}
							});
						}
					}
				}
			}
		}).start();
    }
	
	final void refreshStats(){
		// Mapping as UserCountCache stores it: end value is the photo count, start is likes, min is
		// following, max is followers. Nothing changes when no counters are cached.
		Counters userCount = new UserCountCache().getUserCount(user.getUserId());
		if (userCount != null) {
			photoCountView.setText(String.valueOf(userCount.getEndValue()));
			likeCountView.setText(String.valueOf(userCount.getStartValue()));
			followingCountView.setText(String.valueOf(userCount.getMinValue()));
			followerCountView.setText(String.valueOf(userCount.getMaxValue()));
		}
	}

    @Override
    public void onClick(View view) {
        // The ids compared here are the ones each button was looked up with in onAfterContent.
        final int viewId = view.getId();
        if (viewId == R.c.bM){
			// The toggle runs on a worker behind a loading dialog: the cache is read again to
			// choose between removing and adding the follow, then the button and counters are
			// redrawn and the dialog dismissed on the UI thread.
			if (MemberManager.getInstance().isLoggedIn()) {
				WFApp.getInstance().showLoadingDialog(this, getString(R.string.wf_basic_loading), false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (new MyFollowCache().isFollowing(user.getUserId())) {
							new MyFollowCache().removeFollow(UserProfileActivity.this, user.getUserId());
						} else {
							new MyFollowCache().addFollow(UserProfileActivity.this, user.getUserId());
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loginWithFacebook();
								refreshStats();
								WFApp.getInstance().dismissLoadingDialog();
							}
						});
					}
				}).start();
			} else {
                logoutFacebook();
			}

        } else if (viewId == R.c.E) {
		    ActivityRequest request = new ActivityRequest();
		    Bundle b = new Bundle();
		    b.putParcelable("user", user);
		    request.setBundle(b);
		    launchActivity(request, UserFollowingActivity.class);
        } else if (viewId == R.c.D) {
		    ActivityRequest request = new ActivityRequest();
		    Bundle b = new Bundle();
		    b.putParcelable("user", user);
		    request.setBundle(b);
		    launchActivity(request, UserFollowerActivity.class);
		} else if (viewId == R.c.av) {
			// Your own likes open BookLikeListActivity with no extras; another user's likes open
			// UserBookLikeListActivity with that user parcelled under "user", which that screen
			// requires.
			if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
				launchActivity(null, BookLikeListActivity.class);
			} else {
				ActivityRequest request = new ActivityRequest();
				Bundle b = new Bundle();
				b.putParcelable("user", user);
				request.setBundle(b);
				launchActivity(request, UserBookLikeListActivity.class);
			}
        } else if (viewId == R.c.aE) {
			// Chat starts only for a logged-in viewer and never with oneself; the chat screen is
			// launched by class name, with the other user's id under "ChatId".
			if (MemberManager.getInstance().isLoggedIn()) {
				if (!MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
					ActivityRequest request = new ActivityRequest();
					Bundle b = new Bundle();
					b.putString("ChatId", user.getUserId());
					request.setBundle(b);
					launchActivityByName(request, "com.galnovio.wonderfiemsg.gui.ChatActivity");
				}
			}
		}
	}
}
