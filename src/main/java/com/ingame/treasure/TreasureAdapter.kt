/*
 * Feeds a RecyclerView reel from list by reporting Int.MAX_VALUE rows and mapping each row back
 * onto the list by remainder, so the same few items repeat as the reel scrolls.
 */
package com.ingame.treasure

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrinia.game.R
import com.solrinia.game.ui.treasure.TreasureItem

/** The treasure reel: repeats the list without end, so that Treasure can scroll several passes. */
class TreasureAdapter : RecyclerView.Adapter<TreasureAdapter.ViewHolder>() {
    var list: List<TreasureItem> = emptyList()

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.treasure_item, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row index wraps by remainder: with four items, row 14 gives 14 % 4 = 2, the third
        // item.
        holder.textView.text = list[position % list.size].name
    }

    override fun getItemCount() = if (list.isEmpty()) 0 else Int.MAX_VALUE
}
