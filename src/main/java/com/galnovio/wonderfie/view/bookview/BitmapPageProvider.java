/*
 * Supplies page textures to a CurlView. For each requested index it draws that page's image, taken
 * from the JSON array of sources, onto a bitmap of the requested size that is first filled with
 * the background colour; the image is scaled to fit inside a 3dp margin and centred. The image
 * comes from the ImageHelper, and if that returns null the bundled loading drawable is drawn
 * instead. For URL sources the neighbouring pages are prefetched. The two MessageHandlers from the
 * setters are read on every render, so they only take effect on renders after they are set.
 */
package com.galnovio.wonderfie.view.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.view.curl.CurlPage;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;
import org.json.JSONException;

public final class BitmapPageProvider implements CurlView.CurlPageProvider {
	
	private Context context;
	private JSONArray pages;
	private ImageHelper imageLoader;
	private int backgroundColor = Color.BLACK;

	public BitmapPageProvider(Context context, JSONArray pages, ImageHelper imageLoader) {
		this.context = context;
		this.pages = pages;
		this.imageLoader = imageLoader;
	}

	// Bitmap provider.
	@Override
	public int getPageCount() {
		return pages != null ? pages.length() : 0;
	}
	
	/**
	 * Returns a width x height bitmap; if reading the source from the array throws JSONException,
	 * the bitmap comes back filled with the background colour only.
	 */
	private Bitmap renderPage(int width, int height, int index) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.eraseColor(backgroundColor);
		
		try {
			String src = pages.get(index).toString();
			// 绘制页面加入背景为黑色的边距
			Canvas canvas = new Canvas(result);
			ImageSize size = new ImageSize(width, height);
			Bitmap mBitmap = imageLoader.loadBitmapFromUrl(src, size, resultListener, loadListener);
			
			if(mBitmap == null) {
				mBitmap = imageLoader.loadBitmap(Integer.valueOf(R.drawable.book_loading), size);
			}
			// 预读取下一页或者上一页
			if(URLUtil.isValidUrl(src)) {
				// Skips the next page on the last index and the previous page on index 0, so
				// prefetching never reads outside the array.
				if(index + 1 != getPageCount()) {
					imageLoader.prefetchUrl(pages.get(index+1).toString());
				}
				if(index - 1 != -1) {
					imageLoader.prefetchUrl(pages.get(index-1).toString());
				}
			}
			
			Drawable drawable = new BitmapDrawable(mBitmap);
			int paddingH = CommonUtils.dpToPx(context, 3.0F);
			int paddingV = paddingH;
			
			Rect rect = new Rect(paddingH + 0, paddingV + 0, width - paddingH - 0, height - 0 - paddingV);
			
			int maxWidth = rect.width();
			int w = maxWidth + 0;
			int maxHeight = rect.height();
			// Fits the image inside rect while keeping its aspect ratio: fill the width first, and
			// if that is too tall, fill the height instead. For a 600x900 rect and a 400x800
			// image, h = 600*800/400 = 1200 > 900, so h = 900 and w = 900*400/800 = 450.
			int h = w * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
			if(h > maxHeight + 0) {
				h = maxHeight + 0;
				w = h * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
			}
			
			
			// Centres the fitted size in the padded rect; with the numbers above, the left edge
			// moves in by (600 - 450) / 2 = 75.
			rect.left += (rect.width() - w) / 2 + 0;
			rect.right = w + rect.left + 0 + 0;
			rect.top += (rect.height() - h) / 2 + 0;
			rect.bottom = h + rect.top + 0 + 0;
			
			drawable.setBounds(rect);
			drawable.draw(canvas);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return result;
	}

	// Bitmap provider.
	@Override
	public void renderPage(CurlPage page, int width, int height, int index) {
		page.setTexture(this.renderPage(width, height, index));
		page.setColor(Color.argb(127, 255, 255, 255));
	}
	
	private MessageHandler loadListener;
	private MessageHandler resultListener;
	
	public void setLoadListener(MessageHandler loadListener) {
		this.loadListener = loadListener;
	}
	
	public void setResultListener(MessageHandler resultListener) {
		this.resultListener = resultListener;
	}
	
}
