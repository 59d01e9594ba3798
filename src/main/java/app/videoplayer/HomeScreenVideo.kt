package app.videoplayer

import android.app.Activity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The server's video over the home screen, with its controls, while the home video flag is set
 * (store mode sets it).
 */
internal object HomeScreenVideo {
    /** The video view's tag, by which BaseActivity.remove takes it away. */
    const val SCREEN_ID = "HOME_SCREEN_VIDEO_ID"

    /**
     * Plays the url in a video view over content_frame, tagged with [SCREEN_ID]; nothing when one
     * shows already. The controls' close request goes to onClose, which removes the view; once the
     * view is out of the window (removed, or its activity gone) the timer stops and the player is
     * released.
     */
    fun show(activity: Activity, url: String, onClose: () -> Unit) {
        val frame = activity.findViewById<ViewGroup>(R.id.content_frame) ?: return
        if (frame.findViewWithTag<View>(SCREEN_ID) != null) return
        val videoView = LayoutInflater.from(activity).inflate(R.layout.fragment_video, frame, false)
        videoView.tag = SCREEN_ID
        val player = SimpleExoPlayer.Builder(activity).build()
        player.setVideoTextureView(videoView.findViewById<TextureView>(R.id.video_fragment_surface))
        val controls = VideoControls(videoView, object : VideoControls.ControlsExternalListener {
            override fun onCloseRequested() = onClose()
        })
        controls.player = player
        videoView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}

            override fun onViewDetachedFromWindow(view: View) {
                controls.stopProgressTimer()
                player.release()
            }
        })
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        controls.startProgressTimer()
        frame.addView(videoView)
    }
}
