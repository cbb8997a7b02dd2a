/*
 * Hosts the Flutter UI and answers three method channels: one that rebuilds a set of device
 * contacts, one for speech, app info, SIM data, audio processing and APK install, and one that
 * starts or stops FamiliasWanVpnService and pins the process to a WiFi network. Slow work (contact
 * sync, audio decoding and normalization, SIM reads) runs on plain threads and posts its reply
 * back with runOnUiThread, because Flutter channel replies belong on the main thread. Replies that
 * must outlive a call, for permission prompts and speakAndWait, sit in nullable fields that are
 * answered once and then cleared. An AtomicBoolean lets only one contact sync run at a time. The
 * multicast lock, the loss-watching network callback, the process binding and the speech engine
 * are released in onDestroy.
 */
package com.example.familias_client

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/** Canales nativos: contactos, TTS/SIM/build y WAN (VpnService). */
class MainActivity : FlutterActivity() {

    /**
     * Channel names must match the ones the Dart side opens; a call on a name with no handler
     * reaches Dart as a missing-plugin error.
     */
    private val contactsChannel = "familias/contacts"
    private val deviceChannel = "familias/device"
    /**
     * Reply for a syncContacts call that is waiting on the permission dialog.
     * onRequestPermissionsResult answers and clears it, and while it is set, further syncContacts
     * calls get PERMISSION_REQUEST_PENDING at once.
     */
    private var pendingContactsResult: MethodChannel.Result? = null
    /**
     * Contact list carried by that waiting call; it is synced only if both permissions come back
     * granted.
     */
    private var pendingContacts: List<Map<*, *>>? = null

    /**
     * Created on the first speak request. It is set back to null when initialization fails, so the
     * next request builds a new engine.
     */
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only inside the init callback. Until then, text is parked in pendingSpeech
     * instead of being spoken.
     */
    private var ttsReady = false
    /**
     * Holds only the latest text. Two speak calls before init finishes leave just the second one
     * to be spoken.
     */
    private var pendingSpeech: String? = null
    /**
     * Reply for speakAndWait. It is always answered with true, whether speech finished, failed,
     * was stopped or was replaced by a newer waiter.
     */
    private var pendingTtsResult: MethodChannel.Result? = null

    companion object {
        /**
         * Request codes tell the two permission prompts apart in onRequestPermissionsResult; they
         * only need to differ from each other.
         */
        private const val REQUEST_WRITE_CONTACTS = 4101
        private const val REQUEST_SIM_PERMISSION = 4102
        /**
         * Title of the contact group. ensureFamilyGroup reuses or creates it, and
         * deleteFamiliasGroupsAndMembers removes every group with this title whatever its account.
         */
        private const val GROUP_TITLE = "Familias"
        /**
         * This account pair is only used to delete raw contacts; the contacts inserted here carry
         * a null account.
         */
        private const val ACCOUNT_TYPE = "com.familias"
        private const val ACCOUNT_NAME = "Familias"
        /**
         * Custom data row attached to every inserted contact, so the next sync can find the
         * previous batch through rawIdsWithMimeType and delete it.
         */
        private const val MIMETYPE_FAMILIAS = "vnd.com.familias.circle"
        /**
         * Every utterance uses this one id, and the progress listener ignores callbacks for any
         * other id.
         */
        private const val TTS_UTTERANCE_ID = "familias-tts"
    }

    /** Completa el resultado pendiente de speakAndWait. */
    private fun completePendingTts() = runOnUiThread {
        // The progress listener runs on a binder thread, so the reply and the field are handled on
        // the main thread. The field is cleared after replying, so repeated done/error/stop calls
        // reply at most once.
        pendingTtsResult?.success(true)
        pendingTtsResult = null
    }

