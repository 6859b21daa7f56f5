/*
 * Defines the interactions that a control reports and a controller that receives them one at a
 * time, remembers the current one and runs their work in its own scope.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Something a person does with a control, such as a press.
 */
interface Interaction

typealias InteractionSource = Flow<Interaction>
typealias InteractionScope = CoroutineScope

/**
 * Reacts to interactions, and runs their work in its own scope.
 */
abstract class InteractionController(val scope: CoroutineScope) {
    var currentInteraction: Interaction? = null

    abstract fun onInteraction(interaction: Interaction, scope: InteractionScope)
}
