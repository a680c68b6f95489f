/*
 * Stand-in for Android's media store provider (authority "media") as this app uses it, with the
 * legacy `_data` column: Robolectric's own media provider follows Android 10's rules (no `_data`,
 * nothing scanned from disk). This one lists the image and video files on external storage as they
 * are at each query (_id, _data, date taken, orientation, mime type, size, display name), and a
 * delete removes the matching rows' files. Ids stay the same for a path while the provider lives.
 * Tests and the start register it in Robolectric's place:
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MediaProvider extends ContentProvider {

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;
    private static final int THUMBNAILS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGE_ID);
        MATCHER.addURI("media", "*/video/media", VIDEOS);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {"gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                "webp", "image/webp", "bmp", "image/bmp", "mp4", "video/mp4", "3gp", "video/3gpp",
                "webm", "video/webm", "mkv", "video/x-matroska"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private final Map<String, Long> ids = new HashMap<>();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                + " mime_type TEXT, media_type INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " orientation INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)");
        return true;
    }

    /** Rebuilds the rows from the files now on external storage. */
    private void scan() {
        db.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory());
    }

    private void scan(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
                continue;
            }
            String name = f.getName().toLowerCase(Locale.US);
            String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1));
            int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0;
            if (type == 0) {
                continue;
            }
            Long id = ids.get(f.getAbsolutePath());
            if (id == null) {
                id = ids.size() + 1L;
                ids.put(f.getAbsolutePath(), id);
            }
            ContentValues v = new ContentValues();
            v.put("_id", id);
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            v.put("_size", f.length());
            v.put("mime_type", mime);
            v.put("media_type", type);
            v.put("datetaken", f.lastModified());
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("orientation", 0);
            db.insert("files", null, v);
        }
    }

    /** The table and the selection (with the media type and the id of a one-row URI) for the URI. */
    private String[] where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match == THUMBNAILS) {
            return new String[]{"thumbnails", selection};
        }
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = "media_type=" + (match <= IMAGE_ID ? 1 : 3);
        if (match == IMAGE_ID || match == VIDEO_ID) {
            where += " AND _id=" + Long.parseLong(uri.getLastPathSegment());
        }
        return new String[]{"files", selection == null ? where : where + " AND (" + selection + ")"};
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] where = where(uri, selection);
        scan();
        return db.query(where[0], projection, where[1], selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] where = where(uri, selection);
        scan();
        try (Cursor c = db.query(where[0], new String[]{"_data"}, where[1], selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        }
        return db.delete(where[0], where[1], selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
