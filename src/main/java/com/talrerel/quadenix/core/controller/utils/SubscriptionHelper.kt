package com.talrerel.quadenix.core.controller.utils

import io.reactivex.disposables.Disposable

/**
 * Subscriptions kept by key: a new one replaces, and disposes, the one under its key.
 */
class SubscriptionHelper {
    private val subscriptions = HashMap<Any, Disposable>()

    fun add(key: Any, subscribe: () -> Disposable) {
        subscriptions.remove(key)?.dispose()
        subscriptions[key] = subscribe()
    }

    fun clear() {
        subscriptions.values.forEach { it.dispose() }
        subscriptions.clear()
    }
}
