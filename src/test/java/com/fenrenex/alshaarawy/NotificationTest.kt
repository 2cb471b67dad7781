/*
 * Checks that the foreground notification's actions drive the player and that the notification is
 * rebuilt to match. Actions are indexed in build order: 0 previous, 1 play or pause, 2 next.
 */
package com.fenrenex.alshaarawy

import android.app.Notification

import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.service.PlayingService
import com.fenrenex.alshaarawy.utils.TrackService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @Test
    fun theNotificationShowsTheTrackAndItsActionsDriveThePlayer() {
        // Every URL is registered so that any track reached by next or previous can be prepared.
        TrackService().tracks.forEach { Host.register(it.url!!) }
        Host.openPlayer(0)
        val service = shadowOf(Host.startService()!!)
        // A lambda, so each call reads the latest notification the service posted.
        val notification = { service.lastForegroundNotification }
        fun send(action: Int) {
            notification().actions[action].actionIntent.send()
            Host.idle()
        }
        assertFalse(service.isForegroundStopped)
        assertEquals("Lecture 1", notification().extras.getString(Notification.EXTRA_TITLE))

        send(2)
        assertEquals(1, PlayerActivity.TRACK_POSITION)
        assertEquals("Lecture 2", notification().extras.getString(Notification.EXTRA_TITLE))
        // Index 1 toggles: it pauses, and after the rebuild the same slot plays again.
        send(1)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertFalse(Host.player().isPlaying)
        send(1)
        assertTrue(Host.player().isPlaying)
        send(0)
        assertEquals(0, PlayerActivity.TRACK_POSITION)

        // Firing the delete intent, as a dismissal would, must stop the service.
        notification().deleteIntent.send()
        Host.idle()
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }
}
