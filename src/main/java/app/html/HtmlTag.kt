package app.html

/**
 * Edits HTML tags.
 */
object HtmlTag {
    /**
     * The tag with these attributes (such as class="x") added to its opening element:
     * `<img src="a"/>` gives `<img src="a" class="x"/>`. Text that does not start with a tag is
     * returned as is.
     */
    fun addAttributes(tag: String, attributes: String): String {
        val end = tag.indexOf('>')
        if (!tag.startsWith("<") || end < 0) {
            return tag
        }
        val insertAt = if (tag[end - 1] == '/') end - 1 else end
        return tag.substring(0, insertAt).trimEnd() + " " + attributes + tag.substring(insertAt)
    }
}
