package app.navigation

import androidx.fragment.app.Fragment
import app.controllers.catalog.FragmentManagerHost
import com.talrerel.quadenix.android.interfaces.controllers.ControllerBase
import com.talrerel.quadenix.android.interfaces.controllers.NavigationListener
import app.glide.request.AnimationDirection
import app.glide.request.AnimationType
import com.google.common.collect.Lists
import com.talrerel.quadenix.android.optimumambiance.R
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

/**
 * Generic navigation administrator for Fragments.
 * It builds a navigation stack with a root, a parent and a current element.
 *
 * Descendants must implement generation of Fragments from items, and tag creation
 * to relate Fragments and Items.
 */
abstract class BaseNavigation<ITEM : BaseNavigation.NavigationItem>(
    private val containerId: Int,
    listener: NavigationListener<ITEM>,
    fragmentManagerProvider: FragmentManagerProvider,
    instanceKey: ControllerBase.ControllerInstanceKey
) {
    /**
     * Prevents doing anything once the Navigation has been killed.
     */
    private var isAlive = true
    interface NavigationItem : Serializable {

        /**
         * Checked on the parent to decide when onRootReached is sent.
         */
        fun isRoot(): Boolean
    }

    interface FragmentManagerProvider

    /**
     * List of the current elements and a map matching item tags to their Fragment UIs.
     */
    val hierarchy = ArrayList<ITEM>(5)
    /**
     * Keyed by getTag, so items sharing a tag share one Fragment.
     */
    private val fragments = HashMap<String, Fragment>(5)
    private val listener: NavigationListener<ITEM>
    private val fragmentManagerProvider: FragmentManagerProvider
    private val instanceKey: ControllerBase.ControllerInstanceKey

    init {
        this.listener = listener
        this.fragmentManagerProvider = fragmentManagerProvider
        this.instanceKey = instanceKey
    }

    /**
     * True if at most the root is displayed.
     */
    val isRootDisplayed: Boolean
        get() = hierarchy.size < 2

    /**
     * The tag is both the cache key in fragments and the FragmentTransaction tag, so it must be
     * stable for equal items.
     */
    protected abstract fun getTag(item: ITEM?): String

    protected abstract fun generateFragment(item: ITEM?): Fragment

    // -- Handling a list of items managed like a stack
    /**
     * The current item.
     */
    val current: ITEM?
        get() = if (hierarchy.isEmpty()) null else hierarchy[hierarchy.size - 1]

    /**
     * The parent item.
     */
    val parent: ITEM?
        get() = if (hierarchy.size < 2) null else hierarchy[hierarchy.size - 2]

    /**
     * Add an item to the end of the list and generate the matching fragment if needed.
     *
     * @param itemToDisplay The item to display.
     * @param animType      The animation.
     */
    fun displayItem(itemToDisplay: ITEM, animType: AnimationType = AnimationType.ANIMATE) {
        displayItemInternal(itemToDisplay, false, false, animType)
    }

    /**
     * Display an item after clearing the current hierarchy.
     *
     * @param itemToDisplay Item to display.
     */
    fun displayItemWithReset(itemToDisplay: ITEM) {
        displayItemInternal(itemToDisplay, true, false, AnimationType.ANIMATE)
    }

    /**
     * Display a set of items into the navigation.
     *
     *
     * This can be used to reset the navigation hierarchy to a given set of items.
     * Silent operation will occur on each item (with no animation performed) except on the last one, that will trigger a visual update
     *
     * @param itemsToDisplay The items.
     * @param animType       The animation.
     * @param startWithReset True to reset current hierarchy.
     */
    fun displayItems(
        itemsToDisplay: List<ITEM>,
        animType: AnimationType = AnimationType.ANIMATE,
        startWithReset: Boolean = false
    ) {
        var position = 0
        for (item in itemsToDisplay) {
            val needReset: Boolean = startWithReset && position == 0
            // Passed as the silent flag, so every item except the last only updates the stack.
            // With three items, positions 0 and 1 are silent, position 2 is shown, and only
            // position 0 may reset.
            val silent: Boolean = position != itemsToDisplay.size - 1
            displayItemInternal(item, needReset, silent, animType)
            position++
        }
    }

    private fun displayItemInternal(
        itemToDisplay: ITEM,
        startWithReset: Boolean,
        silent: Boolean,
        animType: AnimationType?
    ) {
        val items = Lists.newArrayList(itemToDisplay)
        if (!isAlive || items.isEmpty()) {
            return
        }
        val lastItem: ITEM = items[items.size - 1]
        // Do nothing if the requested hierarchy section is already set.
        if (isHierarchyEndEqualsTo(items, true) && (!startWithReset || hierarchy.size <= 1)) {
            if (!silent) {
                listener.onNavigationChanged(lastItem, AnimationDirection.NORMAL)
            }
            return
        }

        // Be ready to act on Fragments.
        val fragManager = (fragmentManagerProvider as FragmentManagerHost).fragmentManager()

        // Returning here leaves the stack untouched, because nothing has been changed before this
        // point.
        if (fragManager == null) {
            return
        }

        // Is animation going to be reversed.
        var isReverse = false

        // We can track from what position in the list we'll remove the elements in the stack.
        var resetFromPosition: Int? = null
        if (startWithReset) {
            // A level of -1 is clamped to 0 in clearStartingWith, so the whole stack is cleared.
            resetFromPosition = -1
        } else {
            if (isHierarchyEndEqualsTo(items, false)) {
                // When the item is already in the stack, the stack is cut back from its first
                // occurrence and the item is re-added. For example, [A, B, C] displaying B removes
                // B and C (two entries, so the animation is reversed) and leaves [A, B].
                resetFromPosition = hierarchy.indexOf(items[0])
            }
        }

        // Clear the hierarchy from the reset position, then add the new items.
        if (resetFromPosition != null) {
            isReverse = clearStartingWith(resetFromPosition, getTag(lastItem))
        }
        hierarchy.addAll(items)

        // The item's fragment: the one kept under its tag, here or by the manager (restored), else a new one
        var destination = fragments[getTag(lastItem)] ?: fragManager.findFragmentByTag(getTag(lastItem))
        if (destination == null) {
            destination = generateFragment(lastItem)
        }
        fragments[getTag(lastItem)] = destination

        // Display the fragment.
        if (!silent) {
            // Animate or not.
            var fragTransaction = fragManager.beginTransaction()
            if (animType === AnimationType.ANIMATE) {
                when {
                    isReverse -> {
                        fragTransaction = fragTransaction.setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_right
                        )
                    }

                    // A forward slide is used only above the first level, so the very first item
                    // appears without custom animations.
                    hierarchy.size > 1 -> {
                        fragTransaction = fragTransaction.setCustomAnimations(
                            R.anim.slide_in_left,
                            R.anim.slide_out_left
                        )
                    }
                }
            }

            // Perform the fragment transaction: replace the visible one if it exists.
            fragTransaction
                .replace(
                    this.containerId,
                    destination,
                    getTag(lastItem)
                )
            fragTransaction.commit()

            // The direction is null when only one item is in the stack.
            val animDirection: AnimationDirection?
            if (isReverse) {
            animDirection = AnimationDirection.REVERSE } else {
                if (hierarchy.size > 1) animDirection = AnimationDirection.NORMAL else {
            animDirection = null } }

            listener.onNavigationChanged(lastItem, animDirection)

            // Notify when the parent is the root.
            val parent: ITEM? = this.parent
            // Fires when the item just shown sits directly above a root item, and only on forward
            // moves.
            if (!isReverse && parent != null && parent.isRoot()) {
                listener.onRootReached()
            }
        }
    }

    /**
     * Check if hierarchy match a given set of elements.
     *
     * @param items Items to match.
     * @param byTag True to compare with the end of the hierarchy, false to compare
     * up to the position of the last given item in the hierarchy.
     * @return True if the matched part of the hierarchy ends with items equal to those provided.
     */
    private fun isHierarchyEndEqualsTo(items: List<ITEM>, byTag: Boolean): Boolean {
        if (hierarchy.size < items.size) {
            return false
        }

        if (items.isEmpty()) {
            return false
        }

        var tagPosition: Int
        // With byTag the match is anchored at the top of the stack. Otherwise it is anchored at
        // the first occurrence of the last given item.
        if (byTag) { // Check the last element.
            tagPosition = hierarchy.size - 1
        } else { // Find last element in the navigation stack
            // and loop the given list to compare by equality.
            tagPosition = hierarchy.indexOf(items[items.size - 1])
        }

        if (tagPosition < 0) {
            return false
        }

        var iteration = items.size - 1
        while (iteration >= 0) {
            if (items[iteration] != hierarchy[tagPosition]) {
                return false
            }
            iteration--
            tagPosition--
        }

        return true
    }

    /**
     * Clean the navigation, from a given position to the end of the list.
     *
     * @param level From where to start removing items in the stack.
     * @return True if more than one item was removed, meaning the animation is reversed.
     */
    private fun clearStartingWith(level: Int, tagToKeep: String): Boolean {
        // Clamps level into [0, size - 1]. For example, -1 becomes 0, and 7 on a three-item stack
        // becomes 2. On an empty stack the iterator starts at 0 and removes nothing.
        var limit = Math.min(hierarchy.size - 1, level)
        limit = Math.max(0, limit)
        val uiCleaner: MutableListIterator<ITEM> = hierarchy.listIterator(limit)
        var removedEntries = 0
        // Remove all elements and also their related UI fragments.
        while (uiCleaner.hasNext()) {
            removedEntries++

            val removedItem: ITEM = uiCleaner.next()
            val tag: String = this.getTag(removedItem)
            // The fragment of the item about to be displayed stays cached, so it is reused instead
            // of regenerated.
            if (tag != tagToKeep) {
                fragments.remove(tag)
            }
            uiCleaner.remove()
        }
        // Removing a single entry is not treated as going back. Two or more removed entries mean
        // the user moved up the stack.
        return removedEntries > 1
    }

    /**
     * Go back to previous item or nothing.
     *
     * @return True if navigation went back.
     */
    fun back(): Boolean {
        if (!isAlive) { // Avoid doing anything while purging the navigation.
            return false
        }
        if (isRootDisplayed) { // Nothing to go back to.
            return false
        } else { // we can back to a parent.
            // Going back reuses displayItem. The parent is found in the stack, so it and the
            // current item are removed and the parent is re-added, which gives a reversed
            // animation.
            displayItem(hierarchy[hierarchy.size - 2])
            return true
        }
    }

    /**
     * Purge the navigations Item and their related View
     */
    fun finish() {
        isAlive = false
        // Delete the hierarchy and views references
        hierarchy.clear()
        this.fragments.clear()

        // Properly remove the former Fragment.
        val fragmentManager =
            ((fragmentManagerProvider as FragmentManagerHost).fragmentManager())
        if (fragmentManager != null) {
            val currentFragment: Fragment? =
                fragmentManager.findFragmentById(this.containerId)
            if (currentFragment != null) {
                // commitAllowingStateLoss lets finish run after the host state is saved, where
                // commit would throw IllegalStateException.
                fragmentManager.beginTransaction()
                    .remove(currentFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * @param isRecreating True if UI is currently being recreated.
     * @return True if a fragment manager is available, the listener allows it and the hierarchy
     * is not empty; otherwise the navigation is finished.
     */
    fun onFragmentManagerReady(isRecreating: Boolean): Boolean {
        val isAlright: Boolean
        val fragmentManager = (fragmentManagerProvider as FragmentManagerHost).fragmentManager()
        // The listener's idle check is skipped while the UI is being recreated.
        if (fragmentManager == null || (!isRecreating && !this.listener.isIdle())) {
            isAlright = false
        } else { // Nothing to display if the hierarchy is empty.
            isAlright = !hierarchy.isEmpty()
        }

        // Any failure clears the stack and removes the shown Fragment.
        if (!isAlright) {
            this.finish()
        }

        return isAlright
    }
}
