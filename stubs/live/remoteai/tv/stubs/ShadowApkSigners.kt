// STAND-IN, not part of the app: Android's reading of an APK's signers in PackageManager.getPackageArchiveInfo.
// With GET_SIGNATURES or GET_SIGNING_CERTIFICATES, Robolectric's answer is null. This Robolectric shadow, registered
// in robolectric.properties, reads the archive as Robolectric does without those flags and fills signatures and
// signingInfo from the APK's own signers, verified with apksig.
package live.remoteai.tv.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowApkSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        @Suppress("DEPRECATION") val signing = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
        // Robolectric keeps what it read from a path for the rest of the run, and the app prepares each update at
        // the same path: it reads a copy of its own.
        val copy = File.createTempFile("archive-", ".apk").also { File(archiveFilePath).copyTo(it, true) }
        val info = try { super.getPackageArchiveInfo(copy.path, flags and signing.inv()) } finally { copy.delete() }
        if (info == null || flags and signing == 0) return info
        // An APK whose signatures do not verify is not a package to Android.
        val result = ApkVerifier.Builder(File(archiveFilePath)).build().verify().takeIf { it.isVerified } ?: return null
        val scheme = when { result.isVerifiedUsingV3Scheme -> 3; result.isVerifiedUsingV2Scheme -> 2; else -> 1 }
        return info.signedBy(result.signerCertificates, scheme)
    }

    companion object {
        /** Gives [this] package the signers [certificates], as Android reports them with the signing flags. */
        @Suppress("DEPRECATION")
        fun PackageInfo.signedBy(certificates: List<X509Certificate>, scheme: Int): PackageInfo = apply {
            val signers = certificates.map { Signature(it.encoded) }
            signatures = signers.toTypedArray()
            signingInfo = SigningInfo(scheme, signers, certificates.map { it.publicKey }, null)
        }
    }
}
