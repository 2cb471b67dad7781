/*
 * Keeps the track catalogue in a SQLite table, seeded from a tab-separated raw resource when the
 * database file is first created. Each read of tracks builds new Track objects from the rows, so
 * changes to them are kept only once updateTrack writes them back. That call inserts a track
 * without an id and stores the generated id on it.
 */
package com.fenrenex.alshaarawy.utils

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.fenrenex.alshaarawy.AudioApplication
import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.model.Track

class TrackService {

    private val database = Database(AudioApplication.appContext!!).writableDatabase

    // The stored tracks, in catalogue order
    val tracks: List<Track>
        get() = database.rawQuery("SELECT id, title, url, path, duration FROM tracks ORDER BY id", null).use { cursor ->
            val tracks = ArrayList<Track>()
            while (cursor.moveToNext())
                // Indices follow the SELECT order: 0 id, 1 title, 2 url, 3 path, 4 duration.
                tracks.add(Track(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getLong(0)))
            tracks
        }

    // Stores the track, inserting it when it is new
    fun updateTrack(track: Track) {
        val values = ContentValues()
        values.put("title", track.title)
        values.put("url", track.url)
        values.put("path", track.path)
        values.put("duration", track.duration)
        if (track.id == null)
            // insert returns the new row id, or -1 on failure, which then becomes the track's id.
            track.id = database.insert("tracks", null, values)
        else
            database.update("tracks", values, "id = ?", arrayOf(track.id.toString()))
    }

    private class Database(private val context: Context) : SQLiteOpenHelper(context, "tracks.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, path TEXT, duration INTEGER DEFAULT 0)")
            // The catalogue is stored on the first start: a title and a URL a line
            context.resources.openRawResource(R.raw.catalogue).bufferedReader().forEachLine {
                // Destructuring takes the first two fields; a line without a tab throws, which
                // aborts creation.
                val (title, url) = it.split('\t')
                db.execSQL("INSERT INTO tracks (title, url) VALUES (?, ?)", arrayOf(title, url))
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
