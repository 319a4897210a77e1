package com.lanvino.common.threads

import com.lanvino.common.util.Log
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * An executor with one thread, running its tasks in order (now or scheduled); a task's failure is
 * logged instead of being lost.
 */
class SingleThreadScheduledAndLoggedExecutor : ScheduledThreadPoolExecutor(1) {

    override fun afterExecute(r: Runnable?, t: Throwable?) {
        super.afterExecute(r, t)
        // A task run through submit() or schedule() keeps its failure in its future.
        val failure = t ?: (r as? Future<*>)?.takeIf { it.isDone && !it.isCancelled }?.let {
            try {
                it.get()
                null
            } catch (e: ExecutionException) {
                e.cause
            }
        }
        if (failure != null) Log.e(TAG, "Task failed", failure)
    }

    private companion object {
        const val TAG = "SingleThreadScheduledAndLoggedExecutor"
    }
}
