/*
 * Robolectric tests of the player screen and PlayingService. They cover start-up, pause and
 * resume, next and previous under each repeat mode and with shuffle, saved settings, seeking, the
 * end of a track, a ringing call, an offline start, a sticky restart and a vanished download. Each
 * track URL is registered with the shadow media player at two minutes. Settings are changed on the
 * shared cached Settings object, which the player reads without a save.
 */
package com.fenrenex.alshaarawy

import android.app.Service
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import ads.InterstitialAd
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.controls.Controls
import com.fenrenex.alshaarawy.model.Settings.RepeatMode
import com.fenrenex.alshaarawy.model.Track
import com.fenrenex.alshaarawy.service.PlayingService
import com.fenrenex.alshaarawy.utils.SettingsService
import com.fenrenex.alshaarawy.utils.TrackService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private lateinit var tracks: List<Track>
    /**
     * A getter, so each use calls load and sees whatever object is cached at that moment.
     */
    private val settings get() = SettingsService().load()

    @Before
    fun setUp() {
        tracks = TrackService().tracks
        tracks.forEach { Host.register(it.url!!) }
        // Every test starts with no shuffle and repeat all, so passing either end of the list
        // wraps around.
        settings.isPlayingShuffle = false
        settings.playingRepeatMode = RepeatMode.REPEAT_ALL.value
    }

    /**
     * Opening the player must have requested PlayingService, which is then started here.
     */
    private fun play(position: Int) = Host.openPlayer(position).also { assertNotNull(Host.startService()) }

    private fun click(player: PlayerActivity, id: Int) {
        player.findViewById<View>(id).performClick()
        Host.idle()
    }

    /**
     * Moves the main looper's clock forward; the shadow player's position and the end of its track
     * follow it.
     */
    private fun idleFor(milliseconds: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds.toLong()))

    private fun assertPlaying(position: Int) {
        assertEquals(position, PlayerActivity.TRACK_POSITION)
        assertEquals(DataSource.toDataSource(tracks[position].url), Host.playing())
        assertTrue(Host.player().isPlaying)
    }

    private fun assertPausedAt(position: Int) {
        assertEquals(position, PlayerActivity.TRACK_POSITION)
        assertFalse(Host.player().isPlaying)
    }

    private fun icon(player: PlayerActivity, id: Int) = shadowOf(player.findViewById<ImageButton>(id).drawable).createdFromResId

    @Test
    fun opensOnTheTappedTrackPlaysItAndShowsTheProgress() {
        // Read first because the counter is shared by all tests in the process.
        val ads = InterstitialAd.shown
        val player = play(2)
        assertEquals("Lecture 3", player.supportActionBar!!.title)
        assertEquals("Lecture 3", player.findViewById<TextView>(R.id.track_title_text_view).text)
        assertEquals(ads + 1, InterstitialAd.shown)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.pause_button).visibility)
        assertPlaying(2)
        // The duration from the prepared player is written back to the database.
        assertEquals(Host.DURATION, TrackService().tracks[2].duration)
        assertEquals("02:00", player.findViewById<TextView>(R.id.duration_text_view).text)

        idleFor(30000)
        Thread.sleep(1100)
        Host.idle()
        // 30000 of 120000 ms is a quarter, so the bar reads 25.
        assertEquals(25, player.findViewById<SeekBar>(R.id.progress_bar).progress)
        assertEquals("00:30", player.findViewById<TextView>(R.id.buffer_duration_text_view).text)
    }

    @Test
    fun pauseThenPlayGoesOnWithTheSameTrack() {
        val player = play(1)
        idleFor(10000)
        click(player, R.id.pause_button)
        assertPausedAt(1)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.play_button).visibility)
        click(player, R.id.play_button)
        assertPlaying(1)
        // At least 10000 ms shows that playback resumed where it paused instead of restarting.
        assertTrue(Host.player().currentPosition >= 10000)
    }

    @Test
    fun nextAndPreviousFollowRepeatAndShuffle() {
        val player = play(3)
        settings.playingRepeatMode = RepeatMode.REPEAT_NONE.value
        // Under repeat none, next on the last track, 3, does not wrap; playback pauses there.
        click(player, R.id.next_button)
        assertPausedAt(3)

        settings.playingRepeatMode = RepeatMode.REPEAT_ALL.value
        val first = Host.player()
        click(player, R.id.next_button)
        assertPlaying(0)
        // Moving on releases the old MediaPlayer, leaving it in the END state, and a new one plays
        // the next track.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        click(player, R.id.previous_button)
        assertPlaying(3)

        // Repeat one: the buttons still move, a finished track plays again
        settings.playingRepeatMode = RepeatMode.REPEAT_ONE.value
        click(player, R.id.next_button)
        assertPlaying(0)
        // A second past the end, repeat one starts track 0 again.
        idleFor(Host.DURATION + 1000)
        assertPlaying(0)

        settings.playingRepeatMode = RepeatMode.REPEAT_NONE.value
        // Previous on the first track under repeat none stays there, paused.
        click(player, R.id.previous_button)
        assertPausedAt(0)

        settings.isPlayingShuffle = true
        click(player, R.id.next_button)
        // The shuffled position cannot be predicted, so the test only checks that the current one
        // is playing.
        assertPlaying(PlayerActivity.TRACK_POSITION)
    }

    @Test
    fun shuffleAndRepeatTapsChangeTheIconAreSavedAndLeadNext() {
        val player = play(3)
        // From repeat all, one tap selects repeat one and a second selects none, so next on track
        // 3 then stops.
        click(player, R.id.repeat_button)
        assertEquals(R.drawable.ic_repeat_one_active, icon(player, R.id.repeat_button))
        click(player, R.id.repeat_button)
        assertEquals(R.drawable.ic_repeat, icon(player, R.id.repeat_button))
        click(player, R.id.next_button)
        assertPausedAt(3)
        click(player, R.id.shuffle_button)
        assertEquals(R.drawable.ic_shuffle_active, icon(player, R.id.shuffle_button))

        // A restart drops what the process held; the settings come back from storage
        SettingsService::class.java.getDeclaredField("settings").apply { isAccessible = true }.set(null, null)
        // Controls' own reference is cleared too, so neither copy survives and the values must
        // come from preferences.
        Controls::class.java.getDeclaredField("mSettings").apply { isAccessible = true }.set(null, null)
        assertTrue(settings.isPlayingShuffle)
        assertEquals(RepeatMode.REPEAT_NONE.value, settings.playingRepeatMode)
    }

    @Test
    fun lettingGoOfTheSeekBarSeeksToThatPercentage() {
        // 25 is a quarter, so the seek lands at 30000 of 120000 ms.
        val bar = play(0).findViewById<SeekBar>(R.id.progress_bar)
        bar.progress = 25
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Host.idle()
        assertEquals(Host.DURATION / 4, Host.player().currentPosition)
    }

    @Test
    fun aFinishedTrackMovesOnToTheNext() {
        play(1)
        // Under repeat all, a second past the end moves from track 1 on to 2.
        idleFor(Host.DURATION + 1000)
        assertPlaying(2)
    }

    @Test
    fun aRingingCallPauses() {
        play(0)
        // Only the call state changes; after idling, the same track must be paused.
        shadowOf(Host.app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        Host.idle()
        assertPausedAt(0)
    }

    @Test
    fun offlineWithoutAFileToastsAndStopsTheService() {
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Offline and with no downloaded file, opening the player must toast the network error and
        // stop the service.
        val bar = Host.openPlayer(0).findViewById<SeekBar>(R.id.progress_bar)
        assertEquals(Host.app.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)

        // With no player made in this process, letting go of the seek bar does nothing
        Host.mp.set(null, null)
        // The test passes as long as this call does not throw.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    @Test
    fun aStickyRestartWithNoIntentStopsTheService() {
        // The system restarts a killed sticky service in a new process: no intent, no track list
        PlayerActivity.TRACK_LIST = ArrayList()
        val service = Robolectric.buildService(PlayingService::class.java).create().get()
        (service as Service).onStartCommand(null, 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aDownloadedFileThatIsGoneIsForgottenAndTheUrlPlays() {
        // A path in app storage where no file was ever written.
        tracks[1].path = File(Host.app.filesDir, "gone.mp3").path
        tracks[1].save()
        play(1)
        // The stale path is cleared to an empty string, not null, and the URL plays instead.
        assertEquals("", TrackService().tracks[1].path)
        assertPlaying(1)
    }
}
