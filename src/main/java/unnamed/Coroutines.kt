/*
 * Bridges continuation-passing code to kotlinx.coroutines. Each helper takes a Continuation and
 * calls suspendCall, which starts the suspend work at once and returns either its value or
 * COROUTINE_SUSPENDED; in the second case the continuation is resumed later. BaseSuspendLambda is
 * the other half: resumeWith feeds a result into invokeSuspend as a raw value or a ResultFailure,
 * then passes the outcome on to its completion. The other classes hold the flows, channels,
 * deferreds and locks that the numbered cases work on.
 */
package unnamed

import java.util.concurrent.Executor

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Base of the state-machine lambdas. A running instance resumes its completion with the value of
 * invokeSuspend, or with what it threw, unless invokeSuspend reports COROUTINE_SUSPENDED.
 */
abstract class BaseSuspendLambda(val arity: Int, private val completion: Continuation<Any?>?) : Continuation<Any?> {
    /**
     * Taken from the completion, which must be non-null whenever the context is read.
     */
    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun create(completion: Continuation<Any?>, receiver: Any?): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        // invokeSuspend takes the raw result: a failure arrives as a ResultFailure
        val raw = result.exceptionOrNull()?.let { ResultFailure(it) } ?: result.getOrNull()
        // Returning here skips resuming the completion, because a suspended invokeSuspend has
        // handed this continuation on. Whoever resumes it later calls resumeWith again.
        val outcome = try {
            val value = invokeSuspend(raw)
            if (value === COROUTINE_SUSPENDED) {
                return
            }
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion!!.resumeWith(outcome)
    }
}

/**
 * A failed result as invokeSuspend receives it.
 */
class ResultFailure(val exception: Throwable?)

object ResultChecks {
    /**
     * Rethrows the wrapped exception, so a state machine resumed with a failure fails at that
     * step; any other value, null included, passes through.
     */
    fun throwOnFailure(result: Any?) {
        if (result is ResultFailure) {
            throw result.exception!!
        }
    }
}

object ResultErrors {
    /**
     * Gives null for a success value, and also for a ResultFailure that carries no exception.
     */
    fun exceptionOrNull(result: Any?): Throwable? = (result as? ResultFailure)?.exception
}

/**
 * Runs suspend work with the continuation as its completion: returns its value, or
 * COROUTINE_SUSPENDED when it will resume the continuation later.
 */
fun suspendCall(continuation: Continuation<Any?>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(continuation)

/**
 * Inside the block, collect(collector) is the Flow member, because a member wins over this
 * extension, so the helper does not call itself.
 */
fun <T> Flow<T>.collect(collector: FlowCollector<T>, continuation: Continuation<Any?>): Any? =
    suspendCall(continuation) { collect(collector) }

object CoroutineYield {
    fun yield(continuation: Continuation<Any?>): Any? = suspendCall(continuation) { kotlinx.coroutines.yield() }
}

object Delays {
    fun delay(millis: Long, continuation: Continuation<Any?>): Any? = suspendCall(continuation) { kotlinx.coroutines.delay(millis) }
}

object ContextSwitch {
    /**
     * The block's value is what the continuation finally receives; withContext runs the block in
     * the merged context and returns to the caller's context afterwards.
     */
    fun withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?, continuation: Continuation<Any?>): Any? =
        suspendCall(continuation) { kotlinx.coroutines.withContext(context, block) }
}

object ScopeState {
    fun isActive(scope: CoroutineScope): Boolean = scope.isActive
}

object ExecutorDispatchers {
    /**
     * Each call wraps the executor in a new dispatcher.
     */
    fun from(executor: Executor): CoroutineContext = executor.asCoroutineDispatcher()
}

object SharedEventFlow {
    /**
     * A SharedFlow never completes, so this ends only by cancellation or by a throw from the
     * collector.
     */
    fun collect(flow: SharedFlow<Any?>, collector: FlowCollector<Any?>, continuation: Continuation<Any?>): Any? =
        suspendCall(continuation) { flow.collect(collector) }
}

