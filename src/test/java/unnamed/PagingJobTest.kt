/*
 * Tests case 1 of CoroutineStateLambda, which applies one PageEvent to a PagingDataPresenter.
 * JUnit builds a new instance for each test method, so every test starts from an empty presenter.
 * Each test applies its events in order, then checks the presented list, the hint receiver, the
 * published load states, the recorded hints and how many times the listener was told.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Case 1: one page event applied to the presenter.
 * Run under Robolectric, as kotlinx probes android.os.Build when it handles an error.
 */
@RunWith(RobolectricTestRunner::class)
class PagingJobTest {
    private val presenter = PagingDataPresenter()
    private val hints = mutableListOf<Pair<Int, Int>>()
    /**
     * Records each hint as a pair: items before, items after.
     */
    private val hintReceiver = HintReceiver { hints += it.itemsBefore to it.itemsAfter }
    private var notified = 0
    private val open = LoadStates(LoadState(false), LoadState(false))

    init {
        presenter.listeners += { notified++ }
    }

    private fun apply(event: PageEvent) =
        runBlocking { coroutineScope(CoroutineStateLambda(event, presenter, PagingData(hintReceiver), null, 1).job<CoroutineScope, Unit>()) }

    private fun page(vararg data: Any?) = TransformablePage(0, data.toList())

    private fun insert(loadType: LoadType, page: TransformablePage, placeholders: Int, states: LoadStates = open) =
        InsertEvent(loadType, listOf(page), placeholders, placeholders, states, null)

    @Test
    fun staticListIsPresentedAsOnePage() {
        // The static list has no placeholders and dispatches no load states, so the states stay
        // null, yet the listener is still told once.
        apply(StaticListEvent(listOf("a", "b")))
        assertEquals(listOf("a", "b"), presenter.pagesState.state.value)
        assertSame(hintReceiver, presenter.hintReceiver)
        assertNull(presenter.combinedLoadStates.stateFlowHolder.state.value)
        assertEquals(1, notified)
    }

    @Test
    fun insertsAddPagesAtTheirEndAndHintAnUnfulfilledIndex() {
        // REFRESH presents a new list, with two placeholders on each side of b and c.
        apply(insert(LoadType.REFRESH, page("b", "c"), 2))
        assertEquals(listOf(null, null, "b", "c", null, null), presenter.pagesState.state.value)
        assertSame(open, presenter.combinedLoadStates.stateFlowHolder.state.value?.source)

        // index 1 is inside the loaded range once "a" is prepended
        presenter.lastAccessedIndexUnfulfilled = true
        presenter.lastAccessedIndex = 1
        // After the prepend, index 1 is a: 1 minus one placeholder gives 0, which is inside the
        // three loaded items, so the flag clears without a hint.
        apply(insert(LoadType.PREPEND, page("a"), 1))
        assertFalse(presenter.lastAccessedIndexUnfulfilled)

        // index 6 stays outside it: the hint receiver is told
        presenter.lastAccessedIndexUnfulfilled = true
        presenter.lastAccessedIndex = 6
        presenter.inGetItem.value = true
        // The list becomes [null, a, b, c, d, null]. Index 6 gives 6 - 1 = 5 items before and 1 +
        // 4 - 1 - 6 = -2 after.
        apply(insert(LoadType.APPEND, page("d"), 1))
        assertEquals(listOf(null, "a", "b", "c", "d", null), presenter.pagesState.state.value)
        assertEquals(listOf(5 to -2), hints)

        // an insert of empty pages hints too, unless its end is reached
        presenter.lastAccessedIndexUnfulfilled = false
        // The same 5 and -2 are hinted again, though the flag was false beforehand.
        apply(insert(LoadType.APPEND, page(), 1))
        assertEquals(listOf(5 to -2, 5 to -2), hints)
        presenter.lastAccessedIndexUnfulfilled = true
        // With the append end reached, the empty insert clears the flag and sends no hint.
        apply(insert(LoadType.APPEND, page(), 0, LoadStates(LoadState(false), LoadState(true))))
        assertFalse(presenter.lastAccessedIndexUnfulfilled)
        assertEquals(2, hints.size)
        // Five inserts give five notifications.
        assertEquals(5, notified)
    }

    @Test
    fun dropRemovesPagesAndTellsTheListeners() {
        apply(insert(LoadType.REFRESH, page("a"), 0))
        apply(insert(LoadType.APPEND, page("b"), 0))
        // Dropping the one APPEND page leaves a with three trailing placeholders; the two inserts
        // and the drop each notify.
        apply(DropEvent(LoadType.APPEND, 1, 3))
        assertEquals(listOf("a", null, null, null), presenter.pagesState.state.value)
        assertEquals(3, notified)
    }

    @Test
    fun loadStateUpdateTellsNoListener() {
        val reached = LoadStates(LoadState(true), LoadState(true))
        // The update publishes both sets of states but changes no page, so the listener count
        // stays 0.
        apply(LoadStateUpdateEvent(reached, open))
        assertSame(reached, presenter.combinedLoadStates.stateFlowHolder.state.value?.source)
        assertSame(open, presenter.combinedLoadStates.stateFlowHolder.state.value?.mediator)
        assertEquals(0, notified)
    }
}
