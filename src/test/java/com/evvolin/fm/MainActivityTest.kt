package com.evvolin.fm

import android.widget.Button
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import com.evvolin.fm.viewmodel.MixerViewModel
import com.evvolin.fm.viewmodel.PlaybackState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsShowsTheTrackOnAirAndItsControlsReachTheViewModel() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val vm = ViewModelProvider(activity)[MixerViewModel::class.java]
        val screen = { texts(activity.window.decorView) }
        fun button(word: String) = views(activity.window.decorView).filterIsInstance<Button>().single { it.text == word }
        try {
            assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            waitUntil("the track on air on screen") {
                vm.currentTrack.value.title != "Live Stream" && vm.currentTrack.value.title in screen()
            }
            assertTrue("91.1 FM" in screen())

            waitUntil("Pause while PLAYING") { vm.playbackState.value == PlaybackState.PLAYING && "Pause" in screen() }
            button("Pause").performClick()
            assertEquals(PlaybackState.PAUSED, vm.playbackState.value)
            waitUntil("Play") { "Play" in screen() }

            val bass = views(activity.window.decorView).filterIsInstance<SeekBar>().first()
            shadowOf(bass).onSeekBarChangeListener.onProgressChanged(bass, 80, true)
            assertEquals(0.8f, vm.bassBoost.value)

            waitUntil("a history entry") { vm.history.value.isNotEmpty() }
            button("Clear history").performClick()
            waitUntil("an empty history") { vm.history.value.isEmpty() }
        } finally {
            controller.pause().stop().destroy()
        }
    }
}
