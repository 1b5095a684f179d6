/*
 * Shared helpers for Robolectric tests. They flatten a view tree to find its text views and
 * strings, and run the main looper until work on other threads finishes. They also reset the
 * static database between tests and build plans and log entries with fixed defaults. Call
 * idleUntil after any action whose effect appears asynchronously, and call closeDatabase in
 * teardown so the next test starts without the old connection.
 */
package com.callemex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.callemex.app.data.local.CalleMexDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.LogType
import unnamed.Plan
import unnamed.SmokingLog

/**
 * Depth-first with each parent before its children, so the list starts with the root itself.
 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** Every text under [view], hints of empty fields included. */
fun texts(view: View): List<String> =
    views(view).filterIsInstance<TextView>().map { it.text.ifEmpty { it.hint ?: "" }.toString() }.filter { it.isNotEmpty() }

/** The view whose text or hint is [text]. */
fun View.withText(text: String): TextView =
    views(this).filterIsInstance<TextView>().first { text in listOf(it.text.toString(), it.hint?.toString()) }

/** Runs the main looper until [done] holds, for work that also runs on other threads. */
fun idleUntil(done: () -> Boolean) {
    // Fails with an IllegalStateException after ten seconds of wall time instead of hanging the
    // test.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        // The short sleep between passes lets other threads advance before the next idle and
        // check.
        Thread.sleep(10)
    }
}

/** The database instance is static and outlives a test's application. */
fun closeDatabase() {
    CalleMexDatabase.instance?.sqlite?.close()
    // Nulling the field after closing leaves the static holder without the closed connection.
    CalleMexDatabase.instance = null
}

val app: CalleMexApplication get() = RuntimeEnvironment.getApplication() as CalleMexApplication

/** A plan from 08:00 to 22:00 that eases from [startCount] to none. */
fun plan(startCount: Int = 10, enabled: Boolean = true) =
    Plan(start = 480, end = 1320, startCount = startCount, targetCount = 0, enabled = enabled, packPrice = 5f, packSize = 20)

/**
 * The timestamp is always 0, so entries built here differ only by date, type, minutes and count.
 */
fun log(date: String, type: LogType, minutes: Int? = null, count: Int = 1) =
    SmokingLog(date = date, timestamp = 0, type = type, minutes = minutes, count = count)
