package host;

/*
 * Stand-in for the system's media index: the MediaStore provider (authority "media") that is part of
 * the Android host, not of the app. Robolectric has none, and MediaStoreScanner, SongDeletion and
 * MediaImporter talk to it. Its rows are the audio files under `root` (the music folder the run
 * names), kept in an in-memory SQLite table with the MediaStore columns those callers use.
 * The start and the tests register it (`MediaIndexProvider.root = folder;
 * Robolectric.setupContentProvider(MediaIndexProvider.class, "media")`), never the app's manifest.
 *
 * A delete request (`MediaStore.createDeleteRequest`) answers with a PendingIntent for the consent
 * dialog; its Intent carries the asked-for items as ClipData. As on a device, the files go when the
 * user approves: whoever plays the dialog deletes those items through the resolver, then answers
 * RESULT_OK.
 *
 * Each folder is one album: its rows share an album id, and `…/audio/albumart/<id>` opens the
 * folder's picture, `cover` or `folder` (.png or .jpg) beside the songs.
 */

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaIndexProvider extends ContentProvider {
    /** The music folder the run names; inserted items go to `root/<RELATIVE_PATH>/<DISPLAY_NAME>`. */
    public static File root;

    /** Intent action of the consent dialog that a delete request opens. */
    public static final String ACTION_DELETE_REQUEST = "host.media.action.DELETE_REQUEST";

    private static final String TABLE = "audio";
    private static final int MEDIA = 1;
    private static final int MEDIA_ID = 2;
    private static final int GENRES = 3;
    private static final int ALBUM_ART = 4;

    /** The audio files the index takes, by extension. */
    private static final Map<String, String> MIME_FOR_EXTENSION = new HashMap<>();

    static {
        MIME_FOR_EXTENSION.put("mp3", "audio/mpeg");
        MIME_FOR_EXTENSION.put("m4a", "audio/mp4");
        MIME_FOR_EXTENSION.put("aac", "audio/aac");
        MIME_FOR_EXTENSION.put("flac", "audio/flac");
        MIME_FOR_EXTENSION.put("ogg", "audio/ogg");
        MIME_FOR_EXTENSION.put("opus", "audio/ogg");
        MIME_FOR_EXTENSION.put("wav", "audio/x-wav");
        MIME_FOR_EXTENSION.put("weba", "audio/webm");
        MIME_FOR_EXTENSION.put("mid", "audio/midi");
        MIME_FOR_EXTENSION.put("amr", "audio/amr");
        MIME_FOR_EXTENSION.put("wma", "audio/x-ms-wma");
    }

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;
    private File indexedRoot;
    /** The album folders; a folder's album id is its place here, counted from 1. */
    private final List<File> albums = new ArrayList<>();

    @Override
    public boolean onCreate() {
        // Any volume (external, external_primary) names the same collection.
        matcher.addURI("media", "*/audio/media", MEDIA);
        matcher.addURI("media", "*/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "*/audio/media/#/genres", GENRES);
        matcher.addURI("media", "*/audio/albumart/#", ALBUM_ART);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Media.DATA + " TEXT, "
                + Media.DISPLAY_NAME + " TEXT, "
                + Media.TITLE + " TEXT, "
                + Media.ARTIST + " TEXT, "
                + Media.ALBUM + " TEXT, "
                + Media.ALBUM_ARTIST + " TEXT, "
                + Media.ALBUM_ID + " INTEGER, "
                + Media.TRACK + " INTEGER, "
                + Media.YEAR + " INTEGER, "
                + Media.DURATION + " INTEGER, "
                + Media.SIZE + " INTEGER, "
                + Media.MIME_TYPE + " TEXT, "
                + Media.DATE_ADDED + " INTEGER, "
                + Media.DATE_MODIFIED + " INTEGER, "
                + Media.RELATIVE_PATH + " TEXT, "
                + Media.IS_MUSIC + " INTEGER, "
                + Media.IS_PENDING + " INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case MEDIA:
                index();
                // Pending items stay hidden from queries until they are published.
                return db.query(TABLE, projection, where(Media.IS_PENDING + " = 0", selection),
                        selectionArgs, null, null, sortOrder);
            case MEDIA_ID:
                index();
                return db.query(TABLE, projection, where(Media._ID + " = ?", selection),
                        withId(uri, selectionArgs), null, null, sortOrder);
            case GENRES:
                // Tags are not read, so no file has a genre.
                return new MatrixCursor(projection);
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != MEDIA) return null;
        index();
        String relativePath = values.getAsString(Media.RELATIVE_PATH);
        if (!relativePath.endsWith("/")) relativePath += "/";
        String name = values.getAsString(Media.DISPLAY_NAME);
        File dir = new File(root, relativePath);
        dir.mkdirs();
        File file = new File(dir, name);
        // A taken name gets a number, as the system does: "Song (1).wav".
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, baseName(name) + " (" + n + ")" + name.substring(baseName(name).length()));
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(Media.RELATIVE_PATH, relativePath);
        if (!row.containsKey(Media.TITLE)) row.put(Media.TITLE, baseName(name));
        row.put(Media.DISPLAY_NAME, file.getName());
        row.put(Media.DATA, file.getAbsolutePath());
        row.put(Media.SIZE, 0L);
        row.put(Media.DATE_ADDED, file.lastModified() / 1000);
        row.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
        row.put(Media.IS_MUSIC, 1);
        row.put(Media.ALBUM_ID, albumId(file.getParentFile()));
        long id = db.insert(TABLE, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != MEDIA_ID) return 0;
        return db.update(TABLE, values, Media._ID + " = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (matcher.match(uri) != MEDIA_ID) return 0;
        String[] id = {uri.getLastPathSegment()};
        try (Cursor c = db.query(TABLE, new String[] {Media.DATA}, Media._ID + " = ?", id, null, null, null)) {
            if (!c.moveToFirst()) return 0;
            new File(c.getString(0)).delete();
        }
        return db.delete(TABLE, Media._ID + " = ?", id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) == ALBUM_ART) {
            return ParcelFileDescriptor.open(cover(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        if (matcher.match(uri) != MEDIA_ID) throw new FileNotFoundException(uri.toString());
        try (Cursor c = db.query(TABLE, new String[] {Media.DATA}, Media._ID + " = ?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** An album's picture in its folder; none is FileNotFoundException. */
    private File cover(Uri uri) throws FileNotFoundException {
        int album = Integer.parseInt(uri.getLastPathSegment()) - 1;
        if (album >= 0 && album < albums.size()) {
            for (String name : new String[] {"cover.png", "cover.jpg", "folder.png", "folder.jpg"}) {
                File picture = new File(albums.get(album), name);
                if (picture.isFile()) return picture;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    private long albumId(File folder) {
        if (!albums.contains(folder)) albums.add(folder);
        return albums.indexOf(folder) + 1;
    }

    /** `MediaStore.createDeleteRequest` asks here for the PendingIntent of the consent dialog. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return null;
        ClipData items = extras.getParcelable("clip_data", ClipData.class);
        Intent dialog = new Intent(ACTION_DELETE_REQUEST);
        dialog.setClipData(items);
        Bundle result = new Bundle();
        result.putParcelable("result",
                PendingIntent.getActivity(getContext(), 0, dialog, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * Brings the table in line with the files under `root`: new files get rows, changed files new
     * size, time and duration, and rows whose file is gone are dropped. Ids of kept rows stay.
     */
    private void index() {
        if (root != indexedRoot) {
            db.delete(TABLE, null, null);
            albums.clear();
            indexedRoot = root;
        }
        Map<String, long[]> known = new HashMap<>();
        try (Cursor c = db.query(TABLE, new String[] {Media.DATA, Media.SIZE, Media.DATE_MODIFIED},
                null, null, null, null, null)) {
            while (c.moveToNext()) known.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2)});
        }
        HashSet<String> seen = new HashSet<>();
        if (root != null) walk(root, known, seen);
        for (String path : known.keySet()) {
            if (!seen.contains(path)) db.delete(TABLE, Media.DATA + " = ?", new String[] {path});
        }
    }

    private void walk(File dir, Map<String, long[]> known, HashSet<String> seen) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                walk(file, known, seen);
                continue;
            }
            String path = file.getAbsolutePath();
            long[] stored = known.get(path);
            if (stored != null) {
                seen.add(path);
                long modified = file.lastModified() / 1000;
                if (stored[0] == file.length() && stored[1] == modified) continue;
                ContentValues changed = new ContentValues();
                changed.put(Media.SIZE, file.length());
                changed.put(Media.DATE_MODIFIED, modified);
                changed.put(Media.DURATION, durationMs(file));
                db.update(TABLE, changed, Media.DATA + " = ?", new String[] {path});
                continue;
            }
            String mime = MIME_FOR_EXTENSION.get(extension(file.getName()));
            if (mime == null) continue;
            seen.add(path);
            String parent = root.toURI().relativize(file.getParentFile().toURI()).getPath();
            ContentValues row = new ContentValues();
            row.put(Media.DATA, path);
            row.put(Media.DISPLAY_NAME, file.getName());
            row.put(Media.TITLE, baseName(file.getName()));
            row.put(Media.ALBUM_ID, albumId(file.getParentFile()));
            row.put(Media.DURATION, durationMs(file));
            row.put(Media.SIZE, file.length());
            row.put(Media.MIME_TYPE, mime);
            row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            row.put(Media.DATE_MODIFIED, file.lastModified() / 1000);
            row.put(Media.RELATIVE_PATH, parent);
            row.put(Media.IS_MUSIC, 1);
            row.put(Media.IS_PENDING, 0);
            db.insert(TABLE, null, row);
        }
    }

    /** A WAV file's length from its header (data bytes over bytes per second); null for other files. */
    private static Long durationMs(File file) {
        if (!"wav".equals(extension(file.getName()))) return null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(12);
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] id = new byte[4];
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.seek(in.getFilePointer() - 12 + size + (size & 1));
                } else if (chunk.equals("data")) {
                    return byteRate > 0 ? size * 1000 / byteRate : null;
                } else {
                    in.seek(in.getFilePointer() + size + (size & 1));
                }
            }
        } catch (IOException e) {
            // An unreadable header gives no duration.
        }
        return null;
    }

    private static String where(String own, String selection) {
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        args[0] = uri.getLastPathSegment();
        if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
        return args;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }
}
