/*
 * Advertises this device as a DNS-SD service through NsdManager and browses for the same service
 * type, reporting peers as JSON events through emit. advertise registers a service carrying a
 * fresh session id attribute. startDiscovery holds a multicast lock, resolves each found name once
 * at a time, and drops resolved services whose id equals the current session. The stored
 * listeners, session id, lock and pending-name set let start and stop calls be repeated, and stop
 * ends both. Errors arrive as waveDiscoveryError events with a stage and a code.
 */
package com.quabenex.app.player

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import org.json.JSONObject
import java.util.UUID

/**
 * Finds Wave peers on the same network via mDNS, and advertises this device so other Wave devices can
 * find it.
 */
class NearbyDiscovery(
    private val context: Context,
    private val emit: (JSONObject) -> Unit,
) {
    /**
     * Null when the system service is missing; every public method then does nothing.
     */
    private val nsd: NsdManager? = context.getSystemService(Context.NSD_SERVICE) as? NsdManager

    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Replaced on each advertise and not cleared by stopAdvertising, so self-filtering keeps using
     * the last id.
     */
    private var sessionId: String? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    // Service names whose resolution is still pending.
    private val resolving = LinkedHashSet<String>()

    /** Holds a Wi-Fi multicast lock so mDNS packets reach the app while discovering. */
    private fun acquireMulticastLock() {
        // Repeated calls while a lock is held do nothing.
        if (multicastLock != null) return
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
        // Not reference-counted, so a single release frees the lock.
        val lock = wifi.createMulticastLock("wave-nearby").apply { setReferenceCounted(false) }
        // Stored only if acquire succeeds; on failure discovery still runs, without the lock.
        runCatching { lock.acquire() }.onSuccess { multicastLock = lock }
    }

    private fun releaseMulticastLock() {
        val lock = multicastLock ?: return
        // Cleared before releasing, so a failing release still lets the next acquire create a new
        // lock.
        multicastLock = null
        runCatching { if (lock.isHeld) lock.release() }
    }

    /** Advertise this device on the LAN so other Wave devices can discover it. */
    fun advertise(name: String, port: Int, songs: Int) {
        val manager = nsd ?: return
        // Drops any earlier registration, so only one advertisement listener exists at a time.
        stopAdvertising()

        val session = UUID.randomUUID().toString().also { sessionId = it }
        val info = NsdServiceInfo().apply {
            // Keeps the first 60 characters, so a 75-character name loses its last 15.
            serviceName = name.take(60)
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("app", "wave")
            // Sent as a decimal string; receivers parse it with toIntOrNull and default to 0.
            setAttribute("songs", songs.toString())
            setAttribute("id", session) // lets a device recognise and ignore its own advertisement
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {}
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                emit(event("waveDiscoveryError", "registration", errorCode))
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        }
        registration = listener
        // Only a synchronous throw clears registration; a failure reported later through
        // onRegistrationFailed leaves it set.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { registration = null }
    }

    /** Start finding peers. [emit] receives `waveDeviceFound` / `waveDeviceLost` events. */
    fun startDiscovery() {
        val manager = nsd ?: return
        // Repeated calls while discovering do nothing.
        if (discovery != null) return
        acquireMulticastLock()

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                emit(event("waveDiscoveryError", "start", errorCode))
                // Clears the listener and the lock so a later startDiscovery can try again.
                stopDiscovery()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                emit(event("waveDiscoveryError", "stop", errorCode))
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                val name = serviceInfo.serviceName ?: return
                // A name stays in the set until its resolve succeeds or fails, so repeated found
                // events for it in that window are ignored.
                synchronized(resolving) { if (!resolving.add(name)) return }
                // Each access to resolveListener builds a new listener object.
                runCatching { manager.resolveService(serviceInfo, resolveListener) }
                    .onFailure { synchronized(resolving) { resolving.remove(name) } }
            }

            // Sent for any lost service, including ones never resolved or skipped as this device's
            // own.
            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                emit(JSONObject()
                    .put("event", "waveDeviceLost")
                    .put("name", serviceInfo.serviceName ?: "")
                    .put("ts", System.currentTimeMillis()))
            }
        }
        discovery = listener
        // A synchronous throw undoes both the listener and the lock.
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { discovery = null; releaseMulticastLock() }
    }

    fun stopDiscovery() {
        val listener = discovery ?: return
        // Cleared first, so a second call returns early.
        discovery = null
        // Emptying the set lets services be resolved again after a restart.
        synchronized(resolving) { resolving.clear() }
        runCatching { nsd?.stopServiceDiscovery(listener) }
        releaseMulticastLock()
    }

    fun stopAdvertising() {
        val listener = registration ?: return
        registration = null
        runCatching { nsd?.unregisterService(listener) }
    }

    fun stop() {
        stopAdvertising()
        stopDiscovery()
    }

    /**
     * The phase argument is stored under the key "stage".
     */
    private fun event(name: String, phase: String, code: Int): JSONObject = JSONObject()
        .put("event", name).put("stage", phase).put("code", code).put("ts", System.currentTimeMillis())

    // A new listener for each resolve: NsdManager refuses a listener that is still in use.
    private val resolveListener get() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            synchronized(resolving) { resolving.remove(serviceInfo.serviceName ?: "") }
            emit(event("waveDiscoveryError", "resolve", errorCode))
        }

        // The suppression covers host, which is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            // Removed before filtering, so skipped services can still be resolved on a later found
            // event.
            synchronized(resolving) { resolving.remove(serviceInfo.serviceName ?: "") }

            // Our own advertisement comes back through discovery too; skip it.
            val us = sessionId
            if (us != null) {
                // Decodes the attribute as UTF-8; a peer with no id attribute is never treated as
                // this device.
                val them = serviceInfo.attributes["id"]?.let { String(it, Charsets.UTF_8) }
                if (them == us) return
            }

            // Services without a resolved address are dropped with no event.
            val host = serviceInfo.host ?: return
            val address = host.hostAddress ?: return
            // A missing or non-numeric count gives 0, so "abc" becomes 0.
            val songs = serviceInfo.attributes["songs"]?.let { String(it, Charsets.UTF_8).toIntOrNull() } ?: 0
            emit(JSONObject()
                .put("event", "waveDeviceFound")
                .put("name", serviceInfo.serviceName ?: "Android")
                .put("host", address)
                .put("port", serviceInfo.port)
                .put("songs", songs)
                .put("ts", System.currentTimeMillis()))
        }
    }

    companion object {
        const val SERVICE_TYPE = "_waveplayer._tcp."
    }
}
