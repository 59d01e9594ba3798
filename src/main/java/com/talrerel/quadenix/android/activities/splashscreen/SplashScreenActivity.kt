package com.talrerel.quadenix.android.activities.splashscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.talrerel.quadenix.android.activities.MainActivity
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The launcher: shows the splash, then opens the main screen.
 */
class SplashScreenActivity : Activity() {

    /** How much of the catalogue data the splash downloads; stored by name. */
    enum class SplashscreenDownloadMode { ALL, REQUIRED, REQUIRED_WITH_MINIMAL_DATA, REQUIRED_WITH_PHOTOS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        openMainScreen()
    }

    private fun openMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
