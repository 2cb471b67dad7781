/*
 * Launcher screen: lists the stored tracks, opens the player at a tapped row's position, and
 * downloads the tracks selected from the menu. The tracks are read once and shared with the
 * adapter, so the selection marks and the paths written by the download thread land on the same
 * objects the list draws.
 */
package com.fenrenex.alshaarawy.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView

import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.adapter.TrackListAdapter
import com.fenrenex.alshaarawy.fragment.AboutFragment
import com.fenrenex.alshaarawy.model.Track

import java.io.File
import java.io.IOException
import java.net.URL

class MainActivity : CommonActivity() {

    private lateinit var tracks: List<Track>
    private lateinit var adapter: TrackListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tracks = trackService.tracks
        adapter = TrackListAdapter(this, R.layout.track_list_item, tracks)
        val listView = findViewById<ListView>(R.id.track_list_view)
        listView.adapter = adapter
        // The row position is sent as trackPos, an index into this id-ordered list.
        listView.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("trackPos", position))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_about -> AboutFragment().show(supportFragmentManager, null)
            R.id.action_download -> {
                // The first choice starts selecting, the second downloads the selection
                if (adapter.isDownloadAction)
                    download(tracks.filter { it.download })
                adapter.isDownloadAction = !adapter.isDownloadAction
                adapter.notifyDataSetChanged()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun download(selected: List<Track>) {
        // Marks are cleared before the thread starts, so the next selection begins empty.
        selected.forEach { it.download = false }
        Thread {
            for (track in selected) {
                try {
                    // Files are named by track id in app storage, so downloading a track again
                    // overwrites its file.
                    val file = File(filesDir, "${track.id}.mp3")
                    URL(track.url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    track.path = file.path
                    trackService.updateTrack(track)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            runOnUiThread { adapter.notifyDataSetChanged() }
        }.start()
    }
}
