/*
 * Checks MainActivity as a whole. Launching it must register the contacts, device and wan
 * channels, and whatever it holds while running must be released in onDestroy. The device channel
 * must report build, manifest and settings values. Each test gets a freshly launched activity from
 * DartSide.
 */
package com.example.familias_client

import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dart = DartSide()
    private val activity = dart.activity

    @Test
    fun startRegistersTheChannelsAndHoldsWhatOnDestroyReleases() {
        val wifi = activity.applicationContext.getSystemService(WifiManager::class.java)
        val cm = activity.applicationContext.getSystemService(ConnectivityManager::class.java)!!
        // Launching already holds one Wi-Fi lock, and destroying the activity must bring the count
        // back to 0.
        assertEquals(1, shadowOf(wifi).activeLockCount)
        assertEquals(true, dart.call("familias/contacts", "openAppSettings"))
        assertEquals(Build.MODEL, dart.call("familias/device", "deviceModel"))
        assertEquals(true, dart.call("familias/wan", "bindWifi"))
        assertNotNull(cm.boundNetworkForProcess)
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        // Speaking makes the channel create its TextToSpeech engine, so onDestroy has an engine to
        // shut down.
        assertEquals(true, dart.call("familias/device", "speak", mapOf("text" to "hola")))

        // Destroy must undo all three: the Wi-Fi lock, the process network binding that bindWifi
        // made, and the speech engine.
        dart.controller.pause().stop().destroy()
        assertEquals(0, shadowOf(wifi).activeLockCount)
        assertNull(cm.boundNetworkForProcess)
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun versionAnswersTheManifestValues() {
        assertEquals("1.0.0", dart.call("familias/device", "appVersionName"))
        assertEquals(1, dart.call("familias/device", "appVersionCode"))
    }

    @Test
    fun deviceIdentityAnswersTheDeviceValues() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        assertEquals(Build.MODEL, dart.call("familias/device", "deviceModel"))
        val id = dart.call("familias/device", "readDeviceId") as Map<*, *>
        // Both fields come from the single ANDROID_ID value written to Settings.Secure above.
        assertEquals("a1b2c3d4", id["hardware_id"])
        assertEquals("a1b2c3d4", id["android_id"])
    }

    @Test
    fun closeAppFinishesTheActivity() {
        assertFalse(activity.isFinishing)
        assertEquals(true, dart.call("familias/device", "closeApp"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        for (channel in listOf("familias/contacts", "familias/device", "familias/wan")) {
            // Every channel answers an unknown method with notImplemented, not with a null
            // success.
            assertTrue(dart.send(channel, "noSuchMethod").notImplemented)
        }
    }
}
