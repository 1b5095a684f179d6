/*
 * Drives the main screen by finding views through their visible text. The tests cover the setup
 * form's check for empty fields, logging the next slot and pausing, the stats line, and a language
 * setting that holds across a restart. The teardown closes the database and sets the default
 * locale back to US, because the language test changes it for the whole process.
 */
package com.callemex.app

import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.DateUtils
import unnamed.Helpers
import unnamed.LogType
import unnamed.PlanDay
import unnamed.clock
import unnamed.remainingSlots
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val repository by lazy { app.component }
    private val today = DateUtils.today()
    private lateinit var activity: MainActivity
    /**
     * A getter, so after a relaunch it reads the new activity's views.
     */
    private val screen get() = activity.window.decorView

    @After
    fun tearDown() {
        closeDatabase()
        // The language test leaves French as the process default. This puts US back for the tests
        // that follow.
        Locale.setDefault(Locale.US)
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Formats the string with the arguments and looks for an exact match among the texts on
     * screen.
     */
    private fun shows(text: Int, vararg args: Any) = activity.getString(text, *args) in texts(screen)

    /**
     * The cast throws if the matching view is not an EditText.
     */
    private fun fill(text: Int, value: String) = (screen.withText(activity.getString(text)) as EditText).setText(value)

    private fun click(text: Int) = screen.withText(activity.getString(text)).performClick()

    @Test
    fun setupFormRefusesAnEmptyFieldThenStartsThePlan() {
        launch()
        idleUntil { shows(R.string.save_plan) }
        listOf(R.string.start_count to "20", R.string.target_count to "5", R.string.day_start to "08:00", R.string.day_end to "22:00", R.string.pack_size to "20")
            .forEach { (field, value) -> fill(field, value) }
        // The pack price is still empty, so saving must fail and store no plan.
        click(R.string.save_plan)
        idleUntil { shows(R.string.form_invalid) }
        assertNull(runBlocking { repository.fetchCurrentPlan() })
        fill(R.string.pack_price, "7.5")
        click(R.string.save_plan)
        // Both conditions are needed: the stored day and the header showing today's date.
        idleUntil { repository.cacheDao.getDay(today) != null && shows(R.string.today, today) }
        val day = repository.cacheDao.getDay(today)!!
        // The first day starts at the plan's start count.
        assertEquals(20, day.count)
        assertTrue(shows(R.string.remaining, remainingSlots(day, emptyList()).joinToString { clock(it) }))
        assertTrue(runBlocking { repository.fetchCurrentPlan()!!.enabled })
    }

    @Test
    fun smokedOnTheNextSlotIsLoggedAndShown() {
        runBlocking { repository.savePlan(plan()) }
        repository.cacheDao.upsert(PlanDay(today, 2, "600,720", 3))
        launch()
        // Slots 600 and 720 show as 10:00 and then 12:00 once the first is logged.
        idleUntil { shows(R.string.next_slot, "10:00") }
        click(R.string.smoked)
        idleUntil { shows(R.string.next_slot, "12:00") }
        assertEquals(listOf(LogType.SMOKED_ON_PLAN to 600), repository.logDao.getLogsForDate(today).map { it.type to it.minutes })
        assertTrue(shows(R.string.logged, 1, 0, 0))
        click(R.string.pause)
        idleUntil { shows(R.string.resume) }
        assertEquals(false, runBlocking { repository.fetchCurrentPlan()!!.enabled })
    }

    @Test
    fun statsCountThePastDays() {
        runBlocking { repository.savePlan(plan(startCount = 10)) }
        repository.cacheDao.upsert(PlanDay("2026-01-05", 8, "600", 3))
        repository.cacheDao.upsert(PlanDay("2026-01-06", 8, "600", 3))
        repeat(4) { repository.logDao.insert(log("2026-01-05", LogType.SMOKED_ON_PLAN, 600)) }
        repository.logDao.insert(log("2026-01-05", LogType.EXTRA, count = 2))
        repository.logDao.insert(log("2026-01-06", LogType.EXTRA, count = 9))
        launch()
        // 10 - 6 cigarettes saved on the first day and 10 - 9 on the second, at 5 / 20 each; one day on target.
        idleUntil { shows(R.string.stats, 5, 1.25, 7.5, 1, 2) }
    }

    @Test
    fun languageSetOnTheScreenHoldsAfterARestart() {
        launch()
        idleUntil { shows(R.string.save_language) }
        (screen.withText(Helpers.loadSettings(activity).languageTag) as EditText).setText("fr")
        click(R.string.save_language)
        // The relaunch has to wait until the new tag is saved.
        idleUntil { Helpers.loadSettings(app).languageTag == "fr" }
        launch()
        // After the restart, the saved tag drives both the resources and the JVM default locale.
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        assertEquals("fr", Locale.getDefault().language)
    }
}
