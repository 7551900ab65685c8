/*
 * Binds a list of User objects to rows showing an avatar, the user name and a follow toggle
 * button. Which buttons read as following comes from a set of user numbers copied from
 * MyFollowCache when the adapter is built or refreshFollowing is called. Each button carries its
 * row's User as its tag, so the single onClick listener knows whom to follow or unfollow; the
 * toggle runs on a worker thread, updates the set and rebinds the button on the UI thread. The
 * logged-in member's own row loads the member avatar and hides the button.
 */
package com.galnovio.wonderfie.member.follow;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.cache.MyFollowCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageLoader;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.lang.ref.SoftReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UserListAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * A soft reference, which the runtime may clear under memory pressure; onClick checks for a
     * null activity before using it.
     */
    private SoftReference<MemberLoginBaseActivity> activityRef;
    private List<User> users;
    private Drawable defaultPhoto;
    /**
     * Snapshot of followed user numbers; the set gives constant-time contains checks while rows
     * are bound.
     */
    private Set<String> followingUserNbrs;
    private ImageLoader imageLoader;

    public UserListAdapter(final MemberLoginBaseActivity activity, final List<User> users) {
        this.activityRef = new SoftReference<MemberLoginBaseActivity>(activity);
        this.users = users;
        this.defaultPhoto = activity.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        this.imageLoader = new ImageLoader(FileUtils.getUserDir(), this.defaultPhoto, (byte) 0);
        this.followingUserNbrs = new LinkedHashSet<String>(new MyFollowCache().listNbrs());
    }

    /**
     * Sets the button's label, text colour and background from whether the tagged user's id is in
     * followingUserNbrs, then hides the button when the logged-in member is that user. It reads
     * the User from the tag, so setTag must come before each call, as getView does.
     */
    private void bindFollowButton(final TextView followButton) {
        final User userInfo = (User)followButton.getTag();
        if (userInfo != null) {
            if (this.followingUserNbrs.contains(userInfo.getUserId())) {
                followButton.setText(R.string.wf_follow_ing);
                followButton.setTextColor(this.activityRef.get().getResources().getColor(R.color.user_list_following));
                followButton.setBackgroundResource(R.drawable.user_list_btn_follow);
            }
            else {
                followButton.setText(R.string.wf_follow_add);
                followButton.setTextColor(this.activityRef.get().getResources().getColor(R.color.user_list_not_following));
                followButton.setBackgroundResource(R.drawable.user_list_btn_not_follow);
            }
        }
        if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNbr().equals(userInfo.getUserId())) {
            followButton.setVisibility(View.GONE);
        }
        else {
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows show the reloaded set only once they are bound again through getView.
     */
    public final void refreshFollowing() {
        this.followingUserNbrs = new LinkedHashSet<String>(new MyFollowCache().listNbrs());
    }

    @Override
    public final int getCount() {
        return (this.users != null) ? this.users.size() : 0;
    }

    @Override
    public final Object getItem(final int position) {
        return (this.users != null) ? this.users.get(position) : null;
    }

    @Override
    public final long getItemId(final int position) {
        return 0L;
    }

    /**
     * Reuses rowView when the list passes one back, taking its ViewHolder from the tag; otherwise
     * it inflates user_list_item, rounds the avatar corners by 24dp converted to pixels, and
     * registers this adapter as the button's click listener once per inflated row.
     */
    @Override
    public final View getView(final int position, View rowView, final ViewGroup parent) {
        final User user = this.users.get(position);
        ViewHolder viewHolder;
        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = LayoutInflater.from(this.activityRef.get()).inflate(R.layout.user_list_item, parent, false);
            viewHolder.avatar = (MyImageView)rowView.findViewById(R.id.user_photo);
            viewHolder.nameView = (TextView)rowView.findViewById(R.id.user_name);
            viewHolder.avatar.setCornerRadius(CommonUtils.dip2px(this.activityRef.get(), 24.0f));
            (viewHolder.followButton = (TextView)rowView.findViewById(R.id.user_follow_btn)).setOnClickListener(this);
            rowView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)rowView.getTag();
        }
        viewHolder.nameView.setText(user.getUserName());
        final String userNbr = MemberManager.getInstance().getUserNbr();
        // The current member's row uses loadAvatar instead of the user's photo; other rows load
        // user.getPhoto() through imageLoader, or show the default photo when that value is empty.
        if (user.getUserId().equals(userNbr)) {
            MemberUtils.loadAvatar(viewHolder.avatar);
        }
        else {
            String photo = "";
            if (user != null) {
                photo = user.getPhoto();
            }
            if (this.imageLoader != null && !TextUtils.isEmpty(photo)) {
                this.imageLoader.loadImage(photo, viewHolder.avatar, null, null);
            }
            else {
                viewHolder.avatar.setImageDrawable(this.defaultPhoto);
            }
        }
        // Retagging on every bind matters for recycled rows: without it, the button would still
        // point at the user previously shown in that view.
        viewHolder.followButton.setTag(user);
        this.bindFollowButton(viewHolder.followButton);
        return rowView;
    }

    /**
     * Toggles follow state for the user tagged on the button. When nobody is logged in, it opens
     * the login chooser instead; when the activity reference has been cleared, nothing happens.
     */
    @Override
    public final void onClick(final View view) {
        if (view.getId() == R.id.user_follow_btn) {
            final User user = (User)view.getTag();
            if (user != null) {
                final MemberLoginBaseActivity activity = this.activityRef.get();
                final TextView followButton = (TextView)view;
                if (activity != null) {
                    if (MemberManager.getInstance().isLoggedIn()) {
                        WFApp.getInstance().showLoadingDialog(activity, activity.getString(R.string.wf_basic_loading), false);
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                if (new MyFollowCache().isFollowing(user.getUserId())) {
                                    new MyFollowCache().removeFollow(activity, user.getUserId());
                                }
                                else {
                                    new MyFollowCache();
                                    MyFollowCache.addFollow(activity, user.getUserId());
                                }
                                // The cache is asked again after the change, so the set mirrors
                                // what MyFollowCache now reports even if the add or remove did not
                                // take effect.
                                if (new MyFollowCache().isFollowing(user.getUserId())) {
                                    UserListAdapter.this.followingUserNbrs.add(user.getUserId());
                                }
                                else {
                                    UserListAdapter.this.followingUserNbrs.remove(user.getUserId());
                                }
                                // Rebinding the button and dismissing the loading dialog are
                                // posted to the UI thread because view changes must not run on the
                                // worker thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        UserListAdapter.this.bindFollowButton(followButton);
                                        WFApp.getInstance().dismissLoadingDialog();
                                    }
                                });
                            }
                        }).start();
                    }
                    else {
                        activity.showLoginChooser();
                    }
                }
            }
        }
    }

    private static final class ViewHolder
    {
        MyImageView avatar;
        TextView followButton;
        TextView nameView;
    }
}
