package app.html

/**
 * Helpers that write recap and mail texts either as HTML or as plain text: each takes whether the
 * output is HTML, and without it writes the plain form (line breaks as "\n", no tags).
 */
object HtmlUtils {
    private const val HTML_LINE_BREAK = "<br/>"
    private const val TEXT_LINE_BREAK = "\n"

    /** A line break: "<br/>" in HTML, "\n" otherwise. */
    fun appendLineBreak(builder: StringBuilder, isHtml: Boolean) {
        builder.append(if (isHtml) HTML_LINE_BREAK else TEXT_LINE_BREAK)
    }

    /** Ends the current line, unless the builder is empty or already ends with a line break. */
    fun finish(builder: StringBuilder, isHtml: Boolean) {
        val lineBreak = if (isHtml) HTML_LINE_BREAK else TEXT_LINE_BREAK
        if (builder.isNotEmpty() && !builder.endsWith(lineBreak)) {
            builder.append(lineBreak)
        }
    }

    /** The text, its new lines as "<br/>" in HTML; its markup is kept. Null appends nothing. */
    fun appendText(builder: StringBuilder, text: String?, isHtml: Boolean) {
        text ?: return
        builder.append(if (isHtml) text.replace(TEXT_LINE_BREAK, HTML_LINE_BREAK) else text)
    }

    /** The text on a line of its own: after a line break unless the builder is empty. */
    fun appendLine(builder: StringBuilder, text: String, isHtml: Boolean) {
        if (builder.isNotEmpty()) {
            appendLineBreak(builder, isHtml)
        }
        appendText(builder, text, isHtml)
    }

    /** The text with its HTML special characters escaped in HTML, as is otherwise. */
    fun appendEscaped(builder: StringBuilder, text: String, isHtml: Boolean) {
        if (!isHtml) {
            builder.append(text)
            return
        }
        for (c in text) when (c) {
            '&' -> builder.append("&amp;")
            '<' -> builder.append("&lt;")
            '>' -> builder.append("&gt;")
            '"' -> builder.append("&quot;")
            '\'' -> builder.append("&#39;")
            else -> builder.append(c)
        }
    }

    /** The text in bold in HTML, as is otherwise. */
    fun bold(text: String, isHtml: Boolean): String = if (isHtml) "<b>$text</b>" else text

    /** A label as it stands before its value: bold in HTML. */
    fun format(text: String, isHtml: Boolean): String = bold(text, isHtml)

    /** A label, bold in HTML. */
    fun appendLabel(builder: StringBuilder, label: String, isHtml: Boolean) {
        builder.append(bold(label, isHtml))
    }

    /** The text in "<strong>" when emphasized. */
    fun appendEmphasized(builder: StringBuilder, text: String, emphasized: Boolean) {
        builder.append(if (emphasized) "<strong>$text</strong>" else text)
    }

    /** A title: a "<h2>" in HTML, the text and a new line otherwise. */
    fun appendTitle(builder: StringBuilder, title: String, isHtml: Boolean) {
        if (isHtml) builder.append("<h2>").append(title).append("</h2>") else builder.append(title).append(TEXT_LINE_BREAK)
    }

    /** A block of its own: a "<div>" in HTML, the text and a new line otherwise. */
    fun appendBlock(builder: StringBuilder, text: String, isHtml: Boolean) {
        if (isHtml) builder.append(wrap(text, "", true)) else builder.append(text).append(TEXT_LINE_BREAK)
    }

    /** The text in a "<div>" with these attributes (such as class="row") in HTML, as is otherwise; null gives "". */
    fun wrap(text: String?, params: String, isHtml: Boolean = true): String {
        val content = text ?: ""
        if (!isHtml) {
            return content
        }
        return (if (params.isEmpty()) "<div>" else "<div $params>") + content + "</div>"
    }

    /** Appends [wrap] of the text. */
    fun appendTag(builder: StringBuilder, text: String?, params: String, isHtml: Boolean) {
        builder.append(wrap(text, params, isHtml))
    }

    /** Appends [wrap] of the text. */
    fun appendElement(builder: StringBuilder, text: String?, params: String, isHtml: Boolean) {
        appendTag(builder, text, params, isHtml)
    }

    /**
     * The text between the given opening and closing tags, such as "<small>" and "</small>", with
     * line breaks before and after; the tags only in HTML.
     */
    fun appendTag(
        builder: StringBuilder,
        text: String,
        openingTag: String,
        closingTag: String,
        lineBreaksBefore: Int,
        lineBreaksAfter: Int,
        isHtml: Boolean
    ) {
        repeat(lineBreaksBefore) { appendLineBreak(builder, isHtml) }
        if (isHtml) builder.append(openingTag).append(text).append(closingTag) else builder.append(text)
        repeat(lineBreaksAfter) { appendLineBreak(builder, isHtml) }
    }
}
