/*
 * Shows and edits the signed-in member's profile: name, avatar, login-type icon, social counters
 * and storage usage. onActivityCreated binds views and click handlers, draws cached storage data
 * from shared preferences, then starts a background storage request whose callback saves the data
 * and redraws it. onResume refreshes the counters from UserCountCache, then again from a
 * background thread. Avatar changes run as a chain: album pick or camera capture, then crop into
 * tempPhotoFile, then upload in onActivityResult. Name and password edits go through dialog
 * listener classes that share this fragment's single AccountRequestTask.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.loader.PermissionUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.cache.UserCountCache;
import com.galnovio.wonderfie.member.live.BroadcastLiveRecordActivity;
import com.galnovio.wonderfie.member.object.Counters;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.request.AccountRequestTask;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable row registers this fragment as its listener, and onClick tells them apart by
 * view id.
 */
public final class MemberProfileFragment extends BaseFragment implements View.OnClickListener {
    private MyImageView avatarView;
    private LinearLayout changePasswordRow;
    /**
     * Camera output URI returned by DialogUtils.openCamera; the 501 result crops from it, so it is
     * saved in onSaveInstanceState in case the fragment is recreated while the camera runs.
     */
    private Uri photoUri;
    /**
     * Created lazily by getMemberApiTask and reused for the storage, avatar, name and password
     * requests.
     */
    private AccountRequestTask memberApiTask;
    private TextView spaceUsedText;
    private TextView expireText;
    private ProgressBar spaceProgress;
    private TextView bookCountText;
    private TextView likeCountText;
    private TextView followerCountText;
    private TextView followingCountText;
    private View albumRow;
    private View likeRow;
    private View followingRow;
    private View followerRow;
    /**
     * Crop destination made by createTempPhotoUri; the 503 result decodes this file, so it must
     * survive recreation as well.
     */
    private File tempPhotoFile;
    /**
     * Set while a background counter refresh thread is running, so refreshProfile does not start a
     * second one on each resume.
     */
    private boolean refreshing=false;
    @Override
    protected final int getBodyLayoutId() {
        return R.layout.member_fragment_profile;
    }



