/*
 * Lets the user pick images from a photo list fragment into a horizontal strip of thumbnails,
 * capped at 50, with an optional starting image passed as the `defPath` extra. Each thumbnail is
 * tagged with its path, so it can be removed by tapping it or when the photo fragment reports
 * paths to drop. `selectedCount` moves in step with `selectedPaths` on every add and removal.
 * Confirming needs at least two images. It then forwards the incoming extras plus the selected
 * paths to `FreeCombMagMainActivity` and unwinds the activity stack behind it.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.photo.gui.PhotoListFragment;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class FreeCombMagSelectImageActivity extends BaseActivity {
    private PhotoListFragment photoFragment;
    private TextView countView;
    private Button confirmButton;
    private HorizontalScrollView scrollView;
    /**
     * Created as an ArrayList in `onAfterContent`, which the cast on confirm relies on.
     */
    List<String> selectedPaths;
    int selectedCount = 0;
    private int maxSelectCount = 50;
    private Handler handler = new Handler();

    @Override
    protected final int getLayoutId() {
        return R.d.S;
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo_select);
    }

    @Override
    protected final String getTitleText() {
        return super.getTitleText();
    }

    @Override
    public void onBackPressed() {
        if (photoFragment != null && photoFragment.hasOpenPanel()) {
            photoFragment.closePanel();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected final void onAfterContent(Bundle bundle) {
        // A fresh start creates the fragment. After recreation, the fragment manager has already
        // restored it, so it is looked up by tag rather than added twice.
        if (bundle == null) {
            photoFragment = new PhotoListFragment();
            photoFragment.setHasVideo(false);
            getSupportFragmentManager().beginTransaction().replace(R.c.aN, photoFragment, "freecombmagselectimage").commit();
        }else{
            photoFragment = (PhotoListFragment) getSupportFragmentManager().findFragmentByTag(
                    "freecombmagselectimage");
        }

        Bundle extras = getIntent().getExtras();
        String defPath = "";
        if (extras != null) {
            defPath = extras.getString("defPath");
        }

        final LinearLayout layout = (LinearLayout) findViewById(R.c.aT);
        selectedPaths = new ArrayList<String>();
        countView = (TextView) findViewById(R.c.bV);
        confirmButton = (Button) findViewById(R.c.p);
        scrollView = (HorizontalScrollView) findViewById(R.c.M);
        thumbnailLayout = (LinearLayout) findViewById(R.c.aS);
        // Sets the count label to its initial value.
        getRightIconView();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCount < 2) {
                    Toast.makeText(FreeCombMagSelectImageActivity.this,
                            R.string.wf_book_make_atleast,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = getIntent();
                    // The original extras are reused, so whatever the caller passed, such as
                    // `defPath` or `actForClose`, reaches the next activity together with
                    // `selectedPaths`.
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    bundle.putStringArrayList("selectedPaths", (ArrayList<String>) selectedPaths);
                    ActivityRequest ar = new ActivityRequest();
                    ar.setBundle(bundle);
                    launchActivity(ar, FreeCombMagMainActivity.class);
                    // If `actForClose` is present, the stack is finished up to and including that
                    // named activity. Otherwise it is finished up to `MagazineTemplateActivity`.
                    if (bundle.containsKey("actForClose")) {
                        ActivityStack.getInstance().finishUntilInclusive(bundle.getString("actForClose"));
                    } else {
                        ActivityStack.getInstance().finishUntil(MagazineTemplateActivity.class);
                    }
                }
            }
        });
        photoFragment.setPickListener(photoListener);
        // The first handler hides the bottom layout and the second shows it again. The photo
        // fragment decides when each one runs.
        photoFragment.setVisibilityCallbacks(new MessageHandler() {
                                                 @Override
                                                 public void handleMessage(Message arg0) {
                                                     layout.setVisibility(View.GONE);
                                                 }
                                             },
                new MessageHandler() {
                    @Override
                    public void handleMessage(Message arg0) {
                        layout.setVisibility(View.VISIBLE);
                    }
                });
        photoFragment.setCallback(new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {
                // `msg.obj` is the list of paths to deselect. Each match has its count decremented
                // and its thumbnail found by the path tag and removed.
                List<String> data = (List<String>) msg.obj;
                int size = selectedPaths.size();
                String temp;
                View tempView;
                // walk backwards so removals do not shift the entries still to be checked
                for (int i = size - 1; i >= 0; i--) {
                    temp = selectedPaths.get(i);
                    if (data.contains(temp)) {
                        selectedCount--;
                        selectedPaths.remove(temp);
                        tempView = thumbnailLayout.findViewWithTag(temp);
                        thumbnailLayout.removeView(tempView);
                    }
                }
                getRightIconView();
            }
        });

        // A starting image is decoded at 65 dp square and added like a picked one. A decoding
        // failure is only logged, leaving the selection empty.
        if (!TextUtils.isEmpty(defPath)) {
            try{
                ImageHelper ih = new ImageHelper();
                int size = CommonUtils.dpToPx(this, 65);
                Bitmap b = ih.loadBitmap(defPath, new com.nostra13.universalimageloader.core.assist.ImageSize(size, size));
                addThumbnail(b, defPath);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private PhotoListFragment.OnImagePickListener photoListener = new PhotoListFragment.OnImagePickListener() {
        @Override
        public void onImagePicked(Bitmap b, String path) {
            addThumbnail(b, path);
        }
    };

    LinearLayout thumbnailLayout;
    private void addThumbnail(Bitmap b, final String path) {
        // Since the count only ever grows by one, equality is enough to stop at 50. A refused pick
        // shows a toast and changes nothing.
        if (selectedCount == maxSelectCount) {
            Toast.makeText(FreeCombMagSelectImageActivity.this,
                    getString(R.string.wf_book_make_pick_max, maxSelectCount),
                    Toast.LENGTH_SHORT).show();
        } else {
            selectedCount++;
            getRightIconView();
            selectedPaths.add(path);
            final View thumbnail = LayoutInflater.from(this).inflate(
                    R.d.V, null);
            // The path tag is how the photo fragment's removal callback finds this thumbnail
            // later.
            thumbnail.setTag(path);
            thumbnailLayout.addView(
                    thumbnail,
                    CommonUtils.dpToPx(FreeCombMagSelectImageActivity.this, 65),
                    CommonUtils.dpToPx(FreeCombMagSelectImageActivity.this, 65));
            // The scroll is posted so that it runs after the new thumbnail is laid out. Only then
            // does `thumbnailLayout`'s width include it, and scrolling to that width reaches the
            // right end.
            handler.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(thumbnailLayout.getWidth(), 0);
                }
            });
            ((ImageView) thumbnail.findViewById(R.c.ah))
                    .setImageBitmap(b);
            ((ImageView) thumbnail.findViewById(R.c.X))
                    .setVisibility(View.VISIBLE);
            // Tapping a thumbnail deselects it: the count drops, the label updates, and both the
            // view and its path are removed.
            thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedCount--;
                    getRightIconView();
                    thumbnailLayout.removeView(thumbnail);
                    selectedPaths.remove(path);
                }
            });
        }
    }

    /**
     * Despite its name, this only refreshes the "selected" count text from `selectedCount`.
     */
    final void getRightIconView() {
            countView.setText(getString(R.string.wf_basic_selected,
                selectedCount));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // References are dropped only on a real finish, not when the activity is destroyed for
        // recreation.
        if (isFinishing()) {
            photoFragment = null;
            confirmButton = null;
            scrollView = null;
            thumbnailLayout = null;
            selectedPaths = null;
            handler = null;
            photoListener = null;
        }
    }

}
