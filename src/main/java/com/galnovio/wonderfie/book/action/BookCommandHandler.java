/*
 * Runs book commands picked by a numeric code: tagging books, deleting books, assigning a tag's
 * books, listing books for a tag, copying book fields between lists, and setting public
 * visibility. Each case reads its own shape from request.getData(): a Map with fixed keys, a List,
 * or an Integer. A Result goes back to the caller. Most cases build the Result themselves, while
 * delete and visibility return whatever BookSyncer or BookVisibility produced. An unknown code
 * matches no case and returns null.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.data.LocalBooks;
import com.galnovio.wonderfie.book.data.MyBookCache;
import com.galnovio.wonderfie.book.download.BookSyncer;
import com.galnovio.wonderfie.book.download.BookVisibility;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BookCommandHandler extends RequestRunner{
	
	public BookCommandHandler(final Activity activity)
	{
		super(activity);
	}

	@Override
	public final Result runRequest(final int commandCode,final Request request) 
	{
		
		Result result = null;
		
		// Any code without a case leaves result null.
		switch (commandCode)
		{
		case 2014101101:{
			result = new Result();
			final Object object = request.getData();
			
			@SuppressWarnings("unchecked") 
			final Map<String, Object> data = (Map<String, Object>)object;
			@SuppressWarnings("unchecked")
			final List<MyBook>  books =  (List<MyBook>)data.get("list");
			// Unboxing fails with a NullPointerException if "tag_seq" is missing from the map.
			final int tag = (Integer)data.get("tag_seq");
			final BookTagStore bookTagStore = new BookTagStore();
			
			final int size = books.size();
			for (int i=0;i<size;i++){
				final MyBook book = books.get(i);
				final int id = book.getId();
				// A book is linked to the tag only when no book_tag_det row pairs them yet. This
				// makes repeated requests, or the same book listed twice, add no duplicate rows.
				int tagId = bookTagStore.count2("book_tag_det", "tag_seq=? and book_seq=?", 
						new String[]{String.valueOf(tag), String.valueOf(id)});
				boolean isExisted = (tagId > 0);
				if(!isExisted){
					BookTagStore.insertBookTag(tag, 0, book.getAlbumNbr(), book.getId());
				}
			}
			break;
		}

		case 2014101102:
			result = new Result();
			
			final List<MyBook> list = (List<MyBook>)request.getData();
			final List<MyBook> remoteBooks = new ArrayList<MyBook>();
			LocalBooks localBooks = null;
			for (MyBook book : list) {
				final int bookId = book.getId();
				// Negative ids mark books that exist only locally. They are recorded through
				// LocalBooks.addDeletedBook, and only non-negative ids go on to the remote delete.
				if (bookId < 0) {
					if (localBooks == null) {
						localBooks = new LocalBooks();
					}
					LocalBooks.addDeletedBook(bookId);
				} else {
					remoteBooks.add(book);
				}
			}
			
			// Only remoteBooks is passed on; with no remote books the result
			// stays an empty Result.
			if (remoteBooks.size() > 0) {
				result = BookSyncer.getInstance().deleteBooks(remoteBooks);
			}
			break;
			
		case 2014101301:{
			final Object object = request.getData();
			
			@SuppressWarnings("unchecked") 
			final Map<String, Object> data = (Map<String, Object>)object;
			final int tag = (Integer)data.get("tag_seq");
			@SuppressWarnings("unchecked")
			final List<MyBook>  books =  (List<MyBook>)data.get("list");
			
			// The tag number and the whole list go to setTagBooks in a single call; the Result
			// carries no data.
			new BookTagStore().setTagBooks(tag, books);
			result = new Result();
			break;
		}
			
		case 2014101302://request data:TagId
			result = new Result();
			// The sync runs on the calling thread before any local read, so the list below is read
			// after syncAll returns. Success is set to the negation of its return value.
			if (MemberManager.getInstance().isLoggedIn()) {
				result.setSuccess(!BookSyncer.getInstance().syncAll());
			}
			
			int tagId = (Integer)request.getData();
			List<MyBook> books;
			BookStore bookStore = new BookStore();
			// The value -1 selects getMyBooks(). The value -5 merges local books, home background
			// books and downloaded books, in that order. Any other value is treated as a tag id.
			if(tagId == -1){
				books = bookStore.getMyBooks();
			}else if(tagId == -5){
				new LocalBooks();
				books = LocalBooks.loadLocalBooks();
				List<MyBook> temp = books;
				// loadLocalBooks' list is copied before the addAll calls, so appending never
				// changes the list LocalBooks returned.
				books = new ArrayList<MyBook>(temp);
				books.addAll(new MyBookCache().getHomeBgBooks());
				temp = bookStore.getDownloadedBooks();
				if (temp != null) {
					books.addAll(temp);
				}
			}else{
				books = bookStore.getBooksByTag(tagId);
			}
			result.setData(books);
			break;
			
		case 2014111901:
			result = syncBooks(request);
			break;
			
		case 2015040801:
			final Map<String, Object> map = (Map<String, Object>)request.getData();
			// A missing "sharePublic" key throws on unboxing; the Result from setPublic is
			// returned as is.
			boolean share = (Boolean)map.get("sharePublic");
			List<MyBook> sharedBooks = (List<MyBook>)map.get("books");
			Result bookSync = BookVisibility.setPublic(sharedBooks, share);
			result = bookSync;
			
			break;
		}
		
		return result;
	}
	
	/**
	 * For each entry of "books", finds the first entry in "list" with the same id and passes both
	 * to BookStore.copyBook. Null entries on either side are skipped. With 3 books and 5 list
	 * entries, at most 15 id comparisons are made. "books" must actually be an ArrayList or the
	 * cast fails. The returned Result is a new one with nothing set.
	 */
	private static Result syncBooks(final Request request)
	{
		Result result = new Result();
		@SuppressWarnings("unchecked")
		final Map<String, Object> params = (Map<String, Object>)request.getData();
		@SuppressWarnings("unchecked")
		final List<MyBook> list = (List<MyBook>)params.get("list");
		@SuppressWarnings("unchecked")
		final ArrayList<MyBook> books = (ArrayList<MyBook>)params.get("books");
		final int size = books.size();
		final int count = list.size();
		final BookStore bookStore = new BookStore();
		for (int i=0; i<size; i++){
			MyBook book = books.get(i);
			MyBook current;
			for (int j=0;j<count;j++){
				current = list.get(j);
				if (current != null && book != null && book.getId() == current.getId()) {
					BookStore.copyBook(book, current);
					break;
				}
			}
			
		}
		return result;
	}
}
