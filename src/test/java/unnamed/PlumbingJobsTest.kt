/*
 * Tests the plumbing cases of CoroutineStateLambda by running each one as its callers do: through
 * launch, coroutineScope or channelFlow, with the function that job() returns. Each test feeds in
 * real channels, flows, deferreds and mutexes, then checks what reached the other side, including
 * failures and the release of the lock.
 */
package unnamed

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Cases 0, 2, 3, 5, 6, 11, 12 and 13, run as their callers run them.
 * Run under Robolectric, as kotlinx probes android.os.Build when it handles an error.
 */
@RunWith(RobolectricTestRunner::class)
class PlumbingJobsTest {
    /**
     * coroutineScope waits for every child, so any work a case launches into the scope, as
     * ScopeRunner does, has finished when run returns.
     */
    private suspend fun run(lambda: CoroutineStateLambda) = coroutineScope(lambda.job<CoroutineScope, Unit>())

    @Test
    fun channelEventsReachTheSinkWithTheScope() = runBlocking<Unit> {
        val channel: EventChannel = Channel(Channel.UNLIMITED)
        val seen = mutableListOf<Pair<CoroutineScope, Any?>>()
        // The values are sent and the channel closed before the job starts, so the job ends once
        // the channel is drained and join returns.
        channel.send("a")
        channel.send("b")
        channel.close()
        val job = launch(block = CoroutineStateLambda(channel, EventSink { scope, event -> seen += scope to event }, null, 0).job())
        job.join()
        // The scope the sink receives is the launched coroutine itself, so it equals the job.
        assertEquals(listOf(job to "a", job to "b"), seen)
    }

    @Test
    fun providedValueLandsInTheHolder() = runBlocking {
        val holder = LoadedValueHolder()
        // The delay makes the provider suspend, so the value is stored after a real resume rather
        // than on a direct return.
        run(CoroutineStateLambda(holder, ValueProvider { delay(10); "loaded" }, null, 2))
        assertEquals("loaded", holder.value)
    }

    @Test
    fun requestRunsInTheScopeAndItsFailureFailsTheJob() = runBlocking {
        var done = false
        run(CoroutineStateLambda(ScopeRunner(), RunRequest { delay(10); done = true }, null, 3))
        assertTrue(done)
        // The request's error comes back through the continuation and fails the run with the same
        // message.
        val failure = runCatching { run(CoroutineStateLambda(ScopeRunner(), RunRequest { error("refused") }, null, 3)) }.exceptionOrNull()
        assertEquals("refused", failure?.message)
    }

    @Test
    fun busEventsReachTheHandlerUntilCancelled() = runTest {
        val bus = EventBus()
        val seen = mutableListOf<Pair<CoroutineScope, Any?>>()
        val job = launch(block = CoroutineStateLambda(bus, EventHandler { scope, event -> seen += scope to event }, null, 5).job())
        // Lets the job subscribe first; the bus has no replay, so an event emitted before that
        // would be lost.
        runCurrent()
        bus.events.emit("a")
        bus.events.emit("b")
        runCurrent()
        assertEquals(listOf(job to "a", job to "b"), seen)
        // The shared flow never completes, so the job stays active until it is cancelled.
        assertTrue(job.isActive)
        job.cancelAndJoin()
    }

    @Test
    fun blockOutcomeCompletesTheDeferred() = runBlocking {
        val result = DeferredResult()
        val block: suspend CoroutineScope.() -> Any? = { delay(10); 42 }
        // The value 42 completes the deferred; below, a failure completes it exceptionally with
        // the same message.
        run(CoroutineStateLambda(result, block, null, 6))
        assertEquals(42, result.deferred.await())

        val failed = DeferredResult()
        val failing: suspend CoroutineScope.() -> Any? = { delay(10); error("broken") }
        run(CoroutineStateLambda(failed, failing, null, 6))
        assertEquals("broken", runCatching { failed.deferred.await() }.exceptionOrNull()?.message)
    }

    @Test
    fun producerSendsArriveOnTheChannel() = runBlocking {
        val channel: EventChannel = Channel(Channel.UNLIMITED)
        val block: suspend ProducerScope<Any?>.() -> Unit = { send("a"); send("b") }
        run(CoroutineStateLambda(channel, block, null, 11))
        channel.close()
        // Closing the channel lets toList finish after the two sends.
        assertEquals(listOf("a", "b"), channel.toList())
    }

    @Test
    fun blockRunsOnlyWhileHoldingTheLock() = runBlocking {
        val owner = MutexOwner()
        var heldDuring = false
        // Checked after a suspension, so this proves the lock is held across the whole block, not
        // only at its start.
        val block: suspend () -> Any? = { delay(10); heldDuring = owner.mutex.mutex.isLocked }
        run(CoroutineStateLambda(owner, block, null, 12))
        assertTrue(heldDuring)
        assertFalse(owner.mutex.mutex.isLocked)

        var ran = false
        // While another owner holds the lock, tryLock fails and the block is skipped without
        // waiting.
        owner.mutex.mutex.tryLock("another owner")
        val skipped: suspend () -> Any? = { ran = true }
        run(CoroutineStateLambda(owner, skipped, null, 12))
        assertFalse(ran)
    }

    @Test
    fun failingBlockReleasesTheLockAndFails() = runBlocking {
        val owner = MutexOwner()
        val block: suspend () -> Any? = { delay(10); error("broken") }
        val failure = runCatching { run(CoroutineStateLambda(owner, block, null, 12)) }.exceptionOrNull()
        assertEquals("broken", failure?.message)
        // The lock is released on failure too, and the failure still reaches the caller.
        assertFalse(owner.mutex.mutex.isLocked)
    }

    private fun sent(context: kotlin.coroutines.CoroutineContext, source: FlowSource) =
        runBlocking { channelFlow(CoroutineStateLambda(context, source, null, 13).job<ProducerScope<Any?>, Unit>()).toList() }

    @Test
    fun flowValuesAreSentIntoTheScope() {
        assertEquals(listOf(1, 2, 3), sent(EmptyCoroutineContext, flowOf(1, 2, 3)))
    }

    @Test
    fun flowIsCollectedInTheGivenContext() {
        // The emitter reads the name "elsewhere", so the flow is collected in the given context.
        assertEquals(listOf("elsewhere"), sent(CoroutineName("elsewhere"), flow { emit(currentCoroutineContext()[CoroutineName]?.name) }))
    }
}
