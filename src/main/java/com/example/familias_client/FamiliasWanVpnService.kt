/*
 * Runs a WireGuard tunnel through GoBackend, driven by start and stop intents. ACTION_START with a
 * non-blank config extra parses the config on a background thread and raises the tunnel, and a
 * missing or blank config stops the service. ACTION_STOP and onDestroy both go through stopTunnel,
 * which clears the shared tunnel and currentConfig fields and lowers the tunnel. The parse thread
 * and stopTunnel both check or change those fields while holding the service's monitor, so a stop
 * that arrives before the parse finishes keeps the tunnel from coming up.
 */
package com.example.familias_client

import android.content.Intent
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

class FamiliasWanVpnService : VpnService() {
    private var backend: GoBackend? = null
    private var tunnel: Tunnel? = null
    private var currentConfig: Config? = null

    override fun onCreate() {
        super.onCreate()
        backend = GoBackend(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing here.
        when (intent?.action) {
            ACTION_START -> {
                val configText = intent.getStringExtra(EXTRA_CONFIG)
                if (!configText.isNullOrBlank()) {
                    startTunnel(configText)
                } else {
                    stopSelf()
                }
            }
            ACTION_STOP -> stopTunnel()
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so the
        // tunnel only comes back with a new start intent.
        return START_NOT_STICKY
    }

    private fun startTunnel(configText: String) {
        val backendRef = backend ?: return
        val tunnelRef = WanTunnel(TUNNEL_NAME)
        // Stored before the thread starts, so a stop that arrives first finds this tunnel, and if
        // setState throws, stopSelf leads to onDestroy's stopTunnel, which still targets it.
        tunnel = tunnelRef
        Thread {
            try {
                // A malformed config throws into the catch below, which stops the service.
                val parsedConfig = Config.parse(BufferedReader(StringReader(configText)))
                synchronized(this) {
                    // A stop that came first cleared the field, and the tunnel stays down.
                    if (tunnel !== tunnelRef) return@Thread
                    currentConfig = parsedConfig
                    backendRef.setState(tunnelRef, Tunnel.State.UP, parsedConfig)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                stopSelf()
            }
        }.start()
    }

    private fun stopTunnel() = synchronized(this) {
        val backendRef = backend
        val tunnelRef = tunnel
        // The config is kept so that DOWN gets the one used for UP. It is null if the stop came
        // before the parse thread stored it.
        val configRef = currentConfig
        tunnel = null
        currentConfig = null
        if (backendRef != null && tunnelRef != null) {
            try {
                backendRef.setState(tunnelRef, Tunnel.State.DOWN, configRef)
            } catch (e: Exception) {
                // Failures while bringing the tunnel down are ignored.
            }
        }
        // The service stops even when no tunnel was up. The later onDestroy call finds both fields
        // null and skips setState.
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.example.familias_client.wan.START"
        const val ACTION_STOP = "com.example.familias_client.wan.STOP"
        const val EXTRA_CONFIG = "config"
        private const val TUNNEL_NAME = "familias-wan"
    }

    /**
     * Gives GoBackend a tunnel identity with the fixed TUNNEL_NAME.
     */
    private class WanTunnel(private val name: String) : Tunnel {
        override fun getName(): String = name

        override fun onStateChange(newState: Tunnel.State) {
            // State changes are not tracked.
        }
    }
}
