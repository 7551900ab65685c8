/*
 * Removes the first form from the container when the show animation set up by SendCodeCallback
 * ends, leaving only the second form attached. HideFormAnimationListener reverses this on the back
 * key.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.animation.Animation;

final class ShowFormAnimationListener implements Animation.AnimationListener {

    final MobileRegisterFragment fragment;

    ShowFormAnimationListener(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.formContainer.removeView(fragment.firstForm);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
