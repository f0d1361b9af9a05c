/*
 * Cooperative cancellation: the caller cancels the token, and long-running work polls
 * throwIfCancelled between steps. None is a shared token that never cancels.
 */
package io.github.veldevel.core

import java.util.concurrent.CancellationException

open class CancellationToken {
    @Volatile
    var isCancelled: Boolean = false
        private set

    open fun cancel() {
        isCancelled = true
    }

    fun throwIfCancelled() {
        if (isCancelled) throw CancellationException("Operation cancelled.")
    }

    companion object {
        val None: CancellationToken = object : CancellationToken() {
            override fun cancel() = Unit
        }
    }
}
