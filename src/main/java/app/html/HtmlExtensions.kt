package app.html

/**
 * Appends the content in a "<div>" with these attributes. With [uriEncodeContent], its non-ASCII
 * characters are written as numeric character references, so the page survives being passed as
 * URI data; its markup is kept.
 */
fun StringBuilder.appendTag(content: String, params: String, uriEncodeContent: Boolean = false): StringBuilder {
    val text = if (uriEncodeContent) {
        buildString {
            content.codePoints().forEach { if (it < 0x80) appendCodePoint(it) else append("&#").append(it).append(';') }
        }
    } else content
    return append(HtmlUtils.wrap(text, params, true))
}

/** Appends a title: a "<h2>" in HTML. */
fun StringBuilder.appendTitle(title: String, isHtml: Boolean): StringBuilder {
    HtmlUtils.appendTitle(this, title, isHtml)
    return this
}

/** This text in a "<div>" in HTML, as is otherwise. */
fun String.wrap(isHtml: Boolean): String = HtmlUtils.wrap(this, "", isHtml)
