/*
 * Supplies the image items for the book widget's collection view. onDataSetChanged reads the
 * widget mode from AppWidgetPrefs and fills imagePaths: in mode 0 with every page of one book, in
 * mode 1 with the first page of each book under a tag, and otherwise with the first page of every
 * book. getViewAt turns each path into a bitmap item, downloading URL paths first, and attaches a
 * fill-in intent that the provider's click template completes. imagePaths, books and displayMode
 * are shared across these callbacks, so getCount and getViewAt reflect whatever the last
 * onDataSetChanged loaded.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class AlbumRemoteViewsFactory implements
		RemoteViewsService.RemoteViewsFactory {
	private int displayMode;
	private List<String> imagePaths = new ArrayList<String>();
	private List<MyBook> books;
    private MyBook currentBook;
	private ImageHelper imageLoader = new ImageHelper();

	public AlbumRemoteViewsFactory() {
	}

	/**
	 * Appends exactly one path per book, so index i of imagePaths matches books.get(i), which
	 * getViewAt relies on for its click extras. A URL first page is mapped to its hashed local
	 * path in the book directory; no pages, a missing local file or any exception falls back to
	 * the getAuthor() value.
	 */
	private void loadImagePaths() {
		if (books == null || books.size() == 0) return;
		int count = books.size();
		for (int i = 0; i < count; i++) {
			String path;
			MyBook book = books.get(i);
			if (book.getPages() == null || book.getPages().length() <= 0) {
				path = book.getAuthor();
			} else {
				try {
					path = book.getPages().getString(0);
					if (URLUtil.isValidUrl(path)) {
						path = FileUtils.hashedPath(BookStore.getBookDir(book
								.getPageTotal()), path);
					}
					if (!new File(path).exists()) {
						path = book.getAuthor();
					}
				} catch (Exception e) {
                    path = book.getAuthor();
					e.printStackTrace();
				}
			}
			imagePaths.add(path);
		}
	}

	public final int getCount() {
		// onDestroy sets imagePaths to null, so the count falls to 0 rather than throwing.
		return imagePaths != null ? imagePaths.size() : 0;
	}

	public final long getItemId(int position) {
		// The position doubles as the id, which hasStableIds reports as stable.
		return position;
	}

	/*
	 * Returning null here uses the default loading view.
	 */
	public final RemoteViews getLoadingView() {
		return null;
	}

	public final RemoteViews getViewAt(int position) {

		final RemoteViews rv = new RemoteViews(WFApp.a().getPackageName(), R.layout.appwidget_book_item);
		try {
			String imagePath = imagePaths.get(position);
			// In mode 0 imagePaths holds raw page strings, so a URL is mapped to a hashed file
			// under the book root and downloaded inline when absent, before the bitmap is decoded.
			if (URLUtil.isValidUrl(imagePath)) {
				imagePath = FileUtils.hashedPath(BookStore.getBookRootDir(),
						imagePath);
				if (!new File(imagePath).exists()) {
					FileUtils.downloadFile(imagePaths.get(position), imagePath);
				}
			}
			Bitmap loadedImage = imageLoader.loadBitmap((Object) imagePath);
			if (loadedImage != null) {
				rv.setImageViewBitmap(R.id.appwidget_item_image,
						loadedImage);
            }
		} catch (Exception e) {
            // Any failure still returns the item, just without an image.
            e.printStackTrace();
		}
		Bundle extras = new Bundle();
		// books stays null only when mode 0 filled imagePaths with one book's pages, so the extras
		// carry the stored album seq and the page index; otherwise each item is a whole book,
		// opened at position 0 by its id.
		if(displayMode == 0 && books == null){
		    extras.putInt("album_seq", AppWidgetPrefs.getAlbumSeq());
            extras.putInt("position", position);
		}else{
		    extras.putInt("album_seq", books.get(position).getId());
		    extras.putInt("position", 0);
		}
		Intent fillInIntent = new Intent();
		fillInIntent.putExtras(extras);
		// Make it possible to distinguish the individual on-click
		// action of a given item
		rv.setOnClickFillInIntent(R.id.appwidget_item_image, fillInIntent);
		return rv;
	}

	public final int getViewTypeCount() {
		// Treat all items the same
		return 1;
	}

	public final boolean hasStableIds() {
		return true;
	}

	public final void onCreate() {
		// Nothing to set up here; data is loaded in onDataSetChanged().
	}

	public final void onDataSetChanged() {
		// This is triggered when AppWidgetManager
		// notifyAppWidgetViewDataChanged is called
		// on the collection view corresponding to this factory.
		Log.verbose(getClass(), "onDataSetChanged");
		// Both lists are reset first so a stale books list cannot steer getViewAt's extras branch
		// after a mode change.
		imagePaths.clear();
		books = null;
		BookStore bookStore = new BookStore();
		displayMode = AppWidgetPrefs.getMode();
		if (displayMode == 0) {
			int albumSeq = AppWidgetPrefs.getAlbumSeq();
			if (albumSeq != -1) {
				currentBook = bookStore.getBookBySeq(albumSeq);
				if (currentBook != null) {
					JSONArray pages = currentBook.getPages();
					if (pages != null && pages.length() != 0) {
						int count = pages.length();
						for (int i = 0; i < count; i++) {
							try {
								imagePaths.add(pages.getString(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else {
			if (displayMode == 1) {
				int tagSeq = AppWidgetPrefs.getTagSeq();
				if (tagSeq != -1) {
					books = bookStore.getBooksByTag(tagSeq);
					loadImagePaths();
					// Returning here skips the all-books fallback, so a tag with no books leaves
					// the collection empty and the empty view shows.
					return;
				}
			}
        }
        // Reached when mode 0 yielded no pages (no album chosen, book not found or no pages), when
        // the mode is neither 0 nor 1, or when no tag is set.
        if (imagePaths.size() == 0) {
            books = bookStore.getMyBooks();
            loadImagePaths();
        }
	}

	public final void onDestroy() {
		// Release the loaded data
		if (books != null) {
			books.clear();
			books = null;
		}
		if (imagePaths != null) {
			imagePaths.clear();
			imagePaths = null;
		}
	}

}
