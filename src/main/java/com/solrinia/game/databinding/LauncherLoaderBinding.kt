/*
 * Inflates the loader overlay and exposes its blur view and title text, each found once by id.
 */
package com.solrinia.game.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.solrinia.game.R
import eightbitlab.com.blurview.BlurView

/** View binding for res/layout/launcher_loader.xml, as the view binding generator would write it. */
class LauncherLoaderBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    /**
     * The root itself, not a child lookup; HomeActivityTest finds it by this id and reads its
     * parent to see where the overlay sits.
     */
    val launcherLoadFragment: FrameLayout = rootView
    val blur: BlurView = rootView.findViewById(R.id.blur)
    val title: TextView = rootView.findViewById(R.id.title)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LauncherLoaderBinding(
            inflater.inflate(R.layout.launcher_loader, null, false) as FrameLayout
        )
    }
}
