/*
 * Models details as the API sends them and as the app keeps them, with a matching item type for
 * each form. DetailsApi fetches details by id, and its continuation-taking extension lets a state
 * machine call it through suspendCall. StatusNames turns a raw status into the form the app uses.
 */
package unnamed

import kotlin.coroutines.Continuation

data class DetailsItemResponse(
    val id: String,
    val name: String,
    val type: String,
    val value: Double,
    val unit: String,
    val label: String,
    val position: Int,
    val enabled: Boolean
)

data class DetailsItem(
    val id: String,
    val name: String,
    val type: String,
    val value: Double,
    val unit: String,
    val label: String,
    val position: Int,
    val enabled: Boolean
)

/**
 * Details as the API sends them.
 */
data class DetailsResponse(
    val id: String,
    val timestamp: Long,
    val title: String,
    val description: String,
    val status: String,
    val category: String,
    val source: String,
    val reference: String,
    val note: String,
    val items: List<DetailsItemResponse>
)

/**
 * Details as the app uses them, with the status normalized.
 */
data class Details(
    val id: String,
    val timestamp: Long,
    val title: String,
    val description: String,
    val status: String,
    val category: String,
    val source: String,
    val reference: String,
    val note: String,
    val items: List<DetailsItem>
)

interface DetailsApi {
    suspend fun fetchDetails(id: String): DetailsResponse
}

/**
 * Inside the block, fetchDetails(id) is the interface member rather than this extension, so the
 * call does not recurse. The result is a DetailsResponse or COROUTINE_SUSPENDED.
 */
fun DetailsApi.fetchDetails(id: String, continuation: Continuation<Any?>): Any? = suspendCall(continuation) { fetchDetails(id) }

class DetailsRepository(val api: DetailsApi)

object StatusNames {
    /** Trimmed and upper case, with spaces and hyphens as underscores: " in progress" is "IN_PROGRESS". */
    fun normalize(status: String): String = status.trim().uppercase().replace(' ', '_').replace('-', '_')
}
