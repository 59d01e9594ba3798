package com.talrerel.quadenix.android.util

import android.content.Context
import android.os.Environment
import java.io.File

/** Where the app's photos are saved: its pictures folder. */
object PictureStorage {
    fun pictureFile(context: Context, name: String) = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)
}
