/*
 * Guards Commander writes. Every call first requires the durable backup status to report verified,
 * and when a target file is given, it also rejects paths under two protected directories and
 * protected backup file names.
 */
package live.remoteai.tv

import android.content.Context
import java.io.File

class CommanderBackupGate(private val context: Context) {
    private val root = context.filesDir.canonicalFile
    private val protectedPrefixes = listOf(File(root, "original-experience").absolutePath, File(root, "original-system").absolutePath)
    fun requireAllowed(target: File? = null) {
        val status = TvDurableBackup(context).status()
        if (!status.optBoolean("verified", false)) throw SecurityException("Mandatory first-ever original backup must be verified before Commander writes")
        if (target == null) return
        val path = target.canonicalFile.absolutePath
        // Paths are canonicalized first, and the prefix test appends a separator, so a sibling
        // such as original-system2 does not match.
        val isReceipt = protectedPrefixes.any { path == it || path.startsWith(it + File.separator) }
        val name = target.name
        val isProtectedName = Regex("""RemoteAI-Original-TV-[a-fA-F0-9]{24}\.json""").matches(name) || name == "original-manifest.json"
        if (isReceipt || isProtectedName) throw SecurityException("Immutable first-ever original backup is protected")
    }
}
