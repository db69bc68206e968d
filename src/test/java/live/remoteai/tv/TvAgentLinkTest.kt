package live.remoteai.tv

import live.remoteai.tv.stubs.CloudStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvAgentLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var cloud: CloudStandIn

    @Before fun start() { cloud = CloudStandIn.start() }
    @After fun stop() { TvAgentLink.stop(app); cloud.close() }

    private fun pair(name: String): String {
        val start = CloudApi.startPairing(name, app)
        val id = start.getString("request_id"); val secret = start.getString("secret")
        assertEquals("pending", CloudApi.checkPairing(id, secret).getString("status"))
        cloud.approve(start.getString("code"))
        return CloudApi.checkPairing(id, secret).getString("token")
    }

    private fun await(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) { check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }; Thread.sleep(50) }
    }

    @Test fun pairingProfileRenameAndUnpair() {
        val start = CloudApi.startPairing("Living room TV", app)
        val wrong = assertThrows(IllegalStateException::class.java) { CloudApi.checkPairing(start.getString("request_id"), "not-the-secret") }
        assertEquals("Server returned HTTP 403", wrong.message)
        val token = pair("Living room TV")
        assertTrue(CloudApi.bindExistingDevice(app, token))
        val profile = CloudApi.getProfile(token)
        assertEquals("Living room TV", profile.getString("name"))
        assertEquals(0, profile.getJSONObject("usage").getInt("used"))
        assertEquals("Den", CloudApi.renameDevice(token, "  Den "))
        assertEquals("Den", CloudApi.getProfile(token).getString("name"))
        assertTrue(CloudApi.revokePairing(token))
        val refused = assertThrows(IllegalStateException::class.java) { CloudApi.getProfile(token) }
        assertEquals("Server returned HTTP 401", refused.message)
    }

    @Test fun linkAnswersToolsAndForgetsRevokedToken() {
        val token = pair("Kitchen TV")
        TvAgentLink.storeToken(app, token); TvAgentLink.start(app)
        await("the link") { TvAgentLink.connected }
        val listed = cloud.listTools().getJSONObject("result").getJSONArray("tools")
        val expected = TvTools(app).inventory().getJSONArray("tools")
        assertEquals((0 until expected.length()).map { expected.getJSONObject(it).getString("name") },
            (0 until listed.length()).map { listed.getJSONObject(it).getString("name") })
        val info = cloud.callTool("tv.get_info", JSONObject()).getJSONObject("result")
        assertTrue(info.toString(), info.getBoolean("ok"))
        assertEquals(1, CloudApi.getProfile(token).getJSONObject("usage").getInt("used"))
        assertEquals(-32601, cloud.rpc("resources/list").getJSONObject("error").getInt("code"))
        // Revoked from elsewhere: the cloud drops the socket, the retry is refused with 401 and the token goes.
        assertTrue(CloudApi.revokePairing(token))
        await("the token to be forgotten") { TvAgentLink.token(app) == null }
        assertFalse(TvAgentLink.connected)
    }
}
