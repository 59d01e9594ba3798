package com.talrerel.quadenix.android.util

import com.talrerel.quadenix.core.controller.utils.SubscriptionHelper

/** Where the loading of a furniture into the configurator runs, and who is told of its failure. */
class FurnitureLoadCallback(val subscriptions: SubscriptionHelper, val onError: (Throwable) -> Unit)
