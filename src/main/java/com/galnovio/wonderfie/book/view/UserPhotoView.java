/*
 * Image view with rounded corners that shows a user's photo and opens that user's profile when
 * tapped. The first instance built in the process creates a default drawable and an image loader,
 * which every later instance reuses. loadUser records the user, then does one of three things: it
 * hands the view to MemberUtils for the signed-in member, loads the user's photo through the
 * shared loader, or falls back to the default drawable. onClick reads the same recorded user to
 * choose between the member's own profile screen and a profile screen that receives the user as a
 * parcelable.
 */
package com.galnovio.wonderfie.book.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

public class UserPhotoView extends MyImageView implements View.OnClickListener{

    /**
     * Static, so one loader serves all instances; it is built once from the user directory and the
     * default photo.
     */
    private static ImageHelper loader;

    private static Drawable defaultPhoto;

    private User user;

    private Context context;

    public UserPhotoView(Context context) {
        this(context, null);
    }

    public UserPhotoView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public UserPhotoView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.context = context;
        int radius = CommonUtils.dpToPx(context, 100.0F);
        setCornerRadius(radius);
        // Only the first construction loads the drawable; it is created before the loader because
        // the loader is given it as its default.
        if(defaultPhoto == null){
            defaultPhoto = context.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        }
        if(loader == null){
            loader = new ImageHelper(FileUtils.getUserDir(), defaultPhoto, (byte) 0);
        }
        setOnClickListener(this);
    }

    public final void setUser(User user){
        loadUser(user, null);
    }

    public final void loadUser(User user, MessageHandler handler){
        this.user = user;
        String userid = MemberManager.getInstance().getUserNbr();
        // the signed-in member's own avatar is loaded separately
        if (user != null && user.getUserId().equals(userid)) {
            MemberUtils.loadAvatar(this);
        } else {
            String photo = "";
            if (user != null) {
                photo = user.getPhoto();
            }
            // A null user or an empty or null photo string skips the load and shows the default
            // drawable, as does a loader that was never built.
            if(loader != null && !TextUtils.isEmpty(photo)){
                loader.display(photo, this, handler, null);
            } else {
                setImageDrawable(defaultPhoto);
            }
        }
    }

    @Override
    public void onClick(View v){
        if(user != null){
            ActivityStack.getInstance();
            BaseActivity activity = ActivityStack.getTopActivity();
            if(activity != null){
                String userid = MemberManager.getInstance().getUserNbr();
                // Matching by id sends the signed-in member to their own profile screen, which
                // needs no extras, so the request passed is null.
                if (user.getUserId().equals(userid)) {
                    activity.launchActivity(null, MemberProfileActivity.class);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("user", user);
                    ActivityRequest request = new ActivityRequest();
                    request.setBundle(bundle);
                    activity.launchActivity(request, UserProfileActivity.class);
                }
            }
        }
    }
}
