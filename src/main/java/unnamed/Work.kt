/*
 * Runs background work. A spec names the worker and its constraints, controllers turn constraints
 * into flows of whether they are met, and WorkerAwait awaits a worker's future. MainThreadExecutor
 * posts commands to the Android main looper, and WorkLogger writes debug lines through
 * android.util.Log.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await

/**
 * A unit of work to run: its worker class, whether it is expedited, and its constraints.
 */
data class WorkSpec(val workerClassName: String, val expedited: Boolean = false, val constraints: Set<String> = emptySet())

/**
 * Tracks one kind of constraint.
 */
interface ConstraintController {
    fun hasConstraint(spec: WorkSpec): Boolean

    fun track(constraints: Set<String>): Flow<Boolean>
}

class ConstraintsTracker(val controllers: List<ConstraintController>)

fun interface ConstraintsListener {
    fun onConstraintsStateChanged(spec: WorkSpec, met: Boolean)
}

/**
 * Runs each command on the main thread.
 */
class MainThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // Posting queues the command even when called on the main thread, so it never runs inline.
        handler.post(command)
    }
}

class TaskExecutor {
    val mainThreadExecutor: Executor = MainThreadExecutor()
}

/**
 * Starts the work of one spec.
 */
class ForegroundRunner(val spec: WorkSpec, val context: Context, val taskExecutor: TaskExecutor)

/**
 * A worker: starts its work, and gives foreground info when its work is expedited.
 */
abstract class ListenableTask {
    /**
     * Volatile, so a stop set by the awaiting coroutine is seen at once on other threads.
     */
    @Volatile
    var isStopped = false

    abstract fun startWork(): CompletableFuture<Any?>

    /**
     * The default null makes ForegroundInfoLambda fail expedited work.
     */
    open fun getForegroundInfo(): Any? = null
}

fun interface ForegroundUpdateHandler {
    fun setForeground(context: Context, info: Any)
}

/**
 * Writes the work's log lines to android.util.Log.
 */
class WorkLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = WorkLogger()

        fun get(): WorkLogger = logger
    }
}

object WorkerAwait {
    const val TAG = "WorkerAwait"

    /**
     * Awaits the work's future; when the awaiting coroutine is cancelled, the worker is stopped.
     */
    fun await(future: CompletableFuture<Any?>, worker: ListenableTask, continuation: Continuation<Any?>): Any? =
        suspendCall(continuation) {
            try {
                // java.util.concurrent.CancellationException is the same type, so a cancelled
                // future stops the worker just as a cancelled awaiting coroutine does. Rethrowing
                // keeps the cancellation going.
                future.await()
            } catch (e: CancellationException) {
                worker.isStopped = true
                throw e
            }
        }
}
