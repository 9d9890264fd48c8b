/*
 * Robolectric tests of the APK download screen. The first test starts a StandInServer that offers
 * version 2.0. It lets HomeActivity launch LoadApkActivity and polls that screen until it opens
 * the installer. It then checks the file name shown, the final progress text, the completion
 * notification, the bytes saved under downloads and the install intent. The second test hands the
 * screen a file name that climbs out with "../" and expects one logged refusal, no file and no
 * next screen. prepareDevice runs before each test.
 */
package com.solrinia.launcher

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.solrinia.game.R
import com.solrinia.launcher.activities.LoadApkActivity
import com.solrinia.launcher.data.LastApkFileInfo
import com.solrinia.launcher.utils.toStringJson
import com.solrinia.standin.StandInServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoadApkActivityTest {
    @Before
    fun setUp() = prepareDevice()

    @Test
    fun newApk_isDownloadedWithProgress_andTheInstallerOpens() {
        // The bytes count up and wrap through every byte value, so a short, padded or reordered
        // download fails the array comparison. The server sends 64 KiB a second, so this takes
        // about two seconds and the progress stays on screen long enough to be seen.
        val apk = ByteArray(100_000) { it.toByte() }
        val server = StandInServer("2.0", apk = apk).start()
        try {
            val home = startHome()
            waitFor { shadowOf(home).peekNextStartedActivity() != null }
            // Robolectric only records the start, so the screen is built from the intent that
            // HomeActivity recorded.
            val screen = Robolectric.buildActivity(LoadApkActivity::class.java, nextStarted(home)).setup().get()
            val shown = mutableSetOf<String>()
            // The currentFile text changes while the download runs, so every value seen in a
            // polling round is kept. Polling stops once the screen starts an activity.
            waitFor {
                shown.add(screen.text(R.id.currentFile))
                shadowOf(screen).peekNextStartedActivity() != null
            }
            assertTrue(shown.toString(), "Загрузка приложения: game.apk" in shown)
            assertTrue(screen.text(R.id.downloadProgressText).startsWith("Загружено 100%"))
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // The notification with id 1 holds the download state, and "android.text" is the key
            // under which a notification keeps its text.
            assertEquals("Загрузка завершена", notifications.getNotification(1).extras.getString("android.text"))
            assertArrayEquals(apk, File(app.getExternalFilesDir(null), "downloads/game.apk").readBytes())

            // The installer gets a content URI from the app's FileProvider rather than a file
            // path.
            val install = nextStarted(screen)
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.solrinia.game.provider/external_files/downloads/game.apk", install.dataString)
        } finally {
            // The server holds port 443, so it must stop even when an assertion fails, or the next
            // test cannot bind it.
            server.shutdown()
        }
    }

    @Test
    fun fileNameLeavingTheDownloadsFolder_isRefused() {
        // No server runs in this test, so the name has to be refused before any download is tried.
        val info = LastApkFileInfo("2.0", "../game.apk", "https://downloads.example/apk/game.apk")
        val intent = Intent(app, LoadApkActivity::class.java).putExtra("INFO", info.toStringJson()).putExtra("UPDATE", true)
        val screen = Robolectric.buildActivity(LoadApkActivity::class.java, intent).setup().get()
        // single() also fails if the tag logged more or fewer than one message.
        assertEquals("Недопустимое имя файла: ../game.apk", ShadowLog.getLogsForTag("downloadApk").single().msg)
        // This is where "downloads/../game.apk" would resolve.
        assertFalse(File(app.getExternalFilesDir(null), "game.apk").exists())
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }
}
