package com.evvolin.fm.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaSession
import com.evvolin.fm.PlaybackManager
import com.evvolin.fm.PlaybackService
import com.evvolin.fm.app
import com.evvolin.fm.startViewModel
import com.evvolin.fm.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MixerViewModelTest {
    private val stores = mutableListOf<ViewModelStore>()

    private fun start() = startViewModel(ViewModelStore().also { stores += it })

    @After
    fun clear() = stores.forEach { it.clear() }

    @Test
    fun playerErrorGivesErrorAndTogglingStartsAgain() {
        val vm = start()
        waitUntil("PLAYING") { vm.playbackState.value == PlaybackState.PLAYING }
        val player = PlaybackManager.getExoPlayer()!!
        player.setMediaItem(MediaItem.fromUri("data:audio/mpeg;base64,AAAA"))
        player.prepare()
        waitUntil("ERROR") { vm.playbackState.value == PlaybackState.ERROR }

        vm.togglePlayPause()
        waitUntil("CONNECTING") { vm.playbackState.value == PlaybackState.CONNECTING }
        assertEquals("https://stream.radio.example:9118/live", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun soundSettingsComeBackAtTheNextStart() {
        val first = start()
        first.setBassBoost(0.9f)
        first.setResonanceRatio(0.6f)
        first.setNoiseLevel(0.7f)
        first.updateFrequencyDial(100.5f)
        assertEquals(0f, first.noiseLevel.value)
        assertEquals(91.1f, first.frequencyDial.value)

        val next = start()
        assertEquals(0.9f, next.bassBoost.value)
        assertEquals(0.6f, next.resonanceRatio.value)
    }

    @Test
    fun startAsksForThePlaybackServiceWhoseSessionWrapsThePlayer() {
        start()
        waitUntil("a started service") { shadowOf(app).peekNextStartedService() != null }
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val controller = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY, false)
        assertSame(PlaybackManager.getExoPlayer(), service.get().onGetSession(controller)!!.player)
        service.destroy()
    }
}
