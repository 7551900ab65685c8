/*
 * Shows, in a pull-to-refresh grid, the books liked by the user passed in the "user" intent extra,
 * paging them through a LikedBookStore. A pull on either refresh layout, or the first refresh
 * posted 200 ms after setup, calls loader.refresh with refreshCallback, which replaces the
 * contents of the shared books list. Reaching the grid's end calls loader.loadMore with
 * loadMoreCallback, which adds to that list instead. Both callbacks and onResume change books
 * under its own lock and then notify the single BookGridAdapter built over that list. Counter
 * filling runs on a worker thread, which then returns to the UI thread to stop the spinners.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.book.adapter.BookGridAdapter;
import com.galnovio.wonderfie.book.data.AlbumCounterService;
import com.galnovio.wonderfie.book.data.BookLikeTable;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.LikedBookStore;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.callback.ListSyncView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfie.view.OnLoadMoreListener;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class UserBookLikeListActivity extends BaseActivity {

	private User user;
	/**
	 * Cleared and refilled in place, never reassigned, because the adapter is built over this same
	 * instance; every change to it locks on it.
	 */
	private List<Book> books = new ArrayList<Book>();

	CustomGridRefreshLayout gridLayout;
	private SwipeRefreshLayout emptyRefreshLayout;
	private GridViewWithHeaderAndFooter gridView;
	BookGridAdapter adapter;
	LikedBookStore loader;

	/**
	 * Both callbacks hand out this same instance through getHandler.
	 */
	private Handler handler = new Handler();
	/**
	 * Callback for full reloads: a delivery here replaces whatever books were shown before.
	 */
	private ListSyncView<Book> refreshCallback = new ListSyncView<Book>() {
		// Most recent page delivered to this callback, set by showItems or appendItems;
		// showLoading fills counters on it, so it is null before any delivery.
		private List<Book> lastItems;

		@Override
		public void showLoading() {
			// Captured before the thread starts, so the worker uses the page current at this
			// moment even if a later delivery replaces lastItems.
			final List<Book> items = lastItems;
			if (!isFinishing()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread; the result tells whether any counters changed
						// and so whether the grid must be redrawn.
						final boolean changed = AlbumCounterService.fillCounters(UserBookLikeListActivity.this, items);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (changed && adapter != null) {
									adapter.notifyDataSetChanged();
								}
								// Stops both spinners and the loading state, then allows further
								// load-more only if the loader reports more pages.
								gridLayout.setRefreshing(false);
								emptyRefreshLayout.setRefreshing(false);
								gridLayout.setLoading(false);
								gridLayout.setHasMore(loader.hasMorePages());
							}
						});
					}
				}).start();
			}
		}

		@Override
		public void showItems(List<Book> items) {
			if (!isFinishing()) {
				lastItems = items;
				synchronized (books) {
					books.clear();
				}
				synchronized (books) {
					if (items != null) {
						books.addAll(items);
					}
					// The adapter is created on the first delivery and reused afterwards; it keeps
					// the same books instance, so notifying it is enough to show new contents.
					if (adapter == null) {
						adapter = new BookGridAdapter(UserBookLikeListActivity.this, books);
						gridView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void hideLoading() {
			if (!isFinishing()) {
				// Reports a network error as a short toast only; the refresh and loading states
				// are left as they are.
				Toast.makeText(UserBookLikeListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void appendItems(List<Book> items) {
			if (!isFinishing()) {
				lastItems = items;
				synchronized (books) {
					books.clear();
				}
				synchronized (books) {
					if (items != null) {
						books.addAll(items);
					}
					if (adapter == null) {
						adapter = new BookGridAdapter(UserBookLikeListActivity.this, books);
						gridView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				// This path also switches layouts: with zero books the swipe-refreshable empty
				// layout replaces the grid, so the user can still pull to reload.
				if (books.size() == 0) {
					emptyRefreshLayout.setVisibility(View.VISIBLE);
					gridLayout.setVisibility(View.GONE);
				} else {
					emptyRefreshLayout.setVisibility(View.GONE);
					gridLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};

	/**
	 * Callback for paging: deliveries are added after the books already shown and never clear
	 * them.
	 */
	private ListSyncView<Book> loadMoreCallback = new ListSyncView<Book>() {
		private List<Book> lastItems;

		@Override
		public void showLoading() {
			final List<Book> items = lastItems;
			if (!isFinishing()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean changed = AlbumCounterService.fillCounters(UserBookLikeListActivity.this, items);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (changed && adapter != null) {
									adapter.notifyDataSetChanged();
								}
								// Unlike the refresh path, only the grid layout is reset here; the
								// empty layout is not touched while paging.
								gridLayout.setRefreshing(false);
								gridLayout.setLoading(false);
								gridLayout.setHasMore(loader.hasMorePages());
							}
						});
					}
				}).start();
			}
		}

		@Override
		public void showItems(List<Book> items) {
			if (!isFinishing()) {
				lastItems = items;
				synchronized (books) {
					if (items != null) {
						books.addAll(items);
					}
					if (adapter == null) {
						adapter = new BookGridAdapter(UserBookLikeListActivity.this, books);
						gridView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public void hideLoading() {
			if (!isFinishing()) {
				Toast.makeText(UserBookLikeListActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void appendItems(List<Book> items) {
			if (!isFinishing()) {
				lastItems = items;
				synchronized (books) {
					if (items != null) {
						books.addAll(items);
					}
					if (adapter == null) {
						adapter = new BookGridAdapter(UserBookLikeListActivity.this, books);
						gridView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};


	@Override
	protected final int getLayoutId() {
		return R.d.F;
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		// The caller must pass a parcelable User under "user"; getUserId is called on it at once,
		// so a missing extra throws a NullPointerException here.
		user = getIntent().getParcelableExtra("user");
		loader = new LikedBookStore(user.getUserId());

		gridLayout = (CustomGridRefreshLayout) findViewById(R.c.bj);
		emptyRefreshLayout = (SwipeRefreshLayout) findViewById(R.c.bk);
		// Image loading pauses during flings (third argument true) but keeps running during touch
		// scrolling (second argument false).
		gridLayout.setScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		gridView = (GridViewWithHeaderAndFooter) findViewById(R.c.F);
		gridLayout.setGridView(gridView);

		// One listener is shared by both layouts, so pulling on either runs the same full refresh.
		SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (user != null) {
					loader.refresh(refreshCallback);
				}
			}
		};
		gridLayout.setOnRefreshListener(onRefreshListener);
		emptyRefreshLayout.setOnRefreshListener(onRefreshListener);
		gridLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (user != null) {
					loader.loadMore(loadMoreCallback);
				}
			}
		});
		gridView.setSelection(0);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle b = new Bundle();
				final Book item = books.get(position);
				ActivityRequest request = new ActivityRequest();
				request.setBundle(b);
				// Books already in the local BookStore open BookActivity by album number; all
				// others open the explore detail screen with the Book itself parcelled.
				if (new BookStore().hasBookWithNbr(item.getAlbumNbr())) {
					b.putString("album_nbr", item.getAlbumNbr());
					launchActivity(request, BookActivity.class);
				} else {
					b.putParcelable("bookExplore", item);
					launchActivity(request, BookExploreDetailActivity.class);
				}
			}
		});

		// Start the first refresh after a short delay
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Shows the spinner and marks loading before the request, so the grid shows it
				// until refreshCallback clears both.
				gridLayout.setRefreshing(true);
				gridLayout.setLoading(true);
				if (user != null) {
					loader.refresh(refreshCallback);
				}
			}
		}, 200);
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.wf_book_like);
	}

	@Override
	protected final String getHeaderTitle() {
		return getString(R.string.wf_book_like);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops ImageLoader's pending tasks while the screen is not in front.
		ImageLoader.getInstance().stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			// With nobody logged in, or with another user's list, only redraws so that counters
			// changed elsewhere show up; on the viewer's own list, drops the books the local
			// BookLikeTable no longer marks liked, so five books with one unliked elsewhere leave
			// four.
			if (!MemberManager.getInstance().isLoggedIn() || !MemberManager.getInstance().getUserNbr().equals(user.getUserId())) {
				adapter.notifyDataSetChanged();// Show Counters
			} else {//Remove Unliked Books
				// Filtered into a separate list first, so books is not modified while it is being
				// iterated.
				List<Book> newBooks = new ArrayList<Book>();
				BookLikeTable cache = new BookLikeTable();
				for (Book book : books) {
					if (cache.isLiked(book.getAlbumNbr())) {
						newBooks.add(book);
					}
				}
				synchronized (books) {
					books.clear();
					books.addAll(newBooks);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
