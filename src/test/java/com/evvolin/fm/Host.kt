package com.evvolin.fm

import java.time.LocalTime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The README's start, left out of the default test run: does the host's part for MainActivity under
 * Robolectric (launches it, starts the services it asks for, keeps the main looper in step with
 * real time) for -Dseconds=N, printing the screen's texts each time they change.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        val end = System.nanoTime() + seconds * 1_000_000_000
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        var service: ServiceController<PlaybackService>? = null
        var shown = ""
        waitUntil("the end", seconds + 60) {
            shadowOf(app).nextStartedService?.let { intent ->
                (service ?: Robolectric.buildService(PlaybackService::class.java, intent).create().also { service = it }).startCommand(0, 1)
            }
            val screen = texts(activity.get().window.decorView).joinToString("\n")
            if (screen != shown) println("---- ${LocalTime.now().withNano(0)}\n$screen".also { shown = screen })
            System.nanoTime() > end
        }
        activity.pause().stop().destroy()
        service?.destroy()
    }
}
