/*
 * Holds the pointer input of one layout node and the helpers that read it: the node's density,
 * conversion from pixels to dp, whether a gesture is pressed, and a loop that runs a gesture block
 * again and again until its coroutine stops being active.
 */
package unnamed

import kotlin.coroutines.Continuation

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * The node that pointer events arrive on, with its density in pixels per dp.
 */
class LayoutNode(val density: Float)

class PointerEvent(val x: Float, val y: Float, val pressed: Boolean)

/**
 * The pointer events of one node, in the order they arrive.
 */
class PointerScope(val node: LayoutNode, val events: ReceiveChannel<PointerEvent>)

object NodeLookup {
    fun nodeOf(scope: PointerScope): LayoutNode = scope.node
}

class DensityWrapper(val density: Float) {
    /**
     * With a density of 2.0, 30 px is 15 dp.
     */
    fun toDp(px: Float): Float = px / density
}

/**
 * Whether a gesture is pressed now.
 */
class GestureState {
    var pressed: Boolean = false
}

fun interface GestureListener {
    fun onGesture(dx: Float, dy: Float)
}

object GestureDetection {
    /**
     * Runs the block for one gesture after another while the coroutine is active.
     */
    fun awaitEachGesture(scope: PointerScope, block: suspend (PointerScope) -> Unit, continuation: Continuation<Any?>): Any? =
        suspendCall(continuation) {
            while (currentCoroutineContext().isActive) {
                block(scope)
            }
        }
}
