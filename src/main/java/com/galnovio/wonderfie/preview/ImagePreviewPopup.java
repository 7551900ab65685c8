/*
 * Shows two drawables in an overlay added to the activity's decor view: a large image centered at
 * up to 90% of screen width, with a smaller one at up to 40% below it. The context must be an
 * Activity, because the constructor, show and dismiss all cast it. show attaches the overlay, and
 * dismiss detaches it and clears both images. Tapping the small image dismisses the overlay, while
 * taps on the backdrop are swallowed.
 */
package com.galnovio.wonderfie.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiegraph.R;

public final class ImagePreviewPopup {
	private Context context;
	private RelativeLayout container;
	private ImageView largeImage;
	private MyImageView smallImage;

	public ImagePreviewPopup(Context context) {
		this.context = context;
		
		container = new RelativeLayout(this.context);
		container.setGravity(Gravity.CENTER);
		// The backdrop color is parsed from an ARGB hex string, so views underneath stay partly
		// visible.
		container.setBackgroundColor(Color.parseColor("#cc000000"));
		// An empty listener makes the backdrop clickable, so taps stop here instead of reaching
		// the views beneath the overlay.
		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * consume the event
				 */
			}
		});

		/*
		 * the large preview image
		 */
		LayoutParams large = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		large.addRule(RelativeLayout.CENTER_IN_PARENT);
		// For example, a 1080 px wide screen caps the large image at 972 px and the small one at
		// 432 px. setAdjustViewBounds keeps each image's aspect ratio when the cap shrinks it.
		int screenWidth = SystemUtils.getScreenWidth((Activity) this.context);
		largeImage = new ImageView(this.context);
		largeImage.setMaxWidth((int) (screenWidth * 0.9));
		largeImage.setAdjustViewBounds(true);
		// A fixed id is required so the small image's BELOW rule can refer to the large image.
		largeImage.setId(R.id.preview_image);
		container.addView(largeImage, large);
		
		/*
		 * the small preview image
		 */
		LayoutParams small = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		small.addRule(RelativeLayout.CENTER_IN_PARENT);
		small.addRule(RelativeLayout.BELOW, largeImage.getId());
		smallImage = new MyImageView(this.context);
		smallImage.setMaxWidth((int) (screenWidth * 0.4));
		smallImage.setAdjustViewBounds(true);
		smallImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		container.addView(smallImage, small);
	}
	
	public void dismiss() {
		FrameLayout group = (FrameLayout) ((Activity) context).getWindow().getDecorView();
		group.removeView(container);
		
		if (largeImage != null) {
			// Clearing both images after removal drops the overlay's references to them.
			largeImage.setImageBitmap(null);
		}
		if (smallImage != null) {
			smallImage.setImageBitmap(null);
		}
	}
	
	public void show(int largeResourceId, int smallResourceId) {
		largeImage.setImageResource(largeResourceId);
		smallImage.setImageResource(smallResourceId);
		
		FrameLayout group = (FrameLayout) ((Activity) context).getWindow().getDecorView();
		// A view can have only one parent, so dismiss has to run before show is called again on
		// the same popup.
		group.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
