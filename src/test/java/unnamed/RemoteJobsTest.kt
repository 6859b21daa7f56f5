/*
 * Tests that drive CoroutineStateLambda through two repositories and a trip tracking hub, each
 * backed by an in-memory server class. The lambda is cast with job() and run either inside
 * runBlocking plus coroutineScope, for one-shot results, or as the block of a channelFlow, for the
 * hub. The one-shot tests check how a fetched record is mapped, that a server failure leaves the
 * job unchanged, and which id and message a fresh SubmissionServer returns. The hub tests collect
 * the flow under runTest's virtual time and publish only after the collector has started, because
 * an event published to a hub with no joined session is dropped.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import timber.log.Timber

/**
 * Cases 14, 16 and 17 against the stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    private val item = DetailsItemResponse("fare", "Fare", "money", 42.5, "EUR", "Fare", 0, true)
    /**
     * Two items that differ only in id and position, so the mapped list also shows that their
     * order and positions carry through.
     */
    private val details = DetailsServer(
        listOf(DetailsResponse("trip-7", 1000L, "Airport run", "North gate", " in progress", "ride", "dispatch", "R-7", "Two bags", listOf(item, item.copy(id = "tip", position = 1))))
    )

    /**
     * Blocks the test thread until the job finishes; an exception it throws, such as the server's
     * NoSuchElementException, is rethrown from here.
     */
    private fun fetch(id: String) = runBlocking { coroutineScope(CoroutineStateLambda(DetailsRepository(details), id, null, 14).job<CoroutineScope, Details>()) }

    private fun submit(input: SubmissionInput) =
        runBlocking { coroutineScope(CoroutineStateLambda(SubmissionRepository(SubmissionServer()), input, null, 17).job<CoroutineScope, SubmissionResult>()) }

    @Test
    fun detailsAreFetchedByIdAndMapped() {
        // For this input the status is trimmed, upper-cased and its space made an underscore, so "
        // in progress" becomes "IN_PROGRESS"; every other field is copied as it is.
        val expected = Details(
            "trip-7", 1000L, "Airport run", "North gate", "IN_PROGRESS", "ride", "dispatch", "R-7", "Two bags",
            listOf(DetailsItem("fare", "Fare", "money", 42.5, "EUR", "Fare", 0, true), DetailsItem("tip", "Fare", "money", 42.5, "EUR", "Fare", 1, true))
        )
        assertEquals(expected, fetch("trip-7"))
    }

    @Test(expected = NoSuchElementException::class)
    fun unknownIdFailsTheJob() {
        // trip-8 is not among the server's records, so fetchDetails throws and the exception
        // leaves the job unwrapped, as the expected attribute requires.
        fetch("trip-8")
    }

    @Test
    fun inputIsSubmittedAndTheServersAnswerReturned() {
        // Each call builds a new SubmissionServer, so this is its first stored body and gets id
        // "1"; the value "5" appears in neither the id nor the message.
        assertEquals(SubmissionResult("1", "ACCEPTED", "Stored Rating as 1"), submit(SubmissionInput("Rating", "5")))
    }

    /**
     * Each collection of this flow runs the lambda once as the channelFlow's producer block for
     * hub "trip-7"; the token suppliers are read again on each join, so a test can change what
     * they return.
     */
    private fun hubEvents(server: TripHubServer, sessionToken: () -> String?, storedToken: () -> String?): Flow<Any?> =
        channelFlow(CoroutineStateLambda(TripTrackingHub(sessionToken, storedToken, server), "trip-7", null, 16).job<ProducerScope<Any?>, Unit>())

    /**
     * runCurrent lets the collector start and join the hub before the caller publishes anything.
     */
    private fun TestScope.collect(flow: Flow<Any?>, into: MutableList<Any?>) = launch { flow.toList(into) }.also { runCurrent() }

    @Test
    fun hubEventsComeOutOfTheFlowAndAnEndedSessionIsRejoined() = runTest {
        val server = TripHubServer(setOf("session"))
        val received = mutableListOf<Any?>()
        val collecting = collect(hubEvents(server, { "session" }, { null }), received)
        server.publish("trip-7", "picked up")
        server.publish("trip-8", "elsewhere")
        // Emits the hub's end marker, which makes the server's join return and so ends the
        // session.
        server.end("trip-7")
        runCurrent()
        // No session is joined at this point, so this event is lost rather than queued.
        server.publish("trip-7", "while away")
        // Moving virtual time 5001 ms on is enough for the hub to join again, as the arrival of
        // "dropped off" shows.
        advanceTimeBy(5001)
        server.publish("trip-7", "dropped off")
        runCurrent()
        assertEquals(listOf("picked up", "dropped off"), received)
        collecting.cancelAndJoin()
    }

    @Test
    fun onlyANullSessionTokenFallsBackToTheStoredOne() = runTest {
        val server = TripHubServer(setOf("stored"))
        // A blank but non-null token: the server refuses it and the stored token is not tried, so
        // "while blank" is lost.
        var sessionToken: String? = " "
        val received = mutableListOf<Any?>()
        val collecting = collect(hubEvents(server, { sessionToken }, { "stored" }), received)
        server.publish("trip-7", "while blank")
        sessionToken = null
        // Only after the session token turns null does the next attempt use the stored token,
        // which the server accepts.
        advanceTimeBy(5001)
        server.publish("trip-7", "joined")
        runCurrent()
        assertEquals(listOf("joined"), received)
        collecting.cancelAndJoin()
    }

    @Test
    fun failedSessionIsLoggedAndRetried() = runTest {
        // DebugTree sends Timber's output to android.util.Log, which Robolectric's ShadowLog
        // records, tagged with the logging class's name.
        Timber.plant(Timber.DebugTree())
        val server = TripHubServer(setOf("good"))
        var sessionToken = "bad"
        val received = mutableListOf<Any?>()
        val collecting = collect(hubEvents(server, { sessionToken }, { null }), received)
        // Read straight after collect: the refused first join has already failed and been logged
        // during that runCurrent.
        val logged = ShadowLog.getLogsForTag("CoroutineStateLambda").map { it.msg }
        // Expects one entry for the ended session and one holding the exception's text, which
        // begins with its class name.
        assertTrue("Trip tracking hub session ended" in logged && logged.any { it.startsWith("java.lang.SecurityException") })
        sessionToken = "good"
        advanceTimeBy(5001)
        server.publish("trip-7", "joined")
        runCurrent()
        assertEquals(listOf("joined"), received)
        collecting.cancelAndJoin()
        // Removes the tree so that later tests don't log through it.
        Timber.uprootAll()
    }
}
