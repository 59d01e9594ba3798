package com.talrerel.platform.base.services

import io.reactivex.Scheduler

/** The platform's services the controllers run on. */
interface PlatformServices {
    /** Where results are handed to the screens. */
    fun mainScheduler(): Scheduler
}
