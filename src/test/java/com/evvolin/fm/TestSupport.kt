package com.evvolin.fm

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.evvolin.fm.viewmodel.MixerViewModel
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Makes MixerViewModel as an activity's viewModels() does; clear the store when the test ends. */
fun startViewModel(store: ViewModelStore): MixerViewModel =
    ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[MixerViewModel::class.java]

/**
 * Waits until [done] holds, failing after [seconds]. With [pump] the main looper runs in step with
 * real time meanwhile; without it nothing queued on the main thread runs, as before a start.
 */
fun waitUntil(what: String, seconds: Long = 30, pump: Boolean = true, done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done() && System.nanoTime() < end) {
        if (pump) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", done())
}

/** [view] and the views in it, top to bottom. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The texts on screen, a button's word among them. */
fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }
