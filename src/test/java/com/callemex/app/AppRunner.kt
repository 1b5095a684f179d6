/*
 * Starts the main screen under Robolectric's native graphics, waits until text shows, then draws
 * the decor view into an ARGB bitmap for the image file. The teardown closes the database, so no
 * later test sees this run's data.
 */
package com.callemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a device would, with Robolectric in the device's place: creates the application,
 * launches MainActivity, prints the texts on its screen and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @After
    fun tearDown() = closeDatabase()

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // The screen fills in after setup. Reading or drawing it sooner would capture an empty
        // layout.
        idleUntil { texts(screen).isNotEmpty() }
        texts(screen).forEach(::println)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // On a fresh database the first screen has to show the start-count field of the plan form.
        assertTrue(activity.getString(R.string.start_count) in texts(screen))
    }
}
