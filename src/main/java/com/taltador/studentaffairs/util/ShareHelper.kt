/*
 * Gets the currently installed APK from its package source path and copies it into this app's
 * external files folder and, on a best-effort basis, into the public Download folder. It also
 * builds a share text that can include a download link on the server. It then sends the APK and
 * that text through a FileProvider URI, trying WeChat first, then any app that accepts it, and
 * finally plain text. The methods do not share any mutable state. A caller should run
 * copyInstalledApkToAppDir first and pass the File it returns to shareToWeChat. The path returned
 * by copyInstalledApkToPublicDownloads is what showFileLocationDialog expects as publicPath.
 */
package com.taltador.studentaffairs.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import com.taltador.studentaffairs.BuildConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 分享应用安装包：先把本机已安装的 APK 复制到应用可分享目录，
 * 再通过 FileProvider 发送 + 同时附上服务器直链。
 *
 * ★ 本机安装包路径说明：
 *  · 【应用私有目录】（分享发送就从这里来）：
 *        内部存储/Android/data/<包名>/files/Download/share/学员事务登记_v<版本>.apk
 *  · 【公共目录】会尝试写入并弹窗提示路径：
 *        内部存储/Download/学员事务登记_v<版本>.apk        （文件管理器里直接可见，Download 文件夹）
 *  · 弹窗中列出的微信收到安装包的常见位置：
 *        内部存储/Android/data/com.tencent.mm/Tencent/MicroMsg/Download/
 *        内部存储/WeiXin/
 *        部分机型：内部存储/Download/
 */
object ShareHelper {

    /**
     * The name depends only on VERSION_NAME. Repeated copies of the same version overwrite one
     * file, and each new version gets a separate file.
     */
    private fun apkFileName(): String = "学员事务登记_v${BuildConfig.VERSION_NAME}.apk"

    /** 线上直链：{serverUrl}/student_affairs_vX.Y.Z.apk */
    fun directApkLink(context: Context): String {
        val base = UpdateManager.getServerUrl(context).trimEnd('/')
        if (base.isBlank()) return ""
        return "$base/student_affairs_v${BuildConfig.VERSION_NAME}.apk"
    }

    /** 分享文本：版本信息 + 直链（让微信用户能直接点链接下载安装）。 */
    fun buildShareText(context: Context): String {
        val apkLink = directApkLink(context)
        return buildString {
            append("学员事务登记（单机版）当前版本 v${BuildConfig.VERSION_NAME} 安装包")
            // If directApkLink returned "", the download line is left out and only the version
            // line and the browser hint remain.
            if (apkLink.isNotBlank()) {
                append("\n下载链接：$apkLink")
            }
            append("\n（用手机浏览器打开链接即可下载安装；微信中点开链接后选「在浏览器打开」。）")
        }
    }

