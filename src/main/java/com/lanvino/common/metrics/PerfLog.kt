/*
 * Times units of work with wall-clock milliseconds and, once firebaseIsOk has been called, also
 * records them as Firebase Performance traces. startTrace creates a Trace whose start time is
 * taken at construction; stop computes the duration, logs it at a level chosen by how slow it was,
 * and stops any Firebase trace. log and logR wrap a block between startTrace and stop. If creating
 * the Firebase trace throws, the error is logged and only local timing happens.
 */
package com.lanvino.common.metrics

import com.lanvino.common.util.Log
import com.google.firebase.perf.FirebasePerformance

object PerfLog {

    /**
     * Stays false until firebaseIsOk runs, so traces started earlier never get a Firebase
     * counterpart.
     */
    private var useFirebase = false

    fun firebaseIsOk() {
        useFirebase = true
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = true
    }

    fun startTrace(what: String) : Trace {
        val firebaseTrace = if (useFirebase) {
            // Any exception while naming or starting the Firebase trace is logged and yields null,
            // and the caller still receives a working local Trace.
            try {
                var traceName = what.trim()
                if (traceName.isEmpty()) {
                    traceName = "a_unknown"
                    Log.fail(TAG, "No trace name.")
                }
                // Long names are cut rather than rejected, e.g. a 130-character name keeps its
                // first 100 characters.
                traceName = traceName.take(MAX_TRACE_NAME_LENGTH)
                val firebaseTrace = FirebasePerformance.getInstance().newTrace(traceName)
                firebaseTrace.start()
                firebaseTrace
            }catch (e: Exception) {
                Log.fail(TAG, "", e)
                null
            }
        }else{
            null
        }
        return Trace(what, firebaseTrace)
    }

    inline fun log(what: String, block: () -> Unit) {
        val trace = startTrace(what)
        block.invoke()
        trace.stop()
    }

    inline fun <R> logR(what: String, block: () -> R): R {
        val trace = startTrace(what)
        val r = block.invoke()
        trace.stop()
        return r
    }

    class Trace(private val what: String,
                private val firebaseTrace: com.google.firebase.perf.metrics.Trace?){

        var duration: Long? = null
            private set

        /**
         * Captured during construction, which startTrace does just after starting any Firebase
         * trace.
         */
        private val started = System.currentTimeMillis()

        fun stop(){
            duration = System.currentTimeMillis() - started
            val msg = "Work: $what took $duration ms"
            // Strict comparisons: 600 ms logs as a warning, 250 ms as info, and exactly 100 ms
            // falls through to the debug branch.
            when {
                duration!! > VERY_SLOW_DURATION -> {
                    Log.wInDebug(TAG, msg)
                }
                duration!! > SLOW_DURATION -> {
                    Log.iInDebug(TAG, msg)
                }
                else -> {
                    Log.inDebug(TAG, msg)
                }
            }
            firebaseTrace?.stop()
        }

        fun stopAndPrintToLog(){
            // The message from stop is logged again through Log.d.
            stop()
            Log.d(TAG, "Work: $what took $duration ms")
        }
    }

}

private const val TAG = "PerfLog"

private const val SLOW_DURATION = 100
private const val VERY_SLOW_DURATION = 500
private const val MAX_TRACE_NAME_LENGTH = 100
