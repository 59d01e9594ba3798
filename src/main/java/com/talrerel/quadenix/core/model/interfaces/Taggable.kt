package com.talrerel.quadenix.core.model.interfaces

/**
 * Something tags are linked to.
 */
interface Taggable {
    /** The kinds of tagged things, with the value stored in the tag links. */
    enum class TaggableType(val dbValue: String) {
        PROJECT("project"),
        SHADES("shades")
    }
}
