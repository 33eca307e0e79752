/*
 * Checks a configured server for a newer build, downloads the APK it names, verifies it and hands
 * it to the system installer. checkForUpdate reads update.json on a worker thread and parses it
 * into an UpdateInfo. Callers compare it with isNewer and call promptAndDownload; after
 * confirmation, download streams the file with a progress dialog, validates it, and calls
 * installApk. All UI work and callbacks are posted to the main looper. The PREFS file holds both
 * the server address and the pending-APK path, which installApk stores when install permission is
 * missing and tryInstallPending consumes after the user returns from settings.
 */
package com.taltador.studentaffairs.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.taltador.studentaffairs.BuildConfig
import com.taltador.studentaffairs.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 应用内升级管理器。
 *
 * 从「设置」里配置的更新服务器地址读取 update.json 判断有无新版本，
 * 并从它给出的地址下载完整 APK 安装包，校验通过后调起系统原生安装器覆盖安装。
 *
 * 下载后的校验（任何一条不过就中止并删除文件，绝不把残包交给安装器）：
 *   1. 实际下载字节数与 Content-Length 及 update.json 中的大小一致；
 *   2. 摘要与 update.json 中给出的值一致（若提供）；
 *   3. PackageManager 能解析且包名与本应用一致。
 *
 * 升级包存放在 app 专属外部目录，文件名带版本号。
 *
 * update.json 格式：
 * {
 *   "versionCode": 3,
 *   "versionName": "1.2",
 *   "url": "xxx-v3.apk",
 *   "size": 7000000,
 *   "notes": "更新说明"
 * }
 * "url" 可写相对路径（拼接在更新服务器地址之后）或以 http 开头的完整地址。
 */
object UpdateManager {

    /**
     * The same preferences file holds KEY_SERVER and KEY_PENDING_APK.
     */
    const val PREFS = "app_settings"
    const val KEY_SERVER = "update_server_url"

    /**
     * Trims on read as well as on write. A missing key gives a blank result, which checkForUpdate
     * treats as "not configured".
     */
    fun getServerUrl(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.getString(KEY_SERVER, "")?.trim().orEmpty()
    }

