package live.remoteai.tv

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The paired TV's socket to the cloud agent. It answers the agent's JSON-RPC 2.0 requests with the
 * process's one TvTools and stays open while a token is stored.
 */
object TvAgentLink {
    private const val PREFS = "remoteai.pairing"
    private const val RETRY_MS = 5_000L
    private val work = Executors.newCachedThreadPool { Thread(it, "remoteai-agent-call").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "remoteai-agent-retry").apply { isDaemon = true } }
    private var tools: TvTools? = null
    private var socket: WebSocket? = null
    @Volatile var connected = false; private set
    /** Told every change of connected, and when a 401 forgets the token; called off the main thread. */
    @Volatile var listener: ((Boolean) -> Unit)? = null

    fun token(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null)

    /** Keeps the token that pairing returned, or forgets it with null. */
    fun storeToken(context: Context, token: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (token == null) remove("token") else putString("token", token)
        }.commit()
    }

    /** Opens the socket when a token is stored and none is open, refreshing the device profile first. */
    @Synchronized fun start(context: Context) {
        val app = context.applicationContext
        if (socket != null || token(app) == null) return
        work.execute { TvDeviceProfile(app).refresh() }
        open(app)
    }

    /** On unpair: forgets the token and closes the socket. */
    @Synchronized fun stop(context: Context) {
        storeToken(context, null)
        socket?.close(1000, "unpaired"); socket = null
        changed(false)
    }

    @Synchronized private fun open(app: Context) {
        val token = token(app) ?: return
        socket = CloudApi.client.newWebSocket(CloudApi.agentRequest(token), Listener(app))
    }

    private fun changed(now: Boolean) { connected = now; listener?.invoke(now) }

    /** Only the current socket's events count; a dropped one is retried after RETRY_MS while a token is stored. */
    @Synchronized private fun dropped(webSocket: WebSocket, app: Context, unauthorized: Boolean) {
        if (webSocket !== socket) return
        socket = null
        if (unauthorized) storeToken(app, null)
        else timer.schedule({ synchronized(this) { if (socket == null) open(app) } }, RETRY_MS, TimeUnit.MILLISECONDS)
        changed(false)
    }

    @Synchronized private fun tools(app: Context): TvTools = tools ?: TvTools(app).also { tools = it }

    private fun answer(webSocket: WebSocket, app: Context, text: String) {
        var id: Any? = null
        val reply = try {
            val request = JSONObject(text)
            // A notification (no id) takes no reply.
            id = request.opt("id") ?: return
            val params = request.optJSONObject("params") ?: JSONObject()
            when (val method = request.optString("method")) {
                "tools/list" -> JSONObject().put("result", tools(app).inventory())
                "tools/call" -> JSONObject().put("result",
                    tools(app).call(params.getString("name"), params.optJSONObject("arguments") ?: JSONObject()))
                else -> rpcError(-32601, "Method not found: $method")
            }
        } catch (e: Exception) { rpcError(-32603, e.message ?: e.javaClass.simpleName) }
        webSocket.send(reply.put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL).toString())
    }

    private fun rpcError(code: Int, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    private class Listener(private val app: Context) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(TvAgentLink) { if (webSocket === socket) changed(true) }
        }
        // Tool calls can be slow, so they run on the work pool, not on the socket's reader thread.
        override fun onMessage(webSocket: WebSocket, text: String) { work.execute { answer(webSocket, app, text) } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null); dropped(webSocket, app, false)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            dropped(webSocket, app, response?.code == 401)
        }
    }
}
