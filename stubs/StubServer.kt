// Stand-in for the WePlay server and its media host (nothing of the real ones is here).
// This file: the loopback HTTP server on com.sun.net.httpserver, request/response plumbing,
// routing between the broker (/api, StubBroker.kt), the Emby passthrough (/api/emby,
// StubEmby.kt) and the media host (/emby/..., /avatars, StubMedia.kt), and the start command.
package mv.weplay.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** An HTTP error answered as `{"error":code,"message":text}`. */
class HttpErr(val status: Int, val code: String, message: String) : Exception(message)

/** One request, parsed. Query keys are case-insensitive (Emby is). */
class Req(val ex: HttpExchange, val base: String) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath
    val rawQuery: String? = ex.requestURI.rawQuery
    val q: Map<String, String> = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply {
        rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            put(dec(it.substringBefore('=')), dec(it.substringAfter('=', "")))
        }
    }
    val body: ByteArray = ex.requestBody.readBytes()
    val segs: List<String> = path.split('/').filter { it.isNotEmpty() }.map(::dec)

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { JSONObject() }
    fun cookie(name: String): String? = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }.map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    /** Path match: `*` takes any one segment, literals compare case-insensitively. Returns the `*` values. */
    fun match(method: String, pattern: String): List<String>? {
        if (method != this.method && !(method == "GET" && this.method == "HEAD")) return null
        val p = pattern.split('/').filter { it.isNotEmpty() }
        if (p.size != segs.size) return null
        val out = ArrayList<String>()
        for (i in p.indices) {
            if (p[i] == "*") out.add(segs[i]) else if (!p[i].equals(segs[i], true)) return null
        }
        return out
    }

    fun int(key: String): Int? = q[key]?.toIntOrNull()
    fun list(key: String, sep: Char = ','): List<String> =
        q[key]?.split(sep)?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    companion object {
        fun dec(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
    }
}

/** A full answer: status, content type, bytes and extra headers. */
class Resp(val status: Int, val type: String, val bytes: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(o: Any, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            Resp(status, "application/json; charset=utf-8", o.toString().toByteArray(), headers)
        fun text(s: String, type: String, status: Int = 200) = Resp(status, type, s.toByteArray())
        fun empty(status: Int = 204) = Resp(status, "text/plain", ByteArray(0))
        fun err(status: Int, code: String, message: String) =
            json(JSONObject().put("error", code).put("message", message), status)
    }
}

/**
 * The stand-in WePlay server on 127.0.0.1:[port] (0 = any free port). [baseUrl] is both the
 * broker address (`Prefs.baseUrl`) and the media host (`PlaybackToken.serverUrl`, `User.serverUrl`).
 * [state] is the live in-memory state, seeded from stubs/seed.json; tests may read and set it.
 */
class StubServer(port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
    val state: StubState = StubState.seeded()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "weplay-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val resp = try {
            val req = Req(ex, baseUrl)
            state.log("${req.method} ${req.path}${req.rawQuery?.let { "?$it" } ?: ""}")
            route(req)
        } catch (e: HttpErr) {
            Resp.err(e.status, e.code, e.message ?: "")
        } catch (e: Exception) {
            Resp.err(500, "server_error", e.toString())
        }
        try {
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", resp.type)
            val noBody = ex.requestMethod.equals("HEAD", true) || resp.status == 204 || resp.status == 304
            if (noBody) {
                if (resp.bytes.isNotEmpty()) ex.responseHeaders.set("Content-Length", resp.bytes.size.toString())
                ex.sendResponseHeaders(resp.status, -1)
            } else {
                ex.sendResponseHeaders(resp.status, if (resp.bytes.isEmpty()) -1 else resp.bytes.size.toLong())
                ex.responseBody.write(resp.bytes)
            }
        } catch (_: Exception) {
            // The client went away.
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Resp {
        val s = r.segs
        return when {
            s.size >= 2 && s[0] == "api" && s[1].equals("emby", true) -> synchronized(state) { StubEmby(state, r).handle() }
            s.firstOrNull() == "api" -> synchronized(state) { StubBroker(state, r).handle() }
            else -> StubMedia(state, r).handle()
        }
    }

    companion object {
        /** Starts on port args[0] (default 8077) and blocks. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: 8077
            val s = StubServer(port).start()
            println("WePlay stub server on ${s.baseUrl} (accounts demo/demo, lapsed/lapsed)")
            CountDownLatch(1).await()
        }
    }
}

/** JSON array from a list. */
internal fun jarr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
