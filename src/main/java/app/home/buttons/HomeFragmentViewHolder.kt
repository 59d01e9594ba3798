/*
 * Looks up the home screen's views once from the root through findView, casting each to the type
 * the screen uses. When bindViews is called, it passes the saved state on to the buttons' own
 * holder. GLIDE_OPTIONS is one centre-cropping request setup kept in the companion.
 */
package app.home.buttons

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.talrerel.quadenix.android.optimumambiance.R
import com.talrerel.quadenix.android.util.views.FragmentViewContent

/** The views of the home screen. */
class HomeFragmentViewHolder(root: View) : FragmentViewContent(root) {
    val buttons = HomeFragmentViewButtons(root)
    val defaultBackground = findView(R.id.fragment_home_default_background) as ImageView
    val pager: View = findView(R.id.fragment_home_pager)
    val primaryImage = findView(R.id.fragment_home_primary_container) as ImageView
    val secondaryImage = findView(R.id.fragment_home_secondary_container) as ImageView
    val furnitureName = findView(R.id.fragment_home_furniture) as TextView

    /**
     * Only the buttons' holder gets the saved state; the image and text views here take none.
     */
    override fun bindViews(savedState: Bundle?) {
        buttons.bindViews(savedState)
    }

    companion object {
        val GLIDE_OPTIONS = RequestOptions().centerCrop()
    }
}
