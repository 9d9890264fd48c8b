/*
 * Inflates the home layout without a parent and looks up its buttons and the two name fields once,
 * when the binding is built; callers read them as properties and attach root themselves.
 */
package com.solrinia.game.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import com.solrinia.game.R

/** View binding for res/layout/launcher_home_activity.xml, as the view binding generator would write it. */
class LauncherHomeActivityBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    val tgBtn: Button = rootView.findViewById(R.id.tgBtn)
    val vkBtn: Button = rootView.findViewById(R.id.vkBtn)
    val webBtn: Button = rootView.findViewById(R.id.webBtn)
    val donateBtn: Button = rootView.findViewById(R.id.donateBtn)
    val logBtn: Button = rootView.findViewById(R.id.logBtn)
    val playBtn: Button = rootView.findViewById(R.id.playBtn)
    val name: EditText = rootView.findViewById(R.id.name)
    val family: EditText = rootView.findViewById(R.id.family)

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = LauncherHomeActivityBinding(
            inflater.inflate(R.layout.launcher_home_activity, null, false) as FrameLayout
        )
    }
}
