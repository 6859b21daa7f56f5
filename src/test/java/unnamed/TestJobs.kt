/*
 * Two helpers for the tests. One casts CoroutineStateLambda to the suspend function with a
 * receiver that its callers invoke. The other runs such a block on Dispatchers.Default while
 * pumping the Robolectric main Looper until the block completes.
 */
package unnamed

import android.os.Looper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.robolectric.Shadows.shadowOf

/**
 * The lambda as its callers run it: a suspend function with a receiver.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> CoroutineStateLambda.job(): suspend R.() -> T = this as suspend R.() -> T

/**
 * Runs the block off the main thread, running the main Looper's tasks until it ends.
 */
fun <T> runIdlingMainLooper(block: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.Default).async(block = block)
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
    // Returns the block's result, or rethrows its failure here.
    return runBlocking { result.await() }
}
