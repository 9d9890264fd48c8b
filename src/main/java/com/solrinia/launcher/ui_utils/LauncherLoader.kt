/*
 * Shows a full-screen, blurred loading overlay with a title on top of a given root view.
 * Constructing it inflates the layout, adds it to rootView above the other children and fades it
 * in. It also sets the blur to sample rootView's content. setTitle changes the text while the
 * overlay is shown, and destroyLoader fades it out and removes it.
 */
package com.solrinia.launcher.ui_utils

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.solrinia.game.databinding.LauncherLoaderBinding
import com.solrinia.launcher.common.EasyAnimation
import eightbitlab.com.blurview.RenderScriptBlur

class LauncherLoader(private val context: Context, private val rootView: ViewGroup, private val title: String) {

    private val binding: LauncherLoaderBinding = LauncherLoaderBinding.inflate(
        LayoutInflater.from(
            rootView.context
        )
    )

    init {
        rootView.addView(binding.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // One above the highest elevation found in rootView, so the overlay draws over every
        // existing child.
        binding.root.elevation = Elevation.findMaxElevation(rootView) + 1
        binding.title.text = title
        with(EasyAnimation) {
            binding.launcherLoadFragment.animateVisible(true)
        }
        // The cast throws ClassCastException unless the context passed in is an AppCompatActivity.
        val windowBackground = (context as AppCompatActivity).window.decorView.background
        // Blurs what is drawn in rootView at radius 20, using the window background to fill the
        // frame before the content is drawn.
        binding.blur.setupWith(rootView, RenderScriptBlur(this.context))
            .setFrameClearDrawable(windowBackground)
            .setBlurRadius(20f)
    }

    fun setTitle(title: String) {
        binding.title.text = title
    }

    fun destroyLoader() {
        with(EasyAnimation) {
            binding.launcherLoadFragment.animateVisible(false, null, {
                // The removal is passed to animateVisible as a lambda instead of being run
                // directly.
                rootView.removeView(binding.launcherLoadFragment)
            })
        }
    }
}
