/*
 * Records one smoking log for today when the widget action fires. The log is on-plan if the
 * current plan is enabled, or extra otherwise, and only the extra case sends a notification. It
 * then stamps the widget's own preferences file with the log time and redraws that widget.
 */
package com.callemex.app.widget

import android.content.Context
import com.callemex.app.CalleMexApplication
import unnamed.DateUtils
import unnamed.LogType
import unnamed.CalleMexWidget
import unnamed.SmokingLog
import unnamed.WidgetNotifier
import unnamed.WidgetAction
import unnamed.WidgetId

class LogExtraAction : WidgetAction {
    override suspend fun onAction(
        context: Context,
        glanceId: WidgetId,
    ) {
        // The cast assumes the application object is a CalleMexApplication; any other type throws
        // ClassCastException.
        val app = context.applicationContext as CalleMexApplication
        val repository = app.getComponent()
        val dateKey = DateUtils.today()
        val plan = repository.fetchCurrentPlan()

        // A null plan and a disabled plan both take the extra branch.
        if (plan != null && plan.enabled) {
            // Active plan: count toward today's cigarettes
            repository.logDao.insert(
                SmokingLog(
                    date = dateKey,
                    timestamp = System.currentTimeMillis(),
                    type = LogType.SMOKED_ON_PLAN,
                )
            )
        } else {
            // Otherwise: log as extra
            repository.logDao.insert(
                SmokingLog(
                    date = dateKey,
                    timestamp = System.currentTimeMillis(),
                    type = LogType.EXTRA,
                    count = 1,
                )
            )
            // Only extra logs trigger a notification. On-plan logs are inserted silently.
            WidgetNotifier.triggerNotification(context.applicationContext, repository)
        }

        // Update the widget's stored state before redrawing it
        context.getSharedPreferences("appWidget-${glanceId.appWidgetId}", Context.MODE_PRIVATE).edit().putLong("lastLog", System.currentTimeMillis()).commit()

        // commit writes synchronously, so the lastLog stamp is stored before this draw runs. This
        // draw uses a fresh CalleMexWidget rather than the receiver's session.
        CalleMexWidget(19).draw(context, glanceId)
    }
}
