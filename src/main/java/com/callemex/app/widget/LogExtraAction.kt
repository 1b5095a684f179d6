package com.callemex.app.widget

import android.content.Context
import com.callemex.app.CalleMexApplication
import unnamed.DateKeys
import unnamed.LogType
import unnamed.CalleMexWidget
import unnamed.SmokingLog
import unnamed.WidgetNotifier
import unnamed.az0
import unnamed.e
import unnamed.i2
import unnamed.jt0
import unnamed.ph0
import unnamed.rc
import unnamed.u9

class LogExtraAction : i2 {
    override suspend fun a(
        context: Context,
        glanceId: rc,
    ) {
        // The cast assumes the application object is a CalleMexApplication; any other type throws
        // ClassCastException.
        val app = context.applicationContext as CalleMexApplication
        val repository = app.getComponent()
        // Read once, so whichever branch runs files the log under the same day key.
        val dateKey = DateKeys.todayKey()
        val plan = repository.fetchCurrentPlan()

        // Only an active plan counts the cigarette; a null or inactive plan falls through to an
        // extra log.
        if (plan != null && plan.isActive) {
            // Active plan: count toward today's cigarettes
            repository.logDao.insert(
                SmokingLog(
                    dateKey = dateKey,
                    timestamp = System.currentTimeMillis(),
                    type = LogType.COUNTED,
                )
            )
        } else {
            // Otherwise: log as extra
            repository.logDao.insert(
                SmokingLog(
                    dateKey = dateKey,
                    timestamp = System.currentTimeMillis(),
                    type = LogType.EXTRA,
                    extraCount = 1,
                )
            )
            // Only extra logs trigger the notification; counted logs skip it.
            WidgetNotifier.triggerNotification(context.applicationContext, repository)
        }

        // Update the widget's stored state before redrawing it
        val stateUpdate = e(u9(2, null, 1), null, 21)
        val appWidgetId = glanceId as? rc ?: error("The glance ID is not the one of an App Widget")
        ph0.a.d(context, jt0.c, az0.q(appWidgetId.a), stateUpdate)

        CalleMexWidget(19).t(context, glanceId)
    }
}
