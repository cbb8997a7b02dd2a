/*
 * Prints the answers to deviceModel, appVersionName and appVersionCode and asserts nothing. It
 * then takes the activity through pause, stop and destroy so onDestroy runs.
 */
package com.example.familias_client

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: launches MainActivity and calls the device channel as the Dart side would. */
@RunWith(RobolectricTestRunner::class)
class LaunchMainActivity {
    @Test
    fun launch() {
        val dart = DartSide()
        for (method in listOf("deviceModel", "appVersionName", "appVersionCode")) {
            println("familias/device $method -> ${dart.call("familias/device", method)}")
        }
        dart.controller.pause().stop().destroy()
    }
}
