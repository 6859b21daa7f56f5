/*
 * Runs two CoroutineStateLambda jobs in turn inside runBlocking. Case 14 fetches the trip "trip-7"
 * through a DetailsRepository, and case 17 submits a rating through a SubmissionRepository; each
 * result is printed once its coroutineScope returns.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/**
 * Fetches details (case 14) from a DetailsServer and submits an input (case 17) to a
 * SubmissionServer, each through CoroutineStateLambda as the app's callers run it, and prints both
 * results.
 */
@Suppress("UNCHECKED_CAST")
fun main() = runBlocking {
    val fare = DetailsItemResponse("fare", "Fare", "money", 42.5, "EUR", "Fare", 0, true)
    val server = DetailsServer(
        listOf(DetailsResponse("trip-7", 1765000000000L, "Airport run", "Pickup at the north gate", " in progress", "ride", "dispatch", "R-7", "Two bags", listOf(fare)))
    )
    // The instance is cast to a receiver function type so that coroutineScope can run it, and
    // println runs only after the fetch has completed.
    val fetch = CoroutineStateLambda(DetailsRepository(server), "trip-7", null, 14) as suspend CoroutineScope.() -> Details
    println(coroutineScope(fetch))

    val input = SubmissionInput("Rating", "5")
    val submit = CoroutineStateLambda(SubmissionRepository(SubmissionServer()), input, null, 17) as suspend CoroutineScope.() -> SubmissionResult
    println(coroutineScope(submit))
}
