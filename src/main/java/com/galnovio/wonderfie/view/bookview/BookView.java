/*
 * Book reader view that hosts one of two page widgets, chosen from Settings.getAlbumViewType(): 1
 * gives a FlipView and anything else a CurlView. It also holds a bottom bar with first and last
 * buttons and an "n/total" label, and in curl mode an animated corner hint. The constructor builds
 * the layout. setData, and optionally setMessageHandler, setViewListener, setPageListener and
 * setInitialPage, must come before bindPages, which wires adapters, providers and listeners to the
 * chosen widget. Page changes from the widgets and from the curl-mode buttons meet in updatePage,
 * which keeps currentPage, the label, the button visibility and the flip adapter's selected index
 * in step before the outside PageChangeListener is told.
 */
package com.galnovio.wonderfie.view.bookview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.PageViewListener;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;

public class BookView extends RelativeLayout {
	
	Activity activity;
	
	ViewPager viewPager;
	MyImageView firstButton;
	MyImageView lastButton;
	private TextView pageLabel;
	private ImageHelper imageLoader;
	CurlView curlView;
	FlipView flipView;
	
	private LinearLayout cornerLayout;
	private ImageView cornerImage;
	
	private BookPageAdapter pageAdapter;
	
	JSONArray pages;
	/**
	 * currentPage is the index last passed to updatePage and is what the buttons compare against;
	 * initialPage is read only by bindPages to open the book.
	 */
	int currentPage = 0;
	private int initialPage = 0;
	
	private MessageHandler messageHandler;
	
	private Context context;
	/**
	 * -1 means no fixed size. Width is set by the two-argument constructor before init runs, while
	 * setHeight only stores the value.
	 */
	private int width = -1;
	private int height = -1;
	private PageViewListener viewListener;
	PageChangeListener pageListener;
	
	
	public BookView(Context context) {
		super(context);
		init(context);
	}
	
	public BookView(Context context, int width) {
		super(context);
		this.width = width;
		init(context);
	}
	
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		
		// 1: page flip view; any other type: page curl view
		switch(Settings.getAlbumViewType()) {
		case 1:
			RelativeLayout.LayoutParams flipLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// A fixed width or height becomes a 640:960 (2:3) box centred in the parent; for
			// example, width 640 gives height 640 * 960 / 640 = 960. With neither set, the flip
			// view fills the parent.
			if(width != -1) {
				flipLp.width = width;
				flipLp.height = (int) (width * 960 / 640.0F);
				flipLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			}else if(height != -1) {
				flipLp.width = (int) (height * 640 / 960.0F);
				flipLp.height = height;
				flipLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			flipView = new FlipView(this.context);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				flipView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// Added at index 0 so the page widget sits beneath the corner hint and page bar, which
			// are added later and draw on top.
			this.addView(flipView, 0, flipLp);
			break;
		default:
			RelativeLayout.LayoutParams curlLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The curl height is the height of a 2:3 page plus a 6dp interval: with width 646 and
			// interval 6, newWidth = 640 and height = 640 * 960 / 640 + 6 = 966. Without a fixed
			// width the screen width is used, which requires the context to be an Activity.
			int interval = CommonUtils.dpToPx(this.context, 6.0F);
			int newWidth = width == -1 ? SystemUtils.getScreenWidth((Activity) this.context) : width - interval;
			curlLp.height = (int) (newWidth * 960 / 640.0F + interval);
			// A width of -1 equals MATCH_PARENT, so an unset width lets the curl view span the
			// parent.
			curlLp.width = width;
			// A fixed height overrides both values: width = (height - interval) * 640 / 960 +
			// interval, so height 966 with interval 6 gives width 646.
			if(height != -1) {
				curlLp.height = height;
				curlLp.width = (int) ((height - interval) * 640 / 960.0F + interval);
			}
			curlLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			curlView = new CurlView(this.context);
			curlView.setId(R.id.book_curl_view);
			curlView.prepare();
			this.addView(curlView, 0, curlLp);
			
			// A 48dp square in the top right holds the corner hint. The image starts GONE so that
			// the showCorner call below runs its enter animation, since showCorner does nothing
			// when the image is already visible.
			cornerLayout = new LinearLayout(this.context);
			int cornerWidth = CommonUtils.dpToPx(this.context, 48.0F);
			RelativeLayout.LayoutParams cornerLp = new RelativeLayout.LayoutParams(cornerWidth, cornerWidth);
			cornerLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cornerLp.addRule(RelativeLayout.ALIGN_TOP, 100);
			cornerLp.addRule(RelativeLayout.ALIGN_RIGHT, 100);
			int c = CommonUtils.dpToPx(this.context, 3.0F);
			cornerLayout.setPadding(0, c, c, 0);
			this.addView(cornerLayout, cornerLp);
			
			cornerImage = new ImageView(this.context);
			cornerImage.setVisibility(View.GONE);
			cornerImage.setImageResource(R.drawable.book_corner);
			cornerLayout.addView(cornerImage, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			this.showCorner();
			break;
		}
		
		// Bottom bar: first button, page label and last button, centred horizontally 10dp above
		// the bottom edge.
		LinearLayout pageLayout = new LinearLayout(this.context);
		pageLayout.setOrientation(LinearLayout.HORIZONTAL);
		pageLayout.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams pageLayoutLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pageLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pageLayoutLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pageLayoutLp.bottomMargin = (CommonUtils.dpToPx(this.context, 10.0F));
		this.addView(pageLayout, pageLayoutLp);
		
		OnClickListener clickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The buttons jump straight to the first or last page. In curl mode this branch
				// itself aborts any curl in progress, shows or hides the corner, updates the label
				// and notifies pageListener; the flip and pager branches only move their widget.
				if(v == firstButton) {
					if(currentPage != 0) {
						int i = 0;
						if(curlView != null) {
							curlView.abortCurl();
							curlView.setCurrentIndex(i);
							if(i == 0) {
								showCorner();
							}else {
								hideCorner();
							}
							updatePage(i);
							
							if(pageListener != null) pageListener.onPageChanged(i);
						}else if(flipView != null) {
							flipView.setCurrentPage(i);
						}else if(viewPager != null) {
							viewPager.setCurrentItem(i);
						}
						
					}
				}else if(v == lastButton) {
					// Needs pages from setData; i is the last index, for example 4 for five pages,
					// and nothing happens if that page is already current.
					int i = pages.length() - 1;
					if(currentPage != i) {
						if(curlView != null) {
							curlView.abortCurl();
							curlView.setCurrentIndex(i);
							if(i == 0) {
								showCorner();
							}else {
								hideCorner();
							}
							updatePage(i);
							
							if(pageListener != null) pageListener.onPageChanged(i);
						}else if(flipView != null) {
							flipView.setCurrentPage(i);
						}else if(viewPager != null) {
							viewPager.setCurrentItem(i);
						}
					}
				}
			}
		};
		
