/*
 * Drives a Treasure screen inside a Robolectric GTASA by feeding it data and spin packets, then
 * checks the reel contents and the packets it sends back, read from the GTASA log tag.
 */
package com.solrinia.game.ui.treasure

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.solrinia.game.GTASA
import com.solrinia.launcher.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TreasureTest {
    private fun packets() = ShadowLog.getLogsForTag("GTASA").map { it.msg }.filter { it.startsWith("packet") }

    @Test
    fun theGameFillsAndSpinsTheReel_andTheButtonsAnswer() {
        // GTASA comes first because NativeGui reads GTASA.instance when Treasure is built.
        Robolectric.buildActivity(GTASA::class.java).setup()
        val treasure = Treasure()
        val items = listOf("Car", "Skin", "Money", "Case").map { mapOf("name" to it) }
        treasure.receivePacket(
            Treasure.ACTION_UPDATE_DATA,
            Gson().toJson(mapOf("caption" to "Treasure", "items" to items, "buttonText" to "Open"))
        )
        val reel = treasure.binding.recyclerView
        // Rows appear only after a layout pass, so the test polls.
        waitFor { reel.childCount > 0 }
        assertEquals("Treasure" to "Open", treasure.binding.caption.text.toString() to treasure.binding.openButtonText.text.toString())
        assertEquals("Car", (reel.getChildAt(0) as TextView).text.toString())

        treasure.receivePacket(Treasure.ACTION_START_SPIN, """{"winnerId":2}""")
        waitFor { packets().isNotEmpty() }
        assertEquals(listOf("packet from Treasure: action 2 "), packets())
        val layout = reel.layoutManager as LinearLayoutManager
        // The reel stops on winner index 2 after three full passes over four items: 2 + 4 * 3 =
        // 14.
        assertEquals(2 + 4 * 3, layout.findFirstVisibleItemPosition())
        // Row 14 wraps to 14 % 4 = 2, the third name.
        assertEquals("Money", (layout.findViewByPosition(14) as TextView).text.toString())
        treasure.receivePacket(Treasure.ACTION_START_SPIN, """{"winnerId":3}""")
        waitFor { packets().size > 1 }
        // A second spin yields exactly one more packet.
        assertEquals(2, packets().size)

        treasure.binding.openButton.performClick()
        treasure.binding.exitButton.performClick()
        // The open and exit buttons each send their own action.
        assertTrue(packets().containsAll(listOf("packet from Treasure: action 3 ", "packet from Treasure: action 4 ")))
    }
}
