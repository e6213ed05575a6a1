/*
 * Adds to Lottie views a helper that takes a single lambda to run when the animation ends, wrapped
 * in a full Animator.AnimatorListener.
 */
package com.brirotra.batteryup.screens.files.screens

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView

fun LottieAnimationView.addAnimationEndListener(action: () -> Unit ) {
    this.addAnimatorListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }
        // Only this callback runs action, once for each end event; start, cancel and repeat do
        // nothing.
        override fun onAnimationEnd(animator: Animator) {
            action.invoke()
        }
        override fun onAnimationCancel(animator: Animator) {
        }
        override fun onAnimationRepeat(animator: Animator) {
        }
    })
}
