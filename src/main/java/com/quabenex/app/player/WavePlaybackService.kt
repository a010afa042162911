/*
 * Runs an ExoPlayer inside a media3 MediaLibrarySession, serves a browse tree built from the songs
 * and playlists tables, and broadcasts playback, position, output, sleep-timer and effects changes
 * through WaveEventBus as JSON objects stamped with "event" and "ts". onCreate opens the database,
 * builds the player, points the shared effects and sleep-timer holders at main-handler posts,
 * restores the saved queue and only then builds the session; onDestroy unwinds the same pieces and
 * saves state while the player still exists. One main-looper handler drives two self-rescheduling
 * runnables: the position loop every 500 ms while playing or buffering, and the sleep check every
 * second while a timed sleep is armed. Queue, index, position and modes are written to
 * playback-state.json on pause, track change, mode change, roughly every ten seconds of playback
 * and on destroy.
 */
package com.quabenex.app.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.quabenex.app.MainActivity
import com.quabenex.app.player.audio.AudioEffects
import com.quabenex.app.player.audio.AudioEffectsConfig
import com.quabenex.app.player.audio.AudioEffectsHolder
import com.quabenex.app.player.db.WaveDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The playback engine. Exposes an androidx.media3 MediaLibrarySession so that the lock
 * screen, notification and media browsers all work against the local library data.
 *
 * Every state change and every position tick is broadcast as an event.
 */
class WavePlaybackService : MediaLibraryService() {

    /**
     * Null before onCreate and after onDestroy; every user reaches it through ?. or an early
     * return, so calls outside that window do nothing.
     */
    private var player: ExoPlayer? = null
    private var session: MediaLibrarySession? = null
    /**
     * Closed and nulled in onDestroy; queries, history and settings reads all return empty, false
     * or defaults when it is null.
     */
    private var db: WaveDatabase? = null
    /**
     * Bound to the main looper and also passed to registerAudioDeviceCallback, so the runnables,
     * the posted holder calls and the device callbacks all run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polls once a second against an elapsedRealtime deadline instead of one long postDelayed, so
     * the timer fires at most about a second late, and clearing the deadline ends the loop on its
     * next run.
     */
    private val sleepTick = object : Runnable {
        override fun run() {
            // Zero means no timed sleep is armed; returning without reposting is what stops the
            // loop after a cancel.
            if (sleepTimerEndsAt == 0L) return
            if (SystemClock.elapsedRealtime() >= sleepTimerEndsAt) {
                fireSleepTimer()
            } else {
                handler.postDelayed(this, 1000L)
            }
        }
    }
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through deep sleep and ignores
     * wall-clock changes; 0 means no timed sleep.
     */
    private var sleepTimerEndsAt: Long = 0L
    /**
     * The setters keep this and a nonzero sleepTimerEndsAt mutually exclusive.
     */
    private var sleepTimerEndOfTrack = false

    /**
     * Reposts itself only while the player is playing or buffering, so it stops on its own after a
     * pause; onIsPlayingChanged starts it again.
     */
    private val positionTick = object : Runnable {
        // Never reset, so it counts across pauses; with a 500 ms period every 20th tick is about
        // ten seconds of playing or buffering time.
        private var ticks = 0
        override fun run() {
            player?.let {
                if (it.isPlaying || it.playbackState == Player.STATE_BUFFERING) {
                    publishPosition()
                    // Ticks taken while buffering still advance the counter, but the save only
                    // happens when the 20th tick lands during actual playback; a tick skipped this
                    // way waits for the next multiple of 20.
                    if (++ticks % 20 == 0 && it.isPlaying) persistState()
                    // The repost sits inside the condition, so the first run that finds the player
                    // paused or idle ends the loop.
                    handler.postDelayed(this, 500L)
                }
            }
        }
    }

