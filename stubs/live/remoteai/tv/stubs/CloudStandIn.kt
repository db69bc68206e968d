// STAND-IN, not part of the app: the Remote AI cloud (https://mcp.remoteai.live), which can't be had here.
// An HTTPS MockWebServer that answers every call CloudApi makes and the agent socket, reached through the
// JVM's https.proxyHost/https.proxyPort (it answers CONNECT) and trusted through javax.net.ssl.trustStore;
// plus an operator side, plain HTTP on 127.0.0.1, to approve pairing codes, call the TV's tools and
// serve files over HTTPS for tv.update.prepare.
package live.remoteai.tv.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * CloudStandIn.start() runs both servers and points this JVM at the cloud side; it must run before
 * anything touches CloudApi, whose client reads the trust store once. The CA is kept in dir and
 * reused, so stand-ins started later in the same JVM stay trusted.
 */
class CloudStandIn private constructor(private val dir: File) : Closeable {
    private class Pairing(val id: String, val secret: String, val code: String, val request: JSONObject) { var token: String? = null }
    private class Device(var name: String, var installationHash: String) { var relayed = 0 }

    private val cloud = MockWebServer()
    private val operator = MockWebServer()
    private val random = SecureRandom()
    private val pairings = LinkedHashMap<String, Pairing>()
    private val devices = HashMap<String, Device>()
    /** Open agent sockets by token; the last one opened takes the operator's calls. */
    private val sockets = LinkedHashMap<String, WebSocket>()
    private val files = HashMap<String, File>()
    private val ids = AtomicInteger()
    private val replies = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    val operatorPort: Int get() = operator.port

