package live.remoteai.tv

import org.json.JSONObject

/** The app starts no screen capture and never asks for MediaProjection. */
object TvScreenCapture {
    fun status(): JSONObject = JSONObject().put("active", false)
        .put("requires_owner_media_projection_approval", true)
        .put("note", "No screen capture is active; one would need the owner's MediaProjection approval.")
}
