// Stand-in for the details server, which can't be had here: answers from the records it holds.
package unnamed

/**
 * Serves the details it was given, by id; an unknown id fails.
 */
class DetailsServer(records: List<DetailsResponse>) : DetailsApi {
    private val records = records.associateBy { it.id }

    override suspend fun fetchDetails(id: String): DetailsResponse =
        records[id] ?: throw NoSuchElementException("No details for id $id")
}
