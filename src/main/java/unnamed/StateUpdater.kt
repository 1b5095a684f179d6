/*
 * Ends the press held in holder by emitting a Release when forward is set or a Cancel otherwise,
 * then clearing holder; it does nothing when holder is empty.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class StateUpdater(
    private val holder: MutableStateFlow<PressInteraction.Press?>,
    private val forward: Boolean,
    private val action: MutableSharedFlow<PressInteraction>?,
) {
    suspend fun update() {
        val current = holder.value ?: return
        val interaction = if (forward) PressInteraction.Release(current) else PressInteraction.Cancel(current)
        action?.emit(interaction)
        holder.value = null
    }
}
