/*
 * Wires permission requests to the activity lifecycle. BaseActivity forwards each lifecycle
 * callback to its LifecycleTracker, which calls every observer with the new stage. A
 * ResultObserver added there registers its callback with ResultRegistry on STARTED and drops it on
 * DESTROYED. Permission answers come in through onRequestPermissionsResult and are matched to a
 * key by request code. ActivityContract then turns them into a Boolean for that key's callback.
 * Before launch is called, requestCodeToKey and keyToRequestCode must hold a code for each key.
 * SeedFunction, NextFunction and GeneratedSequence together give an endless series of random
 * codes.
 */
package unnamed

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/** An activity that moves [lifecycleRegistry] through its states and hands permission results to [resultRegistry]. */
open class BaseActivity : Activity() {
    @JvmField
    val lifecycleRegistry = LifecycleTracker()

    @JvmField
    val resultRegistry = ResultRegistry(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.moveTo(LifecycleStage.CREATED)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.moveTo(LifecycleStage.STARTED)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.moveTo(LifecycleStage.RESUMED)
    }

    override fun onPause() {
        // The teardown callbacks change the stage before calling super, the reverse of the setup
        // callbacks, so observers see the lower stage before the platform pauses, stops or
        // destroys.
        lifecycleRegistry.moveTo(LifecycleStage.STARTED)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.moveTo(LifecycleStage.CREATED)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.moveTo(LifecycleStage.DESTROYED)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result matters later, because ActivityContract reads only that one.
        resultRegistry.dispatchResult(requestCode, grantResults)
    }

    companion object {
        @JvmField
        val nextLocalRequestCode = AtomicInteger()
    }
}

enum class LifecycleStage { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

/** Holds the current state and tells each observer every new one. */
class LifecycleTracker {
    @JvmField
    var currentState = LifecycleStage.INITIALIZED
    private val observers = mutableListOf<(LifecycleStage) -> Unit>()

    fun addObserver(observer: (LifecycleStage) -> Unit) {
        observers += observer
    }

    fun moveTo(state: LifecycleStage) {
        currentState = state
        // Observers run over a copy, so an observer may add another observer during dispatch
        // without a ConcurrentModificationException. The added one first hears the next change.
        observers.toList().forEach { it(state) }
    }
}

class LifecycleContainer(@JvmField val lifecycle: LifecycleTracker) {
    @JvmField
    val observers = ArrayList<(LifecycleStage) -> Unit>()
}

/** Launches requests under a key and delivers each result to the callback registered under that key. */
class ResultRegistry(private val activity: Activity) {
    @JvmField
    val requestCodeToKey = LinkedHashMap<Int, String>()

    @JvmField
    val keyToRequestCode = LinkedHashMap<String, Int>()

    @JvmField
    val keyToLifecycleContainers = LinkedHashMap<String, LifecycleContainer>()
    private val callbacks = HashMap<String, Pair<(Any?) -> Unit, ActivityContract>>()
    private val pendingResults = HashMap<String, IntArray>()

    /**
     * Throws IllegalStateException when no request code was stored for the key.
     */
    fun launch(key: String, contract: ActivityContract, input: String) =
        contract.launch(activity, input, keyToRequestCode[key] ?: error("No launcher is registered under $key"))

    fun register(key: String, callback: (Any?) -> Unit, contract: ActivityContract) {
        callbacks[key] = callback to contract
        // A result that came in while no callback was registered goes to the new callback at once,
        // and only once, because it is removed here.
        pendingResults.remove(key)?.let { callback(contract.parseResult(it)) }
    }

    fun unregister(key: String) {
        callbacks.remove(key)
        pendingResults.remove(key)
        keyToLifecycleContainers.remove(key)
        // The request code stored for the key also removes the reverse entry, so later results
        // with that code are ignored by dispatchResult.
        keyToRequestCode.remove(key)?.let(requestCodeToKey::remove)
    }

    /** A result that arrives with no callback registered waits for the next registration. */
    fun dispatchResult(requestCode: Int, grantResults: IntArray) {
        val key = requestCodeToKey[requestCode] ?: return
        // Only the latest waiting result per key is kept; a second result before registration
        // overwrites the first.
        val (callback, contract) = callbacks[key] ?: return pendingResults.set(key, grantResults)
        callback(contract.parseResult(grantResults))
    }
}

/** Registers the callback while its lifecycle is started, and unregisters it on destroy. */
class ResultObserver(
    private val registry: ResultRegistry,
    private val key: String,
    private val callback: (Any?) -> Unit,
    private val contract: ActivityContract,
) : (LifecycleStage) -> Unit {
    override fun invoke(state: LifecycleStage) = when (state) {
        // Registration happens again on every start, replacing the callback. Stopping does not
        // unregister, so a result that arrives while stopped still reaches the callback.
        LifecycleStage.STARTED -> registry.register(key, callback, contract)
        LifecycleStage.DESTROYED -> registry.unregister(key)
        else -> Unit
    }
}

class ResultLauncher(private val registry: ResultRegistry, private val key: String, private val contract: ActivityContract) {
    fun launch(input: String) = registry.launch(key, contract, input)
}

/** Asks for one runtime permission; the result is whether it was granted. */
class ActivityContract(kind: Byte) {
    fun launch(activity: Activity, permission: String, requestCode: Int) = activity.requestPermissions(arrayOf(permission), requestCode)

    /**
     * An empty result array, as when the request is cancelled, gives null here and so reads as not
     * granted.
     */
    fun parseResult(grantResults: IntArray) = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
}

class Logger(kind: Byte) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        Log.i("CalleMex", "Notification permission granted: $result")
    }

    companion object {
        /**
         * Always throws, so callers can use it where a value is expected.
         */
        @JvmStatic
        fun fail(message: String): Nothing = throw NoSuchElementException(message)
    }
}

/** A random request code from 65536 up. */
class SeedFunction(kind: Byte) : () -> Int {
    /**
     * nextInt gives 0 up to Int.MAX_VALUE minus 65536, and adding 65536 gives 65536 to
     * Int.MAX_VALUE inclusive, with no overflow.
     */
    override fun invoke() = Random.nextInt(Int.MAX_VALUE - 0xffff) + 0x10000
}

class NextFunction(private val seed: () -> Int, kind: Byte) : (Int) -> Int {
    /**
     * The previous code is ignored, so each code is a fresh random draw and repeats are not
     * excluded.
     */
    override fun invoke(previous: Int) = seed()
}

/**
 * The next function never returns null, so the sequence never ends; take only as many codes as
 * needed.
 */
class GeneratedSequence(seed: () -> Int, next: (Int) -> Int, kind: Byte) : Sequence<Int> by generateSequence(seed, next)

class SequenceIterable(sequence: Sequence<Int>) : Iterable<Int> by sequence.asIterable()
