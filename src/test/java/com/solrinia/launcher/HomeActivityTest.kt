/*
 * Drives HomeActivity under Robolectric against StandInServer: the version and game-info requests,
 * the file check and the choice between game, load screen and APK update, the permission request,
 * the loader overlay, the name fields and the link and log buttons.
 */
package com.solrinia.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.solrinia.game.GTASA
import com.solrinia.game.R
import com.solrinia.launcher.activities.HomeActivity
import com.solrinia.launcher.activities.LoadApkActivity
import com.solrinia.launcher.activities.LoadGameActivity
import com.solrinia.launcher.data.LastApkFileInfo
import com.solrinia.launcher.storage.Storage
import com.solrinia.launcher.utils.SettingsManager
import com.solrinia.launcher.utils.toModel
import com.solrinia.standin.StandInServer
import eightbitlab.com.blurview.BlurView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * Started per test by serve, so tests without a server leave it null and tearDown skips it.
     */
    private var server: StandInServer? = null

    @Before
    fun setUp() = prepareDevice()

    @After
    fun tearDown() {
        server?.shutdown()
    }

    private fun serve(versionName: String = "1.0", gameFiles: Map<String, String> = emptyMap(), failing: Boolean = false) {
        server = StandInServer(versionName, gameFiles = gameFiles.mapValues { it.value.toByteArray() }, failing = failing).start()
    }

    /**
     * Launches home as the load screen's hand-back does, with the UPDATE extra set.
     */
    private fun startHome(update: Boolean) =
        startHome(Intent(app, HomeActivity::class.java).putExtra("UPDATE", update))

    /** A home screen whose file check ran against gameFiles, with onDisk already unzipped. */
    private fun checkedHome(gameFiles: Map<String, String>, onDisk: Map<String, String>): HomeActivity {
        serve(gameFiles = gameFiles)
        // Writes the unzipped files where the file check looks for them, creating folders first.
        onDisk.forEach { (path, content) -> gameFile(path).apply { parentFile?.mkdirs() }.writeText(content) }
        val home = startHome()
        runFileCheck()
        return home
    }

    @Test
    fun sameVersion_storesGameInfo_andPlayStartsGameWhenNothingToFetch() {
        val home = checkedHome(mapOf("data/a.txt" to "alpha"), onDisk = mapOf("data/a.txt" to "alpha"))
        // The stored list names each file's zip: data/a.txt.zip for data/a.txt.
        assertEquals(listOf("data/a.txt.zip"), Storage.getGameFileInfo(app).files.map { it.filePath })
        home.typeName("Ivan", "Petrov")
        // Matching content leaves nothing to fetch, so Play goes straight to the game.
        assertEquals(GTASA::class.java.name, home.play().component?.className)
    }

    @Test
    fun changedAndMissingFiles_areListed_andPlayOpensLoadGameActivity() {
        val home = checkedHome(
            mapOf("a.txt" to "alpha", "b.txt" to "beta", "c.txt" to "gamma"),
            onDisk = mapOf("a.txt" to "alpha", "b.txt" to "BETA")
        )
        // a.txt matches and is skipped; b.txt differs in case and c.txt is absent, so both are
        // listed.
        assertEquals(listOf("b.txt.zip", "c.txt.zip"), Storage.getDownloadFiles(app).map { it.filePath })
        home.typeName("Ivan", "Petrov")
        assertEquals(LoadGameActivity::class.java.name, home.play().component?.className)
    }

    @Test
    fun nothingToFetchButNamesEmpty_playShowsToast_andStartsTheGameOnceTheyAreFilled() {
        val home = checkedHome(emptyMap(), emptyMap())
        home.click(R.id.playBtn)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Заполните 'имя' и 'фамилия'", ShadowToast.getTextOfLatestToast())
        // Only the toast; no screen is started while a field is empty.
        assertNull(shadowOf(home).peekNextStartedActivity())
        home.typeName("Ivan", "Petrov")
        assertEquals(GTASA::class.java.name, home.play().component?.className)
    }

    @Test
    fun firstStart_asksForThePermission_andGoesOnOnceItIsGranted() {
        serve()
        // Denying RECORD_AUDIO makes the first start ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val home = startHome()
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Replays the system's answer to the request by hand.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The launcher carries on to the file check after the grant.
        runFileCheck()
    }

    @Test
    fun otherVersion_opensLoadApkActivityWithInfoAndUpdate() {
        // A server version other than the 1.0 used in the other tests makes home switch to the APK
        // update.
        serve(versionName = "2.0")
        val home = startHome()
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val intent = nextStarted(home)
        assertEquals(LoadApkActivity::class.java.name, intent.component?.className)
        // The INFO extra carries the server's APK info as JSON.
        assertEquals("2.0", intent.getStringExtra("INFO")!!.toModel(LastApkFileInfo::class.java).versionName)
        assertTrue(intent.getBooleanExtra("UPDATE", false))
    }

    @Test
    fun playBeforeInfo_showsLoaderAboveTheScreen_untilTheInfoCame() {
        val home = startHome() // the server is not up yet: the first request fails and is retried
        home.click(R.id.playBtn)
        val loader = home.findViewById<View>(R.id.launcherLoadFragment)
        val root = loader.parent as ViewGroup
        assertEquals("Загрузка информации о лаунчере...", home.text(R.id.title))
        // The blur view blurs the same parent the loader sits in.
        assertSame(root, home.findViewById<BlurView>(R.id.blur).blurRoot)
        // True when the view and all its descendants sit below the loader, the same depth-first
        // walk as Elevation.findMaxElevation.
        fun below(view: View): Boolean =
            view.elevation < loader.elevation && (view !is ViewGroup || (0 until view.childCount).all { below(view.getChildAt(it)) })
        // Every sibling of the loader, at any depth, must be lower.
        assertTrue((0 until root.childCount).map { root.getChildAt(it) }.filter { it !== loader }.all(::below))
        serve()
        // Once the server answers, the loader is removed.
        waitFor { loader.parent == null }
    }

    @Test
    fun failingServer_loaderSaysItCouldNotLoad() {
        serve(failing = true)
        val home = startHome()
        // Waits longer here, as the retries take time before the failure text shows.
        waitFor(30) { home.findViewById<View>(R.id.title) != null && home.text(R.id.title).startsWith("Неудалось загрузить информацию о лаунчере") }
        // Eight requests reached the server before the launcher gave up.
        assertEquals(8, server!!.requestedPaths.size)
    }

    @Test
    fun nameFields_areNormalisedSavedAndRestored_andAnEmptyOneBlocksPlay() {
        val home = startHome(update = true)
        home.typeName("iVAN", "pETROV")
        // Each part is shown with a capital first letter and the rest lowercase.
        assertEquals("Ivan" to "Petrov", home.text(R.id.name) to home.text(R.id.family))
        // Saved as one value: first name and family joined by an underscore.
        assertEquals("Ivan_Petrov", SettingsManager(app).getValue("client", "name"))

        val again = startHome(update = true)
        // A new home screen reads the saved name back into both fields.
        assertEquals("Ivan" to "Petrov", again.text(R.id.name) to again.text(R.id.family))
        again.findViewById<EditText>(R.id.family).setText("")
        again.click(R.id.playBtn)
        assertEquals("Заполните 'имя' и 'фамилия'", ShadowToast.getTextOfLatestToast())
        // One empty field is enough to show the toast and start nothing.
        assertNull(shadowOf(again).peekNextStartedActivity())
    }

    @Test
    fun linkButtons_openTheirPages() {
        val home = startHome(update = true)
        mapOf(
            R.id.tgBtn to "https://t.me/example_channel",
            R.id.vkBtn to "https://vk.com/example_group",
            R.id.webBtn to "https://gamehub.example",
            R.id.donateBtn to "https://gamehub.example/pay/"
        ).forEach { (button, url) ->
            home.click(button)
            val intent = nextStarted(home)
            // Each button fires a plain ACTION_VIEW for its page.
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
    }

    @Test
    fun logButton_sharesLogcatTxt_orSaysItIsMissing() {
        val home = startHome(update = true)
        home.click(R.id.logBtn)
        // With no logcat.txt yet, the button only shows a toast.
        assertEquals("Файл logcat.txt не найден", ShadowToast.getTextOfLatestToast())

        // The file is looked for in the app's external files folder.
        File(app.getExternalFilesDir(null), "logcat.txt").writeText("log")
        home.click(R.id.logBtn)
        val chooser = nextStarted(home)
        // The log goes out through a share chooser wrapping ACTION_SEND.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(
            "content://com.solrinia.game.provider/external_files/logcat.txt",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        )
    }
}
