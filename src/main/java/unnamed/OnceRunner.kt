package unnamed

internal class OnceRunner(private val target: di1) {
    suspend operator fun invoke() {
        // Suspends for as long as target.e() does.
        target.e()
    }
}