    @Override
    protected final void onBroadcast(Context context, Intent intent) {
        // Only the storage-purchase action is handled; its "purchase_result" extra is a JSON
        // string in the same shape updateSpaceUsage reads from the storage request.
        if ("com.galnovio.wonderfie.action.space.purchased".equals(intent.getAction())) {
            String result = intent.getExtras().getString("purchase_result");
            
            try {
                updateSpaceUsage(new JSONObject(result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void addFilterActions(IntentFilter intentFilter) {
        addAction("com.galnovio.wonderfie.action.space.purchased", intentFilter);
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the keys written by onSaveInstanceState, so a camera or crop result that
        // arrives after recreation still finds its files.
        if (savedInstanceState != null) {
            this.photoUri = (Uri) savedInstanceState.getParcelable("photoUri");
            String tempPhotoPath = savedInstanceState.getString("tempPhotoFile");
            if (tempPhotoPath != null) {
                this.tempPhotoFile = new File(tempPhotoPath);
            }
        }
        this.avatarView = (MyImageView) getView().findViewById(R.id.iv_avatar);
        // A 100dp radius on all four corners, applied as pixels for this screen's density.
        int roundPixel = CommonUtils.dpToPx(getActivity(), 100.0f);
        this.avatarView.setCornerRadii(roundPixel, roundPixel, roundPixel, roundPixel);
        getView().findViewById(R.id.btn_back).setOnClickListener(this);
        getView().findViewById(R.id.layout_change_name).setOnClickListener(this);
        getView().findViewById(R.id.layout_change_head).setOnClickListener(this);
        getView().findViewById(R.id.layout_msg_settings).setOnClickListener(this);
        getView().findViewById(R.id.layout_live_record).setOnClickListener(this);
        this.changePasswordRow = (LinearLayout) getView().findViewById(R.id.layout_change_pwd);
        this.changePasswordRow.setOnClickListener(this);
        getView().findViewById(R.id.layout_buy_space).setOnClickListener(this);
        getView().findViewById(R.id.btn_logout).setOnClickListener(this);
        this.bookCountText = (TextView) getView().findViewById(R.id.tv_book_count);
        this.likeCountText = (TextView) getView().findViewById(R.id.tv_like_count);
        this.followerCountText = (TextView) getView().findViewById(R.id.tv_follower_count);
        this.followingCountText = (TextView) getView().findViewById(R.id.tv_following_count);
        this.albumRow = getView().findViewById(R.id.layout_album);
        this.likeRow = getView().findViewById(R.id.layout_like);
        this.followingRow = getView().findViewById(R.id.layout_following);
        this.followerRow = getView().findViewById(R.id.layout_follower);
        this.albumRow.setOnClickListener(this);
        this.likeRow.setOnClickListener(this);
        this.followingRow.setOnClickListener(this);
        this.followerRow.setOnClickListener(this);
        // Any exception in this block is printed and skips the rest of the setup, including the
        // storage views and the storage request.
        try {
            // Third-party logins hide the change-password row.
            if (MemberManager.getInstance().isThirdPartyLogin()) {
                this.changePasswordRow.setVisibility(View.GONE);
            }
            setProfileName(MemberManager.getInstance().getMemberInfoValue("name"));
            MemberUtils.loadAvatarIfEmpty(this.avatarView);
            ImageView login_type = (ImageView) getView().findViewById(R.id.iv_login_type);
            String loginTyp = MemberManager.getInstance().getLoginType();
            // The system icon is the default, so an unmatched login type still shows an icon.
            int resid = R.drawable.member_ic_login_swonderfie;
            if (loginTyp.equalsIgnoreCase(MemberManager.typeSystem)) {
                resid = R.drawable.member_ic_login_swonderfie;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeFacebook)) {
                resid = R.drawable.member_ic_login_sfb;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeGooglePlus)) {
                resid = R.drawable.member_ic_login_sgplus;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeQq)) {
                resid = R.drawable.member_ic_login_sqq;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeSina)) {
                resid = R.drawable.member_ic_login_ssina;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeTwitter)) {
                resid = R.drawable.member_ic_login_stw;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeInstagram)) {
                resid = R.drawable.member_ic_login_sinstagram;
            } else if (loginTyp.equalsIgnoreCase(MemberManager.typeWechat)) {
                resid = R.drawable.member_ic_login_swechat;
            }
            login_type.setImageResource(resid);
            this.spaceUsedText = (TextView) getView().findViewById(R.id.tv_space_used);
            this.expireText = (TextView) getView().findViewById(R.id.tv_space_expire);
            this.spaceProgress = (ProgressBar) getView().findViewById(R.id.pb_space);
            // Placeholder text with an empty value until storage data is available.
            this.spaceUsedText.setText(getString(R.string.wf_member_space_used, ""));
            // Draws the last stored storage JSON at once. SpaceInfoCallback writes this
            // "member_space" entry in the "data" preferences after each successful load.
            String spaceInfo = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getString("member_space", "");
            if (!TextUtils.isEmpty(spaceInfo)) {
                try {
                    updateSpaceUsage(new JSONObject(spaceInfo));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Request request = new Request();
            request.setBackground(true);
            // Background request 2014120801 fetches fresh storage data. SpaceInfoCallback saves it
            // to preferences and redraws through updateSpaceUsage.
            getMemberApiTask().startRequest(2014120801, request, new SpaceInfoCallback(this));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

     /**
      * Updates both the title bar name and the profile name; NameChangeCallback calls it with the
      * new name after its request returns.
      */
     void setProfileName(String name) {
        ((TextView) getView().findViewById(R.id.tv_title_name)).setText(name);
        ((TextView) getView().findViewById(R.id.tv_name)).setText(name);
    }

    /**
     * Lazy and unsynchronized, so it is meant to be called on the UI thread; every request from
     * this fragment and its listener classes goes through this one task.
     */
    final AccountRequestTask getMemberApiTask() {
        if (this.memberApiTask == null) {
            this.memberApiTask = new AccountRequestTask(getActivity());
        }
        return this.memberApiTask;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored. The album and camera branches each create a
        // new tempPhotoFile as the crop target, and the 503 branch later decodes that file.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) { //从相册返回
                DialogUtils.cropPhoto(getActivity(), data.getData(), createTempPhotoUri());
            } else if (requestCode == 501) { //从相机返回
                // photoUri was set by openCamera before capture, or restored in onActivityCreated
                // after recreation.
                DialogUtils.cropPhoto(getActivity(), this.photoUri, createTempPhotoUri());
            } else if (requestCode == 503) { //已剪切过的图片
                try {
                    // If tempPhotoFile is null because temp file creation failed, getAbsolutePath
                    // throws and the catch below prints it.
                    photoUri = null;
                    final Bitmap bitmap = BitmapFactory.decodeFile(tempPhotoFile.getAbsolutePath());
                    Request request = new Request(bitmap);
                    request.setBackground(true);
                    request.setShowProgress(true);
                    // Request 2014111805 uploads the decoded bitmap with a progress indicator. The
                    // callback keeps a reference to the bitmap so it can show that image.
                    getMemberApiTask().startRequest(2014111805, request, new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            // A result whose isSuccess() is true is shown as an update-failed
                            // toast with its message. Otherwise the new bitmap is shown and a
                            // local broadcast announces the photo change.
                            if (result.isSuccess()) {
                                Toast.makeText(getActivity(), getString(R.string.wf_member_update_failed) + ":" + result.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            avatarView.setImageBitmap(bitmap);
                            WFApp.getInstance().sendLocalBroadcast("com.galnovio.wonderfie.action.member_updatephoto", null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            getActivity().finish();
        } else if (id == R.id.layout_change_name) {
            MessageDialog dialog = new MessageDialog(getActivity());
            // The edit box starts with the current name, and the cursor is placed at its end.
            final EditText nameEatable = new EditText(getActivity());
            String nameString = MemberManager.getInstance().getMemberInfoValue("name");
            nameEatable.setText(nameString);
            nameEatable.setSelection(nameString.length());
            dialog.setContent(nameEatable);
            // The dialog cannot be cancelled by tapping outside it; closing it takes OK or Cancel.
            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok, new NameChangeListener(this,nameEatable));
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } else if (id == R.id.layout_change_head) {
            // Item order matters: PhotoSourceClickListener treats index 0 as album and index 1 as
            // camera.
            String[] photoSources = new String[]{getString(R.string.wf_member_selectphoto_fromalbum), getString(R.string.wf_member_selectphoto_takephoto)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.wf_member_head_chg));
            builder.setItems(photoSources,new PhotoSourceClickListener(this, photoSources));
            AlertDialog chooseDialog = builder.create();
            chooseDialog.setCancelable(true);
            chooseDialog.setCanceledOnTouchOutside(true);
            chooseDialog.show();
        } else if (id == R.id.layout_change_pwd) {
            final MessageDialog dialog2 = new MessageDialog(getActivity());
            dialog2.setCancelable(false);
            // The inflated views are passed to PasswordChangeListener, which validates the inputs,
            // shows errors and the wait spinner, and gives the dialog to its callback to dismiss.
            View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.member_dialog_change_pwd, null);
            EditText oldPassword = (EditText) dialogContent.findViewById(R.id.et_old_pwd);
            EditText newPassword = (EditText) dialogContent.findViewById(R.id.et_new_pwd);
            EditText confirmPassword = (EditText) dialogContent.findViewById(R.id.et_confirm_pwd);
            TextView errorText = (TextView) dialogContent.findViewById(R.id.tv_error);
            ProgressBar waitProgress = (ProgressBar) dialogContent.findViewById(R.id.pb_wait);
            dialog2.setContent(dialogContent);
            dialog2.setPositiveButton(android.R.string.ok, new PasswordChangeListener(this,oldPassword,newPassword,confirmPassword,errorText,waitProgress,dialog2), false);
            dialog2.setNegativeButton(android.R.string.cancel, null);
            dialog2.show();
        } else if (id == R.id.layout_buy_space) {
            notifyActivity(R.string.ga_member_profile_buyspace);
            launchActivity(null, WFPaymentActivity.class);
        } else if (id == R.id.btn_logout) {
            // The cast requires the host activity to be a MemberProfileActivity. The handler
            // finishes the activity only when logout calls it back.
            MemberProfileActivity activity = (MemberProfileActivity) getActivity();
            MessageHandler finishHandler = new MessageHandler() {
                @Override
                public final void handleMessage(Message message) {
                    getActivity().finish();
                }
            };
            activity.logout(finishHandler);//执行logout后再回调finish
        } else if (id == R.id.layout_following) {
            ActivityRequest request1 = new ActivityRequest();
            Bundle bundle = new Bundle();
            // Following, follower and album screens all get the current user as a Parcelable under
            // the "user" key.
            bundle.putParcelable("user", User.currentUser());
            request1.setBundle(bundle);
            launchActivity(request1, UserFollowingActivity.class);
        } else if (id == R.id.layout_follower) {
            ActivityRequest request2 = new ActivityRequest();
            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("user", User.currentUser());
            request2.setBundle(bundle2);
            launchActivity(request2, UserFollowerActivity.class);
        } else if (id == R.id.layout_like) {
            // Activities in other modules are launched by class name string rather than class
            // reference.
            launchActivityByName(null, "com.galnovio.wonderfie.book.gui.BookLikeListActivity");
        } else if (id == R.id.layout_album) {
            ActivityRequest request3 = new ActivityRequest();
            Bundle bundle3 = new Bundle();
            bundle3.putParcelable("user", User.currentUser());
            request3.setBundle(bundle3);
            launchActivityByName(request3, "com.galnovio.wonderfie.book.gui.UserAlbumActivity");
        } else if (id == R.id.layout_msg_settings) {
            launchActivityByName(null, "com.galnovio.wonderfiemsg.gui.MsgSettingsActivity");
        } else if (id == R.id.layout_live_record) {
            launchActivity(null, BroadcastLiveRecordActivity.class);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the counters on every resume, so changes made on screens opened from here show
        // up on return.
        refreshProfile();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Writes the keys onActivityCreated restores. tempPhotoFile is stored as an absolute path
        // because File is not Parcelable.
        outState.putParcelable("photoUri", this.photoUri);
        if (this.tempPhotoFile != null) {
            outState.putString("tempPhotoFile", this.tempPhotoFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
        Log.verbose(getClass(), "onSaveInstanceState");
    }

    final void openCamera() {
        // Keeps the returned capture URI for the 501 branch of onActivityResult. It is called
        // after camera permission is granted, either directly or after the permission dialog.
        photoUri = DialogUtils.openCamera(MemberProfileFragment.this);
    }

    @Override
    public final void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1000 matches the one PhotoSourceClickListener passes when requesting permission.
        // The permission is checked again rather than read from grantResults.
        if (permsRequestCode == 1000 && PermissionUtils.hasPermission(getActivity(), "android.permission.CAMERA")) {
            openCamera();
        }
    }

    private void refreshProfile() {
        // Cached counters are shown at once on the UI thread; nothing is shown if the cache has
        // none for this user.
        UserCountCache cache = new UserCountCache();
        Counters counters = cache.getUserCount(MemberManager.getInstance().getUserNbr());
        if (counters != null) {
            // Counters fields map as end = books and start = likes.
            this.bookCountText.setText(String.valueOf(counters.getEndValue()));
            // UserCountCache keeps followers as max and followings as min.
            this.followingCountText.setText(String.valueOf(counters.getMinValue()));
            this.followerCountText.setText(String.valueOf(counters.getMaxValue()));
            this.likeCountText.setText(String.valueOf(counters.getStartValue()));
        }
        if (!refreshing) {
        	refreshing=true;
        	// The network refresh runs off the UI thread. If it returns true and the fragment is
        	// still attached, refreshProfile runs again on the UI thread to show the new cached
        	// counts.
        	new Thread(new Runnable() {
				
				@Override
				public void run() {
					new UserCountCache();
		            if (UserCountCache.refreshUserCount((BaseActivity) getActivity(), MemberManager.getInstance().getUserNbr()) && getActivity()!=null) {
		                		getActivity().runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                            	refreshProfile();
		                            }
		                        });
		            }
		            // The flag is cleared whether or not the refresh succeeded.
		            refreshing=false;
				}
			}).start();
        
        }
    }

     /**
      * Makes an empty file in the app's external cache dir to receive the crop and records it in
      * tempPhotoFile. On IOException it returns null, and tempPhotoFile stays null.
      */
     private Uri createTempPhotoUri() {
        Uri dest = null;
        try {
            tempPhotoFile = null;
            // File.createTempFile needs a prefix of at least three characters. A null directory
            // makes it use the system temp dir.
            tempPhotoFile = File.createTempFile("345", "", WFApp.getInstance().getExternalCacheDir());
            dest = Uri.fromFile(tempPhotoFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dest;
    }

     /**
      * Called from the purchase broadcast, from the cached JSON at startup, and from
      * SpaceInfoCallback. It locks on the expireText view, so it needs onActivityCreated to have
      * bound the views first.
      */
     void updateSpaceUsage(JSONObject result) {
        synchronized (this.expireText) {
            try {
                // This local variable shadows the expireText field; the field is reached through
                // this.
                String expireText = CommonUtils.optString(result, "expire", "");
                if (!expireText.contains("2099")) {
                    this.expireText.setText(getString(R.string.wf_member_space_expired, new Object[]{expireText}));
                }
                // A missing or non-numeric StorageUsed or StorageGb throws and is caught below,
                // leaving the used text and progress unchanged; the expiry text may already be
                // updated by then.
                long spaceUsed = Long.valueOf(result.getString("StorageUsed")).longValue();
                double spaceCapacity = result.getDouble("StorageGb");
                String unit = "B";
                // The unit goes up only while the value is strictly above 1024. For example,
                // 1572864 bytes gives 1536K, then 1.5M. Exactly 1073741824 bytes stops at 1024.0M
                // because 1024 is not above 1024.
                float spaceF = (float) spaceUsed;
                if (spaceUsed > 1024) {
                    unit = "K";
                    spaceF /= 1024.0f;
                    if (spaceF > 1024.0f) {
                        unit = "M";
                        spaceF /= 1024.0f;
                    }
                    if (spaceF > 1024.0f) {
                        unit = "G";
                        spaceF /= 1024.0f;
                    }
                }
                // Rounds to one decimal through DecimalFormat; formatting uses '.' as the decimal
                // separator so parsing it back works in any locale.
                spaceF = Float.parseFloat(new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format((double) spaceF));
                // Percent of capacity, with StorageGb converted to bytes. For example, 1073741824
                // bytes used with StorageGb 2.0 gives 100 × 1073741824 / 2147483648 = 50.
                int progress = (int) (100.0f * spaceUsed / (spaceCapacity * 1024.0d * 1024.0d * 1024.0d));
                Log.verbose(getClass(), "progress:" + progress);
                // Renders as value, unit, slash, capacity, then G, for example "1.5M/2.0G".
                this.spaceUsedText.setText(getString(R.string.wf_member_space_used, new Object[]{spaceF + unit + "/" + spaceCapacity + "G"}));
                this.spaceProgress.setProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
