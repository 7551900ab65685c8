/*
 * Sets the public flag of several albums with one server call, then applies the same change
 * locally. Album numbers are joined with commas, and books without a number are skipped. The
 * request is sent only when at least one number exists. On a result without error, the store is
 * updated and each book's editable flag is set to the new value. Any exception returns
 * ApiClient.errorResult().
 */
package com.galnovio.wonderfie.book.download;

import android.text.TextUtils;

import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;

import java.util.List;

public final class BookVisibility {

	public static Result setPublic(List<MyBook> p_books, boolean p_public) {
		try {
			String nbrs = "";
			if (p_books != null) {
				for (int i = 0, count = p_books.size(); i < count; i++) {
					MyBook book = p_books.get(i);
					String nbr = book.getAlbumNbr();
					if (!TextUtils.isEmpty(nbr)) {
						nbrs += nbr;
						// With numbers A1 and B2 the list becomes "A1,B2".
						if (i != count - 1) {
							nbrs += ",";
						}
					}
				}
			}
			Result result = new Result();
			if (!TextUtils.isEmpty(nbrs)) {
				ApiRequest request = new ApiRequest("album", "setPublicByNbrs");
				request.addParam("nbrs", nbrs);
				request.addParam("public_yn", String.valueOf(p_public ? 1 : 0));
				result = ApiClient.execute(request);
			}	
			if (!result.hasError() && p_books != null) {
				new BookStore().updateSharePublic(p_books, p_public);
				for (int i = 0, count = p_books.size(); i < count; i++) {
					MyBook book = p_books.get(i);
					book.setEditable(p_public);
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ApiClient.errorResult();
	}
}
