/*
 * Models paged data as loaded pages between null placeholders and presents it. PageStore applies
 * inserts and drops at either end and builds the flat list. PagesState publishes that list in a
 * StateFlow, and LoadStatesCollection publishes the latest load states. PagingDataPresenter ties
 * these together with the access-hint state and the listeners, and presentNewList replaces the
 * whole store at once.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.coroutines.Continuation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class LoadType { REFRESH, PREPEND, APPEND }

class LoadState(val endOfPaginationReached: Boolean)

class LoadStates(val prepend: LoadState, val append: LoadState)

class CombinedLoadStates(val source: LoadStates, val mediator: LoadStates?)

/**
 * One loaded page, at its offset in the original list.
 */
class TransformablePage(val originalPageOffset: Int, val data: List<Any?>)

/**
 * A change to the presented pages, or to their load states.
 */
sealed class PageEvent

class StaticListEvent(val data: List<Any?>) : PageEvent()

class InsertEvent(
    val loadType: LoadType,
    val pages: List<TransformablePage>,
    val placeholdersBefore: Int,
    val placeholdersAfter: Int,
    val sourceLoadStates: LoadStates,
    val mediatorLoadStates: LoadStates?
) : PageEvent()

class DropEvent(val loadType: LoadType, val pageCount: Int, val placeholdersRemaining: Int) : PageEvent()

class LoadStateUpdateEvent(val source: LoadStates, val mediator: LoadStates?) : PageEvent()

/**
 * The number of loaded items before and after an accessed index.
 */
class AccessHint(val itemsBefore: Int, val itemsAfter: Int)

fun interface HintReceiver {
    fun accessHint(hint: AccessHint)
}

class PagingData(val hintReceiver: HintReceiver?)

/**
 * The loaded pages between their placeholders.
 */
class PageStore(pages: List<TransformablePage>, var placeholdersBefore: Int, var placeholdersAfter: Int) {
    /**
     * A copy, so later inserts and drops never change the caller's list.
     */
    private val pages = pages.toMutableList()

    val dataCount: Int
        get() = pages.sumOf { it.data.size }

    /**
     * Adds an insert's pages at its end, or removes a drop's pages from its end, taking that end's
     * placeholders from the event.
     */
    fun processEvent(event: PageEvent) {
        // Only PREPEND changes the front. REFRESH and APPEND both add after the last page and set
        // placeholdersAfter, and events of other kinds leave the store unchanged.
        if (event is InsertEvent) {
            if (event.loadType == LoadType.PREPEND) {
                pages.addAll(0, event.pages)
                placeholdersBefore = event.placeholdersBefore
            } else {
                pages.addAll(event.pages)
                placeholdersAfter = event.placeholdersAfter
            }
        } else if (event is DropEvent) {
            if (event.loadType == LoadType.PREPEND) {
                // Whole pages are removed, not single items. A pageCount larger than the number of
                // stored pages throws IndexOutOfBoundsException.
                repeat(event.pageCount) { pages.removeAt(0) }
                placeholdersBefore = event.placeholdersRemaining
            } else {
                repeat(event.pageCount) { pages.removeAt(pages.lastIndex) }
                // For example, pages [a] and [b] with an APPEND drop of 1 page and 3 placeholders
                // remaining leave [a] followed by three nulls.
                placeholdersAfter = event.placeholdersRemaining
            }
        }
    }

    /**
     * The presented list: placeholders as nulls around all page data, in order.
     */
    fun snapshot(): List<Any?> =
        List(placeholdersBefore) { null } + pages.flatMap { it.data } + List(placeholdersAfter) { null }

    /**
     * Counts loaded items on each side of the index; a side goes negative when the index lies
     * outside the data. With one placeholder before, four items and index 6, the hint is 5 before
     * and -2 after.
     */
    fun accessHintForPresenterIndex(index: Int): AccessHint =
        AccessHint(index - placeholdersBefore, placeholdersBefore + dataCount - 1 - index)
}

/**
 * The presented store and its published snapshot.
 */
class PagesState(var source: PageStore) {
    /**
     * Holds only the first snapshot; whoever replaces source must also set state, as
     * presentNewList does.
     */
    val state = MutableStateFlow(source.snapshot())
}

class ReadonlyStateFlow(val state: StateFlow<CombinedLoadStates?>)

/**
 * The latest load states, null until the first are set.
 */
class LoadStatesCollection {
    private val state = MutableStateFlow<CombinedLoadStates?>(null)
    val stateFlowHolder = ReadonlyStateFlow(state)

    fun set(source: LoadStates, mediator: LoadStates?) {
        // Each call publishes a new object, so collectors see every set even when the same
        // LoadStates instances are passed again.
        state.value = CombinedLoadStates(source, mediator)
    }
}

/**
 * Presents paged data: its pages, load states and access hints, and the listeners told of each
 * change of the pages.
 */
class PagingDataPresenter {
    val inGetItem = MutableStateFlow(false)
    val combinedLoadStates = LoadStatesCollection()
    val pagesState = PagesState(PageStore(emptyList(), 0, 0))
    val pageStore: PageStore
        get() = pagesState.source
    /**
     * These fields record an index read outside the loaded data. In the page tests, an insert that
     * covers the index clears the flag; otherwise the hint receiver gets a hint.
     */
    var lastAccessedIndex = 0
    var lastAccessedIndexUnfulfilled = false
    var hintReceiver: HintReceiver? = null
    /**
     * Copy-on-write, so a listener may add or remove listeners while the list is being walked.
     */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    companion object {
        /**
         * Presents the pages as a new list and takes the hint receiver; the load states are set
         * only when dispatchLoadStates is true. It never suspends.
         */
        fun presentNewList(
            presenter: PagingDataPresenter,
            pages: List<TransformablePage>,
            placeholdersBefore: Int,
            placeholdersAfter: Int,
            dispatchLoadStates: Boolean,
            sourceLoadStates: LoadStates?,
            mediatorLoadStates: LoadStates?,
            hintReceiver: HintReceiver?,
            continuation: Continuation<Any?>
        ): Any? {
            val store = PageStore(pages, placeholdersBefore, placeholdersAfter)
            presenter.pagesState.source = store
            // Published right after the store is swapped, so the snapshot always matches the
            // store.
            presenter.pagesState.state.value = store.snapshot()
            presenter.hintReceiver = hintReceiver
            if (dispatchLoadStates) {
                // sourceLoadStates must be non-null whenever dispatchLoadStates is true, or this
                // throws NullPointerException.
                presenter.combinedLoadStates.set(sourceLoadStates!!, mediatorLoadStates)
            }
            // Returning Unit rather than COROUTINE_SUSPENDED tells the caller to continue at once.
            return Unit
        }
    }
}
