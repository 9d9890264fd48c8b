/*
 * Shows a treasure roll as a horizontal list that is driven by JSON packets. receivePacket decodes
 * each packet by its action id. An update fills the adapter and the labels, and a start-spin
 * smooth-scrolls to the winner and sends ACTION_SPIN_ENDED once scrolling goes idle. The open and
 * exit buttons only send their action ids back, so the other side decides when data or a spin
 * arrives.
 */
package com.solrinia.game.ui.treasure

import android.annotation.SuppressLint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener
import com.solrinia.game.databinding.TreasureBinding
import com.solrinia.launcher.common.EasyAnimation.setOnClickListenerWithAnim
import com.solrinia.game.ui.NativeGui
import com.google.gson.Gson
import com.ingame.treasure.TreasureAdapter

@SuppressLint("NotifyDataSetChanged")
class Treasure : NativeGui<TreasureBinding>(TreasureBinding::class) {

    companion object {
        /**
         * Gson fills these by property name, so the JSON keys must be caption, items, buttonText
         * and winnerId.
         */
        data class ActionUpdateData(val caption: String, val items: List<TreasureItem>, val buttonText: String)
        data class ActionStartSpin(val winnerId: Int)

        /**
         * These ids are shared with the packet sender in both directions, so their values must
         * match on each side.
         */
        const val ACTION_UPDATE_DATA: Int = 0
        const val ACTION_START_SPIN: Int = 1
        const val ACTION_SPIN_ENDED: Int = 2
        const val ACTION_CLICK_OPEN: Int = 3
        const val ACTION_CLICK_EXIT: Int = 4
    }



    private var adapter = TreasureAdapter()
    /**
     * Kept between spins and always rewritten by openTreasure before it is used.
     */
    private var targetPosition = 0

    override fun receivePacket(actionId: Int, json: String) {
        // Packets with any other action id are ignored.
        when (actionId) {
            ACTION_UPDATE_DATA -> {
                val data = Gson().fromJson(json, ActionUpdateData::class.java)
                adapter.list = data.items
                // The whole list is rebound because the item list is swapped out rather than
                // edited.
                adapter.notifyDataSetChanged()
                binding.caption.text = data.caption
                binding.openButtonText.text = data.buttonText
            }
            ACTION_START_SPIN -> {
                val data = Gson().fromJson(json, ActionStartSpin::class.java)
                openTreasure(data.winnerId)
            }
        }
    }

    private fun openTreasure(winnerId: Int) {
        // Scroll three full passes over the list before stopping on the winner
        targetPosition = winnerId + adapter.list.size * 3
        val smoothScroller = object : LinearSmoothScroller(activity) {
            override fun getHorizontalSnapPreference(): Int {
                // Aligns the target item with the start edge of the horizontal list, so the winner
                // stops at the left.
                return SNAP_TO_START
            }

            override fun calculateTimeForDeceleration(dx: Int): Int {
                // Stretching the deceleration time five times makes the roll slow down gradually
                // before it stops.
                return super.calculateTimeForDeceleration(dx) * 5
            }
        }
        smoothScroller.targetPosition = targetPosition
        // If no layout manager were set, nothing would scroll, but the listener below would still
        // be added.
        binding.recyclerView.layoutManager?.startSmoothScroll(smoothScroller)
        binding.recyclerView.addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // One listener a spin: later spins and manual scrolls don't report this one.
                    recyclerView.removeOnScrollListener(this)
                    sendPacket(ACTION_SPIN_ENDED)
                }
            }
        })
    }

    init {
        binding.recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        binding.recyclerView.adapter = adapter
        binding.exitButton.setOnClickListenerWithAnim {
            sendPacket(ACTION_CLICK_EXIT)
        }

        binding.openButton.setOnClickListenerWithAnim {
            sendPacket(ACTION_CLICK_OPEN)
        }
    }
}
