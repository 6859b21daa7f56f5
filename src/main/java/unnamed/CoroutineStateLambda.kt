/*
 * Packs twenty suspend blocks into one resumable class: cases 0 to 18 plus a catch-all. caseIndex
 * picks the block an instance runs, and label records where that block stopped so a resume can
 * continue from there. A caller goes through invoke. invoke asks create for a fresh instance with
 * the same captures and case, then starts that instance through invokeSuspend. Each block keeps
 * its receiver and up to two captures in capturedA, capturedB and capturedC. Several blocks also
 * reuse those fields to hold a job, lock, holder or error across a suspension. A block returns
 * COROUTINE_SUSPENDED when it parks and its own result, usually Unit, when it finishes.
 */
package unnamed

import android.content.Context
import android.os.Build

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import timber.log.Timber

/**
 * Shaped as a two-argument function so callers can pass a receiver and a continuation;
 * invokeSuspend holds the actual work of every case.
 */
class CoroutineStateLambda : BaseSuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Besides the roles create gives it, this field is overwritten to carry state across a
     * suspension. Case 2 stores the holder, case 6 the deferred, case 12 the job and then any
     * error, and case 15 the lock.
     */
    var capturedA: Any? = null
    /**
     * Case 15's constructor never sets this field. That case fills it with the value before
     * locking, so the resume branch can read the value back.
     */
    var capturedB: Any? = null
    /**
     * Set only by the constructors and never reassigned, so every run of a case sees the same last
     * capture.
     */
    val capturedC: Any?
    var label: Int = 0
    /**
     * Selects the branch used by both create and invokeSuspend. Values 0 to 18 each have a branch,
     * and any other value falls into the last branch.
     */
    val caseIndex: Int

    /**
     * Every call builds a fresh instance through create, so label starts at 0 and concurrent calls
     * never share resume state. A receiver of the wrong type fails the cast for its case.
     */
    override operator fun invoke(receiver: Any?, continuation: Any?): Any? {
        // The receiver is cast to the type its block expects before create stores it. Cases 7, 8,
        // 9, 13 and 16 expect a receiver other than CoroutineScope.
        return when (caseIndex) {
            0 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            1 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            2 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            3 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            4 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            5 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            6 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            7 -> (create(continuation as Continuation<Any?>, receiver as InteractionScope) as CoroutineStateLambda).invokeSuspend(Unit)
            8 -> (create(continuation as Continuation<Any?>, receiver as Interaction) as CoroutineStateLambda).invokeSuspend(Unit)
            9 -> (create(continuation as Continuation<Any?>, receiver as PointerScope) as CoroutineStateLambda).invokeSuspend(Unit)
            10 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            11 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            12 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            13 -> (create(continuation as Continuation<Any?>, receiver as SendScope) as CoroutineStateLambda).invokeSuspend(Unit)
            14 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            15 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            16 -> (create(continuation as Continuation<Any?>, receiver as TrackingProducerScope) as CoroutineStateLambda).invokeSuspend(Unit)
            17 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            18 -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
            else -> (create(continuation as Continuation<Any?>, receiver as CoroutineScope) as CoroutineStateLambda).invokeSuspend(Unit)
        }
    }

    /**
     * The new instance copies the captures and keeps the same case. Most cases store the receiver
     * in the copy's capturedA. Cases 1, 18 and the last case use capturedA as a capture
     * instead, and cases 2, 14 and 17 ignore the receiver.
     */
    override fun create(completion: Continuation<Any?>, receiver: Any?): Continuation<Any?> {
        // The completion passed in is given to the new instance, which then runs with its own
        // label starting at 0. This instance is only read here, so it can be invoked again.
        return when (caseIndex) {
            0 -> CoroutineStateLambda(capturedB as EventChannel, capturedC as EventSink, completion, 0).also { it.capturedA = receiver }
            1 -> CoroutineStateLambda(capturedA as PageEvent, capturedB as PagingDataPresenter, capturedC as PagingData, completion, 1)
            2 -> CoroutineStateLambda(capturedB as LoadedValueHolder, capturedC as ValueProvider, completion, 2)
            3 -> CoroutineStateLambda(capturedB as ScopeRunner, capturedC as RunRequest, completion, 3).also { it.capturedA = receiver }
            4 -> CoroutineStateLambda(capturedB as MainThreadTarget, capturedC as ContextSwitchLambda, completion, 4).also { it.capturedA = receiver }
            5 -> CoroutineStateLambda(capturedB as EventBus, capturedC as EventHandler, completion, 5).also { it.capturedA = receiver }
            6 -> CoroutineStateLambda(capturedB as DeferredResult, capturedC as Function2<Any?, Any?, Any?>, completion, 6).also { it.capturedA = receiver }
            7 -> CoroutineStateLambda(capturedB as InteractionSource, capturedC as InteractionController, completion, 7).also { it.capturedA = receiver }
            8 -> CoroutineStateLambda(capturedB as InteractionController, capturedC as Function2<Any?, Any?, Any?>, completion, 8).also { it.capturedA = receiver }
            9 -> CoroutineStateLambda(capturedB as GestureState, capturedC as GestureListener, completion, 9).also { it.capturedA = receiver }
            10 -> CoroutineStateLambda(capturedB as ObservedState, capturedC as StateConsumer, completion, 10).also { it.capturedA = receiver }
            11 -> CoroutineStateLambda(capturedB as EventChannel, capturedC as Function2<Any?, Any?, Any?>, completion, 11).also { it.capturedA = receiver }
            12 -> CoroutineStateLambda(capturedB as MutexOwner, capturedC as Function1<Any?, Any?>, completion, 12).also { it.capturedA = receiver }
            13 -> CoroutineStateLambda(capturedB as CoroutineContext, capturedC as FlowSource, completion, 13).also { it.capturedA = receiver }
            14 -> CoroutineStateLambda(capturedB as DetailsRepository, capturedC as String, completion, 14)
            // Case 15 uses the two-argument constructor, which sets the case itself and leaves
            // capturedA and capturedB null until invokeSuspend fills them.
            15 -> CoroutineStateLambda(capturedC as ComputedValue, completion)
            16 -> CoroutineStateLambda(capturedB as TripTrackingHub, capturedC as String, completion, 16).also { it.capturedA = receiver }
            17 -> CoroutineStateLambda(capturedB as SubmissionRepository, capturedC as SubmissionInput, completion, 17)
            18 -> CoroutineStateLambda(capturedA as ConstraintsTracker, capturedB as WorkSpec, capturedC as ConstraintsListener, completion, 18)
            else -> CoroutineStateLambda(capturedA as ForegroundRunner, capturedB as ListenableTask, capturedC as ForegroundUpdateHandler, completion, 19)
        }
    }

    /**
     * Serves every case with two captures. capturedA starts null, and create sets it from the
     * receiver for the cases that need it.
     */
    constructor(capture1: Any?, capture2: Any?, completion: Continuation<Any?>?, cas: Int) : super(2, completion) {
        this.caseIndex = cas
        this.capturedB = capture1
        this.capturedC = capture2
    }

    /**
     * Fixes the case to 15, so create only passes the value and the completion.
     */
    constructor(value: ComputedValue, completion: Continuation<Any?>?) : super(2, completion) {
        this.caseIndex = 15
        this.capturedC = value
    }

    /**
     * Serves cases 1, 18 and the last case, which need three captures.
     */
    constructor(capture: Any?, capture1: Any?, capture2: Any?, completion: Continuation<Any?>?, cas: Int) : super(2, completion) {
        this.caseIndex = cas
        this.capturedA = capture
        this.capturedB = capture1
        this.capturedC = capture2
    }

    /**
     * Runs or resumes the block chosen by caseIndex. Before each suspending call a block writes
     * the label it should resume at. When the continuation is resumed with result, the matching
     * branch first rethrows a failed result through ResultChecks.throwOnFailure and then
     * continues. A label with no branch means resume came before invoke, and that raises
     * IllegalStateException.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (caseIndex) {
            // Forwards every item from the channel in capturedB into the sink, with the receiver
            // scope given to the ForwardingCollector. The block ends when the flow completes.
            0 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        val events = FlowOps.fromChannel(capturedB as EventChannel)
                        val sink = capturedC as EventSink
                        val collector = ForwardingCollector(sink, scope)
                        // label is set before collect so that, if collect suspends, the next
                        // resume lands in branch 1 instead of starting a second collection.
                        label = 1
                        val collected = events.collect(collector, this)
                        // A collect that finishes without suspending yields Unit at once.
                        // Otherwise the caller sees COROUTINE_SUSPENDED, and the end arrives later
                        // through branch 1.
                        return if (collected === COROUTINE_SUSPENDED) {
                            COROUTINE_SUSPENDED
                        } else {
                            Unit
                        }
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Applies one page event to the presenter. next names the step to continue at after
            // the suspending part, so the first pass and every resume label share the insert, drop
            // and notify tails.
            1 -> {
                var next: Int
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val event = capturedA as PageEvent
                        // A static list replaces the whole content with the event's data wrapped
                        // in a single page and no placeholders either side.
                        if (event is StaticListEvent) {
                            val presenter = capturedB as PagingDataPresenter
                            val pages = listOf(TransformablePage(0, event.data))
                            val hintReceiver = (capturedC as PagingData).hintReceiver
                            label = 1
                            // Labels 1 and 2 both resume into the notify step, so the two new-list
                            // paths differ only in the arguments handed to presentNewList.
                            if (PagingDataPresenter.presentNewList(presenter, pages, 0, 0, false, null, null, hintReceiver, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            next = STEP_NOTIFY
                        } else if (event is InsertEvent && event.loadType == LoadType.REFRESH) {
                            val presenter = capturedB as PagingDataPresenter
                            val hintReceiver = (capturedC as PagingData).hintReceiver
                            label = 2
                            if (PagingDataPresenter.presentNewList(
                                    presenter,
                                    event.pages,
                                    event.placeholdersBefore,
                                    event.placeholdersAfter,
                                    true,
                                    event.sourceLoadStates,
                                    event.mediatorLoadStates,
                                    hintReceiver,
                                    this
                                ) === COROUTINE_SUSPENDED
                            ) {
                                return COROUTINE_SUSPENDED
                            }
                            next = STEP_NOTIFY
                        } else if (event is InsertEvent) {
                            // When inGetItem is set, the block yields once before touching the
                            // page store; otherwise it changes the store at once. Labels 3 and 5
                            // resume into the insert and drop steps.
                            if ((capturedB as PagingDataPresenter).inGetItem.value) {
                                label = 3
                                if (CoroutineYield.yield(this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                            next = STEP_INSERT
                        } else if (event is DropEvent) {
                            if ((capturedB as PagingDataPresenter).inGetItem.value) {
                                label = 5
                                if (CoroutineYield.yield(this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                            next = STEP_DROP
                        } else {
                            // Any other event changes no pages. Only a LoadStateUpdateEvent writes
                            // its source and mediator states, and all of these events skip the
                            // listener loop at the end.
                            if (event is LoadStateUpdateEvent) {
                                (capturedB as PagingDataPresenter).combinedLoadStates.set(event.source, event.mediator)
                            }
                            next = STEP_NOTIFY
                        }
                    }

                    1, 2 -> {
                        ResultChecks.throwOnFailure(result)
                        next = STEP_NOTIFY
                    }

                    // Each resume label maps back to the step that followed its suspension point.
                    3 -> {
                        ResultChecks.throwOnFailure(result)
                        next = STEP_INSERT
                    }

                    4 -> {
                        ResultChecks.throwOnFailure(result)
                        next = STEP_INSERT_STATES
                    }

                    5 -> {
                        ResultChecks.throwOnFailure(result)
                        next = STEP_DROP
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }

                // The store processes the insert first, then pagesState gets a new snapshot so its
                // observers see the merged pages.
                if (next == STEP_INSERT) {
                    val presenter = capturedB as PagingDataPresenter
                    presenter.pageStore.processEvent(capturedA as PageEvent)
                    label = 4
                    val pagesState = presenter.pagesState
                    pagesState.state.value = pagesState.source.snapshot()
                    next = STEP_INSERT_STATES
                }

                // Copies the insert's load states into combinedLoadStates, then reads them back to
                // decide whether the last accessed index still needs a hint.
                if (next == STEP_INSERT_STATES) {
                    val insert = capturedA as InsertEvent
                    (capturedB as PagingDataPresenter).combinedLoadStates.set(insert.sourceLoadStates, insert.mediatorLoadStates)
                    val value = (capturedB as PagingDataPresenter).combinedLoadStates.stateFlowHolder.state.value
                    val source = value?.source
                        ?: throw IllegalStateException("PagingDataPresenter.combinedLoadStatesCollection.stateFlow should not hold null CombinedLoadStates after Insert event.")
                    val prependEnd = source.prepend.endOfPaginationReached
                    val appendEnd = source.append.endOfPaginationReached
                    val loadType = insert.loadType
                    // canLoadMore is false only when this insert's own direction has reached its
                    // end, e.g. an APPEND insert while append.endOfPaginationReached is true. A
                    // REFRESH insert always leaves it true.
                    val canLoadMore = !(loadType == LoadType.PREPEND && prependEnd || loadType == LoadType.APPEND && appendEnd)
                    // all over an empty page list gives true, so an insert without pages counts as
                    // all empty.
                    val allPagesEmpty = insert.pages.all { it.data.isEmpty() }
                    val presenter = capturedB as PagingDataPresenter
                    // Once the edge is reached there is nothing more to load for the pending
                    // access, so the flag is cleared.
                    if (!canLoadMore) {
                        presenter.lastAccessedIndexUnfulfilled = false
                    } else if (presenter.lastAccessedIndexUnfulfilled || allPagesEmpty) {
                        val store = presenter.pageStore
                        // Checks whether the index now falls inside loaded data. For example, with
                        // placeholdersBefore 10 and dataCount 20, an index from 10 to 30 counts as
                        // met. Outside that range, or when the insert brought no items, the hint
                        // receiver gets an access hint for that index.
                        if (!allPagesEmpty &&
                            presenter.lastAccessedIndex >= store.placeholdersBefore &&
                            presenter.lastAccessedIndex <= store.placeholdersBefore + store.dataCount
                        ) {
                            presenter.lastAccessedIndexUnfulfilled = false
                        } else {
                            presenter.hintReceiver?.accessHint(store.accessHintForPresenterIndex(presenter.lastAccessedIndex))
                        }
                    }
                    next = STEP_NOTIFY
                }

                // A drop removes pages from the store and publishes a fresh snapshot, without
                // touching load states.
                if (next == STEP_DROP) {
                    val presenter = capturedB as PagingDataPresenter
                    presenter.pageStore.processEvent(capturedA as PageEvent)
                    val pagesState = presenter.pagesState
                    pagesState.state.value = pagesState.source.snapshot()
                }

                // Listeners run only for events that change the page list, so a plain load state
                // update notifies none of them.
                val event = capturedA as PageEvent
                if (event is InsertEvent || event is DropEvent || event is StaticListEvent) {
                    for (listener in (capturedB as PagingDataPresenter).listeners) {
                        listener.invoke()
                    }
                }
                return Unit
            }

            // Fetches a value from the provider and stores it in the holder. The holder is kept in
            // capturedA so the resume branch can find it after provider.get suspends.
            2 -> {
                val holder: LoadedValueHolder
                val value: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        holder = capturedB as LoadedValueHolder
                        val provider = capturedC as ValueProvider
                        capturedA = holder
                        label = 1
                        value = provider.get(this)
                        if (value === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        holder = capturedA as LoadedValueHolder
                        ResultChecks.throwOnFailure(result)
                        // When get suspended, its value comes back as the resume result and is
                        // stored the same way.
                        value = result
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                holder.value = value
                return Unit
            }

            // Hands the receiver scope and the request to runner.run and then reports suspended.
            // The block finishes only when it is resumed at label 1.
            3 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        val runner = capturedB as ScopeRunner
                        val request = capturedC as RunRequest
                        label = 1
                        runner.run(scope, request, this)
                        return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            4 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        // Main.immediate runs the block in place when already on the main thread
                        // and dispatches it there otherwise.
                        val dispatcher = Dispatchers.Main.immediate
                        // The MainThreadLambda gets the target, the receiver scope and the
                        // context-switch lambda, and runs under the dispatcher chosen above.
                        val block = MainThreadLambda(capturedB as MainThreadTarget, scope, capturedC as ContextSwitchLambda, null, 12)
                        label = 1
                        if (ContextSwitch.withContext(dispatcher, block, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Collects the bus's events with a collector wrapping the handler and the receiver
            // scope. Like case 3, it reports suspended right after starting and finishes at label
            // 1.
            5 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        val events = (capturedB as EventBus).events
                        val collector = FlowCollectorLambda(capturedC as EventHandler, 7, scope)
                        label = 1
                        SharedEventFlow.collect(events, collector, this)
                        return COROUTINE_SUSPENDED
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
            }

            // Runs block with the receiver scope and completes deferred with its outcome. A throw
            // from the first call, or a failed result on resume, is caught and turned into
            // ResultFailure. The error then completes the deferred instead of escaping this
            // coroutine.
            6 -> {
                val deferred: DeferredResult
                val outcome: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        deferred = capturedB as DeferredResult
                        val block = capturedC as Function2<Any?, Any?, Any?>
                        outcome = try {
                            // The resume branch reads deferred back from capturedA, so it is
                            // stored before block can suspend.
                            capturedA = deferred
                            label = 1
                            val value = block.invoke(scope, this)
                            if (value === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            value
                        } catch (e: Throwable) {
                            ResultFailure(e)
                        }
                    }

                    1 -> {
                        deferred = capturedA as DeferredResult
                        outcome = try {
                            ResultChecks.throwOnFailure(result)
                            result
                        } catch (e: Throwable) {
                            ResultFailure(e)
                        }
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // A failure completes the deferred with a FailedCompletion holding the error. Any
                // other outcome, null included, is passed on as the value.
                val error = ResultErrors.exceptionOrNull(outcome)
                if (error == null) {
                    deferred.makeCompleting(outcome)
                } else {
                    deferred.makeCompleting(FailedCompletion(error, false))
                }
                return Unit
            }

            // Collects the interaction source with an InteractionCollector bound to the receiver
            // scope and the controller, until the flow completes.
            7 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as InteractionScope
                        val source = capturedB as InteractionSource
                        val collector = InteractionCollector(scope, 17, capturedC as InteractionController)
                        label = 1
                        if (source.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Records the receiver as the controller's current interaction before running block in
            // the controller's own scope, so block already sees that interaction when it starts.
            8 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val interaction = capturedA as Interaction
                        val controller = capturedB as InteractionController
                        controller.currentInteraction = interaction
                        val block = capturedC as Function2<Any?, Any?, Any?>
                        val scope = controller.scope
                        label = 1
                        if (block.invoke(scope, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Reads the density of the node behind the pointer scope and hands it, wrapped, to the
            // gesture lambda. awaitEachGesture then runs that lambda for each gesture.
            9 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as PointerScope
                        val density = DensityWrapper(NodeLookup.nodeOf(scope).density)
                        val gesture = GestureLambda(capturedB as GestureState, density, capturedC as GestureListener, null)
                        label = 1
                        if (GestureDetection.awaitEachGesture(scope, gesture, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Turns reads of the observed state into a snapshot flow and collects it. The
            // collector passes each emitted value to the consumer, together with the receiver
            // scope.
            10 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        val flow = SnapshotFlows.snapshotFlow(StateReadLambda(capturedB as ObservedState, 2))
                        val collector = FlowCollectorLambda(capturedC as StateConsumer, 9, scope)
                        label = 1
                        if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Wraps the receiver scope and the channel in a ProducerScopeImpl and runs block with
            // it as receiver, finishing when block does.
            11 -> {
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as CoroutineScope
                        val producer = ProducerScopeImpl(scope, capturedB as EventChannel)
                        val block = capturedC as Function2<Any?, Any?, Any?>
                        label = 1
                        if (block.invoke(producer, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Runs block while holding the owner's mutex, with the current Job as lock owner. If
            // tryLock gives false, block is skipped and Unit returned. The mutex is unlocked after
            // success and after failure. On failure the error waits in capturedA at label 4 and is
            // rethrown once unlock finishes.
            12 -> {
                val lock = (capturedB as MutexOwner).mutex
                val job: Job
                var failure: Throwable? = null
                // Label 2 is the resume after block suspended. A failed result is caught here so
                // the mutex still gets unlocked before the error surfaces.
                if (label == 2) {
                    job = capturedA as Job
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    val acquired: Any?
                    when (label) {
                        0 -> {
                            ResultChecks.throwOnFailure(result)
                            // A scope without a Job raises IllegalStateException before any lock
                            // attempt, so nothing needs releasing on that path.
                            job = (capturedA as CoroutineScope).coroutineContext[Job]
                                ?: throw IllegalStateException("Internal error. coroutineScope should've created a job.")
                            capturedA = job
                            label = 1
                            acquired = lock.tryLock(job, this)
                            if (acquired === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        1 -> {
                            job = capturedA as Job
                            ResultChecks.throwOnFailure(result)
                            acquired = result
                        }

                        3 -> {
                            ResultChecks.throwOnFailure(result)
                            return Unit
                        }

                        // Resume after unlock on the failure path: the saved error is rethrown now
                        // that the lock is released.
                        4 -> {
                            val error = capturedA as Throwable
                            ResultChecks.throwOnFailure(result)
                            throw error
                        }

                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    // tryLock gives a Boolean; false means the lock was not taken, so there is
                    // nothing to run and nothing to unlock.
                    if (!(acquired as Boolean)) {
                        return Unit
                    }
                    try {
                        val block = capturedC as Function1<Any?, Any?>
                        capturedA = job
                        label = 2
                        if (block.invoke(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                if (failure != null) {
                    capturedA = failure
                    label = 4
                    // If unlock completes at once, the error is thrown here. Otherwise the label 4
                    // branch rethrows it on resume.
                    if (lock.unlock(job, this) !== COROUTINE_SUSPENDED) {
                        throw failure
                    }
                    return COROUTINE_SUSPENDED
                }
                // capturedA is cleared so the finished job is no longer held once the lock is
                // released.
                capturedA = null
                label = 3
                if (lock.unlock(job, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            // Sends every item of the source flow through the receiver scope. With
            // EmptyCoroutineContext it collects in place. Any other context runs the collection
            // inside withContext with that context.
            13 -> {
                val flow = capturedC as FlowSource
                val context = capturedB as CoroutineContext
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val scope = capturedA as SendScope
                        if (context == EmptyCoroutineContext) {
                            val collector = SendingCollector(scope, 1)
                            label = 1
                            if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        } else {
                            val block = ContextSwitchLambda(flow, scope, null, 1)
                            label = 2
                            if (ContextSwitch.withContext(context, block, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                    }

                    // Both ways of collecting resume here, so either one ends the block with Unit.
                    1, 2 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            // Fetches details for the id and maps the response into Details. The status goes
            // through StatusNames.normalize, and each item is copied field by field into a
            // DetailsItem.
            14 -> {
                val output: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val api = (capturedB as DetailsRepository).api
                        val id = capturedC as String
                        label = 1
                        output = api.fetchDetails(id, this)
                        if (output === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        output = result
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The direct path and the resumed path both arrive here with the api's response in
                // output.
                val response = output as DetailsResponse
                val status = StatusNames.normalize(response.status.toString())
                val items = response.items.map { item ->
                    DetailsItem(item.id, item.name, item.type, item.value, item.unit, item.label, item.position, item.enabled)
                }
                return Details(
                    response.id,
                    response.timestamp,
                    response.title,
                    response.description,
                    status,
                    response.category,
                    response.source,
                    response.reference,
                    response.note,
                    items
                )
            }

            // Records a read of the cached value with the read observer, then computes and caches
            // the value under the value's lock.
            15 -> {
                var value = capturedC as ComputedValue
                val lock: SuspendLock
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val cached = value as CachedComputedValue
                        // The read is observed before locking, so it is recorded even when the
                        // lock wait suspends.
                        ReadObservers.observer.value.observe(cached, ObservationCallbacks.onValueRead, cached.observationKey)
                        val valueLock = cached.lock
                        // The lock and the value are saved in capturedA and capturedB so the
                        // resume branch has both after lock suspends.
                        capturedA = valueLock
                        capturedB = value
                        label = 1
                        if (valueLock.lock(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        lock = valueLock
                    }

                    1 -> {
                        value = capturedB as ComputedValue
                        lock = capturedA as SuspendLock
                        ResultChecks.throwOnFailure(result)
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The finally block releases the lock even when compute throws. The value is
                // computed once, so a waiter gets the cached value. pendingResult is cleared after
                // being completed so a later run does not complete it again.
                try {
                    val computed = (value as CachedComputedValue).compute()
                    value.cached = computed
                    val pending = value.pendingResult
                    pending?.complete(computed)
                    value.pendingResult = null
                } finally {
                    lock.unlock(null)
                }
                return Unit
            }

            // Keeps a hub session going while the receiver scope is active. It waits for a usable
            // token, connects, logs any failure, pauses 5000 ms and starts over.
            16 -> {
                val hub = capturedB as TripTrackingHub
                val scope = capturedA as TrackingProducerScope
                var error: Throwable? = null
                // 0: check for a token and connect, 1: session finished, 2: session failed
                var step: Int
                when (label) {
                    // A fresh start and the resume after the no-token delay both go back to the
                    // token check.
                    0, 1 -> {
                        ResultChecks.throwOnFailure(result)
                        step = 0
                    }

                    // A failed connect result is caught here and turned into step 2, the same as
                    // an exception thrown from the connect call itself.
                    2 -> try {
                        ResultChecks.throwOnFailure(result)
                        step = 1
                    } catch (e: Throwable) {
                        error = e
                        step = 2
                    }

                    3 -> {
                        ResultChecks.throwOnFailure(result)
                        step = 0
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    val outcome: Any?
                    when (step) {
                        0 -> {
                            // The loop ends only here, once the scope is no longer active.
                            if (!ScopeState.isActive(scope)) {
                                return Unit
                            }
                            // The session token wins. The stored token is used only when there is
                            // no session token, and a blank one counts as none.
                            var token = hub.sessionTokenSource.current()
                            if (token == null) {
                                token = hub.storedTokenSource.current()
                                if (token == null || token.isBlank()) {
                                    token = null
                                }
                            }
                            // With no usable token, the block polls again after 5000 ms instead of
                            // connecting.
                            if (token == null || token.isBlank()) {
                                capturedA = scope
                                label = 1
                                if (Delays.delay(5000L, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                step = 0
                                continue
                            }
                            val hubId = capturedC as String
                            try {
                                val block = HubEventLambda(scope, null, 2)
                                capturedA = scope
                                label = 2
                                // A suspended connect resumes at label 2, which picks step 1 or
                                // step 2 from the result.
                                if (TripTrackingHub.connect(hub, hubId, block, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                                step = 1
                            } catch (e: Throwable) {
                                error = e
                                step = 2
                            }
                            continue
                        }

                        1 -> outcome = Unit

                        else -> outcome = ResultFailure(error)
                    }
                    // A normal end of the session logs nothing, while a failed one is logged with
                    // Timber before the retry pause.
                    val failure = ResultErrors.exceptionOrNull(outcome)
                    if (failure != null) {
                        Timber.e(failure, "Trip tracking hub session ended")
                    }
                    capturedA = scope
                    label = 3
                    // The retry pause resumes at label 3, which goes back to the token check.
                    if (Delays.delay(5000L, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    step = 0
                }
            }

            // Sends the input's name and value as a SubmissionBody and maps the response's id,
            // status and message into a SubmissionResult.
            17 -> {
                val output: Any?
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val api = (capturedB as SubmissionRepository).api
                        val input = capturedC as SubmissionInput
                        val body = SubmissionBody(input.name, input.value)
                        label = 1
                        output = api.submit(body, this)
                        if (output === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        output = result
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                val response = output as SubmissionResponse
                return SubmissionResult(response.id, response.status, response.message)
            }

            // Tracks only the controllers that have a constraint for this spec and combines their
            // flows. Repeated values are dropped, and each change reaches the listener along with
            // the spec.
            18 -> {
                val spec = capturedB as WorkSpec
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val tracker = capturedA as ConstraintsTracker
                        // If no controller applies, the combined flow is built from an empty
                        // array.
                        val controllers = tracker.controllers.filter { it.hasConstraint(spec) }
                        val flows = controllers.map { it.track(spec.constraints) }
                        val flowArray = flows.toTypedArray()
                        val combined = FlowOps.distinct(IndexedFlow(4, flowArray))
                        val collector = FlowCollectorLambda(capturedC as ConstraintsListener, 13, spec)
                        label = 1
                        if (combined.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }

            else -> {
                // Starts the worker and awaits its future, returning whatever WorkerAwait.await
                // gives. The foreground step in the label 0 branch runs first only for expedited
                // work on older platforms.
                val worker = capturedB as ListenableTask
                val runner = capturedA as ForegroundRunner
                val spec = runner.spec
                when (label) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val context: Context = runner.context
                        val updater = capturedC as ForegroundUpdateHandler
                        val executor = runner.taskExecutor
                        // label is set before the check, so label 1 is used whether or not the
                        // foreground step suspends.
                        label = 1
                        // Non-expedited work, or expedited work on SDK 31 and above, goes straight
                        // to startWork without switching to the main-thread executor.
                        // expedited work needs foreground info before it starts on older platforms
                        if (spec.expedited && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            val mainExecutor = executor.mainThreadExecutor as MainThreadExecutor
                            if (ContextSwitch.withContext(
                                    ExecutorDispatchers.from(mainExecutor),
                                    ForegroundInfoLambda(worker, spec, updater, context, null, 26),
                                    this
                                ) === COROUTINE_SUSPENDED
                            ) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                    }

                    1 -> ResultChecks.throwOnFailure(result)

                    // Label 2 resumes after the future completes, and its result becomes this
                    // block's result.
                    2 -> {
                        ResultChecks.throwOnFailure(result)
                        return result
                    }

                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                WorkLogger.get().debug(WorkerAwait.TAG, "Starting work for " + spec.workerClassName)
                val future = worker.startWork()
                label = 2
                // await's value is returned as is, so the caller gets either COROUTINE_SUSPENDED
                // or the finished result.
                return WorkerAwait.await(future, worker, this)
            }
        }
    }

    /**
     * The steps are only compared with one another, so their values just need to be distinct.
     */
    private companion object {
        // continuation points of the page event handling
        const val STEP_INSERT = 0
        const val STEP_INSERT_STATES = 1
        const val STEP_DROP = 2
        const val STEP_NOTIFY = 3
    }
}
