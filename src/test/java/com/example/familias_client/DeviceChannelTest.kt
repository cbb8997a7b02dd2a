/*
 * Exercises the familias/device channel: APK install, text-to-speech with callers waiting for it,
 * the country code, the SIM's number and its permission request. Robolectric shadows play the
 * device. Each test calls onInit and onDone on ShadowTextToSpeech itself to decide when speech
 * starts and ends, and the TelephonyManager shadow sets the country and line values. Replies from
 * send are read at once where they must already be given, and through awaitMain where they come
 * later on the main looper.
 */
package com.example.familias_client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest {
    private val dart = DartSide()
    private val activity = dart.activity
    private val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))

    /**
     * Reads the last TextToSpeech created, which is the channel's engine once it has been asked to
     * speak.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun installApkStartsTheInstallerWithTheProvidersUri() {
        val apk = File(activity.filesDir, "update.apk").apply { writeText("apk") }
        assertEquals(mapOf("installed" to true), dart.call("familias/device", "installApk", mapOf("path" to apk.path)))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The URI comes from the FileProvider, which maps filesDir/update.apk to files/update.apk
        // under its authority. The read grant flag lets the installer open the file.
        assertEquals("content://com.example.familias_client.fileprovider/files/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A path with no file behind it starts no activity and answers installed false with
        // apk_missing.
        val missing = dart.call("familias/device", "installApk", mapOf("path" to File(activity.filesDir, "gone.apk").path))
        assertEquals(mapOf("installed" to false, "error" to "apk_missing"), missing)
    }

    @Test
    fun speakAndWaitAnswersOnceTheUtteranceIsDone() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val waiting = dart.send("familias/device", "speakAndWait", mapOf("text" to "hola"))
        // Right after onInit the reply is still open. It is answered only once the main looper has
        // been idled, which awaitMain does.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(waiting.answered)
        awaitMain { waiting.answered }
        assertEquals(true, waiting.value)
        assertEquals("hola", tts().lastSpokenText)
        // Blank text speaks nothing and answers true at once, without waiting.
        assertEquals(true, dart.send("familias/device", "speakAndWait", mapOf("text" to " ")).value)
    }

    @Test
    fun stopOrAMissingLanguageAnswersTheWaitingCaller() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        // speak answers true at once, even before the engine has initialised; only speakAndWait
        // holds its reply.
        assertEquals(true, dart.call("familias/device", "speak", mapOf("text" to "hola")))
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        val waiting = dart.send("familias/device", "speakAndWait", mapOf("text" to "adiós"))
        // stop answers true and also releases the caller still waiting on "adiós", whose reply
        // becomes true with no onDone.
        assertEquals(true, dart.send("familias/device", "stop").value)
        assertEquals(true, waiting.value)

        tts().clearLastSpokenText()
        // A language that was never added as available counts as missing. The call answers true at
        // once, and the null lastSpokenText shows nothing was spoken.
        assertEquals(true, dart.send("familias/device", "speakAndWait", mapOf("text" to "salut", "language" to "xx")).value)
        assertNull(tts().lastSpokenText)
    }

    @Test
    fun everyWaitingCallerIsAnsweredOnTheMainThread() {
        // This call is sent before onInit, so the missing language is found only once
        // initialisation succeeds, and the held reply is then answered true straight away.
        val missing = dart.send("familias/device", "speakAndWait", mapOf("text" to "salut", "language" to "xx"))
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(true, missing.value)
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val first = dart.send("familias/device", "speakAndWait", mapOf("text" to "uno"))
        val second = dart.send("familias/device", "speakAndWait", mapOf("text" to "dos"))
        // first is already answered by the time second has been sent, while second waits for an
        // onDone.
        assertEquals(true, first.value)
        val listener = checkNotNull(tts().utteranceProgressListener)
        // onDone is raised on a fresh thread, as a real engine would do, yet the reply must still
        // be given on the main looper's thread.
        Thread { listener.onDone("familias-tts") }.apply { start(); join() }
        awaitMain { second.answered }
        assertSame(Looper.getMainLooper().thread, second.thread)
    }

    @Test
    fun countryIsoIsTheSimsElseTheNetworks() {
        telephony.setSimCountryIso("es")
        telephony.setNetworkCountryIso("mx")
        // The SIM's ISO code wins when it is present and comes back upper-cased. When it is empty,
        // the network's "mx" is used and comes back as MX.
        assertEquals(mapOf("country_iso" to "ES"), dart.call("familias/device", "getCountryIso"))
        telephony.setSimCountryIso("")
        assertEquals(mapOf("country_iso" to "MX"), dart.call("familias/device", "getCountryIso"))
    }

    @Test
    fun readSimPhoneNeedsThePermissionAndANumber() {
        // Without READ_PHONE_STATE the answer carries only an error. With the permission and a
        // ready SIM but no line number, the error is SIM_NUMBER_NOT_PROVISIONED.
        assertEquals("PERMISSION_DENIED", (dart.call("familias/device", "readSimPhone") as Map<*, *>)["error"])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        val none = dart.call("familias/device", "readSimPhone") as Map<*, *>
        assertEquals("SIM_NUMBER_NOT_PROVISIONED", none["error"])
        telephony.setLine1Number("+34 600 111 222")
        // Everything but the digits is dropped, so +34 600 111 222 becomes 34600111222, returned
        // inside a list.
        assertEquals(listOf("34600111222"), (dart.call("familias/device", "readSimPhone") as Map<*, *>)["numbers"])
    }

    @Test
    fun requestSimPermissionAnswersTheUsersChoiceOnce() {
        val asked = dart.send("familias/device", "requestSimPermission")
        // A second request while the first is open answers false at once and asks for nothing.
        assertEquals(false, dart.send("familias/device", "requestSimPermission").value)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The first caller gets the user's grant as true.
        assertEquals(true, asked.value)
    }
}
