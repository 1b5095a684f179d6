package com.callemex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.awaitAll
import java.util.ArrayList
import java.util.concurrent.CancellationException
import unnamed.CalleMexWidget
import unnamed.a70
import unnamed.av
import unnamed.az0
import unnamed.bk1
import unnamed.ch0
import unnamed.dz
import unnamed.e
import unnamed.nz
import unnamed.oz
import unnamed.q60
import unnamed.qg0
import unnamed.rc
import unnamed.to0
import unnamed.x10
import unnamed.xu

class CalleMexWidgetReceiver : AppWidgetProvider() {

    val dispatcher: dz = x10.a

    /**
     * One session is shared by every callback of this receiver instance.
     */
    val session = CalleMexWidget(19)

    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // If a70.I returns false, the same update runs through to0.x on this receiver's dispatcher
        // instead.
        if (!a70.I(context) { ctx -> updateEachWidget(this, ctx, appWidgetIds) }) {
            to0.x(this, dispatcher) { updateEachWidget(this, context, appWidgetIds) }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        if (!a70.I(context) { ctx -> applyOptionsChanged(this, ctx, appWidgetId, newOptions) }) {
            to0.x(this, dispatcher) {
                applyOptionsChanged(this, context, appWidgetId, newOptions)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        if (!a70.I(context) { ctx -> updateWidgets(this, ctx, appWidgetIds) }) {
            to0.x(this, dispatcher) { updateWidgets(this, context, appWidgetIds) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            when (intent.action) {
                "ACTION_TRIGGER_LAMBDA" -> {
                    val actionKey = intent.getStringExtra("EXTRA_ACTION_KEY")
                        ?: error("Intent is missing ActionKey extra")
                    val id =
                        intent.getIntExtra("EXTRA_APPWIDGET_ID", -1)
                    // -1 is the getIntExtra default, so a missing extra is an error; a real id of
                    // -1 is rejected too.
                    if (id == -1) error("Intent is missing AppWidgetId extra")
                    if (!a70.I(context) { ctx -> triggerAction(this, ctx, id, actionKey) }) {
                        to0.x(this, dispatcher) {
                            triggerAction(this, context, id, actionKey)
                        }
                    }
                }

                // A locale change and a Glance debug update both redraw widgets through the normal
                // onUpdate path.
                Intent.ACTION_LOCALE_CHANGED, "androidx.glance.appwidget.action.DEBUG_UPDATE" -> {
                    val manager = AppWidgetManager.getInstance(context)
                    val className = (this::class).java.canonicalName
                        ?: error("no canonical name")
                    val componentName = ComponentName(context.packageName, className)
                    // Ids supplied in the intent take priority; otherwise every widget bound to
                    // this provider's component is updated.
                    val appWidgetIds = if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                        intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!
                    } else {
                        manager.getAppWidgetIds(componentName)
                    }

                    onUpdate(context, manager, appWidgetIds)
                }

                else -> super.onReceive(context, intent)
            }
        } catch (cause: Throwable) {
            // Cancellation returns quietly; any other failure is only logged, so no exception
            // escapes onReceive.
            if (cause is CancellationException) return
            Log.e("GlanceAppWidget", "Error in Glance App Widget", cause)
        }
    }

    suspend fun updateWidgets(
        scope: xu,
        context: Context,
        appWidgetIds: IntArray
    ) {
        launchWidgetWork(scope, context)

        appWidgetIds.forEach { appWidgetId ->
            session.m(context, appWidgetId)
        }
    }

    suspend fun triggerAction(
        scope: xu,
        context: Context,
        appWidgetId: Int,
        actionKey: String
    ) {
        launchWidgetWork(scope, context)

        session.n(
            context,
            rc(appWidgetId),
            null,
            qg0(actionKey, null),
        )
    }

    suspend fun applyOptionsChanged(
        scope: xu,
        context: Context,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        launchWidgetWork(scope, context)
    }

    suspend fun updateEachWidget(
        scope: xu,
        context: Context,
        appWidgetIds: IntArray
    ) {
        launchWidgetWork(scope, context)

        // Sized to the id count, since one job is added per id.
        val updateJobs = ArrayList<nz>(appWidgetIds.size)
        for (appWidgetId in appWidgetIds) {
            // Start one deferred update per widget in the caller's scope
            val updateJob = oz(bk1.P(scope, q60.e), true)
            updateJob.m0(
                av.DEFAULT,
                updateJob,
                ch0(
                    this,
                    context,
                    appWidgetId,
                    null
                )
            )
            updateJobs.add(updateJob)
        }

        if (updateJobs.isNotEmpty()) {
            // awaitAll waits for every job and fails as soon as any one of them fails.
            updateJobs.awaitAll()
        }
    }

    fun launchWidgetWork(scope: xu, context: Context) {
        // Launch with the default context and start mode
        az0.z(scope, null, null, e(context, this, null, 20), 3)
    }
}