object FlowOps {
    /**
     * receiveAsFlow hands each element to just one collector, and the flow completes when the
     * channel is closed.
     */
    fun fromChannel(channel: EventChannel): Flow<Any?> = channel.receiveAsFlow()

    /**
     * Drops a value that equals the one just emitted, so a repeated state reaches the collector
     * only once.
     */
    fun distinct(flow: Flow<Any?>): Flow<Any?> = flow.distinctUntilChanged()
}

/**
 * The state that completes a DeferredResult exceptionally.
 */
class FailedCompletion(val cause: Throwable, val handled: Boolean)

/**
 * A deferred value that case 6 completes with its block's outcome.
 */
class DeferredResult {
    val deferred = CompletableDeferred<Any?>()

    /**
     * A FailedCompletion completes the deferred exceptionally with its cause, and any other state
     * becomes its value. The result is false when the deferred was already completed; the first
     * outcome then stays in place.
     */
    fun makeCompleting(state: Any?): Boolean =
        if (state is FailedCompletion) deferred.completeExceptionally(state.cause) else deferred.complete(state)
}

typealias EventChannel = Channel<Any?>
typealias SendScope = ProducerScope<Any?>
typealias FlowSource = Flow<Any?>

/**
 * A producer scope made of a coroutine scope and the channel that its sends go to.
 */
class ProducerScopeImpl(scope: CoroutineScope, override val channel: SendChannel<Any?>) :
    ProducerScope<Any?>, CoroutineScope by scope, SendChannel<Any?> by channel

/**
 * Holds the value that case 2 loads.
 */
class LoadedValueHolder {
    var value: Any? = null
}

fun interface ValueProvider {
    suspend fun get(): Any?
}

fun ValueProvider.get(continuation: Continuation<Any?>): Any? = suspendCall(continuation) { get() }

fun interface RunRequest {
    suspend fun run(): Any?
}

/**
 * Runs requests in a given scope for case 3.
 */
class ScopeRunner {
    /**
     * Launches the request in the scope and resumes the continuation with its outcome when it
     * ends, so this always reports suspension.
     */
    fun run(scope: CoroutineScope, request: RunRequest, continuation: Continuation<Any?>): Any? {
        // runCatching also catches cancellation, so a cancelled request still resumes the
        // continuation, with a failure. The resume happens on the launched coroutine's thread.
        scope.launch {
            continuation.resumeWith(runCatching { request.run() })
        }
        return COROUTINE_SUSPENDED
    }
}

/**
 * The events that case 5 hands on.
 */
class EventBus {
    /**
     * With no replay and no buffer, an emit waits until every current subscriber has taken the
     * value, and a value emitted while no one subscribes is lost.
     */
    val events = MutableSharedFlow<Any?>()
}

fun interface EventHandler {
    fun onEvent(scope: CoroutineScope, event: Any?)
}

fun interface EventSink {
    fun onEvent(scope: CoroutineScope, event: Any?)
}

/**
 * Owns the lock that case 12 runs its block under.
 */
class MutexOwner {
    val mutex = CombinedStateHolder()
}

/**
 * A lock taken and released on behalf of an owner; neither call suspends.
 */
class CombinedStateHolder {
    val mutex = Mutex()

    /**
     * Returns true when the lock is taken. It fails at once instead of waiting when another owner
     * holds the lock, and the continuation is not used.
     */
    fun tryLock(owner: Any?, continuation: Continuation<Any?>): Any? = mutex.tryLock(owner)

    /**
     * Mutex.unlock throws IllegalStateException when the lock is not held or is held by a
     * different owner.
     */
    fun unlock(owner: Any?, continuation: Continuation<Any?>): Any? = mutex.unlock(owner)
}

fun interface MainThreadTarget {
    suspend fun runOnMainThread(scope: CoroutineScope, block: ContextSwitchLambda)
}
