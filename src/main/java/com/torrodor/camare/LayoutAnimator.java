/*
 * Animates four border views so they frame the camera preview at a chosen aspect ratio. applyRatio
 * gets the centring offsets from a PreviewSizer and passes the ratio to the camera view. It then
 * animates the top and bottom heights to the vertical offset and the left and right widths to the
 * horizontal offset, each over 300 ms.
 */
package com.torrodor.camare;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torrodor.camera.CameraView;

public final class LayoutAnimator {

	private View topView;
	private View bottomView;
	private View leftView;
	private View rightView;
	private Context context;
	private ValueAnimator animator;
	private ValueAnimator anim2;
	private PreviewSizer sizer;
	private CameraView cameraView;

	public LayoutAnimator(Context context) {
		this.context = context;
		// An empty ratio makes the sizer start with the full display size.
		sizer = new PreviewSizer(context, "");
	}

	/**
	 * Gives null for a null view.
	 */
	private static ViewGroup.LayoutParams layoutParamsOf(View view) {
		ViewGroup.LayoutParams ret = null;
		if (view != null) {
			ret = view.getLayoutParams();
		}
		return ret;
	}

	public final void setViews(View top, View bottom, View left, View right) {
		topView = top;
		bottomView = bottom;
		leftView = left;
		rightView = right;
	}

	public final void setCameraView(CameraView view) {
		cameraView = view;
	}

	public final void applyRatio(String ratio) {
		// An empty ratio leaves the sizer's previous offsets in place, so the bars animate to the
		// last computed size.
		sizer.setRatio(ratio);
		int horOffset = sizer.getOffsetX();
		int verOffset = sizer.getOffsetY();
		cameraView.setAspectRatio(ratio);

		if (topView != null && bottomView != null) {
			// The same params objects are changed on every animation frame and set back on the
			// views, so the views lay out again.
			final ViewGroup.LayoutParams topParams = topView.getLayoutParams();
			final ViewGroup.LayoutParams bottomParams = bottomView.getLayoutParams();
			// Starts from the current height, so a second call animates from wherever the bars
			// are, not from zero.
			animator = ValueAnimator.ofInt(topView.getHeight(), verOffset);
			animator.setDuration(300);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public final void onAnimationUpdate(final ValueAnimator animation) {
					topParams.height = (Integer) animation.getAnimatedValue();
					bottomParams.height = (Integer) animation.getAnimatedValue();
					topView.setLayoutParams(topParams);
					bottomView.setLayoutParams(bottomParams);
				}
			});
		}

		if (leftView != null && rightView != null) {
			final ViewGroup.LayoutParams leftParams = layoutParamsOf(leftView);
			final ViewGroup.LayoutParams rightParams = layoutParamsOf(rightView);
			anim2 = ValueAnimator.ofInt(leftView.getWidth(), horOffset);
			anim2.setDuration(300);
			anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public final void onAnimationUpdate(final ValueAnimator animation) {
					leftParams.width = (Integer) animation.getAnimatedValue();
					rightParams.width = (Integer) animation.getAnimatedValue();
					leftView.setLayoutParams(leftParams);
					rightView.setLayoutParams(rightParams);
				}
			});
		}

		// The animators are kept in fields, so one built by an earlier call is started again even
		// when its pair of views is now null.
		if (anim2 != null) {
			anim2.start();
		}
		if (animator != null) {
			animator.start();
		}
	}

}
