/*
 * Runs the player screen for one track of a shared list and passes button taps to a playing
 * service and a shared Controls instance. The track list, position, paused flag, handlers,
 * settings and view references all live in the companion object, so changeUI, updateUI and
 * changeButton can be called without an activity instance. onCreate must fill TRACK_POSITION,
 * TRACK_LIST and settings before initViews, because initViews indexes the list and changeButton
 * reads settings. onResume installs the handler that CustomHandler uses to draw buffer time and
 * seek position.
 */
package com.fenrenex.alshaarawy.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.fenrenex.alshaarawy.R
import com.fenrenex.alshaarawy.controls.Controls
import com.fenrenex.alshaarawy.model.Settings
import com.fenrenex.alshaarawy.model.Settings.RepeatMode
import com.fenrenex.alshaarawy.model.Track
import com.fenrenex.alshaarawy.service.PlayingService
import com.fenrenex.alshaarawy.utils.UtilFunctions.checkInternetConnection
import com.fenrenex.alshaarawy.utils.UtilFunctions.getDuration
import com.fenrenex.alshaarawy.utils.UtilFunctions.isServiceRunning

class PlayerActivity : CommonActivity(), View.OnClickListener {

    /**
     * Shared instance that receives play, pause, next and previous taps, always with the
     * application context.
     */
    private val controls = Controls.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_player)

        showInterstitial()

        // Falls back to 0 when the launching intent has no "trackPos" extra.
        TRACK_POSITION = intent.getIntExtra("trackPos", 0)
        TRACK_LIST = trackService.tracks
        // Must be loaded before initViews, since changeButton reads this lateinit field and would
        // throw if it were unset.
        settings = settingsService.load()
        initViews()
    }

    private fun initViews() {

        // Stored in companion fields so the static update methods can reach them, and each new
        // screen overwrites the previous screen's references.
        durationTextView = findViewById(R.id.duration_text_view)
        playButton = findViewById(R.id.play_button)
        pauseButton = findViewById(R.id.pause_button)
        repeatButton = findViewById(R.id.repeat_button)
        shuffleButton = findViewById(R.id.shuffle_button)
        titleTextView = findViewById(R.id.track_title_text_view)
        bufferDurationTextView = findViewById(R.id.buffer_duration_text_view)
        progressBar = findViewById(R.id.progress_bar)

        findViewById<View>(R.id.play_button).setOnClickListener(this)
        findViewById<View>(R.id.pause_button).setOnClickListener(this)
        findViewById<View>(R.id.repeat_button).setOnClickListener(this)
        findViewById<View>(R.id.shuffle_button).setOnClickListener(this)
        findViewById<View>(R.id.next_button).setOnClickListener(this)
        findViewById<View>(R.id.previous_button).setOnClickListener(this)

        updatePageTitle()

        findViewById<View>(R.id.progress_bar).setPadding(0, 0, 0, 0)

        findViewById<SeekBar>(R.id.progress_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only the position at release is sent, so dragging does not seek on every step;
                // progressBar is this same seek bar, read through the companion field.
                PlayingService.changeSeekBar(progressBar.progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
        })

        val track = TRACK_LIST[TRACK_POSITION]

        // With no connection and a null or empty path, the track cannot be played. The screen
        // shows a toast, stops the service and returns before the duration label, the service
        // start and the UI refresh run.
        if (!checkInternetConnection(this) && (track.path == null || track.path?.isEmpty()!!)) {
            Toast.makeText(this, resources.getString(R.string.network_connection_error), Toast
                    .LENGTH_LONG).show()

            try {
                stopService(Intent(this, PlayingService::class.java))
            } catch (e: Exception) {
                stopService(Intent(this, PlayingService::class.java))
            }

            return
        }

        // Throws if the track has no duration.
        findViewById<TextView>(R.id.duration_text_view).text = getDuration(track.duration!!)

        // A fresh service start clears the paused flag; if the service is already running, an
        // empty message goes to TRACK_CHANGE_HANDLER, which must be non-null or the !! throws.
        if (!isServiceRunning(PlayingService::class.java.name, applicationContext)) {
            startService(Intent(applicationContext, PlayingService::class.java))

            TRACK_PAUSED = false
        } else {
            TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
        }

        updateUI()
        changeButton()
    }

    override fun onClick(view: View) {
        // Each branch tests identity against a fresh findViewById lookup, so only the exact view
        // instances from this layout match.
        if (view === findViewById<View>(R.id.play_button)) {
            if (!isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                startService(Intent(applicationContext, PlayingService::class.java))
            } else {
                // When paused, this sends what=0 with the pause string as obj. Otherwise it asks
                // for a track change.
                if (TRACK_PAUSED) {
                    val message = PLAY_PAUSE_HANDLER!!.obtainMessage(0, resources.getString(R.string.pause))
                    PLAY_PAUSE_HANDLER?.sendMessage(message)
                } else {
                    TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
                }
            }

            // Cleared after every play tap, whichever branch ran above.
            TRACK_PAUSED = false

            controls.playControl(applicationContext)
        } else if (view === findViewById<View>(R.id.pause_button)) {
            controls.pauseControl(applicationContext)
        } else if (view === findViewById<View>(R.id.next_button)) {
            controls.nextControl(applicationContext, true)
            // Re-reads TRACK_POSITION after the control call, so the title follows whatever
            // position that call left behind.
            updatePageTitle()
        } else if (view === findViewById<View>(R.id.previous_button)) {
            controls.previousControl(applicationContext, true)
            updatePageTitle()
        } else if (view === findViewById<View>(R.id.shuffle_button)) {
            // The toggle is saved right away, and the icon is set here directly rather than
            // through changeButton.
            settings.isPlayingShuffle = !settings.isPlayingShuffle
            settings.save()

            if (settings.isPlayingShuffle) {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle_active)
            } else {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle)
            }
        } else if (view === findViewById<View>(R.id.repeat_button)) {
            var repeatMode: RepeatMode? = null
            var repeatIcon = 0

            // Each tap cycles NONE -> ALL -> ONE -> NONE. A stored value outside these three
            // leaves repeatMode null, and repeatMode!! below throws.
            when (settings.playingRepeatMode) {
                RepeatMode.REPEAT_NONE.value -> {
                    repeatMode = RepeatMode.REPEAT_ALL
                    repeatIcon = R.drawable.ic_repeat_active
                }
                RepeatMode.REPEAT_ALL.value -> {
                    repeatMode = RepeatMode.REPEAT_ONE
                    repeatIcon = R.drawable.ic_repeat_one_active
                }
                RepeatMode.REPEAT_ONE.value -> {
                    repeatMode = RepeatMode.REPEAT_NONE
                    repeatIcon = R.drawable.ic_repeat
                }
            }

            findViewById<ImageButton>(R.id.repeat_button).setImageResource(repeatIcon)

            settings.playingRepeatMode = repeatMode!!.value
            settings.save()
        }
    }

    override fun onResume() {
        super.onResume()

        // Hides only one of the two buttons. When the service is running, changeButton below then
        // sets both buttons.
        if (TRACK_PAUSED) {
            findViewById<View>(R.id.pause_button).visibility = View.GONE
        } else {
            findViewById<View>(R.id.play_button).visibility = View.GONE
        }

        findViewById<View>(R.id.buffer_duration_text_view).visibility = View.VISIBLE

        // A new handler is made on each resume, tied to the looper of the thread that creates it,
        // here the main thread.
        PROGRESSBAR_HANDLER = CustomHandler()

        // Any exception is swallowed, for example from an empty list or an unset lateinit view,
        // and the screen is left as it was.
        try {
            if (isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                updateUI()
                changeButton()

                findViewById<TextView>(R.id.duration_text_view).text = getDuration(TRACK_LIST[TRACK_POSITION].duration!!)
            }

            // Runs whether or not the service is running, so the buttons always follow
            // TRACK_PAUSED when nothing above throws.
            changeButton()
        } catch (ignored: Exception) {
        }

    }

    // Receives [bufferedTime, _, progress] arrays and updates the buffer label and seek bar
    class CustomHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // msg.obj must be an array holding Ints at index 0 and 2, or the casts throw; index 1
            // is ignored. For example, [45000, x, 30] shows getDuration(45000) and sets the
            // progress to 30.
            val values = msg.obj as Array<Any>
            bufferDurationTextView.text = getDuration(values[0] as Int)

            if (values[2] == 0) {
                progressBar.progress = 0
            } else progressBar.progress = values[2] as Int
        }
    }

    companion object {

        /**
         * Starts true, so the first screen shows the play button until the service is started.
         */
        var TRACK_PAUSED = true
        /**
         * This class never assigns these two handlers, and both are dereferenced with !!, so they
         * must be set before the paths that use them run.
         */
        var TRACK_CHANGE_HANDLER: Handler? = null
        var PLAY_PAUSE_HANDLER: Handler? = null
        var PROGRESSBAR_HANDLER: Handler? = null
        /**
         * Empty until onCreate fills it; any indexing before then throws.
         */
        var TRACK_LIST: List<Track> = ArrayList()
        var TRACK_POSITION: Int = 0
        lateinit var durationTextView: TextView
        lateinit var playButton: ImageButton
        lateinit var pauseButton: ImageButton
        lateinit var titleTextView: TextView
        lateinit var bufferDurationTextView: TextView
        lateinit var progressBar: SeekBar
        lateinit var repeatButton: ImageButton
        lateinit var shuffleButton: ImageButton
        lateinit var settings: Settings
        var isPrepared: Boolean = false

        /**
         * Refreshes the title first, then the button and icon states.
         */
        fun changeUI() {
            updateUI()
            changeButton()
        }

        fun updateUI() {
            titleTextView.text = TRACK_LIST[TRACK_POSITION].title
            updatePageTitle()
        }

        private fun updatePageTitle() {
            val track = TRACK_LIST[TRACK_POSITION]
            setToolbarTitle(track.title)
        }

        /**
         * Sets the play/pause visibility from TRACK_PAUSED and the repeat and shuffle icons from
         * the saved settings.
         */
        fun changeButton() {
            if (TRACK_PAUSED) {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            } else {
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
            }

            var repeatIcon = 0

            // Uses the same mode-to-icon mapping that a repeat tap applies after cycling, so both
            // always show the same icon for a given mode. An unknown value leaves the icon at 0.
            when (settings.playingRepeatMode) {
                RepeatMode.REPEAT_NONE.value -> repeatIcon = R.drawable.ic_repeat

                RepeatMode.REPEAT_ALL.value -> repeatIcon = R.drawable.ic_repeat_active

                RepeatMode.REPEAT_ONE.value -> repeatIcon = R.drawable.ic_repeat_one_active
            }
            repeatButton.setImageResource(repeatIcon)

            shuffleButton.setImageResource(if (settings.isPlayingShuffle) R.drawable.ic_shuffle_active else R.drawable.ic_shuffle)
        }
    }
}