    /** 把已安装的当前版本 APK 复制到应用可分享目录。 */
    fun copyInstalledApkToAppDir(context: Context): File? {
        return try {
            // sourceDir is the base APK of this package, and only that single file is copied.
            val src = File(context.packageManager.getApplicationInfo(context.packageName, 0).sourceDir)
            val outDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "share")
            // The result of mkdirs is ignored. If the folder cannot be created, the
            // FileOutputStream below throws, and the catch turns that into null.
            if (!outDir.exists()) outDir.mkdirs()
            // shareToWeChat calls FileProvider.getUriForFile on this file, so this folder must be
            // covered by the provider's path configuration.
            val out = File(outDir, apkFileName())
            FileInputStream(src).use { input ->
                FileOutputStream(out).use { output ->
                    input.copyTo(output)
                }
            }
            out
        } catch (e: Exception) {
            e.printStackTrace()
            // Every failure (lookup, I/O or security) gives null, so callers must handle a missing
            // file.
            null
        }
    }

    /** 尝试把安装包复制到【公共】下载目录（文件管理器直接可见的 Download）。 */
    fun copyInstalledApkToPublicDownloads(context: Context): String? {
        val src = try {
            File(context.packageManager.getApplicationInfo(context.packageName, 0).sourceDir)
        } catch (e: Exception) {
            // If the package lookup fails, the method returns null before any storage work begins.
            return null
        }
        val name = apkFileName()
        return try {
            // On Android 10 and later the public Download folder is written through the MediaStore
            // Downloads collection. On older versions it is written directly as a file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = context.contentResolver
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // 已存在则复用旧 Uri（覆盖写入），避免同名出现多份
                val existing = cr.query(
                    collection,
                    arrayOf(MediaStore.Downloads._ID),
                    "${MediaStore.Downloads.DISPLAY_NAME}=?",
                    arrayOf(name),
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst())
                        // Column 0 is the only projected column, _ID, and it is appended to build
                        // the item URI. Only the first match is reused.
                        ContentUris.withAppendedId(collection, cursor.getLong(0))
                    else null
                }
                val uri = existing ?: run {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // Because run is inline, this return leaves copyInstalledApkToPublicDownloads
                    // with null if the insert fails.
                    cr.insert(collection, values) ?: return null
                }
                // Mode "rwt" truncates an existing entry, so an overwrite with a smaller APK
                // leaves no old trailing bytes.
                cr.openOutputStream(uri, "rwt")?.use { out ->
                    FileInputStream(src).use { input -> input.copyTo(out) }
                }
                "内部存储/Download/$name"
            } else {
                // Both branches return the same human-readable path for display, not a real
                // filesystem path.
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (!dir.exists()) dir.mkdirs()
                val dst = File(dir, name)
                FileInputStream(src).use { input ->
                    FileOutputStream(dst).use { output -> input.copyTo(output) }
                }
                "内部存储/Download/$name"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** 系统分享面板：text + APK(FileProvider)，优先直连微信。 */
    fun shareToWeChat(context: Context, file: File, linkText: String) {
        // getUriForFile throws IllegalArgumentException for files outside the provider's
        // configured paths. This call sits outside the try below, so that exception reaches the
        // caller.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.android.package-archive"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, linkText)
            putExtra(Intent.EXTRA_TITLE, "学员事务登记 v${BuildConfig.VERSION_NAME}")
            // This flag lets the receiving app read the content URI given in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val pm = context.packageManager
        val launch = when {
            // The probe runs on a copy, so that setPackage does not change sendIntent unless
            // WeChat actually resolves the send intent. If it does, the chooser is limited to
            // WeChat.
            pm.resolveActivity(Intent(sendIntent).setPackage("com.tencent.mm"), PackageManager.MATCH_DEFAULT_ONLY) != null -> {
                sendIntent.setPackage("com.tencent.mm")
                Intent.createChooser(sendIntent, "分享当前版本到微信")
            }
            // This case matches any installed app that handles an APK stream with ACTION_SEND.
            pm.resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) != null ->
                Intent.createChooser(sendIntent, "分享当前版本")
            else -> {
                // 没有应用能接收安装包时，降级为纯文本（含链接）
                val textIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, linkText)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                Intent.createChooser(textIntent, "分享当前版本（仅链接）")
            }
        }
        try {
            // Any launch failure is shown to the user as a long toast with the exception message
            // instead of crashing.
            context.startActivity(launch)
        } catch (e: Exception) {
            Toast.makeText(context, "无法调起分享：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun copyText(context: Context, text: String) {
        // The safe cast allows a missing clipboard service. In that case the text is shown in a
        // long toast so the user can still read it.
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (cb != null) {
            cb.setPrimaryClip(ClipData.newPlainText("StudentAffairs", text))
            Toast.makeText(context, "已复制：$text", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    /** 尝试在系统文件管理器里打开公共 Download 目录。 */
    fun openDownloadsInFileManager(context: Context) {
        try {
            // This is a Storage Access Framework document URI for the Download folder on primary
            // storage. Not every file manager handles it.
            val uri = Uri.parse(
                "content://com.android.externalstorage.documents/document/primary:Download"
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "在文件管理器中打开"))
        } catch (e: Exception) {
            Toast.makeText(context, "无法打开文件管理器，请手动进入「Download」目录查找",
                Toast.LENGTH_LONG).show()
        }
    }

    /** 弹窗给出"本机安装包在哪里"的说明（含复制路径 / 打开文件管理器）。 */
    fun showFileLocationDialog(activity: Activity, publicPath: String?) {
        // This path is built by hand to mirror getExternalFilesDir(DIRECTORY_DOWNLOADS)/share from
        // copyInstalledApkToAppDir. It is only displayed and copied to the clipboard, so if either
        // location changes, both must be updated.
        val privatePath = "${Environment.getExternalStorageDirectory().path}/Android/data/" +
                "${activity.packageName}/files/Download/share/${apkFileName()}"
        val msg = buildString {
            append("本应用保存 / 分享的安装包位置：\n")
            append("① 应用私有目录（分享用）：\n")
            append("$privatePath\n\n")
            // A null or blank publicPath is treated as a failed public copy, which is what
            // copyInstalledApkToPublicDownloads returns on failure.
            if (!publicPath.isNullOrBlank()) {
                append("② 公共下载目录（文件管理器可见）：\n")
                append("$publicPath\n\n")
            } else {
                append("② 公共下载目录：本机未成功写入（不影响使用；可改用上方链接分享）\n\n")
            }
            append("微信收到的安装包通常保存在：\n")
            append("• 内部存储/Android/data/com.tencent.mm/Tencent/MicroMsg/Download/\n")
            append("• 内部存储/WeiXin/\n")
            append("• 部分机型在 内部存储/Download/ 下\n\n")
            append("找到对应的 .apk 文件，点击即可安装。")
        }
        // The three buttons hand off to UpdateManager.installLatestDownloaded, copyText on the
        // private path, and openDownloadsInFileManager.
        AlertDialog.Builder(activity)
            .setTitle("本机安装包位置（辅助路径）")
            .setMessage(msg)
            .setPositiveButton("安装本应用更新包") { _, _ ->
                UpdateManager.installLatestDownloaded(activity)
            }
            .setNeutralButton("复制应用目录路径") { _, _ ->
                copyText(activity, privatePath)
            }
            .setNegativeButton("在文件管理器打开") { _, _ ->
                openDownloadsInFileManager(activity)
            }
            .show()
    }
}
