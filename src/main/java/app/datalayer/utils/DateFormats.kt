/*
 * Converts Dates to and from a database text pattern and formats them in two display patterns, all
 * in the default locale. A null date formats as an empty string.
 */
package app.datalayer.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormats {
    @JvmStatic
    fun parseDbDate(dbDate: String): Date {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads; unparsable text throws ParseException.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dbDate)
    }

    @JvmStatic
    fun formatLongDate(date: Date?): String {
        return if (date == null) "" else SimpleDateFormat("E dd MMM yyyy, HH:mm", Locale.getDefault()).format(
            date
        )
    }

    @JvmStatic
    fun formatShortDate(date: Date?): String {
        return if (date == null) "" else SimpleDateFormat("dd/MM/yy", Locale.getDefault()).format(
            date
        )
    }

    @JvmStatic
    fun formatDbDate(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)
    }
}

/** The short date of this day, as [DateFormats.formatShortDate]. */
fun Date.formatShortDate(): String = DateFormats.formatShortDate(this)
