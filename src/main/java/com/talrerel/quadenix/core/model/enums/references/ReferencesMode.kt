package com.talrerel.quadenix.core.model.enums.references

/**
 * How part references are shown.
 */
enum class ReferencesMode {
    DEFAULT
}