    /**
     * apply() persists in the background, but the new value is visible at once to getServerUrl on
     * the same preferences object.
     */
    fun setServerUrl(context: Context, url: String) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.edit().putString(KEY_SERVER, url.trim()).apply()
    }

    /** 升级包存放目录：app 专属外部目录下的 update 子目录 */
    private fun apkDir(context: Context): File {
        // Created on demand, so both the download and installLatestDownloaded can use it before
        // anything has been saved there.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * A size of 0 or a blank md5 means "not supplied", and download skips the matching check.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
        val size: Long = 0,
        val md5: String = ""
    )

    /**
     * 检查更新。结果在主线程回调：成功 onResult(info)，失败 onError(message)。
     * 未配置服务器地址时回调 onError("")，由调用方决定如何提示。
     */
    fun checkForUpdate(context: Context, onResult: (UpdateInfo) -> Unit, onError: (String) -> Unit) {
        /**
         * The blank case calls onError synchronously on the caller's thread, not through the
         * main-looper post used below.
         */
        val server = getServerUrl(context)
        if (server.isBlank()) {
            onError("")
            return
        }
        /**
         * Network I/O runs on a plain worker thread; the callbacks below are posted back to the
         * main thread.
         */
        Thread {
            var info: UpdateInfo? = null
            var err: String? = null
            try {
                val base = server.trimEnd(*charArrayOf())
                // The millisecond timestamp makes every request URL distinct, which together with
                // the no-cache header avoids getting a stale update.json from a cache.
                val ts = System.currentTimeMillis()
                val conn = (URL("$base/update.json?$ts").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                    requestMethod = "GET"; setRequestProperty("Cache-Control", "no-cache")
                }
                try {
                    // Only a 200 response is parsed. Any other status becomes the error text as a
                    // bare code, for example "404".
                    if (conn.responseCode == 200) {
                        val s = conn.inputStream.bufferedReader().readText()
                        // Malformed JSON throws and lands in the catch below. A missing
                        // versionCode becomes 0, so isNewer is false for any positive current
                        // build.
                        val obj = JSONObject(s)
                        info = UpdateInfo(
                            versionCode = obj.optInt("versionCode", 0),
                            versionName = obj.optString("versionName", ""),
                            apkUrl = obj.optString("url"),
                            notes = obj.optString("notes"),
                            size = obj.optLong("size", 0),
                            md5 = obj.optString("", "")
                        )
                    } else {
                        err = "${conn.responseCode}"
                    }
                } finally {
                    // Runs on both the success and the error-status paths.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // A null exception message becomes the literal text "null" here.
                err = "${e.message}"
            }
            // Copied into a val so the null check inside the posted lambda can smart-cast it.
            val result = info
            Handler(Looper.getMainLooper()).post {
                if (result != null) onResult(result) else onError(err ?: "")
            }
        }.start()
    }

    /** 判断是否为比当前版本更新的版本 */
    fun isNewer(info: UpdateInfo): Boolean = info.versionCode > getCurrentVersionCode()

    /**
     * Both values are fixed at build time. isNewer compares only the code, never the name.
     */
    fun getCurrentVersionCode(): Int = BuildConfig.VERSION_CODE
    fun getCurrentVersionName(): String = BuildConfig.VERSION_NAME

    /** 把可能的相对地址补全为完整地址（拼接在更新服务器地址之后） */
    fun fullUrl(context: Context, apkUrl: String): String {
        val server = getServerUrl(context).trimEnd(*charArrayOf())
        return if (apkUrl.startsWith("http")) apkUrl else "$server/${apkUrl.trimStart(*charArrayOf())}"
    }

    /** 弹出新版本提示框，用户确认后开始下载 + 安装（需要 Activity） */
    fun promptAndDownload(activity: Activity, info: UpdateInfo) {
        // Size is shown in MiB when positive; for example, 7000000 bytes is about 6.68.
        val msg = "" +
                "${getCurrentVersionName()}\n" +
                (if (info.size > 0) "安装包大小：${"".format(info.size / 1024.0 / 1024.0)}" else "\n") +
                "${if (info.notes.isBlank()) "" else info.notes}"
        AlertDialog.Builder(activity)
            .setTitle("${info.versionName}")
            .setMessage(msg)
            .setPositiveButton("") { _, _ ->
                download(activity, info)
            }
            .setNegativeButton("", null)
            .show()
    }

    /** 下载 APK 并调起系统安装器；带进度条与完整性校验 */
    private fun download(activity: Activity, info: UpdateInfo) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_progress, null)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        val tvPercent = view.findViewById<TextView>(R.id.tvPercent)
        val tvDetail = view.findViewById<TextView>(R.id.tvDetail)

        // Not cancelable, because the worker thread owns this dialog and dismisses it on both
        // success and failure.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("正在下载更新包…")
            .setView(view)
            .setCancelable(false)
            .create()
        dialog.show()

        val handler = Handler(Looper.getMainLooper())
        // The application context is used for file and package work off the main thread; the
        // activity is used only inside posted UI blocks.
        val appCtx = activity.applicationContext

        Thread {
            var dest: File? = null
            var conn: HttpURLConnection? = null
            try {
                val full = fullUrl(appCtx, info.apkUrl)
                // The name depends only on versionCode, so a retry for the same version reuses and
                // overwrites the same path.
                dest = File(apkDir(appCtx), "update-v${info.versionCode}.apk")
                // 下载前先删掉同名旧文件，保证本次文件完整
                if (dest.exists()) dest.delete()

                conn = (URL(full).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 20000
                    requestMethod = "GET"
                    // Asking for the identity encoding keeps the byte count comparable with
                    // Content-Length and with info.size.
                    setRequestProperty("Accept-Encoding", "identity")
                }
                conn.connect()
                if (conn.responseCode != 200) throw IOException("${conn.responseCode}")

                // This is -1 when the server sends no length; the percentage then stays 0 and the
                // first size check below is skipped.
                val total = conn.contentLengthLong
                val md = MessageDigest.getInstance("")
                val input = conn.inputStream
                val buf = ByteArray(65536)
                var downloaded = 0L
                var lastMs = 0L
                input.use { ins ->
                    FileOutputStream(dest).use { os ->
                        var len: Int
                        // read returns -1 at end of stream, which ends the loop.
                        while (ins.read(buf).also { len = it } > 0) {
                            os.write(buf, 0, len)
                            // The digest is fed exactly the bytes written, so the file never has
                            // to be reread to hash it.
                            md.update(buf, 0, len)
                            downloaded += len
                            val now = System.currentTimeMillis()
                            // Posts at most about once every 60 ms so the main queue is not
                            // flooded. For example, 3500000 of 7000000 bytes gives 50.
                            if (now - lastMs > 60) {
                                lastMs = now
                                val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                                handler.post { updateProgress(progressBar, progress, tvPercent, tvDetail, total, downloaded) }
                            }
                        }
                    }
                }
                // The body has been fully read by now, so the connection is released before
                // validation.
                conn.disconnect()

                // ---- 完整性校验（任何一条不过就中止，绝不装包） ----
                if (total > 0 && downloaded != total) {
                    // For example, a 7000000-byte Content-Length with 6900000 bytes read aborts
                    // here.
                    throw IOException("文件大小不完整（$downloaded/$total 字节），已中止安装，请重试")
                }
                if (info.size > 0 && downloaded != info.size) {
                    // This catches a server whose headers agree with the body but whose file
                    // differs from what update.json declares.
                    throw IOException("文件大小与服务器不一致（$downloaded/${info.size}")
                }
                if (info.md5.isNotBlank()) {
                    val hex = md.digest().joinToString("") { "".format(it) }
                    if (!hex.equals(info.md5, ignoreCase = true)) {
                        throw IOException("文件校验失败（MD5 不一致），已中止安装")
                    }
                }
                // getPackageArchiveInfo returns null for an archive it cannot parse. The
                // package-name test rejects an intact APK that belongs to another app.
                val pm = appCtx.packageManager
                @Suppress("DEPRECATION")
                val parsed = pm.getPackageArchiveInfo(dest.absolutePath, 0)
                if (parsed == null) {
                    throw IOException("安装包无法解析（可能不是完整 APK），已中止安装")
                }
                if (parsed.packageName != appCtx.packageName) {
                    throw IOException("安装包包名不符：${parsed.packageName}")
                }
                // Dismissing before installApk means a permission detour or installer launch never
                // leaves the progress dialog behind.
                handler.post {
                    dialog.dismiss()
                    installApk(activity, dest)
                }
            } catch (e: Exception) {
                // Every failure, a non-200 answer included, releases the connection.
                conn?.disconnect()
                // Removing the partial file keeps installLatestDownloaded from later picking up a
                // rejected package.
                dest?.let { deleteQuietly(it) }
                handler.post {
                    dialog.dismiss()
                    // Retry calls download again with the same info, which deletes the file and
                    // starts over from byte zero.
                    AlertDialog.Builder(activity)
                        .setTitle("")
                        .setMessage("${e.message}\n\n请确认：\n① 手机网络通畅；\n② 「设置」里填写的更新服务器地址正确且可访问；\n③ 该地址根目录下有正确的 update.json 与新版本 APK。（用 Cloudflare Pages 等静态托管时，地址形如 https://xxx.pages.dev）")
                        .setPositiveButton("") { _, _ -> download(activity, info) }
                        .setNegativeButton("", null)
                        .show()
                }
            }
        }.start()
    }

    /**
     * Must run on the main thread; it is only called through handler.post.
     */
    private fun updateProgress(
        bar: ProgressBar, progress: Int, tvPercent: TextView, tvDetail: TextView,
        total: Long, downloaded: Long
    ) {
        bar.progress = progress
        tvPercent.text = "$progress%"
        // Without a known total, only the downloaded amount is shown.
        tvDetail.text = if (total > 0)
            "${"".format(downloaded / 1024.0 / 1024.0)} / ${"".format(total / 1024.0 / 1024.0)}"
        else
            "${"".format(downloaded / 1024.0 / 1024.0)}"
    }

    /** 校验安装包后拉起系统安装器 */
    fun installApk(activity: Activity, file: File) {
        // Files under 100000 bytes are treated as broken. This guard covers installApk callers but
        // not tryInstallPending.
        if (!file.exists() || file.length() < 100_000) {
            Toast.makeText(activity, "安装包不存在或不完整，请重新下载", Toast.LENGTH_LONG).show()
            return
        }
        // 必须先允许本应用"安装未知来源应用"，否则弹系统设置页
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The path is saved before leaving for settings so tryInstallPending can resume with
            // the same file.
            val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            sp.edit().putString(KEY_PENDING_APK, file.absolutePath).apply()
            Toast.makeText(activity, "请先允许「安装未知应用」，之后会自动继续安装", Toast.LENGTH_LONG).show()
            // The "package:" URI opens the unknown-sources page for this app only.
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        doInstall(activity, file)
    }

    private const val KEY_PENDING_APK = "pending_apk_path"

    /** 从"允许安装来源"设置页返回后调用，自动安装之前暂存的升级包。 */
    fun tryInstallPending(activity: Activity) {
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns when nothing is pending.
        val path = sp.getString(KEY_PENDING_APK, null) ?: return
        val file = File(path)
        if (file.exists()) {
            // While permission is still missing the key is kept, so each later call retries; it is
            // removed once installation starts or the file is gone.
            if (activity.packageManager.canRequestPackageInstalls()) {
                sp.edit().remove(KEY_PENDING_APK).apply()
                doInstall(activity, file)
            }
            // 还没允许就放着，等用户允许后再进来继续
        } else {
            sp.edit().remove(KEY_PENDING_APK).apply()
        }
    }

    /**
     * 安装已下载到本地的最新升级包。installApk 内部已包含来源授权判断与自动续装。
     */
    fun installLatestDownloaded(activity: Activity) {
        // Picks the most recently modified APK. A null listing, as when the directory cannot be
        // read, counts as none found.
        val latest = apkDir(activity).listFiles()
            ?.filter { it.extension == "apk" }
            ?.maxByOrNull { it.lastModified() }
        if (latest == null) {
            Toast.makeText(activity, "没有已下载的安装包，请先检查更新", Toast.LENGTH_SHORT).show()
            return
        }
        installApk(activity, latest)
    }

    private fun doInstall(activity: Activity, file: File) {
        val provider = "${activity.packageName}.fileprovider"
        // getUriForFile throws if no provider with this authority is configured for the file's
        // directory.
        val uri: android.net.Uri = FileProvider.getUriForFile(activity, provider, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK lets it start in
            // its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun deleteQuietly(file: File) {
        // The delete result is ignored, and any exception is swallowed.
        try { if (file.exists()) file.delete() } catch (_: Exception) {}
    }
}
