/*
 * Covers the familias/wan channel. startTunnel and stopTunnel only start FamiliasWanVpnService
 * with ACTION_START or ACTION_STOP intents, and each test delivers those intents to a service it
 * builds itself. bindWifi and unbindNet change the process's network binding. ShadowGoBackend
 * shadows GoBackend, so tunnel state is read from its states and configs maps under the name
 * familias-wan, which its resetter clears between tests.
 */
package com.example.familias_client

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.wireguard.android.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.ShadowGoBackend

@RunWith(RobolectricTestRunner::class)
class WanChannelTest {
    private val dart = DartSide()
    private val activity = shadowOf(dart.activity)
    private val cm = dart.activity.getSystemService(ConnectivityManager::class.java)!!
    /**
     * The config names this key as its peer, so the parsed config handed to the backend can be
     * checked against it.
     */
    private val peerKey = "PfwXy7Z93jq4pngpSmrYQIjC978RtkpyAfGgUDLr1YU="
    private val config = """
        [Interface]
        PrivateKey = d36nfAPs60wNGyZtikjWyzoYYWzSBgvk8/uMeMVo2H0=
        Address = 127.0.0.2/32

        [Peer]
        PublicKey = $peerKey
        AllowedIPs = 0.0.0.0/0
        Endpoint = 127.0.0.1:51820
    """.trimIndent()

    /**
     * Asserts that the channel answered started true, and returns the intent it started so the
     * test can deliver it to the service.
     */
    private fun startService(config: String): Intent {
        assertEquals(mapOf("started" to true), dart.call("familias/wan", "startTunnel", mapOf("config" to config)))
        return activity.nextStartedService
    }

    @Test
    fun startTunnelBringsTheTunnelUpAndStopTunnelBringsItDown() {
        val start = startService(config)
        assertEquals(FamiliasWanVpnService.ACTION_START, start.action)
        assertEquals(config, start.getStringExtra(FamiliasWanVpnService.EXTRA_CONFIG))
        // The tunnel does not come up within startCommand, so awaitMain polls the shadow's state
        // until it reads UP.
        val service = Robolectric.buildService(FamiliasWanVpnService::class.java, start).create().startCommand(0, 1)
        awaitMain { ShadowGoBackend.states["familias-wan"] == Tunnel.State.UP }
        // The backend received the config parsed from the text, with its single interface address
        // and the peer's key.
        val up = ShadowGoBackend.configs["familias-wan"]!!
        assertEquals("127.0.0.2/32", up.getInterface().addresses.single().toString())
        assertEquals(peerKey, up.peers.single().publicKey.toBase64())

        assertEquals(true, dart.call("familias/wan", "stopTunnel"))
        val stop = activity.nextStartedService
        assertEquals(FamiliasWanVpnService.ACTION_STOP, stop.action)
        // Delivered to the same service as start id 2. The tunnel is down right after
        // startCommand, and the service stops itself.
        service.withIntent(stop).startCommand(0, 2)
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states["familias-wan"])
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun stopTunnelRightAfterStartTunnelLeavesTheTunnelDown() {
        // The stop intent is delivered before the bring-up can finish. The tunnel must stay down,
        // and the 300 ms sleep gives a late bring-up time to show itself.
        val service = Robolectric.buildService(FamiliasWanVpnService::class.java, startService(config)).create().startCommand(0, 1)
        assertEquals(true, dart.call("familias/wan", "stopTunnel"))
        service.withIntent(activity.nextStartedService).startCommand(0, 2)
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states["familias-wan"])
        Thread.sleep(300)
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.states["familias-wan"])
    }

    @Test
    fun blankOrRejectedConfigBringsNoTunnelUp() {
        // A config that is only whitespace is refused by the channel, and no service is started.
        val blank = dart.call("familias/wan", "startTunnel", mapOf("config" to "  "))
        assertEquals(mapOf("started" to false, "error" to "EMPTY_CONFIG"), blank)
        assertNull(activity.nextStartedService)

        // The service cannot parse this config, so it stops itself and the backend never sees a
        // tunnel, leaving states empty.
        val start = startService("[Interface]\nPrivateKey = not-a-key\n")
        val service = Robolectric.buildService(FamiliasWanVpnService::class.java, start).create().startCommand(0, 1)
        awaitMain { shadowOf(service.get()).isStoppedBySelf }
        assertTrue(ShadowGoBackend.states.isEmpty())
    }

    @Test
    fun bindWifiBindsTheWifiNetworkThereAndUnbindNetClearsIt() {
        assertEquals(true, dart.call("familias/wan", "bindWifi"))
        // The bound network must be the one whose capabilities include TRANSPORT_WIFI.
        val wifi = cm.allNetworks.single { cm.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        assertEquals(wifi, cm.boundNetworkForProcess)
        assertEquals(true, dart.call("familias/wan", "unbindNet"))
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun bindWifiWaitsForAWifiNetworkAndItsLossClearsTheBinding() {
        // With no networks at all, bindWifi cannot answer yet and waits on a registered network
        // callback.
        shadowOf(cm).clearAllNetworks()
        val reply = dart.send("familias/wan", "bindWifi")
        assertFalse(reply.answered)
        val wifi = ShadowNetwork.newInstance(5)
        // onAvailable is fired from another thread, yet the reply must still come on the main
        // thread.
        Thread { shadowOf(cm).networkCallbacks.single().onAvailable(wifi) }.apply { start(); join() }
        awaitMain { reply.answered }
        assertEquals(true, reply.value)
        assertSame(Looper.getMainLooper().thread, reply.thread)
        assertEquals(wifi, cm.boundNetworkForProcess)

        // Losing the network clears the binding within the callback itself, with no looper idling.
        shadowOf(cm).networkCallbacks.single().onLost(wifi)
        assertNull(cm.boundNetworkForProcess)
    }
}
