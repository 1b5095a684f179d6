/*
 * Draws the home-screen widget and runs its button. draw sets up a composition and hands it, with
 * a session for the widget id, to runRecompositionLoop. WidgetContent.draw reads the plan and
 * today's logs, fills RemoteViews with the count, the remaining slot times and a log button, and
 * pushes them to AppWidgetManager. The button's broadcast carries an action class name, which
 * WidgetAction.find turns into an instance. goAsyncOn keeps such a broadcast open while a
 * coroutine does the work.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.callemex.app.CalleMexApplication
import com.callemex.app.R
import com.callemex.app.widget.CalleMexWidgetReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import com.callemex.app.widget.LogExtraAction as WidgetLogAction

/** Runs [block] on [dispatcher] after onReceive returns, and finishes the broadcast when it ends. */
fun goAsyncOn(receiver: BroadcastReceiver, dispatcher: CoroutineContext, block: suspend CoroutineScope.() -> Unit) {
    // A null result means there is nothing to finish later. The finally block checks for that.
    val pendingResult: BroadcastReceiver.PendingResult? = receiver.goAsync()
    // Each call makes its own scope, which nothing cancels. The finally block closes the broadcast
    // after success, failure or cancellation.
    CoroutineScope(dispatcher).launch {
        try {
            block()
        } finally {
            pendingResult?.finish()
        }
    }
}

data class WidgetId(val appWidgetId: Int)

/** What the widget's button runs; its key is the class name. */
interface WidgetAction {
    suspend fun onAction(context: Context, glanceId: WidgetId)

    companion object {
        // The key must name a WidgetAction with a no-argument constructor it can call. Otherwise
        // reflection throws.
        fun find(key: String): WidgetAction =
            Class.forName(key).asSubclass(WidgetAction::class.java).getDeclaredConstructor().newInstance()
    }
}

/** The home-screen widget: today's count and remaining slots, and a button that logs a cigarette. */
class CalleMexWidget(kind: Int) {
    suspend fun draw(context: Context, glanceId: WidgetId) = coroutineScope {
        val composition = WidgetComposition()
        runRecompositionLoop(composition, WidgetSession(glanceId), context, WidgetRecomposer(composition), this)
    }

    suspend fun runAction(context: Context, glanceId: WidgetId, action: WidgetAction) = action.onAction(context, glanceId)

    /**
     * The preferences file is keyed by widget id, so only that widget's stored state is removed.
     */
    fun forgetState(context: Context, appWidgetId: Int) = context.deleteSharedPreferences("appWidget-$appWidgetId")

    /** Keeps the ids of the provider's widgets, as the home screen holds them. */
    fun trackWidgets(context: Context, provider: Class<*>) {
        // The list is overwritten on each call: ids 3 and 7 are stored as "3,7".
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))
        context.getSharedPreferences("CalleMexWidget", Context.MODE_PRIVATE).edit().putString("ids", ids.joinToString(",")).apply()
    }
}

class WidgetSession(val glanceId: WidgetId) {
    val failed = AtomicBoolean()

    /**
     * A fresh RemoteViews replaces the whole widget. Apart from the error text, every view falls
     * back to the layout's defaults.
     */
    fun onError(context: Context, error: Throwable) = AppWidgetManager.getInstance(context).updateAppWidget(
        glanceId.appWidgetId,
        RemoteViews(context.packageName, R.layout.widget).apply { setTextViewText(R.id.widget_slots, context.getString(R.string.widget_error)) },
    )
}

class WidgetComposition {
    /**
     * Must be set before recompose runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var content: ComposableBlock<WidgetContent>
}

class WidgetRecomposer(private val composition: WidgetComposition) {
    /**
     * Each call draws the widget once from the current data.
     */
    suspend fun recompose() = composition.content.content.draw()
}

class WidgetContent(private val context: Context, private val session: WidgetSession) {
    suspend fun draw() {
        // The repository hangs off the application object, so any context from this app will do.
        val repository = (context.applicationContext as CalleMexApplication).component
        val today = DateUtils.today()
        val plan = repository.fetchCurrentPlan()
        val logs = repository.logDao.getLogsForDate(today)
        val id = session.glanceId.appWidgetId
        val views = RemoteViews(context.packageName, R.layout.widget)
        // Counts add up over smoked and extra logs and leave out resisted ones. One smoked log and
        // an extra with count 2 show 3.
        views.setTextViewText(R.id.widget_count, context.getString(R.string.widget_count, logs.filter { it.type != LogType.RESISTED }.sumOf { it.count }))
        views.setTextViewText(
            R.id.widget_slots,
            if (plan == null) context.getString(R.string.widget_no_plan)
            else context.getString(R.string.remaining, remainingSlots(repository.getDailyPlanSummary(plan, today), logs).joinToString { clock(it) }),
        )
        // The receiver reads the action class name and the widget id back from these extras.
        val click = Intent(context, CalleMexWidgetReceiver::class.java).setAction("ACTION_TRIGGER_LAMBDA")
            .putExtra("EXTRA_ACTION_KEY", WidgetLogAction::class.java.name).putExtra("EXTRA_APPWIDGET_ID", id)
        // Using the widget id as request code gives each widget its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would leave every button with the last widget's id.
        views.setOnClickPendingIntent(R.id.widget_log, PendingIntent.getBroadcast(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        // This replaces everything the widget showed before.
        AppWidgetManager.getInstance(context).updateAppWidget(id, views)
    }
}
