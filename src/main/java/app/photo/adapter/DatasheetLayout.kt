package app.photo.adapter

import android.view.ViewGroup

/** The containers of a datasheet row laid out in two parts. */
object DatasheetLayout {
    /** A row of actions that goes on over a second row. */
    interface ColumnLayout {
        val firstColumn: ViewGroup
        val secondColumn: ViewGroup
    }

    /** A list of details in one column, or two side by side. */
    interface TwoColumnLayout : ColumnLayout
}