    /**
     * Order matters: the database must be open before the effects config and the saved queue are
     * loaded, since both fall back to defaults when db is null, and the session wraps the player
     * only after restoreState has filled its queue.
     */
    override fun onCreate() {
        super.onCreate()
        db = WaveDatabase(this)

        // Buffer durations: 30 s min, 90 s max, 1 s to start, 2.5 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 90_000, 1_000, 2_500)
            .build()

        // The true flag hands audio focus handling to ExoPlayer; becoming-noisy handling pauses
        // when the output is unplugged, and the local wake mode holds a CPU wake lock while
        // playing.
        val p = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(30_000)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(this), DefaultExtractorsFactory())
            )
            .build()

        // Attached before anything else touches the player, so changes made by restoreState, such
        // as repeat and shuffle, already reach the listener.
        p.addListener(playerListener)
        player = p

        // Expose the effects to other components through the shared holder; outside calls
        // are posted to the main handler.
        AudioEffectsHolder.config = loadAudioEffectsConfig()
        // Published before any attach so outside callers see this instance even while it has no
        // audio session yet.
        AudioEffectsHolder.instance = audioEffects
        // Callers may be on any thread; posting queues each change behind the listener callbacks
        // on the main thread.
        AudioEffectsHolder.applyFromOutside = { cfg -> handler.post { applyAudioEffects(cfg) } }

        // Same for the sleep timer, so everything touching sleepTimerEndsAt runs on one thread.
        SleepTimerHolder.set = { minutes, endOfTrack -> handler.post { setSleepTimer(minutes, endOfTrack) } }
        // Queued like set, so a cancel cannot overlap a tick or the end-of-track check.
        SleepTimerHolder.cancel = { handler.post { clearSleepTimer() } }
        // Unlike set and cancel this is not posted: it runs on the caller's thread and returns the
        // answer at once.
        SleepTimerHolder.snapshot = { currentSleepTimer() }

        // Attach right away if the player already has an audio session.
        p.audioSessionId.takeIf { it != C.AUDIO_SESSION_ID_UNSET }?.let {
            // Only an already-assigned session ID is handled here; later assignments arrive
            // through onAudioSessionIdChanged.
            audioEffects.attach(it, AudioEffectsHolder.config)
        }
        // Sets repeat, shuffle, queue and position but does not start playback.
        restoreState(p)

        // The pending intent opens the app when a controller surface such as the notification is
        // tapped.
        session = MediaLibrarySession.Builder(this, p, libraryCallback())
            .setSessionActivity(openAppIntent())
            .build()

        createChannel()
        // Track outputs so the app can see where audio is going.
        try {
            // The lookup and registration are wrapped so a failure here leaves the service running
            // without output tracking.
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            am.registerAudioDeviceCallback(deviceCallback, handler)
        } catch (_: Throwable) {}
        // Publishes the output once at start so subscribers have a value before any device change.
        publishOutput()
        // Kicks the position loop; if nothing is playing it ends after this first run.
        handler.post(positionTick)
    }

    /**
     * Teardown mirrors onCreate: stop both runnables, detach the holders, save state while the
     * player still exists, then release effects, player, session and database.
     */
    override fun onDestroy() {
        handler.removeCallbacks(positionTick)
        handler.removeCallbacks(sleepTick)
        sleepTimerEndsAt = 0L
        sleepTimerEndOfTrack = false
        // Clearing the holder lambdas keeps outside callers from posting into a destroyed service.
        SleepTimerHolder.set = null
        SleepTimerHolder.cancel = null
        SleepTimerHolder.snapshot = null
        // Must come before the player is nulled, since persistState returns immediately without a
        // player.
        persistState()
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            am.unregisterAudioDeviceCallback(deviceCallback)
        } catch (_: Throwable) {}
        audioEffects.release()
        // AudioEffectsHolder.config is left holding the last config.
        AudioEffectsHolder.instance = null
        AudioEffectsHolder.applyFromOutside = null
        player?.removeListener(playerListener)
        player?.release()
        player = null
        // Release errors are swallowed so the database still gets closed below.
        session?.let { try { it.release() } catch (_: Exception) {} }
        session = null
        db?.close()
        db = null
        super.onDestroy()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    /**
     * Swiping the app away keeps the service only when playback is wanted and something is queued.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stop when playback is not meant to continue or nothing is queued.
        val p = player
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    // ---------- library callback: this is what media browsers see ----------

    private fun libraryCallback(): MediaLibrarySession.Callback = object : MediaLibrarySession.Callback {

        // Accepts every controller with the builder's default command sets; no controller is
        // rejected here.
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // The builder picks the session, library and player commands that fit the
            // controller's trust level.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .build()
        }

        // Any custom command succeeds immediately without changing anything.
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        // The "root" ID returned here is the key onGetChildren expects for the top level; the
        // caller's params are echoed back.
        override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<MediaItem>> {
            val root = MediaItem.Builder()
                .setMediaId("root")
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle("Wave Player")
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build()
                )
                .build()
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        // Paging arguments are not used; every list is returned whole, and a closed database
        // yields an empty list rather than an error.
        override fun onGetChildren(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val database = db ?: return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params))
            // Top-level IDs map to fixed queries, with songs capped at the first 5000 by title;
            // prefixed IDs carry a stableId hash for albums and artists and the raw table id for
            // playlists.
            val items: ImmutableList<MediaItem> = when (parentId) {
                "root" -> ImmutableList.of(
                    folder("songs"),
                    folder("albums"),
                    folder("artists"),
                    folder("playlists"),
                )
                "songs" -> allSongs(database, 0, 5000)
                "albums" -> albumFolders(database)
                "artists" -> artistFolders(database)
                "playlists" -> playlistFolders(database)
                else -> when {
                    // The suffix is compared against stableId of each album name, so it must come
                    // from albumFolders.
                    parentId.startsWith("album-") -> songsByAlbum(database, parentId.removePrefix("album-"))
                    parentId.startsWith("artist-") -> songsByArtist(database, parentId.removePrefix("artist-"))
                    // Unlike albums and artists, the playlist suffix is the row's id column as
                    // stored.
                    parentId.startsWith("playlist-") -> songsInPlaylist(database, parentId.removePrefix("playlist-"))
                    else -> ImmutableList.of()
                }
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(items, params))
        }

        // The media ID is looked up as songs.id; an unknown ID and a closed database both give
        // RESULT_ERROR_BAD_VALUE.
        override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String): ListenableFuture<LibraryResult<MediaItem>> {
            val database = db ?: return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            database.query("songs", selection = "id = ?", selectionArgs = arrayOf(mediaId)).use { c ->
                if (c.moveToFirst()) {
                    return Futures.immediateFuture(LibraryResult.ofItem(itemFromCursor(c), null))
                }
            }
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
        }
    }

    // ---------- library queries ----------

    private fun folder(id: String): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(id.replaceFirstChar { it.uppercase() })
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build()
            )
            .build()

    /**
     * Returns at most limit songs ordered case-insensitively by title.
     */
    private fun allSongs(db: WaveDatabase, offset: Int, limit: Int): ImmutableList<MediaItem> {
        val list = mutableListOf<MediaItem>()
        db.query("songs", orderBy = "title COLLATE NOCASE ASC", limit = limit).use { c ->
            while (c.moveToNext()) list.add(itemFromCursor(c))
        }
        return ImmutableList.copyOf(list)
    }

    /**
     * Folders are deduplicated on the exact album name, so names differing only in case become
     * separate folders; null names are skipped and the linked map keeps the sorted order of first
     * appearance.
     */
    private fun albumFolders(db: WaveDatabase): ImmutableList<MediaItem> {
        val albums = linkedMapOf<String, String>()
        db.query("songs", orderBy = "album_name COLLATE NOCASE ASC").use { c ->
            val a = c.getColumnIndexOrThrow("album_name")
            while (c.moveToNext()) {
                val name = c.getString(a) ?: continue
                if (albums.containsKey(name)) continue
                // The ID is derived from the name alone, so the same album name always yields the
                // same folder ID across runs.
                albums[name] = "album-${stableId(name)}"
            }
        }
        return ImmutableList.copyOf(albums.entries.map { (name, id) ->
            MediaItem.Builder().setMediaId(id).setMediaMetadata(
                MediaMetadata.Builder().setTitle(name).setArtist(name).setIsBrowsable(true).setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_ALBUMS).build()
            ).build()
        })
    }

    /**
     * Scans the whole songs table and hashes every album name to find matches, so each browse
     * costs a full pass; results are in track_number order.
     */
    private fun songsByAlbum(db: WaveDatabase, albumKey: String): ImmutableList<MediaItem> {
        val list = mutableListOf<MediaItem>()
        db.query("songs", orderBy = "album_name COLLATE NOCASE ASC, track_number ASC").use { c ->
            while (c.moveToNext()) {
                val name = c.getString(c.getColumnIndexOrThrow("album_name")) ?: continue
                // Two names with colliding hashes would be merged into one list here.
                if (stableId(name) == albumKey) list.add(itemFromCursor(c))
            }
        }
        return ImmutableList.copyOf(list)
    }

    /**
     * Same scheme as albumFolders, keyed on artist_name with an "artist-" prefix.
     */
    private fun artistFolders(db: WaveDatabase): ImmutableList<MediaItem> {
        val artists = linkedMapOf<String, String>()
        db.query("songs", orderBy = "artist_name COLLATE NOCASE ASC").use { c ->
            val a = c.getColumnIndexOrThrow("artist_name")
            while (c.moveToNext()) {
                val name = c.getString(a) ?: continue
                if (artists.containsKey(name)) continue
                artists[name] = "artist-${stableId(name)}"
            }
        }
        return ImmutableList.copyOf(artists.entries.map { (name, id) ->
            MediaItem.Builder().setMediaId(id).setMediaMetadata(
                MediaMetadata.Builder().setTitle(name).setArtist(name).setIsBrowsable(true).setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_ARTISTS).build()
            ).build()
        })
    }

    /**
     * Full scan again; an artist's songs come back grouped by album and then track number.
     */
    private fun songsByArtist(db: WaveDatabase, artistKey: String): ImmutableList<MediaItem> {
        val list = mutableListOf<MediaItem>()
        db.query("songs", orderBy = "album_name COLLATE NOCASE ASC, track_number ASC").use { c ->
            while (c.moveToNext()) {
                val name = c.getString(c.getColumnIndexOrThrow("artist_name")) ?: continue
                if (stableId(name) == artistKey) list.add(itemFromCursor(c))
            }
        }
        return ImmutableList.copyOf(list)
    }

    /**
     * Each playlist becomes one browsable folder in case-insensitive name order; rows with a null
     * name are skipped.
     */
    private fun playlistFolders(db: WaveDatabase): ImmutableList<MediaItem> {
        val list = mutableListOf<MediaItem>()
        db.query("playlists", orderBy = "name COLLATE NOCASE ASC").use { c ->
            val idIdx = c.getColumnIndexOrThrow("id")
            val nameIdx = c.getColumnIndexOrThrow("name")
            while (c.moveToNext()) {
                val name = c.getString(nameIdx) ?: continue
                // The raw id goes into the media ID, and songsInPlaylist matches it against
                // playlist_items.playlist_id.
                list.add(
                    MediaItem.Builder().setMediaId("playlist-${c.getString(idIdx)}").setMediaMetadata(
                        MediaMetadata.Builder().setTitle(name).setIsBrowsable(true).setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PLAYLISTS).build()
                    ).build()
                )
            }
        }
        return ImmutableList.copyOf(list)
    }

    /**
     * First collects song IDs in playlist position order, then runs one lookup per ID; IDs with no
     * song row are dropped and repeated IDs appear repeatedly.
     */
    private fun songsInPlaylist(db: WaveDatabase, playlistId: String): ImmutableList<MediaItem> {
        val ids = mutableListOf<String>()
        db.query(
            "playlist_items",
            selection = "playlist_id = ?",
            selectionArgs = arrayOf(playlistId),
            orderBy = "position ASC",
        ).use { c ->
            val a = c.getColumnIndexOrThrow("song_id")
            while (c.moveToNext()) ids.add(c.getString(a))
        }
        val list = mutableListOf<MediaItem>()
        for (id in ids) {
            db.query("songs", selection = "id = ?", selectionArgs = arrayOf(id)).use { c ->
                if (c.moveToFirst()) list.add(itemFromCursor(c))
            }
        }
        return ImmutableList.copyOf(list)
    }

    // ---------- items ----------

    private fun itemFromCursor(c: Cursor): MediaItem {
        // Every column is read by name and getColumnIndexOrThrow throws if any is absent from the
        // cursor, so callers must query full songs rows.
        val id = c.getString(c.getColumnIndexOrThrow("id"))
        val title = c.getString(c.getColumnIndexOrThrow("title"))
        val artist = c.getString(c.getColumnIndexOrThrow("artist_name"))
        val album = c.getString(c.getColumnIndexOrThrow("album_name"))
        // A null path makes File(path) below throw, and that exception is not caught in this
        // method.
        val path = c.getString(c.getColumnIndexOrThrow("path"))
        val mime = c.getString(c.getColumnIndexOrThrow("mime_type"))
        val artworkPath = c.getString(c.getColumnIndexOrThrow("artwork_path"))

        // The artwork file is read fully into memory and embedded in the item; a missing path,
        // missing file or read error just leaves the artwork out.
        val artwork: ByteArray? = artworkPath?.let { File(it) }
            ?.takeIf { it.exists() }
            ?.let { try { it.readBytes() } catch (_: Exception) { null } }

        // The song's id becomes the media ID, which persistState, persistHistory and onGetItem all
        // rely on.
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(Uri.fromFile(File(path)))
            .setMimeType(mime)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(album)
                    .also { b ->
                        if (artwork != null) {
                            // Marked as front cover art for controllers that display it.
                            b.setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        }
                    }
                    .build()
            )
            .build()
    }

    // ---------- track reporting ----------

    private val playerListener = object : Player.Listener {
        // Every isPlaying change is published; removing before posting keeps at most one position
        // loop queued.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            publishState("isPlaying", isPlaying)
            if (isPlaying) {
                handler.removeCallbacks(positionTick)
                handler.post(positionTick)
            } else {
                // Pausing saves state so a restart resumes near where playback stopped.
                persistState()
            }
        }

        // Only AUTO transitions, where a track ran to its end, can trigger the end-of-track sleep;
        // seeks and skips take the other branch.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (mediaItem != null) {
                // "End of this track": when a track finishes on its own with that timer armed,
                // pause and clear the timer before recording the transition.
                if (sleepTimerEndOfTrack
                    && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
                ) {
                    // At this point the next item is already current, so the pause stops playback
                    // at the start of that next track.
                    handler.removeCallbacks(sleepTick)
                    sleepTimerEndOfTrack = false
                    sleepTimerEndsAt = 0L
                    player?.pause()
                    broadcast("waveSleepFired", JSONObject())
                    publishSleepTimer(0L, false)
                    // persistHistory reads player.currentMediaItem, which here is the item being
                    // transitioned to, and records it with completed set to 0.
                    persistHistory(completed = false)
                    publishMediaChanged(mediaItem)
                    persistState()
                } else {
                    persistHistory(completed = false)
                    publishMediaChanged(mediaItem)
                    persistState()
                }
            }
        }

        // Buffering is published as a boolean on every state change.
        override fun onPlaybackStateChanged(playbackState: Int) {
            publishState("isBuffering", playbackState == Player.STATE_BUFFERING)
            // Reaching the end of the queue records the current item with completed set to 1.
            if (playbackState == Player.STATE_ENDED) persistHistory(completed = true)
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            publishState("repeatMode", repeatModeToString(repeatMode))
            persistState()
        }

        override fun onShuffleModeEnabledChanged(shuffle: Boolean) {
            publishState("shuffle", shuffle)
            persistState()
        }

        // Speed is published but not written to the state file.
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            publishState("speed", playbackParameters.speed)
        }

        // attach reports whether the effects were bound; only then are the new effect states
        // published.
        override fun onAudioSessionIdChanged(audioSessionId: Int) {
            // Re-attach the effects whenever the audio session changes.
            if (audioEffects.attach(audioSessionId, AudioEffectsHolder.config)) {
                publishAudioEffects()
            }
        }

        // The message is published for every error; reportUnplayable then filters by error code.
        override fun onPlayerError(error: PlaybackException) {
            // Surface the error and mark tracks that can never decode as unplayable.
            publishError(error.message ?: "Playback error")
            reportUnplayable(error)
        }
    }

    /** Reports the current track as unplayable when it failed to parse or decode. */
    private fun reportUnplayable(error: PlaybackException) {
        // Only decoder and parser errors count; the else branch returns from the whole method, so
        // network and I/O errors never mark a track.
        val reason = when (error.errorCode) {
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "decoder init failed"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> "format exceeds capabilities"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "unsupported format"
            PlaybackException.ERROR_CODE_DECODING_FAILED -> "decoding failed"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "malformed container"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "unsupported container"
            else -> return
        }
        val item = player?.currentMediaItem ?: return
        // Uses the item's playback URI rather than anything from the database.
        val song = item.localConfiguration?.uri ?: return
        // Only local files belong in the unplayable set.
        val scheme = song.scheme
        if (scheme != null && scheme != "file") return
        val path = song.path ?: return
        UnplayableTracks.report(item.mediaId ?: "", path, reason)
    }

    /**
     * The index is -1 when the player is gone.
     */
    private fun publishMediaChanged(item: MediaItem) {
        try {
            val json = JSONObject()
            json.put("index", player?.currentMediaItemIndex ?: -1)
            json.put("mediaId", item.mediaId)
            broadcast("waveMediaChanged", json)
        } catch (_: Exception) {}
    }

    /**
     * Each event carries a single key with a boolean, number or string value.
     */
    private fun publishState(key: String, value: Any) {
        try {
            val json = JSONObject()
            json.put(key, value)
            broadcast("wavePlaybackChanged", json)
        } catch (_: Exception) {}
    }

    /**
     * Called every 500 ms by the position loop; a player that has been released returns without
     * sending.
     */
    private fun publishPosition() {
        val p = player ?: return
        try {
            // The same positionJson object is refilled and sent on every tick, including its event
            // and ts keys.
            positionJson.put("positionMs", p.currentPosition)
            // An unknown duration is negative, so it is reported as 0 instead.
            positionJson.put("durationMs", if (p.duration > 0) p.duration else 0L)
            positionJson.put("bufferedMs", p.bufferedPosition)
            broadcast("wavePositionChanged", positionJson)
        } catch (_: Exception) {}
    }

    private var positionJson = JSONObject()

    private fun publishError(message: String) {
        try {
            val json = JSONObject()
            json.put("message", message)
            broadcast("wavePlaybackError", json)
        } catch (_: Exception) {}
    }

    // ---------- DB history / counts ----------

    private fun persistHistory(completed: Boolean) {
        val item = player?.currentMediaItem ?: return
        val songId = item.mediaId ?: return
        val database = db ?: return
        try {
            val hist = ContentValues()
            hist.put("song_id", songId)
            hist.put("played_at", System.currentTimeMillis())
            hist.put("completed", if (completed) 1 else 0)
            // If this insert throws, the play_counts insert is skipped too, since both share one
            // try.
            database.insert("play_history", hist)

            val count = ContentValues()
            count.put("song_id", songId)
            count.put("play_count", 1)
            count.put("last_played_at", System.currentTimeMillis())
            database.insert("play_counts", count)
        } catch (_: Exception) {}
    }

    // ---------- state file ----------

    private fun stateFile(): File = File(filesDir, "playback-state.json")

    /**
     * Public so it can be triggered from outside; it overwrites the whole file each time, and any
     * failure, including a write error, is swallowed.
     */
    fun persistState() {
        val p = player ?: return
        try {
            val items = JSONArray()
            for (i in 0 until p.mediaItemCount) {
                // Only media IDs are stored; restoreState rebuilds the items from the songs table.
                items.put(p.getMediaItemAt(i).mediaId)
            }
            val json = JSONObject()
            json.put("queue", items)
            json.put("index", p.currentMediaItemIndex)
            json.put("positionMs", p.currentPosition)
            json.put("repeatMode", repeatModeToString(p.repeatMode))
            json.put("shuffle", p.shuffleModeEnabled)
            json.put("updatedAt", System.currentTimeMillis())
            stateFile().writeText(json.toString())
        } catch (_: Exception) {}
    }

    /**
     * Repeat and shuffle are applied even when the queue is missing or empty; any parse or query
     * error abandons the rest of the restore quietly.
     */
    private fun restoreState(p: ExoPlayer) {
        try {
            val f = stateFile()
            if (!f.exists()) return
            val json = JSONObject(f.readText())
            p.repeatMode = when (json.optString("repeatMode", "off")) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
            p.shuffleModeEnabled = json.optBoolean("shuffle", false)
            val items = json.optJSONArray("queue") ?: return
            val rebuilt = mutableListOf<MediaItem>()
            val database = db ?: return
            // IDs no longer in the songs table are dropped, which shifts later entries; the saved
            // index is still applied to the shortened list.
            for (i in 0 until items.length()) {
                val id = items.optString(i)
                // Uses ?.use, so a null cursor from query skips that ID.
                database.query("songs", selection = "id = ?", selectionArgs = arrayOf(id))?.use { c ->
                    if (c.moveToFirst()) rebuilt.add(itemFromCursor(c))
                }
            }
            if (rebuilt.isEmpty()) return
            // The index is clamped to the rebuilt list; for example a saved index 5 with three
            // songs found becomes 2.
            p.setMediaItems(rebuilt, json.optInt("index", 0).coerceIn(0, rebuilt.size - 1), json.optLong("positionMs", 0L))
            // Prepares the restored queue without calling play, so nothing starts on its own after
            // a restart.
            p.prepare()
        } catch (_: Exception) {}
    }

    // ---------- audio effects ----------

    private val audioEffects = AudioEffects()

    /**
     * The settings row with key "app" holds a JSON document; its audioEffects object is passed to
     * fromJson as a string, or null when absent, and any error falls back to a default config.
     */
    private fun loadAudioEffectsConfig(): AudioEffectsConfig {
        return try {
            val db = db ?: return AudioEffectsConfig()
            var raw: String? = null
            db.query("settings", selection = "key = ?", selectionArgs = arrayOf("app"))
                ?.use {
                    if (it.moveToFirst()) {
                        val json = JSONObject(
                            it.getString(it.getColumnIndexOrThrow("value"))
                        )
                        raw = json.optJSONObject("audioEffects")?.toString()
                    }
                }
            AudioEffectsConfig.fromJson(raw)
        } catch (_: Exception) { AudioEffectsConfig() }
    }

    /**
     * Reached through the holder's posted lambda or the companion; the holder is updated first so
     * publishAudioEffects reports the new config.
     */
    fun applyAudioEffects(config: AudioEffectsConfig) {
        // Keep the shared holder in sync and drive the effects attached to the player here.
        AudioEffectsHolder.config = config
        audioEffects.apply(config)
        publishAudioEffects()
    }

    // ---------- sleep timer ----------

    /**
     * Outside callers post here through the handler, so set, cancel and the auto-fire never
     * race on sleepTimerEndsAt.
     */
    private fun setSleepTimer(minutes: Int?, endOfTrack: Boolean) {
        // Cancels any pending tick first, so at most one sleep check is ever queued.
        handler.removeCallbacks(sleepTick)
        if (endOfTrack) {
            // End-of-track mode has no deadline; onMediaItemTransition does the work when a track
            // finishes on its own.
            sleepTimerEndsAt = 0L
            sleepTimerEndOfTrack = true
            publishSleepTimer(endsAt = 0L, endOfTrack = true)
        } else {
            // A null, zero or negative minute count is treated as a cancel.
            val m = minutes ?: 0
            if (m <= 0) {
                clearSleepTimer()
                return
            }
            sleepTimerEndOfTrack = false
            // For example 15 minutes adds 900000 ms to the monotonic clock.
            sleepTimerEndsAt = SystemClock.elapsedRealtime() + m * 60_000L
            // Subscribers get a wall-clock epoch time offset by the same amount, while the
            // internal deadline stays on elapsedRealtime.
            publishSleepTimer(endsAt = System.currentTimeMillis() + m * 60_000L, endOfTrack = false)
            // The first check runs after one second; sleepTick then reposts itself until the
            // deadline passes.
            handler.postDelayed(sleepTick, 1000L)
        }
    }

    private fun clearSleepTimer() {
        handler.removeCallbacks(sleepTick)
        sleepTimerEndsAt = 0L
        sleepTimerEndOfTrack = false
        publishSleepTimer(endsAt = 0L, endOfTrack = false)
    }

    /**
     * Rebuilds a wall-clock end time from the monotonic time left; an already passed deadline is
     * clamped, so it reports now rather than a past time.
     */
    private fun currentSleepTimer(): SleepTimerHolder.State? {
        if (sleepTimerEndsAt > 0) {
            val remaining = sleepTimerEndsAt - SystemClock.elapsedRealtime()
            return SleepTimerHolder.State(
                endsAtEpochMs = System.currentTimeMillis() + maxOf(0, remaining),
                endOfTrack = false,
            )
        }
        // End-of-track mode reports a zero end time; null means no timer is set.
        if (sleepTimerEndOfTrack) return SleepTimerHolder.State(endsAtEpochMs = 0, endOfTrack = true)
        return null
    }

    /**
     * Clears both modes before pausing, so a tick queued afterwards finds no deadline and stops.
     */
    private fun fireSleepTimer() {
        handler.removeCallbacks(sleepTick)
        sleepTimerEndsAt = 0L
        sleepTimerEndOfTrack = false
        player?.pause()
        broadcast("waveSleepFired", JSONObject())
        publishSleepTimer(endsAt = 0L, endOfTrack = false)
    }

    /**
     * Reads the effect state for the current holder config and publishes it; errors are swallowed.
     */
    fun publishAudioEffects() {
        try {
            val json = audioEffects.state(AudioEffectsHolder.config)
            broadcast("waveAudioEffectsChanged", json)
        } catch (_: Exception) {}
    }

    /**
     * Publishes output changes and, when enabled, resumes playback when headphones connect.
     *
     * Connecting re-reads the resume preference, which lives in the settings
     * table. Cheap, and it means the toggle takes effect without restarting playback.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        // Every output change is published; only additions can trigger a resume.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            publishOutput()
            maybeResumeOnConnect(addedDevices)
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            publishOutput()
        }
    }

    /**
     * The resume setting is read from the database on each device addition, on the main thread.
     */
    private fun maybeResumeOnConnect(added: Array<out AudioDeviceInfo>) {
        if (!loadBoolSetting("resumeOnOutputConnect")) return
        val p = player ?: return
        // Only resume when something is queued and playback is not already requested.
        if (p.mediaItemCount == 0 || p.playWhenReady) return
        // Only headphone-type outputs trigger a resume.
        val connectedHeadset = added.any { d ->
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || d.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || d.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
        if (connectedHeadset) try { p.play() } catch (_: Exception) {}
    }

    /**
     * The return inside use leaves the whole function with the parsed value; a missing row, a
     * missing key or a parse error all give false.
     */
    private fun loadBoolSetting(key: String): Boolean {
        return try {
            val db = db ?: return false
            db.query("settings", selection = "key = ?", selectionArgs = arrayOf("app"))
                ?.use { c ->
                    if (c.moveToFirst()) {
                        val json = JSONObject(c.getString(c.getColumnIndexOrThrow("value")))
                        return json.optBoolean(key, false)
                    }
                }
            false
        } catch (_: Exception) { false }
    }

    /** Picks the preferred active output: Bluetooth over USB over wired, else the speaker. */
    private fun currentOutput(): JSONObject {
        // Lower rank wins and a branch runs only when it beats the current rank, so of several
        // devices in one class the first listed is kept; for example wired then Bluetooth ends as
        // Bluetooth with rank 0.
        val json = JSONObject()
        var kind = "speaker"
        var name = ""
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // If getDevices fails partway, whatever was chosen so far is still reported,
            // defaulting to speaker with an empty name.
            var rank = Int.MAX_VALUE
            for (info in devices) {
                val type = info.type
                val wired = type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                val usb = type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE
                val bluetooth = type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                if (bluetooth && rank > 0) {
                    kind = "bluetooth"
                    name = info.productName?.toString() ?: ""
                    rank = 0
                } else if (usb && rank > 1) {
                    kind = "usb"
                    name = info.productName?.toString() ?: ""
                    rank = 1
                } else if (wired && rank > 2 && kind != "usb") {
                    kind = "wired"
                    name = info.productName?.toString() ?: ""
                    rank = 2
                }
            }
        } catch (_: Exception) {}
        json.put("kind", kind)
        json.put("name", name)
        return json
    }

    private fun publishOutput() {
        // Catches Throwable, so an output lookup failure never reaches the device callback.
        try { broadcast("waveOutputChanged", currentOutput()) } catch (_: Throwable) {}
    }

    /**
     * An end time of 0 is published as JSON null, which is how subscribers see a cleared or
     * end-of-track timer.
     */
    private fun publishSleepTimer(endsAt: Long, endOfTrack: Boolean) {
        val json = JSONObject()
        json.put("endsAt", if (endsAt > 0) endsAt else JSONObject.NULL)
        json.put("endOfTrack", endOfTrack)
        broadcast("waveSleepTimerChanged", json)
    }

    /**
     * Adds event and ts to the caller's object in place, then hands that same object to the bus;
     * any failure is swallowed.
     */
    private fun broadcast(event: String, payload: JSONObject) {
        try {
            payload.put("event", event)
            payload.put("ts", System.currentTimeMillis())
            WaveEventBus.publish(payload)
        } catch (_: Exception) {}
    }

    /**
     * Channels exist only on API 26 and later; high importance is paired with no sound or
     * vibration, and public visibility shows it on the lock screen.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "Wave playback", NotificationManager.IMPORTANCE_HIGH).apply {
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            enableVibration(false)
            setSound(null, null)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * FLAG_IMMUTABLE is required for pending intents on newer Android versions; SINGLE_TOP with
     * CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
     */
    private fun openAppIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Inverse of the mapping in restoreState; any unknown mode becomes "off".
     */
    private fun repeatModeToString(mode: Int): String = when (mode) {
        Player.REPEAT_MODE_ONE -> "one"
        Player.REPEAT_MODE_ALL -> "all"
        else -> "off"
    }

    /** First 8 bytes of the SHA-1 of [key], as lowercase hex. */
    private fun stableId(key: String): String {
        // The same name always gives the same 16 hex characters, so album and artist IDs stay
        // stable across runs and devices.
        val bytes = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        // Formatting a Byte with %02x adds 256 to negative values, so each byte always yields
        // exactly two digits.
        return bytes.take(8).joinToString("") { String.format("%02x", it) }
    }

    companion object {
        const val CHANNEL_ID = "wave_playback"

        /**
         * Static for Java callers; unlike the holder lambda it calls straight through on the
         * caller's thread without posting, and always returns Unit.
         */
        @JvmStatic
        fun applyAudioEffects(service: WavePlaybackService, config: AudioEffectsConfig): Any? {
            service.applyAudioEffects(config)
            return Unit
        }
    }
}
