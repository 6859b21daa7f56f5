/*
 * Counts writes to observed values in one global counter, so snapshotFlow can turn reads into a
 * flow. Also holds the parts of a cached computation: its lock, its cache, its pending result and
 * its read count. Reads go through the current ReadObserver, which by default passes each value
 * straight to its callback.
 */
package unnamed

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * A value whose writes are seen by snapshot flows.
 */
class ObservedState(value: Any?) {
    var value: Any? = value
        set(newValue) {
            field = newValue
            // Every write counts, even a write of the same value; the distinctUntilChanged in
            // snapshotFlow then drops the repeat.
            SnapshotFlows.writes.update { it + 1 }
        }
}

object SnapshotFlows {
    /** Counts the writes of every ObservedState. */
    val writes = MutableStateFlow(0)

    /**
     * The block's value now and after each write, distinct until changed.
     */
    fun snapshotFlow(block: () -> Any?): Flow<Any?> = writes.map { block() }.distinctUntilChanged()
}

fun interface StateConsumer {
    fun accept(scope: CoroutineScope, value: Any?)
}

fun interface ComputedValue {
    fun compute(): Any?
}

/**
 * A computed value with its cache, the lock it is computed under, and whoever waits for it.
 */
class CachedComputedValue(val observationKey: Any?, private val computation: () -> Any?) : ComputedValue {
    val lock = SuspendLock()
    var cached: Any? = null
    var pendingResult: CompletableDeferred<Any?>? = null
    var reads = 0

    override fun compute(): Any? = computation()
}

class SuspendLock {
    private val mutex = Mutex()

    /**
     * Suspends until the mutex is free, then takes it with no owner.
     */
    fun lock(continuation: Continuation<Any?>): Any? = suspendCall(continuation) { mutex.lock() }

    fun unlock(owner: Any?) = mutex.unlock(owner)
}

/**
 * Told of each read of a computed value, with the callback that records it.
 */
fun interface ReadObserver {
    fun observe(value: Any?, onRead: (Any?) -> Unit, key: Any?)
}

object ReadObservers {
    /**
     * The default observer ignores the key and calls onRead with the value at once.
     */
    val observer = MutableStateFlow(ReadObserver { value, onRead, _ -> onRead(value) })
}

object ObservationCallbacks {
    /** Counts the read in the CachedComputedValue's reads. */
    val onValueRead: (Any?) -> Unit = { value -> (value as CachedComputedValue).reads++ }
}
