package com.evvolin.fm.viewmodel

import androidx.lifecycle.ViewModelStore
import com.evvolin.fm.PlaybackManager
import com.evvolin.fm.startViewModel
import com.evvolin.fm.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that reach the station and the lookup servers: run stubs/start first. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    // stubs/data/playlist.txt, as artist and title.
    private val songs = listOf(
        "The Cedar Notes" to "Harbour Lights",
        "Nadia Sayegh" to "Blue Hour",
        "Static Parade" to "Zero Signal",
        "Corniche Club" to "Slow Tide - Live",
        "Hamra" to "Hamra Street"
    )
    private val store = ViewModelStore()
    private val scope = CoroutineScope(Dispatchers.Default)

    @After
    fun clear() {
        scope.cancel()
        store.clear()
    }

    private fun playing(): MixerViewModel = startViewModel(store).also { vm ->
        waitUntil("PLAYING") { vm.playbackState.value == PlaybackState.PLAYING }
    }

    /** The first status-JSON pass of a new view model, with its lookups, is done. */
    private fun settled(): MixerViewModel = startViewModel(store).also { vm ->
        val stationText = vm.currentTrackWiki.value
        waitUntil("the first lookups", pump = false) {
            vm.currentTrackWiki.value != stationText && vm.currentTrackLyrics.value != "" &&
                !vm.isWikiLoading.value && !vm.isLyricsLoading.value
        }
    }

    @Test
    fun toggleWhilePlayingPausesThenStartsAgain() {
        val vm = playing()
        vm.togglePlayPause()
        assertEquals(PlaybackState.PAUSED, vm.playbackState.value)
        assertFalse(PlaybackManager.getExoPlayer()!!.playWhenReady)

        vm.togglePlayPause()
        waitUntil("CONNECTING") { vm.playbackState.value == PlaybackState.CONNECTING }
        waitUntil("PLAYING again") { vm.playbackState.value == PlaybackState.PLAYING }
    }

    @Test
    fun statusJsonNamesTheTrackOnAirBeforePlaybackStarts() {
        val vm = startViewModel(store)
        waitUntil("the track on air", pump = false) { vm.currentTrack.value.title != "Live Stream" }
        assertEquals(PlaybackState.IDLE, vm.playbackState.value)
        val onAir = vm.currentTrack.value
        assertTrue("$onAir", (onAir.artist to onAir.title) in songs)

        // Once playback starts, the player's first item, the station placeholder, doesn't replace it.
        scope.launch { vm.history.collect {} }
        val since = System.currentTimeMillis()
        waitUntil("the next track") { vm.currentTrack.value.title !in setOf(onAir.title, "Live Stream") }
        assertTrue(vm.history.value.none { it.timestamp >= since && it.title == "Live Stream" })
    }

    @Test
    fun icyNamesTheNextTrackWhilePlaying() {
        val vm = playing()
        waitUntil("a track") { vm.currentTrack.value.title != "Live Stream" }
        val first = vm.currentTrack.value.title
        waitUntil("the next track") { vm.currentTrack.value.title != first }
        assertEquals(PlaybackState.PLAYING, vm.playbackState.value)
        assertTrue((vm.currentTrack.value.artist to vm.currentTrack.value.title) in songs)

        // A title holding the artist's name keeps its artist when the player echoes the new item.
        waitUntil("Hamra Street", 60) { vm.currentTrack.value.title == "Hamra Street" }
        waitUntil("a change") { vm.currentTrack.value.run { title != "Hamra Street" || artist != "Hamra" } }
        assertNotEquals("Hamra Street", vm.currentTrack.value.title)
    }

    @Test
    fun coverArtComesFromTheCatalogElseOg() {
        val vm = playing()
        val player = PlaybackManager.getExoPlayer()!!
        val art = File("stubs/data/art/harbour-lights.png").readBytes()
        waitUntil("a catalog song", 60) { vm.currentTrack.value.title == "Harbour Lights" }
        assertEquals("https://itunes.apple.com/art/0/600x600bb.png", vm.currentTrack.value.albumArtUrl)
        assertArrayEquals(art, vm.currentTrack.value.artworkData)
        waitUntil("the art in the player's item") { player.currentMediaItem!!.mediaMetadata.artworkData.contentEquals(art) }

        waitUntil("a song with no art", 60) { vm.currentTrack.value.title == "Zero Signal" }
        assertEquals("og", vm.currentTrack.value.albumArtUrl)
        assertArrayEquals(File("src/main/res/drawable/og.png").readBytes(), vm.currentTrack.value.artworkData)
    }

    @Test
    fun wikiComesFromThePageElseAFallbackAndTheStationText() {
        val vm = settled()
        vm.fetchTrackWiki("Mixer FM", "Live Stream")
        assertTrue(vm.currentTrackWiki.value.startsWith("Mixer FM is Beirut's leading"))

        vm.fetchTrackWiki("Nadia Sayegh", "Blue Hour")
        waitUntil("the page") { !vm.isWikiLoading.value }
        assertEquals(File("stubs/data/wiki/Blue Hour (Nadia Sayegh song).txt").readText().trim(), vm.currentTrackWiki.value)

        vm.fetchTrackWiki("Static Parade", "Zero Signal")
        waitUntil("the fallback") { !vm.isWikiLoading.value }
        assertTrue(vm.currentTrackWiki.value.startsWith("'Zero Signal' is a popular track by Static Parade."))
    }

    @Test
    fun lyricsAreTheTextElseNullAndEmptyForThePlaceholder() {
        val vm = settled()
        vm.fetchTrackLyrics("The Cedar Notes", "Harbour Lights")
        waitUntil("the lyrics") { !vm.isLyricsLoading.value }
        assertEquals("Lights along the harbour\nCalling every boat back home", vm.currentTrackLyrics.value)

        vm.fetchTrackLyrics("Static Parade", "Zero Signal")
        waitUntil("no lyrics") { !vm.isLyricsLoading.value }
        assertNull(vm.currentTrackLyrics.value)

        vm.fetchTrackLyrics("Mixer FM", "Live Stream")
        assertEquals("", vm.currentTrackLyrics.value)
    }

    @Test
    fun eachNewTrackLandsInHistoryNewestFirstUntilCleared() {
        val vm = playing()
        scope.launch { vm.history.collect {} }
        vm.clearHistory()
        waitUntil("an empty history") { vm.history.value.isEmpty() }
        waitUntil("two new tracks", 60) { vm.history.value.size >= 2 }
        val (newest, older) = vm.history.value
        assertTrue(newest.timestamp >= older.timestamp)
        assertNotEquals(newest.title, older.title)
        assertTrue((newest.artist to newest.title) in songs)

        vm.clearHistory()
        waitUntil("a cleared history") { vm.history.value.isEmpty() }
    }
}
