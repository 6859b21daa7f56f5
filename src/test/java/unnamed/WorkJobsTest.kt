/*
 * Tests ConstraintsTracker reporting whether a work spec's tracked constraints are met, and
 * ForegroundRunner starting a task, along with the foreground step it may take first. The tracking
 * test changes two MutableStateFlows one at a time and checks the sequence of reports. The start
 * tests record each step in the shared steps list, and for the foreground step also its context
 * and thread. They set Build.VERSION.SDK_INT by reflection to choose the path and restore it after
 * each test.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Looper

import java.util.Collections
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * Cases 18 and 19: tracking work constraints and starting work.
 */
@RunWith(RobolectricTestRunner::class)
class WorkJobsTest {
    /**
     * Read when each test instance is built, before any test changes it.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() {
        // SDK_INT is static, so a value set by one test would otherwise stay for the next one.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    /**
     * hasConstraint gives the same answer for every spec, and track returns the given flow
     * whatever constraints it is passed.
     */
    private fun controller(tracked: Boolean, states: Flow<Boolean>) = object : ConstraintController {
        override fun hasConstraint(spec: WorkSpec) = tracked

        override fun track(constraints: Set<String>) = states
    }

    @Test
    fun listenerIsToldEachChangeOfTheTrackedConstraints() = runTest {
        val spec = WorkSpec("SyncWorker", constraints = setOf("network", "charging"))
        val network = MutableStateFlow(false)
        val charging = MutableStateFlow(true)
        // The third controller doesn't claim the spec, so its always-false flow must not hold the
        // result down.
        val tracker = ConstraintsTracker(listOf(controller(true, network), controller(true, charging), controller(false, flowOf(false))))
        val seen = mutableListOf<Pair<WorkSpec, Boolean>>()
        val job = launch(block = CoroutineStateLambda(tracker, spec, ConstraintsListener { s, met -> seen += s to met }, null, 18).job())
        runCurrent()
        network.value = true
        runCurrent()
        charging.value = false
        runCurrent()
        network.value = false
        runCurrent()
        // Trace: network false gives false; network true with charging true gives true; charging
        // false gives false; network then turning false leaves the result false, so nothing new is
        // reported.
        assertEquals(listOf(spec to false, spec to true, spec to false), seen)
        job.cancelAndJoin()
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because the foreground update and the start may run on different threads.
     */
    private val steps: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private inner class Task(private val outcome: CompletableFuture<Any?>, private val info: Any?) : ListenableTask() {
        override fun startWork(): CompletableFuture<Any?> {
            steps += "start"
            return outcome
        }

        override fun getForegroundInfo(): Any? = info
    }

    /**
     * Records the info, whether the runner passed the test's own context, and whether the call
     * came on the main thread.
     */
    private val updater = ForegroundUpdateHandler { given, info ->
        steps += "foreground $info, same context ${given === context}, on main ${Looper.myLooper() == Looper.getMainLooper()}"
    }

    private fun start(task: Task, spec: WorkSpec) = CoroutineStateLambda(ForegroundRunner(spec, context, TaskExecutor()), task, updater, null, 19)

    @Test
    fun workStartsAtOnceAndItsOutcomeIsTheResult() {
        val task = Task(CompletableFuture.completedFuture("done"), "notification")
        // At the unchanged SDK level even expedited work skips the foreground step, so steps hold
        // only the start, and plain runBlocking is enough because nothing waits on the main
        // Looper.
        val result = runBlocking { coroutineScope(start(task, WorkSpec("SyncWorker", expedited = true)).job<CoroutineScope, Any?>()) }
        assertEquals("done", result)
        assertEquals(listOf("start"), steps)
        // The runner logs the start under WorkerAwait's tag with the worker's class name.
        assertTrue(ShadowLog.getLogsForTag(WorkerAwait.TAG).any { it.msg == "Starting work for SyncWorker" })
    }

    @Test
    fun expeditedWorkBelowSdk31SetsItsForegroundFirst() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val task = Task(CompletableFuture.completedFuture("done"), "notification")
        // The foreground update is made on the main thread, so the main Looper must be pumped
        // while the job runs.
        val result = runIdlingMainLooper { start(task, WorkSpec("SyncWorker", expedited = true)).job<CoroutineScope, Any?>().invoke(this) }
        assertEquals("done", result)
        assertEquals(listOf("foreground notification, same context true, on main true", "start"), steps)
    }

    @Test
    fun expeditedWorkWithoutForegroundInfoFails() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val task = Task(CompletableFuture.completedFuture("done"), null)
        val failure = runCatching {
            runIdlingMainLooper { start(task, WorkSpec("SyncWorker", expedited = true)).job<CoroutineScope, Any?>().invoke(this) }
        }.exceptionOrNull()
        // A null foreground info fails with an error that names the worker, before either step is
        // recorded.
        assertTrue(failure is IllegalStateException && "SyncWorker" in failure.message!!)
        assertEquals(emptyList<String>(), steps)
    }

    @Test
    fun cancellingWhileTheWorkRunsStopsTheWorker() = runBlocking {
        // This future never completes, so the work stays running until it is cancelled.
        val task = Task(CompletableFuture(), null)
        val job = launch(block = start(task, WorkSpec("SyncWorker")).job())
        // Lets the launched job run until it suspends on the unfinished work.
        yield()
        assertFalse(task.isStopped)
        job.cancelAndJoin()
        // Cancelling the job must stop the task.
        assertTrue(task.isStopped)
    }
}
