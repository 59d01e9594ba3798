package com.talrerel.quadenix.android.activities.splashscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.configurator.ConfiguratorController
import app.core.functions.Callback
import app.datalayer.utils.LoadLevel
import app.preferences.AppPreferences
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.core.controller.reporting.CrashReport
import com.talrerel.quadenix.core.data.session.DressingRegistry
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import sdk.preferences.Preferences

/**
 * The launcher: shows the splash while the catalogue is downloaded in the chosen mode, then opens
 * the main screen.
 */
class SplashScreenActivity : Activity() {

    /** How much of the catalogue data the splash downloads; stored by name. */
    enum class SplashscreenDownloadMode { ALL, REQUIRED, REQUIRED_WITH_MINIMAL_DATA, REQUIRED_WITH_PHOTOS }

    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The configurator's download mode until a mode is stored
        val mode = if (Preferences.instance.getString(this, "DOWNLOAD_MODE_ID").isEmpty()) null else AppPreferences.getDownloadMode(this)
        val level = mode?.let { LoadLevel.valueOf(it.name) } ?: ConfiguratorController.getInstance(applicationContext).getDownloadMode()
        loading = Completable.fromAction { DressingRegistry.loader().load(level, Callback { CrashReport.of(it).event.send() }) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { openMainScreen() }
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    private fun openMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
