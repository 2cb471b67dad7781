/*
 * Builds the foreground notification for PlayingService from PlayerActivity's static state: the
 * title of TRACK_LIST at TRACK_POSITION, and a play or pause action chosen by TRACK_PAUSED. Every
 * action is a broadcast to NotificationReceiver, named by one of PlayingService's action strings.
 * The content does not update itself, so createPlayingNotification must be called again after the
 * track or the paused state changes.
 */
package com.fenrenex.alshaarawy.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent

import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.service.PlayingService

class PlayingNotification(private val service: Service) {

    init {
        // Low importance shows the notification without sound. Recreating an existing channel does
        // not fail, so every construction can do it.
        val channel = NotificationChannel(CHANNEL, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        service.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    // Shows the current track with previous, play or pause, and next, and keeps the service in the foreground
    fun createPlayingNotification() {
        // Tapping the notification reopens the player on the current track position.
        val player = Intent(service, PlayerActivity::class.java).putExtra("trackPos", PlayerActivity.TRACK_POSITION)
        val notification = Notification.Builder(service, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION].title)
            .setContentIntent(PendingIntent.getActivity(service, 0, player, PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(R.drawable.ic_previous, service.getString(R.string.previous), action(PlayingService.NOTIFY_PREVIOUS))
            .addAction(
                if (PlayerActivity.TRACK_PAUSED) R.drawable.ic_play else R.drawable.ic_pause,
                service.getString(if (PlayerActivity.TRACK_PAUSED) R.string.play else R.string.pause),
                action(if (PlayerActivity.TRACK_PAUSED) PlayingService.NOTIFY_PLAY else PlayingService.NOTIFY_PAUSE)
            )
            .addAction(R.drawable.ic_next, service.getString(R.string.next), action(PlayingService.NOTIFY_NEXT))
            .setDeleteIntent(action(PlayingService.NOTIFY_DELETE))
            .build()
        service.startForeground(NOTIFICATION_ID, notification)
    }

    private fun action(name: String): PendingIntent {
        // All actions share request code 0; their distinct action strings keep the PendingIntents
        // apart.
        return PendingIntent.getBroadcast(service, 0, Intent(service, NotificationReceiver::class.java).setAction(name), 0)
    }

    companion object {
        private const val CHANNEL = "playing"
        private const val NOTIFICATION_ID = 1
    }
}
