/*
 * Helpers shared by the Robolectric tests. They reset the device state, drive the main looper
 * until a condition holds, and do the system's part of starting services and activities, which
 * Robolectric only records. A typical flow is prepareDevice, startHome, runFileCheck, typeName,
 * play, then openLoadGame with the intent that play returns. The shadow application keeps started
 * services in one queue. Helpers that take from it with nextStartedService remove the entry, so
 * the order of calls matters.
 */
package com.solrinia.launcher

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.solrinia.game.R
import com.solrinia.launcher.activities.HomeActivity
import com.solrinia.launcher.activities.LoadGameActivity
import com.solrinia.launcher.service.FileCheckService
import com.solrinia.launcher.service.FileDownloadService
import com.solrinia.launcher.storage.Storage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/**
 * This is a getter because each test gets its own application instance.
 */
val app get() = RuntimeEnvironment.getApplication()

/** What a user who granted the permissions, on a device with free space, starts with. */
fun prepareDevice() {
    // A fresh app process: FileProvider keeps its roots in a static cache, which here outlives a test.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Only RECORD_AUDIO is granted.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
    // The folder gets a million blocks in total, all free and available, so free-space checks
    // pass.
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000)
}

/** Where FileDownloadService unzips a game file and FileCheckService looks for it. */
fun gameFile(path: String) = File("${app.getExternalFilesDir(null)?.parentFile}/files/$path")

/** Runs the main looper, its clock going five times faster than real time, until condition holds. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    // The deadline is in wall-clock time. Each round sleeps 20 ms for real, letting network and
    // service threads progress, and advances the looper 100 ms, hence the fivefold clock. The
    // default of 20 seconds lets the looper move ahead by up to about 100 seconds.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        // When time runs out this throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Does the system's part for a recorded startService: creates the service and hands it the intent. */
fun <T : Service> startRecordedService(cls: Class<T>): ServiceController<T> {
    // Taking the intent removes it from the recorded queue.
    val intent = shadowOf(app).nextStartedService
    check(intent.component?.className == cls.name) { "expected $cls to be started, was $intent" }
    // The intent is delivered as onStartCommand with flags 0 and start id 1.
    return Robolectric.buildService(cls, intent).create().startCommand(0, 1)
}

fun startHome(intent: Intent = Intent(app, HomeActivity::class.java)): HomeActivity =
    Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()

/** Waits for the game info, then runs the file check that HomeActivity started. */
fun runFileCheck() {
    // HomeActivity starts the check service only after it has the game info, so the start is
    // awaited here.
    waitFor { shadowOf(app).peekNextStartedService() != null }
    startRecordedService(FileCheckService::class.java)
    // The check counts as done once Storage records that it has finished.
    waitFor { Storage.getFilesCheck(app) }
}

fun HomeActivity.typeName(name: String, family: String) {
    findViewById<EditText>(R.id.name).setText(name)
    findViewById<EditText>(R.id.family).setText(family)
}

/** Clicks Play and returns the intent of the screen it opens. */
fun HomeActivity.play(): Intent {
    click(R.id.playBtn)
    waitFor { shadowOf(this).peekNextStartedActivity() != null }
    return nextStarted(this)
}

/** Opens LoadGameActivity with the system's part of starting and binding FileDownloadService. */
fun openLoadGame(intent: Intent): ActivityController<LoadGameActivity> {
    // The service is created and its binder registered first, so the activity's bindService gets
    // this binder during setup.
    val service = Robolectric.buildService(FileDownloadService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, FileDownloadService::class.java), service.get().onBind(null)
    )
    val screen = Robolectric.buildActivity(LoadGameActivity::class.java, intent).setup()
    // setup recorded the activity's startService, and this delivers that intent to the created
    // service.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    shadowOf(app).nextStartedService // Robolectric lists the bind as a start too
    return screen
}

/** The activity that activity started last, for the next screen; fails when there is none. */
fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity ?: error("no activity started")

/**
 * This returns performClick's result, which callers ignore.
 */
fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
