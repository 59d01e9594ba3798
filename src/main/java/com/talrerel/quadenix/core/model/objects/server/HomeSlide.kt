package com.talrerel.quadenix.core.model.objects.server

/**
 * A slide of the home page: its photo and the shortcuts placed on it.
 */
class HomeSlide(
    private val id: Long,
    private val name: String?,
    private val photo: Document?,
    private val shortcuts: List<HomePageShortcut>
) {
    fun id() = id

    fun name() = name

    fun photo() = photo

    fun shortcuts() = shortcuts
}
