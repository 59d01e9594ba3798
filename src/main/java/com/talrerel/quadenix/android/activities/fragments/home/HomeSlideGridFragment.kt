/*
 * Shows the home controller's slides in a ViewPager, one page per slide, and keeps the pager in
 * step with the controller's selected slide. A swipe to another slide is reported to the
 * controller as a SWIPE selection. When the controller signals a selection change, every page is
 * rebuilt and the pager jumps to the selected slide. Each page attaches an interactive image of
 * the slide's photo to the controller for as long as the page exists. It also places shortcut
 * buttons at the slide's relative coordinates.
 */
package com.talrerel.quadenix.android.activities.fragments.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talrerel.quadenix.android.activities.fragments.BaseFragment
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase.CatalogVisualization
import com.talrerel.quadenix.android.interfaces.controllers.HomeController
import com.talrerel.quadenix.android.interfaces.controllers.HomeListener
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent
import com.talrerel.quadenix.android.util.views.InteractiveImageView
import com.talrerel.quadenix.android.util.views.InteractiveImageViewListener
import com.talrerel.quadenix.android.util.views.TalrerelButton
import com.talrerel.quadenix.core.data.manager.DataManager
import com.talrerel.quadenix.core.model.objects.server.HomeSlide

/**
 * The trends slides of the home screen, one page each: the slide's photo with its points of
 * interest, and its shortcuts where they sit on the photo.
 */
class HomeSlideGridFragment : BaseFragment<FragmentViewContent>(R.layout.fragment_home_slides), HomeListener {

    /** Why the selected slide changed: the slides were loaded, or a page was turned. */
    enum class HomeSlideSelectionType { LOADED, SWIPE }

    private lateinit var controller: HomeController

    /**
     * Null outside the view's lifetime, so onNextPage and selection changes that arrive without a
     * view do nothing.
     */
    private var pager: ViewPager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = (controllers().get(CatalogVisualization.HOME) as HomeController).also { it.initAndAttach(this) }
    }

    override fun createViewInternal(root: View) = FragmentViewContent(root)

    override fun initView(views: FragmentViewContent, savedState: Bundle?) {
        pager = (views.findView(R.id.fragment_home_slides_pager) as ViewPager).apply {
            adapter = SlidesAdapter()
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // A page turned to show the selected slide selects nothing new
                    if (controller.data().slides[position] == controller.data().selectedSlide) return
                    // Reports the swiped-to slide. The check above keeps the pager's own jump in
                    // showSelection from being reported back as a swipe.
                    controller.setSlideSelection(this@HomeSlideGridFragment, controller.data().slides[position], HomeSlideSelectionType.SWIPE)
                }
            })
        }
        showSelection()
    }

    override fun onDestroyView() {
        pager = null
        super.onDestroyView()
    }

    override fun onNextPage() {
        val pager = pager ?: return
        val count = controller.data().slides.size
        // Wraps to the first page after the last: with 3 slides, page 2 goes to 0. With no slides
        // the pager does not move.
        if (count > 0) pager.currentItem = (pager.currentItem + 1) % count
    }

    override fun onSlideSelectionChanged(type: HomeSlideSelectionType) {
        // Rebuilds every page, because getItemPosition returns POSITION_NONE, then jumps to the
        // selected slide.
        pager?.adapter?.notifyDataSetChanged()
        showSelection()
    }

    private fun showSelection() {
        val index = controller.data().slides.indexOf(controller.data().selectedSlide)
        // A selected slide that is not among the slides leaves the pager where it is.
        if (index >= 0) pager?.setCurrentItem(index, false)
    }

    private inner class SlidesAdapter : PagerAdapter() {
        override fun getCount() = controller.data().slides.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun getItemPosition(item: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = layoutInflater.inflate(R.layout.item_home_slide, container, false) as FrameLayout
            bind(page, controller.data().slides[position])
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            val page = item as View
            // Each destroyed page's image is detached from the controller, which balances the
            // attach in bind.
            controller.detachInteractiveImage(page.requireViewById<InteractiveImageView>(R.id.item_home_slide_image))
            container.removeView(page)
        }

        private fun bind(page: FrameLayout, slide: HomeSlide) {
            val image = page.requireViewById<InteractiveImageView>(R.id.item_home_slide_image)
            val icon = ContextCompat.getDrawable(page.context, R.drawable.ic_trend_poi)
            image.setPOIDrawables(icon, icon, icon)
            // A slide without a photo gets no adapter or photo, but its image still gets listeners
            // and is attached.
            slide.photo()?.let {
                val photo = DataManager.thumbnails().photo(it)
                image.setAdapter(InteractiveImageView.InteractiveImageAdapter().apply { addPois(photo.pois()) })
                image.setPhoto(photo)
            }
            // The controller hears this image's events. So does the parent fragment, when it is an
            // InteractiveImageViewListener.
            image.addListener(controller)
            (parentFragment as? InteractiveImageViewListener)?.let(image::addListener)
            controller.attachInteractiveImage(image)
            val labels = resources.getStringArray(R.array.home_shortcut_labels)
            for (shortcut in slide.shortcuts()) {
                val button = layoutInflater.inflate(R.layout.item_home_shortcut, page, false) as TalrerelButton
                // Labels are indexed by the shortcut type's ordinal, so the array must follow the
                // enum's order and have an entry for each type.
                button.text = labels[shortcut.type().ordinal]
                button.setOnClickListener { controller.onHomeShortcutClicked(shortcut) }
                page.addView(button)
                // Centred on its point of the photo once the page is laid out
                page.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
                    button.x = (shortcut.x() * (right - left) - button.width / 2).toFloat()
                    // The coordinates are fractions of the page minus half the button. For
                    // example, y 0.5 on an 800-high page with a 60-high button gives 370. Both x
                    // and y are recomputed at every layout of the page.
                    button.y = (shortcut.y() * (bottom - top) - button.height / 2).toFloat()
                }
            }
        }
    }
}
