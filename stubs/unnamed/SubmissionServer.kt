// Stand-in for the submission server, which can't be had here: keeps what it accepts in memory.
package unnamed

/**
 * Stores each submitted body under the next id; a blank name is rejected.
 */
class SubmissionServer : SubmissionApi {
    private val stored = mutableListOf<SubmissionBody>()

    override suspend fun submit(body: SubmissionBody): SubmissionResponse = synchronized(stored) {
        if (body.name.isBlank()) {
            return SubmissionResponse("", "REJECTED", "The name is blank")
        }
        stored.add(body)
        val id = stored.size.toString()
        SubmissionResponse(id, "ACCEPTED", "Stored ${body.name} as $id")
    }
}
