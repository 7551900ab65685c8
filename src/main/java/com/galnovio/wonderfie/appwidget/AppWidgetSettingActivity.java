/*
 * Settings screen for the widget, where rows choose a single album, a tag, or all albums, and the
 * current mode is marked with a check when the screen opens. Album and tag choices come back from
 * picker activities through onActivityResult. Each choice stores the mode and its seq in shared
 * preferences, then saveAndFinish broadcasts a refresh so the widget reloads, shows a toast and
 * closes.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfiebook.R;

public class AppWidgetSettingActivity extends BaseActivity implements android.view.View.OnClickListener {

    @Override
    protected final int getLayoutId() {
        return R.layout.appwidget_setting;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        findViewById(R.id.setting_select_album).setOnClickListener(this);
        findViewById(R.id.setting_select_tag).setOnClickListener(this);
        findViewById(R.id.setting_all_albums).setOnClickListener(this);
        // Modes are 0 for one album, 1 for a tag and 2 for all albums; any other stored value
        // shows no check.
        switch (AppWidgetPrefs.getMode()) {
        case 0:
            findViewById(R.id.setting_album_checked).setVisibility(View.VISIBLE);
            break;
        case 1:
            findViewById(R.id.setting_tag_checked).setVisibility(View.VISIBLE);
            break;
        case 2:
            findViewById(R.id.setting_all_checked).setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_bookbasic_appwidget_setting);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_book_appwidget);
    }

    private void saveAndFinish() {
        // Callers commit the preferences before this, so the factory's onDataSetChanged reads the
        // new values when the refresh arrives.
        AppWidgetProvider_book.sendRefreshBroadcast();
        Toast.makeText(this, R.string.wf_setting_save, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // 14109 marks the album picker; any other request code with RESULT_OK is taken as the
            // tag picker's result. A missing extra key reads as 0.
            if (requestCode == 14109) {
                int albumSeq = data.getExtras().getInt("album_seq");
                AppWidgetPrefs.setMode(0);
                AppWidgetPrefs.setAlbumSeq(albumSeq);
                saveAndFinish();
            } else {
                int tagSeq = data.getExtras().getInt("tag_seq");
                AppWidgetPrefs.setMode(1);
                SharedPreferences preferences = WFApp.a().getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Written under the same key that AppWidgetPrefs.getTagSeq reads.
                editor.putInt("appwidget_tag_seq", tagSeq);
                editor.commit();
                saveAndFinish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_select_album) {
            // This request code must match the check in onActivityResult.
            launchActivityForResult(BookSingleSelectActivity.class, 14109);
        } else if (id == R.id.setting_select_tag) {
            Bundle bundle = new Bundle();
            bundle.putString("name", getString(R.string.wf_book_tag_single_select));
            bundle.putInt("mode", 1);
            // Passes the stored tag seq, -1 when none is set, along with the picker's title and
            // mode.
            bundle.putInt("tag_seq", AppWidgetPrefs.getTagSeq());
            ActivityRequest busRequest = new ActivityRequest();
            busRequest.setBundle(bundle);
            busRequest.setRequestCode(14001);
            launchActivity(busRequest, BookTagSelectActivity.class);
        } else if (id == R.id.setting_all_albums) {
            // No picker is needed: mode 2 makes the factory fall back to every book.
            AppWidgetPrefs.setMode(2);
            saveAndFinish();
        }
    }
}
