/*
 * Removes the second form from the container when its hide animation ends. The back-key handler
 * sets this up after re-adding the first form underneath, so only the first form is left.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.animation.Animation;

final class HideFormAnimationListener implements Animation.AnimationListener {

    final MobileRegisterFragment fragment;

    HideFormAnimationListener(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.formContainer.removeView(fragment.secondForm);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
