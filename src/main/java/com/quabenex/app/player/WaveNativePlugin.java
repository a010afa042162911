/*
 * Exposes native features to the web page as Capacitor plug-in methods: library scans and song
 * lists, playlists kept in the library database, deleting and saving songs, playback through a
 * media controller bound to the playback service, the sleep timer, audio effects, settings and
 * nearby sharing. Methods check required arguments first, then run their work on the main thread,
 * on one background thread or with the controller; handed-off jobs are wrapped so any exception
 * rejects the call. The database opens lazily and is shared, and the controller connects on first
 * use and is then reused. Events for the page queue on an event bus that pollEvents drains.
 */
package com.quabenex.app.player;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.session.MediaBrowser;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PostedTask;
import com.quabenex.app.MainActivity;
import com.quabenex.app.WaveSplash;
import com.quabenex.app.player.audio.AudioEffectSupport;
import com.quabenex.app.player.audio.AudioEffects;
import com.quabenex.app.player.audio.AudioEffectsConfig;
import com.quabenex.app.player.audio.AudioEffectsHolder;
import com.quabenex.app.player.db.PlaylistRow;
import com.quabenex.app.player.db.RejectedTracks;
import com.quabenex.app.player.db.SongRow;
import com.quabenex.app.player.db.WaveDatabase;
import com.quabenex.app.player.scanner.MediaStoreScanner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything native that the page reaches: one method per job. Each job runs through the lambda
 * class that names it, on the main thread, the bridge's plug-in thread, the plug-in's background
 * thread or, for playback, with the controller connected to {@link WavePlaybackService}.
 */
@CapacitorPlugin(name = "WaveNative")
public class WaveNativePlugin extends Plugin implements NearbyContent {

    /**
     * Passed with the delete-consent intent in launchIntentSender, so that the activity result can
     * be told apart from other results.
     */
    private static final int CONSENT_REQUEST = 0x5744;
    /**
     * Rejection text shared by the sleep-timer methods whenever SleepTimerHolder holds no function
     * from the playback service.
     */
    private static final String NO_SERVICE = "The playback service is not running";
    /**
     * A mode's index in this list is its Media3 repeat-mode value: "off" is 0, "one" is 1 and
     * "all" is 2, matching Player.REPEAT_MODE_OFF, ONE and ALL, so indexOf and get convert in both
     * directions.
     */
    private static final List<String> REPEAT_MODES = Arrays.asList("off", "one", "all");
    /**
     * Media3 playback states run from 1 (idle) to 4 (ended), so state() reads this array at
     * getPlaybackState() - 1; state 3 gives "ready".
     */
    private static final String[] PLAYBACK_STATES = {"idle", "buffering", "ready", "ended"};

