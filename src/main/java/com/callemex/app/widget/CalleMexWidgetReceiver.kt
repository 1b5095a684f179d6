/*
 * Routes app widget broadcasts to suspend handlers, which goAsyncOn runs on this receiver's
 * dispatcher with a coroutine scope passed in. onReceive handles three cases. A custom trigger
 * action reads an action key and a widget id. A locale change or debug update resolves the widget
 * ids and goes through onUpdate. Every other action falls through to AppWidgetProvider. Each
 * handler first calls launchWidgetWork and then works on the shared session: drawing widgets,
 * running an action, or forgetting per-widget state.
 */
package com.callemex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.concurrent.CancellationException
import unnamed.CalleMexWidget
import unnamed.Dispatcher
import unnamed.DispatcherHolder
import unnamed.WidgetAction
import unnamed.WidgetId
import unnamed.goAsyncOn

class CalleMexWidgetReceiver : AppWidgetProvider() {

    val dispatcher: Dispatcher = DispatcherHolder.defaultDispatcher

    /**
     * Every handler below shares this one session. LogExtraAction builds its own CalleMexWidget
     * with the same argument.
     */
    val session = CalleMexWidget(19)

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The update runs after onReceive returns, through goAsync on this receiver's dispatcher.
        goAsyncOn(this, dispatcher) { updateEachWidget(this, context, appWidgetIds) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // An options change does no drawing here. The handler only starts the tracking job.
        goAsyncOn(this, dispatcher) {
            applyOptionsChanged(this, context, appWidgetId, newOptions)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        goAsyncOn(this, dispatcher) { updateWidgets(this, context, appWidgetIds) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                "ACTION_TRIGGER_LAMBDA" -> {
                    val actionKey = intent.getStringExtra("EXTRA_ACTION_KEY")
                        ?: error("Intent is missing ActionKey extra")
                    // The default of -1 marks a missing id. The error call throws
                    // IllegalStateException, which the catch below logs, so the broadcast is
                    // dropped without running any action.
                    val id =
                        intent.getIntExtra("EXTRA_APPWIDGET_ID", -1)
                    if (id == -1) error("Intent is missing AppWidgetId extra")
                    goAsyncOn(this, dispatcher) {
                        triggerAction(this, context, id, actionKey)
                    }
                }

                Intent.ACTION_LOCALE_CHANGED, "androidx.glance.appwidget.action.DEBUG_UPDATE" -> {
                    val manager = AppWidgetManager.getInstance(context)
                    // Uses the runtime class, so a subclass resolves to its own provider
                    // component. A class without a canonical name throws here and is logged below.
                    val className = (this::class).java.canonicalName
                        ?: error("no canonical name")
                    val componentName = ComponentName(context.packageName, className)
                    // Ids carried in the intent take priority. Otherwise the update covers every
                    // id bound to this provider.
                    val appWidgetIds = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!
                    } else {
                        manager.getAppWidgetIds(componentName)
                    }

                    // Goes through onUpdate so that these broadcasts share the same async
                    // per-widget draw path.
                    onUpdate(context, manager, appWidgetIds)
                }

                else -> super.onReceive(context, intent)
            }
        } catch (cause: Throwable) {
            // Cancellation ends the call silently. Any other throwable is logged and swallowed, so
            // onReceive never rethrows.
            if (cause is CancellationException) return
            Log.e("GlanceAppWidget", "Error in Glance App Widget", cause)
        }
    }

    suspend fun updateWidgets(
        scope: CoroutineScope,
        context: Context,
        appWidgetIds: IntArray
    ) {
        launchWidgetWork(scope, context)

        // Forgets state one id at a time. For deleted ids [4, 7], state for 4 is forgotten before
        // 7.
        appWidgetIds.forEach { appWidgetId ->
            session.forgetState(context, appWidgetId)
        }
    }

    suspend fun triggerAction(
        scope: CoroutineScope,
        context: Context,
        appWidgetId: Int,
        actionKey: String
    ) {
        // launch does not suspend, so the action below runs while the tracking job may still be in
        // progress.
        launchWidgetWork(scope, context)

        session.runAction(
            context,
            WidgetId(appWidgetId),
            WidgetAction.find(actionKey),
        )
    }

    suspend fun applyOptionsChanged(
        scope: CoroutineScope,
        context: Context,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        launchWidgetWork(scope, context)
    }

    suspend fun updateEachWidget(
        scope: CoroutineScope,
        context: Context,
        appWidgetIds: IntArray
    ) {
        launchWidgetWork(scope, context)

        val updateJobs = ArrayList<Deferred<Unit>>(appWidgetIds.size)
        for (appWidgetId in appWidgetIds) {
            // Start one deferred update per widget in the caller's scope
            val updateJob = scope.async { session.draw(context, WidgetId(appWidgetId)) }
            updateJobs.add(updateJob)
        }

        // awaitAll suspends until every draw finishes, or fails as soon as any draw fails.
        if (updateJobs.isNotEmpty()) {
            updateJobs.awaitAll()
        }
    }

    fun launchWidgetWork(scope: CoroutineScope, context: Context) {
        // Launch with the default context and start mode
        scope.launch { session.trackWidgets(context, this@CalleMexWidgetReceiver.javaClass) }
    }
}
