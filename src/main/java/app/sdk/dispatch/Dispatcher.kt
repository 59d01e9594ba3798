package app.sdk.dispatch

import android.os.Handler
import android.os.Looper
import app.sdk.dispatch.queue.RequestQueue
import java.util.concurrent.Executor

/** Runs the queues of requests added to it, on the main thread. */
class Dispatcher private constructor(val executor: Executor) {
    /** Adding a queue starts it. */
    val queue = Queue()

    class Queue {
        fun add(queue: RequestQueue): Boolean {
            queue.start()
            return true
        }
    }

    companion object {
        private val mainThread = Handler(Looper.getMainLooper())

        val shared = Dispatcher { mainThread.post(it) }
    }
}