    /** A job's body; whatever it throws rejects its call with the message. */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * A single thread, so background jobs (scans, playlist edits, settings, saves) run one at a
     * time in the order they were submitted, and a long scan delays every job queued behind it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Assigned only inside the synchronized openDatabaseOrNull; it stays null after a failed open,
     * so a later call tries again.
     */
    private WaveDatabase database;
    private SongDeletion deletion;
    private NearbyDiscovery discovery;
    /**
     * Non-null only while startLibraryScan runs; volatile because cancelScan reads it on a
     * different thread from the background thread that writes it.
     */
    private volatile MediaStoreScanner scanner;
    /**
     * The running share server, or null; volatile because startSharing and stopSharing write it
     * while the pair methods read it.
     */
    private volatile NearbyServer server;
    // Touched on the main thread only.
    private MediaBrowser controller;
    /**
     * Callbacks waiting for the first connection, touched only on the main thread like controller;
     * a non-empty list means a connection attempt is already in flight.
     */
    private final List<Consumer<MediaBrowser>> awaitingController = new ArrayList<>();

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load() {
        deletion = new SongDeletion(getContext(), (Function0) new TypedProvider(0, this), new IntentResultHandler(this, 0));
        discovery = new NearbyDiscovery(getContext(), new NearbyHandler(1));
        // Fires when a track can't be played: the file is recorded as rejected, DatabaseTask then
        // runs inside a transaction, and an event is published even when the database can't be
        // opened.
        UnplayableTracks.INSTANCE.setOnUnplayable((id, path, reason) -> {
            WaveDatabase db = openDatabaseOrNull();
            if (db != null) {
                File file = new File(path);
                // The modification time is stored in seconds, e.g. 12345678 ms becomes 12345;
                // java.io.File reports 0 for both size and time when the file is gone.
                RejectedTracks.INSTANCE.reject(db, path, file.length(), file.lastModified() / 1000, reason);
                db.transaction(new DatabaseTask(db, id, 0));
            }
            publish("waveTrackUnplayable", new JSObject().put("id", id).put("path", path).put("reason", reason));
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying any other request code are ignored here.
        if (requestCode == CONSENT_REQUEST) deletion.onConsentResult(resultCode);
    }

    @Override
    protected void handleOnDestroy() {
        // Pending deletion is cancelled first, then the executor shuts down: jobs already queued
        // still run, but the executor refuses any later submission.
        deletion.cancel();
        background.shutdown();
    }

    /** The plug-in's library database, opened on first use; null when it can't be opened. */
    public synchronized WaveDatabase openDatabaseOrNull() {
        // Opening is retried on every call until it succeeds once; after that, every caller
        // receives the same instance.
        if (database == null) {
            try {
                WaveDatabase db = new WaveDatabase(getContext());
                // Forces the database open now, so a failure to create or upgrade it surfaces here
                // as a RuntimeException and yields null, rather than failing later inside a query.
                db.getWritableDatabase();
                database = db;
            } catch (RuntimeException e) {
                // database stays null, so the next call tries to open it again.
                return null;
            }
        }
        return database;
    }

    private WaveDatabase database() {
        WaveDatabase db = openDatabaseOrNull();
        // Inside a job, this message becomes the call's rejection through guarded.
        if (db == null) throw new IllegalStateException("The library database could not be opened");
        return db;
    }

    // ---------- threads ----------

    private static Runnable guarded(PluginCall call, Job job) {
        // Any exception rejects the call with its message, or with toString() when the message is
        // null, so the page always gets readable text. A job that succeeds must resolve the call
        // itself; guarded resolves nothing.
        return () -> {
            try {
                job.run();
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            }
        };
    }

    private void onMain(PluginCall call, Job job) {
        getBridge().executeOnMainThread(guarded(call, job));
    }

    private void inBackground(PluginCall call, Job job) {
        // The job runs on the single background thread after every job already queued there.
        background.execute(guarded(call, job));
    }

    /**
     * Runs handler with the controller on the main thread, connecting it on first use; a refused
     * connection rejects the call (and the next call tries again).
     */
    private void withController(PluginCall call, Function1<MediaBrowser, ?> handler) {
        // Everything below runs on the main thread, which is the only thread that touches
        // controller and awaitingController, so neither needs a lock.
        getBridge().executeOnMainThread(() -> {
            Consumer<MediaBrowser> use = c -> {
                // A null controller means the connection was refused, so the request is rejected
                // instead of running handler.
                if (c == null) call.reject("The playback service refused the connection");
                else guarded(call, () -> handler.invoke(c)).run();
            };
            if (controller != null) {
                use.accept(controller);
                return;
            }
            awaitingController.add(use);
            // Only the first waiter starts a connection, and later callers just queue behind it:
            // three playback calls before the connection completes cause one connect and three
            // callbacks.
            if (awaitingController.size() > 1) return;
            MediaBrowser.connect(getContext(), new ComponentName(getContext(), WavePlaybackService.class), c -> {
                // On refusal, controller becomes null again and the list is cleared, so the next
                // call finds neither and connects anew.
                controller = c;
                // The list is copied and cleared before any waiter runs, so it is already empty
                // again while the handlers execute.
                List<Consumer<MediaBrowser>> ready = new ArrayList<>(awaitingController);
                awaitingController.clear();
                for (Consumer<MediaBrowser> waiting : ready) waiting.accept(c);
            });
        });
    }

    /** Posts the task that takes the controller to the main thread once it is connected. */
    private void whenConnected(PluginCall call, Function<MediaBrowser, Runnable> task) {
        withController(call, c -> {
            // The runnable from task is posted to the main thread again rather than run in place,
            // so it runs in a later main-thread turn after the connection callback returns;
            // guarded makes its failures reject the call.
            getBridge().executeOnMainThread(guarded(call, task.apply(c)::run));
            return Unit.INSTANCE;
        });
    }

    // ---------- page and launch ----------

    @PluginMethod
    public void webReady(PluginCall call) {
        onMain(call, new PluginCallTask(call, 0)::run);
    }

    public static void resolveWebReady(PluginCall call) {
        // The page is marked ready before shouldKeepOnScreen is read, so the answer is given with
        // the page already counted as ready.
        WaveSplash.markWebReady();
        call.resolve(new JSObject().put("keepOnScreen", WaveSplash.shouldKeepOnScreen()));
    }

    @PluginMethod
    public void takeLaunch(PluginCall call) {
        onMain(call, new PluginCallTask(call, 1)::run);
    }

    public static void resolveLaunch(PluginCall call) {
        List<String> shares = new ArrayList<>();
        // Each pending shared URI is returned in its string form, while a missing shortcut or join
        // link becomes JSON null so that both keys are always present.
        for (Uri uri : MainActivity.takePendingShares()) shares.add(uri.toString());
        call.resolve(new JSObject()
                .put("shortcut", orNull(MainActivity.takePendingShortcut()))
                .put("shares", new JSArray(shares))
                .put("joinLink", orNull(MainActivity.takePendingJoinLink())));
    }

    @PluginMethod
    public void pollEvents(PluginCall call) {
        // Runs on the calling bridge thread without a hop and returns at most max queued events,
        // or 128 when the page passes none.
        call.resolve(new JSObject().put("events", new JSArray(WaveEventBus.INSTANCE.drain(call.getInt("max", 128)))));
    }

    private static void publish(String event, JSObject payload) {
        // Adds the event name and a millisecond timestamp to the payload object itself, then
        // queues it for pollEvents.
        WaveEventBus.INSTANCE.publish(payload.put("event", event).put("ts", System.currentTimeMillis()));
    }

    // ---------- window ----------

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        Boolean enabled = call.getBoolean("enabled");
        // Checked before switching threads, so a missing flag rejects at once.
        if (enabled == null) {
            call.reject("Missing enabled");
            return;
        }
        onMain(call, new BooleanCallTask(this, enabled, call, 0)::run);
    }

    public static void applyKeepScreenOn(WaveNativePlugin plugin, boolean enabled, PluginCall call) {
        Window window = plugin.getActivity().getWindow();
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reports the flag as read back from the window attributes, not the requested value.
        call.resolve(new JSObject().put("enabled",
                (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    }

    @PluginMethod
    public void setStatusBar(PluginCall call) {
        styleBar(call, 0);
    }

    @PluginMethod
    public void setNavigationBar(PluginCall call) {
        styleBar(call, 1);
    }

    private void styleBar(PluginCall call, int kind) {
        Boolean light = call.getBoolean("light");
        if (light == null) {
            call.reject("Missing light");
            return;
        }
        // Only light is required; a missing color leaves the bar's color unchanged. The kind
        // number is passed through to SessionTask unchanged.
        onMain(call, new SessionTask(this, light, call.getString("color"), call, kind)::run);
    }

    public static void styleStatusBar(WaveNativePlugin plugin, boolean light, String color, PluginCall call) {
        Window window = plugin.getActivity().getWindow();
        // Color.parseColor throws IllegalArgumentException for text it can't read, which rejects
        // the call through the guarded main-thread job.
        if (color != null) window.setStatusBarColor(Color.parseColor(color));
        // The color is returned as eight hex digits of ARGB, e.g. opaque black (-16777216) gives
        // "#FF000000".
        call.resolve(lightBar(window, light, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                .put("color", String.format("#%08X", window.getStatusBarColor())));
    }

    public static void styleNavigationBar(WaveNativePlugin plugin, boolean light, String color, PluginCall call) {
        Window window = plugin.getActivity().getWindow();
        if (color != null) window.setNavigationBarColor(Color.parseColor(color));
        call.resolve(lightBar(window, light, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                .put("color", String.format("#%08X", window.getNavigationBarColor())));
    }

    @SuppressWarnings("deprecation")
    private static JSObject lightBar(Window window, boolean light, int flag) {
        View decor = window.getDecorView();
        // Sets or clears only this one bit and keeps the others: flags 0b0101 with flag 0b0100 and
        // light false becomes 0b0001. The returned light value is read back from the view.
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | flag : flags & ~flag);
        return new JSObject().put("light", (decor.getSystemUiVisibility() & flag) != 0);
    }

    // ---------- library ----------

    @PluginMethod
    public void scanLibrary(PluginCall call) {
        // rescan defaults to false.
        inBackground(call, new BooleanCallTask(this, call.getBoolean("rescan", false), call, 1)::run);
    }

    public static void startLibraryScan(WaveNativePlugin plugin, boolean rescan, PluginCall call) {
        WaveDatabase db = plugin.database();
        MediaStoreScanner scan = new MediaStoreScanner(plugin.getContext(), db);
        // Published while the scan runs, so that cancelScan on another thread can reach it; the
        // finally block clears it even when the scan throws.
        plugin.scanner = scan;
        try {
            // The scan's result object is copied into the reply and extended with the count of
            // rejected tracks.
            call.resolve(js(scan.scan(rescan)).put("rejected", RejectedTracks.INSTANCE.count(db)));
        } finally {
            plugin.scanner = null;
        }
    }

    @PluginMethod
    public void cancelScan(PluginCall call) {
        // Read once into a local so that the null check and cancel act on the same scanner even if
        // the scan ends meanwhile; the reply says whether one was running.
        MediaStoreScanner running = scanner;
        if (running != null) running.cancel();
        call.resolve(new JSObject().put("cancelled", running != null));
    }

    @PluginMethod
    public void getSongs(PluginCall call) {
        // Reading happens on the background thread, so it waits behind any running scan.
        inBackground(call, () -> call.resolve(new JSObject().put("songs", songs(database()))));
    }

    private static JSArray songs(WaveDatabase db) {
        JSArray out = new JSArray();
        // Rows come sorted by title ignoring case; the same list also serves nearbyLibrary.
        try (Cursor c = db.query("songs", null, null, "title COLLATE NOCASE ASC", null)) {
            while (c.moveToNext()) {
                // integer() maps SQL NULL to null, and orNull turns null fields into JSON null so
                // every key is present; a song without a year gives "year": null rather than 0.
                SongRow s = new SongRow(text(c, "id"), text(c, "title"), text(c, "artist_name"), text(c, "album_name"),
                        text(c, "album_artist_name"), text(c, "genre_name"), integer(c, "track_number"),
                        integer(c, "disc_number"), integer(c, "year"), number(c, "duration_ms"), text(c, "path"),
                        number(c, "size_bytes"), text(c, "mime_type"), text(c, "artwork_path"), number(c, "added_at"),
                        number(c, "modified_at"), text(c, "source_kind"));
                out.put(new JSObject().put("id", s.getId()).put("title", s.getTitle())
                        .put("artistName", s.getArtistName()).put("albumName", s.getAlbumName())
                        .put("albumArtistName", s.getAlbumArtistName()).put("genreName", orNull(s.getGenreName()))
                        .put("trackNumber", orNull(s.getTrackNumber())).put("discNumber", orNull(s.getDiscNumber()))
                        .put("year", orNull(s.getYear())).put("durationMs", s.getDurationMs()).put("path", s.getPath())
                        .put("sizeBytes", s.getSizeBytes()).put("mimeType", orNull(s.getMimeType()))
                        .put("artworkPath", orNull(s.getArtworkPath())).put("addedAt", s.getAddedAt())
                        .put("modifiedAt", s.getModifiedAt()).put("sourceKind", s.getSourceKind()));
            }
        }
        return out;
    }

    // ---------- playlists ----------

    @PluginMethod
    public void getPlaylists(PluginCall call) {
        inBackground(call, () -> {
            WaveDatabase db = database();
            JSArray out = new JSArray();
            // One extra lookup per playlist follows, because playlist() reloads the row and its
            // items by id.
            try (Cursor c = db.query("playlists", null, null, "name COLLATE NOCASE ASC", null)) {
                while (c.moveToNext()) out.put(playlist(db, text(c, "id")));
            }
            call.resolve(new JSObject().put("playlists", out));
        });
    }

    /** The playlist as a PlaylistRow, as JSON; an unknown id throws. */
    private static JSObject playlist(WaveDatabase db, String id) {
        PlaylistRow row;
        try (Cursor c = db.query("playlists", "id = ?", new String[] {id}, null, null)) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Unknown playlist: " + id);
            // The table keeps no creation or update times.
            row = new PlaylistRow(id, text(c, "name"), playlistSongs(db, id), text(c, "cover_song_id"), 0L, 0L);
        }
        return new JSObject().put("id", row.getId()).put("name", row.getName())
                .put("songIds", new JSArray(row.getSongIds())).put("coverSongId", orNull(row.getCoverSongId()));
    }

    /** The playlist's song ids in order; an unknown playlist throws. */
    private static List<String> playlistSongs(WaveDatabase db, String id) {
        // Existence is checked first, so an unknown id throws instead of reading as an empty
        // playlist, while an existing playlist with no items returns an empty list.
        if (DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "playlists", "id = ?", new String[] {id}) == 0) {
            throw new IllegalArgumentException("Unknown playlist: " + id);
        }
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query("playlist_items", "playlist_id = ?", new String[] {id}, "position ASC", null)) {
            while (c.moveToNext()) ids.add(text(c, "song_id"));
        }
        return ids;
    }

    /** Replaces the playlist's items with songIds, positions 0 up. */
    private static List<String> writeItems(WaveDatabase db, String id, List<String> songIds) {
        // The old items are removed and the list is rewritten in full, so positions stay
        // contiguous: ["a","b","a"] gives positions 0, 1 and 2, duplicates included. Callers run
        // this inside db.transaction.
        db.delete("playlist_items", "playlist_id = ?", new String[] {id});
        for (int position = 0; position < songIds.size(); position++) {
            ContentValues item = new ContentValues();
            item.put("playlist_id", id);
            item.put("song_id", songIds.get(position));
            item.put("position", position);
            db.insert("playlist_items", item);
        }
        // Returned so that it can serve as the transaction's result.
        return songIds;
    }

    @PluginMethod
    public void createPlaylist(PluginCall call) {
        String name = call.getString("name");
        if (name == null) {
            call.reject("Missing name");
            return;
        }
        // coverSongId may be null, and songIds defaults to an empty array, which gives an empty
        // playlist.
        inBackground(call, new PostedTask(this, name, call.getString("coverSongId"), call.getArray("songIds", new JSArray()), call, 1)::run);
    }

    public static void insertPlaylist(WaveNativePlugin plugin, String name, String coverSongId, JSONArray songIds, PluginCall call) {
        WaveDatabase db = plugin.database();
        // The id is a random UUID made here; the page never supplies it.
        String id = UUID.randomUUID().toString();
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("name", name);
        row.put("cover_song_id", coverSongId);
        // The playlist row and its items are written within one db.transaction call.
        db.transaction(() -> {
            db.insert("playlists", row);
            return writeItems(db, id, strings(songIds));
        });
        // The reply is read back from the database, so it shows what was stored.
        call.resolve(playlist(db, id));
    }

    @PluginMethod
    public void renamePlaylist(PluginCall call) {
        updatePlaylist(call, "name", 1);
    }

    @PluginMethod
    public void setPlaylistCover(PluginCall call) {
        updatePlaylist(call, "songId", 0);
    }

    private void updatePlaylist(PluginCall call, String key, int kind) {
        String id = call.getString("id");
        String value = call.getString(key);
        if (id == null || value == null) {
            // id is checked first, so a call missing both gets "Missing id", and setPlaylistCover
            // missing only its value gets "Missing songId".
            call.reject(id == null ? "Missing id" : "Missing " + key);
            return;
        }
        inBackground(call, new StringCallTask(value, this, id, call, kind)::run);
    }

    public static void updatePlaylistName(String name, WaveNativePlugin plugin, String id, PluginCall call) {
        setPlaylistColumn(plugin, id, "name", name, call);
    }

    public static void updatePlaylistCover(String songId, WaveNativePlugin plugin, String id, PluginCall call) {
        setPlaylistColumn(plugin, id, "cover_song_id", songId, call);
    }

    private static void setPlaylistColumn(WaveNativePlugin plugin, String id, String column, String value, PluginCall call) {
        WaveDatabase db = plugin.database();
        ContentValues values = new ContentValues();
        values.put(column, value);
        // An unknown id updates no rows and raises nothing here; playlist() then throws "Unknown
        // playlist", which rejects the call.
        db.update("playlists", values, "id = ?", new String[] {id});
        call.resolve(playlist(db, id));
    }

    @PluginMethod
    public void addToPlaylist(PluginCall call) {
        changePlaylist(call, true);
    }

    @PluginMethod
    public void removeFromPlaylist(PluginCall call) {
        changePlaylist(call, false);
    }

    private void changePlaylist(PluginCall call, boolean add) {
        String id = call.getString("id");
        JSArray songIds = call.getArray("songIds");
        // An empty songIds array is rejected like a missing one, with "Missing songIds".
        if (id == null || songIds == null || songIds.length() == 0) {
            call.reject(id == null ? "Missing id" : "Missing songIds");
            return;
        }
        // The two JsArrayTask constructors differ only in the order of id and songIds, and that
        // order picks the overload.
        inBackground(call, (add ? new JsArrayTask(this, call, id, songIds) : new JsArrayTask(this, call, songIds, id))::run);
    }

    public static void runAddToPlaylist(WaveNativePlugin plugin, PluginCall call, JSArray songIds, String id) {
        WaveDatabase db = plugin.database();
        db.transaction(new DatabaseArrayTask(db, id, songIds));
        call.resolve(playlist(db, id));
    }

    public static void runRemoveFromPlaylist(WaveNativePlugin plugin, PluginCall call, JSArray songIds, String id) {
        WaveDatabase db = plugin.database();
        db.transaction(new DatabaseArrayTask(songIds, db, id));
        call.resolve(playlist(db, id));
    }

    public static Object addSongsToPlaylist(JSArray songIds, WaveDatabase db, String id) {
        // An unknown playlist throws in playlistSongs before anything is written.
        List<String> ids = playlistSongs(db, id);
        // Songs are appended at the end with duplicates kept: [a, b] plus [b, c] gives [a, b, b,
        // c].
        ids.addAll(strings(songIds));
        return writeItems(db, id, ids);
    }

    public static Object removeSongsFromPlaylist(JSArray songIds, WaveDatabase db, String id) {
        List<String> ids = playlistSongs(db, id);
        // removeAll drops every occurrence: [a, b, a, c] less [a] gives [b, c], and ids not in the
        // playlist are ignored.
        ids.removeAll(strings(songIds));
        return writeItems(db, id, ids);
    }

    @PluginMethod
    public void deletePlaylist(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("Missing id");
            return;
        }
        inBackground(call, () -> {
            WaveDatabase db = database();
            // items is the count returned by deletePlaylistRows.
            Object items = db.transaction(new DatabaseTask(db, id, 1));
            call.resolve(new JSObject().put("id", id).put("items", items));
        });
    }

    /** Deletes the playlist and its items; returns how many items it had. An unknown id throws. */
    public static Object deletePlaylistRows(WaveDatabase db, String id) {
        // Items are deleted before the playlist row; for an unknown id this deletes nothing, and
        // the second delete then throws. A playlist of three songs returns 3.
        int items = db.delete("playlist_items", "playlist_id = ?", new String[] {id});
        if (db.delete("playlists", "id = ?", new String[] {id}) == 0) {
            throw new IllegalArgumentException("Unknown playlist: " + id);
        }
        return items;
    }

    // ---------- deleting songs, saving songs ----------

    @PluginMethod
    public void deleteSongs(PluginCall call) {
        JSArray ids = call.getArray("ids");
        if (ids == null || ids.length() == 0) {
            call.reject("Missing ids");
            return;
        }
        // No thread hop here; the call goes to deletion together with the ids as strings.
        deletion.begin(call, strings(ids));
    }

    /** Starts the system's delete consent for a result; false when it can't be shown. */
    public static Object launchIntentSender(WaveNativePlugin plugin, IntentSender sender) {
        try {
            // The result comes back through handleOnActivityResult under CONSENT_REQUEST.
            plugin.getActivity().startIntentSenderForResult(sender, CONSENT_REQUEST, null, 0, 0, 0);
            return true;
        } catch (Exception e) {
            // Any failure to start the consent is reported as false rather than thrown.
            return false;
        }
    }

    @PluginMethod
    public void saveToLibrary(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("Missing url");
            return;
        }
        inBackground(call, () -> {
            // title and artist default to empty strings, while mimeType and fileName may be null
            // when they are passed to fileNameFor.
            String title = call.getString("title", "");
            String artist = call.getString("artist", "");
            String mimeType = call.getString("mimeType");
            String name = MediaImporter.INSTANCE.fileNameFor(artist, title, call.getString("fileName"), mimeType);
            Uri uri = Uri.parse(url);
            // Only http and https are fetched over the network; any other scheme, such as content
            // or file, is opened through the content resolver.
            boolean http = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
            // The input stream closes when this try ends, so importFile must finish writing
            // through write before it returns.
            try (InputStream in = http ? new URL(url).openStream() : getContext().getContentResolver().openInputStream(uri)) {
                Function1<java.io.OutputStream, Unit> write = out -> {
                    // Copies the whole input into the destination stream using an 8192-byte
                    // buffer.
                    ByteStreamsKt.copyTo(in, out, 8192);
                    return Unit.INSTANCE;
                };
                String saved = MediaImporter.INSTANCE.importFile(getContext(), name, mimeType, title, artist,
                        call.getString("album", ""), write);
                call.resolve(new JSObject().put("fileName", saved));
            }
        });
    }

