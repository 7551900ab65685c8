/*
 * Serves album requests chosen by request code. They load the album list together with the
 * sectioned images of the last chosen album, switch albums and remember the choice, find a photo's
 * position, and delete photos. The "album_last_selected_id" value in the "data" preferences is
 * written when an album is chosen and read back by buildAlbumResult, so a reload reopens that
 * album. The showAll flag is forwarded to every AlbumLoader query that takes it.
 */
package com.galnovio.wonderfie.photo.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.photo.BitmapSaver;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public final class AlbumController extends RequestRunner {
	/**
	 * Passed to AlbumLoader.getAlbumData and getImagesWithIndex. It stays false until setShowAll
	 * is called.
	 */
	private boolean showAll;

	public AlbumController(Activity activity) {
		super(activity);
	}

	/**
	 * 取得相簿資料, 並帶回最後選取的相簿位置與該相簿的圖片
	 *
	 * @param columns 每列的圖片數
	 */
	private Result buildAlbumResult(int columns) {
		Result result = new Result();
		List<AlbumItem> albums = AlbumLoader.getAlbumData(showAll);
		// With no albums the result reports success but carries no data, so callers must handle a
		// missing map.
		if (albums == null || albums.size() == 0) {
			result.setSuccess(true);
		} else {

			SharedPreferences prefs = WFApp.getInstance().getSharedPreferences(
					"data", Context.MODE_PRIVATE);
			// 取得最後選取的相簿位置
			int lastSelectedId = prefs.getInt("album_last_selected_id", -1);
			int selectedIndex = 0;
			if (lastSelectedId != -1) {
				// The loop does not break, so with duplicate ids the last match wins. With no
				// match the index stays 0 and the first album is shown; e.g. saved id 7 found at
				// position 2 gives index 2.
				for (int i = 0, size = albums.size(); i < size; i++) {
					if (albums.get(i).getId() == lastSelectedId) {
						selectedIndex = i;
					}
				}
			}
			Map<String, Object> mapData = AlbumLoader.buildSections(
					albums.get(selectedIndex).getImages(), columns);
			// Adds the chosen position and the full album list to the map from buildSections, next
			// to the section data.
			mapData.put("index", selectedIndex);
			mapData.put("list", albums);

			result.setData(mapData);
		}
		return result;
	}

	@Override
	public final Result runRequest(int requestCode, Request request) {
		Result result = null;

		switch (requestCode) {
			// 取得相簿資料
			case 2014101502: {
				// The request data must be the column count as an Integer; a null value fails on
				// unboxing.
				result = buildAlbumResult((Integer)request.getData());
				break;
			}

			// 產生指定的相簿圖片
			case 2014101503: {
				Map<String, Object> params = (Map<String, Object>)request.getData();
				AlbumItem ai = (AlbumItem)params.get("albums");
				int albumId = ai.getId();
				// local cache
				SharedPreferences prefs = WFApp.getInstance().getSharedPreferences(
						"data", Context.MODE_PRIVATE);

				// The write uses commit, which is synchronous, so a following buildAlbumResult
				// already reads the new album id.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("album_last_selected_id", albumId);
				editor.commit();

				Map<String, Object> map = AlbumLoader.buildSections(ai.getImages(),
						((Integer)params.get("cols")).intValue());

				result = new Result(map);
				break;
			}
			// 取回相片位置與相簿ID
			case 2014120501: {
				Bundle bundle = (Bundle)request.getData();
				Map<String, Object> data = AlbumLoader.getImagesWithIndex(
						bundle.getString("filepath"), bundle.getInt("album_id"), showAll);
				result = new Result(data);
				break;
			}

			// 刪除相片
			case 2014121501: {
				// The result carries no data; a null list leaves both caches untouched.
				result = new Result();
				@SuppressWarnings("unchecked")
				List<String> photoList = (List<String>)request.getData();
				if (photoList != null) {
					for (int i = 0, size = photoList.size(); i < size; i++) {
						String path = photoList.get(i);
						FileUtils.deleteMediaFile(path);
						// Removes the thumbnail cache file derived from the same path, after the
						// media file itself.
						deleteFile(path);
					}
					// Both caches are cleared only once, after the whole list is processed.
					BitmapSaver.clear();
					AlbumLoader.clearCache();
				}
				break;
			}

			// 多選刪除相片
			case 2015031001: {
				Map<String, Object> map = (Map<String, Object>)request.getData();
				@SuppressWarnings("unchecked")
				List<String> selected = (List<String>)map.get("selected");
				if (selected != null) {
					for (int i = 0, size = selected.size(); i < size; i++) {
						String path = selected.get(i);
						FileUtils.deleteMediaFile(path);
						deleteFile(path);
					}
				}
				// Clears the cache even when nothing was selected, then rebuilds the album result
				// so the caller receives the updated lists.
				AlbumLoader.clearCache();
				result = buildAlbumResult(((Integer)map.get("cols")).intValue());
				break;
			}
			default:
				break;
		}

		// Unknown request codes return null.
		return result;
	}

	private static void deleteFile(String path) {
		// The cache key is itself a file path, the same one the loaders write thumbnails to.
		File file = new File(AlbumLoader.toCacheKey(path));
		if (file.exists()) {
			file.delete();
		}
	}

	public final void setShowAll(boolean target) {
		showAll = target;
	}
}
