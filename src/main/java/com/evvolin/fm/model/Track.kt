package com.evvolin.fm.model

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val genre: String,
    val era: String,
    val streamUrl: String,
    val albumArtUrl: String,
    val audioStamp: String = "91.1 FM",
    val wikiDetails: String,
    val artworkData: ByteArray? = null
)
