/*
 * Inflates the load-game layout and holds its file label, progress bar and progress text, each
 * found once by id when the binding is built.
 */
package com.solrinia.game.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.solrinia.game.R

/** View binding for res/layout/launcher_load_game_activity.xml, as the view binding generator would write it. */
class LauncherLoadGameActivityBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    val currentFile: TextView = rootView.findViewById(R.id.currentFile)
    val downloadProgressBar: ProgressBar = rootView.findViewById(R.id.downloadProgressBar)
    val downloadProgressText: TextView = rootView.findViewById(R.id.downloadProgressText)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Inflated with no parent and not attached, so the caller adds root; the cast requires the
         * layout's root to be a LinearLayout.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LauncherLoadGameActivityBinding(
            inflater.inflate(R.layout.launcher_load_game_activity, null, false) as LinearLayout
        )
    }
}
