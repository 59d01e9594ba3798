/*
 * Shows a Photo cropped to fill the view and overlays its points of interest as tappable circles
 * with optional icons. An InteractiveImageAdapter holds the POIs and the pressed and activated
 * ids, and each change it reports rebuilds targetPoints, which holds each POI's circle, icon rect
 * and touch box mapped from photo pixels to view pixels. Loading waits until both a photo and a
 * non-zero size are known, as tracked by viewState. It then fires two Glide requests: one only
 * measures the source for that mapping, and the other shows the image. Touches set the pressed id,
 * taps toggle the activated id and notify listeners, and onDraw paints overlays only after the
 * shown image has loaded.
 */
package com.talrerel.quadenix.android.util.views

import android.annotation.SuppressLint
import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.renderscript.Float2
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView

import androidx.core.view.GestureDetectorCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.getColorCompat
import com.talrerel.quadenix.android.util.onImageLoaded
import com.talrerel.quadenix.android.util.views.InteractiveImageView.InteractiveImageState.*
import com.talrerel.quadenix.core.model.objects.server.Photo
import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation
import com.talrerel.quadenix.core.tools.tools_3d.Point2D

import com.bumptech.glide.request.target.CustomTarget

import kotlin.math.ceil
import kotlin.math.max

class InteractiveImageView : TalrerelImageView, InteractiveImageViewInterface {

    /**
     * Load progress of the view. INIT has no size and no photo. SIZED has a size but no image
     * shown, which is also where a failed load returns. PENDING has a photo waiting for a size,
     * LOADING has a request running, and LOADED has the displayed image ready, so POIs are drawn.
     */
    enum class InteractiveImageState {
        INIT,
        SIZED,
        LOADING,
        PENDING,
        LOADED
    }

    /**
     * How a POI is drawn. The ordinal indexes both drawables and paints, so each array has one
     * slot per value.
     */
    enum class DrawingState {
        NORMAL,
        PRESSED,
        ACTIVATED
    }

    /**
     * The adapter gathering the information to build the attached [InteractiveImageView].
     */
    class InteractiveImageAdapter : DataSetObservable() {
        /**
         * All POIs, 'information id' to [PhotoPointOfInformation]
         */
        val pois = mutableMapOf<Int, PhotoPointOfInformation>()
        /**
         * The currently pressed POI.
         * Defaults to [NO_POI]
         */
        internal var pressedId = NO_POI
        /**
         * The currently activated POI.
         * Defaults to [NO_POI]
         */
        internal var activatedId = NO_POI
            set(value) {
                // Ids missing from pois fall back to NO_POI, so an unknown id clears the
                // activation, and a POI must be added before it can be activated.
                if (pois.containsKey(value)) {
                    field = value
                } else {
                    field = NO_POI
                }
            }

        /**
         * Add given [pois] to the attached view.
         */
        fun addPois(pois: Collection<PhotoPointOfInformation>) {
            for (poi in pois) {
                this.pois[poi.id] = poi
            }
            // Observers are told once per batch. A POI whose id is already present replaces the
            // earlier entry.
            notifyChanged()
        }
    }

    /**
     * Adapter data set observer.
     */
    private val observer = object : DataSetObserver() {
        // Rebuilds the POI shapes whenever the attached adapter reports a change, including the
        // notification sent from setAdapter.
        override fun onChanged() {
            updateTargetData()
        }
    }

    /**
     * Per-POI geometry in view pixels, rebuilt by updateTargetData. The icon is drawn in bounds,
     * path is the filled circle behind it, and touchArea is that circle's bounding box, used for
     * hit tests.
     */
    class PointInfo {
        private val bounds = Rect()
        /**
         * Touch area, as rounded rectangle of the touchable part of POI.
         */
        val touchArea = Rect()
        /**
         * The computed path matching the POI view.
         */
        val path = Path()

        /**
         * View bounds.
         */
        fun getBounds() = bounds
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize()
    }

    private var viewState: InteractiveImageState? = null

    /**
     * Gesture detector responsible for the cursor interactions.
     */
    private var detector: GestureDetectorCompat? = null

    private var photo: Photo? = null

    /**
     * The [InteractiveImageAdapter].
     */
    private var adapter: InteractiveImageAdapter? = null

    /**
     * Drawables associated with [DrawingState].
     */
    private val drawables = Array<Drawable?>(DrawingState.values().size) { null }
    /**
     * Paints associated with [DrawingState].
     */
    private val paints = Array<Paint?>(DrawingState.values().size) { null }

