/*
 * Hosts a photo-combining screen made of a list fragment and an editor fragment, linked by a left
 * drawer that stays locked closed and is only opened or closed from code. The list fragment's edit
 * handler creates or reuses the editor, then opens the drawer after 500 ms. When the drawer
 * closes, modified list state is pushed into the editor through `saveState` and `applyResult`.
 * When the drawer opens while the editor is busy, the editor's state is pushed back into the list
 * through `restoreState`. Sliding the drawer scales and fades it while the content view shifts
 * right and shrinks.
 */
package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebook.R;

public class FreeCombMagMainActivity extends BaseActivity {

    /**
     * Every call on this drawer first checks it for null, except the close handler.
     */
    DrawerLayout drawerLayout;
    /**
     * Stays null until the list fragment first asks for an editor, which is why the drawer
     * callbacks and `onActivityResult` check it for null.
     */
    FillInEditFragment editFragment;
    FreeCombMagListFragment listFragment;
    /**
     * Runs the 500 ms delayed drawer opening that follows each edit request.
     */
    Handler handler = new Handler();

    @Override
    protected final int getLayoutId() {
        return R.d.R;
    }

    @Override
    protected final void onAfterContent(final Bundle bundle) {
        drawerLayout = (DrawerLayout) findViewById(R.c.O);

        // With the drawer locked closed, the user cannot swipe it open, so the drawer only moves
        // through `openDrawer` and `closeDrawer` calls in this class.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Child 0 of the DrawerLayout is the content view that is moved and scaled below.
                View app = drawerLayout.getChildAt(0);
                // Shrinks the content from full size when closed to 0.8 when fully open; at an
                // offset of 0.5 it is 0.9.
                float scaleFactor = 0.8f + 0.2f * (1 - slideOffset);
                if (drawerView.getTag().equals("LEFT")) {
                    // -- scale drawer view
                    float scale = 1 - 0.3f * (1 - slideOffset);
                    ViewHelper.setScaleX(drawerView, scale);
                    ViewHelper.setScaleY(drawerView, scale);
                    // -- alpha
                    float alpha = 0.6f + 0.4f * slideOffset;
                    // On platforms where View lacks alpha and transform properties,
                    // NineOldAndroids' AnimatorProxy has to carry them instead.
                    if (AnimatorProxy.NEEDS_PROXY) {
                        AnimatorProxy.wrap(drawerView).setAlpha(alpha);
                    } else {
                        drawerView.setAlpha(alpha);
                    }

                    // scale app
                    float translationX = drawerView.getMeasuredWidth() * slideOffset;
                    if (AnimatorProxy.NEEDS_PROXY) {
                        AnimatorProxy.wrap(app).setTranslationX(translationX);
                    } else {
                        app.setTranslationX(translationX);
                    }
                    // Pivoting at the left edge and mid-height makes the content shrink toward its
                    // left side, next to the drawer, instead of toward its centre.
                    if (AnimatorProxy.NEEDS_PROXY) {
                        AnimatorProxy.wrap(app).setPivotX(0);
                    } else {
                        app.setPivotX(0);
                    }
                    // Integer division runs before the widening to float, so an odd height loses
                    // half a pixel.
                    float pivotY = app.getMeasuredHeight()/2;
                    if (AnimatorProxy.NEEDS_PROXY) {
                        AnimatorProxy.wrap(app).setPivotY(pivotY);
                    } else {
                        app.setPivotY(pivotY);
                    }
                    app.invalidate();
                    ViewHelper.setScaleX(app, scaleFactor);
                    ViewHelper.setScaleY(app, scaleFactor);
                }

            }

            @Override
            public void onDrawerClosed(View view) {
                if (view.getTag().equals("LEFT")) {
                    if (editFragment != null && listFragment != null) {
                        // Only a modified list hands its state to the editor; the flag is cleared
                        // first so the same change is not applied again.
                        if (listFragment.isModified()) {
                            listFragment.clearModified();
                            Bundle extras = listFragment.saveState();
                            editFragment.applyResult(extras);
                        }
                        listFragment.enableEditMode();
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView.getTag().equals("LEFT")) {
                    // State goes back to the list only while the editor reports busy, and that
                    // flag is cleared here.
                    if (editFragment != null && listFragment != null && editFragment.isBusy()) {
                        editFragment.clearBusy();
                        Bundle extras = editFragment.saveState();
                        listFragment.restoreState(extras);
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        listFragment = (FreeCombMagListFragment) getSupportFragmentManager().findFragmentById(R.c.P);
        // Makes the list fragment screen-wide minus 70 dp.
        listFragment.getView().getLayoutParams().width = SystemUtils.getScreenWidth(this) - CommonUtils.dpToPx(getApplicationContext(), 70);

        listFragment.setOnEditHandler(new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                Bundle extras = (Bundle)message.obj;
                // A message with extras always gets a new editor; without them, an existing editor
                // is looked up by tag and reused.
                if (extras != null || getSupportFragmentManager().findFragmentByTag("freecombEdit") == null) {
                    editFragment = new FillInEditFragment();
                    editFragment.setArguments(extras);

                    getSupportFragmentManager().beginTransaction().replace(R.c.N, editFragment, "freecombEdit").commit();
                }else {
                    editFragment = (FillInEditFragment) getSupportFragmentManager().findFragmentByTag("freecombEdit");
                }
                // The editor's menu action reopens the drawer. The handler is set again on every
                // edit request, including when a reused editor is picked up by tag.
                editFragment.setOnMenuHandler(new MessageHandler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (drawerLayout != null) {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });

                // The drawer opens 500 ms after the edit request instead of at once, whether the
                // editor was just committed or reused.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (drawerLayout != null) {
                            drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                }, 500);
            }
        });
        listFragment.setOnCloseHandler(new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_freecombmag);
    }

    /**
     * Forwards every result to both fragments, if they exist, so each can pick out the request
     * codes it handles.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (listFragment != null) {
            listFragment.onActivityResult(requestCode, resultCode, intent);
        }
        if (editFragment != null) {
            editFragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Back first opens a closed drawer. With the drawer open, the list fragment gets the back
     * press first. Only if the list does not consume it are its images deleted and the activity
     * finished.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        }else if (listFragment == null || !listFragment.handleBackPress()) {
            if (listFragment != null) {
                listFragment.deleteImages();
            }
            finish();
        }
    }
}
