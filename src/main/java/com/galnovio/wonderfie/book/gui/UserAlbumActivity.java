/*
 * Shows the user's works by placing a `BookListFragment3` in the page's container, adding it only
 * on a fresh start, since after recreation the fragment manager restores it. The title and the
 * tracked page name use the same string.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class UserAlbumActivity extends BaseActivity {

    @Override
    protected final int getLayoutId() {
        return R.d.N;
    }

    @Override
    protected final void onAfterContent(Bundle bundle) {
        super.onAfterContent(bundle);
        if (bundle == null) {
            BookListFragment3 listFragment = new BookListFragment3();
            getSupportFragmentManager().beginTransaction().replace(R.c.aL, listFragment, "user_album").commit();
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.wf_book_works);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_works);
    }
}
