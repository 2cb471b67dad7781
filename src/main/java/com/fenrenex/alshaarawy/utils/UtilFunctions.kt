/*
 * Stateless helpers: network state, duration text, a running-service check, and whether a track's
 * file exists.
 */
package com.fenrenex.alshaarawy.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager

import com.fenrenex.alshaarawy.model.Track

import java.io.File

object UtilFunctions {

    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    // 65000 ms gives 01:05; the hours are shown when there are any, as in 1:01:05
    fun getDuration(milliseconds: Int): String {
        // Minutes wrap at 60 because hours are printed separately: 3725000 ms gives 1:02:05.
        val seconds = milliseconds / 1000
        val minutesAndSeconds = String.format("%02d:%02d", seconds / 60 % 60, seconds % 60)
        return if (seconds >= 3600) "${seconds / 3600}:$minutesAndSeconds" else minutesAndSeconds
    }

    fun isServiceRunning(className: String, context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Compares fully qualified class names; recent Android versions report only the caller's
        // own services here.
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == className }
    }

    fun isTrackDownloadedBefore(track: Track): Boolean {
        // Null or empty paths count as not downloaded, and so does a recorded path whose file is
        // gone.
        return !track.path.isNullOrEmpty() && File(track.path!!).exists()
    }
}
