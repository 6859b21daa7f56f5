/*
 * Carries an input to the submission API and the reply back, with separate types for the request
 * body and for the result the app keeps. The extension lets a state machine call submit through
 * suspendCall.
 */
package unnamed

import kotlin.coroutines.Continuation

data class SubmissionInput(val name: String, val value: String)

data class SubmissionBody(val name: String, val value: String)

data class SubmissionResponse(val id: String, val status: String, val message: String)

data class SubmissionResult(val id: String, val status: String, val message: String)

interface SubmissionApi {
    suspend fun submit(body: SubmissionBody): SubmissionResponse
}

fun SubmissionApi.submit(body: SubmissionBody, continuation: Continuation<Any?>): Any? = suspendCall(continuation) { submit(body) }

class SubmissionRepository(val api: SubmissionApi)
