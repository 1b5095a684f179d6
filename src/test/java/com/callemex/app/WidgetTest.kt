/*
 * Robolectric tests for the home-screen widget. Each test saves a plan and a cached day for today,
 * adds a widget through the shadow AppWidgetManager, and then polls the drawn views with
 * idleUntil, because updates finish off the main thread. The tests check that the log button
 * records a cigarette whose type depends on whether the plan is enabled. They also check that a
 * locale broadcast redraws fresh counts and that deleting the widget clears its per-widget
 * preferences.
 */
package com.callemex.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import com.callemex.app.widget.CalleMexWidgetReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.DateUtils
import unnamed.LogType
import unnamed.PlanDay

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Lazy, so the application is read only once a test runs, after Robolectric has created it.
     */
    private val repository by lazy { app.component }
    private val today = DateUtils.today()
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(app)) }

    @After
    fun tearDown() = closeDatabase()

    private fun addWidget(): Int {
        runBlocking { repository.savePlan(plan()) }
        // The string lists minutes since midnight, and 600 and 720 appear as "10:00, 12:00" in the
        // remaining line checked below.
        repository.cacheDao.upsert(PlanDay(today, 2, "600,720", 3))
        return widgets.createWidget(CalleMexWidgetReceiver::class.java, R.layout.widget)
    }

    /**
     * Looks for the exact formatted count among all texts of the widget's current views.
     */
    private fun shows(id: Int, count: Int) = app.getString(R.string.widget_count, count) in texts(widgets.getViewFor(id))

    @Test
    fun widgetShowsTodayAndItsButtonLogsACigarette() {
        val id = addWidget()
        // The count is 0 at first, because no log exists for today yet.
        idleUntil { shows(id, 0) }
        assertTrue(app.getString(R.string.remaining, "10:00, 12:00") in texts(widgets.getViewFor(id)))
        widgets.getViewFor(id).findViewById<View>(R.id.widget_log).performClick()
        idleUntil { shows(id, 1) }
        // single() also asserts that the click wrote exactly one log.
        assertEquals(LogType.SMOKED_ON_PLAN, repository.logDao.getLogsForDate(today).single().type)
        // A paused plan counts the cigarette as an extra.
        runBlocking { repository.setPlanEnabled(false) }
        widgets.getViewFor(id).findViewById<View>(R.id.widget_log).performClick()
        idleUntil { shows(id, 2) }
        assertEquals(LogType.EXTRA, repository.logDao.getLogsForDate(today).last().type)
    }

    @Test
    fun localeChangeDrawsAgainAndDeletionForgetsTheState() {
        val id = addWidget()
        idleUntil { shows(id, 0) }
        widgets.getViewFor(id).findViewById<View>(R.id.widget_log).performClick()
        // The "lastLog" key in the widget's own preferences marks the handled click, and deletion
        // must remove it.
        idleUntil { app.getSharedPreferences("appWidget-$id", 0).contains("lastLog") }
        // Two extras plus the one cigarette already logged make 3, the count the redraw must show.
        repository.logDao.insert(log(today, LogType.EXTRA, count = 2))
        app.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        idleUntil { shows(id, 3) }
        // setClass sends the deletion straight to the widget's receiver with the widget's id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, CalleMexWidgetReceiver::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        idleUntil { !app.getSharedPreferences("appWidget-$id", 0).contains("lastLog") }
    }
}
