package com.ralronia.aegis.core.data

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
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

    fun onEmit(state: Any?) {
        latestState.set(state)
        if (job.get()?.isCompleted != false) {
            job.set(scope.launch {
                delay(delayMillis)
                action(latestState.get())
            })
        }
    }

    override fun invoke(p1: Any?) {
        onEmit(p1)
    }
}
