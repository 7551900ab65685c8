/*
 * Handles tag-level book commands. One builds the tag list shown to the user, with a leading
 * all-books entry, and finds the index of a requested tag. The other deletes a tag, optionally
 * together with its books through BookSyncer. For logged-in members a background thread starts a
 * tag config sync, but nothing waits for it, so the tags read in the same call come from the local
 * store as it stands. Unknown codes return null.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.data.LocalBooks;
import com.galnovio.wonderfie.book.download.BookSyncer;
import com.galnovio.wonderfie.book.download.TagConfigSyncer;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookTagCommandHandler extends RequestRunner{
	
	public BookTagCommandHandler(final Activity activity)
	{
		super(activity);
	}

	@Override
	public final Result runRequest(final int commandCode,final Request request) 
	{
		
		Result result = null;
		
		switch (commandCode)
		{
 		case 2014101301:
			
			final BookStore bookStore = new BookStore();
			final BookTagStore bookTagStore = new BookTagStore();
			final List<BookFile> tags = new ArrayList<BookFile>();
			// The all-books entry uses position -1 as its tag id and carries its display name in
			// setUrl.
			BookFile allBookTag = new BookFile();
			allBookTag.setPosition(-1);
			allBookTag.setUrl(bookTagStore.getTagName(-1));
			// The count covers undeleted book_mstr rows whose member field is empty or the current
			// user, plus any visible local books. For example, 12 such rows and 3 local books give
			// 15.
			int bookCount = bookStore.count2("book_mstr", "book_mem_seq in ('',?) and book_deleted=0",
					new String[]{MemberManager.getInstance().getUserNbr()});
			final LocalBooks localBooks = new LocalBooks();
			final List<MyBook> localBookList = LocalBooks.getVisibleBooks();
			if (localBookList != null) {
				bookCount += localBookList.size();
			}
			allBookTag.setCount(bookCount);
			
			tags.add(allBookTag);
			
			result = new Result();
			
			if (MemberManager.getInstance().isLoggedIn()) {
				// The sync starts and is left running; this method does not join it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						TagConfigSyncer.getInstance().ensureTagsSynced();
					}
				}).start();
			}
			final List<BookFile> groups = new BookTagStore().getTags();
			tags.addAll(groups);
			
			// request data must be a non-null Integer tag id. A request for -1 matches the
			// all-books entry at index 0.
			int id = (int)request.getData();
			
			// 找出所请求标签的位置，找不到时为0
			int position = 0;
			int size = tags.size();
			for (int i=0; i<size; i++) {
				int tagId = tags.get(i).getPosition();
				if(tagId == id){
					position = i;
					break;
				}
			}
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("list", tags);
			map.put("index", position);
			
			result.setData(map);
			break;
		case 2014101302:
			result = new Result();
			Map<?, ?> params = (Map<?, ?>)request.getData();
			BookFile tagDelete = (BookFile)params.get("tag");
			boolean deleteTagBooks = (Boolean)params.get("deleteBooks");
			// A BookFile's position holds the tag's sequence number here.
			int tagSeq = tagDelete.getPosition();
			if (!deleteTagBooks) {
				new BookTagStore().deleteTag(tagSeq);
			} else {
				// With deleteBooks set, every book under the tag goes to BookSyncer.deleteBooks.
				// Whether deleteTag then runs depends on that Result's isSuccess(), and that same
				// Result is what the caller gets back.
				List<MyBook> books = new BookStore().getBooksByTag(tagSeq);
				result = BookSyncer.getInstance().deleteBooks(books);
				if (!result.isSuccess()) {
					new BookTagStore().deleteTag(tagSeq);
				}
			}
			break;
		}
		
		return result;
	}

}