    // ---------- playback ----------

    @PluginMethod
    public void play(PluginCall call) {
        // The playback commands go through whenConnected, so they wait for the controller and then
        // run on the main thread.
        whenConnected(call, c -> new PluginCallRunnable(2, c, call));
    }

    @PluginMethod
    public void pause(PluginCall call) {
        whenConnected(call, c -> new PluginCallRunnable(1, c, call));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        whenConnected(call, c -> new PluginCallRunnable(4, c, call));
    }

    @PluginMethod
    public void skipTo(PluginCall call) {
        whenConnected(call, c -> new PluginCallRunnable(0, c, call));
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        whenConnected(call, c -> new PluginCallRunnable(3, c, call));
    }

    public static void playOnController(MediaBrowser c, PluginCall call) {
        c.play();
        // Every controller command replies with a fresh state() snapshot taken right after the
        // command.
        call.resolve(state(c));
    }

    public static void pauseOnController(MediaBrowser c, PluginCall call) {
        c.pause();
        call.resolve(state(c));
    }

    public static void stopOnController(MediaBrowser c, PluginCall call) {
        c.stop();
        call.resolve(state(c));
    }

    public static void skipToOnController(MediaBrowser c, PluginCall call) {
        Integer index = call.getInt("index");
        // The index must name an item of the current queue: with 3 items, an index of 3 gives "No
        // queue item at 3", and a missing index gives "Missing index".
        if (index == null || index < 0 || index >= c.getMediaItemCount()) {
            call.reject(index == null ? "Missing index" : "No queue item at " + index);
            return;
        }
        // Starts the chosen item from its default position.
        c.seekToDefaultPosition(index);
        call.resolve(state(c));
    }

