package com.ralronia.aegis.core.data

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Launches a coroutine on [invoke] that runs [action] with the latest value
 * after [delayMillis]. Calls made while that coroutine is pending only update the value.
 * */
internal class ThrottledLauncher(
    private val latestState: AtomicReference<Any?>,
    private val job: AtomicReference<Job?>,
    private val scope: CoroutineScope,
    private val delayMillis: Long,
    private val action: (Any?) -> Unit
) : (Any?) -> Unit {

    /**
     * The value is always stored first, so a pending run picks it up. A new run starts only when
     * no job is stored or the stored one has completed.
     */
    fun onEmit(state: Any?) {
        latestState.set(state)
        val pending = job.get()
        if (pending?.isCompleted != false) {
            // The lazy start lets the job be published into job before it can run.
            val next = scope.launch(start = CoroutineStart.LAZY) {
                delay(delayMillis)
                // no longer pending: a value emitted while the action runs launches the next run
                job.compareAndSet(coroutineContext.job, null)
                action(latestState.get())
            }
            // If another caller published a job first, this one is cancelled before it starts, so
            // at most one run is pending.
            if (job.compareAndSet(pending, next)) next.start() else next.cancel()
        }
    }

    override fun invoke(state: Any?) {
        onEmit(state)
    }
}
