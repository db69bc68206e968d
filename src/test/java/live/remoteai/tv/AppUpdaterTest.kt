/*
 * Checks AppUpdater end to end under Robolectric. It builds real APKs from the app's manifest and
 * resources, serves them through CloudStandIn, and drives prepare, commitPrepared and the
 * install-result broadcast. The installed package is given a known signing certificate so that the
 * signature and version checks can accept or refuse each update.
 */
package live.remoteai.tv

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.android.apksig.ApkSigner
import java.io.File
import java.nio.file.Files
import live.remoteai.tv.stubs.CloudStandIn
import live.remoteai.tv.stubs.ShadowApkSigners.Companion.signedBy
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("update").toFile()

    /** This repository's app at [version], packaged by aapt as the README's update commands do and signed with [key]. */
    private fun apk(version: Int, key: HeldCertificate): File {
        // Only the versionCode attribute changes. If the manifest stops carrying exactly
        // versionCode="49", the replace does nothing and every built APK keeps the manifest's
        // code.
        File(dir, "AndroidManifest.xml").writeText(File("src/main/AndroidManifest.xml").readText().replace("versionCode=\"49\"", "versionCode=\"$version\""))
        val unsigned = File(dir, "unsigned.apk")
        // Needs aapt on the PATH and framework-res at this path. -0 arsc stores resources.arsc
        // uncompressed, and a nonzero exit fails the assertion below.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-0", "arsc", "-M", "$dir/AndroidManifest.xml", "-S", "src/main/res",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())
        return File(dir, "update.apk").also {
            // Signs with a single signer, whose certificate chain has one certificate, for minimum
            // SDK 26.
            ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("remoteai", key.keyPair.private, listOf(key.certificate)).build()))
                .setInputApk(unsigned).setOutputApk(it).setMinSdkVersion(26).build().sign()
        }
    }

    @Test fun updateSignedByTheInstalledKeyInstallsAndAnotherKeyIsRefused() {
        val installed = HeldCertificate.Builder().rsa2048().build()
        // Gives the installed package the same certificate that signs the accepted update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signedBy(listOf(installed.certificate), 2)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val updater = AppUpdater(app)
        CloudStandIn.start().use { cloud ->
            fun prepare(version: Int, key: HeldCertificate) = cloud.serve(apk(version, key)).let { updater.prepare(it.getString("url"), it.getString("sha256")) }
            assertEquals(50L, prepare(50, installed).getJSONObject("update").getLong("new_version_code"))
            assertEquals("installation_requested", updater.commitPrepared().getString("status"))
            // Android's answer once the owner confirms.
            app.sendBroadcast(Intent(InstallResultReceiver.ACTION_UPDATE_RESULT).setPackage(app.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            // Runs the queued broadcast on the main looper so that the receiver updates the state
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("installed", updater.state().getString("state"))
            // A fresh RSA key at the newer code 50 must be refused on the signature alone.
            val other = assertThrows(SecurityException::class.java) { prepare(50, HeldCertificate.Builder().rsa2048().build()) }
            assertEquals("Update signing certificate does not match installed Remote AI TV", other.message)
            // The installed key at 49, the manifest's own code, must be refused as not newer.
            val same = assertThrows(IllegalArgumentException::class.java) { prepare(49, installed) }
            assertEquals("Update must have a newer version code", same.message)
        }
    }
}
