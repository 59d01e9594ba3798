/*
 * Stand-ins for the configurator SDK's helpers (the SDK can't be had): colours, debug, direct-send
 * and tutorial settings, PNG files of pixmaps, and opening a web address.
 */
package com.vendor.suite.android.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import sdk.preferences.Preferences
import java.io.File
import java.util.zip.Deflater

object ColorTools {
    fun toGdxColor(context: Context, @ColorRes colorRes: Int): Color =
        Color().also { Color.argb8888ToColor(it, ContextCompat.getColor(context, colorRes)) }
}

object DebugSettings {
    /** Whether the SDK's debug download screen is offered; set by a debug build only. */
    var debugDownloadEnabled = false
}

object DirectSendSettings {
    fun isEnabled(context: Context) = Preferences.instance.getBoolean(context, "DIRECT_SEND_ENABLED")
}

object TutorialSettings {
    fun needs3dTutorial(context: Context) = !Preferences.instance.getBoolean(context, "TUTORIAL_3D_DONE")
}

object PixmapFiles {
    /**
     * Writes the pixmap as "<name>.png" in the folder, made if needed, turned upside down when
     * asked; without transparency its pixels are made opaque first.
     */
    fun save(pixmap: Pixmap, folder: File, name: String, flipY: Boolean, transparent: Boolean): File? {
        if (!folder.isDirectory && !folder.mkdirs()) return null
        val file = File(folder, if (name.endsWith(".png")) name else "$name.png")
        val output = if (transparent) pixmap else Pixmap(pixmap.width, pixmap.height, Pixmap.Format.RGB888).apply {
            blending = Pixmap.Blending.None
            drawPixmap(pixmap, 0, 0)
        }
        try {
            PixmapIO.writePNG(FileHandle(file), output, Deflater.DEFAULT_COMPRESSION, flipY)
        } finally {
            if (output !== pixmap) output.dispose()
        }
        return file
    }
}

object UrlOpener {
    /** Opens the address in the browser; false when nothing can open it. */
    fun open(activity: Activity, url: String): Boolean = try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
