/*
 * Checks the repository against a real SQLite database under Robolectric. The tests cover
 * migration from a hand-built version 1 file, how a day is built and cached, how the next day's
 * count, carry, streak and graces follow from the logs, limit suggestions, the extra-cigarette
 * warning, the weekly summary, and a day's flow. The repository is lazy, so a test can prepare the
 * database file before anything opens it, and each teardown closes the database.
 */
package com.callemex.app

import android.database.sqlite.SQLiteDatabase
import com.callemex.app.data.local.CalleMexDatabase_Impl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.LimitSuggestion
import unnamed.LogType
import unnamed.PlanDay
import unnamed.WeeklySummary

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val repository by lazy { app.component }

    @After
    fun tearDown() = closeDatabase()

    private fun columns(db: SQLiteDatabase, table: String) = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
        buildList { while (c.moveToNext()) add((0 until c.columnCount).map { c.getString(it) }) }
    }

    @Test
    fun versionOneDatabaseMigratesToTheFreshSchema() {
        // The old file is written before the lazy repository is touched, so the first access opens
        // it at version 1 and migrates it.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("callemex.db"), null).use {
            it.execSQL(
                "CREATE TABLE user_settings (id INTEGER PRIMARY KEY NOT NULL, startMinute INTEGER NOT NULL, endMinute INTEGER NOT NULL, " +
                    "note TEXT, startCount INTEGER NOT NULL, targetCount INTEGER NOT NULL, enabled INTEGER NOT NULL, timestamp INTEGER NOT NULL)"
            )
            it.execSQL("CREATE TABLE daily_plan (date TEXT PRIMARY KEY NOT NULL, count INTEGER NOT NULL, slots TEXT NOT NULL)")
            it.execSQL(
                "CREATE TABLE smoking_log (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date TEXT NOT NULL, " +
                    "timestamp INTEGER NOT NULL, type TEXT NOT NULL, minutes INTEGER)"
            )
            // One row, used to prove that data survives the migration.
            it.execSQL("INSERT INTO smoking_log (date, timestamp, type, minutes) VALUES ('2026-01-05', 1, 'EXTRA', NULL)")
            it.version = 1
        }
        // This first touch of the repository opens the database and runs the migrations.
        val migrated = repository.planDao.db.sqlite
        // A database created directly at the current schema, kept as the reference.
        val fresh = CalleMexDatabase_Impl().apply { open(app, "fresh.db") }.sqlite
        assertEquals(5, migrated.version)
        assertEquals(5, fresh.version)
        for (table in listOf("user_settings", "daily_plan", "smoking_log")) assertEquals(columns(fresh, table), columns(migrated, table))
        // The old row must read back like a new EXTRA log carrying its original id and timestamp.
        assertEquals(listOf(log("2026-01-05", LogType.EXTRA).copy(id = 1, timestamp = 1)), repository.logDao.getLogsForDate("2026-01-05"))
        fresh.close()
    }

    @Test
    fun dailyPlanIsBuiltFromTheSavedPlanAndKept() = runBlocking {
        repository.savePlan(plan(startCount = 4))
        val saved = repository.fetchCurrentPlan()!!
        val day = repository.getDailyPlanSummary(saved, "2026-01-05")
        // The 08:00-22:00 window loses 30 minutes at the start and 60 at the end: 750 minutes for 4.
        assertEquals(PlanDay("2026-01-05", 4, "660,810,960,1110", 3), day)
        // The built day is stored.
        assertEquals(day, repository.cacheDao.getDay("2026-01-05"))
        // A stored day is returned as it is, even after the plan's start count changes.
        assertEquals(day, repository.getDailyPlanSummary(saved.copy(startCount = 9), "2026-01-05"))
    }

    @Test
    fun nextDayFollowsThePreviousDaysLogs() = runBlocking {
        val plan = plan(startCount = 10)
        // Every slot skipped: the carry and the whole step (max(10 * 0.06 / 7, 10 / 90)) come off.
        val skipped = repository.buildNextDay(plan, "2026-01-07", PlanDay("2026-01-06", 8, "600,700,800,900", 3, 2, 0.95))
        assertEquals(7, skipped.count)
        // The step is max(0.0857, 0.1111) = 0.1111, so the carry reaches 1.0611. One whole
        // cigarette comes off (8 to 7) and 0.0611 carries on.
        assertEquals(0.95 + 10 / 90.0 - 1, skipped.carry, 1e-9)
        // The streak goes from 2 to 3 and no grace is spent.
        assertEquals(3 to 3, skipped.streak to skipped.graceLeft)
        // Three of four slots smoked: one more the next day; the extras use a grace and keep the streak.
        listOf(600, 700, 800).forEach { repository.logDao.insert(log("2026-01-08", LogType.SMOKED_ON_PLAN, it)) }
        repository.logDao.insert(log("2026-01-08", LogType.EXTRA, count = 2))
        val kept = repository.buildNextDay(plan, "2026-01-09", PlanDay("2026-01-08", 8, "600,700,800,900", 3, 2, 0.5))
        // The count goes 8 to 9, the streak 2 to 3, and one grace is used (3 to 2).
        assertEquals(listOf(9, 3, 2), listOf(kept.count, kept.streak, kept.graceLeft))
        assertEquals(0.0, kept.carry, 0.0)
        // Extras with no grace left end the streak; a new week gives three graces again.
        repository.logDao.insert(log("2026-01-11", LogType.EXTRA))
        val broken = repository.buildNextDay(plan, "2026-01-12", PlanDay("2026-01-11", 10, "600", 0, 5))
        // 2026-01-12 is a Monday, so the graces reset to 3 while the broken streak drops from 5 to
        // 0.
        assertEquals(listOf(10, 0, 3), listOf(broken.count, broken.streak, broken.graceLeft))
    }

    /**
     * Stores a day of 5 with one slot at 600 and adds one log at 600 for each type given.
     */
    private fun day(date: String, vararg types: LogType) {
        repository.cacheDao.upsert(PlanDay(date, 5, "600", 3))
        types.forEach { repository.logDao.insert(log(date, it, 600)) }
    }

    @Test
    fun limitIsSuggestedAfterTwoActiveWeeks() = runBlocking {
        // These dates fall in the weeks starting 2026-01-05 and 2026-01-12. 2026-01-13 gets a day
        // with no logs.
        listOf("2026-01-05", "2026-01-07", "2026-01-12", "2026-01-14").forEach { day(it, LogType.RESISTED) }
        day("2026-01-13")
        assertEquals(LimitSuggestion(90), repository.checkLimitUpgrade(plan(), "2026-01-21"))
        assertEquals(LimitSuggestion(60), repository.checkLimitUpgrade(plan().copy(limit = 30), "2026-01-21"))
        assertNull(repository.checkLimitUpgrade(plan().copy(limit = 90), "2026-01-21"))
        assertNull(repository.checkLimitUpgrade(plan().copy(startWeek = "2026-01-12"), "2026-01-21"))
        // One active day in the week before last is not enough.
        assertNull(repository.checkLimitUpgrade(plan(), "2026-01-28"))
    }

    @Test
    fun extrasOverThirtyPercentOfThreeDaysWarn() = runBlocking {
        day("2026-01-05", LogType.SMOKED_ON_PLAN, LogType.EXTRA)
        day("2026-01-06", LogType.SMOKED_ON_PLAN, LogType.SMOKED_ON_PLAN)
        day("2026-01-07", LogType.SMOKED_ON_PLAN, LogType.EXTRA, LogType.RESISTED)
        // Resisted logs don't count as cigarettes: 2 extras of 6 smoked or extra is 33%, above
        // 30%.
        assertEquals(2 to 6, repository.checkExtraWarning(plan(), "2026-01-08"))
        assertNull(repository.checkExtraWarning(plan().copy(date = "2026-01-05"), "2026-01-08"))
        repository.logDao.insert(log("2026-01-06", LogType.SMOKED_ON_PLAN, 700))
        // With one more smoked log, 2 of 7 is about 28.6%, under the threshold.
        assertNull(repository.checkExtraWarning(plan(), "2026-01-08"))
    }

    @Test
    fun weekSummaryCountsTheSevenDaysBefore() = runBlocking {
        day("2026-01-06", LogType.SMOKED_ON_PLAN, LogType.EXTRA)
        day("2026-01-10", LogType.RESISTED)
        day("2026-01-11")
        day("2026-01-12", LogType.EXTRA)
        day("2026-01-04", LogType.EXTRA)
        // The window for 2026-01-12 is 01-05 to 01-11, so 01-04 and 01-12 fall outside. 01-11 has
        // no logs and is not active. The total 3 is the two logs of 01-06 plus the resisted one of
        // 01-10, and dates come newest first.
        assertEquals(WeeklySummary(2, 3, listOf("2026-01-10", "2026-01-06")), repository.summarizeRecentWeek("2026-01-12"))
        // Nothing lies in the seven days before 2026-01-03, so there is no summary.
        assertNull(repository.summarizeRecentWeek("2026-01-03"))
    }

    @Test
    fun observedDayEmitsAgainAfterAWrite() = runBlocking {
        // UNDISPATCHED starts collecting at once, so the first value (no day yet) is seen before
        // the upsert. take(2) then ends the flow.
        val seen = async(start = CoroutineStart.UNDISPATCHED) { repository.observeDay("2026-01-05").take(2).toList() }
        val day = PlanDay("2026-01-05", 3, "600", 3)
        repository.cacheDao.upsert(day)
        assertEquals(listOf(null, day), seen.await())
    }
}
