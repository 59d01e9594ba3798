/*
 * Shows a live back-camera preview that scans barcodes and hands the detections to the barcodes
 * controller. When the fragment attaches, it fetches that controller and starts loading it if it
 * is not ready. After layout, it sets up the sight overlay and builds the detector and camera
 * source. onResume then starts that source in the preview, and onPause stops it. The tracker
 * factory holds the controller from camera creation until onDestroy clears it.
 */
package com.talrerel.quadenix.android.activities.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.internal.measurement.AppHelpers
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.talrerel.quadenix.android.activities.controllers.CatalogController
import com.talrerel.quadenix.android.interfaces.controllers.BarcodesController
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.camera.BarcodeTrackerFactory
import com.talrerel.quadenix.android.util.camera.CameraSourcePreview
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.TalrerelAnimatedView

class BarCodeFragment : BaseFragment<BarCodeFragment.BarCodeView>() {
    private var controller: BarcodesController? = null

    private val trackerFactory = BarcodeTrackerFactory()
    private var cameraSource: CameraSource? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val barcodes = controllers().get(ControllerBase.CatalogVisualization.BARCODES) as BarcodesController
        controller = barcodes
        // Loading goes through CatalogController, so whatever is registered under BARCODES must
        // also be a CatalogController, or this cast throws ClassCastException.
        barcodes.isReady.let { if (!it) (controller as CatalogController).load() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_barcode)
        runAfterLayout {
            preview.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            sight.setPainter(
                TalrerelAnimatedView.SightPainter(
                    resources.getDimensionPixelSize(R.dimen.barcode_detection_sight_size),
                    resources.getDimensionPixelSize(R.dimen.barcode_detection_sight_thickness)
                )
            )

            // Runs only after layout so the preview and sight views exist; it also reads
            // controller and context, so the fragment must still be attached.
            createCamera(this@BarCodeFragment)
        }
        return view
    }

    override fun onDestroyView() {
        // Released while the views still exist.
        withViews { preview.release() }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the controller reference that createCamera gave the tracker factory.
        trackerFactory.setController(null)
    }

    override fun onDetach() {
        super.onDetach()
        controller = null
    }

    override fun onPause() {
        super.onPause()
        runAfterLayout { preview.stop() }
    }

    override fun onResume() {
        super.onResume()
        // The preview starts only once createCamera has stored a camera source; if there is none,
        // nothing happens.
        runAfterLayout { cameraSource?.let { preview.start(it) } }
    }

    class BarCodeView(
        root: View
    ) : FragmentViewContent(root) {
        /**
         * Looked up on first use and then cached for the lifetime of this BarCodeView.
         */
        internal val preview: CameraSourcePreview by lazy {
            findView(R.id.fragment_barcode_preview) as CameraSourcePreview
        }

        internal val sight: TalrerelAnimatedView by lazy {
            findView(R.id.fragment_barcode_search_sight) as TalrerelAnimatedView
        }
    }

    companion object {
        fun newInstance(): BarCodeFragment = BarCodeFragment()

        /** Builds the barcode detector and the back-facing [cameraSource] feeding it. */
        private fun createCamera(barCodeFragment: BarCodeFragment) {
            // If the fragment is detached by the time the post-layout callback runs, context is
            // null and this throws.
            val context = barCodeFragment.context!!.applicationContext

            // The factory needs the controller before the processor below is built from it.
            barCodeFragment.trackerFactory.setController(barCodeFragment.controller)

            val detector = BarcodeDetector.Builder(context).build()

            // Throws IllegalArgumentException("No factory supplied.") when the factory is missing
            detector.setProcessor(MultiProcessor.Builder<Barcode>(barCodeFragment.trackerFactory).build())

            // The camera source is still built below even when the detector is not operational, so
            // the preview runs but only the toast signals the problem.
            if (!detector.isOperational) {
                Toast.makeText(barCodeFragment.activity, AppHelpers.text(barCodeFragment, R.string.error_generic), Toast.LENGTH_SHORT)
                    .show()
            }

            // The source is stored on the fragment so that onResume can hand it to the preview.
            barCodeFragment.cameraSource = CameraSource.Builder(context, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build()
        }
    }

    /**
     * Wraps the inflated root so its views are resolved lazily by id.
     */
    override fun createViewInternal(root: View): BarCodeFragment.BarCodeView = BarCodeFragment.BarCodeView(root)
}
