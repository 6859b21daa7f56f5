/*
 * Connects to the trip tracking hub and streams its events. connect picks a token, joins through
 * the HubConnection and hands each event to a HubEventLambda, which sends it into a producer
 * scope.
 */
package unnamed

import kotlin.coroutines.Continuation

import kotlinx.coroutines.channels.ProducerScope

typealias TrackingProducerScope = ProducerScope<Any?>

fun interface TokenSource {
    fun current(): String?
}

/**
 * A connection to the trip tracking server.
 */
interface HubConnection {
    /** Joins the hub and hands on its events; returns when the session ends. */
    suspend fun join(hubId: String, token: String, onEvent: suspend (Any?) -> Unit)
}

/**
 * The trip tracking hub, with the tokens that a session may join with.
 */
class TripTrackingHub(val sessionTokenSource: TokenSource, val storedTokenSource: TokenSource, private val connection: HubConnection) {
    companion object {
        /**
         * Joins the hub with the session token, or else the stored one, handing each event to the
         * block, until the session ends.
         */
        fun connect(hub: TripTrackingHub, hubId: String, block: HubEventLambda, continuation: Continuation<Any?>): Any? =
            suspendCall(continuation) {
                // The stored token is read only when the session source has none. If both are
                // null, the next line throws NullPointerException before joining.
                val token = hub.sessionTokenSource.current() ?: hub.storedTokenSource.current()
                hub.connection.join(hubId, token!!, block)
            }
    }
}
