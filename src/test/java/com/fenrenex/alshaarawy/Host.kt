package com.fenrenex.alshaarawy

import android.app.ActivityManager
import android.content.ComponentName
import android.media.MediaPlayer
import android.os.Looper
import android.widget.ListView

import com.fenrenex.alshaarawy.activity.MainActivity
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.service.PlayingService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** What the device does for the app under Robolectric: media, the service, the looper. */
object Host {
    const val DURATION = 120000

    val app get() = RuntimeEnvironment.getApplication()

    fun register(source: String) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(DURATION, 0))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The launcher, a tap on a row, and the player it starts
    fun openPlayer(position: Int): PlayerActivity {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = launcher.findViewById<ListView>(R.id.track_list_view)
        list.performItemClick(list.getChildAt(position), position, 0)
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    // The service that the app asked for, built, started and listed as running
    fun startService(): PlayingService? {
        val intent = shadowOf(app).nextStartedService ?: return null
        val service = Robolectric.buildService(PlayingService::class.java, intent).create().startCommand(0, 1).get()
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, PlayingService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        idle()
        return service
    }

    // The service's player, which it keeps in its companion
    val mp = PlayingService::class.java.getDeclaredField("mp").apply { isAccessible = true }

    fun player() = mp.get(null) as MediaPlayer

    fun playing() = shadowOf(player()).dataSource
}
