/*
 * Switches the home screen between its pager and a static default background. Shown on a
 * HomeFragmentViewHolder, it makes one of the two views visible and hides the other. When the
 * background becomes visible, Glide loads the default home image into it.
 */
package app.home.buttons

import android.view.View
import com.bumptech.glide.Glide
import com.talrerel.quadenix.android.optimumambiance.R

class DefaultBackgroundVisibility(val visible: Boolean) : (HomeFragmentViewHolder) -> Unit {

    override fun invoke(holder: HomeFragmentViewHolder) {
        // Only acts when the requested visibility differs from the current one
        if (visible == (holder.defaultBackground.visibility == View.GONE)) {

            holder.pager.visibility = if (visible) View.GONE else View.VISIBLE
            holder.defaultBackground.visibility = if (visible) View.VISIBLE else View.GONE

            if (visible) {
                holder.defaultBackground.setBackgroundResource(R.color.background)
                Glide.with(holder.defaultBackground.context)
                    .load(R.drawable.default_background_home)
                    .listener(HomeBackgroundRequestListener(holder))
                    .apply(HomeFragmentViewHolder.GLIDE_OPTIONS)
                    .into(holder.defaultBackground)
            }
        }
    }
}
