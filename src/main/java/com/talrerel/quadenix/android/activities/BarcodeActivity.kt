package com.talrerel.quadenix.android.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.talrerel.quadenix.android.activities.fragments.BarCodeFragment
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * The barcode screen, opened by the home screen's QR-codes shortcut: the camera's preview, whose
 * barcodes open their furniture.
 */
class BarcodeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.barcodes)
        setNavigationIcon(NavigationIcon.BACK)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, BarCodeFragment.newInstance()).commit()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BarcodeActivity::class.java))
        }
    }
}
