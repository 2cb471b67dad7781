/*
 * Robolectric tests of the launcher. The list shows the seeded catalogue, and a tap starts the
 * player at that position. Selected tracks download from a local HTTP server and later play from
 * their files without a network. The about dialog shows the version and opens its links through a
 * chooser.
 */
package com.fenrenex.alshaarawy

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.fenrenex.alshaarawy.activity.MainActivity
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.utils.TrackService
import com.sun.net.httpserver.HttpServer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * Built anew for each test; the download test builds a second launcher so that it reads the
     * URLs it has just rewritten.
     */
    private val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val list = launcher.findViewById<ListView>(R.id.track_list_view)

    private fun row(position: Int) = list.adapter.getView(position, null, list)

    @Test
    fun theListShowsTheCatalogueAndATapOpensThatTrack() {
        // Four rows are expected, so the catalogue seeds exactly four tracks.
        assertEquals(listOf("Lecture 1", "Lecture 2", "Lecture 3", "Lecture 4"),
            (0 until list.count).map { row(it).findViewById<TextView>(R.id.fragment_track_list_text_view).text.toString() })
        list.performItemClick(list.getChildAt(2), 2, 0)
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // A default of -1 keeps a missing extra from passing as position 0.
        assertEquals(2, intent.getIntExtra("trackPos", -1))
    }

    @Test
    fun selectedTracksAreDownloadedAndPlayOffline() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestURI.path.toByteArray()
            // The 404 makes opening the stream throw an IOException, so that track gets no path.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val stored = TrackService().tracks
        // zip stops at the shorter list, so only the first three tracks are pointed at the server.
        stored.zip(listOf("/missing", "/one", "/two")) { track, path -> track.url = base + path; track.save() }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = activity.findViewById<ListView>(R.id.track_list_view)
        // The first press enters selection mode, rows 0 to 2 are ticked, and the second press
        // starts the download.
        shadowOf(activity).clickMenuItem(R.id.action_download)
        for (position in 0..2)
            rows.adapter.getView(position, null, rows).findViewById<View>(R.id.fragment_track_list_not_downloaded_fab).performClick()
        shadowOf(activity).clickMenuItem(R.id.action_download)
        val deadline = System.currentTimeMillis() + 10000
        // The copy runs on a background thread, so the database is polled for up to ten seconds
        // until the last selected track has a path.
        while (TrackService().tracks[2].path == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        server.stop(0)
        Host.idle()

        val tracks = TrackService().tracks
        assertNull(tracks[0].path)
        assertEquals("/one", File(tracks[1].path!!).readText())
        assertEquals("/two", File(tracks[2].path!!).readText())
        assertEquals(View.VISIBLE, rows.adapter.getView(2, null, rows).findViewById<View>(R.id.downloaded_image_view).visibility)
        assertEquals(View.GONE, rows.adapter.getView(0, null, rows).findViewById<View>(R.id.downloaded_image_view).visibility)

        // With no network, the player must use the downloaded file; the data source proves that
        // the path plays, not the URL.
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Host.register(tracks[2].path!!)
        Host.openPlayer(2)
        Host.startService()
        assertEquals(DataSource.toDataSource(tracks[2].path), Host.playing())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLinks() {
        shadowOf(launcher).clickMenuItem(R.id.action_about)
        Host.idle()
        val about = (launcher.supportFragmentManager.fragments.single() as DialogFragment).requireView()
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.aboutVersion).text)
        for ((link, url) in listOf(R.id.fenrenexFacebook to R.string.face_url, R.id.fenrenexWebsite to R.string.web_url)) {
            about.findViewById<View>(link).performClick()
            val chooser = shadowOf(launcher).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(launcher.getString(url), (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.dataString)
        }
    }
}
