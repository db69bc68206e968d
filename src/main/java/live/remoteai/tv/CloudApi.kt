/*
 * Wraps the device's blocking JSON HTTP calls to one backend, plus the request that opens its
 * agent WebSocket. Pairing starts with startPairing, which sends a hashed installation identity,
 * and checkPairing then polls by request id with a bearer secret. The remaining calls authenticate
 * with a bearer token. Every response passes through send, which throws on a non-2xx status and
 * otherwise parses the body as a JSON object, so on Android these calls belong off the main
 * thread.
 */
package live.remoteai.tv

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object CloudApi {
    const val BASE = "https://mcp.remoteai.live"
    /**
     * Uses the same host as BASE with the scheme swapped to wss.
     */
    val AGENT_SOCKET = "wss://${BASE.removePrefix("https://")}/v1/agent"
    val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS).readTimeout(14, TimeUnit.SECONDS).writeTimeout(14, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).retryOnConnectionFailure(true).build()

    /**
     * The body is read before the status check, and use closes the response on both paths; a body
     * that is not a JSON object makes the JSONObject constructor throw.
     */
    private fun send(request: Request): JSONObject = client.newCall(request).execute().use { r ->
        val text = r.body?.string().orEmpty()
        if (!r.isSuccessful) throw IllegalStateException("Server returned HTTP ${r.code}")
        JSONObject(text)
    }

    /**
     * Derives a 64-character lowercase hex SHA-256 id. It uses the platform Android ID when that
     * ID is usable, and otherwise a random UUID stored once in private preferences, so the value
     * survives restarts but not cleared app data. The two kinds of seed carry different prefixes.
     */
    private fun installationHash(context: Context): String {
        val prefs = context.getSharedPreferences("remoteai.install_identity", Context.MODE_PRIVATE)
        val platformId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf {
            // Blank ids and two fixed placeholder values count as unusable and fall back to the
            // stored local id.
            it.isNotBlank() && it != "9774d56d682e549c" && it != "0000000000000000"
        }
        val seed = if (platformId != null) {
            "remoteai.android-tv.v1:$platformId"
        } else {
            val local = prefs.getString("local_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("local_id", it).apply()
            }
            "remoteai.install.v1:$local"
        }
        // Each byte is masked to 0..255 so that negative bytes format as exactly two hex digits;
        // for example, -1 becomes ff.
        return MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
    }

    fun startPairing(name: String, context: Context): JSONObject {
        // The name is cut to 64 characters here, while renameDevice also trims whitespace before
        // cutting.
        val body = JSONObject()
            .put("name", name.take(64))
            .put("platform", "android_tv")
            .put("installation_hash", installationHash(context))
            .toString().toRequestBody("application/json".toMediaType())
        return send(Request.Builder().url("$BASE/v1/pair/start").post(body).build())
    }

    fun checkPairing(requestId: String, secret: String): JSONObject {
        val url = "$BASE/v1/pair/status".toHttpUrl().newBuilder().addQueryParameter("id", requestId).build()
        return send(Request.Builder().url(url).header("Authorization", "Bearer $secret").get().build())
    }

    fun getProfile(token: String): JSONObject =
        send(Request.Builder().url("$BASE/v1/device/profile").header("Authorization", "Bearer $token").get().build())

    fun bindExistingDevice(context: Context, token: String): Boolean {
        val body = JSONObject().put("installation_hash", installationHash(context)).toString()
            .toRequestBody("application/json".toMediaType())
        return send(Request.Builder().url("$BASE/v1/device/identity").header("Authorization", "Bearer $token")
            .post(body).build()).optBoolean("ok")
    }

    fun revokePairing(token: String): Boolean {
        val request = Request.Builder().url("$BASE/v1/device/unpair").header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody("application/octet-stream".toMediaType())).build()
        return send(request).optBoolean("ok")
    }

    /**
     * Returns the name the server echoes back, or the caller's untrimmed input if the response has
     * no name field.
     */
    fun renameDevice(token: String, name: String): String {
        val body = JSONObject().put("name", name.trim().take(64)).toString()
            .toRequestBody("application/json".toMediaType())
        return send(Request.Builder().url("$BASE/v1/device/rename")
            .header("Authorization", "Bearer $token").post(body).build()).optString("name", name)
    }

    fun agentRequest(token: String): Request = Request.Builder().url(AGENT_SOCKET)
        .header("Authorization", "Bearer $token").header("X-RemoteAI-Agent-Version", BuildConfig.VERSION_NAME).build()
}
