/*
 * Exercises the settings screen. It covers saving the update server address and the version line,
 * sharing the installed package through a chooser, and the fallbacks when no app accepts the
 * package or copying it fails. Tests fake share targets by registering activities with the shadow
 * package manager. They read started intents from the shadow activity and read results from toasts
 * and the clipboard. The saved address is read back through UpdateManager.getServerUrl.
 */
package com.taltador.studentaffairs

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltador.studentaffairs.ui.SettingsFragment
import com.taltador.studentaffairs.util.UpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * MIME type of Android packages, used both by the share intent and by the fake receivers'
     * filters.
     */
    private val apk = "application/vnd.android.package-archive"

    @Test
    fun savesServerAddressAndShowsVersion() {
        val a = launchApp()
        val s = a.tab<SettingsFragment>(R.id.nav_settings)
        assertEquals("当前版本：1.5.0（versionCode 9）", s.text(R.id.tvVersion))
        // An address without an http or https scheme is rejected and leaves the stored address
        // empty. Surrounding spaces are trimmed from an accepted address.
        save(s, "127.0.0.1:8080")
        assertEquals("地址需以 http:// 或 https:// 开头", ShadowToast.getTextOfLatestToast())
        assertEquals("", UpdateManager.getServerUrl(a))
        save(s, " http://127.0.0.1:8080 ")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("http://127.0.0.1:8080", UpdateManager.getServerUrl(a))
        // Leaving the tab and returning must show the saved address in the field again.
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_home
        assertEquals("http://127.0.0.1:8080", a.tab<SettingsFragment>(R.id.nav_settings).text(R.id.etServer))
    }

    @Test
    fun sharesInstalledPackageToWeChat() {
        val a = launchApp()
        // With this package able to receive the package type, the send intent is addressed to it
        // by package.
        receiver(a, "com.tencent.mm")
        val s = a.tab<SettingsFragment>(R.id.nav_settings)
        save(s, "http://127.0.0.1:8080")
        val send = share(s).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mm", send.`package`)
        assertEquals(apk, send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.taltador.studentaffairs.fileprovider", uri.authority)
        // The stream URI goes through the app's FileProvider, and the copied file is named by app
        // title and version.
        assertTrue(uri.path!!.endsWith("学员事务登记_v1.5.0.apk"))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!
            .contains("下载链接：http://127.0.0.1:8080/student_affairs_v1.5.0.apk"))
        val src = File(a.packageManager.getApplicationInfo(a.packageName, 0).sourceDir)
        // The copy in the share folder must have the same length as the installed package file.
        assertEquals(src.length(), File(shareDir(a), "学员事务登记_v1.5.0.apk").length())
    }

    @Test
    fun shareFallbacksCopyLinkAndPackageLocation() {
        val a = launchApp()
        val s = a.tab<SettingsFragment>(R.id.nav_settings)
        // When no app can receive the package type, the chooser wraps a plain-text share.
        assertEquals("text/plain", share(s).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        receiver(a, "com.example.chat")
        val any = share(s).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // An app that handles the package type but is not the preferred package gets an untargeted
        // package share.
        assertEquals(apk to null, any.type to any.`package`)

        s.click(R.id.btnCopyLink)
        assertEquals("请先在上方填写更新服务器地址（电脑 IP+端口）", ShadowToast.getTextOfLatestToast())
        // A trailing slash on the saved address is not doubled when the file name is appended to
        // the link.
        save(s, "http://127.0.0.1:8080/")
        s.click(R.id.btnCopyLink)
        assertEquals("http://127.0.0.1:8080/student_affairs_v1.5.0.apk", clip(a))

        // Replacing the share folder with a plain file makes the package copy fail, which forces
        // the text fallback.
        shareDir(a).deleteRecursively(); shareDir(a).writeText("")
        s.click(R.id.btnShareWechat)
        waitUntil { clip(a).startsWith("学员事务登记（单机版）") }
        assertTrue(ShadowToast.showedToast("复制安装包失败，改发下载链接"))

        // The location dialog names the copy's full path under external storage, and its neutral
        // button copies that path.
        s.click(R.id.btnFileLocation)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(d).message.toString()
        val path = "${Environment.getExternalStorageDirectory().path}/Android/data/com.taltador.studentaffairs/files/Download/share/学员事务登记_v1.5.0.apk"
        assertTrue(msg.contains(path) && msg.contains("内部存储/Android/data/com.tencent.mm/Tencent/MicroMsg/Download/"))
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertEquals(path, clip(a))
    }

    /**
     * Types url into the address field and presses save, so validation runs as it would for a
     * user.
     */
    private fun save(s: SettingsFragment, url: String) {
        s.requireView().findViewById<EditText>(R.id.etServer).setText(url)
        s.click(R.id.btnSaveServer)
    }

    /**
     * Presses share and polls until an activity starts, because the package copy completes
     * asynchronously. The started intent must be a chooser, and its EXTRA_INTENT carries the
     * actual send intent.
     */
    private fun share(s: SettingsFragment): Intent {
        s.click(R.id.btnShareWechat)
        val sa = shadowOf(s.requireActivity())
        var i: Intent? = null
        waitUntil { sa.nextStartedActivity?.also { i = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, i!!.action)
        return i!!
    }

    /**
     * Registers a fake activity in pkg that accepts ACTION_SEND of the package type in the default
     * category, which is what intent resolution needs in order to find it.
     */
    private fun receiver(a: MainActivity, pkg: String) {
        val c = ComponentName(pkg, "$pkg.Share")
        shadowOf(a.packageManager).run {
            addActivityIfNotPresent(c)
            addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_SEND, apk).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /**
     * Folder under the app's external downloads directory where the share copy is written.
     */
    private fun shareDir(a: MainActivity) = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "share")

    /**
     * Returns the clipboard's first text, or an empty string when nothing has been copied.
     */
    private fun clip(a: MainActivity) =
        (a.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text ?: "").toString()
}
