/*
 * Turns play, pause, next and previous requests into messages for handlers and static track state
 * held on PlayerActivity. One shared instance is created lazily by getInstance, which also loads
 * Settings into a cached copy. playNextSong dereferences that cached copy, so getInstance must run
 * first. Play and pause post a string to PLAY_PAUSE_HANDLER. Track moves update TRACK_POSITION
 * according to the repeat and shuffle settings and then signal TRACK_CHANGE_HANDLER.
 */
package com.fenrenex.alshaarawy.controls

import android.content.Context

import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.model.Settings
import com.fenrenex.alshaarawy.service.PlayingService
import com.fenrenex.alshaarawy.utils.SettingsService
import com.fenrenex.alshaarawy.utils.UtilFunctions

import java.util.Random

class Controls {
    companion object {
        private var mControls: Controls? = null
        private var mSettings: Settings? = null
        private var settingService = SettingsService()


        /**
         * Settings are loaded on the first call and the cached copy is reused after that.
         */
        fun getInstance(): Controls {
            if (mControls == null)
                mControls = Controls()

            if (mSettings == null)
                mSettings = settingService.load()
            return mControls!!
        }
    }


    fun playControl(context: Context) {

        // While PlayerActivity.isPrepared is true, no message is sent.
        if (PlayerActivity.isPrepared)
            return

        val message = context.resources.getString(R.string.play)
        sendMessage(message)
    }

    fun pauseControl(context: Context) {
        if (PlayerActivity.isPrepared)
            return

        val message = context.resources.getString(R.string.pause)
        sendMessage(message)
    }

    fun nextControl(context: Context) {
        playNextSong(context, false, false)
    }
    fun previousControl(context: Context) {
        playNextSong(context, true, false)
    }

    /**
     * The forceMove overloads allow a move even under repeat-one; the plain overloads pass false.
     */
    fun nextControl(context: Context, forceMove: Boolean) {
        playNextSong(context, false, forceMove)
    }
    fun previousControl(context: Context, forceMove: Boolean) {
        playNextSong(context, true, forceMove)
    }

    private fun playNextSong(context: Context, isReverse: Boolean, moveForce: Boolean) {

        // Moves do nothing unless PlayingService is running.
        if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, context))
            return


        mSettings!!.let {
            // Repeat-one without force leaves TRACK_POSITION unchanged, but the track-change
            // handler below is still notified.
            if (it.playingRepeatMode == Settings.RepeatMode.REPEAT_ONE.value && !moveForce) {
//                repeat one without a forced move keeps the current track, even in shuffle mode
            } else {
                // Shuffle picks any index in the list, possibly the current one.
                if (!it.isPlayingShuffle) {
                    if (!isReverse)
                        // With repeat-none, stepping past the last track, or before the first,
                        // pauses instead of wrapping.
                        if (it.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value &&
                            PlayerActivity.TRACK_POSITION == PlayerActivity.TRACK_LIST.size - 1
                        ) {
                            pauseControl(context)
                            return
                        }
                    if (isReverse)
                        if (it.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value
                            && PlayerActivity.TRACK_POSITION == 0
                        ) {
                            pauseControl(context)
                            return
                        }

                    // Adding size-1 modulo size steps back one place. With 5 tracks, position 0 in
                    // reverse gives (0+4)%5=4, and position 4 forward gives (4+1)%5=0.
                    val factor = if (isReverse) PlayerActivity.TRACK_LIST.size - 1 else 1
                    PlayerActivity.TRACK_POSITION = (PlayerActivity.TRACK_POSITION + factor) % PlayerActivity.TRACK_LIST.size
                } else
                    PlayerActivity.TRACK_POSITION = Random().nextInt(PlayerActivity.TRACK_LIST.size)
            }
        }


        // Reached by every branch except the repeat-none pauses; the paused flag is then cleared.
        PlayerActivity.TRACK_CHANGE_HANDLER!!.sendMessage(PlayerActivity.TRACK_CHANGE_HANDLER!!.obtainMessage())
        PlayerActivity.TRACK_PAUSED = false
    }

    private fun sendMessage(message: String) {
        try {
            // Any exception, including a null handler from !!, is swallowed, so the call simply
            // does nothing.
            PlayerActivity.PLAY_PAUSE_HANDLER!!.sendMessage(PlayerActivity.PLAY_PAUSE_HANDLER!!.obtainMessage(0, message))
        } catch (ignored: Exception) {

        }
    }
}
