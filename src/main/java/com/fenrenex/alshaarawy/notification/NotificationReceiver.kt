/*
 * Turns the notification's broadcasts into calls on the shared Controls instance, passing along
 * the received context; the delete action stops PlayingService instead. Unknown actions fall
 * through and do nothing.
 */
package com.fenrenex.alshaarawy.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenrenex.alshaarawy.controls.Controls
import com.fenrenex.alshaarawy.service.PlayingService

// Does what the player's buttons do for the playing notification's actions
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val controls = Controls.getInstance()
        when (intent.action) {
            PlayingService.NOTIFY_PREVIOUS -> controls.previousControl(context, true)
            PlayingService.NOTIFY_PLAY -> controls.playControl(context)
            PlayingService.NOTIFY_PAUSE -> controls.pauseControl(context)
            PlayingService.NOTIFY_NEXT -> controls.nextControl(context, true)
            // Dismissing the notification ends the service rather than merely pausing it.
            PlayingService.NOTIFY_DELETE -> context.stopService(Intent(context, PlayingService::class.java))
        }
    }
}
