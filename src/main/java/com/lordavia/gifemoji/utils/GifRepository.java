/*
 * Stores the share history in an app-private SQLite file, history.db. Each public method opens the
 * database through open(), does one insert, query or delete, and closes it in a finally block, so
 * no connection is kept between calls. Rows are keyed by the photo id, so sharing the same photo
 * again replaces its row and refreshes shared_time, which queryAll sorts on.
 */
package com.lordavia.gifemoji.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordavia.gifemoji.bean.Photo;

import java.util.List;

/**
 * The history: the GIFs the user has shared, kept in SQLite under the GIF's media id, newest first.
 */
public class GifRepository {

    /**
     * Uses the application context so the handle is not tied to an activity. The CREATE TABLE IF
     * NOT EXISTS runs on every open, so callers need no setup step and later runs change nothing.
     */
    private SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.getApplicationContext().openOrCreateDatabase("history.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, _data TEXT, media_uri TEXT,"
                + " orientation INTEGER, shared_time INTEGER)");
        return db;
    }

    /** Records the GIF about to be shared, or moves its record to the top. */
    public void prepareShare(Context context, Photo photo) {
        ContentValues values = new ContentValues();
        values.put("_id", photo.getPhotoId());
        values.put("_data", photo.getData());
        values.put("media_uri", photo.getMediaUri());
        values.put("orientation", photo.getOrientation());
        values.put("shared_time", System.currentTimeMillis());
        SQLiteDatabase db = open(context);
        try {
            // CONFLICT_REPLACE drops any existing row with the same _id before inserting, so a
            // re-shared photo gets a new shared_time and moves to the top of queryAll.
            db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /** Appends every record to out, the latest share first. */
    public void queryAll(Context context, List<Photo> out) {
        SQLiteDatabase db = open(context);
        // Columns are read back by position, so this projection's order must match the indexes 0
        // to 3 below; shared_time is used only for sorting. The cursor closes before the finally
        // block closes the database.
        try (Cursor c = db.query("history", new String[]{"_id", "_data", "media_uri", "orientation"},
                null, null, null, null, "shared_time DESC")) {
            // out is never cleared, so rows are added after whatever it already holds, and an
            // empty table leaves it unchanged.
            while (c.moveToNext()) {
                Photo photo = new Photo();
                photo.setPhotoId(c.getLong(0));
                photo.setData(c.getString(1));
                photo.setMediaUri(c.getString(2));
                photo.setOrientation(c.getInt(3));
                out.add(photo);
            }
        } finally {
            db.close();
        }
    }

    /**
     * Removes the history row for photoId; an id with no row deletes nothing and raises no error.
     */
    public void deleteById(Context context, long photoId) {
        SQLiteDatabase db = open(context);
        try {
            db.delete("history", "_id=?", new String[]{String.valueOf(photoId)});
        } finally {
            db.close();
        }
    }
}
