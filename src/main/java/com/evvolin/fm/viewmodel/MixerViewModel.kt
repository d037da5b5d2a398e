/*
 * Runs one live radio stream for the UI: it exposes state flows for the current track, playback
 * status, audio controls, wiki text, lyrics and listening history, and starts playback on the
 * player that PlaybackManager shares. Track metadata reaches processNewMetadata from three
 * sources: a 12-second status-JSON poll (only while idle and before any in-stream metadata), the
 * player's media-metadata callback, and ICY stream titles. processNewMetadata runs under a mutex.
 * It resolves cover art, publishes a new Track, swaps the player's media item, starts the wiki and
 * lyrics fetches and writes a history row. Each fetch cancels the one before it and falls back
 * from an AI text API to public web APIs and then to fixed text.
 */
package com.evvolin.fm.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.evvolin.fm.BuildConfig
import com.evvolin.fm.PlaybackManager
import com.evvolin.fm.PlaybackService
import com.evvolin.fm.data.AppDatabase
import com.evvolin.fm.data.HistoryEntry
import com.evvolin.fm.data.HistoryRepository
import com.evvolin.fm.model.Track
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every network request made here runs on Dispatchers.IO inside viewModelScope, so all polling,
 * fetching and playback-start coroutines end when the view model is cleared.
 */
class MixerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The track shown before any metadata arrives. The albumArtUrl "og" is a marker, not a URL:
     * fetchImageBytes and createMediaItem map it to the bundled drawable resource of that name.
     */
    val mixerFmTrack = Track(
        id = "mixer_fm",
        title = "Live Stream",
        artist = "Mixer FM",
        genre = "Live Radio",
        era = "Live",
        streamUrl = "https://stream.radio.example:9118/live",
        albumArtUrl = "og",
        wikiDetails = "Beirut’s home of legends and greatest hits."
    )

    val tracks = listOf(mixerFmTrack)

    /**
     * Starts as the fixed station track. Only processNewMetadata replaces it, and it always keeps
     * the same id and stream URL, so playback never switches streams.
     */
    private val _currentTrack = MutableStateFlow(mixerFmTrack)
    val currentTrack = _currentTrack.asStateFlow()

    /**
     * Written by playTrack, the player listener and pause. fetchLiveMetadata reads it to decide
     * whether a status poll is needed.
     */
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState = _playbackState.asStateFlow()

    private val _frequencyDial = MutableStateFlow(91.1f)
    val frequencyDial = _frequencyDial.asStateFlow()

    /**
     * Both audio controls start at these defaults and are overwritten in init with the persisted
     * values, which fall back to the same numbers.
     */
    private val _bassBoost = MutableStateFlow(0.4f)
    val bassBoost = _bassBoost.asStateFlow()

    private val _resonanceRatio = MutableStateFlow(0.15f)
    val resonanceRatio = _resonanceRatio.asStateFlow()

    private val _noiseLevel = MutableStateFlow(0.0f)
    val noiseLevel = _noiseLevel.asStateFlow()

    private val _currentTrackWiki = MutableStateFlow("")
    val currentTrackWiki = _currentTrackWiki.asStateFlow()

    private val _isWikiLoading = MutableStateFlow(false)
    val isWikiLoading = _isWikiLoading.asStateFlow()

    /**
     * Nullable on purpose. An empty string means no lookup was made for the station placeholder,
     * and null means a lookup finished without finding lyrics.
     */
    private val _currentTrackLyrics = MutableStateFlow<String?>("")
    val currentTrackLyrics = _currentTrackLyrics.asStateFlow()

    private val _isLyricsLoading = MutableStateFlow(false)
    val isLyricsLoading = _isLyricsLoading.asStateFlow()

    /**
     * Stays 0 until playTrack copies the session id from the player.
     */
    private val _audioSessionId = MutableStateFlow(0)
    val audioSessionId = _audioSessionId.asStateFlow()

    // processNewMetadata holds this lock, so that two sources naming one title can't both pass its
    // check before either updates the track. Declared before init, whose metadata loop uses it.
    private val metadataLock = Mutex()
    /**
     * Each holds the latest fetch coroutine so that the next call to the matching fetch function
     * can cancel it first.
     */
    private var wikiJob: Job? = null
    private var lyricsJob: Job? = null

    private val repository: HistoryRepository
    val history: StateFlow<List<HistoryEntry>>

    init {
        val db = AppDatabase.getDatabase(application)
        val dao = db.historyDao()
        repository = HistoryRepository(dao)
        // WhileSubscribed(5000) keeps the database query running for five seconds after the last
        // collector leaves, and the flow shows an empty list until the first row set arrives.
        history = repository.allHistory.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

        // Load persisted DSP controls
        val prefs = application.getSharedPreferences("mixer_prefs", Context.MODE_PRIVATE)
        // getFloat returns the given default when the key has never been written, as on first
        // launch.
        _bassBoost.value = prefs.getFloat("last_bass_boost", 0.4f)
        _resonanceRatio.value = prefs.getFloat("last_resonance", 0.15f)
        // The noise level is never persisted, so it is reset on every start.
        _noiseLevel.value = 0.0f

        PlaybackManager.init(application)
        // The loop starts before selectTrack, so its first pass may still see IDLE and poll once
        // before playback reports CONNECTING.
        startMetadataLoop()
        
        // Fetch initial wiki and lyrics for live stream
        fetchTrackWiki(mixerFmTrack.artist, mixerFmTrack.title)
        // The station track's artist and title hit the placeholder branch in both fetch functions,
        // so these two calls set the fixed blurb and empty lyrics without any network request.
        fetchTrackLyrics(mixerFmTrack.artist, mixerFmTrack.title)

        // Initialize default track
        selectTrack(mixerFmTrack)
    }

    /**
     * The most recent playback-start coroutine. playTrack, pause and onCleared cancel it.
     */
    private var playbackJob: Job? = null

    // Handlers
    fun selectTrack(track: Track) {
        playTrack(mixerFmTrack)
    }

    private fun parseFrequency(freqStr: String): Float {
        return try {
            // "91.1 FM" -> 91.1f
            freqStr.split(" ")[0].toFloat()
        } catch (e: Exception) {
            91.1f
        }
    }

    fun updateFrequencyDial(freq: Float) {
        // Fixed to Mixer FM; ignore external modification requests
        _frequencyDial.value = 91.1f
    }

    /**
     * Publishes the value first and then persists it under the same key that init reads. apply
     * writes asynchronously, and the value is stored as given, without any range check.
     */
    fun setBassBoost(value: Float) {
        _bassBoost.value = value
        val prefs = getApplication<Application>().getSharedPreferences("mixer_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("last_bass_boost", value).apply()
    }

    /**
     * Same publish-then-persist order as setBassBoost, under the key that init reads back.
     */
    fun setResonanceRatio(value: Float) {
        _resonanceRatio.value = value
        val prefs = getApplication<Application>().getSharedPreferences("mixer_prefs", Context.MODE_PRIVATE)
        prefs.edit().putFloat("last_resonance", value).apply()
    }

    fun setNoiseLevel(value: Float) {
        _noiseLevel.value = 0.0f // Noise features are disabled
    }

    /**
     * Any state other than PLAYING restarts playback with the current track. That includes IDLE,
     * PAUSED, ERROR and CONNECTING, so a tap during CONNECTING starts the connection again.
     */
    fun togglePlayPause() {
        val state = _playbackState.value
        if (state == PlaybackState.PLAYING) {
            pause()
        } else {
            playTrack(_currentTrack.value)
        }
    }

    // Live stream metadata polling
    private var playerListener: Player.Listener? = null
    /**
     * Set whenever in-stream metadata arrives. Once it is nonzero, fetchLiveMetadata skips every
     * later poll, and nothing in this class sets it back to 0.
     */
    private var lastStreamMetadataTime: Long = 0

    private fun startMetadataLoop() {
        // The loop has no exit condition. It ends only when viewModelScope is cancelled, which
        // delay notices by throwing.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                try {
                    fetchLiveMetadata()
                } catch (e: Exception) {
                    Log.e("MixerViewModel", "Error in metadata loop", e)
                }
                // The 12-second pause starts after each pass ends, so the real period is 12
                // seconds plus however long the HTTP requests took.
                delay(12000) // Poll every 12 seconds
            }
        }
    }

    private fun parseJsonField(json: String, field: String): String? {
        // Finds the first "field": "value" pair anywhere in the text whose value is non-empty and
        // contains no quote. For example, {"title":"A - B"} gives "A - B". The field name goes
        // into the pattern unescaped, and both callers pass plain words.
        val regex = Regex("\"$field\"\\s*:\\s*\"([^\"]+)\"")
        val match = regex.find(json)
        return match?.groupValues?.get(1)
    }

    /**
     * Reads an Icecast status document. The code accepts icestats.source either as an array of
     * sources or as a single object. In both shapes it picks a source whose listenurl or mount
     * contains the station's mount text, ignoring case, and prefers yp_currently_playing over
     * title.
     */
    private fun parseMixerFmMetadata(json: String): String? {
        try {
            val root = JSONObject(json)
            val icestats = root.optJSONObject("icestats") ?: return null
            val sourceObj = icestats.opt("source") ?: return null

            if (sourceObj is JSONArray) {
                for (i in 0 until sourceObj.length()) {
                    // The first matching source with a non-blank value wins. A matching source
                    // whose two fields are both blank is passed over, and the search goes on.
                    val obj = sourceObj.optJSONObject(i) ?: continue
                    val listenUrl = obj.optString("listenurl", "")
                    val mount = obj.optString("mount", "")
                    if (listenUrl.contains("mixerfm", ignoreCase = true) || mount.contains("mixerfm", ignoreCase = true)) {
                        val yp = obj.optString("yp_currently_playing", "")
                        if (yp.isNotBlank()) return yp
                        val title = obj.optString("title", "")
                        if (title.isNotBlank()) return title
                    }
                }
            } else if (sourceObj is JSONObject) {
                val listenUrl = sourceObj.optString("listenurl", "")
                val mount = sourceObj.optString("mount", "")
                if (listenUrl.contains("mixerfm", ignoreCase = true) || mount.contains("mixerfm", ignoreCase = true)) {
                    val yp = sourceObj.optString("yp_currently_playing", "")
                    if (yp.isNotBlank()) return yp
                    val title = sourceObj.optString("title", "")
                    if (title.isNotBlank()) return title
                }
            }
        } catch (e: Exception) {
            // The error is only logged, and control falls through to the regex fallback below.
            Log.e("MixerViewModel", "Error parsing Icecast status-json: ${e.message}")
        }
        // Fallback regex parsing for direct string checks
        return parseJsonField(json, "yp_currently_playing") ?: parseJsonField(json, "title")
    }

    /**
     * Returns the body only for HTTP 200. Any other status, and any exception including a 6-second
     * connect or read timeout, gives null. Kotlin's bufferedReader decodes as UTF-8, and the
     * connection is closed in finally after the body has been read.
     */
    private fun getHttpContent(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty("Accept", "application/json")

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("MixerViewModel", "HTTP GET failed for $urlStr: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun fetchImageBytes(urlStr: String): ByteArray? {
        // The marker loads the bundled drawable through getIdentifier, where 0 means no such
        // resource and gives null. Any other value is fetched over HTTP with 5-second timeouts,
        // and the whole body is read into memory.
        if (urlStr == "og") {
            return try {
                val resources = getApplication<Application>().resources
                val resId = resources.getIdentifier("og", "drawable", getApplication<Application>().packageName)
                if (resId != 0) {
                    resources.openRawResource(resId).use { it.readBytes() }
                } else null
            } catch (e: Exception) {
                Log.e("MixerViewModel", "Failed to read local og drawable bytes", e)
                null
            }
        }
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.use { it.readBytes() }
            } else null
        } catch (e: Exception) {
            Log.e("MixerViewModel", "Failed to fetch image bytes from URL $urlStr: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Each pass either ends quietly or hands one raw "artist - title" string to
     * processNewMetadata.
     */
    private suspend fun fetchLiveMetadata() {
        // Poll the status JSON only while the stream is idle and no in-stream metadata has been received
        if (_playbackState.value == PlaybackState.PLAYING || _playbackState.value == PlaybackState.CONNECTING || lastStreamMetadataTime > 0) {
            Log.d("MixerViewModel", "Skipping JSON poll because stream is active or has previously received live stream metadata.")
            return
        }

        // The plain-HTTP URL is tried only when the HTTPS request returned null, which covers both
        // a failure and a non-200 response. If both return null, this pass ends.
        val json = getHttpContent("https://stream.radio.example:9118/status-json.xsl")
            ?: getHttpContent("http://stream.radio.example:9118/status-json.xsl")
            ?: return

        val currentPlaying = parseMixerFmMetadata(json) ?: return
        processNewMetadata(currentPlaying)
    }

    private suspend fun processNewMetadata(currentPlaying: String) {
        metadataLock.withLock {
            // withLock releases the mutex in a finally block, so this early return and the one
            // after the duplicate check do not leave it held.
            if (currentPlaying.isBlank()) return

            var liveArtist = "Mixer FM"
            var liveTitle = currentPlaying.trim()

            // Splits only at the first " - ". For example, "A - B - C" gives artist "A" and title
            // "B - C". Text without " - " keeps the station name as the artist and uses the whole
            // trimmed text as the title.
            if (currentPlaying.contains(" - ")) {
                val parts = currentPlaying.split(" - ", limit = 2)
                liveArtist = parts[0].trim()
                liveTitle = parts[1].trim()
            }

            // Avoid generic station info overwriting track metadata
            if (liveTitle.lowercase() == "mixerfm" || liveTitle.lowercase() == "mixer fm") {
                liveTitle = "Live Stream"
            }

            // Only update if different
            val currentTrackState = _currentTrack.value
            // Only the title and artist are compared. Because the mutex is held, a second caller
            // with the same text sees the first caller's update and stops here.
            if (liveTitle == currentTrackState.title && liveArtist == currentTrackState.artist) return

            Log.d("MixerViewModel", "Metadata update found: $liveArtist - $liveTitle")

            // Fetch cover art from iTunes Search API
            var resolvedAlbumArtUrl = "og"
            var fetchedArtworkData: ByteArray? = null
            try {
                // Clean up search parameters
                val cleanTitle = liveTitle.replace(Regex("\\s*\\(\\d{4}\\)"), "").trim()
                val query = URLEncoder.encode("$liveArtist $cleanTitle", "UTF-8")
                // With limit=1 only the top search result is looked at.
                val itunesUrl = "https://itunes.apple.com/search?term=$query&media=music&limit=1"

                val itunesJson = getHttpContent(itunesUrl)
                if (itunesJson != null) {
                    val root = JSONObject(itunesJson)
                    val results = root.optJSONArray("results")
                    if (results != null && results.length() > 0) {
                        val first = results.getJSONObject(0)
                        val foundArt = first.optString("artworkUrl100")
                        if (foundArt.isNotBlank()) {
                            // Swaps the size text in the artwork URL. A URL without "100x100" is
                            // used unchanged.
                            resolvedAlbumArtUrl = foundArt.replace("100x100", "600x600")
                            fetchedArtworkData = fetchImageBytes(resolvedAlbumArtUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MixerViewModel", "iTunes cover art search failed", e)
            }

            // Fall back to og if no artwork was found
            if (fetchedArtworkData == null && resolvedAlbumArtUrl == "og") {
                fetchedArtworkData = fetchImageBytes("og")
            }

            // Create an updated Track object that reflects the live station metadata
            val updatedTrack = Track(
                id = "mixer_fm",
                title = liveTitle,
                artist = liveArtist,
                genre = "Live Radio",
                era = "Live",
                streamUrl = "https://stream.radio.example:9118/live",
                albumArtUrl = resolvedAlbumArtUrl,
                audioStamp = "91.1 FM",
                wikiDetails = "Beirut’s home of legends and greatest hits.",
                artworkData = fetchedArtworkData
            )

            // Published before the player update and the fetches, so collectors see the new title
            // first.
            _currentTrack.value = updatedTrack

            // Replace the active MediaItem in ExoPlayer so it carries the new title/artist/art
            viewModelScope.launch(Dispatchers.Main) {
                try {
                    val player = PlaybackManager.getExoPlayer()
                    // Skips the swap when playback has never been started and the player has no
                    // item. Index 0 is the only item, because playTrack sets a single one.
                    if (player != null && player.mediaItemCount > 0) {
                        val newMediaItem = createMediaItem(updatedTrack)
                        player.replaceMediaItem(0, newMediaItem)
                    }
                } catch (e: Exception) {
                    Log.e("MixerViewModel", "Failed to dynamically replace MediaItem for metadata propagation", e)
                }
            }

            // Fetch updated track wiki and lyrics
            fetchTrackWiki(updatedTrack.artist, updatedTrack.title)
            fetchTrackLyrics(updatedTrack.artist, updatedTrack.title)

            try {
                // Adds one row for each accepted change of title or artist. A failed insert is
                // logged and does not undo the track update.
                repository.insert(
                    HistoryEntry(
                        trackId = updatedTrack.id,
                        title = updatedTrack.title,
                        artist = updatedTrack.artist,
                        albumArtUrl = updatedTrack.albumArtUrl,
                        timestamp = System.currentTimeMillis()
                    )
                )
            } catch (e: Exception) {
                Log.e("MixerViewModel", "History database insert failed", e)
            }
        }
    }

    /**
     * Gets a result through three tiers: the AI API with two models in order, then a Wikipedia
     * search followed by a page summary, then a templated sentence. As a result, the published
     * text is never blank.
     */
    fun fetchTrackWiki(artist: String, title: String) {
        // A fetch still running for an earlier track is cancelled, so its result can't replace
        // this one's.
        wikiJob?.cancel()
        // Either placeholder value alone selects the fixed station text, with no network request
        // and no job started.
        if (artist == "Mixer FM" || title == "Live Stream") {
            _currentTrackWiki.value = "Mixer FM is Beirut's leading digital radio destination, streaming legendary tracks and greatest hits 24/7. Tune in live to enjoy seamless streaming, live audio waveforms, and historic track logs."
            _isWikiLoading.value = false
            return
        }
        _isWikiLoading.value = true
        wikiJob = viewModelScope.launch(Dispatchers.IO) {
            var wikiText: String? = null

            // Attempt Gemini API First
            val apiKey = BuildConfig.GEMINI_API_KEY
            // With an empty key the AI tier is skipped entirely and the Wikipedia tier runs first.
            if (apiKey.isNotEmpty()) {
                val models = listOf(
                    "gemini-3.5-flash",
                    "gemini-3.1-flash-lite-preview"
                )
                // Models are tried in list order. The first non-blank reply stops the loop, and a
                // null reply or an exception moves on to the next model.
                for (model in models) {
                    try {
                        val prompt = "Write a short, engaging 1-paragraph encyclopedic wiki entry (about 3-4 sentences, including release year, musical genre style, and a cool fact/meaning) about the song '$title' by '$artist'. Keep it clean, neat plain text. Do not add bold symbols, headers, or lists. Just a single paragraph of text."
                        val geminiText = callGeminiApi(apiKey, model, prompt)
                        if (!geminiText.isNullOrBlank()) {
                            wikiText = geminiText
                            Log.d("MixerViewModel", "Successfully fetched wiki via Gemini model: $model")
                            break
                        }
                    } catch (e: Exception) {
                        Log.e("MixerViewModel", "Gemini API failed with model $model: ${e.message}")
                    }
                }
            }

            // Fallback to Wikipedia if API call failed/returned empty
            if (wikiText.isNullOrBlank()) {
                try {
                    // Takes the title of the top search hit and fetches the REST summary for that
                    // title, with spaces turned into underscores, then uses the summary's extract
                    // field.
                    val searchQuery = URLEncoder.encode("$artist $title", "UTF-8")
                    val searchUrl = "https://en.wikipedia.org/w/api.php?action=query&list=search&srsearch=$searchQuery&utf8=&format=json&origin=*"
                    val jsonResult = getHttpContent(searchUrl)
                    if (jsonResult != null) {
                        val root = JSONObject(jsonResult)
                        val queryObj = root.optJSONObject("query")
                        val searchArray = queryObj?.optJSONArray("search")
                        if (searchArray != null && searchArray.length() > 0) {
                            val topHit = searchArray.getJSONObject(0)
                            val pageTitle = topHit.optString("title")
                            if (pageTitle.isNotBlank()) {
                                val summaryUrl = "https://en.wikipedia.org/api/rest_v1/page/summary/${URLEncoder.encode(pageTitle.replace(" ", "_"), "UTF-8")}"
                                val summaryJson = getHttpContent(summaryUrl)
                                if (summaryJson != null) {
                                    val summaryRoot = JSONObject(summaryJson)
                                    val extract = summaryRoot.optString("extract")
                                    if (extract.isNotBlank()) {
                                        wikiText = extract
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MixerViewModel", "Wikipedia API failed to fetch wiki: ${e.message}", e)
                }
            }

            if (wikiText.isNullOrBlank()) {
                wikiText = "'$title' is a popular track by $artist. It features $artist's signature musical style, combining engaging melodies and distinct production choices. Tuned in live on Mixer FM, Beirut's premier legends radio station."
            }

            // This is the cancellation check. The HTTP calls above block and do not notice
            // cancellation, so a job cancelled by a newer call runs up to here and then stops
            // without publishing, which leaves the loading flag to the newer job.
            ensureActive()
            _currentTrackWiki.value = wikiText
            _isWikiLoading.value = false
        }
    }

    /**
     * Keeps the same cancel-then-launch pattern as fetchTrackWiki, with an AI tier and then
     * lyrics.ovh. The placeholder values or a blank artist or title give an empty string and no
     * request.
     */
    fun fetchTrackLyrics(artist: String, title: String) {
        lyricsJob?.cancel()
        if (artist == "Mixer FM" || title == "Live Stream" || artist.isBlank() || title.isBlank()) {
            _currentTrackLyrics.value = ""
            _isLyricsLoading.value = false
            return
        }
        _isLyricsLoading.value = true
        lyricsJob = viewModelScope.launch(Dispatchers.IO) {
            var fetchedLyrics: String? = null

            // Attempt Gemini API first
            val apiKey = BuildConfig.GEMINI_API_KEY
            if (apiKey.isNotEmpty()) {
                val models = listOf(
                    "gemini-3.5-flash",
                    "gemini-3.1-flash-lite-preview"
                )
                for (model in models) {
                    try {
                        val prompt = "Provide the lyrics of the song '$title' by '$artist'. Do not write anything else. Just the raw text of the song lyrics formatted line by line without markdown headers, chords, or lists. If you do not know the exact lyrics or if they are not available, return empty. If the song is an instrumental, say 'This song is an instrumental track.' If the input is just radio stream default info like 'Live Stream' or 'Mixer FM', return empty."
                        val lyricsText = callGeminiApi(apiKey, model, prompt)
                        if (!lyricsText.isNullOrBlank()) {
                            val trimmed = lyricsText.trim()
                            // Rejects replies equal to "empty", replies containing the two
                            // not-found phrases, and replies shorter than 5 characters. For
                            // example, "Empty" and the 3-character "N/A" both move on to the next
                            // model. The instrumental sentence that the prompt asks for passes and
                            // is shown as the lyrics.
                            if (!trimmed.equals("empty", ignoreCase = true) && !trimmed.contains("no lyrics available", ignoreCase = true) && !trimmed.contains("lyrics not found", ignoreCase = true) && trimmed.length >= 5) {
                                fetchedLyrics = trimmed
                                Log.d("MixerViewModel", "Successfully fetched lyrics via Gemini model: $model")
                                break
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MixerViewModel", "Gemini API failed to fetch lyrics: ${e.message}")
                    }
                }
            }

            // Fallback to lyrics.ovh if Gemini failed/empty
            if (fetchedLyrics.isNullOrBlank()) {
                try {
                    val encodedArtist = URLEncoder.encode(artist, "UTF-8")
                    val encodedTitle = URLEncoder.encode(title, "UTF-8")
                    // URLEncoder form-encodes, so a space becomes a plus sign in these path
                    // segments. For example, artist "A B" is sent as "A+B".
                    val ovhUrl = "https://api.lyrics.ovh/v1/$encodedArtist/$encodedTitle"
                    val ovhJson = getHttpContent(ovhUrl)
                    if (ovhJson != null) {
                        val root = JSONObject(ovhJson)
                        val text = root.optString("lyrics")
                        if (!text.isNullOrBlank()) {
                            fetchedLyrics = text.trim()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MixerViewModel", "lyrics.ovh API failed to fetch: ${e.message}")
                }
            }

            ensureActive()
            // A blank or missing result becomes null, which is how a finished lookup with nothing
            // found differs from the placeholder's empty string.
            _currentTrackLyrics.value = fetchedLyrics.takeIf { !it.isNullOrBlank() }
            _isLyricsLoading.value = false
        }
    }

    /**
     * Sends the prompt as one text part and returns the text of the first part of the first
     * candidate. A non-200 status, an empty candidate list, blank text or any exception gives
     * null, so callers only need to check for null or blank.
     */
    private fun callGeminiApi(apiKey: String, model: String, prompt: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            val urlStr = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey"
            val url = URL(urlStr)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            // Backslashes are escaped first. If quotes were escaped first, the backslash pass
            // would double the backslash just added before each quote and end the JSON string
            // early. In this order a"b becomes a\"b.
            val escapedPrompt = prompt.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            val jsonBody = """
                {
                    "contents": [{
                        "parts": [{"text": "$escapedPrompt"}]
                    }]
                }
            """.trimIndent()

            // toByteArray encodes as UTF-8, which matches the JSON body declared in Content-Type.
            conn.outputStream.use { it.write(jsonBody.toByteArray()) }

            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(response)
                val candidates = root.optJSONArray("candidates")
                if (candidates != null && candidates.length() > 0) {
                    val firstCandidate = candidates.getJSONObject(0)
                    val content = firstCandidate.optJSONObject("content")
                    val parts = content?.optJSONArray("parts")
                    if (parts != null && parts.length() > 0) {
                        val firstPart = parts.getJSONObject(0)
                        val text = firstPart.optString("text")
                        if (!text.isNullOrBlank()) {
                            return text
                        }
                    }
                }
            } else {
                Log.e("MixerViewModel", "Gemini HTTP error response code: ${conn.responseCode}")
            }
            null
        } catch (e: Exception) {
            Log.e("MixerViewModel", "Gemini request failed for model $model", e)
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Builds the single media item the player uses, with a fixed media id, the stream URI and
     * track metadata. The art marker becomes an android.resource URI for the bundled drawable. Any
     * other value is parsed as a remote URL.
     */
    private fun createMediaItem(track: Track): MediaItem {
        val uri = Uri.parse(track.streamUrl)
        val artUri = if (track.albumArtUrl == "og") {
            Uri.parse("android.resource://" + getApplication<Application>().packageName + "/drawable/og")
        } else {
            Uri.parse(track.albumArtUrl)
        }

        // Bundled bytes are loaded only for the marker when the track carries none. A remote URL
        // whose download failed gives metadata with the artwork URI and no bytes.
        val artDataToUse = if (track.artworkData == null && track.albumArtUrl == "og") {
            fetchImageBytes("og")
        } else {
            track.artworkData
        }

        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbumTitle("Mixer FM")
            .setArtworkUri(artUri)

        if (artDataToUse != null) {
            metadataBuilder.setArtworkData(artDataToUse, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }

        val metadata = metadataBuilder.build()

        return MediaItem.Builder()
            .setMediaId("mixer_fm_live")
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Cancels any pending start and then runs on the main thread: it sets CONNECTING, makes sure
     * the player exists, starts the service, re-registers the listener, sets one media item, then
     * prepares and plays. From then on the listener drives the playback state.
     */
    private fun playTrack(track: Track) {
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch(Dispatchers.Main) {
            try {
                _playbackState.value = PlaybackState.CONNECTING

                // Initialize PlaybackManager and start the playback service
                PlaybackManager.init(getApplication())
                val player = PlaybackManager.getExoPlayer()
                val serviceIntent = Intent(getApplication(), PlaybackService::class.java)
                getApplication<Application>().startService(serviceIntent)

                if (player != null) {
                    // Copied before playback starts so that collectors of audioSessionId get the
                    // player's session.
                    _audioSessionId.value = player.audioSessionId

                    // Remove existing player listener first
                    playerListener?.let { player.removeListener(it) }

                    // Add new listener to update state & metadata
                    playerListener = object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // STATE_IDLE leaves the published state unchanged. ENDED is shown as
                            // PAUSED, so togglePlayPause restarts the stream.
                            when (state) {
                                Player.STATE_READY -> {
                                    _playbackState.value = PlaybackState.PLAYING
                                }
                                Player.STATE_BUFFERING -> {
                                    _playbackState.value = PlaybackState.CONNECTING
                                }
                                Player.STATE_ENDED -> {
                                    _playbackState.value = PlaybackState.PAUSED
                                }
                                Player.STATE_IDLE -> {
                                }
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("MixerViewModel", "ExoPlayer error: ${error.message}", error)
                            // After ERROR, togglePlayPause takes its else branch and runs the
                            // whole start sequence again.
                            _playbackState.value = PlaybackState.ERROR
                        }

                        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                            val title = mediaMetadata.title?.toString()
                            val artist = mediaMetadata.artist?.toString()
                            Log.d("MixerViewModel", "ExoPlayer onMediaMetadataChanged: title=$title, artist=$artist")

                            if (!title.isNullOrBlank()) {
                                // Builds the same "artist - title" shape the ICY and status-JSON
                                // paths deliver, e.g. artist "A" and title "B" give "A - B", also
                                // when the title holds the artist's name, as in "A" and "A Song".
                                val fullTitle = if (!artist.isNullOrBlank()) {
                                    "$artist - $title"
                                } else {
                                    title
                                }
                                // This exact, case-sensitive check filters the placeholder names.
                                // Other spellings pass through and are rewritten in
                                // processNewMetadata. When the callback reports metadata this
                                // class put on the item itself, processNewMetadata finds the same
                                // title and artist and returns early.
                                if (title != "Live Stream" && title != "Mixer FM" && title != "MixerFM") {
                                    // Setting this stops the status-JSON poll for the rest of this
                                    // view model's life.
                                    lastStreamMetadataTime = System.currentTimeMillis()
                                    viewModelScope.launch(Dispatchers.IO) {
                                        processNewMetadata(fullTitle)
                                    }
                                }
                            }
                        }

                        override fun onMetadata(metadata: Metadata) {
                            Log.d("MixerViewModel", "ExoPlayer onMetadata: size=${metadata.length()}")
                            for (i in 0 until metadata.length()) {
                                val entry = metadata.get(i)
                                val entryClass = entry.javaClass.name
                                // Matches entries by class name and reads their title field by
                                // reflection. That field holds the raw stream title, which
                                // processNewMetadata splits at " - ". A failed lookup is logged
                                // and the other entries are still checked.
                                if (entryClass.contains("IcyInfo")) {
                                    try {
                                        val titleField = entry.javaClass.getDeclaredField("title")
                                        titleField.isAccessible = true
                                        val streamTitle = titleField.get(entry) as? String
                                        Log.d("MixerViewModel", "ExoPlayer ICY stream title: $streamTitle")
                                        if (!streamTitle.isNullOrBlank()) {
                                            lastStreamMetadataTime = System.currentTimeMillis()
                                            viewModelScope.launch(Dispatchers.IO) {
                                                processNewMetadata(streamTitle)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.e("MixerViewModel", "Failed to parse IcyInfo via reflection", e)
                                    }
                                }
                            }
                        }
                    }
                    player.addListener(playerListener!!)

                    val mediaItem = createMediaItem(track)

                    player.setMediaItem(mediaItem)
                    player.prepare()
                    player.play()
                }
            } catch (e: Exception) {
                Log.e("MixerViewModel", "Playback initialization failed", e)
                _playbackState.value = PlaybackState.ERROR
            }
        }
    }

    private fun pause() {
        // Cancelling stops a start whose coroutine has not been dispatched yet, so it cannot call
        // play after this pause.
        playbackJob?.cancel()
        try {
            val player = PlaybackManager.getExoPlayer()
            player?.pause()
            // Set here directly because pausing does not change the player's playback state, so
            // the listener would not report it.
            _playbackState.value = PlaybackState.PAUSED
        } catch (e: Exception) {
            Log.e("MixerViewModel", "Pause failed", e)
        }
    }

    fun clearHistory() {
        // Launched on viewModelScope's main dispatcher. A failed clear is only logged.
        viewModelScope.launch {
            try {
                repository.clear()
            } catch (e: Exception) {
                Log.e("MixerViewModel", "History clear failed", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        playbackJob?.cancel()
        // The player outlives this view model (PlaybackManager and PlaybackService hold it).
        playerListener?.let { PlaybackManager.getExoPlayer()?.removeListener(it) }
    }
}
