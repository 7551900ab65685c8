/*
 * Runs a full-screen, portrait-only guide that pages through three images loaded from assets, with
 * a tappable skip hint overlaid. Page changes always show the hint. On middle pages it is hidden
 * again after two seconds, and tapping the background or an image toggles it. The skip hint either
 * just closes the guide or records the skip and opens the connect screen, depending on the launch
 * intent. The hint view is held in a static field so the static page fragments can reach it. A
 * small list of transformer classes, picked by index, sets the pager's page animation.
 */
package com.torrodor.device;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.ui.R;
import com.torrodor.viewpager.transforms.NoopTransformer;
import com.torrodor.viewpager.transforms.RotateYTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Guide extends FragmentActivity implements ActionBar.OnNavigationListener {
	private ViewPager pager;
	/**
	 * Static so the static nested fragment's click listener can toggle it; it points at the view
	 * of the most recently created instance.
	 */
	private static TextView hintView;
	private int selectedIndex;
	private final int initialPage = 0;
	/**
	 * Bound to the thread that constructs the activity; both hint tasks are posted here so they
	 * run on that thread.
	 */
	private Handler hideHandler = new Handler();
	private Runnable showHintTask = new Runnable() {
		@Override
		public void run() {
			if (hintView != null) {
				hintView.setVisibility(View.VISIBLE);
			}
		}
	}; 
	private Runnable hideHintTask = new Runnable() {
		@Override
		public void run() {
			if (hintView != null) {
				hintView.setVisibility(View.INVISIBLE);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.guide);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.guide_root);
		hintView = (TextView) findViewById(R.id.guide_skip);
		// With the "From" extra present, skip only finishes this screen. Without it, skip stores
		// FirstSkip = true in the "TorroDor" preferences and starts Connect, reusing an existing
		// instance via REORDER_TO_FRONT. It also disables the transition animation.
		final String from = getIntent().getStringExtra("From");
		hintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (from != null) {
					finish();
				} else {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"TorroDor", Context.MODE_PRIVATE);
					sharedPreferences.edit().putBoolean("FirstSkip", true)
							.apply();
					Intent intent = new Intent(Guide.this, Connect.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});
		mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hintView.getVisibility() == View.VISIBLE) {
					hintView.setVisibility(View.INVISIBLE);
				} else {
					hintView.setVisibility(View.VISIBLE);
				}
			}
		});
		pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// One-based page number; the listener receives zero-based indexes.
			int currentPage = initialPage;
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				// Indexes 0, 1 and 2 become pages 1, 2 and 3.
				currentPage = 1 + arg0;
				// Clearing every pending task cancels a hide queued by an earlier page. For
				// example, moving to index 1 queues a hide at 2000 ms. Moving on to index 2 within
				// that time removes it, so the hint stays up on the last page.
				hideHandler.removeCallbacksAndMessages(null);
				hideHandler.post(showHintTask);
				// The hint stays visible on the first and last page
				if (currentPage == 1 || currentPage == 3) {
				} else {
					hideHandler.postDelayed(hideHintTask, 2000);
				}
			}
		});

		// Index 0 picks NoopTransformer. newInstance needs an accessible no-argument constructor,
		// and any reflection failure becomes an unchecked exception that aborts creation.
		selectedIndex = initialPage;
		int which = initialPage;
		try {
			pager.setPageTransformer(
					true, 
					transformers.get(which).transformerClass.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		selectedIndex = itemPosition;
		try {
			pager.setPageTransformer(true, transformers.get(itemPosition).transformerClass.newInstance());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * List order defines the indexes: 0 is NoopTransformer and 1 is RotateYTransformer.
	 */
	private static final ArrayList<TransformerItem> transformers = new ArrayList<TransformerItem>();
	static {
		transformers.add(new TransformerItem(NoopTransformer.class));
		transformers.add(new TransformerItem(RotateYTransformer.class));
	}

	private static final class TransformerItem {
		final Class<? extends ViewPager.PageTransformer> transformerClass;
		final String name;

		TransformerItem(Class<? extends ViewPager.PageTransformer> clazz) {
			transformerClass = clazz;
			name = clazz.getSimpleName();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private static final class GuidePagerAdapter extends
			FragmentStatePagerAdapter {
		GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Three pages, matching the asset images 1.jpg to 3.jpg.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// Stored one-based so the fragment can build the asset name directly.
			args.putInt(EXTRA_POSITION, (position+1));
			final GuidePageFragment fragment = new GuidePageFragment();
			fragment.setArguments(args);
			return fragment;
		}
	}

	public final static class GuidePageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Relies on the arguments that getItem always sets.
			int position=getArguments().getInt(EXTRA_POSITION);
			View rootView = inflater.inflate(R.layout.guide_page,
					container, false);
			ImageView textView = (ImageView) rootView.findViewById(R.id.guide_image);
			
			AssetManager am = getActivity().getAssets();
			InputStream is;
			try {
				is = am.open("APPInfo/"+position+".jpg");
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				textView.setImageBitmap( bitmap );
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the static hint view shared with the activity.
						if (hintView.getVisibility() == View.VISIBLE) {
							hintView.setVisibility(View.INVISIBLE);
						} else {
							hintView.setVisibility(View.VISIBLE);
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
			return rootView;
		}
	}

	public static final String EXTRA_POSITION = "EXTRA_POSITION";

	public static final String KEY_SELECTED_CLASS = "KEY_SELECTED_CLASS";
	public static final String KEY_SELECTED_PAGE = "KEY_SELECTED_PAGE";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the transformer index and the visible page under the two keys.
		outState.putInt(KEY_SELECTED_CLASS, selectedIndex);
		outState.putInt(KEY_SELECTED_PAGE, pager.getCurrentItem());
	}

	

}
