/*
 * End-to-end runs of the game download against StandInServer: the file check lists what is
 * missing, the load screen downloads and unzips each file into the game folder, then hands back to
 * home with UPDATE. Other cases cover fetching only once under a restart and a rebind, the error
 * for a file missing on the server, and dropping paths that climb out of the cache folder.
 */
package com.solrinia.launcher

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.solrinia.game.GTASA
import com.solrinia.game.R
import com.solrinia.launcher.activities.HomeActivity
import com.solrinia.launcher.activities.LoadGameActivity
import com.solrinia.launcher.data.FileInfo
import com.solrinia.launcher.model.ObjectFileDownloader
import com.solrinia.launcher.service.FileDownloadService
import com.solrinia.launcher.storage.Storage
import com.solrinia.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameDownloadTest {
    /**
     * One nested and one top-level file, so both a folder path and a plain name go through the
     * download.
     */
    private val server = StandInServer("1.0", gameFiles = mapOf("data/a.txt" to "alpha".toByteArray(), "b.txt" to "beta".toByteArray()))

    @Before
    fun setUp() {
        prepareDevice()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun listedFiles_areDownloadedAndUnzipped_thenHomeOpensWithUpdate_andPlayStartsGame() {
        val home = startHome()
        runFileCheck()
        home.typeName("Ivan", "Petrov")
        val screen = openLoadGame(home.play())
        // The download service runs in the foreground, so it has posted a notification.
        assertNotNull(shadowOf(ObjectFileDownloader.getService()).lastForegroundNotification)
        val shown = mutableSetOf<String>()
        // The label changes quickly, so every value seen is collected until the next screen
        // starts.
        waitFor {
            shown.add(screen.get().text(R.id.currentFile))
            shadowOf(screen.get()).peekNextStartedActivity() != null
        }
        // Only the file name follows the label's prefix, not its folder.
        assertTrue(shown.toString(), "СКАЧИВАЮТСЯ ФАЙЛЫ: a.txt" in shown)
        assertEquals("alpha" to "beta", gameFile("data/a.txt").readText() to gameFile("b.txt").readText())
        // A finished download empties the stored list.
        assertTrue(Storage.getDownloadFiles(app).isEmpty())
        val next = nextStarted(screen.get())
        screen.destroy()

        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("UPDATE", false))
        val game = startHome(next).play()
        assertEquals(GTASA::class.java.name, game.component?.className)
        // Home passes the UPDATE flag on to the game.
        assertTrue(game.getBooleanExtra("UPDATE", false))

        // The load screen opened again in this process waits for its own files.
        gameFile("b.txt").delete()
        // Queues b.txt for download again.
        Storage.saveDownloadFiles(app, listOf(FileInfo("b.txt.zip", 200, 0)))
        val again = openLoadGame(Intent(app, LoadGameActivity::class.java))
        // The new screen does not leave at once; it waits for its own download.
        assertNull(shadowOf(again.get()).peekNextStartedActivity())
        waitFor { shadowOf(again.get()).peekNextStartedActivity() != null }
        assertEquals("beta", gameFile("b.txt").readText())
        again.destroy()
    }

    @Test
    fun aSecondStartAndARebind_fetchAndUnzipEachFileOnce() {
        ObjectFileDownloader.startService(app, listOf(FileInfo("b.txt.zip", 200, 0)), "https://downloads.example")
        val service = startRecordedService(FileDownloadService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FileDownloadService::class.java), service.get().onBind(null))
        ObjectFileDownloader.bindService(app)
        // startId 2 plays a second start of the same service.
        service.startCommand(0, 2) // a recreated load screen starts the service again...
        waitFor { ObjectFileDownloader.allUnzippedState.value == true }
        ObjectFileDownloader.unbindService(app)
        ObjectFileDownloader.bindService(app) // ...and binds to it again
        // Half a second of idle time lets any duplicate fetch or unzip show up.
        repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        ObjectFileDownloader.unbindService(app)
        // The server saw one request, so neither the second start nor the rebind fetched again.
        assertEquals(listOf("/cdn/gamecache/zip/b.txt.zip"), server.requestedPaths)
        assertTrue(ObjectFileDownloader.unzipState.value!!.isUnzipped)
    }

    @Test
    fun fileMissingOnTheServer_isReportedAsAnError() {
        ObjectFileDownloader.startService(app, listOf(FileInfo("gone.zip", 10, 0)), "https://downloads.example")
        val service = startRecordedService(FileDownloadService::class.java).get()
        waitFor { service.downloadState.value != null }
        // The error names the full URL: the base, then /cdn/gamecache/zip/, then the file path.
        assertEquals("Файл не найден на сервере: https://downloads.example/cdn/gamecache/zip/gone.zip", service.downloadState.value!!.error)
    }

    @Test
    fun pathLeavingTheCacheFolder_isDroppedAndNeverFetched() {
        val files = listOf(FileInfo("../x.zip", 10, 0), FileInfo("b.txt.zip", 200, 0))
        ObjectFileDownloader.startService(app, files, "https://downloads.example")
        val service = startRecordedService(FileDownloadService::class.java).get()
        waitFor { service.allDownloadedState.value == true }
        // Only b.txt was requested; ../x.zip never reached the server.
        assertEquals(listOf("/cdn/gamecache/zip/b.txt.zip"), server.requestedPaths)
    }
}
