package com.galnovio.wonderfie.book.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

/**
 * Edits one page of an album from the reader: hosts the page editor with the reader's extras
 * (fromReader, album_seq, index, temp_seq, fillInPic, magDetailList). The editor returns index,
 * filepath, config, layers and, for the cover, front. Results of the screens the editor opens
 * (photo picker, text and cut-out editors) go on to it, as in the maker.
 */
public final class FreeCombMagEditActivity extends BaseActivity {

    @Override
    protected String getPageName() {
        return getString(R.string.ga_freecombmag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.freecomb_mag_edit;
    }

    @Override
    protected void onAfterContent(Bundle savedInstanceState) {
        // Only on a fresh start. After recreation the fragment manager restores the editor itself,
        // and adding it again would make a second one.
        if (savedInstanceState == null) {
            FillInEditFragment fragment = new FillInEditFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_edit, fragment, "freecombEdit").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results that reach the activity go to the editor found by its tag. Nothing is forwarded
        // if it has not been added.
        super.onActivityResult(requestCode, resultCode, intent);
        Fragment editor = getSupportFragmentManager().findFragmentByTag("freecombEdit");
        if (editor != null) {
            editor.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
