package app.videoplayer

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import app.core.database.DatabaseProvider
import app.database.query.ColumnValues
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.activities.splashscreen.SplashScreenActivity.SplashscreenDownloadMode
import com.talrerel.quadenix.android.optimumambiance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import testsupport.AppTest
import testsupport.waitFor
import testsupport.Catalogue
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The home screen's video in store mode, on the sample catalogue with a sound of 2 s as the server's video. */
class VideoControlsTest : AppTest() {

    /** A silent WAV of 2 s: 8 kHz, mono, 16 bits. */
    private fun sound(): File = File.createTempFile("video", ".wav").apply {
        deleteOnExit()
        val data = 2 * 8000 * 2
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(2 * 8000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        writeBytes(header.array() + ByteArray(data))
    }

    /** The controls' timer and the player's playback thread. */
    private fun videoThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") || it.name == "ExoPlayer:Playback" }.toSet()

    /** A finger put down on the seek bar, moved to this part of its track and lifted there. */
    private fun drag(bar: SeekBar, part: Float) {
        val y = bar.height / 2f
        val x = bar.paddingLeft + part * (bar.width - bar.paddingLeft - bar.paddingRight)
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to bar.paddingLeft.toFloat(), MotionEvent.ACTION_MOVE to x, MotionEvent.ACTION_UP to x).forEach { (action, at) ->
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, y, 0))
        }
    }

    @Test
    fun inStoreModeTheServersVideoPlaysOverHomeItsControlsDriveThePlayerAndCloseReleasesIt() {
        val start = Catalogue.start(SplashscreenDownloadMode.REQUIRED)
        AppPreferences.setStoreMode(RuntimeEnvironment.getApplication(), true)
        DatabaseProvider.database().insert("version", ColumnValues().apply {
            put("_id", 1L)
            put("video_url", Uri.fromFile(sound()).toString())
        })
        val before = videoThreads()
        val main = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        val frame = main.get().requireViewById<ViewGroup>(R.id.content_frame)
        val video = frame.findViewWithTag<View>("HOME_SCREEN_VIDEO_ID")
        val seekbar = video.requireViewById<SeekBar>(R.id.video_fragment_seekbar)
        val container = video.requireViewById<View>(R.id.video_fragment_video_container)
        // one timer, one player
        val started = videoThreads() - before
        assertEquals(listOf("ExoPlayer:Playback", "Timer"), started.map { it.name.substringBefore('-') }.sorted())

        // the sound is read whole at once and, here, played to its end at once
        waitFor("the end") { seekbar.progress == 1000 }
        assertEquals(1000, seekbar.secondaryProgress)

        // a tap pauses; a drag to three quarters of the bar seeks there, 1.5 s of 2 s, where the
        // paused player stays
        container.performClick()
        drag(seekbar, 0.75f)
        val dragged = seekbar.progress
        assertTrue("$dragged", dragged in 740..760)
        val until = System.currentTimeMillis() + 1_200
        waitFor("two updates") { System.currentTimeMillis() > until }
        assertEquals(dragged, seekbar.progress)
        // another tap plays it to its end again
        container.performClick()
        waitFor("the end again") { seekbar.progress == 1000 }

        // close removes the video; its timer and its player's thread end
        video.requireViewById<View>(R.id.video_fragment_close).performClick()
        assertNull(frame.findViewWithTag<View>("HOME_SCREEN_VIDEO_ID"))
        started.forEach { it.join(5_000) }
        assertEquals(emptyList<Thread>(), started.filter { it.isAlive })
    }
}
