/*
 * Shows the user's book shelf for one tag: it hosts a BookListFragment2 child that lists the books
 * and lets the user select them. While books are selected, a title-bar controller counts the
 * selection, and action views share the books, tag them or delete them. tagSeq and tagName are
 * loaded from TagConfigSyncer and BookTagStore, and refreshTitle pushes them to the title and to
 * the child list. Login, logout, book broadcasts and returns from the tag screens all follow that
 * path. A separate tip view for unread messages is hidden while selecting and shown again when
 * selection ends.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.book.action.BookCommandHandler;
import com.galnovio.wonderfie.book.data.BookMsgStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.data.LocalBooks;
import com.galnovio.wonderfie.book.download.TagConfigSyncer;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.TitleItem;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookShelfFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Sequence of the tag being shown. It is -1 after login or logout, and while it is -1
     * updateAlbum hands LocalBooks.getVisibleBooks() to the list as extra books.
     */
    private int tagSeq;
    /**
     * Display name for tagSeq, shown in titleView. It is reloaded from BookTagStore or taken from
     * an activity result.
     */
    private String tagName;
    /**
     * Child list fragment, registered under the tag "albummine". It is null if lookup fails after
     * recreation, and then most wiring in onActivityCreated is skipped.
     */
    BookListFragment2 albumFragment;
    private LocalBooks bookCache;
    private RelativeLayout tipLayout;
    /**
     * Set when the tip had to be hidden or withheld because the selection bar was active, so that
     * hideTitleBar shows it again afterwards.
     */
    private boolean tipHidden = false;
    /**
     * Assigned only when albumFragment exists. The null checks in refreshTitle and
     * onActivityResult rely on that.
     */
    private TextView titleView;

    @Override
    protected final int getBodyLayoutId() {
        return R.d.z;
    }

    @Override
    protected final boolean hasHeader() {
        return true;
    }

    @Override
    protected final void onItemClicked(int itemId) {
        // Item ids match prepare: id 0 is the explore item, added when the config flag is
        // "enable", and id 1 is the icon item added otherwise.
        switch (itemId) {
        case 0:
            launchActivity(null, BookExplore2Activity.class);
            notifyActivity(R.string.ga_bookbasic_bookexplore);
            return;
        case 1:
            launchActivity(null, MagazineTemplateActivity.class);
            notifyActivity(R.string.ga_make);
        }
    }

    @Override
    protected final void prepare() {
        // Exactly one header item is added. The early return keeps the add item from also
        // appearing when explore is enabled.
        if ("enable".equals(AppConfig.getInstance().getString("WonderfieBook", "myBookToExplore"))) {
            addItem(new TitleItem(0, getString(R.string.wf_book_explore), 0));
            return;
        }
        addItem(new TitleItem(1, "", R.drawable.book_menu_add));
    }

    private void loadTag() {
        // Reads the persisted tag selection and resolves its display name, so tagName always
        // follows the stored selection.
        tagSeq = TagConfigSyncer.getTagSelected();
        tagName = new BookTagStore().getTagName(tagSeq);
    }

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bookCache = new LocalBooks();
        loadTag();
        LinearLayout loginLayout = (LinearLayout) getView().findViewById(R.c.aQ);
        // The login prompt is hidden for logged-in members or when config turns off the login
        // requirement. It is shown in all other cases.
        if (MemberManager.getInstance().isLoggedIn() || "true".equals(AppConfig.getInstance().getString("WonderfieBook", "disableMyBookLogin"))) {
            loginLayout.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
        }
        ((Button) getView().findViewById(R.c.n)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((MemberLoginBaseActivity) getActivity()).showLoginChooser();
                notifyActivity(R.string.ga_member_login);
            }
        });
        // On a fresh start the child list is created with the current tag and need_add set to
        // true. After recreation the child fragment manager has already restored it, so it is
        // looked up by tag rather than added twice.
        if (savedInstanceState == null) {
            albumFragment = new BookListFragment2();
            Bundle args = new Bundle();
            args.putInt("tag_seq", tagSeq);
            args.putBoolean("need_add", true);
            albumFragment.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.c.aO, albumFragment, "albummine").commit();
        } else {
            albumFragment = (BookListFragment2) getChildFragmentManager().findFragmentByTag("albummine");
        }
        if (albumFragment != null) {
            updateAlbum();
            // Result listener: the list signals that selection has started, so the selection bar
            // is installed before the count and buttons are refreshed.
            albumFragment.setResultListener(new MessageHandler() {
                @Override
                public final void handleMessage(Message msg) {
                    showSelectBar();
                    updateSelectedCount();
                    updateActionButtons();
                }
            });
            // Plain change callback: the selection bar is already up, so only the count and the
            // enabled state of the buttons need refreshing.
            albumFragment.setCallback(new MessageHandler() {
                @Override
                public final void handleMessage(Message msg) {
                    updateSelectedCount();
                    updateActionButtons();
                }
            });
            titleView = getTitleView();
            titleView.setText(tagName);
            getView().findViewById(R.c.t).setOnClickListener(this);
            getView().findViewById(R.c.q).setOnClickListener(this);
            getView().findViewById(R.c.m).setOnClickListener(this);
            getView().findViewById(R.c.l).setOnClickListener(this);
            tipLayout = (RelativeLayout) getView().findViewById(R.c.bx);
            tipLayout.setOnClickListener(this);
            showTipIfNeeded();
        }
    }

    private void showSelectBar() {
        // Temporary title-bar controller used while books are selected. Its release clears the
        // list's selection, so ending select mode by any route leaves no stale selection behind.
        TitleBarController controller = new TitleBarController() {
            @Override
            public final void initTitleBar() {
                addItem(new TitleItem(100, BookShelfFragment.this.getString(R.string.wf_basic_select_all), 0));
            }

            @Override
            public final void onTitleItemClicked(int itemId) {
                // Item 100 is the select-all entry added in initTitleBar. After the adapter is
                // refreshed, the title count and the buttons are updated to match the new
                // selection.
                if (itemId == 100) {
                    BookShelfFragment.this.notifyActivity(R.string.ga_select_all);
                    albumFragment.refreshAdapter();
                    updateSelectedCount();
                    updateActionButtons();
                }
            }

            @Override
            public final void release() {
                if (albumFragment != null) {
                    albumFragment.clearSelection();
                }
            }
        };
        controller.setBackIcon(R.drawable.basic_ic_title_close);
        setTitleController(controller);
        getView().findViewById(R.c.j).setVisibility(View.VISIBLE);
        // The tip would overlap the selection bar. It is hidden here and flagged so that
        // hideTitleBar brings it back.
        if (tipLayout.getVisibility() == View.VISIBLE) {
            tipHidden = true;
            tipLayout.setVisibility(View.GONE);
        }
    }

    private void updateSelectedCount() {
        TitleBarController controller = getTitleController();
        // Runs only while a title controller is installed. A null selection list counts as zero,
        // so the title reads as the selected-count string with 0.
        if (controller != null) {
            List<MyBook> selectedBooks = albumFragment.getSelectedBooks();
            int size;
            if (selectedBooks != null) {
                size = selectedBooks.size();
            } else {
                size = 0;
            }
            controller.setTitleText(getString(R.string.wf_basic_selected, Integer.valueOf(size)));
        }
    }

    // Share and tag actions need a selection without any book of negative id; delete only needs a selection.
    private void updateActionButtons() {
        if (getTitleController() != null) {
            List<MyBook> selectedBooks = albumFragment.getSelectedBooks();
            boolean hasSelection = false;
            boolean hasPrivateBook = false;
            // hasSelection becomes true only inside the loop, so an empty list leaves every button
            // disabled. The loop stops at the first book with a negative id, since one such book
            // is enough to disable share and tag.
            if (selectedBooks != null) {
                for (MyBook book : selectedBooks) {
                    hasSelection = true;
                    if (book.getId() < 0) {
                        hasPrivateBook = true;
                        break;
                    }
                }
            }
            if (!hasPrivateBook && hasSelection) {
                getView().findViewById(R.c.t).setEnabled(true);
                getView().findViewById(R.c.q).setEnabled(true);
                getView().findViewById(R.c.m).setEnabled(true);
            } else {
                getView().findViewById(R.c.t).setEnabled(false);
                getView().findViewById(R.c.q).setEnabled(false);
                getView().findViewById(R.c.m).setEnabled(false);
            }
            // Delete depends only on hasSelection, so it stays enabled even when a selected book
            // has a negative id.
            getView().findViewById(R.c.l).setEnabled(hasSelection);
        }
    }

    private void showTipIfNeeded() {
        // Logged-out users see no change to the tip. With unread messages during selection,
        // showing is deferred through tipHidden instead of covering the selection bar.
        if (MemberManager.getInstance().isLoggedIn()) {
            if (BookMsgStore.hasUnread()) {
                if (isTitleBarActive()) {
                    tipHidden = true;
                } else {
                    tipLayout.setVisibility(View.VISIBLE);
                }
            } else {
                tipLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final boolean listensForLogin() {
        return true;
    }

    @Override
    public final void onLogin() {
        // Both login and logout reset the stored tag to -1, reload its name and refresh. The shelf
        // therefore starts from the -1 view for the new account state.
        TagConfigSyncer.setTagSelected(-1);
        getView().findViewById(R.c.aQ).setVisibility(View.GONE);
        loadTag();
        refreshTitle();
    }

    @Override
    public final void onLogout() {
        TagConfigSyncer.setTagSelected(-1);
        // After logout the login prompt comes back unless config turns off the login requirement,
        // matching the check in onActivityCreated.
        getView().findViewById(R.c.aQ).setVisibility("true".equals(AppConfig.getInstance().getString("WonderfieBook", "disableMyBookLogin")) ? View.GONE : View.VISIBLE);
        loadTag();
        refreshTitle();
    }

    @Override
    protected final void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Adding or deleting books reloads the tag from storage and refreshes the list. An update
        // broadcast instead passes the parceled books straight to the child list, and a message
        // broadcast re-evaluates the tip.
        if ("com.galnovio.wonderfie.action.book.add".equals(action) || "com.galnovio.wonderfie.action.book.delete".equals(action)) {
            loadTag();
            refreshTitle();
        } else if ("com.galnovio.wonderfie.action.book.update".equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                ArrayList<MyBook> books = bundle.getParcelableArrayList("books");
                if (albumFragment != null) {
                    albumFragment.onBooksChanged(books);
                }
            }
        } else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
            showTipIfNeeded();
        }
    }

    @Override
    protected final void addFilterActions(IntentFilter filter) {
        // These four actions must match the ones handled in onBroadcast, or the unlisted
        // broadcasts are never delivered.
        addAction("com.galnovio.wonderfie.action.book.add", filter);
        addAction("com.galnovio.wonderfie.action.book.delete", filter);
        addAction("com.galnovio.wonderfie.action.book.update", filter);
        addAction("com.galnovio.wonderfie.action.book.msg", filter);
    }

    @Override
    public final void hideTitleBar() {
        super.hideTitleBar();
        // Ending selection hides the action bar and restores a tip that was hidden or deferred
        // while selecting.
        getView().findViewById(R.c.j).setVisibility(View.GONE);
        if (tipHidden) {
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final boolean showBackButton() {
        return true;
    }

    @Override
    protected final View.OnClickListener getSideClickListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Opening the tag chooser is ignored while the list is in select mode. Its result
                // returns with request code 14109.
                if (albumFragment == null || !albumFragment.isSelectMode()) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("tag_seq", TagConfigSyncer.getTagSelected());
                    ActivityRequest request = new ActivityRequest();
                    request.setBundle(bundle);
                    request.setRequestCode(14109);
                    launchActivity(request, BookTagActivity.class);
                }
            }
        };
    }

    @Override
    public final boolean allowsBack() {
        // When the selection bar is up, back closes it and is consumed by returning true. Only
        // otherwise does the base class decide.
        if (!isTitleBarActive()) {
            return super.allowsBack();
        }
        hideTitleBar();
        return true;
    }
    public final boolean handleBackPressed() { return allowsBack(); }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from the tag chooser: the chosen tag becomes current, is persisted through
        // TagConfigSyncer, and refreshTitle reloads the list for it.
        if (requestCode == 14109 && resultCode == Activity.RESULT_OK) {
            if (titleView != null && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    tagName = bundle.getString("name");
                    tagSeq = bundle.getInt("tag_seq");
                    TagConfigSyncer.setTagSelected(tagSeq);
                    navigateTo(R.string.ga_bookbasic_bookshelf_switchtag, tagName);
                    refreshTitle();
                }
            }
        } else if (requestCode == 14001 && resultCode == Activity.RESULT_OK && albumFragment != null) {
            tagName = data.getExtras().getString("name");
            tagSeq = data.getExtras().getInt("tag_seq");
            updateAlbum();
            albumFragment.removeBooksByTag(tagSeq, new MessageHandler() {
                @Override
                public final void handleMessage(Message msg) {
                    hideTitleBar();
                    Toast.makeText(getActivity(), getString(R.string.wf_book_tag_addbook_finish, tagName), Toast.LENGTH_SHORT).show();
                    TagConfigSyncer.setTagSelected(tagSeq);
                    refreshTitle();
                }
            });
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Both share views send the same request and differ only in the sharePublic flag, which is
        // true for the R.c.t view. Nothing is sent when the selection is null or empty.
        if (id == R.c.t || id == R.c.q) {
            final boolean sharePublic = id == R.c.t;
            List<MyBook> books = albumFragment.getSelectedBooks();
            if (books != null && books.size() > 0) {
                Map<String, Object> data = new HashMap<>();
                data.put("sharePublic", sharePublic);
                data.put("books", books);
                Request request = new Request(data);
                request.setShowProgress(true);
                request.setBackground(true);
                new BookCommandHandler(getActivity()).startRequest(2015040801, request, new ResultCallback() {
                    @Override
                    public final void onResult(Result result) {
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        hideTitleBar();
                        if (albumFragment != null) {
                            albumFragment.notifyAdapterChanged();
                        }
                        navigateTo(R.string.ga_bookbasic_sharepublic, "isShare:" + sharePublic);
                    }
                });
            }
        } else if (id == R.c.m) {
            List<MyBook> books = albumFragment.getSelectedBooks();
            if (books != null && books.size() > 0) {
                Bundle bundle = new Bundle();
                // The picker is opened with tag_seq -1, and its result is handled by the 14001
                // branch of onActivityResult.
                bundle.putInt("tag_seq", -1);
                ActivityRequest request = new ActivityRequest();
                request.setBundle(bundle);
                request.setRequestCode(14001);
                launchActivity(request, BookTagSelectActivity.class);
                notifyActivity(R.string.ga_bookbasic_booktag);
            }
        } else if (id == R.c.l) {
            if (albumFragment != null) {
                // The list asks for confirmation itself. Only after it reports completion is the
                // -1 extra-books list refreshed and selection mode closed.
                albumFragment.confirmDelete(new MessageHandler() {
                    @Override
                    public final void handleMessage(Message msg) {
                        updateAlbum();
                        hideTitleBar();
                    }
                });
            }
        } else if (id == R.c.bx) {
            launchActivity(null, BookMsgListActivity.class);
        }
    }

    private void refreshTitle() {
        if (titleView != null) {
            titleView.setText(tagName);
        }
        // refreshTitle is the common sync step: update the visible name, then set the extra books
        // before restore reloads the list for tagSeq.
        if (albumFragment != null) {
            updateAlbum();
            albumFragment.restore(tagSeq);
        }
    }

    private void updateAlbum() {
        // albumFragment must be non-null here, and every caller checks it or runs inside one of
        // its callbacks. Any other tag clears the extra books by passing null.
        if (tagSeq == -1) {
            albumFragment.setExtraBooks((List<MyBook>) LocalBooks.getVisibleBooks());
        } else {
            albumFragment.setExtraBooks((List<MyBook>) null);
        }
    }
}