    companion object {
        /**
         * Marks that no POI is pressed or activated.
         */
        private const val NO_POI = -1

        /**
         * Used by the request shown in the view: it loads at 0.75 of the target size and shows the
         * error drawable on failure.
         */
        private val placeholderOptions = RequestOptions()
            .sizeMultiplier(0.75f)
            .error(R.drawable.placeholder_photo_error)
        private val noTransformOptions = RequestOptions()
            .dontTransform()
    }

    private fun initialize() {
        initializeImageView()
        scaleType = ImageView.ScaleType.CENTER_CROP
        detector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed for the detector to report the later tap.
            override fun onDown(event: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                val adapter = adapter ?: return false
                val x = event.x.toInt()
                val y = event.y.toInt()
                // The first POI whose touch box holds the tap wins. Where boxes overlap, the
                // choice follows the iteration order of targetPoints, which follows the order of
                // the adapter's pois.
                val poi = targetPoints.entries.firstOrNull { (_, pointInfo) ->
                    pointInfo.touchArea.contains(x, y)
                }
                // A tap outside every POI clears the activation and tells listeners with null.
                if (poi == null) {
                    adapter.activatedId = NO_POI
                    listeners.forEach { it.notifyPOISelected(this@InteractiveImageView, null) }
                    return true
                }
                val key = poi.key
                // Tapping the active POI again toggles it off. Any other POI becomes active, and
                // its PhotoPointOfInformation is passed to listeners.
                if (adapter.activatedId == key) {
                    adapter.activatedId = NO_POI
                    listeners.forEach { it.notifyPOISelected(this@InteractiveImageView, null) }
                } else {
                    adapter.activatedId = key
                    listeners.forEach { it.notifyPOISelected(this@InteractiveImageView, adapter.pois[key]) }
                }
                invalidate()
                return true
            }
        })
        paints[DrawingState.NORMAL.ordinal] = Paint().apply {
            color = getColorCompat(context, R.color.icons_trend_poi)
            isAntiAlias = true
        }
        paints[DrawingState.PRESSED.ordinal] = Paint().apply {
            color = getColorCompat(context, R.color.icons_trend_poi_pressed)
            isAntiAlias = true
        }
        paints[DrawingState.ACTIVATED.ordinal] = Paint().apply {
            color = getColorCompat(context, R.color.icons_trend_poi_activated)
            isAntiAlias = true
        }
        setBackgroundColor(getColorCompat(context, R.color.background))

        // During construction the view normally has no size yet, so this usually yields INIT.
        // photo is still null here because only setPhoto assigns it.
        if (width == 0 || height == 0) {
            viewState = if (photo != null) PENDING else INIT
        } else {
            viewState = SIZED
            photo?.let { loadPhoto() }
        }
    }

    /**
     * Start loading the [photo]
     */
    private fun loadPhoto() {
        setBackgroundColor(getColorCompat(context, R.color.background))
        // Old shapes belong to the previous source size and crop, so they are dropped until the
        // measuring request returns.
        targetPoints.clear()
        // Measuring request: its drawable is never displayed, and only its intrinsic size is read
        // to compute the crop and scale before the POI shapes are rebuilt. A failure here is
        // ignored and leaves targetPoints empty.
        Glide.with(context)
            .load(photo!!.asDocument())
            .apply(noTransformOptions)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
                    sourceSize.x = drawable.intrinsicWidth
                    sourceSize.y = drawable.intrinsicHeight
                    computeRatio()
                    updateTargetData()
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                }
            })
        // Display request into this view. Its listener sets LOADED on success so that onDraw
        // starts painting POIs, or sets SIZED on failure. Returning false lets Glide still put the
        // resource or error drawable on the view.
        Glide.with(context)
            .load(photo!!.asDocument())
            .apply(placeholderOptions)
            .thumbnail(0.1f)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    viewState = LOADED
                    onImageLoaded(this@InteractiveImageView)
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    viewState = SIZED
                    setBackgroundColor(getColorCompat(context, R.color.background))
                    return false
                }
            })
            .into(this)
    }

    /**
     * All POIs, ['information id' to [PointInfo]]
     */
    private val targetPoints = mutableMapOf<Int, PointInfo>()

    /**
     * The source photo dimensions.
     */
    private val sourceSize = Point2D(0, 0)

    /**
     * The source photo dimensions cropped to fill [getWidth] x [getHeight].
     */
    private val croppedFromSource = Point2D(0, 0)

    /**
     * Ratio by which the [photo] needs to be multiplied to fill this view.
     */
    private var ratioFromSource = 1f

    /**
     * Computes [ratioFromSource] and [croppedFromSource] from [sourceSize] and the view size.
     */
    private fun computeRatio() {
        // Ratio of the view size to the source size
        val sourceRatio = Float2(1f, 1f)
        // Per-axis scale factors that would fit the source exactly to the view width and height.
        sourceRatio.x = width.toFloat() / sourceSize.x.toFloat()
        sourceRatio.y = height.toFloat() / sourceSize.y.toFloat()

        // Multiplication factor to make the photo fill the view.
        ratioFromSource = max(sourceRatio.x, sourceRatio.y)
        croppedFromSource.x = 0
        croppedFromSource.y = 0
        // The larger factor is applied, so the other axis overflows and half of the excess is cut
        // from each side. For example, a 1000x500 view and a 2000x2000 source give factors of 0.5
        // and 0.25. A ratio of 0.5 scales the source to 1000x1000, so 1000 source rows stay
        // visible and croppedFromSource.y = (2000 - 1000) / 2 = 500.
        if (sourceRatio.x > sourceRatio.y) {
            // We are full width, truncated vertically.
            val drawableYResized = ceil((sourceRatio.y / sourceRatio.x * sourceSize.y).toDouble()).toInt()
            val sourceBounds = sourceSize.y
            croppedFromSource.y = (sourceBounds - drawableYResized) / 2
        } else {
            // We are full height, truncated horizontally.
            // Recompute truncation
            val drawableXResized = ceil((sourceRatio.x / sourceRatio.y * sourceSize.x).toDouble()).toInt()
            val sourceBounds = sourceSize.x
            croppedFromSource.x = (sourceBounds - drawableXResized) / 2
        }
    }

    /**
     * The POI paths.
     */
    private fun updateTargetData() {
        targetPoints.clear()
        adapter?.pois?.forEach { (identifier, poi) ->
            val pointInfo = PointInfo()
            val poiPosition = poi.location
            // Maps photo pixels to view pixels by subtracting the crop offset, then scaling and
            // truncating. With the example above, a POI at (1000, 800) becomes (1000, 300) and
            // then (500, 150). Before computeRatio has run, the offset is 0 and the ratio is 1, so
            // locations are used as they are.
            val sourcePosition = Point2D(poiPosition.x - croppedFromSource.x, poiPosition.y - croppedFromSource.y)
            val resizedPosition = Point2D(
                (sourcePosition.x * ratioFromSource).toInt(),
                (sourcePosition.y * ratioFromSource).toInt()
            )
            // Use the larger of the bounds:
            val drawable = drawables[DrawingState.NORMAL.ordinal] ?: drawables[DrawingState.PRESSED.ordinal]
            ?: drawables[DrawingState.ACTIVATED.ordinal]
            // The icon size comes from the first non-null drawable in NORMAL, PRESSED, ACTIVATED
            // order, or is 5x5 when none is set. One size serves all three states.
            val bounds = Point2D(
                drawable?.intrinsicWidth ?: 5,
                drawable?.intrinsicHeight ?: 5
            )
            // The circle is wider than the icon: a 24x24 icon gives radius 16, which is a 32-pixel
            // circle.
            val radius = max(bounds.x, bounds.y) / 1.5f
            pointInfo.path.addCircle(resizedPosition.x.toFloat(), resizedPosition.y.toFloat(), radius, Path.Direction.CW)
            pointInfo.path.close()
            // The icon rect is centred on the point using integer halves. For example, a width of
            // 24 at x 500 spans 488 to 512, and odd sizes lose a pixel.
            pointInfo.getBounds().set(
                resizedPosition.x - bounds.x / 2,
                resizedPosition.y - bounds.y / 2,
                resizedPosition.x + bounds.x / 2,
                resizedPosition.y + bounds.y / 2
            )
            val floatRect = RectF()
            pointInfo.path.computeBounds(floatRect, false)
            // The touch box is the circle's square bounding box truncated to ints, for example
            // 484..516 by 134..166 for the point above, so its corners outside the circle still
            // register hits.
            pointInfo.touchArea.set(
                floatRect.left.toInt(),
                floatRect.top.toInt(),
                floatRect.right.toInt(),
                floatRect.bottom.toInt()
            )
            targetPoints[identifier] = pointInfo
        }
        // Redraws so the new shapes show, although onDraw still skips them until LOADED.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val adapter = adapter ?: return
        // Overlays appear only once an adapter is set and the display request has succeeded. Other
        // states show just the image or the background.
        when (viewState) {
            LOADED -> {
                targetPoints.forEach { (identifier, target) ->
                    // Draw Path
                    val drawingState = when (identifier) {
                        // pressedId is checked first, so a POI that is both pressed and activated
                        // draws as PRESSED.
                        adapter.pressedId -> DrawingState.PRESSED
                        adapter.activatedId -> DrawingState.ACTIVATED
                        else -> DrawingState.NORMAL
                    }
                    // A missing paint or drawable for the state just skips that layer. The circle
                    // is drawn under the icon.
                    paints[drawingState.ordinal]?.let {
                        canvas.drawPath(target.path, it)
                    }
                    // Draw icon
                    drawables[drawingState.ordinal]?.let {
                        // One drawable object serves every POI in this state, so its bounds are
                        // moved before each draw.
                        it.bounds = target.getBounds()
                        it.draw(canvas)
                    }
                }
            }
            else -> Unit
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The crop and scale depend on the view size, so any resize reloads the photo and
        // recomputes the POI shapes. Until a photo is set, the view is only sized.
        when (viewState) {
            // Only INIT changes state here. From PENDING, LOADING or LOADED, the reload leaves
            // viewState as it is until the display listener sets LOADED or SIZED.
            INIT -> viewState = SIZED
            else -> photo?.let { loadPhoto() }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first, so on ACTION_UP a tap toggles the activation before
        // onUp clears the pressed id.
        detector!!.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x.toInt()
                val y = event.y.toInt()
                // Returning true on ACTION_DOWN, even with no adapter or no POI hit, keeps the
                // rest of the gesture coming to this view. A down outside all POIs leaves
                // pressedId unchanged.
                val adapter = adapter ?: return true
                targetPoints.entries.firstOrNull { (_, pointInfo) ->
                    pointInfo.touchArea.contains(x, y)
                }?.let {
                    adapter.pressedId = it.key
                    invalidate()
                }
                return true
            }

            // UP and CANCEL both clear the pressed id, so a cancelled gesture does not leave a POI
            // highlighted.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                onUp()
                return true
            }

            else -> {
                return super.onTouchEvent(event)
            }
        }
    }

    private fun onUp(): Boolean {
        this@InteractiveImageView.adapter?.let {
            it.pressedId = NO_POI
            invalidate()
        }
        return true
    }

    /**
     * Sets the given [adapter] to this view.
     * Adjusts views accordingly.
     */
    fun setAdapter(adapter: InteractiveImageAdapter) {
        // Unregistering the old adapter stops it from rebuilding this view's shapes. Setting the
        // same adapter again works because it is unregistered before being registered.
        this.adapter?.unregisterObserver(observer)
        this.adapter = adapter
        adapter.registerObserver(observer)
        // Notifies every observer of the adapter, which rebuilds targetPoints at once with the
        // current crop and scale.
        adapter.notifyChanged()
    }

    /**
     * [photo] to be shown in this view.
     */
    fun setPhoto(photo: Photo) {
        this.photo = photo
        targetPoints.clear()

        // Before a size is known, the photo waits in PENDING for onSizeChanged. Otherwise loading
        // starts now, replacing any photo already shown.
        when (viewState) {
            INIT,
            PENDING -> viewState = PENDING
            else -> {
                viewState = LOADING
                loadPhoto()
            }
        }
    }

    /**
     * Sets or updates the drawables for the points of interest.
     */
    fun setPOIDrawables(normalState: Drawable?, pressedState: Drawable?, activatedState: Drawable?) {
        drawables[DrawingState.NORMAL.ordinal] = normalState
        drawables[DrawingState.PRESSED.ordinal] = pressedState
        drawables[DrawingState.ACTIVATED.ordinal] = activatedState
        // The icon size sets the circle radius, the icon rect and the touch box, so every shape is
        // rebuilt.
        updateTargetData()
    }

    /**
     * Because this is a set, a listener added twice is still notified once per selection, and the
     * notification order is unspecified.
     */
    private val listeners = HashSet<InteractiveImageViewListener>()

    fun addListener(listener: InteractiveImageViewListener) {
        listeners.add(listener)
    }

    /**
     * Handles a selection that comes from outside the view. An id unknown to the adapter clears
     * the activation through its setter, and listeners are not called. Without an adapter, only a
     * redraw happens.
     */
    override fun onPOISelected(poi: PhotoPointOfInformation?) {
        adapter?.let {
            if (poi != null) {
                it.activatedId = poi.id
            } else {
                it.activatedId = NO_POI
            }
        }
        invalidate()
    }
}
