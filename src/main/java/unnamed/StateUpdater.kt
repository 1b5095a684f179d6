package unnamed

internal class StateUpdater(
    private val holder: b31,
    private val forward: Boolean,
    private val action: d21?,
) {
    suspend fun update() {
        val current = holder.value as fi1? ?: return
        val interaction = if (forward) gi1(current) else ei1(current)
        action?.a(interaction)
        // Cleared even when there is no action, so the interaction is consumed either way.
        holder.value = null
    }
}
