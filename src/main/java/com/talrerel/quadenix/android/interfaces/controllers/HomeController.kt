/*
 * Declares the contract of the home screen's controller: its page style, the bindings of its two
 * buttons, its slides and selected slide, and the shortcuts. All of this state lives in one
 * HomeData returned by `data()`. `initAndAttach` takes the listener, `onStart` and `onStop` follow
 * the screen's lifecycle, and interactive images are attached and detached so their events reach
 * the controller.
 */
package com.talrerel.quadenix.android.interfaces.controllers

import com.talrerel.quadenix.android.activities.fragments.home.HomeSlideGridFragment
import com.talrerel.quadenix.android.util.views.InteractiveImageViewInterface
import com.talrerel.quadenix.android.util.views.InteractiveImageViewListener
import com.talrerel.quadenix.core.model.objects.server.Catalog
import com.talrerel.quadenix.core.model.objects.server.Category
import com.talrerel.quadenix.core.model.objects.server.Document
import com.talrerel.quadenix.core.model.objects.server.HomePageShortcut
import com.talrerel.quadenix.core.model.objects.server.HomeSlide
import java.io.Serializable

/**
 * The home screen's controller: its style, its two buttons, the trends slides and their points of
 * interest, and the shortcuts.
 */
interface HomeController : ControllerBase, InteractiveImageViewListener {

    /**
     * The styles `homePageStyle()` may return.
     */
    enum class HomePageStyle { CLASSIC, MECAZZA, STRESSLESS, MAISONS_DU_MONDE, BOBOCHIC, ROCHE_BOBOIS, LUIS_SILVA }

    /** What a home button opens. */
    enum class ButtonType { SPRINGBOARD, BOUND_CATEGORY, MAIN_CATEGORIES, CATALOGS, SLIDES }

    /** What a home button shows and opens; no type when it is hidden. */
    class ButtonBinding : Serializable {
        /**
         * Null means the button is hidden. The setter only accepts a non-null type, so only
         * `reset` or copying a hidden binding hides it again.
         */
        private var type: ButtonType? = null
        var catalog: Catalog? = null
        var category: Category? = null
        var image: Document? = null
        var label: String? = null

        fun type() = type

        fun setType(type: ButtonType) {
            this.type = type
        }

        /**
         * Clears every field, which hides the button and drops what it showed.
         */
        fun reset() {
            type = null
            catalog = null
            category = null
            image = null
            label = null
        }

        /**
         * Copies the five fields by reference: the catalog, category and image objects end up
         * shared with `other`, not duplicated.
         */
        fun copyFrom(other: ButtonBinding) {
            type = other.type
            catalog = other.catalog
            category = other.category
            image = other.image
            label = other.label
        }
    }

    /**
     * The controller's home state: a binding for each button, the slides shown and the slide
     * selected, which is null when none is.
     */
    class HomeData {
        val primaryBinding = ButtonBinding()
        val secondaryBinding = ButtonBinding()
        val slides = ArrayList<HomeSlide>()
        var selectedSlide: HomeSlide? = null
    }

    fun data(): HomeData

    fun homePageStyle(): HomePageStyle

    fun initAndAttach(listener: HomeListener?)

    fun removeHomeScreenVideo()

    fun onStart()

    fun onStop()

    fun attachInteractiveImage(image: InteractiveImageViewInterface)

    fun detachInteractiveImage(image: InteractiveImageViewInterface)

    fun onHomeShortcutClicked(shortcut: HomePageShortcut?)

    /**
     * `origin` is the listener that made the selection, and the type says how the slide was
     * selected.
     */
    fun setSlideSelection(origin: HomeListener?, slide: HomeSlide?, type: HomeSlideGridFragment.HomeSlideSelectionType)
}
