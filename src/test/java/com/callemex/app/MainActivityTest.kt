/*
 * On start, the activity must create the reminder notification channel, apply the navigation bar
 * scrim and ask for POST_NOTIFICATIONS. It must also log the result once permission is granted.
 */
package com.callemex.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.EdgeToEdgeDefaults

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = closeDatabase()

    @Test
    fun startMakesTheChannelAndAsksForNotifications() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted to the main looper during startup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("smoke_slot_channel")
        assertEquals(activity.getString(R.string.notification_channel_name), channel.name)
        assertEquals(activity.getString(R.string.notification_channel_description), channel.description)
        assertEquals(EdgeToEdgeDefaults.lightScrim, activity.window.navigationBarColor)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Passes a granted result straight to the activity's callback, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The callback logs under this tag, on a line that ends with the grant result.
        assertTrue(ShadowLog.getLogsForTag("CalleMex").any { it.msg.endsWith("granted: true") })
    }
}