    /**
     * Called from the init callback once the engine is up; installing a listener replaces any
     * earlier one on the same engine.
     */
    private fun attachTtsListener() {
        tts?.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                // Nothing to do at start; only the end of an utterance releases a waiter.
                override fun onStart(utteranceId: String?) {}

                override fun onDone(utteranceId: String?) {
                    if (utteranceId == TTS_UTTERANCE_ID) completePendingTts()
                }

                // The single-argument onError is still abstract in UtteranceProgressListener, so
                // it has to be overridden; both error overloads release the waiter the same way.
                @Deprecated("Usa onError(String, int)")
                override fun onError(utteranceId: String?) {
                    if (utteranceId == TTS_UTTERANCE_ID) completePendingTts()
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    if (utteranceId == TTS_UTTERANCE_ID) completePendingTts()
                }
            },
        )
    }

    /**
     * Speaks text now if the engine is ready; otherwise it stores the text and creates the engine,
     * whose init callback speaks it later. result is null for "speak" and is the channel reply for
     * "speakAndWait". For example, a first speakAndWait("hola", "es") stores "hola", builds the
     * engine, and the reply arrives only once onDone fires for TTS_UTTERANCE_ID.
     */
    private fun speakTts(text: String, language: String?, result: MethodChannel.Result?) {
        // Blank text is answered straight away without touching the engine. For "speak" the result
        // is null, so nothing is sent here and the channel handler replies itself.
        if (text.isBlank()) {
            result?.success(true)
            return
        }
        // A null result (plain "speak") leaves any earlier waiter in place; a new waiter answers
        // the earlier one first.
        if (result != null) { completePendingTts(); pendingTtsResult = result }
        // Ready path: the language is checked, but it is not applied again here.
        if (ttsReady) {
            // If the engine has no voice for the language, nothing is spoken and the waiter is
            // released with true.
            if (!ttsCanSpeak(language)) {
                completePendingTts()
                return
            }
            // QUEUE_FLUSH drops whatever is playing or queued, so the newest text is the one
            // heard.
            val queued = tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, TTS_UTTERANCE_ID)
            // speak returns ERROR when it cannot queue. No progress callback follows in that case,
            // so the waiter is answered here.
            if (queued == TextToSpeech.ERROR) completePendingTts()
        } else {
            // Calls that arrive while init is still running only overwrite this text, so just the
            // last one is spoken.
            pendingSpeech = text
            // The engine is built only once; later calls made before it is ready fall through
            // without creating another.
            if (tts == null) {
                tts = TextToSpeech(this) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        // When the requested language is unavailable, the engine is still marked
                        // ready, but the parked text is dropped and the waiter released.
                        if (!ttsCanSpeak(language)) {
                            attachTtsListener()
                            ttsReady = true
                            pendingSpeech = null
                            completePendingTts()
                            return@TextToSpeech
                        }
                        // A BCP-47 tag such as "es-MX" becomes that locale; a null or blank
                        // language uses the device default.
                        val locale = if (!language.isNullOrBlank()) {
                            Locale.forLanguageTag(language)
                        } else {
                            Locale.getDefault()
                        }
                        // The language is set only here, from the call that created the engine;
                        // later calls only check their own language with ttsCanSpeak.
                        val r = tts?.setLanguage(locale)
                        // setLanguage reports missing data or no support with these negative
                        // codes, and the engine then falls back to the device default locale.
                        if (r == TextToSpeech.LANG_MISSING_DATA ||
                            r == TextToSpeech.LANG_NOT_SUPPORTED
                        ) {
                            tts?.setLanguage(Locale.getDefault())
                        }
                        attachTtsListener()
                        ttsReady = true
                        // Speaks the last parked text, if any, now that the listener is attached,
                        // so its onDone can release a waiting speakAndWait.
                        pendingSpeech?.let { tts?.speak(it, TextToSpeech.QUEUE_FLUSH, null, TTS_UTTERANCE_ID) }
                        pendingSpeech = null
                    } else {
                        // A failed init resets all engine state, so the next speak call builds a
                        // fresh engine instead of waiting on a dead one.
                        tts = null
                        ttsReady = false
                        pendingSpeech = null
                        completePendingTts()
                    }
                }
            }
        }
    }

    /**
     * Answers whether the engine can speak the language. With no engine yet it answers true,
     * leaving the decision to the init path.
     */
    private fun ttsCanSpeak(language: String?): Boolean {
        val engine = tts ?: return true
        val locale = if (!language.isNullOrBlank()) Locale.forLanguageTag(language) else Locale.getDefault()
        val status = engine.isLanguageAvailable(locale)
        // isLanguageAvailable returns LANG_AVAILABLE (0), LANG_COUNTRY_AVAILABLE (1) or
        // LANG_COUNTRY_VAR_AVAILABLE (2) on success and negatives otherwise. An engine that has
        // "es" but not "es-MX" returns 0 and still passes.
        return status >= TextToSpeech.LANG_AVAILABLE
    }

    /**
     * Multicast lock for mDNS; held from engine setup until onDestroy.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /** Mantiene un lock multicast WiFi para mDNS. */
    private fun acquireMulticastLock() {
        // A lock that is already held is kept, so a repeated configureFlutterEngine does not
        // create a second one.
        if (multicastLock?.isHeld == true) return
        try {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return
            val lock = wifi.createMulticastLock("familias-mdns")
            // Without reference counting, one release frees the lock however many times acquire
            // ran.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
            Log.i("Familias", "multicast lock held=${lock.isHeld}")
        } catch (e: Exception) {
            Log.i("Familias", "multicast lock fail ${e.message}")
        }
    }

    /**
     * Release errors are swallowed and the field is cleared anyway, so onDestroy always finishes.
     */
    private fun releaseMulticastLock() {
        try {
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        multicastLock = null
    }

    /**
     * Runs when the Flutter engine attaches. It takes the multicast lock and then installs the
     * three channel handlers, all of which run on the main thread.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        acquireMulticastLock()
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, contactsChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "syncContacts" -> {
                        // A missing argument becomes an empty list and non-map entries are
                        // dropped. An empty list still runs every delete step and ends with synced
                        // 0.
                        val contacts =
                            (call.argument<List<*>>("contacts") ?: emptyList<Any?>())
                                .mapNotNull { it as? Map<*, *> }
                        // Both permissions are needed: write for the deletes and inserts, read for
                        // the lookup queries inside the sync.
                        val canWrite = checkSelfPermission(Manifest.permission.WRITE_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED
                        val canRead = checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED
                        if (canWrite && canRead) {
                            // compareAndSet moves the flag from false to true in one step, so a
                            // second caller during a running sync gets SYNC_IN_PROGRESS with
                            // synced -1.
                            if (!syncInFlight.compareAndSet(false, true)) {
                                result.success(mapOf("granted" to true, "synced" to -1, "error" to "SYNC_IN_PROGRESS"))
                                return@setMethodCallHandler
                            }
                            // The sync makes many provider calls plus 120 ms pauses, so it runs on
                            // its own thread, and its reply is posted back to the main thread.
                            Thread {
                                try {
                                    val outcome = syncFamilyContacts(contacts)
                                    runOnUiThread { result.success(outcome.toMap(granted = true)) }
                                } finally {
                                    // The flag is cleared in finally, so even a sync that throws
                                    // does not lock out later calls.
                                    syncInFlight.set(false)
                                }
                            }.start()
                        } else if (pendingContactsResult != null) {
                            // A second call while the dialog is open is refused here instead of
                            // overwriting the stored reply and list.
                            result.success(
                                mapOf(
                                    "granted" to false,
                                    "synced" to -1,
                                    "error" to "PERMISSION_REQUEST_PENDING",
                                ),
                            )
                        } else {
                            // The reply and list are kept until onRequestPermissionsResult handles
                            // REQUEST_WRITE_CONTACTS.
                            pendingContactsResult = result
                            pendingContacts = contacts
                            requestPermissions(
                                arrayOf(
                                    Manifest.permission.WRITE_CONTACTS,
                                    Manifest.permission.READ_CONTACTS,
                                ),
                                REQUEST_WRITE_CONTACTS,
                            )
                        }
                    }
                    "openAppSettings" -> {
                        // Opens this app's system details screen; false comes back when starting
                        // the activity throws, for example when no activity handles the intent.
                        try {
                            startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:$packageName"),
                                ),
                            )
                            result.success(true)
                        } catch (_: Exception) {
                            result.success(false)
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Device channel: a mix of calls that reply at once and calls that reply later from worker
        // threads.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, deviceChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "appVersionName" -> {
                        try {
                            // API 33 (TIRAMISU) added the PackageInfoFlags overload; older
                            // versions take the int-flag form.
                            val info =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    packageManager.getPackageInfo(
                                        packageName,
                                        PackageManager.PackageInfoFlags.of(0L),
                                    )
                                } else {
                                    @Suppress("DEPRECATION")
                                    packageManager.getPackageInfo(packageName, 0)
                                }
                            // Replies with versionName, which may itself be null; any lookup
                            // failure also replies null.
                            result.success(info.versionName)
                        } catch (_: Exception) {
                            result.success(null)
                        }
                    }
                    "appVersionCode" -> {
                        try {
                            val info =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    packageManager.getPackageInfo(
                                        packageName,
                                        PackageManager.PackageInfoFlags.of(0L),
                                    )
                                } else {
                                    @Suppress("DEPRECATION")
                                    packageManager.getPackageInfo(packageName, 0)
                                }
                            // Replies with the int versionCode field; any lookup failure replies
                            // null.
                            result.success(info.versionCode)
                        } catch (_: Exception) {
                            result.success(null)
                        }
                    }
                    "closeApp" -> {
                        try {
                            // finishAndRemoveTask ends the activity and drops its task from
                            // recents; plain finish is the fallback when that throws.
                            finishAndRemoveTask()
                            result.success(true)
                        } catch (_: Exception) {
                            finish()
                            result.success(false)
                        }
                    }
                    "deviceModel" -> result.success(Build.MODEL ?: "")
                    "getCountryIso" -> getCountryIso(result)
                    "readSimPhone" -> readSimPhone(result)
                    "requestSimPermission" -> requestSimPermission(result)
                    "readDeviceId" -> readDeviceId(result)
                    "speak" -> {
                        // "speak" replies true at once, before any audio plays, and leaves any
                        // earlier speakAndWait waiting.
                        val text = call.argument<String>("text") ?: ""
                        val language = call.argument<String>("language")
                        speakTts(text, language, null)
                        result.success(true)
                    }
                    "speakAndWait" -> {
                        // "speakAndWait" does not reply here; its reply is sent by
                        // completePendingTts.
                        val text = call.argument<String>("text") ?: ""
                        val language = call.argument<String>("language")
                        speakTts(text, language, result)
                    }
                    "stop" -> {
                        // Stops playback and releases any waiter. It also works before an engine
                        // exists, since tts is then null.
                        tts?.stop()
                        completePendingTts()
                        result.success(true)
                    }
                    // Normaliza el volumen de una nota de voz.
                    "normalizeVoiceNote" -> {
                        // Normalization replies with {"normalized": Boolean} and adds "error" only
                        // when a reason string was reported.
                        val path = call.argument<String>("path") ?: ""
                        // The callback runs on the worker thread, so the reply is posted to the
                        // main thread.
                        normalizeVoiceNote(path) { ok, err ->
                            // Responde en el hilo principal.
                            runOnUiThread {
                                if (err != null) {
                                    result.success(mapOf("normalized" to ok, "error" to err))
                                } else {
                                    result.success(mapOf("normalized" to ok))
                                }
                            }
                        }
                    }
                    "decodeToPcm16k" -> {
                        val path = call.argument<String>("path") ?: ""
                        // The default cap of 60000 ms allows up to 960,000 samples at 16 kHz.
                        val capMs = call.argument<Int>("capMs") ?: 60000
                        decodeToPcm16k(path, capMs) { pcm, err ->
                            runOnUiThread {
                              // The reply holds either "error" or "pcm", a list of mono doubles in
                              // [-1, 1).
                              if (err != null) { result.success(mapOf("error" to err)) }
                              else { result.success(mapOf("pcm" to pcm)) }
                            }
                        }
                    }
                    "installApk" -> {
                        // A path that does not point to an existing file gives apk_missing before
                        // any intent is built.
                        val path = call.argument<String>("path") ?: ""
                        val apk = File(path)
                        if (!apk.exists()) {
                            result.success(mapOf("installed" to false, "error" to "apk_missing"))
                        } else {
                            try {
                                // The authority must match the FileProvider declared for this
                                // package, and the file must sit under a path it exposes;
                                // otherwise getUriForFile throws and the reply is
                                // apk_install_failed.
                                val uri = FileProvider.getUriForFile(
                                    this,
                                    "$packageName.fileprovider",
                                    apk,
                                )
                                // ACTION_VIEW with the package-archive type opens the system
                                // installer, and the read grant lets the installer open the
                                // content URI.
                                val install = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, "application/vnd.android.package-archive")
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                startActivity(install)
                                // installed true means the installer screen was started, not that
                                // the package was installed.
                                result.success(mapOf("installed" to true))
                            } catch (_: Exception) {
                                result.success(mapOf("installed" to false, "error" to "apk_install_failed"))
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Canal WAN: inicia/para FamiliasWanVpnService con la config y
        // enlaza o libera el proceso de la red WiFi.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, wanChannel)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startTunnel" -> {
                        // The config string goes to the service unchanged as an extra; a blank one
                        // is refused before any intent is sent.
                        val config = call.argument<String>("config") ?: ""
                        if (config.isBlank()) {
                            result.success(mapOf("started" to false, "error" to "EMPTY_CONFIG"))
                        } else {
                            try {
                                val intent = Intent(this, FamiliasWanVpnService::class.java)
                                    .setAction(FamiliasWanVpnService.ACTION_START)
                                    .putExtra(FamiliasWanVpnService.EXTRA_CONFIG, config)
                                // startService can throw, for example IllegalStateException when
                                // the app is in the background on Android 8 and later; that is
                                // reported as START_FAILED.
                                startService(intent)
                                result.success(mapOf("started" to true))
                            } catch (_: Exception) {
                                result.success(mapOf("started" to false, "error" to "START_FAILED"))
                            }
                        }
                    }
                    "stopTunnel" -> {
                        try {
                            // Stopping goes through the service's own ACTION_STOP handling rather
                            // than stopService.
                            startService(Intent(this, FamiliasWanVpnService::class.java)
                                .setAction(FamiliasWanVpnService.ACTION_STOP))
                            result.success(true)
                        } catch (_: Exception) {
                            result.success(false)
                        }
                    }
                    "bindWifi" -> bindToWifi(result)
                    "unbindNet" -> { unbindNet(); result.success(true) }
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Null when the system gives no ConnectivityManager; every caller then reports false or skips
     * the step.
     */
    private fun connectivityManager(): ConnectivityManager? =
        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Picks the first network that has WiFi transport and the NOT_VPN capability; a VPN network
     * lacks NOT_VPN, so it is skipped even when it runs over WiFi.
     */
    private fun findWifi(cm: ConnectivityManager): Network? =
        cm.allNetworks.firstOrNull { net ->
            cm.getNetworkCapabilities(net)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            } == true
        }

    /**
     * Network the process is currently bound to; cleared when that network is lost or on unbind.
     */
    private var wifiBound: Network? = null
    /**
     * Loss watcher registered at most once per activity; unregistered in onDestroy.
     */
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Records the newly bound network on every call but registers the loss watcher only once.
     * Because the watcher compares against the current wifiBound, the loss of an older network is
     * ignored.
     */
    private fun rememberWifi(cm: ConnectivityManager, wifi: Network) {
        wifiBound = wifi
        if (wifiCallback != null) return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // onLost runs on the connectivity thread, so only the loss of the currently bound
                // network triggers an unbind.
                if (network != wifiBound) return
                runOnUiThread {
                    // Binding to null sends the process back to default routing, which stops
                    // traffic from failing on a network that has gone away.
                    cm.bindProcessToNetwork(null)
                    wifiBound = null
                }
            }
        }
        wifiCallback = callback
        try {
            // A registration failure is swallowed; the process then simply stays bound until
            // unbindNet or onDestroy.
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                callback,
            )
        } catch (_: Exception) {}
    }

    /** Enlaza el proceso a una red WiFi que no sea VPN. */
    private fun bindToWifi(result: MethodChannel.Result) {
        // bindToWifi replies exactly once with whether the process ended up bound to a non-VPN
        // WiFi network.
        val cm = connectivityManager()
        if (cm == null) { result.success(false); return }
        val wifi = findWifi(cm)
        // Fast path: a matching network already exists and binding to it succeeds, so the reply is
        // immediate.
        if (wifi != null && cm.bindProcessToNetwork(wifi)) {
            rememberWifi(cm, wifi)
            Log.i("Familias", "bindWifi ok")
            result.success(true)
            return
        }
        // done guards against a second reply when onAvailable, onUnavailable or the catch below
        // race.
        var done = false
        val cb = object : ConnectivityManager.NetworkCallback() {
            // The first suitable network that appears is bound, and its outcome is the reply.
            override fun onAvailable(network: Network) {
                if (done) return
                done = true
                val ok = cm.bindProcessToNetwork(network)
                Log.i("Familias", "bindWifi request=$ok")
                // Network callbacks run on the connectivity thread; wifiBound and the reply are
                // handled on the main one.
                runOnUiThread {
                    // Only a successful bind is remembered, so a failed one registers no loss
                    // watcher.
                    if (ok) rememberWifi(cm, network)
                    result.success(ok)
                }
                // Unregistering releases the network request once a network has been obtained.
                try { cm.unregisterNetworkCallback(this) } catch (_: Exception) {}
            }
            // Called when no matching network shows up within the 3000 ms timeout given to
            // requestNetwork; the reply is false.
            override fun onUnavailable() {
                if (done) return
                done = true
                Log.i("Familias", "bindWifi unavailable")
                runOnUiThread { result.success(false) }
            }
        }
        try {
            // Asks the system for a non-VPN WiFi network and waits up to 3000 ms.
            cm.requestNetwork(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build(),
                cb, 3000,
            )
        } catch (e: Exception) {
            // If requestNetwork itself throws, the call is answered false here, unless a callback
            // already answered.
            if (!done) { done = true; Log.i("Familias", "bindWifi fail ${e.message}"); result.success(false) }
        }
    }

    /**
     * Clears the process binding but leaves the loss watcher registered, so a later bindWifi
     * reuses it.
     */
    private fun unbindNet() {
        connectivityManager()?.let {
            it.bindProcessToNetwork(null)
        }
        wifiBound = null
    }

    /**
     * Name of the WAN channel whose handler is registered in configureFlutterEngine.
     */
    private val wanChannel = "familias/wan"

    /** Una sola sincronización en vuelo (evita reentrancias). */
    private val syncInFlight = AtomicBoolean(false)

    /**
     * Releases what the activity holds: process binding, loss watcher, multicast lock and speech
     * engine. shutdown frees the engine, and stop before it cuts off any speech still playing.
     */
    override fun onDestroy() {
        unbindNet()
        wifiCallback?.let { try { connectivityManager()?.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        wifiCallback = null
        releaseMulticastLock()
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    /** Decodifica un m4a/aac arbitrario a PCM mono 16 kHz. */
    private fun decodeToPcm16k(
        path: String,
        capMs: Int,
        cb: (List<Double>?, String?) -> Unit,
    ) {
        // All decoding runs on a new thread, and cb is called from that thread; the channel
        // handler posts the reply.
        Thread {
            // These are declared outside try so the catch can release whatever was created before
            // a failure.
            var ex: android.media.MediaExtractor? = null
            var codec: android.media.MediaCodec? = null
            try {
                ex = android.media.MediaExtractor()
                ex.setDataSource(path)
                var trackIx = -1
                var fmt: android.media.MediaFormat? = null
                var mime = ""
                // Defaults of 44100 Hz and 1 channel apply when the track format lacks those keys.
                var srcRate = 44100
                var srcCh = 1
                // Only the first audio track is used; video or later audio tracks are ignored.
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    val m = f.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                    if (m.startsWith("audio/")) {
                        trackIx = i
                        fmt = f
                        mime = m
                        if (f.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)) srcRate = f.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                        if (f.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT)) srcCh = f.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
                        break
                    }
                }
                // A file with no audio track releases the extractor and reports NO_AUDIO_TRACK.
                if (trackIx < 0) { ex.release(); cb(null, "NO_AUDIO_TRACK"); return@Thread }
                ex.selectTrack(trackIx)
                // The decoder is chosen by the track's MIME type and configured with that track's
                // format, so it receives the sample rate and codec setup data.
                codec = android.media.MediaCodec.createDecoderByType(mime)
                codec.configure(fmt, null, null, 0)
                codec.start()
                val out = java.io.ByteArrayOutputStream()
                // The cap is computed in Long before narrowing: with capMs 60000 it is 960,000
                // samples. 16000 × capMs in Int would overflow once capMs passes about 134,217.
                val capSamples = (16000L * capMs / 1000).toInt()
                var done = false
                var sawEnd = false
                val info = android.media.MediaCodec.BufferInfo()
                // Each pass feeds at most one input buffer and drains at most one output buffer,
                // with 10 ms waits, until end of stream or the cap.
                while (!done) {
                    if (!sawEnd) {
                        val inIx = codec.dequeueInputBuffer(10000)
                        if (inIx >= 0) {
                            val buf = codec.getInputBuffer(inIx)!!
                            val sz = ex.readSampleData(buf, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // END_OF_STREAM buffer is queued once and feeding stops.
                            if (sz < 0) {
                                codec.queueInputBuffer(inIx, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawEnd = true
                            } else {
                                // The sample's presentation time in microseconds goes with its
                                // data; advance then moves to the next sample.
                                codec.queueInputBuffer(inIx, 0, sz, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    // Negative indices (try again later, format or buffers changed) are skipped
                    // and the loop tries again.
                    val outIx = codec.dequeueOutputBuffer(info, 10000)
                    if (outIx >= 0) {
                        val buf = codec.getOutputBuffer(outIx)!!
                        // Only the valid region from offset to offset + size is copied into the
                        // output stream.
                        if (info.size > 0) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            val chunk = ByteArray(info.size)
                            buf.get(chunk)
                            out.write(chunk)
                        }
                        // Each output buffer goes back to the codec right after copying; otherwise
                        // the decoder runs out of buffers.
                        codec.releaseOutputBuffer(outIx, false)
                        if (info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
                        // The decoded frames so far, counted at 16 kHz like the cap.
                        val produced = out.size() / 2 / maxOf(srcCh, 1) * 16000L / srcRate
                        // For 44.1 kHz stereo, 60 s is 10,584,000 bytes: 10,584,000 / 2 / 2 ×
                        // 16000 / 44100 = 960,000, which meets the cap.
                        if (produced >= capSamples) done = true
                    }
                }
                // The codec and extractor are released here on the success path; the catch covers
                // the failure path.
                codec.stop()
                codec.release()
                ex.release()
                // The decoded bytes are read as interleaved 16-bit little-endian samples, so total
                // counts samples across all channels.
                val bytes = out.toByteArray()
                val total = bytes.size / 2
                val sb = java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val shorts = ShortArray(total)
                sb.get(shorts)
                // The channel count is floored at 1 to avoid dividing by zero when a format
                // reports 0.
                val chunkCh = maxOf(srcCh, 1)
                val frames = total / chunkCh
                // ratio is source frames per output sample: 44100 gives 2.75625, and 16000 gives
                // 1.0.
                val ratio = srcRate.toDouble() / 16000.0
                // One second at 44.1 kHz is 44,100 frames / 2.75625 = 16,000 samples, never more
                // than capSamples.
                val target = minOf((frames / ratio).toInt(), capSamples)
                val pcm = ArrayList<Double>(target)
                // Linear interpolation between neighbouring frames, reading only the first channel
                // of each frame; any other channels are ignored.
                for (i in 0 until target) {
                    // For i = 3 at 44.1 kHz, pos = 8.26875, so the sample lies 0.26875 of the way
                    // from frame 8 to frame 9.
                    val pos = i * ratio
                    val idx = pos.toInt()
                    val a = shorts[idx * chunkCh].toDouble()
                    // The upper neighbour is clamped to the last frame, so the final sample never
                    // reads past the array.
                    val b = shorts[(minOf(idx + 1, frames - 1)) * chunkCh].toDouble()
                    val v = a + (b - a) * (pos - idx)
                    // Dividing by 32768 maps the 16-bit range onto [-1, 1).
                    pcm.add(v / 32768.0)
                }
                cb(pcm, null)
            } catch (_: Exception) {
                try { codec?.release() } catch (_: Exception) {}
                try { ex?.release() } catch (_: Exception) {}
                cb(null, "DECODE_FAILED")
            }
        }.start()
    }

    /**
     * Normaliza el volumen de una nota de voz: decodifica el m4a a PCM, busca
     * el pico y, si está por debajo de 0,708, re-codifica con ganancia (capada
     * a 8x). Corre en un hilo propio; avisa con true si reemplazó el archivo.
     * Usa MediaExtractor/Codec/Muxer: sin dependencias nativas.
     */
    private fun normalizeVoiceNote(path: String, cb: (Boolean, String?) -> Unit) {
        // Runs on its own thread. cb reports (true, null) only when the file was replaced, (false,
        // null) when it was already loud enough, and (false, reason) otherwise.
        Thread {
            try {
                val src = File(path)
                if (!src.exists()) { cb(false, "MISSING"); return@Thread }
                // Decoding stops at 60 s, at most 2,646,000 samples at 44.1 kHz. A note that
                // reaches it is left untouched, since the re-encoded file would hold only that span.
                val pcm = decodeM4aToPcmFloat(path, 44100, 60000)
                // A decode that fails or yields no samples is reported as DECODE_EMPTY.
                if (pcm == null || pcm.isEmpty()) { cb(false, "DECODE_EMPTY"); return@Thread }
                if (pcm.size >= 44100 * 60) { cb(false, "TOO_LONG"); return@Thread }
                var peak = 0f
                // The peak is the largest absolute sample value across the whole note.
                for (s in pcm) { val a = kotlin.math.abs(s); if (a > peak) peak = a }
                // A peak at or below 1e-6 is treated as silence; no gain could usefully raise it.
                if (peak <= 1e-6f) { cb(false, "SILENT"); return@Thread }
                // The gain brings the peak to 0.708, capped at 8: a peak of 0.2 gives 3.54, and a
                // peak of 0.05 would need 14.16 and gets 8.
                val gain = kotlin.math.min(0.708f / peak, 8f)
                // Peaks at or above 0.708 give a gain of at most 1, so the file is left as it is,
                // with no error.
                if (gain <= 1f) { cb(false, null); return@Thread }
                // The re-encoded file is written next to the original under a .norm.m4a suffix.
                val tmp = "$path.norm.m4a"
                // The output is always mono 44.1 kHz AAC at 64 kbps, because the decode step
                // already reduced the note to its first channel at 44.1 kHz.
                encodePcmToAac(pcm, gain, 44100, 64000, tmp)
                // If the source vanished during encoding, the temporary file is removed and
                // nothing is written back.
                if (!src.exists()) { File(tmp).delete(); cb(false, "SRC_GONE"); return@Thread }
                // The original is deleted first so the rename can take its path.
                src.delete()
                if (!File(tmp).renameTo(src)) { cb(false, "RENAME_FAILED"); return@Thread }
                cb(true, null)
            } catch (e: Exception) {
                cb(false, "NORMALIZE_FAILED")
            }
        }.start()
    }

    /**
     * Decodes the first audio track to mono floats at targetRate, with the same feed, drain and
     * resample steps as decodeToPcm16k. It returns null on any failure and releases the codec and
     * extractor in finally on every path, including the early return.
     */
    private fun decodeM4aToPcmFloat(path: String, targetRate: Int, capMs: Int): FloatArray? {
        var ex: android.media.MediaExtractor? = null
        var codec: android.media.MediaCodec? = null
        try {
            ex = android.media.MediaExtractor()
            ex.setDataSource(path)
            var trackIx = -1; var mime = ""; var srcRate = 44100; var srcCh = 1
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val m = f.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                if (m.startsWith("audio/")) {
                    trackIx = i; mime = m
                    if (f.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)) srcRate = f.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                    if (f.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT)) srcCh = f.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
                    break
                }
            }
            // No audio track returns null; the finally block still releases the extractor.
            if (trackIx < 0) return null
            ex.selectTrack(trackIx)
            codec = android.media.MediaCodec.createDecoderByType(mime)
            codec.configure(ex.getTrackFormat(trackIx), null, null, 0)
            codec.start()
            val out = java.io.ByteArrayOutputStream()
            // With a targetRate of 44100 and capMs of 60000 the cap is 2,646,000 samples; the Long
            // product keeps the multiplication from overflowing.
            val capSamples = (targetRate.toLong() * capMs / 1000).toInt()
            var done = false; var sawEnd = false
            val info = android.media.MediaCodec.BufferInfo()
            while (!done) {
                if (!sawEnd) {
                    val inIx = codec.dequeueInputBuffer(10000)
                    if (inIx >= 0) {
                        val buf = codec.getInputBuffer(inIx)!!
                        val sz = ex.readSampleData(buf, 0)
                        if (sz < 0) { codec.queueInputBuffer(inIx, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM); sawEnd = true }
                        else { codec.queueInputBuffer(inIx, 0, sz, ex.sampleTime, 0); ex.advance() }
                    }
                }
                val outIx = codec.dequeueOutputBuffer(info, 10000)
                if (outIx >= 0) {
                    val buf = codec.getOutputBuffer(outIx)!!
                    if (info.size > 0) { buf.position(info.offset); buf.limit(info.offset + info.size); val c = ByteArray(info.size); buf.get(c); out.write(c) }
                    codec.releaseOutputBuffer(outIx, false)
                    if (info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
                    // Decoded frames are counted at the target rate; when the source is also 44.1
                    // kHz, this is simply the number of frames.
                    if (out.size() / 2 / maxOf(srcCh, 1) * targetRate.toLong() / srcRate >= capSamples) done = true
                }
            }
            val bytes = out.toByteArray()
            val total = bytes.size / 2
            val shorts = ShortArray(total)
            java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            val chunkCh = maxOf(srcCh, 1); val frames = total / chunkCh
            // Equal rates give a ratio of 1.0, which copies the first-channel samples unchanged; a
            // 48 kHz source gives about 1.0884.
            val ratio = srcRate.toDouble() / targetRate.toDouble()
            // The output length is the source frames divided by ratio, never more than the cap.
            val target = minOf((frames / ratio).toInt(), capSamples)
            val pcm = FloatArray(target)
            for (i in 0 until target) {
                val pos = i * ratio
                val idx = pos.toInt()
                val a = shorts[idx * chunkCh].toDouble()
                val b = shorts[minOf(idx + 1, frames - 1) * chunkCh].toDouble()
                // The same linear interpolation as decodeToPcm16k, scaled to [-1, 1) and stored as
                // a float.
                pcm[i] = ((a + (b - a) * (pos - idx)) / 32768.0).toFloat()
            }
            return pcm
        } catch (e: Exception) {
            // Exceptions become null, which normalizeVoiceNote reports as DECODE_EMPTY.
            return null
        } finally {
            // Each cleanup step has its own try, so a failing stop does not skip releasing the
            // codec or extractor.
            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}
            try { ex?.release() } catch (_: Exception) {}
        }
    }

    /**
     * Encodes the samples, multiplied by gain and clipped, into a mono AAC track in an MPEG-4 file
     * at outPath. Exceptions from the loop reach the caller after the finally block has released
     * the codec and muxer.
     */
    private fun encodePcmToAac(pcm: FloatArray, gain: Float, sampleRate: Int, bitRateBps: Int, outPath: String) {
        // Mono AAC-LC at the given rate and bit rate; the 65536-byte input limit allows up to
        // 32,768 samples per buffer.
        val format = android.media.MediaFormat.createAudioFormat(android.media.MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1)
        format.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, android.media.MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, bitRateBps)
        format.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, 65536)
        val codec = android.media.MediaCodec.createEncoderByType(android.media.MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        val muxer = android.media.MediaMuxer(outPath, android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var trackIdx = -1; var muxerStarted = false
        val info = android.media.MediaCodec.BufferInfo()
        var pcmIdx = 0; var sentEos = false; var done = false
        // Integer division truncates: at 44.1 kHz this gives 22 µs per sample instead of about
        // 22.68.
        val usPerSample = 1_000_000L / sampleRate
        try {
            while (!done) {
                if (!sentEos) {
                    val inIx = codec.dequeueInputBuffer(10000)
                    if (inIx >= 0) {
                        val ibuf = codec.getInputBuffer(inIx)!!; ibuf.clear()
                        // Capacity in samples: every sample takes 2 bytes.
                        val avail = ibuf.remaining() / 2
                        val toWrite = minOf(pcm.size - pcmIdx, avail)
                        // The second condition lets an empty input still queue a buffer, so
                        // END_OF_STREAM is always sent.
                        if (toWrite > 0 || pcmIdx >= pcm.size) {
                            var written = 0
                            for (i in 0 until toWrite) {
                                var s = pcm[pcmIdx + i] * gain
                                // Clipping keeps gained samples in [-1, 1]; with the gain chosen
                                // to set the peak at 0.708, it only matters for rounding.
                                if (s > 1f) s = 1f; if (s < -1f) s = -1f
                                // Scaling by 32767 turns each float into a signed 16-bit sample,
                                // and written counts the bytes put into this buffer.
                                ibuf.putShort((s * 32767f).toInt().toShort()); written += 2
                            }
                            pcmIdx += toWrite
                            if (pcmIdx >= pcm.size) {
                                // The last buffer carries END_OF_STREAM with a timestamp of the
                                // total length, e.g. 441,000 × 22 = 9,702,000 µs.
                                codec.queueInputBuffer(inIx, 0, written, pcm.size * usPerSample, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sentEos = true
                            } else { codec.queueInputBuffer(inIx, 0, written, pcmIdx * usPerSample, 0) }
                        }
                    }
                }
                val outIx = codec.dequeueOutputBuffer(info, 10000)
                if (outIx >= 0) {
                    // Codec-config buffers are not written as samples; the muxer takes that setup
                    // from the output format passed to addTrack.
                    if (info.flags and android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) { codec.releaseOutputBuffer(outIx, false) }
                    else {
                        // Output produced before the muxer starts, and empty output, is dropped.
                        if (trackIdx < 0 || !muxerStarted || info.size <= 0) { codec.releaseOutputBuffer(outIx, false) }
                        else {
                            val ob = codec.getOutputBuffer(outIx)!!
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            muxer.writeSampleData(trackIdx, ob, info); codec.releaseOutputBuffer(outIx, false)
                        }
                    }
                    // The encoder's END_OF_STREAM on output ends the loop, after all queued input
                    // has been encoded.
                    if (info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
                } else if (outIx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The format-change signal arrives before the first encoded data. The muxer
                    // needs addTrack before start, and samples can only be written after start.
                    trackIdx = muxer.addTrack(codec.outputFormat); muxer.start(); muxerStarted = true
                }
            }
            // stop runs only on a started muxer; calling it on one that never started throws.
            if (muxerStarted) muxer.stop()
        } finally {
            // Each cleanup step has its own try, so one failure does not stop the others from
            // running.
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            try { muxer.release() } catch (_: Exception) {}
        }
    }

    /**
     * Reply for requestSimPermission; at most one is outstanding at a time.
     */
    private var pendingSimResult: MethodChannel.Result? = null

    /**
     * Routes the dialog result by request code. Each stored reply is read and cleared before it is
     * answered, so a new request can start right away.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_SIM_PERMISSION -> {
                val res = pendingSimResult
                pendingSimResult = null
                if (res != null) {
                    // An empty grant array, which occurs when the dialog is interrupted, counts as
                    // denied; otherwise every entry must be granted.
                    val granted = grantResults.isNotEmpty() &&
                        grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                    res.success(granted)
                }
            }
            REQUEST_WRITE_CONTACTS -> {
                val res = pendingContactsResult
                val contacts = pendingContacts
                pendingContactsResult = null
                pendingContacts = null
                // With no stored reply there is nothing to answer, and the stored list has already
                // been cleared.
                if (res == null) return
                val granted = grantResults.isNotEmpty() &&
                    grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    // The same one-sync-at-a-time guard as the direct path in the channel handler.
                    if (!syncInFlight.compareAndSet(false, true)) {
                        res.success(mapOf("granted" to true, "synced" to -1, "error" to "SYNC_IN_PROGRESS"))
                        return
                    }
                    Thread {
                        try {
                            // The list saved with the request is synced; null becomes an empty
                            // list.
                            val outcome = syncFamilyContacts(contacts ?: emptyList())
                            runOnUiThread { res.success(outcome.toMap(granted = true)) }
                        } finally {
                            syncInFlight.set(false)
                        }
                    }.start()
                } else {
                    // A denial reports synced 0, while the refusals that never start a sync report
                    // -1.
                    res.success(mapOf("granted" to false, "synced" to 0, "error" to "PERMISSION_DENIED"))
                }
            }
        }
    }

    /**
     * Reads the SIM country and phone numbers on a worker thread and always replies with one map,
     * posted to the main thread.
     */
    private fun readSimPhone(result: MethodChannel.Result) {
        Thread {
            val out = HashMap<String, Any?>()
            try {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val readState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED
                // No telephony service is reported as NO_SIM; a missing READ_PHONE_STATE is
                // reported as PERMISSION_DENIED.
                if (tm == null) {
                    out["error"] = "NO_SIM"
                } else if (!readState) {
                    out["error"] = "PERMISSION_DENIED"
                } else {
                    // The country is filled in even when no number can be read.
                    out["country_iso"] = simCountryIso(tm)
                    val nums = ArrayList<String>()
                    var loaded = false
                    try {
                        // Numbers come first from every active subscription; a failure here is
                        // swallowed so line1Number can still be tried.
                        val subMgr = getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                        val subs = subMgr?.activeSubscriptionInfoList ?: emptyList()
                        // Having any active subscription marks the SIM as present even when none
                        // of them has a number.
                        loaded = subs.isNotEmpty()
                        for (sub in subs) {
                            // Only digits are kept, and the result must be at least 9 long: "+34
                            // 600 11 22 33" becomes "34600112233" (11 digits, kept), while "123"
                            // is dropped.
                            val d = sub.number
                                ?.replace(Regex("\\D"), "")
                                ?.takeIf { it.length >= 9 }
                            // A number already seen from another subscription or from line1 is not
                            // added twice.
                            if (d != null && !nums.contains(d)) nums.add(d)
                        }
                    } catch (_: Exception) {}
                    // A READY SIM also counts as present, and line1Number is tried as another
                    // source.
                    if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                        loaded = true
                        try {
                            // line1Number can throw SecurityException without a phone-number
                            // permission; that leaves only the subscription numbers.
                            val raw = tm.line1Number?.replace(Regex("\\D"), "")
                            val line1 = raw?.takeIf { it.length >= 9 }
                            if (line1 != null && !nums.contains(line1)) nums.add(line1)
                        } catch (_: SecurityException) {}
                    }
                    out["numbers"] = nums
                    // No numbers with a present SIM gives SIM_NUMBER_NOT_PROVISIONED; no numbers
                    // with nothing loaded gives NO_SIM.
                    if (nums.isEmpty()) {
                        out["error"] = if (loaded) "SIM_NUMBER_NOT_PROVISIONED" else "NO_SIM"
                    }
                }
            } catch (e: Exception) {
                // Any other failure is reported as READ_FAILED, with the exception text in detail.
                out["error"] = "READ_FAILED"
                out["detail"] = e.toString()
            }
            runOnUiThread { result.success(out) }
        }.start()
    }

    /**
     * Runs on the calling thread and always replies with a map whose country_iso may be null.
     */
    private fun getCountryIso(result: MethodChannel.Result) {
        try {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val iso = tm?.let { simCountryIso(it) }
            result.success(mapOf("country_iso" to iso))
        } catch (_: Exception) {
            result.success(mapOf("country_iso" to null))
        }
    }

    /**
     * Tries the SIM's country first and then the network's, accepting only two-letter codes and
     * upper-casing them.
     */
    private fun simCountryIso(tm: TelephonyManager): String? {
        try {
            val sim = tm.simCountryIso
            // Locale.ROOT keeps the case mapping the same everywhere: "in" becomes "IN" even on a
            // device whose default locale is Turkish.
            if (!sim.isNullOrBlank() && sim.length == 2) return sim.uppercase(Locale.ROOT)
        } catch (_: Exception) {}
        try {
            val net = tm.networkCountryIso
            if (!net.isNullOrBlank() && net.length == 2) return net.uppercase(Locale.ROOT)
        } catch (_: Exception) {}
        return null
    }

    /**
     * Replies synchronously with a map of identifiers; hardware_id and android_id carry the same
     * ANDROID_ID value.
     */
    private fun readDeviceId(result: MethodChannel.Result) {
        val out = HashMap<String, Any?>()
        try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotBlank() } ?: "unknown"
            out["hardware_id"] = androidId
            out["android_id"] = androidId
            // Serial de fábrica; null si no está disponible.
            try {
                // Build.getSerial throws SecurityException without the needed phone-state access;
                // the inner catch turns that into a null serial.
                val serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Build.getSerial()
                } else {
                    @Suppress("DEPRECATION") Build.SERIAL
                }
                // A blank serial or the "UNKNOWN" marker is stored as null.
                out["serial"] = serial?.takeIf { it.isNotBlank() && it != "UNKNOWN" }
            } catch (_: Exception) {
                out["serial"] = null
            }
        } catch (e: Exception) {
            // If reading ANDROID_ID itself fails, the map still carries hardware_id "unknown"
            // along with the error.
            out["hardware_id"] = "unknown"
            out["error"] = "READ_FAILED"
            out["detail"] = e.toString()
        }
        result.success(out)
    }

    private fun requestSimPermission(result: MethodChannel.Result) {
        // While a SIM permission prompt is open, further requests get false at once instead of
        // replacing the stored reply.
        if (pendingSimResult != null) {
            result.success(false)
            return
        }
        pendingSimResult = result
        // The reply is sent from onRequestPermissionsResult with whether READ_PHONE_STATE was
        // granted.
        requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_SIM_PERMISSION)
    }

    /** Resultado de una sincronización de contactos. */
    private data class SyncOutcome(
        val synced: Int,
        val error: String?,
        val deletedContacts: Int,
        val deletedGroups: Int,
    ) {
        // Incluye siempre las claves granted y error.
        fun toMap(granted: Boolean): Map<String, Any?> = mapOf(
            "granted" to granted,
            "synced" to synced,
            "error" to error,
            "deleted_contacts" to deletedContacts,
            "deleted_groups" to deletedGroups,
        )
    }

    /** Limpia y reconstruye los contactos Familias. */
    private fun syncFamilyContacts(contacts: List<Map<*, *>>): SyncOutcome {
        // Cada paso guarda su primer error para devolverlo a Dart.
        var firstError: String? = null
        // Only the first failure is kept; later ones are counted as nothing but do not stop the
        // sync.
        fun noteError(e: Exception) {
            if (firstError == null) firstError = e.toString()
        }
        // Deletes raw contacts by _id in chunks: 1,000 ids with batch 400 make three delete calls
        // (400, 400, 200) and 360 ms of pauses. A failed chunk is noted, and the remaining chunks
        // still run.
        fun batchDelete(uri: Uri, ids: List<String>, batch: Int): Int {
            var removed = 0
            for (chunk in ids.chunked(batch)) {
                try {
                    // One placeholder per id, so three ids give "?,?,?" and each statement binds
                    // at most batch arguments.
                    val ph = chunk.joinToString(",") { "?" }
                    removed += contentResolver.delete(uri, "_id IN ($ph)", chunk.toTypedArray())
                    // Waits 120 ms after each chunk before the next delete.
                    Thread.sleep(120)
                } catch (e: Exception) {
                    noteError(e)
                }
            }
            return removed
        }

        // 1) Borra contactos y grupos Familias previos.
        var deletedContacts = 0
        var deletedGroups = 0
        try {
            // First pass: removes every raw contact stored under the com.familias account pair.
            deletedContacts += contentResolver.delete(
                ContactsContract.RawContacts.CONTENT_URI,
                "${ContactsContract.RawContacts.ACCOUNT_TYPE} = ? AND " +
                    "${ContactsContract.RawContacts.ACCOUNT_NAME} = ?",
                arrayOf(ACCOUNT_TYPE, ACCOUNT_NAME),
            )
        } catch (e: Exception) {
            noteError(e)
        }
        try {
            // Contacts inserted by earlier syncs carry the Familias data row, so this removes the
            // previous batch even though it has no account.
            val legacyMarked = rawIdsWithMimeType(MIMETYPE_FAMILIAS)
            deletedContacts += batchDelete(
                ContactsContract.RawContacts.CONTENT_URI,
                legacyMarked,
                400,
            )
        } catch (e: Exception) {
            noteError(e)
        }
        try {
            // Removes groups titled "Familias" together with their members, returning (deleted
            // members, deleted groups).
            val pair = deleteFamiliasGroupsAndMembers()
            deletedContacts += pair.first
            // Only this step counts groups, so the value is assigned rather than added.
            deletedGroups = pair.second
        } catch (e: Exception) {
            noteError(e)
        }

        // 1b) Borra los contactos que tienen alguno de los teléfonos a insertar.
        try {
            // Also removes any raw contact, including ones made elsewhere, whose phone number
            // exactly equals an incoming one. The match is on the stored string: "600112233" does
            // not match "600 11 22 33".
            val phoneRaw = rawIdsWithPhones(contacts)
            deletedContacts += batchDelete(
                ContactsContract.RawContacts.CONTENT_URI,
                phoneRaw,
                400,
            )
        } catch (e: Exception) {
            noteError(e)
        }

        // 2) Garantiza el grupo "Familias" sin cuenta.
        val groupId = try {
            // A failure yields -1, and members are then inserted without group membership.
            ensureFamilyGroup()
        } catch (e: Exception) {
            noteError(e)
            -1L
        }

        // 3) Inserta miembros sin agregación + grupo + MIME Familias.
        var synced = 0
        // Phones already inserted in this run, used to skip duplicates.
        val seenPhones = HashSet<String>()
        for (raw in contacts) {
            val name = (raw["name"] as? String)?.trim().orEmpty()
            val phone = (raw["phone"] as? String)?.trim().orEmpty()
            val email = (raw["email"] as? String)?.trim().orEmpty()
            // Entries with no name are skipped, as are repeats of a phone: for [A 600, B 600, C
            // with email only], A and C are inserted and B is skipped.
            if (name.isEmpty() || phone.isNotEmpty() && !seenPhones.add(phone)) continue
            // An entry needs a phone or an email to be inserted.
            if (phone.isEmpty() && email.isEmpty()) continue
            try {
                val ops = ArrayList<ContentProviderOperation>()
                // Raw contact with a null account, that is, local to the device. Disabled
                // aggregation keeps the provider from merging it into another contact.
                val rawOp = ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI,
                )
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(
                        ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED,
                    )
                    .build()
                ops.add(rawOp)
                // familiasRef - 1 is index 0, the raw-contact insert, so each back reference
                // resolves to the newly created raw contact id.
                val familiasRef = ops.size
                // The marker row lets the next sync find this contact through rawIdsWithMimeType.
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            familiasRef - 1,
                        )
                        .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_FAMILIAS)
                        .withValue(ContactsContract.Data.DATA1, "Familias")
                        .build()
                )
                // The display name is stored as a StructuredName row.
                ops.add(
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            familiasRef - 1,
                        )
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName
                                .CONTENT_ITEM_TYPE,
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.StructuredName
                                .DISPLAY_NAME,
                            name,
                        )
                        .build()
                )
                if (phone.isNotEmpty()) {
                    ops.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                familiasRef - 1,
                            )
                            .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            )
                            .withValue(
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                phone,
                            )
                            .withValue(
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                            )
                            .build()
                    )
                }
                if (email.isNotEmpty()) {
                    ops.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                familiasRef - 1,
                            )
                            .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            )
                            .withValue(
                                ContactsContract.CommonDataKinds.Email.ADDRESS,
                                email,
                            )
                            .withValue(
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_HOME,
                            )
                            .build()
                    )
                }
                // One batch per contact: if it fails, the error is noted and only this contact is
                // missing, while the loop carries on.
                val results = contentResolver.applyBatch(
                    ContactsContract.AUTHORITY,
                    ops,
                )
                // A contact counts as synced once its batch applies, even if the group membership
                // below fails.
                synced += 1
                // The first result belongs to the raw-contact insert, and its URI ends in the new
                // raw contact id.
                val id = results.firstOrNull()?.uri?.lastPathSegment?.toLongOrNull()
                // Membership is inserted on its own, only when both the new id and the group id
                // are valid.
                if (id != null && groupId >= 0) {
                    try {
                        val membership = ContentValues().apply {
                            put(
                                ContactsContract.Data.RAW_CONTACT_ID,
                                id,
                            )
                            put(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership
                                    .CONTENT_ITEM_TYPE,
                            )
                            put(
                                ContactsContract.CommonDataKinds.GroupMembership
                                    .GROUP_ROW_ID,
                                groupId,
                            )
                        }
                        contentResolver.insert(ContactsContract.Data.CONTENT_URI, membership)
                    } catch (e: Exception) {
                        noteError(e)
                    }
                }
            } catch (e: Exception) {
                noteError(e)
            }
        }
        // firstError is null when every step succeeded.
        return SyncOutcome(synced, firstError, deletedContacts, deletedGroups)
    }

    /** IDs de RawContacts que tienen una fila del mimetype dado. */
    private fun rawIdsWithMimeType(mimeType: String): List<String> {
        // Collects distinct raw contact ids; a raw contact with several matching rows is listed
        // once.
        val ids = ArrayList<String>()
        val cursor = contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(mimeType),
            null,
        )
        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getString(0)
                if (!ids.contains(id)) ids.add(id)
            }
        }
        return ids
    }

    /** IDs de RawContacts cuyo teléfono coincide con alguno de los contactos dados. */
    private fun rawIdsWithPhones(contacts: List<Map<*, *>>): List<String> {
        // Trimmed, non-empty and distinct phones; these exact strings are matched against
        // Phone.NUMBER.
        val phones = contacts
            .mapNotNull { (it["phone"] as? String)?.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (phones.isEmpty()) return emptyList()
        val ids = ArrayList<String>()
        // Phones are queried 100 at a time, so 250 phones take three queries (100, 100, 50), each
        // binding the MIME type plus up to 100 numbers.
        for (chunk in phones.chunked(100)) {
            val ph = chunk.joinToString(",") { "?" }
            val cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
                "${ContactsContract.Data.MIMETYPE} = ? AND " +
                    "${ContactsContract.CommonDataKinds.Phone.NUMBER} IN ($ph)",
                arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) +
                    chunk.toTypedArray(),
                null,
            )
            cursor?.use {
                while (it.moveToNext()) {
                    val id = it.getString(0)
                    if (!ids.contains(id)) ids.add(id)
                }
            }
        }
        return ids
    }

    /** Borra los grupos "Familias" y los contactos que pertenecen a ellos. */
    private fun deleteFamiliasGroupsAndMembers(): Pair<Int, Int> {
        // Finds every group with the "Familias" title, whatever its account.
        val groupIds = ArrayList<String>()
        val groupCursor = contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(ContactsContract.Groups._ID),
            "${ContactsContract.Groups.TITLE} = ?",
            arrayOf(GROUP_TITLE),
            null,
        )
        groupCursor?.use {
            while (it.moveToNext()) {
                groupIds.add(it.getString(0))
            }
        }
        // With no such group, the member lookup and deletes are skipped.
        if (groupIds.isEmpty()) return 0 to 0
        val memberRawIds = ArrayList<String>()
        // Members are looked up 200 groups at a time. Failures in this method are swallowed, not
        // passed to noteError, so they never appear in the sync error.
        for (chunk in groupIds.chunked(200)) {
            try {
                val ph = chunk.joinToString(",") { "?" }
                val cursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(ContactsContract.Data.RAW_CONTACT_ID),
                    "${ContactsContract.Data.MIMETYPE} = ? AND " +
                        "${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} IN ($ph)",
                    arrayOf(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE) +
                        chunk.toTypedArray(),
                    null,
                ) ?: continue
                cursor.use {
                    while (it.moveToNext()) {
                        val id = it.getString(0)
                        if (!memberRawIds.contains(id)) memberRawIds.add(id)
                    }
                }
            } catch (_: Exception) {
            }
        }
        var deletedMembers = 0
        // Member raw contacts are deleted 400 at a time, with a 120 ms pause after each chunk.
        for (chunk in memberRawIds.chunked(400)) {
            try {
                val ph = chunk.joinToString(",") { "?" }
                deletedMembers += contentResolver.delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    "${ContactsContract.RawContacts._ID} IN ($ph)",
                    chunk.toTypedArray(),
                )
                Thread.sleep(120)
            } catch (_: Exception) {
            }
        }
        var deletedGroups = 0
        // Groups are deleted only after their members, in chunks of 400.
        for (chunk in groupIds.chunked(400)) {
            try {
                val ph = chunk.joinToString(",") { "?" }
                deletedGroups += contentResolver.delete(
                    ContactsContract.Groups.CONTENT_URI,
                    "${ContactsContract.Groups._ID} IN ($ph)",
                    chunk.toTypedArray(),
                )
                Thread.sleep(120)
            } catch (_: Exception) {
            }
        }
        return deletedMembers to deletedGroups
    }

    /**
     * Returns the id of the first "Familias" group that has no account, creating a visible one
     * when none exists; -1 means the insert returned no usable id.
     */
    private fun ensureFamilyGroup(): Long {
        contentResolver.query(
            ContactsContract.Groups.CONTENT_URI,
            arrayOf(ContactsContract.Groups._ID),
            "${ContactsContract.Groups.ACCOUNT_TYPE} IS NULL AND " +
                "${ContactsContract.Groups.ACCOUNT_NAME} IS NULL AND " +
                "${ContactsContract.Groups.TITLE} = ?",
            arrayOf(GROUP_TITLE),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The first match is reused, so repeated syncs do not pile up account-less groups.
                return cursor.getLong(0)
            }
        }
        val values = ContentValues().apply {
            put(ContactsContract.Groups.TITLE, GROUP_TITLE)
            put(ContactsContract.Groups.GROUP_VISIBLE, 1)
        }
        val uri = contentResolver.insert(ContactsContract.Groups.CONTENT_URI, values)
        // The new group's id is the last segment of the returned URI.
        return uri?.lastPathSegment?.toLongOrNull() ?: -1L
    }

}
