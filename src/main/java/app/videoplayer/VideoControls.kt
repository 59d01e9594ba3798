package app.videoplayer

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.talrerel.quadenix.android.optimumambiance.R
import java.util.Timer
import java.util.TimerTask

internal class VideoControls(videoView: View, private val externalListener: ControlsExternalListener) {
    /** The player the controls drive, handed in by their owner. */
    var player: SimpleExoPlayer? = null
    private var progressTimer: Timer? = null
    private val mainThread = Handler(Looper.getMainLooper())
    private val seekbar: SeekBar?
    private val loadingView: View
    private var isDragging = false
    var isAutoRestartEnabled: Boolean = false
    interface ControlsExternalListener {
        fun onCloseRequested()
    }
    /**
     * Asks the external listener to close the player
     */
    fun close() {
        stopProgressTimer()
        externalListener.onCloseRequested()
    }
    fun startProgressTimer() {
        // A timer started before stops, so only one updates the progress.
        progressTimer?.cancel()
        progressTimer = Timer().apply {
            // The task first runs right away, then every 500 ms, on the Timer's own thread, so the
            // update itself is posted to the main thread, where the player and the views live.
            schedule(object : TimerTask() {
                override fun run() {
                    mainThread.post { updateProgressState() }
                }
            }, 0, 500)
        }
    }

    /** Stops the progress updates, when the controls close or their player is released. */
    fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun updateProgressState() {
        // While the thumb is held, timer updates are skipped so they don't pull it away from the
        // finger.
        if (isDragging) return
        val player = player
        if (player == null || seekbar == null) return
        // The loading view shows while the player waits for its data.
        loadingView.visibility = if (player.playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        if (player.duration > 0) {
            // This maps position to 0..1000. For example, 30000 of 120000 ms gives 250. The math
            // is done in Long, and the check skips an unknown or zero duration.
            seekbar.progress = (1000 * player.currentPosition / player.duration).toInt()
        }
        // The buffered percentage (0..100) is scaled to 0..1000. For example, 45 gives 450.
        seekbar.secondaryProgress = 10 * player.bufferedPercentage
    }
    init {
        videoView.requireViewById<View>(R.id.video_fragment_close).setOnClickListener { close() }
        videoView.requireViewById<View>(R.id.video_fragment_video_container).setOnClickListener {
            player?.let { it.playWhenReady = !it.playWhenReady }
        }
        this.loadingView = videoView.requireViewById(R.id.video_fragment_loadingview)
        this.seekbar = videoView.findViewById(R.id.video_fragment_seekbar)
        seekbar!!.max = 1000
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by the timer also lands here. Only user drags seek, so timer
                // updates don't cause seeks.
                if (!fromUser) return
                // we need to get the current player local variable to avoid a smart cast error
                val player = player ?: return
                // This is the inverse of the progress mapping. For example, 250 with a duration of
                // 120000 ms seeks to 30000.
                player.seekTo(progress * player.duration / 1000)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isDragging = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isDragging = false
                updateProgressState()
            }
        })
    }
}
