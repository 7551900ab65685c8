/*
 * Two static helpers run one-shot view animations: a pulse that fades a view while it grows, and a
 * quick fade that ends by hiding the view.
 */
package com.torrodor.animation;

import android.graphics.Color;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * 控制器播放动画
 *
 */
public final class ViewAnimations {


	/**播放心跳灯动画
	 * @param anmiView
	 */
	public static void playPulse(View anmiView){
		AnimationSet as = new AnimationSet(true);
		AlphaAnimation alpha1 = new AlphaAnimation(1.0f, 0.0f);
		alpha1.setDuration(500);
		alpha1.setStartOffset(100);
		ScaleAnimation sa1 = new ScaleAnimation(1f, 2f, 1f, 2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa1.setDuration(500);
		sa1.setStartOffset(100);
		as.addAnimation(alpha1);
		as.addAnimation(sa1);
		// With fill-after the view stays faded out and doubled in size once the 100 ms delay and
		// 500 ms run are over; the animation changes only drawing, not the view's layout or
		// visibility.
		as.setFillBefore(false);
		as.setFillAfter(true);
		anmiView.startAnimation(as);
	}



	/**快速淡出并隐藏
	 * @param hideView
	 */
	public static void fadeOutHide(final View hideView){
		// The background is cleared before the fade starts; GONE is set only by the end callback.
		hideView.setBackgroundColor(Color.TRANSPARENT);
		Animation a = new AlphaAnimation(1.0f, 0.0f);
		a.setDuration(300);
		a.setRepeatCount(0);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationEnd(Animation animation) {
				hideView.setVisibility(View.GONE);
			}
		});
		hideView.startAnimation(a);
	}






}
