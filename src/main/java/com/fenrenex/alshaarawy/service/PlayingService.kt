/*
 * Plays the track at PlayerActivity.TRACK_POSITION through one MediaPlayer kept in the companion
 * object, taking a local file when the track has a path and its url otherwise. onStartCommand
 * starts the current track and installs two handlers on PlayerActivity: the track-change handler
 * replays whatever TRACK_POSITION points to, and the play/pause handler sets TRACK_PAUSED and
 * toggles the player. Once playback starts, a Timer ticks every second into CustomHandler, which
 * sends position, duration and percentage to PROGRESSBAR_HANDLER. Ringing or an active call sends
 * a pause message through PLAY_PAUSE_HANDLER, so the listener relies on onStartCommand having run
 * first.
 */
package com.fenrenex.alshaarawy.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast

import com.fenrenex.alshaarawy.AudioApplication
import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.activity.PlayerActivity
import com.fenrenex.alshaarawy.controls.Controls
import com.fenrenex.alshaarawy.model.Track
import com.fenrenex.alshaarawy.notification.PlayingNotification
import com.fenrenex.alshaarawy.utils.TrackService
import com.fenrenex.alshaarawy.utils.UtilFunctions

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class PlayingService : Service() {

    private val mainTask: MainTask = MainTask()

    /**
     * Only ringing and off-hook states act, so when the call goes back to idle, playback stays
     * paused until the user resumes it.
     */
    private var phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // phone ringing or in a call
                PlayerActivity.PLAY_PAUSE_HANDLER!!.sendMessage(PlayerActivity.PLAY_PAUSE_HANDLER!!.obtainMessage(0, resources.getString(R.string.pause)))
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * This is created while the service is constructed on the main thread, so its messages,
     * including the timer ticks, are handled on that looper.
     */
    private val handler: CustomHandler = CustomHandler()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        playingNotification = PlayingNotification(this)
        trackService = TrackService()
        val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        super.onCreate()
    }


    /**
     * The track is read before preparing, so the duration is saved to the track that was current
     * at call time. When preparation finishes, the completion listener moves to the next track and
     * togglePlayPause starts playback, or leaves it paused if TRACK_PAUSED is set.
     */
    private fun initMediaPlayer(url: String) {
        // Any earlier player is stopped, released and dropped before the new one is made.
        releasePlayer()
        mp = MediaPlayer()
        mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        val track = PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION]
        try {
            mp!!.setDataSource(url)
            mp!!.prepareAsync()
            mp!!.setOnPreparedListener { mp ->
                track.duration = mp.duration
                track.save()
                PlayerActivity.durationTextView.text = UtilFunctions.getDuration(track.duration!!)
                mp.setOnCompletionListener { Controls.getInstance().nextControl(applicationContext) }
                togglePlayPause()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    private var playingNotification: PlayingNotification? = null
    private lateinit var trackService: TrackService

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed hands a null intent and an empty track
        // list, so there is nothing to play.
        if (intent == null) {
            stopSelf()
            return Service.START_NOT_STICKY
        }
        playSong(PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION])
        playingNotification!!.createPlayingNotification()

        // TRACK_POSITION is read when the message arrives, so senders must update it first.
        // Exceptions from playSong or changeUI are printed and never reach the sender.
        PlayerActivity.TRACK_CHANGE_HANDLER = Handler { msg ->
            val track = PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION]
            playingNotification!!.createPlayingNotification()
            try {
                playSong(track)
                PlayerActivity.changeUI()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            false
        }

        // An incoming "pause" while playing sets TRACK_PAUSED, and togglePlayPause pauses and
        // shows the play button. stopForeground(false) keeps the notification. Text matching
        // neither string leaves TRACK_PAUSED unchanged and just toggles.
        PlayerActivity.PLAY_PAUSE_HANDLER = Handler { msg ->
            val text = msg.obj as String
            if (mp == null) {
                return@Handler false
            }
            if (text.equals(resources.getString(R.string.play), ignoreCase = true)) {
                PlayerActivity.TRACK_PAUSED = false
            } else if (text.equals(resources.getString(R.string.pause), ignoreCase = true)) {
                PlayerActivity.TRACK_PAUSED = true
            }
            playingNotification!!.createPlayingNotification()
            togglePlayPause()
            if (PlayerActivity.TRACK_PAUSED) {
                stopForeground(false)
            }
            PlayerActivity.changeButton()
            false
        }
        // A sticky restart can come back with a null intent, which the check at the top handles.
        return Service.START_STICKY
    }

    /**
     * Stopping with LISTEN_NONE ends the call-state registration made in onCreate.
     */
    override fun onDestroy() {
        releasePlayer()
        timer?.cancel()
        timer = null
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    /**
     * stop, reset and release run in that order. Clearing mp makes the progress handler and
     * changeSeekBar skip work until a new player exists.
     */
    private fun releasePlayer() {
        if (mp != null) {
            mp!!.stop()
            mp!!.reset()
            mp!!.release()
            mp = null
        }
    }

    /**
     * A track with a path whose file still exists plays from disk. A missing file clears the path
     * and saves it, then falls back to the url if online, or otherwise shows a toast and stops the
     * service. With no path, the url is used only when online.
     */
    private fun playSong(track: Track) {
        var url: String? = null
        // 1. check if the track is in device and play it from phone
        val localTrack = checkTrackDownloaded(track)
        if (localTrack) {
            url = track.path
            // check if file has removed
            val f = File(url!!)
            if (!f.exists()) {
                track.path = ""
                trackService.updateTrack(track)
                //check network connection and play online
                if (UtilFunctions.checkInternetConnection(this)) {
                    url = track.url
                } else {
                    url = null
                    Toast.makeText(this, resources.getString(R.string.network_connection_error), Toast.LENGTH_LONG).show()
                    try {
                        stopService(Intent(this@PlayingService, PlayingService::class.java))
                    } catch (e: Exception) {
                        stopService(Intent(this@PlayingService, PlayingService::class.java))
                    }
                }
            }
        }
        // 2. the track is not downloaded, play it from the internet
        else {
            //check network connection and play online
            if (UtilFunctions.checkInternetConnection(this)) {
                url = track.url
            } else {
                Toast.makeText(this, resources.getString(R.string.network_connection_error), Toast.LENGTH_LONG).show()
            }
        }

        // Without a usable url, no new player is made and any earlier player keeps its state.
        if (url != null && url != "") {
            initMediaPlayer(url)
        }
    }

    /**
     * Only the path string is checked here; playSong checks whether the file really exists.
     */
    private fun checkTrackDownloaded(track: Track): Boolean {
        if (track.path == null || "" == track.path) {
            return false
        }
        return true
    }

    /**
     * This needs mp to be non-null. Even after start, the TRACK_PAUSED check pauses again, so
     * starting while paused leaves the player paused but may still create the timer.
     */
    fun togglePlayPause() {
        if (mp!!.isPlaying) {
            mp!!.pause()
        } else {
            mp!!.start()
            // One timer is made for the service, so progress ticks keep coming every 1000 ms across
            // track changes; it is cancelled when the service is destroyed.
            if (timer == null) {
                timer = Timer()
                timer!!.scheduleAtFixedRate(mainTask, 0, 1000)
            }
            PlayerActivity.pauseButton.visibility = View.VISIBLE
            PlayerActivity.playButton.visibility = View.GONE
        }
        if (PlayerActivity.TRACK_PAUSED) {
            mp!!.pause()
            PlayerActivity.pauseButton.visibility = View.GONE
            PlayerActivity.playButton.visibility = View.VISIBLE
        }
    }


    /**
     * This runs on the Timer thread and only posts a message, so MediaPlayer and view access
     * happen on the handler's looper.
     */
    private inner class MainTask : TimerTask() {
        override fun run() {
            handler.sendEmptyMessage(0)
        }
    }

    /**
     * The percentage is position*100/duration, e.g. 30000 ms of 120000 gives 25. A zero duration
     * or a player in a bad state throws, and the values fall back to 0, 10000 and 0. A null
     * PROGRESSBAR_HANDLER is swallowed.
     */
    private class CustomHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (mp != null) {
                var progressMin: Int
                var progressMax: Int
                var progressPercentage: Int
                try {
                    progressMin = mp!!.currentPosition
                    progressMax = mp!!.duration
                    progressPercentage = progressMin * 100 / progressMax
                } catch (e: Exception) {
                    progressMin = 0
                    progressMax = 10000
                    progressPercentage = 0
                }

                try {
                    PlayerActivity.PROGRESSBAR_HANDLER!!.sendMessage(PlayerActivity.PROGRESSBAR_HANDLER!!.obtainMessage(0, arrayOf(progressMin, progressMax, progressPercentage)))
                } catch (ignored: Exception) {
                }

            }
        }
    }

    companion object {

        /**
         * Being static, the player and timer are shared with the static CustomHandler and
         * changeSeekBar, and they outlive any single service instance.
         */
        private var mp: MediaPlayer? = null
        private var timer: Timer? = null

        /**
         * Each action is the package name plus a suffix, built when the companion first loads, so
         * AudioApplication.appContext must already be set.
         */
        val NOTIFY_PREVIOUS = getNotifyString(".previous")
        val NOTIFY_DELETE = getNotifyString(".delete")
        val NOTIFY_PAUSE = getNotifyString(".pause")
        val NOTIFY_PLAY = getNotifyString(".play")
        val NOTIFY_NEXT = getNotifyString(".next")

        private fun getNotifyString(action: String): String {
            return AudioApplication.appContext!!.packageName + action
        }

        /**
         * position is a percentage of the current track's stored duration: 40 on 180000 ms seeks
         * to 72000 ms. When there is no player, nothing happens.
         */
        fun changeSeekBar(position: Float) {
            mp?.seekTo(((PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION].duration!! * (position / 100)).toInt()))
        }
    }

}
