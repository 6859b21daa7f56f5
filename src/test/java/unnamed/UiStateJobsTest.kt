/*
 * Tests the CoroutineStateLambda forms that hand work to the main thread, pass interactions to a
 * controller, detect pointer gestures, follow an observed state and compute a cached value. Each
 * test builds the lambda, casts it with job() to the receiver type that form expects, and then
 * either invokes it directly or launches it. The gesture and state jobs never end on their own, so
 * they are checked while still active and then cancelled.
 */
package unnamed

import android.os.Looper

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Cases 4, 7, 8, 9, 10 and 15: the main-thread and UI-state jobs.
 */
@RunWith(RobolectricTestRunner::class)
class UiStateJobsTest {
    /**
     * Holds no data, so two instances are told apart only by identity.
     */
    private class Press : Interaction

    @Test
    fun targetRunsOnTheMainThreadWithScopeAndBlock() {
        val block = ContextSwitchLambda(flowOf(), ProducerScopeImpl(CoroutineScope(EmptyCoroutineContext), Channel()), null, 1)
        var onMainThread = false
        var seen: Pair<CoroutineScope, ContextSwitchLambda>? = null
        val target = MainThreadTarget { scope, given ->
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            seen = scope to given
        }
        // The block returns its own receiver so that the test can check the target was given that
        // same scope.
        val receiver = runIdlingMainLooper {
            CoroutineStateLambda(target, block, null, 4).job<CoroutineScope, Unit>().invoke(this)
            this
        }
        // The target must have run on the main Looper even though the lambda ran on
        // Dispatchers.Default.
        assertTrue(onMainThread)
        assertEquals(receiver to block, seen)
    }

    @Test
    fun interactionsReachTheControllerWithTheScope() = runBlocking<Unit> {
        val press = Press()
        val release = Press()
        val seen = mutableListOf<Pair<Interaction, CoroutineScope>>()
        val controller = object : InteractionController(this) {
            override fun onInteraction(interaction: Interaction, scope: InteractionScope) {
                seen += interaction to scope
            }
        }
        val job = launch(block = CoroutineStateLambda(flowOf(press, release), controller, null, 7).job())
        job.join()
        // launch returns the coroutine itself, which is also the receiver scope of its block, so
        // each interaction is expected to be paired with job.
        assertEquals(listOf(press to job, release to job), seen)
    }

    @Test
    fun interactionBecomesCurrentBeforeTheBlockRunsInTheControllersScope() = runBlocking {
        val press = Press()
        val controllerScope = CoroutineScope(EmptyCoroutineContext)
        val controller = object : InteractionController(controllerScope) {
            override fun onInteraction(interaction: Interaction, scope: InteractionScope) = Unit
        }
        var seen: Pair<Interaction?, CoroutineScope>? = null
        val block: suspend CoroutineScope.() -> Unit = { seen = controller.currentInteraction to this }
        // The interaction is the receiver; the block must then see it as the controller's current
        // interaction and run with the controller's scope as its receiver, not the caller's.
        CoroutineStateLambda(controller, block, null, 8).job<Interaction, Unit>().invoke(press)
        assertEquals(press to controllerScope, seen)
    }

    @Test
    fun gesturesAreDetectedInDpUntilCancelled() = runTest {
        val events = Channel<PointerEvent>(Channel.UNLIMITED)
        val state = GestureState()
        val moves = mutableListOf<Pair<Float, Float>>()
        val lambda = CoroutineStateLambda(state, GestureListener { dx, dy -> moves += dx to dy }, null, 9)
        // Unlimited capacity lets send return at once, so when the events are handled is decided
        // only by runCurrent.
        val job = launch { lambda.job<PointerScope, Unit>().invoke(PointerScope(LayoutNode(2f), events)) }
        events.send(PointerEvent(10f, 10f, true))
        runCurrent()
        assertTrue(state.pressed)
        // Worked example: the press at (10, 10) and the release at (30, 4) move by (20, -6), which
        // divided by the 2f given to LayoutNode is (10, -3); the next gesture gives (0, 8) / 2 =
        // (0, 4).
        events.send(PointerEvent(30f, 4f, false))
        events.send(PointerEvent(0f, 0f, true))
        events.send(PointerEvent(0f, 8f, false))
        runCurrent()
        assertFalse(state.pressed)
        assertEquals(listOf(10f to -3f, 0f to 4f), moves)
        // After a release the job waits for the next gesture instead of ending.
        assertTrue(job.isActive)
        job.cancelAndJoin()
    }

    @Test
    fun consumerGetsTheValueAndEachDistinctNewOne() = runTest {
        val state = ObservedState("a")
        val seen = mutableListOf<Any?>()
        val job = launch(block = CoroutineStateLambda(state, StateConsumer { _, value -> seen += value }, null, 10).job())
        // runCurrent before each write lets the consumer see every value; the second "b" equals
        // the current value, so it is not passed on.
        for (value in listOf("b", "b", "c")) {
            runCurrent()
            state.value = value
        }
        runCurrent()
        assertEquals(listOf("a", "b", "c"), seen)
        job.cancelAndJoin()
    }

    private suspend fun compute(value: ComputedValue) = coroutineScope(CoroutineStateLambda(value, null).job<CoroutineScope, Unit>())

    @Test
    fun valueIsComputedOnceCachedAndHandedToTheWaiter() = runBlocking {
        var computations = 0
        // Counts calls to the compute function, so the cached 1 also proves that it ran once.
        val value = CachedComputedValue("key") { ++computations }
        val waiter = CompletableDeferred<Any?>()
        // A waiter registered before computing must be completed with the result and then cleared.
        value.pendingResult = waiter
        compute(value)
        assertEquals(1, value.cached)
        assertEquals(1, waiter.await())
        assertNull(value.pendingResult)
        assertEquals(1, value.reads)
    }

    @Test
    fun throwingComputeReleasesTheLockAndFails() = runBlocking {
        var broken = true
        val value = CachedComputedValue("key") { if (broken) error("broken") else "fine" }
        // The compute failure reaches the caller with its own message.
        assertEquals("broken", runCatching { compute(value) }.exceptionOrNull()?.message)
        broken = false
        // Had the failed run kept the lock, this second run would hang and the timeout would fail
        // the test.
        withTimeout(1000) { compute(value) }
        // assertSame checks that the cache holds the very object that was returned, not just an
        // equal one.
        assertSame("fine", value.cached)
    }
}
