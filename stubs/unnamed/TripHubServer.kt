// Stand-in for the trip tracking server, which can't be had here: a hub of events in memory.
package unnamed

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.takeWhile

/**
 * Accepts only the tokens it was given. What is published for a hub id reaches each session
 * joined to it then; ending a hub ends its sessions.
 */
class TripHubServer(private val tokens: Set<String>) : HubConnection {
    private val hubs = ConcurrentHashMap<String, MutableSharedFlow<Any?>>()

    private object End

    private fun hub(hubId: String) = hubs.computeIfAbsent(hubId) { MutableSharedFlow() }

    override suspend fun join(hubId: String, token: String, onEvent: suspend (Any?) -> Unit) {
        if (token !in tokens) {
            throw SecurityException("Token refused for hub $hubId")
        }
        hub(hubId).takeWhile { it !== End }.collect { onEvent(it) }
    }

    suspend fun publish(hubId: String, event: Any?) = hub(hubId).emit(event)

    suspend fun end(hubId: String) = hub(hubId).emit(End)
}
