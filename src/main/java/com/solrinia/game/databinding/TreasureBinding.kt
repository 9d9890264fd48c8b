/*
 * Inflates the treasure screen and holds its caption, reel, open button with its separate label,
 * and exit button, each found once by id.
 */
package com.solrinia.game.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.solrinia.game.R

/** View binding for res/layout/treasure.xml, as the view binding generator would write it. */
class TreasureBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    val caption: TextView = rootView.findViewById(R.id.caption)
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recyclerView)
    /**
     * A FrameLayout, not a Button, so its text is set on openButtonText; TreasureTest clicks this
     * view.
     */
    val openButton: FrameLayout = rootView.findViewById(R.id.openButton)
    val openButtonText: TextView = rootView.findViewById(R.id.openButtonText)
    val exitButton: Button = rootView.findViewById(R.id.exitButton)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * Must stay static: NativeGui calls inflate through reflection with a null receiver.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = TreasureBinding(
            inflater.inflate(R.layout.treasure, null, false) as LinearLayout
        )
    }
}
