package tools.shared.common.core.utils

/**
 * Text helpers.
 */
object TextTools {
    /**
     * The text cut to at most [maxLength] characters, ending with the ellipsis when cut; with
     * [atWordBoundary], cut after the last whole word that fits.
     */
    @JvmStatic
    fun ellipsize(text: String, ellipsis: String, maxLength: Int, atWordBoundary: Boolean): CharSequence {
        if (text.length <= maxLength) {
            return text
        }
        var end = (maxLength - ellipsis.length).coerceAtLeast(0)
        if (atWordBoundary) {
            val space = text.lastIndexOf(' ', end)
            if (space > 0) end = space
        }
        return text.substring(0, end).trimEnd() + ellipsis
    }
}
