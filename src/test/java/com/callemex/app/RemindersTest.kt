/*
 * Follows reminders from start to finish with Robolectric's alarm and notification shadows.
 * Seeding an enabled plan whose day has slots a few minutes ahead lets the activity's start
 * schedule real alarms. Firing one posts a notification with four actions. Sending those actions
 * logs and dismisses, and snoozing sets a new alarm. A broadcast dated for another day changes
 * nothing, while a boot broadcast schedules the day again.
 */
package com.callemex.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.callemex.app.notifications.NotificationActionReceiver
import com.callemex.app.notifications.SlotNotificationWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.DateUtils
import unnamed.LogType
import unnamed.PlanDay
import unnamed.WorkData
import unnamed.clock
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val repository by lazy { app.component }
    private val today = DateUtils.today()
    private val alarmManager by lazy { shadowOf(app.getSystemService(AlarmManager::class.java)) }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() = closeDatabase()

    /** An enabled plan whose day has slots two and three minutes from now. */
    private fun seed(): List<Int> {
        // Local minutes since midnight. The slots sit two and three minutes later, so their delays
        // are positive.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        runBlocking { repository.savePlan(plan()) }
        repository.cacheDao.upsert(PlanDay(today, 2, "${now + 2},${now + 3}", 3))
        return listOf(now + 2, now + 3)
    }

    /**
     * Same target as the scheduler: today's local midnight plus the slot, in epoch milliseconds.
     */
    private fun dueAt(minutes: Int) = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusMinutes(minutes.toLong()).toInstant().toEpochMilli()

    @Test
    fun syncedPlanSchedulesRemindersThatPostWithFourActions() {
        val slots = seed()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { alarmManager.scheduledAlarms.size == 2 }
        // Adding 500 ms and dividing by 1000 rounds to the nearest second, which absorbs
        // scheduling drift. Sorting removes any dependence on alarm order.
        assertEquals(slots.map { dueAt(it) / 1000 }, alarmManager.scheduledAlarms.map { (it.triggerAtMs + 500) / 1000 }.sorted())
        // Fires the earliest alarm, so its title must show the first slot.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.minBy { it.triggerAtMs })
        idleUntil { notifications.size == 1 }
        val titles = listOf(R.string.resisted, R.string.smoked, R.string.snooze, R.string.log_extra).map { app.getString(it) }
        assertEquals(titles, notifications[0].actions.map { it.title.toString() })
        assertEquals(app.getString(R.string.reminder_title, clock(slots[0])), notifications[0].extras.getString("android.title"))
    }

    @Test
    fun eachActionDoesItsWorkAndTakesTheReminderAway() {
        // Runs the worker directly with one snooze already counted, without any alarm.
        SlotNotificationWorker(app, WorkData(mapOf("slot_minutes" to 600, "date" to today, "snooze_count" to 1))).run()
        // Sends every action of the notification: resisted, smoked, snooze and extra.
        notifications.single().actions.forEach { it.actionIntent.send() }
        idleUntil { repository.logDao.getLogsForDate(today).size == 3 }
        val logs = repository.logDao.getLogsForDate(today).map { it.type to it.minutes }.toSet()
        // Snoozing adds no log. The extra has no slot minutes.
        assertEquals(setOf(LogType.RESISTED to 600, LogType.SMOKED_ON_PLAN to 600, LogType.EXTRA to null), logs)
        assertTrue(notifications.isEmpty())
        // The snoozed reminder comes 15 minutes later as the second snooze.
        val snoozed = alarmManager.scheduledAlarms.single()
        // Allows 5 seconds of slack around the 15-minute delay.
        assertTrue(abs(snoozed.triggerAtMs - System.currentTimeMillis() - 15 * 60_000) < 5_000)
        alarmManager.fireAlarm(snoozed)
        idleUntil { notifications.size == 1 }
        // The fired snooze posts again with its count raised from 1 to 2.
        assertEquals(2, shadowOf(notifications[0].actions[0].actionIntent).savedIntent.getIntExtra("extra_snooze_count", 0))
    }

    @Test
    fun actionOfAnotherDayLogsNothingAndBootSchedulesAgain() {
        seed()
        val stale = Intent("com.callemex.app.ACTION_SMOKED").setClass(app, NotificationActionReceiver::class.java)
        // The date differs from today's, so the smoked action must log nothing.
        app.sendBroadcast(stale.putExtra("extra_slot_minutes", 600).putExtra("extra_date", "2026-01-05"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot broadcast alone must schedule both seeded slots again.
        idleUntil { alarmManager.scheduledAlarms.size == 2 }
        assertTrue(repository.logDao.getLogsForDate("2026-01-05").isEmpty())
    }
}