		int pageSize = CommonUtils.dpToPx(this.context, 16.0F);
		firstButton = new MyImageView(this.context);
		firstButton.setImageResource(R.drawable.book_page_first);
		firstButton.setOnClickListener(clickListener);
		pageLayout.addView(firstButton, pageSize, pageSize);
		
		pageLabel = new TextView(this.context);
		pageLabel.setBackgroundResource(R.drawable.book_page_bg);
		pageLabel.setTextColor(0xFFFFFFFF);
		int padd_v = CommonUtils.dpToPx(this.context, 5.0F);
		int padd_h = CommonUtils.dpToPx(this.context, 15.0F);
		pageLabel.setPadding(padd_h, padd_v, padd_h, padd_v);
		LinearLayout.LayoutParams pageLabelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		pageLabelLp.leftMargin = pageLabelLp.rightMargin = CommonUtils.dpToPx(this.context, 35.0F);
		pageLayout.addView(pageLabel, pageLabelLp);
		
		lastButton = new MyImageView(this.context);
		lastButton.setImageResource(R.drawable.book_page_last);
		lastButton.setOnClickListener(clickListener);
		pageLayout.addView(lastButton, pageSize, pageSize);
	}
	
	/**
	 * Shows the corner hint with the book_corner_in animation and, when that ends, starts a 4dp
	 * diagonal wobble that repeats forever in reverse. Does nothing when the image is absent (flip
	 * mode) or already visible, so repeated calls don't restart it.
	 */
	final void showCorner() {
		if(cornerImage != null && cornerImage.getVisibility() != View.VISIBLE) {
			cornerImage.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.book_corner_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// hideCorner may have run during the enter animation; this check keeps the
					// wobble from starting on a hidden corner.
					if(cornerImage.getVisibility() == View.VISIBLE) {
						cornerImage.clearAnimation();
						int change = CommonUtils.dpToPx(context, 4.0F);
						// Moves 4dp right and 4dp up (negative y), then back again, each way over
						// one second.
						TranslateAnimation translate = new TranslateAnimation(0, change,
								0, -change);
						translate.setDuration(1000);
						translate.setRepeatCount(Animation.INFINITE);
						translate.setRepeatMode(Animation.REVERSE);
						cornerImage.startAnimation(translate);
					}
				}
			});
			cornerImage.startAnimation(anim);
		}
	}
	
	/**
	 * Stops the wobble before hiding, then plays book_corner_out; the visibility guard makes
	 * repeated calls do nothing.
	 */
	final void hideCorner() {
		if(cornerImage != null && cornerImage.getVisibility() != View.GONE) {
			cornerImage.clearAnimation();
			cornerImage.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.book_corner_out);
			cornerImage.startAnimation(anim);
		}
	}
	
	/**
	 * Wires the pages to the widget built in init. It reads the view type again, so the setting
	 * must not change between construction and this call, and setData must have run first. The
	 * label is reset to the first page and then moved to initialPage.
	 */
	public void bindPages() {
		// 重置页面页码
		this.updatePage(0);
		
		switch(Settings.getAlbumViewType()) {
		case 1:
			// The previous adapter is read before it is replaced, and the new adapter is notified
			// only when one existed.
			ListAdapter adapter = flipView.getPageAdapter();
			pageAdapter = new BookPageAdapter(activity, pages, imageLoader);
			pageAdapter.setListener(messageHandler);
			flipView.setPageAdapter(pageAdapter);
			flipView.setCurrentPage(initialPage);
			this.updatePage(initialPage);
			if(adapter != null) pageAdapter.notifyDataSetChanged();
			
			flipView.setEdgeListener(new FlipView.FlipEdgeListener() {
				@Override
				public void onEdgeReached(boolean isFirst) {
					if(activity != null && !activity.isFinishing()) {
						if(isFirst) {
							Toast.makeText(activity, R.string.wf_book_shelf_first_page, Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(activity, R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
						} 
					}
				}
				
			});
			
			// Flip page changes update the label, buttons and selected index before the outside
			// listener hears of them.
			flipView.setPageChangeListener(new FlipView.FlipPageChangeListener() {
				
				@Override
				public void onPageChanged(int position) {
					updatePage(position);
					if(pageListener != null) pageListener.onPageChanged(position);
				}
			});
			
			flipView.setViewListener(viewListener);
			break;
		default:
			BitmapPageProvider bitmapProvider = new BitmapPageProvider(activity, pages, imageLoader);
			// Refreshes the curl pages when a loaded image belongs to the current page or one of
			// its neighbours. The match uses ==, so msg.obj must be the very object stored in the
			// pages array, not just an equal string. For pos 3, indices 3, 2 and 4 are checked,
			// and the range checks skip -1 and pages.length().
			bitmapProvider.setLoadListener(new MessageHandler() {
				
				@Override
				public void handleMessage(Message msg) {
					if(activity != null && !activity.isFinishing() && msg != null) {
						Object tag = msg.obj;
						int pos = curlView.getCurrentIndex();
						boolean needsUpdate = false;
						try {
							needsUpdate = pages.get(pos) == tag;
							if(!needsUpdate && pos - 1 >= 0) {
								needsUpdate = pages.get(pos - 1) == tag;
							}
							if(!needsUpdate && pos + 1 < pages.length()) {
								needsUpdate = pages.get(pos + 1) == tag;
							}
							if(needsUpdate) {
								curlView.refreshPages();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			bitmapProvider.setResultListener(messageHandler);
			curlView.setPageProvider(bitmapProvider);
			curlView.setCurrentIndex(initialPage);
			this.updatePage(initialPage);
			// Once the curl view reports ready, it rebuilds its pages and redraws.
			curlView.setReadyListener(new CurlView.CurlReadyListener() {
				
				@Override
				public void onReady() {
					curlView.updatePages();
					curlView.redraw();
				}
			});
			
			// Curl events are moved onto the UI thread with runOnUiThread because they touch the
			// corner, label and button views; activity must be set for this. Arriving at page 0
			// brings the corner hint back, and starting a curl hides it.
			curlView.setEventListener(new CurlView.CurlEventListener() {
				
				@Override
				public void onPageChanged(final int position) {
					Log.verbose(getClass(), "postion:" + position);
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(position == 0) {
								showCorner();
							}
							updatePage(position);
							
							if(pageListener != null) pageListener.onPageChanged(position);
						}
					});
				}
				
				@Override
				public void onCurlStart() {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideCorner();
						}
					});
				}
			});
			
			// Reaching either end shows a short toast unless the activity is missing or finishing.
			curlView.setEdgeListener(new CurlView.CurlEdgeListener() {
				
				@Override
				public void onEdgeReached(boolean isFirst) {
					if(activity != null && !activity.isFinishing()) {
						if(isFirst) {
							Toast.makeText(activity, R.string.wf_book_shelf_first_page, Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(activity, R.string.wf_book_shelf_last_page, Toast.LENGTH_SHORT).show();
						} 
					}
				}
				
			});
			
			curlView.setViewListener(viewListener);
			break;
		}
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Must run before bindPages. Each call builds a new ImageHelper for showPath with the
	 * book_loading drawable.
	 */
	public void setData(Activity activity, JSONArray pages, String showPath) {
		this.activity = activity;
		this.pages = pages;
		this.imageLoader = new ImageHelper(showPath, WFApp.getInstance().getResources().getDrawable(R.drawable.book_loading));
	}
	
	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}
	
	/**
	 * Applies the listener at once to whichever widget exists; bindPages also applies the stored
	 * value again.
	 */
	public void setViewListener(PageViewListener viewListener) {
		this.viewListener = viewListener;
		if(curlView != null) {
			curlView.setViewListener(this.viewListener);
		}else if(flipView != null) {
			flipView.setViewListener(this.viewListener);
		}
	}
	
	public void setPageListener(PageChangeListener pageListener) {
		this.pageListener = pageListener;
	}
	public void setPageChangeListener(PageChangeListener pageListener) { setPageListener(pageListener); }
	
	/**
	 * Reports the measured size of the page widget, or 0 before a widget exists; flip mode is
	 * checked first.
	 */
	public int getViewWidth() {
		if(flipView != null) {
			return flipView.getWidth();
		}else if(curlView != null) {
			return curlView.getWidth();
		}else {
			return 0;
		}
	}
	
	public int getViewHeight() {
		if(flipView != null) {
			return flipView.getHeight();
		}else if(curlView != null) {
			return curlView.getHeight();
		}else {
			return 0;
		}
	}
	
	public void setInitialPage(int pageIndex) {
		this.initialPage = pageIndex;
	}
	
	/**
	 * The host forwards its lifecycle here: the curl view is resumed or paused, and the flip
	 * adapter is notified so that visible rows are rebound.
	 */
	public void onResume() {
		if(curlView != null) {
			curlView.onResume();
		}
		if(pageAdapter != null) pageAdapter.notifyDataSetChanged();
	}
	
	public void onPause() {
		if(curlView != null) {
			curlView.onPause();
		}
	}
	
	/**
	 * Cancels the pending loads of the ImageHelper created by setData; does nothing before
	 * setData.
	 */
	public void releaseLoader() {
		if(imageLoader != null) {
			imageLoader.cancelPending();
		}
	}
	
	/**
	 * The single place that records the current page and syncs the bar; it does nothing until
	 * pages is set. Indices are 0-based but the label is 1-based, so index 2 of 5 pages shows 3/5.
	 * On the first page both buttons are hidden, on the last page only the last button, and in
	 * between both are shown. INVISIBLE keeps their space so the label doesn't shift, and with a
	 * single page, index 0 falls into the first case.
	 */
	public void updatePage(int index) {
		if(pages != null) {
			currentPage = index;
			if(pages == null) {
				pageLabel.setText("0/0");
			}
			pageLabel.setText(index+1 + "/" + pages.length());

			if(index != 0 && index != pages.length()-1) {
				firstButton.setVisibility(View.VISIBLE);
				lastButton.setVisibility(View.VISIBLE);
			}else if(index == 0) {
				firstButton.setVisibility(View.INVISIBLE);
				lastButton.setVisibility(View.INVISIBLE);
			}else if(index == pages.length()-1) {
				lastButton.setVisibility(View.INVISIBLE);
				firstButton.setVisibility(View.VISIBLE);
			}
			
			// Passes the index to the flip adapter, whose refresh-once map is keyed on it.
			if(pageAdapter != null) pageAdapter.setSelectedIndex(index);
		}
	}
	
	/**
	 * Receives 0-based page indices after updatePage has run: from either widget, and from the
	 * buttons in curl mode.
	 */
	public interface PageChangeListener {
		void onPageChanged(int position);
	}
}
