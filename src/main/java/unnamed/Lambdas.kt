/*
 * Implements the collectors and suspend lambdas that the cases of CoroutineStateLambda hand to
 * flows, scopes and connections. The collectors forward each emitted value to a sink, handler,
 * controller or channel. The suspend lambdas collect a flow, hand a block to a target, read state,
 * detect one gesture or update foreground info. Only GestureLambda writes any state, its
 * GestureState.
 */
package unnamed

import android.content.Context

import kotlin.coroutines.Continuation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * The helper lambdas of CoroutineStateLambda. Each keeps the helper index it is built with; where
 * one class serves several cases, the index chooses the body. The completion that some take is
 * always null: kotlinx runs them as ordinary suspend lambdas.
 */

/**
 * Hands each value, with the scope, to the sink (case 0).
 */
class ForwardingCollector(val sink: EventSink, val scope: CoroutineScope) : FlowCollector<Any?> {
    /**
     * The flow waits until the sink returns before it emits the next value.
     */
    override suspend fun emit(value: Any?) {
        sink.onEvent(scope, value)
    }
}

/**
 * Hands each value, with its extra capture, to its target: an EventHandler (7), a StateConsumer
 * (9) or a ConstraintsListener (13).
 */
class FlowCollectorLambda(val target: Any, val caseIndex: Int, val extra: Any?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any index other than 7 or 9 takes the ConstraintsListener branch, and a capture of the
        // wrong type throws ClassCastException here.
        when (caseIndex) {
            7 -> (target as EventHandler).onEvent(extra as CoroutineScope, value)
            9 -> (target as StateConsumer).accept(extra as CoroutineScope, value)
            else -> (target as ConstraintsListener).onConstraintsStateChanged(extra as WorkSpec, value as Boolean)
        }
    }
}

/**
 * Sends each value into the producer scope (helper index 1).
 */
class SendingCollector(val scope: SendScope, val caseIndex: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // send waits while the channel is full, which holds the upstream flow to the consumer's
        // pace.
        scope.send(value)
    }
}

/**
 * Hands each interaction, with the scope, to the controller (helper index 17).
 */
class InteractionCollector(val scope: InteractionScope, val caseIndex: Int, val controller: InteractionController) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not an Interaction throws ClassCastException.
        controller.onInteraction(value as Interaction, scope)
    }
}

/**
 * Collects the flow into the producer scope, in whatever context it is run (helper index 1).
 */
class ContextSwitchLambda(val flow: FlowSource, val scope: SendScope, completion: Continuation<Any?>?, val caseIndex: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Returns when the flow completes; a failure of the flow or of a send propagates out of
        // invoke.
        flow.collect(SendingCollector(scope, 1))
    }
}

/**
 * Has the target run the block, on the thread it is run on (helper index 12).
 */
class MainThreadLambda(
    val target: MainThreadTarget,
    val scope: CoroutineScope,
    val block: ContextSwitchLambda,
    completion: Continuation<Any?>?,
    val caseIndex: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        target.runOnMainThread(scope, block)
    }
}

/**
 * Reads the state's value (helper index 2).
 */
class StateReadLambda(val state: ObservedState, val caseIndex: Int) : () -> Any? {
    /**
     * Reads the value on every call, so SnapshotFlows.snapshotFlow gets the value that is current
     * at each write.
     */
    override fun invoke(): Any? = state.value
}

/**
 * Sends each hub event into the producer scope (helper index 2).
 */
class HubEventLambda(val scope: TrackingProducerScope, completion: Continuation<Any?>?, val caseIndex: Int) : suspend (Any?) -> Unit {
    override suspend fun invoke(event: Any?) {
        scope.send(event)
    }
}

/**
 * Detects one gesture: a press, then its release. The state is pressed in between, and the listener
 * gets the move from press to release in dp.
 */
class GestureLambda(
    val state: GestureState,
    val density: DensityWrapper,
    val listener: GestureListener,
    completion: Continuation<Any?>?
) : suspend (PointerScope) -> Unit {
    override suspend fun invoke(pointerScope: PointerScope) {
        // Events before the first press are skipped. A closed channel ends the gesture with
        // ClosedReceiveChannelException.
        var down = pointerScope.events.receive()
        while (!down.pressed) {
            down = pointerScope.events.receive()
        }
        state.pressed = true
        var up = pointerScope.events.receive()
        // Moves made while pressed are skipped; only the first unpressed event counts as the
        // release.
        while (up.pressed) {
            up = pointerScope.events.receive()
        }
        state.pressed = false
        // Measures from the press event to the release event. With a density of 2, a press at (10,
        // 20) and a release at (50, 10) give (20, -5).
        listener.onGesture(density.toDp(up.x - down.x), density.toDp(up.y - down.y))
    }
}

/**
 * Hands the worker's foreground info to the updater before expedited work starts (helper index 26).
 */
class ForegroundInfoLambda(
    val worker: ListenableTask,
    val spec: WorkSpec,
    val updater: ForegroundUpdateHandler,
    val context: Context,
    completion: Continuation<Any?>?,
    val caseIndex: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Checked before logging, so a worker without foreground info fails the work and the
        // updater is never called.
        val info = worker.getForegroundInfo()
            ?: throw IllegalStateException("Expedited work ${spec.workerClassName} gave no foreground info")
        WorkLogger.get().debug(WorkerAwait.TAG, "Updating notification for " + spec.workerClassName)
        updater.setForeground(context, info)
    }
}

/**
 * Combines the flows; helper index 4 emits true when every latest value is true.
 */
class IndexedFlow(val caseIndex: Int, val flows: Array<out Flow<Any?>>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // combine emits only once every flow has a value, then again on each new value. For
        // example, latest values (true, false) give false, and a later true from the second flow
        // gives true.
        combine(flows.asList()) { values -> values.all { it == true } }.collect(collector)
    }
}
