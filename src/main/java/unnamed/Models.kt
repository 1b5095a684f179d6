/*
 * Plain data for a plan that eases a daily cigarette count down, with the day-by-day schedule and
 * helpers for dates and minutes that the reminders, the widget and the tests share. A PlanDay
 * keeps its slots as comma-joined minutes of the day. slotMinutes parses them, and remainingSlots
 * drops the slots a smoked or resisted log already answers. Dates travel as ISO yyyy-MM-dd
 * strings, which weekStart and shiftDate parse and write back through LocalDate.
 */
package unnamed

import java.time.DayOfWeek
import java.time.LocalDate

/** The one plan: the day's window in minutes, the counts it eases between, and its state. */
data class Plan(
    val start: Int,
    val end: Int,
    val note: String? = null,
    val startCount: Int,
    val targetCount: Int,
    val limit: Int? = null,
    val startWeek: String? = null,
    val date: String? = null,
    val enabled: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val completed: Boolean = false,
    val pendingNotice: String? = null,
    val packPrice: Float,
    val packSize: Int,
)

/** A day of the plan; [slots] are comma-joined minutes of the day. */
data class PlanDay(
    val date: String,
    val count: Int,
    val slots: String,
    val graceLeft: Int,
    val streak: Int = 0,
    val carry: Double = 0.0,
) {
    /**
     * Blank or unparsable entries are dropped instead of failing, so " 600, x,720" gives [600,
     * 720] and a blank string gives no slots.
     */
    fun slotMinutes(): List<Int> = slots.split(",").mapNotNull { it.trim().toIntOrNull() }
}

data class SmokingLog(
    val id: Long = 0,
    val date: String,
    val timestamp: Long,
    val type: LogType,
    val minutes: Int? = null,
    val count: Int = 1,
)

enum class LogType { SMOKED_ON_PLAN, EXTRA, RESISTED }

data class StreakUpdate(val streak: Int, val graceLeft: Int, val usedGrace: Boolean, val broken: Boolean)

data class NextCount(val count: Int, val carry: Double, val unchanged: Boolean)

object LimitOptions {
    val choices = listOf(30, 60, 90)
}

data class LimitSuggestion(val value: Int)

/** Extra cigarettes (first) of all cigarettes (second) over the last days. */
typealias ExtraWarning = Pair<Int, Int>

data class DayTally(val planned: Int, val extra: Int)

data class WeeklySummary(val activeDays: Int, val total: Int, val dates: List<String>)

/** The Monday of the week of a yyyy-MM-dd date. */
fun weekStart(date: String): String = LocalDate.parse(date).with(DayOfWeek.MONDAY).toString()

/**
 * Negative days move back, and month and year ends roll over: 2026-01-31 shifted by 1 gives
 * 2026-02-01.
 */
fun shiftDate(date: String, days: Int): String = LocalDate.parse(date).plusDays(days.toLong()).toString()

object DateUtils {
    /**
     * Uses the device's default time zone, so "today" changes at local midnight.
     */
    fun today(): String = LocalDate.now().toString()
}

/** The day's slots that have no smoked or resisted log yet. */
fun remainingSlots(day: PlanDay, logs: List<SmokingLog>): List<Int> =
    day.slotMinutes() - logs.filter { it.type != LogType.EXTRA }.mapNotNull { it.minutes }.toSet()

/**
 * Hours are not wrapped at 24: 600 gives 10:00, 1110 gives 18:30 and 1500 gives 25:00.
 */
fun clock(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)
