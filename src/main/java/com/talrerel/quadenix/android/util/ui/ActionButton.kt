package com.talrerel.quadenix.android.util.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.talrerel.quadenix.android.optimumambiance.R

/**
 * A button of a row of actions: an icon over its label, taking an equal share of the row.
 */
class ActionButton private constructor(val root: View, isBookmark: Boolean) {
    val icon: ImageView? = root.findViewById(R.id.action_button_icon)

    /** For a bookmark button: its star, filled when the item is bookmarked. */
    val bookmark: Bookmark? = if (isBookmark) Bookmark(icon!!) else null

    class Bookmark(private val star: View) {
        fun setBookmarked(bookmarked: Boolean) {
            star.isSelected = bookmarked
        }
    }

    companion object {
        /** Inflates a button for the row; the caller adds its root to the row. */
        fun create(
            inflater: LayoutInflater, parent: ViewGroup, label: String, @DrawableRes icon: Int, onClick: () -> Unit,
            isBookmark: Boolean = false
        ): ActionButton {
            val root = inflater.inflate(R.layout.item_action_button, parent, false)
            root.requireViewById<TextView>(R.id.action_button_label).text = label
            root.requireViewById<ImageView>(R.id.action_button_icon).setImageResource(icon)
            root.setOnClickListener { onClick() }
            return ActionButton(root, isBookmark)
        }
    }
}
