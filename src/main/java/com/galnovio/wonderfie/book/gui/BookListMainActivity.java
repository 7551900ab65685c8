/*
 * Hosts a BookShelfFragment and gives it the first chance to handle the back key.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;

import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookListMainActivity extends MemberLoginBaseActivity {

    private BookShelfFragment listFragment;

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_bookshelf);
    }

    @Override
    protected final int getLayoutId() {
        return R.d.N;
    }

    @Override
    protected final void onAfterContent(Bundle arguments) {
        // With no arguments a new fragment is added under the tag booklistmain; otherwise the
        // fragment already registered under that tag is looked up instead of adding another.
        if (arguments == null) {
            listFragment = new BookShelfFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.c.aL, listFragment, "booklistmain")
                    .commit();
        } else {
            listFragment = (BookShelfFragment) getSupportFragmentManager().findFragmentByTag(
                    "booklistmain");
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs when no fragment is held or the fragment reports it did not
        // handle the press.
        if (listFragment == null || !listFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
