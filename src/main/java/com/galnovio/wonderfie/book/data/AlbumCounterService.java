/*
 * Fetches like and comment counts for albums from the album/getCounter API and keeps them in
 * BookCounterCache, a local table whose rows count as fresh for ten minutes. Lookups go to the
 * cache first, and only album numbers with no fresh row are sent to the server, whose JSON "Rows"
 * entries carry AlbumNbr, LikeCnt and CommentCnt. Each parsed row is written back through
 * saveCounter, which stamps the current time and so restarts that album's ten-minute window. When
 * a BaseActivity is given, it holds the request as a cleanable only while the post runs.
 */
package com.galnovio.wonderfie.book.data;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumCounterService {

	static String albumCountKey = "albumCount";

	/**
	 * A network call is made only when the album has no fresh cached row, and only the first
	 * server row, if there is one, is stored in the cache.
	 */
	public static BookCounter refreshCounter(BaseActivity ui, String albumNbr) {
		boolean refresh = new BookCounterCache().getCounter(albumNbr, true) == null;
		if (refresh) {
			try {
				ApiRequest request = new ApiRequest("album", "getCounter");
				if (ui != null) {
					ui.addCleanable(request);
				}
				request.addParam("nbrs", albumNbr);
				request.doPost();
				if (ui != null) {
					ui.removeCleanable(request);
				}
				if (!request.isFailed()) {
					JSONObject json = new JSONObject(request.getResponseString());
					JSONArray arr = json.getJSONArray("Rows");
					if (arr != null && arr.length() > 0) {
						JSONObject obj = arr.getJSONObject(0);
						String nbr = obj.getString("AlbumNbr");
						BookCounter c = new BookCounter();
						c.setReadCount(obj.getInt("LikeCnt"));
						c.setCommentCount(obj.getInt("CommentCnt"));
						new BookCounterCache().saveCounter(nbr, c.getReadCount(), c.getCommentCount());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static BookCounter getCachedCounter(String albumNbr) {
		return new BookCounterCache().getCounter(albumNbr, false);
	}

	public static void clearCache() {
		CacheLoader.refreshCache("wfmember", albumCountKey);
	}

	/**
	 * Reads fresh cache rows first, then requests the rest in one comma-joined call. Returns true
	 * when nothing was left to fetch or the server answered with rows, and false on empty input, a
	 * failed request, an empty Rows array or an exception.
	 */
	public static boolean fillCounters(BaseActivity ui, List<Book> books) {
		if (books == null || books.size() == 0) {
			return false;
		}
		try {
			Map<String, Book> nbr2book = new HashMap<String, Book>();
			int size = books.size();
			List<String> albumNbrs = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				Book book = books.get(i);
				String albumNbr = book.getAlbumNbr();
				// Books that share an album number overwrite each other here, so only the last of
				// them receives the counter.
				nbr2book.put(albumNbr, book);
				albumNbrs.add(albumNbr);
			}
			BookCounterCache cache = new BookCounterCache();
			Map<String, BookCounter> map = cache.getCounters(albumNbrs, true);
			Set<Entry<String, BookCounter>> set = map.entrySet();
			for (Entry<String, BookCounter> entry : set) {
				String nbr = entry.getKey();
				nbr2book.get(nbr).setCounter(entry.getValue());
				// Removing served entries leaves in nbr2book exactly the album numbers still to
				// fetch; for example, with three books and two fresh cache rows, one number goes
				// to the server.
				nbr2book.remove(nbr);
			}
			if (nbr2book.size() <= 0) {
				return true;
			}
			String albumNbr = CommonUtils.join(nbr2book.keySet().iterator(), ",");

			ApiRequest request = new ApiRequest("album", "getCounter");
			if (ui != null) {
				ui.addCleanable(request);
			}
			request.addParam("nbrs", albumNbr);
			request.doPost();
			Log.verbose(AlbumCounterService.class, albumNbr);
			if (ui != null) {
				ui.removeCleanable(request);
			}
			if (!request.isFailed()) {
				JSONObject json = new JSONObject(request.getResponseString());
				JSONArray arr = json.getJSONArray("Rows");
				if (arr == null || arr.length() == 0) {
					return false;
				}
				int len = arr.length();
				for (int i = 0; i < len; i++) {
					JSONObject obj = arr.getJSONObject(i);
					String nbr = obj.getString("AlbumNbr");
					BookCounter c = new BookCounter();
					c.setReadCount(obj.getInt("LikeCnt"));
					c.setCommentCount(obj.getInt("CommentCnt"));
					nbr2book.get(nbr).setCounter(c);
					cache.saveCounter(nbr, c.getReadCount(), c.getCommentCount());
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
