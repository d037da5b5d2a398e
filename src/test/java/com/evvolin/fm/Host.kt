package com.evvolin.fm

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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

/** [view] and the views in it, top to bottom. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The texts on screen, a button's word among them. */
fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }
