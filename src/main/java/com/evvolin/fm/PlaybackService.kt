package com.evvolin.fm

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Hands out a media session on PlaybackManager's player, so playback goes on in the background. */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        PlaybackManager.init(this)
        mediaSession = MediaSession.Builder(this, PlaybackManager.getExoPlayer()!!).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player belongs to PlaybackManager and outlives the session.
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }
}
