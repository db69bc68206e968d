// STAND-IN, not part of the app: Android's document tree provider and picker, which Robolectric lacks.
// A DocumentsProvider over a local folder, registered with Robolectric under its own authority;
// treeUri hands the app a tree URI for a folder, as Android's picker does.
package live.remoteai.tv.stubs

import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

class LocalDocumentsProvider : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: DEFAULT_COLUMNS).apply { row(this, file(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DEFAULT_COLUMNS).apply {
            file(parentDocumentId).listFiles().orEmpty().sortedBy { it.name }.forEach { row(this, it) }
        }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        documentId.startsWith(parentDocumentId.trimEnd('/') + "/")

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val created = File(file(parentDocumentId), displayName)
        if (mimeType == Document.MIME_TYPE_DIR) created.mkdir() else created.createNewFile() || throw FileNotFoundException("Exists: $created")
        return created.absolutePath
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun file(documentId: String) = File(documentId).also { if (!it.exists()) throw FileNotFoundException(documentId) }

    private fun row(cursor: MatrixCursor, file: File) {
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to file.absolutePath,
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_FLAGS to if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE,
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    companion object {
        const val AUTHORITY = "live.remoteai.tv.stubs.documents"
        private val DEFAULT_COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS)

        /** Registers the provider with Robolectric's content resolver, as Android would from a system app. */
        fun install() {
            val info = ProviderInfo().apply {
                authority = AUTHORITY; exported = true; grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(info)
        }

        /** The tree URI that the picker would return for this folder. */
        fun treeUri(folder: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.canonicalFile.absolutePath)
    }
}

/**
 * Robolectric's content resolver calls a provider's pre-O query form, which DocumentsProvider refuses;
 * Android calls the Bundle form. Registered in robolectric.properties.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject lateinit var real: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}
