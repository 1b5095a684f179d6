/*
 * Press events and the state that serialises mutations. A Release or Cancel points back to the
 * Press it ends, and MutatorMutex pairs an atomic holder of the running Mutator's Job with a
 * coroutine Mutex.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

sealed class PressInteraction {
    class Press : PressInteraction()

    class Release(val press: Press) : PressInteraction()

    class Cancel(val press: Press) : PressInteraction()
}

class Mutator(val job: Job)

/** The running mutator, and the lock that mutations take one at a time. */
class MutatorMutex {
    val mutator = AtomicReference<Mutator?>(null)
    val lock = Mutex()
}

enum class MutatePriority { Default }

/**
 * It extends CancellationException, so coroutines treat it as a cancellation and not as a failure.
 */
class MutationInterruptedException(message: String) : CancellationException(message)
