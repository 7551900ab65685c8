/*
 * Shows the books of one tag in a grid and keeps that grid in step with background requests sent
 * through a BookCommandHandler. onActivityCreated reads the tag, mode and footer flag from the
 * arguments, gives both refresh layouts one listener and posts startRefresh, which calls
 * loadBooks. The loadBooks callback refills the shared books list from extraBooks plus the loaded
 * result, then creates or refreshes the adapter. Selection state lives in the adapter, so
 * removeBooksByTag, confirmDelete, refreshAdapter and clearSelection need a first load to have
 * built it. Request callbacks check getActivity and isDetached because results can arrive after
 * the fragment has left its activity.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.book.action.BookCommandHandler;
import com.galnovio.wonderfie.book.adapter.BookShelfAdapter;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookListFragment2 extends BaseFragment {

    private GridViewWithHeaderAndFooter gridView;
    private List<MyBook> books;
    BookShelfAdapter adapter;
    private List<MyBook> extraBooks;

    private CustomGridRefreshLayout refreshLayout;
    private SwipeRefreshLayout swipeRefresh;

    private MessageHandler callback;
    private BookCommandHandler requester;
    /**
     * Stays -1 until the arguments or restore set it, and is sent as the payload of the load
     * request.
     */
    int tagSeq = -1;
    /**
     * Mode 0 installs the click handlers, and modes 2 and 3 make a newly built adapter preselect
     * selectedIds.
     */
    private int mode = 0;
    /**
     * When true the adapter shows its footer, and loadBooks leaves the two layouts' visibility as
     * it is.
     */
    private boolean needAdd = false;

    MessageHandler resultListener;

    private List<Integer> selectedIds;

    /**
     * When requester is null, each call builds a fresh BookCommandHandler on the current activity.
     */
    private BookCommandHandler getRequester() {
        return requester == null ? new BookCommandHandler(getActivity()) : requester;
    }

    final void loadBooks() {
        Request req = new Request(Integer.valueOf(tagSeq));
        req.setBackground(true);

        getRequester().startRequest(2014101302, req, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The result may come back after the fragment has left its activity, and the views
                // below would then be unusable.
                if (getActivity() == null || isDetached()) {
                    return;
                }

                // Both spinners are stopped, since either layout can have started this load.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                // A successful result turns pull-to-refresh on for both layouts and any other
                // result turns it off, so both layouts must already have been found in
                // onActivityCreated.
                if (result.isSuccess()) {
                    swipeRefresh.setEnabled(true);
                    refreshLayout.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    swipeRefresh.setEnabled(false);
                    refreshLayout.setEnabled(false);
                }

                // The list is cleared and refilled in place rather than replaced, so the object
                // handed to the adapter at creation stays the same reference.
                if (books == null) {
                    books = new ArrayList<>();
                } else {
                    books.clear();
                }

                // Extra books come first: with one extra book and three loaded ones, the list
                // holds four, with the extra book at position 0.
                if (extraBooks != null) {
                    books.addAll(extraBooks);
                }

                @SuppressWarnings("unchecked")
                List<MyBook> bks = (List<MyBook>) result.getData();
                if (bks != null) {
                    books.addAll(bks);
                }

                // Only the first load sets up the adapter's mode, preselection, listener and
                // footer. Later loads only update the footer and redraw.
                if (adapter == null) {
                    adapter = new BookShelfAdapter(getActivity(), books);
                    adapter.setMode(mode);
                    if (mode == 2 || mode == 3) {
                        adapter.selectByIds(selectedIds);
                    }
                    adapter.setListener(getCallback());
                    adapter.setShowFooter(needAdd);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.setShowFooter(needAdd);
                    adapter.notifyDataSetChanged();
                }
                // With the footer off, an empty shelf swaps the grid layout for swipeRefresh. For
                // example, zero books hides refreshLayout and shows swipeRefresh, so a pull can
                // still reload.
                if (!needAdd) {
                    if (books.size() == 0) {
                        refreshLayout.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * The parameter callback shadows the field. Nothing is sent when no book is selected, and once
     * the result arrives it is called with a null message, whatever the outcome.
     */
    public final void removeBooksByTag(final int tagseq, final MessageHandler callback) {
        final List<MyBook> list = adapter.getSelectedBooks();
        if (list == null || list.size() == 0) {
            return;
        }

        Request request = new Request();
        request.setShowProgress(true);
        request.setBackground(true);

        Map<Object, Object> data = new HashMap<>();
        data.put("list", list);
        data.put("tag_seq", tagseq);
        request.setData(data);

        getRequester().startRequest(2014101101, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                Log.verbose(getClass(), "do callback");
                if (callback != null) {
                    callback.handleMessage(null);
                }
            }
        });
    }

    public final void setResultListener(MessageHandler listener) {
        resultListener = listener;
    }

    /**
     * Does nothing before the first load has built the adapter and list. Otherwise it sends the
     * shown list and localBooks under separate keys and redraws when any result arrives, without
     * checking whether the request succeeded.
     */
    public final void onBooksChanged(final ArrayList<MyBook> localBooks) {
        if (adapter == null || books == null) {
            return;
        }

        Map<Object, Object> map = new HashMap<>();
        map.put("list", books);
        map.put("books", localBooks);
        Request request = new Request(map);
        request.setBackground(true);
        getRequester().startRequest(2014111901, request, new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The adapter may have been cleared by the time the result arrives.
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes effect only on the next loadBooks, which puts these books ahead of the loaded ones.
     */
    public final void setExtraBooks(List<MyBook> books) {
        extraBooks = books;
    }

    /**
     * Switches the fragment to another tag, and the reload then fetches that tag's books.
     */
    public final void restore(int tagseq) {
        Log.verbose(getClass(), "restore");
        this.tagSeq = tagseq;
        startRefresh();
    }

    public final MessageHandler getCallback() {
        return callback;
    }

    public final void setCallback(MessageHandler callback) {
        this.callback = callback;
    }

    /**
     * Read only when loadBooks first builds the adapter. Later changes must go through
     * updateSelection.
     */
    public final void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public final void refreshAdapter() {
        adapter.selectAll();
        adapter.notifyDataSetChanged();
    }

    public final void updateSelection(List<Integer> ids) {
        if (adapter != null) {
            adapter.selectByIds(ids);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The delete request is sent only from the positive button. Its result logs a notification,
     * shows the result message on success, calls handler, which must not be null, and reloads the
     * shelf.
     */
    public final void confirmDelete(final MessageHandler handler) {
        final List<MyBook> selected = adapter.getSelectedBooks();
        if (selected == null || selected.size() == 0) {
            return;
        }

        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setMessage(getString(R.string.wf_basic_delete_confirm));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(R.string.wf_basic_delete, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                Request request = new Request();
                request.setBackground(true);
                request.setShowProgress(true);
                request.setData(selected);

                getRequester().startRequest(2014101102, request, new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        // Runs whether or not the deletion succeeded.
                        notifyActivity(R.string.ga_bookbasic_bookshelf_delete_multi);
                        if (result.isSuccess()) {
                            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        handler.handleMessage(null);
                        BookListFragment2.this.startRefresh();
                    }
                });
            }
        });
        dialog.show();
    }

    public final void clearSelection() {
        // Mode 0 takes the shelf out of selection mode before the selection itself is cleared.
        adapter.setMode(0);
        adapter.notifyDataSetChanged();
        adapter.clearSelection();
    }
    public final boolean isSelectMode() {
        // Only mode 2 counts, so an adapter in mode 3 reports false here.
        return adapter != null && adapter.getMode() == 2;
    }

    public final List<MyBook> getSelectedBooks() {
        return adapter != null ? adapter.getSelectedBooks() : null;
    }

    /**
     * Only the grid layout's spinner is shown, and loadBooks stops both spinners when its result
     * arrives.
     */
    public final void startRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        loadBooks();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater rather than the one passed in.
        return LayoutInflater.from(getActivity()).inflate(R.d.w, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            tagSeq = arg.getInt("tag_seq");
            if (arg.containsKey("mode")) {
                mode = arg.getInt("mode");
            }
            if (arg.containsKey("need_add")) {
                needAdd = arg.getBoolean("need_add", false);
            }
        }
        // Both refresh layouts come from the fragment's view, but the grid comes from the
        // activity's view, so the activity layout must contain that grid.
        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.c.bj);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.c.bk);
        gridView = (GridViewWithHeaderAndFooter) getActivity().findViewById(R.c.I);

        refreshLayout.attachGridView(gridView, true);
        refreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        // Pulling is disabled on the grid layout, yet startRefresh can still show its spinner.
        refreshLayout.setPullEnabled(false);

		// The shared listener means a pull on either layout runs the same loadBooks.
		SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBooks();
            }
        };
        refreshLayout.setOnRefreshListener(listener);
        swipeRefresh.setOnRefreshListener(listener);

        // Posting defers the first load to the view's message queue, so it runs after
        // onActivityCreated returns.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                startRefresh();
            }
        });
        // Clicks and long presses are handled only in mode 0, so selection-mode shelves get no
        // listeners from here.
        if (mode == 0) {
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> view, View arg1, int position, long arg3) {
                    // A cell holding a book opens it by its id. A cell with no item, such as the
                    // footer, goes to the else branch.
                    if (adapter.getItem(position) != null) {
                        MyBook book = (MyBook) adapter.getItem(position);
                        if (book == null) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putInt("album_seq", book.getId());
                        ActivityRequest request = new ActivityRequest();
                        request.setBundle(bundle);
                        launchActivity(request, BookActivity.class);
                    } else {
                        // a cell without a book starts making a new one
                        launchActivity(null, MagazineTemplateActivity.class);
                        notifyActivity(R.string.ga_make);
                    }
	            }
	        });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // A long press on a cell with no item is consumed without doing anything.
                    final Object obj = adapter.getItem(position);
                    if (obj == null) {
                        return true;
                    }

                    // The message carries the tag sequence in arg1 and the pressed book in obj.
                    Message msg = new Message();
                    msg.arg1 = tagSeq;

                    MyBook book = (MyBook) obj;
                    adapter.selectBook(book);

                    // switch the shelf into selection mode
                    adapter.setMode(2);
                    adapter.notifyDataSetChanged();

                    msg.obj = book;
                    if (resultListener != null) {
                        resultListener.handleMessage(msg);
                    }

                    return true;
                }
            });
        }
    }

    public final void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Results still in flight can arrive after this point, which is why the onBooksChanged
        // callback checks the adapter for null.
        adapter = null;
        gridView = null;
        requester = null;
        refreshLayout = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.verbose(getClass(), "resume");
        // Redraws when the fragment comes back, without reloading books.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
