/*
 * Declares an empty DefaultCache class with no members or behaviour.
 */
package cache

class DefaultCache
