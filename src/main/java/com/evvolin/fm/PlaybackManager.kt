package com.evvolin.fm

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

/** Holds the one ExoPlayer that the view model and PlaybackService share. */
object PlaybackManager {
    private var exoPlayer: ExoPlayer? = null

    fun init(context: Context) {
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context.applicationContext).build()
        }
    }

    fun getExoPlayer(): ExoPlayer? = exoPlayer
}
