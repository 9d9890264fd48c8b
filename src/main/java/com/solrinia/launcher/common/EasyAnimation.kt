/*
 * Helpers for click feedback and fades built on ViewPropertyAnimator, sharing one 300 ms duration.
 */
package com.solrinia.launcher.common

import android.view.View

object EasyAnimation {
    private const val DURATION = 300L

    /** Runs action on a click, with a short press animation on the view. */
    fun animateClick(view: View, action: () -> Unit) {
        view.setOnClickListener {
            // Shrinks to 90% in 100 ms (300 / 3), then grows back in another 100 ms.
            it.animate().scaleX(0.9f).scaleY(0.9f).setDuration(DURATION / 3).withEndAction {
                it.animate().scaleX(1f).scaleY(1f).setDuration(DURATION / 3).start()
            }.start()
            // Runs at once, not after the animation.
            action()
        }
    }

    fun View.setOnClickListenerWithAnim(action: () -> Unit) = animateClick(this, action)

    /** Fades the view in or out; a faded-out view is GONE when onEnd runs. */
    fun View.animateVisible(visible: Boolean, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) {
        // Cancelling stops an earlier fade, whose end action then does not run, so a pending hide
        // cannot set GONE after a show.
        animate().cancel()
        if (visible) {
            alpha = 0f
            visibility = View.VISIBLE
        }
        animate().alpha(if (visible) 1f else 0f).setDuration(DURATION)
            .withStartAction { onStart?.invoke() }
            .withEndAction {
                if (!visible) visibility = View.GONE
                onEnd?.invoke()
            }.start()
    }
}
