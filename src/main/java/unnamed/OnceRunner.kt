package unnamed

internal class OnceRunner(private val target: suspend () -> Unit) {
    suspend operator fun invoke() {
        // Suspends for as long as target does.
        target()
    }
}
