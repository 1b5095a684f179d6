/*
 * Connects broadcast receivers, coroutines and alarms for slot reminders. A ReceiverTask runs
 * either a logging action against the repository or WidgetNotifier, which rebuilds today's
 * reminders. For each open slot still ahead, WidgetNotifier builds a delayed ScheduledWork through
 * RequestBuilder. WorkScheduler turns that work into a wake-up alarm whose broadcast carries the
 * worker class name and its input as extras. When the alarm fires, Runner rebuilds the WorkData,
 * creates the named worker by reflection and runs it at once.
 */
package unnamed

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.callemex.app.CalleMexApplication
import com.callemex.app.notifications.SlotNotificationWorker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Any context given this object dispatches on Dispatchers.IO, through delegation.
 */
object BackgroundContext : CoroutineContext by Dispatchers.IO

object Scopes {
    @JvmStatic
    fun scopeOf(context: CoroutineContext) = CoroutineScope(context)
}

object Coroutines {
    /** Bit 1 of [defaultsMask] leaves [context] at its default, bit 2 [start]. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Unit, defaultsMask: Int): Job =
        scope.launch(
            if (defaultsMask and 1 != 0) EmptyCoroutineContext else context!!,
            if (defaultsMask and 2 != 0) CoroutineStart.DEFAULT else start!!,
            block,
        )
}

class Dispatcher(private val target: CoroutineDispatcher) : CoroutineDispatcher() {
    /**
     * Only dispatch is forwarded, so isDispatchNeeded keeps its default of true and every resume
     * is posted to the target.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = target.dispatch(context, block)
}

object DispatcherHolder {
    @JvmField
    val defaultDispatcher = Dispatcher(Dispatchers.Default)
}

/** A receiver's work: kind 14 runs a [SuspendAction], kind 3 schedules today's reminders again after a boot. */
class ReceiverTask(
    private val arg: Any,
    private val app: CalleMexApplication,
    private val pendingResult: BroadcastReceiver.PendingResult,
    continuation: Any?,
    private val kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Any kind other than 14 takes arg as a Context. An arg of the wrong type throws a
            // ClassCastException, but the finally block still runs.
            if (kind.toInt() == 14) (arg as SuspendAction).run(app.component) else WidgetNotifier.triggerNotification(arg as Context, app.component)
        } finally {
            // Finishing in finally ends the broadcast even when the work throws. Without it, the
            // system keeps waiting for the receiver until the broadcast times out.
            pendingResult.finish()
        }
    }
}

interface SuspendAction {
    suspend fun run(repository: SmokingRepository)
}

class ResistedAction(private val date: String, private val slot: Int, continuation: Any?) : SuspendAction {
    override suspend fun run(repository: SmokingRepository) = repository.logResistedCraving(date, slot)
}

class SmokedAction(private val date: String, private val slot: Int, context: Context, continuation: Any?) : SuspendAction {
    override suspend fun run(repository: SmokingRepository) = repository.logSmokedCigarette(date, slot)
}

/** One extra cigarette on [date]. */
class LogExtraAction(private val date: String, context: Context, continuation: Any?, kind: Byte) : SuspendAction {
    /**
     * The extra is not tied to a slot (minutes stays null), so remainingSlots never counts it
     * against the schedule.
     */
    override suspend fun run(repository: SmokingRepository) =
        repository.logDao.insert(SmokingLog(date = date, timestamp = System.currentTimeMillis(), type = LogType.EXTRA, count = 1))
}

class WorkData(@JvmField val values: Map<String, Any?>) {
    /**
     * A missing key or a value of another type, such as the String "3", gives defaultValue.
     */
    fun getInt(key: String, defaultValue: Int) = values[key] as? Int ?: defaultValue

    fun getString(key: String) = values[key] as? String
}

object DataChecks {
    /** Work input travels in an Intent: only whole numbers and text are taken. */
    @JvmStatic
    fun validate(data: WorkData) = data.values.forEach { (key, value) ->
        require(value is Int || value is String) { "Work input $key is neither an Int nor a String: $value" }
    }
}

