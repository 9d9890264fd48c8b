/*
 * Runs the launcher end to end against StandInServer loaded from stubs/gamefiles and prints each
 * screen: permission, name entry, file check, download and unzip, the return home, the game and a
 * treasure spin, then every line the game logged. Steps wait on polled conditions, so each one
 * needs the one before it.
 */
package com.solrinia.launcher

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.solrinia.game.GTASA
import com.solrinia.game.R
import com.solrinia.game.ui.treasure.Treasure
import com.solrinia.standin.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Starts the launcher here (`mvn -B test -Dtest=LauncherStart`): HomeActivity under Robolectric
 * against the stand-in server, as a new user would, printing what each screen shows. It is the way
 * to run the app here, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherStart {
    /**
     * Prints the visible text, field and progress of every view under the window, depth first.
     */
    private fun show(step: String, activity: Activity) {
        println("\n== $step (${activity.javaClass.simpleName}) ==")
        fun walk(view: View) {
            // Returning here skips the whole subtree of a hidden view, not just the view.
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is EditText -> println("  [${view.hint}: ${view.text}]")
                is TextView -> if (view.text.isNotEmpty()) println("  ${view.text}")
                is ProgressBar -> println("  progress ${view.progress}%")
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }

    @Test
    fun start() {
        // Relative to the working directory the test runs in.
        val gameFolder = File("stubs/gamefiles")
        // Keys are the files' paths relative to that folder.
        val gameFiles = gameFolder.walk().filter { it.isFile }.associate { it.relativeTo(gameFolder).path to it.readBytes() }
        val server = StandInServer(versionName = "1.0", gameFiles = gameFiles).start()
        try {
            prepareDevice()
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
            val home = startHome()
            show("launcher", home)
            val request = shadowOf(home).lastRequestedPermission
            // Taking this start off the queue lets the later waits see only the screens that
            // follow.
            nextStarted(home) // the system's permission dialog, answered below
            println("\n== permission asked: ${request.requestedPermissions.toList()}, granted ==")
            // Grants exactly what was asked, then replays the answer.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            home.typeName("iVAN", "pETROV")
            show("name typed", home)

            // Polls until the launcher has started a service.
            waitFor { shadowOf(app).peekNextStartedService() != null }
            home.click(R.id.playBtn)
            // Waits for the loader overlay's title to appear.
            waitFor { home.findViewById<View>(R.id.title) != null }
            show("Play: the file check runs", home)
            runFileCheck()
            waitFor { shadowOf(home).peekNextStartedActivity() != null }

            val download = openLoadGame(nextStarted(home))
            var last = ""
            waitFor {
                val now = download.get().text(R.id.currentFile)
                // Prints only when the label changes, so each file shows once.
                if (now != last) show("download and unzip", download.get()).also { last = now }
                shadowOf(download.get()).peekNextStartedActivity() != null
            }
            // The load screen's hand-back to home, carrying UPDATE.
            val back = nextStarted(download.get())
            download.destroy()

            val again = startHome(back)
            show("back home (UPDATE)", again)
            // Building GTASA here gives Treasure the running game it reads through GTASA.instance.
            val game = Robolectric.buildActivity(GTASA::class.java, again.play()).setup().get()
            show("the game", game)

            // The engine's part: it opens the treasure screen, fills it and spins the reel.
            val treasure = Treasure()
            val items = listOf("Car", "Skin", "Money", "Case").map { mapOf("name" to it) }
            treasure.receivePacket(Treasure.ACTION_UPDATE_DATA, Gson().toJson(mapOf("caption" to "Treasure", "items" to items, "buttonText" to "Open")))
            waitFor { treasure.binding.recyclerView.childCount > 0 }
            show("treasure", game)
            treasure.receivePacket(Treasure.ACTION_START_SPIN, """{"winnerId":2}""")
            // Waits until the game has logged the end of the spin.
            waitFor { ShadowLog.getLogsForTag("GTASA").any { "action ${Treasure.ACTION_SPIN_ENDED}" in it.msg } }
            show("treasure after the spin", game)
            treasure.binding.openButton.performClick()
            treasure.binding.exitButton.performClick()
            println("\n== what the game got ==")
            // Every GTASA log line, including the packets the treasure screen sent.
            ShadowLog.getLogsForTag("GTASA").forEach { println("  ${it.msg}") }
        } finally {
            // Shuts the server down even when a step fails.
            server.shutdown()
        }
    }
}
