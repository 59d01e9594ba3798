package com.talrerel.quadenix.core.controller.application

/** The application's controller: what its screens refresh. */
interface ControllerApp {
    /** The kinds of content a refresh concerns. */
    enum class Refreshable { BOOKMARKS, CART, CATEGORY_CHILDREN, PROJECTS }
}
