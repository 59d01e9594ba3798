/*
 * Checks that DateFormats turns a database date string back into the same text, renders it as
 * short and long display dates under the UK locale, and turns null into an empty string for both
 * display forms.
 */
package app.datalayer.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class DateFormatsTest {
    @Test
    fun databaseAndDisplayFormats() {
        Locale.setDefault(Locale.UK)
        val date = DateFormats.parseDbDate("2026-03-05 14:07:09")
        assertEquals("2026-03-05 14:07:09", DateFormats.formatDbDate(date))
        assertEquals("05/03/26", DateFormats.formatShortDate(date))
        assertEquals("Thu 05 Mar 2026, 14:07", DateFormats.formatLongDate(date))
        assertEquals("", DateFormats.formatLongDate(null))
        assertEquals("", DateFormats.formatShortDate(null))
    }
}
