/*
 * Runs a one-shot self-test of the tool registry and engine and records named pass/fail checks in
 * a JSON array. The summary is written to noBackupFilesDir as rea-original-mcp-cleanup-qa.json.
 * Checks run in order against TvTools, ReaOfficialCatalog and CommanderEngine. An engine self-test
 * job is then queued and polled until it leaves the queued or running state or five minutes pass.
 * A throwable stops the remaining checks, but the summary is still written with an error field.
 * The polling sleeps on the calling thread.
 */
package live.remoteai.tv

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ReaMcpDispatchQa {
    /**
     * Each check is appended and also logged as name=passed, so progress is visible even if the
     * report write fails.
     */
    private fun add(array: JSONArray, name: String, passed: Boolean, detail: Any?) {
        array.put(JSONObject().put("name", name).put("passed", passed).put("detail", detail))
        Log.i("RemoteAI-ReaMcpQA", "$name=$passed")
    }

    fun run(context: Context) {
        val result = JSONObject().put("build", BuildConfig.VERSION_NAME).put("check", "original_REA_MCP_and_Desktop_Commander")
        val checks = JSONArray()
        try {
            val tools = TvTools(context)
            val inventory = tools.inventory().getJSONArray("tools")
            val official = ReaOfficialCatalog(context)
            // Set of every inventory tool name, used for the membership checks that follow.
            val names = mutableSetOf<String>().apply {
                for (index in 0 until inventory.length()) add(inventory.getJSONObject(index).getString("name"))
            }
            val allReaPresent = official.names().all { it in names }
            // The detail is the count actually found; for example, 230 would mean four official
            // names are missing.
            add(checks, "all_234_real_REA_names", allReaPresent, official.names().count { it in names })

            val commander = CommanderEngine(context)
            val commanderNames = mutableListOf<String>()
            for (index in 0 until commander.tools.length()) commanderNames.add(commander.tools.getJSONObject(index).getString("name"))
            // Passes only on an exact count of 25, so both extra and missing commander tools fail.
            add(checks, "desktop_commander_complete_25", commanderNames.size == 25, commanderNames.size)
            add(checks, "desktop_commander_all_preserved", commanderNames.all { it in names }, commanderNames.size)
            val nativeInfo = tools.call("tv.get_info", JSONObject())
            add(checks, "native_tv_controls_preserved", nativeInfo.optBoolean("ok"), nativeInfo.optJSONObject("result")?.optString("android_version"))

            val list = tools.call("list_directory", JSONObject().put("path", context.filesDir.absolutePath))
            add(checks, "actual_desktop_commander_file_tool_executed", list.optBoolean("ok"), list.toString().take(500))

            val schema = tools.call("rea.tools.schema", JSONObject().put("name", "inspect_elf_notes"))
            // Valid only if the call succeeded and the returned contract names the same tool that
            // was requested.
            val schemaValid = schema.optBoolean("ok") &&
                schema.optJSONObject("result")?.optJSONObject("contract")?.optString("name") == "inspect_elf_notes"
            add(checks, "upstream_REA_input_schema_preserved", schemaValid, "Original inspector tool schema")

            val status = tools.call("rea.engine.status", JSONObject())
            add(checks, "original_Node_binary_present", status.optJSONObject("result")?.optBoolean("node_binary_present") == true, status.optJSONObject("result")?.optString("node_required"))

            val dispatch = tools.call("rea.engine.selftest", JSONObject())
            val jobId = dispatch.optJSONObject("result")?.optString("job_id", "") ?: ""
            // Only a 36-character job id counts as queued, and the same test gates the polling
            // below.
            add(checks, "real_REA_MCP_tool_queued", dispatch.optBoolean("ok") && jobId.length == 36, jobId)
            if (jobId.length == 36) {
                val started = System.currentTimeMillis()
                var job = ReaMcpEngine.jobStatus(context, jobId)
                // Polls every 2 s for at most 300 000 ms (five minutes), roughly 150 status reads;
                // a job still queued or running at the deadline fails the next check.
                while (job.optString("state") in setOf("queued", "running") &&
                    System.currentTimeMillis() - started < 300_000
                ) {
                    Thread.sleep(2_000)
                    job = ReaMcpEngine.jobStatus(context, jobId)
                }
                add(checks, "original_MCP_tool_completed", job.optString("state") == "succeeded", job.toString().take(900))
                if (job.optString("state") == "succeeded") {
                    // Reads the start of the job output and then requires both markers in that
                    // chunk.
                    val chunk = ReaMcpEngine.jobRead(context, jobId, 0, 18_000).optString("upstream_mcp_result_chunk")
                    add(checks, "original_MCP_ELF_provenance", chunk.contains("inspect_elf_notes") && chunk.contains("rea-elf-notes"), chunk.take(450))
                }
                // The elapsed time includes the whole polling wait, not just execution.
                result.put("rea_job_id", jobId).put("startup_and_execution_elapsed_ms", System.currentTimeMillis() - started)
            }
        } catch (throwable: Throwable) {
            result.put("error", throwable.toString())
            Log.e("RemoteAI-ReaMcpQA", "QA failed", throwable)
        }
        result.put("checks", checks)
        // Counts passed entries; a throw partway through leaves fewer recorded checks, not failed
        // ones.
        var passed = 0
        for (index in 0 until checks.length()) if (checks.getJSONObject(index).optBoolean("passed")) passed += 1
        // ok is true only when every recorded check passed and nothing threw.
        result.put("passed", passed).put("total", checks.length()).put("ok", passed == checks.length() && !result.has("error"))
        // Overwrites any previous report with indented JSON.
        File(context.noBackupFilesDir, "rea-original-mcp-cleanup-qa.json").writeText(result.toString(2))
        Log.i("RemoteAI-ReaMcpQA", "COMPLETE $passed/${checks.length()}")
    }
}
