/*
 * Loads a JSON array of tool contracts from an asset on first use and indexes each object by its
 * "name", keeping file order.
 */
package live.remoteai.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The REA tool contracts (name, description, inputSchema) from the app's asset, in file order. */
class ReaOfficialCatalog(private val context: Context) {
    private val contracts: Map<String, JSONObject> by lazy {
        try {
            val array = JSONArray(context.assets.open(ASSET).bufferedReader().use { it.readText() })
            LinkedHashMap<String, JSONObject>().apply {
                // A repeated name replaces the earlier object but keeps its first position. An
                // entry without a name throws, which fails the whole load.
                for (i in 0 until array.length()) array.getJSONObject(i).let { put(it.getString("name"), it) }
            }
        } catch (e: Exception) { throw IllegalStateException("REA catalog asset $ASSET is missing or unreadable: $e", e) }
    }

    fun names(): Set<String> = contracts.keys

    fun contains(name: String): Boolean = name in contracts

    fun contract(name: String): JSONObject = contracts[name] ?: throw IllegalArgumentException("Unknown original REA tool: $name")

    private companion object { const val ASSET = "rea_official_catalog.json" }
}
