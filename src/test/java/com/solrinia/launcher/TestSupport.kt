package com.solrinia.launcher

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

/** What a user who granted the permissions, on a device with free space, starts with. */
fun prepareDevice() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1_000_000, 1_000_000, 1_000_000)
}

/** Runs the main looper, its clock going five times faster than real time, until condition holds. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Does the system's part for a recorded startService: creates the service and hands it the intent. */
fun <T : Service> startRecordedService(cls: Class<T>): ServiceController<T> {
    val intent = shadowOf(app).nextStartedService
    check(intent.component?.className == cls.name) { "expected $cls to be started, was $intent" }
    return Robolectric.buildService(cls, intent).create().startCommand(0, 1)
}

/** The activity that activity started last, for the next screen; fails when there is none. */
fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity ?: error("no activity started")

fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

fun Activity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