    /** Prepares the player again, e.g. after an error. */
    public static void prepareOnController(MediaBrowser c, PluginCall call) {
        c.prepare();
        call.resolve(state(c));
    }

    @PluginMethod
    public void seekTo(PluginCall call) {
        Long positionMs = call.getLong("positionMs");
        // Checked before connecting, so a missing position never starts a connection.
        if (positionMs == null) {
            call.reject("Missing positionMs");
            return;
        }
        whenConnected(call, c -> new DeferredPlayerTask(c, positionMs, call));
    }

    public static void applySeek(MediaBrowser c, long positionMs, PluginCall call) {
        c.seekTo(positionMs);
        call.resolve(state(c));
    }

    @PluginMethod
    public void toggle(PluginCall call) {
        // This and the following methods pass withController a handler directly, so they run
        // inside the connection callback without the extra main-thread post that whenConnected
        // makes.
        withController(call, new PluginResultHandler(this, 3, call));
    }

    public static Object togglePlayPause(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        // Decides by playWhenReady, not isPlaying, so a buffering track with play requested counts
        // as playing and gets paused.
        if (c.getPlayWhenReady()) c.pause();
        else c.play();
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void skip(PluginCall call) {
        withController(call, new PluginResultHandler(this, 1, call));
    }

    public static Object skipOnController(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        // String.valueOf turns a missing "to" into "null", which falls to the default branch and
        // rejects with "Unknown skip target: null".
        String to = String.valueOf(call.getString("to"));
        switch (to) {
            case "next": c.seekToNext(); break;
            case "previous": c.seekToPrevious(); break;
            case "forward": c.seekForward(); break;
            case "back": c.seekBack(); break;
            default:
                call.reject("Unknown skip target: " + to);
                return Unit.INSTANCE;
        }
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        withController(call, new PluginResultHandler(this, 2, call));
    }

    public static Object resolveState(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void setRepeatMode(PluginCall call) {
        withController(call, new PluginResultHandler(this, 4, call));
    }

    public static Object setRepeatModeOnController(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        // indexOf gives -1 for null or for any text outside the list, which rejects; any other
        // result is the Media3 mode value.
        int mode = REPEAT_MODES.indexOf(call.getString("mode"));
        if (mode < 0) {
            call.reject("Unknown repeat mode: " + call.getString("mode"));
            return Unit.INSTANCE;
        }
        c.setRepeatMode(mode);
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void getQueue(PluginCall call) {
        withController(call, new PluginResultHandler(this, 5, call));
    }

    public static Object resolveQueue(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        call.resolve(queue(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        JSArray ids = call.getArray("ids");
        if (ids == null || ids.length() == 0) {
            call.reject("Missing ids");
            return;
        }
        withController(call, new PluginResultHandler(this, 6, call));
    }

    /** Queues the songs rows of ids (unknown ids are left out), then prepares and maybe plays. */
    public static Object setQueueOnController(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        // This runs on the main thread, so the lookups are made there, one query per id.
        WaveDatabase db = plugin.database();
        List<MediaItem> items = new ArrayList<>();
        for (String id : strings(call.getArray("ids"))) {
            try (Cursor row = db.query("songs", "id = ?", new String[] {id}, null, null)) {
                // Ids with no row are skipped, so the queue can be shorter than ids.
                if (!row.moveToFirst()) continue;
                items.add(new MediaItem.Builder()
                        .setMediaId(id)
                        .setUri(Uri.fromFile(new File(text(row, "path"))))
                        .setMimeType(text(row, "mime_type"))
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setTitle(text(row, "title"))
                                .setArtist(text(row, "artist_name"))
                                .setAlbumTitle(text(row, "album_name"))
                                .build())
                        .build());
            }
        }
        // When every id is unknown, the queue is left as it was and the call rejects.
        if (items.isEmpty()) {
            call.reject("None of the ids is in the library");
            return Unit.INSTANCE;
        }
        // index refers to the filtered list and is clamped into it: with 3 found items, 7 becomes
        // 2 and -1 becomes 0. With ids [x, missing, y], index 1 selects y.
        int index = Math.max(0, Math.min(call.getInt("index", 0), items.size() - 1));
        // The start position defaults to 0 ms.
        c.setMediaItems(items, index, call.getLong("positionMs", 0L));
        c.prepare();
        // play defaults to false, so the new queue is prepared but stays paused.
        if (call.getBoolean("play", false)) c.play();
        call.resolve(queue(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void setSpeed(PluginCall call) {
        withController(call, new PluginResultHandler(this, 0, call));
    }

    public static Object setSpeedOnController(WaveNativePlugin plugin, PluginCall call, MediaBrowser c) {
        Float speed = call.getFloat("speed");
        // Zero and negative speeds are rejected; 1.0 is normal speed.
        if (speed == null || speed <= 0) {
            call.reject(speed == null ? "Missing speed" : "Speed must be above 0");
            return Unit.INSTANCE;
        }
        c.setPlaybackSpeed(speed);
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void setShuffle(PluginCall call) {
        setFlag(call, 1);
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        setFlag(call, 0);
    }

    private void setFlag(PluginCall call, int kind) {
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Missing enabled");
            return;
        }
        // Checked before connecting; BooleanResultHandler carries the flag and the kind number to
        // the controller handler.
        withController(call, new BooleanResultHandler(this, enabled, call, kind));
    }

    public static Object setShuffleOnController(WaveNativePlugin plugin, boolean enabled, PluginCall call, MediaBrowser c) {
        c.setShuffleModeEnabled(enabled);
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    public static Object setMutedOnController(WaveNativePlugin plugin, boolean enabled, PluginCall call, MediaBrowser c) {
        // Muting sets volume 0 and unmuting sets 1, so any earlier volume in between is not
        // restored; state() reports muted only when the volume is exactly 0.
        c.setVolume(enabled ? 0f : 1f);
        call.resolve(state(c));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void moveQueueItem(PluginCall call) {
        Integer from = call.getInt("from");
        Integer to = call.getInt("to");
        if (from == null || to == null) {
            call.reject(from == null ? "Missing from" : "Missing to");
            return;
        }
        withController(call, new PlaybackResultHandler(from, to, call, this));
    }

    public static Object moveQueueItemOnController(WaveNativePlugin plugin, int from, int to, PluginCall call, MediaBrowser c) {
        int count = c.getMediaItemCount();
        // from is reported first when both are bad: with 4 items, from 1 and to 9 gives "No queue
        // item at 9", while from 5 and to 9 gives "No queue item at 5".
        if (from < 0 || from >= count || to < 0 || to >= count) {
            call.reject("No queue item at " + (from < 0 || from >= count ? from : to));
            return Unit.INSTANCE;
        }
        c.moveMediaItem(from, to);
        // The reply is the queue in its new order.
        call.resolve(queue(c));
        return Unit.INSTANCE;
    }

    private static JSObject state(MediaBrowser c) {
        MediaItem item = c.getCurrentMediaItem();
        PlaybackException error = c.getPlayerError();
        // mediaId and error become JSON null when there is no current item or no error;
        // getDuration returns a negative C.TIME_UNSET while the length is unknown, which Math.max
        // reports as 0.
        return new JSObject()
                .put("mediaId", item != null ? item.mediaId : JSONObject.NULL)
                .put("index", c.getCurrentMediaItemIndex())
                .put("count", c.getMediaItemCount())
                .put("playbackState", PLAYBACK_STATES[c.getPlaybackState() - 1])
                .put("isPlaying", c.isPlaying())
                .put("playWhenReady", c.getPlayWhenReady())
                .put("positionMs", c.getCurrentPosition())
                .put("durationMs", Math.max(c.getDuration(), 0L))
                .put("repeatMode", REPEAT_MODES.get(c.getRepeatMode()))
                .put("shuffle", c.getShuffleModeEnabled())
                .put("speed", c.getPlaybackParameters().speed)
                .put("muted", c.getVolume() == 0f)
                .put("error", error != null ? orNull(error.getMessage()) : JSONObject.NULL);
    }

    private static JSObject queue(MediaBrowser c) {
        List<String> ids = new ArrayList<>();
        // Ids are listed in queue order together with the current index.
        for (int i = 0; i < c.getMediaItemCount(); i++) ids.add(c.getMediaItemAt(i).mediaId);
        return new JSObject().put("ids", new JSArray(ids)).put("index", c.getCurrentMediaItemIndex());
    }

    // ---------- sleep timer ----------

    @PluginMethod
    public void setSleepTimer(PluginCall call) {
        // The functions in SleepTimerHolder stay null until the playback service provides them, so
        // null here means the service is not running.
        Function2<Integer, Boolean, Unit> set = SleepTimerHolder.INSTANCE.getSet();
        Integer minutes = call.getInt("minutes");
        boolean endOfTrack = call.getBoolean("endOfTrack", false);
        // minutes may be absent only when endOfTrack is true; set then receives null minutes.
        if (set == null || (minutes == null && !endOfTrack)) {
            call.reject(set == null ? NO_SERVICE : "Missing minutes");
            return;
        }
        set.invoke(minutes, endOfTrack);
        // The reply is built on the main thread by resolveSleepTimer, after set has run on this
        // thread.
        resolveSleepTimer(call);
    }

    @PluginMethod
    public void cancelSleepTimer(PluginCall call) {
        Function0<Unit> cancel = SleepTimerHolder.INSTANCE.getCancel();
        if (cancel == null) {
            call.reject(NO_SERVICE);
            return;
        }
        cancel.invoke();
        resolveSleepTimer(call);
    }

    @PluginMethod
    public void getSleepTimer(PluginCall call) {
        resolveSleepTimer(call);
    }

    /** Read on the main thread, after what the service posted there. */
    private void resolveSleepTimer(PluginCall call) {
        onMain(call, () -> {
            Function0<SleepTimerHolder.State> snapshot = SleepTimerHolder.INSTANCE.getSnapshot();
            // The thrown message rejects the call through the guarded main-thread job.
            if (snapshot == null) throw new IllegalStateException(NO_SERVICE);
            SleepTimerHolder.State timer = snapshot.invoke();
            // active says whether the snapshot returned a state; endsAt is JSON null unless the
            // state holds a positive epoch time.
            call.resolve(new JSObject()
                    .put("active", timer != null)
                    .put("endsAt", timer != null && timer.getEndsAtEpochMs() > 0 ? timer.getEndsAtEpochMs() : JSONObject.NULL)
                    .put("endOfTrack", timer != null && timer.getEndOfTrack()));
        });
    }

    // ---------- audio effects and settings ----------

    @PluginMethod
    public void getAudioEffects(PluginCall call) throws Exception {
        // Runs on the bridge's thread without a hop. While the effects are attached, they report
        // their own state; otherwise probe reports which effects the device offers.
        AudioEffects effects = AudioEffectsHolder.INSTANCE.getInstance();
        AudioEffectsConfig config = AudioEffectsHolder.INSTANCE.getConfig();
        JSObject out;
        if (effects != null && effects.getAttached()) {
            out = js(effects.state(config));
        } else {
            AudioEffectSupport support = AudioEffects.Companion.probe();
            // supported is true when any of the three effects is available.
            out = new JSObject()
                    .put("supported", support.getEqualizer() || support.getBassBoost() || support.getLoudness())
                    .put("equalizer", support.getEqualizer())
                    .put("bassBoost", support.getBassBoost())
                    .put("loudness", support.getLoudness());
        }
        // The stored config is added in both cases.
        call.resolve(out.put("config", config.toJson()));
    }

    @PluginMethod
    public void setAudioEffects(PluginCall call) throws Exception {
        AudioEffectsConfig config = AudioEffectsConfig.Companion.fromJson(call.getData());
        // The config is stored in the holder and saved under "audioEffects" before applying, so it
        // is kept even when no player is running to apply it.
        AudioEffectsHolder.INSTANCE.setConfig(config);
        mergeSettings(new JSObject().put("audioEffects", config.toJson()));
        Function1<AudioEffectsConfig, Unit> apply = AudioEffectsHolder.INSTANCE.getApplyFromOutside();
        if (apply != null) apply.invoke(config);
        // applied reports whether a live hook existed, not whether applying succeeded.
        call.resolve(new JSObject().put("config", config.toJson()).put("applied", apply != null));
    }

    @PluginMethod
    public void setSettings(PluginCall call) {
        // The whole call data is merged in as top-level keys.
        inBackground(call, () -> call.resolve(mergeSettings(call.getData())));
    }

    /** Merges keys into the settings row `app` and returns the whole object. */
    private synchronized JSObject mergeSettings(JSONObject keys) throws Exception {
        // The method is synchronized because setSettings calls it on the background thread and
        // setAudioEffects calls it on the bridge thread; two interleaved read-merge-write cycles
        // could otherwise lose each other's keys.
        WaveDatabase db = database();
        JSObject all = new JSObject();
        try (Cursor c = db.query("settings", "key = ?", new String[] {"app"}, null, null)) {
            if (c.moveToFirst()) all = new JSObject(text(c, "value"));
        }
        // Merging is shallow: stored {a:1, b:{x:1}} with keys {b:{y:2}} gives {a:1, b:{y:2}}.
        for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
            String key = it.next();
            all.put(key, keys.get(key));
        }
        ContentValues row = new ContentValues();
        row.put("key", "app");
        row.put("value", all.toString());
        // The merged object is written back under key "app" as a single JSON string.
        db.insert("settings", row);
        return all;
    }

    // ---------- nearby ----------

    @PluginMethod
    public void startSharing(PluginCall call) {
        String name = call.getString("name");
        int port = call.getInt("port", NearbyServer.DEFAULT_PORT);
        // The port must be from 1 to 65535, and it defaults to NearbyServer.DEFAULT_PORT.
        if (name == null || port < 1 || port > 65535) {
            call.reject(name == null ? "Missing name" : "Bad port: " + port);
            return;
        }
        // Any running server is stopped first, so at most one server is shared at a time.
        stopServer();
        String code = NearbyServer.Companion.randomCode(6);
        NearbyServer started = new NearbyServer(this, code, name, port, new IntentResultHandler(this, 1));
        started.start();
        // Assigned only after start() returns, so the pair methods answer "Not sharing" until the
        // server is up.
        server = started;
        // Advertises the current number of song rows alongside the name and port.
        discovery.advertise(name, port, (int) DatabaseUtils.queryNumEntries(database().getReadableDatabase(), "songs"));
        // host becomes JSON null when no local IPv4 address is found.
        call.resolve(new JSObject().put("code", code).put("host", orNull(NearbyServer.Companion.localIpv4())).put("port", port));
    }

    @PluginMethod
    public void stopSharing(PluginCall call) {
        call.resolve(new JSObject().put("stopped", stopServer()));
    }

    private boolean stopServer() {
        NearbyServer running = server;
        // The field is cleared before stopping, so pair calls arriving meanwhile answer "Not
        // sharing"; advertising stops even when no server was running.
        server = null;
        discovery.stopAdvertising();
        if (running != null) running.stop();
        return running != null;
    }

    public static Object handlePairRequest(WaveNativePlugin plugin, PairRequest request) {
        // Pair requests reach the page only as queued events fetched through pollEvents.
        publish("wavePairRequest", new JSObject().put("id", request.getId()).put("name", request.getName()));
        return Unit.INSTANCE;
    }

    @PluginMethod
    public void getPairRequests(PluginCall call) {
        NearbyServer running = server;
        if (running == null) call.reject("Not sharing");
        else call.resolve(new JSObject().put("requests", pairRequests(running)));
    }

    @PluginMethod
    public void approvePair(PluginCall call) {
        decidePair(call, true);
    }

    @PluginMethod
    public void denyPair(PluginCall call) {
        decidePair(call, false);
    }

    private void decidePair(PluginCall call, boolean approve) {
        NearbyServer running = server;
        String id = call.getString("id");
        if (running == null || id == null) {
            call.reject(running == null ? "Not sharing" : "Missing id");
        } else if (!(approve ? running.approvePair(id) : running.denyPair(id))) {
            call.reject("Unknown pair request: " + id);
        } else {
            // Replies with the requests still pending after this decision.
            call.resolve(new JSObject().put("id", id).put("requests", pairRequests(running)));
        }
    }

    private static JSArray pairRequests(NearbyServer running) {
        JSArray out = new JSArray();
        for (PairRequest request : running.pendingPairs()) {
            out.put(new JSObject().put("id", request.getId()).put("name", request.getName()));
        }
        return out;
    }

    @PluginMethod
    public void startDiscovery(PluginCall call) {
        discovery.startDiscovery();
        call.resolve();
    }

    @PluginMethod
    public void stopDiscovery(PluginCall call) {
        discovery.stopDiscovery();
        call.resolve();
    }

    public static Object handleEvent(JSONObject event) {
        // Events from outside are queued as they are, without the event name and timestamp that
        // publish adds.
        WaveEventBus.INSTANCE.publish(event);
        return Unit.INSTANCE;
    }

    /** The playback state, read on the main thread; null while nothing is queued. */
    @Override
    public JSONObject nearbyState() {
        // The read is wrapped in a FutureTask and posted to the main thread, because controller is
        // touched only there.
        FutureTask<JSONObject> read = new FutureTask<>(
                () -> controller == null || controller.getMediaItemCount() == 0 ? null : state(controller));
        getBridge().executeOnMainThread(read);
        try {
            // Waits at most five seconds; a timeout, an interruption or a failure inside state()
            // all return null, the same as an empty queue.
            return read.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONArray nearbyLibrary() {
        WaveDatabase db = openDatabaseOrNull();
        // A database that can't be opened gives an empty list instead of an error.
        return db == null ? new JSArray() : songs(db);
    }

    /** The song's audio file, or its artwork; null for an unknown id or a missing file. */
    @Override
    public NearbyFile nearbyFile(String id, boolean artwork) {
        WaveDatabase db = openDatabaseOrNull();
        // Null comes back both when the database can't be opened and when no song has this id.
        if (db == null) return null;
        try (Cursor c = db.query("songs", "id = ?", new String[] {id}, null, null)) {
            if (!c.moveToFirst()) return null;
            String path = text(c, artwork ? "artwork_path" : "path");
            // A path that is null, or that is not an existing regular file, gives null.
            if (path == null || !new File(path).isFile()) return null;
            // Artwork is always served as image/png; audio uses the stored MIME type, or
            // application/octet-stream when none is stored.
            String mime = artwork ? "image/png" : text(c, "mime_type");
            return new NearbyFile(new File(path), mime != null ? mime : "application/octet-stream");
        }
    }

    // ---------- small conversions ----------

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        // Every element becomes text through optString, so the number 5 becomes "5".
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    private static JSObject js(JSONObject object) {
        JSObject out = new JSObject();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            // A shallow copy into a JSObject: nested objects are carried over as the same
            // instances.
            out.put(key, object.opt(key));
        }
        return out;
    }

    private static Object orNull(Object value) {
        // Lets optional values be put as JSON null, so that the key still appears in the reply.
        return value != null ? value : JSONObject.NULL;
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column, which
        // rejects the call it runs in.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // SQL NULL becomes null rather than 0, so a missing track number stays distinguishable
        // from a zero.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static long number(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }
}
