/*
 * Runs UpdateManager's check, download and install paths against a local HTTP server started for
 * each test. The server records every requested path in hits. It answers /update.json with a
 * descriptor built from the mutable version and apkUrl fields, and answers every other path with
 * 200,000 zero bytes. Both kinds of response use the status in code. Tests change these fields
 * between steps to steer the app, then wait for the resulting dialog or toast. Package files live
 * in the update folder under the app's external downloads directory.
 */
package com.taltador.studentaffairs

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import com.taltador.studentaffairs.ui.SettingsFragment
import com.taltador.studentaffairs.util.UpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * The list is synchronized because the server's handler thread appends to it while the test
     * thread reads it.
     */
    private val hits = Collections.synchronizedList(mutableListOf<String>())
    private var code = 200
    private var version = 10
    private var apkUrl = "app-v10.apk"
    /**
     * Port 0 lets the system choose a free port, and base is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            val b = if (ex.requestURI.path == "/update.json")
                """{"versionCode":$version,"versionName":"1.6.0","url":"$apkUrl","size":200000}""".toByteArray()
            else ByteArray(200_000)
            // The declared length matches the body, and closing the body completes the response.
            ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Stops each test's server so that its port and threads are released.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun checkFromSettingsPromptsNewerSaysLatestOrShowsError() {
        val s = launchApp().tab<SettingsFragment>(R.id.nav_settings)
        s.requireView().findViewById<EditText>(R.id.etServer).setText(base)
        s.click(R.id.btnSaveServer)
        s.click(R.id.btnCheckUpdate)
        prompt()
        version = 9
        // A server version equal to the installed versionCode 9 gives the up-to-date toast, and a
        // 404 shows the status code. Each check requests only the descriptor.
        check(s, "已是最新版本")
        code = 404
        check(s, "404")
        assertEquals(listOf("/update.json", "/update.json", "/update.json"), hits)
    }

    @Test
    fun launchCheckIsSilentUnlessNewer() {
        UpdateManager.setServerUrl(RuntimeEnvironment.getApplication(), base)
        // At launch, both a failing response and a version that is not newer are checked silently.
        // Only a newer version prompts.
        for ((c, v) in listOf(404 to 10, 200 to 9)) {
            code = c; version = v; hits.clear()
            launchApp()
            // Waiting for the single request and then settling gives the app time to show anything
            // before the test asserts that nothing appeared.
            waitUntil { hits.size == 1 }
            settle()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            assertNull(ShadowToast.getLatestToast())
        }
        code = 200; version = 10
        launchApp()
        prompt()
    }

    @Test
    fun downloadAlwaysEndsInFailureDialogAndDeletesThePartialFile() {
        UpdateManager.setServerUrl(RuntimeEnvironment.getApplication(), base)
        val a = launchApp()
        // A leftover file with the download's target name must be gone after the download fails.
        val partial = File(updateDir(a), "update-v10.apk").apply { writeText("old") }
        val p = prompt()
        assertEquals("1.5.0\n安装包大小：", shadowOf(p).message)
        assertEquals(View.GONE, p.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        // The hidden positive button still starts the download. The descriptor's relative url is
        // resolved against the server address, so the request goes to /app-v10.apk.
        p.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val f = failure()
        assertTrue(shadowOf(f).message.startsWith(" MessageDigest not available\n\n请确认"))
        assertEquals(listOf("/update.json", "/app-v10.apk"), hits)
        assertFalse(partial.exists())
    }

    @Test
    fun downloadTakesAbsoluteUrlAsGivenAndFailureRetries() {
        UpdateManager.setServerUrl(RuntimeEnvironment.getApplication(), base)
        // An absolute url in the descriptor is requested as given rather than joined to the server
        // address.
        apkUrl = "$base/abs/x.apk"
        launchApp()
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The failure dialog's positive button retries the same download, which produces a third
        // request.
        failure().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { hits.size == 3 }
        failure()
        assertEquals(listOf("/update.json", "/abs/x.apk", "/abs/x.apk"), hits)
    }

    @Test
    fun installAsksForUnknownSourcesThenInstallsLatestPackageOnResume() {
        val c = launchController()
        val a = c.get()
        val pm = shadowOf(a.packageManager)
        // Without permission to install unknown apps, install first opens that setting for this
        // package.
        pm.setCanRequestPackageInstalls(false)
        // v10 is given an old modified time, leaving v11 as the package that install is expected
        // to open.
        File(updateDir(a), "update-v10.apk").apply { writeBytes(ByteArray(100_000)); setLastModified(1_000_000) }
        File(updateDir(a), "update-v11.apk").writeBytes(ByteArray(100_000))
        a.tab<SettingsFragment>(R.id.nav_settings).click(R.id.btnInstallApk)
        val ask = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        assertEquals("package:com.taltador.studentaffairs", ask.dataString)
        // Resuming without permission starts nothing. Once permission is granted, the next resume
        // starts the install, and a later resume does not repeat it.
        c.pause().resume()
        assertNull(shadowOf(a).nextStartedActivity)
        pm.setCanRequestPackageInstalls(true)
        c.pause().resume()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        assertEquals("com.taltador.studentaffairs.fileprovider", i.data!!.authority)
        assertTrue(i.data!!.path!!.endsWith("/update-v11.apk"))
        c.pause().resume()
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun installNeedsACompleteApkAndBlankServerChecksNothing() {
        val a = launchApp()
        val s = a.tab<SettingsFragment>(R.id.nav_settings)
        // A .tmp file does not count as a downloaded package. A 99,999-byte .apk is rejected as
        // incomplete, while 100,000 bytes was accepted in the install test.
        File(updateDir(a), "update-v10.tmp").writeBytes(ByteArray(200_000))
        s.click(R.id.btnInstallApk)
        assertEquals("没有已下载的安装包，请先检查更新", ShadowToast.getTextOfLatestToast())
        File(updateDir(a), "update-v10.apk").writeBytes(ByteArray(99_999))
        s.click(R.id.btnInstallApk)
        assertEquals("安装包不存在或不完整，请重新下载", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
        // With no server address saved, pressing check shows an empty toast.
        s.click(R.id.btnCheckUpdate)
        assertEquals("", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Presses check and waits for the expected toast, because the result arrives asynchronously.
     */
    private fun check(s: SettingsFragment, toast: String) {
        s.click(R.id.btnCheckUpdate)
        waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * Waits for the update prompt and checks that its title is the server's versionName.
     */
    private fun prompt(): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog().also { assertEquals("1.6.0", shadowOf(it).title) }
    }

    /**
     * The failure dialog is recognised as a showing dialog with an empty title, which tells it
     * apart from the prompt titled 1.6.0.
     */
    private fun failure(): AlertDialog {
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == "" } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Creates the update folder when needed, so tests can place package files there before the app
     * looks.
     */
    private fun updateDir(a: MainActivity) =
        File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update").apply { mkdirs() }
}
