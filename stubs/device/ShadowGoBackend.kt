// Stand-in for the device's WireGuard tunnel: a Robolectric shadow of the real library's
// GoBackend, which would load the native wg-go library and open a TUN device that no machine
// here has. It keeps each tunnel's state and config as the device would.
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = GoBackend::class, isInAndroidSdk = false)
class ShadowGoBackend {
    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = states[tunnel.name] ?: Tunnel.State.DOWN
        val next = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(current == Tunnel.State.DOWN) else state
        if (next == Tunnel.State.UP) {
            configs[tunnel.name] = requireNotNull(config) { "a tunnel comes up only with a config" }
        } else {
            configs.remove(tunnel.name)
        }
        states[tunnel.name] = next
        tunnel.onStateChange(next)
        return next
    }

    companion object {
        /** Each tunnel's state and the config it is up with, by the tunnel's name. */
        val states = ConcurrentHashMap<String, Tunnel.State>()
        val configs = ConcurrentHashMap<String, Config>()

        @Resetter
        @JvmStatic
        fun reset() {
            states.clear()
            configs.clear()
        }
    }
}