class WorkEntry(@JvmField val workerClass: Class<out Runnable>) {
    @JvmField
    var input = WorkData(emptyMap())
    /**
     * Zero makes the alarm due at the moment of enqueue.
     */
    var delayMillis = 0L
}

class ScheduledWork(@JvmField val entry: WorkEntry)

class RequestBuilder(workerClass: Class<out Runnable>) {
    @JvmField
    val workSpec = WorkEntry(workerClass)

    /**
     * Stored in milliseconds: 2 MINUTES becomes 120000.
     */
    fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { workSpec.delayMillis = unit.toMillis(duration) }

    fun build() = ScheduledWork(workSpec)
}

/** Runs a worker with its input once its delay has passed, through an alarm that outlives the process. */
class WorkScheduler private constructor(private val context: Context) {
    /** Work for the same date and slot replaces the earlier one. */
    fun enqueue(work: ScheduledWork) {
        val entry = work.entry
        val values = entry.input.values
        // The data URI names the worker, date and slot. Intents for the same three compare equal
        // when PendingIntents are matched, so FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // setting its alarm replaces the earlier one. Other slots keep alarms of their own.
        val intent = Intent(context, Runner::class.java)
            .setData(Uri.fromParts("work", "${entry.workerClass.name}/${values["date"]}/${values["slot_minutes"]}", null))
            .putExtra(WORKER, entry.workerClass.name)
        // Values must be Int or String, as DataChecks requires. Anything else fails the String
        // cast.
        values.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String) }
        // The flags refresh the extras of a matching PendingIntent, and FLAG_IMMUTABLE keeps other
        // apps from filling in the intent.
        val operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + entry.delayMillis, operation)
    }

    class Runner : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no extras has nothing to run.
            val extras = intent.extras ?: return
            // Every extra becomes input, the worker key included. The deprecated Bundle.get is
            // what the suppression covers.
            val input = WorkData(extras.keySet().associateWith { extras.get(it) })
            // The named class must be a Runnable with a public (Context, WorkData) constructor. It
            // runs synchronously inside onReceive.
            Class.forName(extras.getString(WORKER)!!).asSubclass(Runnable::class.java)
                .getConstructor(Context::class.java, WorkData::class.java).newInstance(context, input).run()
        }
    }

    companion object {
        private const val WORKER = "worker"

        @JvmStatic
        fun getInstance(context: Context) = WorkScheduler(context.applicationContext)
    }
}

class NotificationHelper(context: Context) {
    @JvmField
    val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)
}

object WidgetNotifier {
    /** For an enabled plan, schedules a reminder at each of today's slots that is still ahead and not yet logged. */
    suspend fun triggerNotification(context: Context, repository: SmokingRepository) {
        // With no plan, or with a paused one, nothing is scheduled.
        val plan = repository.fetchCurrentPlan()?.takeIf { it.enabled } ?: return
        val today = DateUtils.today()
        val day = repository.getDailyPlanSummary(plan, today)
        for (slot in remainingSlots(day, repository.logDao.getLogsForDate(today))) {
            // The delay runs from local now to today's midnight plus the slot. For slot 600 at
            // 09:30 it is 30 minutes; at 10:05 it is negative and the slot is skipped.
            val delay = Duration.between(LocalDateTime.now(), LocalDate.parse(today).atStartOfDay().plusMinutes(slot.toLong()))
            if (delay.isNegative) continue
            val builder = RequestBuilder(SlotNotificationWorker::class.java).setInitialDelay(delay.toMillis(), TimeUnit.MILLISECONDS)
            // Each reminder starts with no snoozes. The keys are the ones enqueue builds its URI
            // from.
            builder.workSpec.input = WorkData(mapOf("slot_minutes" to slot, "date" to today, "snooze_count" to 0))
            // Calling this again for the same day, after a boot for example, replaces the alarms
            // instead of adding more, because they share their URIs.
            WorkScheduler.getInstance(context).enqueue(builder.build())
        }
    }
}
