package com.quabenex.app.player

import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/**
 * A small hand-rolled HTTP server on the phone that exposes the library and the
 * playback state and streams files to other devices on the same network.
 *
 * Endpoints:
 *   GET /wave/info          device name + app id
 *   GET /wave/pair          a guest asks to join; becomes pending on the phone
 *   GET /wave/pair/status   the guest polls; "pending" / "allowed" / "denied" / "expired"
 *   GET /wave/state         current playback state (code-gated)
 *   GET /wave/library       the whole library (code-gated)
 *   GET /wave/audio         one file's bytes, range-capable (code-gated)
 *   GET /wave/art           one track's artwork (code-gated)
 *   GET /j                  the join page
 *
 * A guest receives the session code once, on its status poll after the owner
 * approved it on the phone.
 */
class NearbyServer(
    private val content: NearbyContent,
    private val code: String,
    private val deviceName: String,
    private val port: Int = DEFAULT_PORT,
    /** Called on a connection thread for each new join request. */
    private val onPairRequest: (PairRequest) -> Unit = {},
) {

    private var socket: ServerSocket? = null
    @Volatile private var running = false

    /** A guest waiting for the phone's approval. */
    class PairState(val id: String, val name: String, val createdAt: Long) {
        @Volatile var status: String = "pending"   // pending / allowed / denied
        /** Whether the code has been handed to the guest yet (so we reply once). */
        @Volatile var delivered: Boolean = false
    }

    private val pairs = ConcurrentHashMap<String, PairState>()

    fun start() {
        val s = ServerSocket(port).apply { reuseAddress = true }
        socket = s
        running = true
        Thread({ acceptLoop(s) }, "wave-nearby").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
        runCatching { socket?.close() }
        socket = null
    }

    private fun acceptLoop(server: ServerSocket) {
        while (running) {
            val client = try { server.accept() } catch (_: Exception) { return }
            Thread({ runCatching { serve(client) }; runCatching { client.close() } },
                "wave-nearby-conn").apply { isDaemon = true }.start()
        }
    }

    // --- request handling ---

    private fun serve(client: Socket) {
        client.soTimeout = 5_000
        val input = client.getInputStream().buffered()
        val output = client.getOutputStream().buffered()

        // Request line: "METHOD /path?query HTTP/1.1"
        val requestLine = readLine(input) ?: return
        val parts = requestLine.split(' ')
        if (parts.size < 2) return
        val method = parts[0].uppercase(Locale.US)
        val target = parts[1]

        // Headers — only Range, Host and Accept-Language are used.
        var range: String? = null
        var host: String? = null
        var acceptLanguage: String? = null
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) {
                val name = line.substring(0, colon)
                val value = line.substring(colon + 1).trim()
                when {
                    name.equals("Range", ignoreCase = true) -> range = value
                    name.equals("Host", ignoreCase = true) -> host = value
                    name.equals("Accept-Language", ignoreCase = true) -> acceptLanguage = value
                }
            }
        }

        // CORS preflight.
        if (method == "OPTIONS") {
            writeHeaders(output, 204, emptyMap())
            output.flush()
            return
        }
        if (method != "GET") { writeStatus(output, 405, "Method not allowed"); return }

        val q = target.indexOf('?')
        val path = if (q >= 0) target.substring(0, q) else target
        val params = parseQuery(if (q >= 0) target.substring(q + 1) else "")

        when (path) {
            "/wave/info" -> json(output, info())
            "/j" -> joinPage(output, params, host, acceptLanguage)
            // A guest's first contact: makes the request pending on the phone and
            // sends no code back. Unauthenticated, so an unknown device can knock.
            "/wave/pair" -> pair(output, params)
            "/wave/pair/status" -> pairStatus(output, params)
            else -> {
                // Everything below is code-gated.
                when (path) {
                    "/wave/state" -> {
                        if (!authorized(params)) return forbidden(output)
                        json(output, content.nearbyState() ?: JSONObject().put("idle", true))
                    }
                    "/wave/library" -> {
                        if (!authorized(params)) return forbidden(output)
                        json(output, JSONObject().put("songs", content.nearbyLibrary()))
                    }
                    "/wave/audio" -> file(output, params, false, range)
                    "/wave/art" -> file(output, params, true, range)
                    else -> writeStatus(output, 404, "Not found")
                }
            }
        }
    }

    private fun authorized(params: Map<String, String>): Boolean =
        params["code"] == code

    private fun forbidden(output: OutputStream) =
        writeStatus(output, 403, "Wrong code")

    /**
     * The join page. Ungated, but it carries the session code only for a client
     * that already presented it; everyone else has to pair first. The JSON/stream
     * endpoints it talks to still demand the code.
     */
    private fun joinPage(
        output: OutputStream,
        params: Map<String, String>,
        hostHeader: String?,
        acceptLanguage: String?,
    ) {
        // The host a client used to reach us, if it has a valid shape; otherwise
        // the phone's own IPv4 address.
        val authority = hostHeader
            ?.takeIf { AUTHORITY.matches(it) }
            ?: localIpv4()?.let { "$it:$port" }
            ?: "localhost:" + port
        val colon = authority.lastIndexOf(':')
        // A trailing ":digits" after any IPv6 bracket is the port.
        val portSuffix = colon > 0 && authority.indexOf(']') < colon &&
            authority.substring(colon + 1).all { it.isDigit() }
        val host = if (portSuffix) authority.substring(0, colon) else authority
        val port = if (portSuffix) authority.substring(colon + 1) else this.port.toString()
        val pageCode = if (authorized(params)) code else ""
        html(
            output,
            NearbyJoinPage.render(
                deviceName, host, port, pageCode,
                params["code"] ?: "", params["e"] == "1", acceptLanguage ?: "",
            ),
        )
    }

    private fun html(output: OutputStream, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val headers = LinkedHashMap<String, String>().apply {
            put("Content-Type", "text/html; charset=utf-8")
            put("Content-Length", bytes.size.toString())
            put("Cache-Control", "no-store")
        }
        writeHeaders(output, 200, headers)
        output.write(bytes)
        output.flush()
    }

    private fun info() = JSONObject()
        .put("name", deviceName)
        .put("app", "Wave Player")
        .put("api", 1)

    /** A guest asks to join: create a pending request and tell the phone.
     *  Returns only {pending:true} — never the code. */
    private fun pair(output: OutputStream, params: Map<String, String>) {
        // Bound the id's length.
        val id = params["id"]?.takeIf { it.length in 8..64 }
            ?: return writeStatus(output, 400, "Missing id")
        prunePairs()
        // The request map is bounded (and pruned above), and a re-request doesn't
        // clobber an existing entry.
        val isNew = !pairs.containsKey(id)
        if (isNew) {
            if (pairs.size >= MAX_PAIR_REQUESTS) {
                return writeStatus(output, 429, "Too many requests")
            }
            val name = params["name"]?.take(40)?.ifBlank { null } ?: "Android"
            pairs[id] = PairState(id, name, System.currentTimeMillis())
            // Notify the phone after the entry exists.
            try {
                onPairRequest(PairRequest(id, name))
            } catch (_: Exception) {
            }
        }
        json(output, JSONObject().put("pending", true))
    }

    /** The guest's poll: report the phone's decision. Hands over the code exactly
     *  once, to whoever holds the id it asked with. */
    private fun pairStatus(output: OutputStream, params: Map<String, String>) {
        prunePairs()
        val id = params["id"] ?: return writeStatus(output, 400, "Missing id")
        val entry = pairs[id] ?: return json(output, JSONObject().put("status", "expired"))
        val body = JSONObject().put("status", entry.status)
        if (entry.status == "allowed" && !entry.delivered) {
            entry.delivered = true
            body.put("code", code)
        }
        json(output, body)
    }

    private fun json(output: OutputStream, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val headers = LinkedHashMap<String, String>().apply {
            put("Content-Type", "application/json; charset=utf-8")
            put("Content-Length", bytes.size.toString())
        }
        writeHeaders(output, 200, headers)
        output.write(bytes)
        output.flush()
    }

    private fun file(output: OutputStream, params: Map<String, String>, art: Boolean,
                     range: String?) {
        if (!authorized(params)) return forbidden(output)
        val id = params["id"] ?: return writeStatus(output, 400, "Missing id")
        val served = content.nearbyFile(id, art)
            ?: return writeStatus(output, 404, "Unknown id")

        val length = served.file.length()
        if (length <= 0) return writeStatus(output, 404, "Empty file")
        val last = length - 1

        // Parse a single "bytes=N-" / "bytes=N-M" / "bytes=-N" (the last N bytes)
        // range; of several, only the first is used.
        var start = 0L
        var end = last
        var partial = false
        if (range != null && range.startsWith("bytes=")) {
            val spec = range.removePrefix("bytes=").split(',').first().trim()
            val dash = spec.indexOf('-')
            if (dash >= 0) {
                val s = spec.substring(0, dash).trim()
                val e = spec.substring(dash + 1).trim()
                val suffix = if (s.isEmpty()) e.toLongOrNull() else null
                start = if (suffix != null) length - suffix else s.toLongOrNull() ?: 0L
                end = if (suffix != null) last else e.toLongOrNull() ?: last
                if (start < 0) start = 0
                if (end > last) end = last
                partial = true
            }
            if (start > end || start >= length) {
                writeHeaders(output, 416, mapOf("Content-Range" to "bytes */$length"))
                output.flush()
                return
            }
        }
        val bodyLength = end - start + 1

        val baseHeaders = listOf(
            "Content-Type" to served.mime,
            "Content-Length" to bodyLength.toString(),
            "Accept-Ranges" to "bytes",
        )
        val headers = LinkedHashMap<String, String>().apply {
            putAll(baseHeaders)
            if (partial) put("Content-Range", "bytes $start-$end/$length")
        }
        writeHeaders(output, if (partial) 206 else 200, headers)

        // Stream the slice.
        served.file.inputStream().use { input ->
            input.channel.position(start)
            val buf = ByteArray(64 * 1024)
            var remaining = bodyLength
            while (remaining > 0) {
                val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (read <= 0) break
                output.write(buf, 0, read)
                remaining -= read
            }
        }
        output.flush()
    }

    // The request map is pruned on every pair/status call; a pending or denied
    // request is dropped after PAIR_TTL_MS, an "allowed" one only once the code
    // has been handed over and the same time has passed.
    private fun prunePairs() {
        val now = System.currentTimeMillis()
        val it = pairs.entries.iterator()
        while (it.hasNext()) if (isExpired(now, it.next())) it.remove()
    }

    private fun isExpired(now: Long, entry: MutableMap.MutableEntry<String, PairState>): Boolean {
        val p = entry.value
        val age = now - p.createdAt
        return when (p.status) {
            "pending" -> age > PAIR_TTL_MS
            // Kept until the code has been handed over.
            "allowed" -> p.delivered && age > PAIR_TTL_MS
            else -> age > PAIR_TTL_MS
        }
    }

    // --- the phone-side decisions ---

    /** Pending requests, newest first. Never a code. */
    fun pendingPairs(): List<PairRequest> {
        prunePairs()
        return pairs.values
            .filter { it.status == "pending" }
            .sortedByDescending { it.createdAt }
            .map { PairRequest(it.id, it.name) }
    }

    /** The owner approved a guest. It learns the code on its next status poll.
     *  @return whether the id was known. */
    fun approvePair(id: String): Boolean = pairs[id]?.also { it.status = "allowed" } != null

    fun denyPair(id: String): Boolean = pairs[id]?.also { it.status = "denied" } != null

    // --- HTTP primitives ---

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        val out = HashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val k = if (eq >= 0) pair.substring(0, eq) else pair
            val v = if (eq >= 0) pair.substring(eq + 1) else ""
            out[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
        return out
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
            if (sb.length > 8_192) return null // refuse absurd header lines
        }
    }

    private fun writeHeaders(output: OutputStream, status: Int, headers: Map<String, String>) {
        val reason = when (status) {
            200 -> "OK"; 206 -> "Partial Content"; 204 -> "No Content"; 400 -> "Bad Request"
            403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"; else -> "Error"
        }
        val sb = StringBuilder("HTTP/1.1 $status $reason\r\n")
        for ((k, v) in headers) sb.append("$k: $v\r\n")
        sb.append("Access-Control-Allow-Origin: *\r\n")
            .append("Access-Control-Allow-Methods: GET, OPTIONS\r\n")
            .append("Connection: close\r\n\r\n")
        output.write(sb.toString().toByteArray(Charsets.UTF_8))
    }

    private fun writeStatus(output: OutputStream, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val headers = linkedMapOf(
            "Content-Type" to "text/plain; charset=utf-8",
            "Content-Length" to bytes.size.toString(),
        )
        writeHeaders(output, status, headers)
        output.write(bytes)
        output.flush()
    }

    companion object {
        const val DEFAULT_PORT = 45871

        /** The default join-request handler: does nothing. */
        @JvmStatic
        fun onPairRequest(request: PairRequest): Any? = Unit

        // A pair request is kept this long before the map may forget it.
        private const val PAIR_TTL_MS = 90_000L

        // Upper bound on the number of pair requests held at once.
        private const val MAX_PAIR_REQUESTS = 4

        // Shape a Host header must have to be echoed into the join page.
        private val AUTHORITY = Regex("^(?:[A-Za-z0-9.-]{1,253}|\\[[0-9A-Fa-f:.]{2,45}\\])(?::\\d{1,5})?$")

        // The phone's IPv4 address: a private address on a wlan interface wins;
        // otherwise the first non-loopback IPv4 found.
        fun localIpv4(): String? {
            var fallback: String? = null
            try {
                // getNetworkInterfaces() may return null.
                val ifaces = NetworkInterface.getNetworkInterfaces() ?: return null
                while (ifaces.hasMoreElements()) {
                    val nic = ifaces.nextElement()
                    if (!nic.isUp || nic.isLoopback) continue
                    val addrs = nic.inetAddresses
                    while (addrs.hasMoreElements()) {
                        val addr = addrs.nextElement()
                        if (addr !is Inet4Address || addr.isLoopbackAddress) continue
                        val ip = addr.hostAddress ?: continue
                        val isPrivate = ip.startsWith("10.") || ip.startsWith("192.168.") ||
                            Pattern.compile("^172\\.(1[6-9]|2[0-9]|3[01])\\.").matcher(ip).find()
                        if (isPrivate) {
                            // Prefer the wireless LAN; remember the first other address.
                            if (nic.name.startsWith("wlan")) return ip
                            if (fallback == null) fallback = ip
                        } else if (fallback == null) {
                            fallback = ip
                        }
                    }
                }
            } catch (_: Exception) {
            }
            return fallback
        }

        // Alphabet without the 0/O/1/I/L lookalikes.
        private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

        fun randomCode(length: Int = 6): String {
            val random = SecureRandom()
            return buildString(length) { repeat(length) { append(CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)]) } }
        }
    }
}