    private fun begin(operatorPort: Int) {
        dir.mkdirs()
        val caFile = File(dir, "ca.pem")
        if (!caFile.isFile) {
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Remote AI cloud stand-in CA").build()
            val temp = File.createTempFile("ca-", ".pem", dir).apply { writeText(ca.certificatePem() + ca.privateKeyPkcs8Pem()) }
            // Another JVM may have written one meanwhile; whichever landed first is used.
            runCatching { Files.move(temp.toPath(), caFile.toPath()) }; temp.delete()
        }
        val ca = HeldCertificate.decode(caFile.readText())
        val server = HeldCertificate.Builder().signedBy(ca).commonName("mcp.remoteai.live")
            .addSubjectAlternativeName("mcp.remoteai.live").addSubjectAlternativeName("localhost").build()
        cloud.useHttps(HandshakeCertificates.Builder().heldCertificate(server, ca.certificate).build().sslSocketFactory(), true)
        cloud.protocolNegotiationEnabled = false
        cloud.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = cloud(request)
            // Every connection opens with CONNECT, answered by switching to TLS.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        operator.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = operator(request) }
        cloud.start(InetAddress.getLoopbackAddress(), 0)
        operator.start(InetAddress.getLoopbackAddress(), operatorPort)
        val trust = File(dir, "truststore.p12")
        val temp = File.createTempFile("trust-", ".p12", dir)
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in-ca", ca.certificate) }
        temp.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        Files.move(temp.toPath(), trust.toPath(), StandardCopyOption.REPLACE_EXISTING)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", cloud.port.toString())
        System.setProperty("javax.net.ssl.trustStore", trust.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    override fun close() {
        synchronized(this) { sockets.values.toList() }.forEach { it.close(1001, "stand-in stopped") }
        cloud.shutdown(); operator.shutdown()
    }

    /** Approves a pending code (any case); the next pair/status poll gets the device's token. */
    @Synchronized fun approve(code: String): JSONObject {
        val pairing = pairings.values.firstOrNull { it.code.equals(code.trim(), true) && it.token == null }
            ?: throw IllegalArgumentException("No pending pairing with code $code")
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        devices[token] = Device(pairing.request.optString("name"), pairing.request.optString("installation_hash"))
        pairing.token = token
        return JSONObject().put("approved", pairing.code).put("name", pairing.request.optString("name"))
    }

    @Synchronized fun pending(): JSONArray = JSONArray(pairings.values.filter { it.token == null }
        .map { JSONObject().put("code", it.code).put("request", it.request) })

    /** Sends a JSON-RPC request to the TV that connected last and returns its whole reply. */
    fun rpc(method: String, params: JSONObject? = null): JSONObject {
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<JSONObject>().also { replies[id] = it }
        try {
            val sent = synchronized(this) {
                val (token, socket) = sockets.entries.lastOrNull() ?: throw IllegalStateException("No TV is connected")
                if (method == "tools/call") devices[token]?.let { it.relayed++ }
                socket.send(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
                    .apply { if (params != null) put("params", params) }.toString())
            }
            check(sent) { "The TV's socket is closed" }
            return reply.get(90, TimeUnit.SECONDS)
        } finally { replies.remove(id) }
    }

    fun listTools(): JSONObject = rpc("tools/list")

    fun callTool(name: String, arguments: JSONObject): JSONObject =
        rpc("tools/call", JSONObject().put("name", name).put("arguments", arguments))

    /** Serves [file] at https://mcp.remoteai.live/files/<name>; answers the url and its sha256. */
    @Synchronized fun serve(file: File): JSONObject {
        require(file.isFile) { "Not a file: $file" }
        files[file.name] = file
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("url", "https://mcp.remoteai.live/files/${file.name}").put("sha256", sha).put("size", file.length())
    }

    // org.json writes "/" as "\/"; both parse the same, the plain one reads better in a terminal.
    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString().replace("\\/", "/") + "\n")

    private fun fail(code: Int, message: String) = json(JSONObject().put("error", message), code)

    private fun cloud(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val url = request.requestUrl ?: return fail(400, "Bad request line")
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() }
        synchronized(this) {
            when ("${request.method} ${url.encodedPath}") {
                "POST /v1/pair/start" -> {
                    val code = (1..6).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
                    val pairing = Pairing(UUID.randomUUID().toString(), UUID.randomUUID().toString(), code, body)
                    pairings[pairing.id] = pairing
                    return json(JSONObject().put("request_id", pairing.id).put("secret", pairing.secret).put("code", code).put("status", "pending"))
                }
                "GET /v1/pair/status" -> {
                    val pairing = pairings[url.queryParameter("id")] ?: return fail(404, "Unknown pairing request")
                    if (pairing.secret != bearer) return fail(403, "Wrong pairing secret")
                    val token = pairing.token ?: return json(JSONObject().put("status", "pending"))
                    return json(JSONObject().put("status", "approved").put("token", token))
                }
            }
            if (request.method == "GET" && url.encodedPath.startsWith("/files/")) {
                val file = files[url.pathSegments.last()] ?: return fail(404, "No such file")
                return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().apply { write(file.readBytes()) })
            }
            val token = bearer ?: ""
            val device = devices[token] ?: return fail(401, "Unknown or revoked device token")
            return when ("${request.method} ${url.encodedPath}") {
                "GET /v1/device/profile" -> json(JSONObject().put("name", device.name)
                    .put("usage", JSONObject().put("used", device.relayed).put("limit", USAGE_LIMIT)))
                "POST /v1/device/identity" -> {
                    device.installationHash = body.optString("installation_hash"); json(JSONObject().put("ok", true))
                }
                "POST /v1/device/unpair" -> {
                    devices.remove(token); sockets.remove(token)?.close(1000, "unpaired"); json(JSONObject().put("ok", true))
                }
                "POST /v1/device/rename" -> {
                    val name = body.optString("name").trim()
                    if (name.isEmpty()) fail(400, "Name required") else { device.name = name; json(JSONObject().put("ok", true).put("name", name)) }
                }
                "GET /v1/agent" -> MockResponse().withWebSocketUpgrade(Agent(token))
                else -> fail(404, "No such route")
            }
        }
    }

    private inner class Agent(val token: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@CloudStandIn) { sockets.remove(token); sockets[token] = webSocket }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val reply = runCatching { JSONObject(text) }.getOrNull() ?: return
            replies[reply.optInt("id", -1)]?.complete(reply)
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone(webSocket) }
        private fun gone(webSocket: WebSocket) { synchronized(this@CloudStandIn) { sockets.remove(token, webSocket) } }
    }

    private fun operator(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl!!
        when ("${request.method} ${url.encodedPath}") {
            "GET /pairings" -> json(pending().toString(2))
            "POST /approve" -> json(approve(url.queryParameter("code") ?: throw IllegalArgumentException("code= required")).toString(2))
            "GET /tools" -> json(listTools().toString(2))
            "POST /call" -> json(callTool(url.queryParameter("name") ?: throw IllegalArgumentException("name= required"),
                JSONObject(request.body.readUtf8().ifBlank { "{}" })).toString(2))
            "POST /serve" -> json(serve(File(url.queryParameter("path") ?: throw IllegalArgumentException("path= required"))).toString(2))
            else -> fail(404, "Routes: GET /pairings, POST /approve?code=, GET /tools, POST /call?name= (body: arguments JSON), POST /serve?path=")
        }
    } catch (e: Exception) { fail(400, e.message ?: e.javaClass.simpleName) }

    companion object {
        /** Starts the cloud (loopback, HTTPS behind CONNECT) and the operator side on [operatorPort] (0: any free one). */
        fun start(operatorPort: Int = 0, dir: File = File("target", "cloud-standin")): CloudStandIn =
            CloudStandIn(dir).apply { begin(operatorPort) }
        private const val PASSWORD = "stand-in"
        private const val USAGE_LIMIT = 1000
        private const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
