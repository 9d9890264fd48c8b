// Stand-in for the game's own activity (the game engine is not rebuilt here): a plain screen that
// logs its start and the packets that in-game screens (NativeGui) send to the game.
package com.solrinia.game

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout

class GTASA : Activity() {
    companion object {
        /** The running game screen, that in-game screens attach to. */
        var instance: GTASA? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) })
        instance = this
        Log.i("GTASA", "game started, extras: ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Where the engine receives an in-game screen's packet. */
    fun receiveGuiPacket(gui: String, actionId: Int, json: String) {
        Log.i("GTASA", "packet from $gui: action $actionId $json")
    }
}
