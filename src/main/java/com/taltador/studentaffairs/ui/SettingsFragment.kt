/*
 * Settings screen for the update server address, update checks, installing a downloaded APK, and
 * sharing or locating the installed APK. Most actions go through UpdateManager or ShareHelper.
 * File copying runs on plain threads, and the results are posted back to the main looper for
 * toasts, dialogs and share intents. The binding is cleared in onDestroyView, so it is only valid
 * while the view exists.
 */
package com.taltador.studentaffairs.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.databinding.FragmentSettingsBinding
import com.taltador.studentaffairs.util.ShareHelper
import com.taltador.studentaffairs.util.UpdateManager

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Prefills the field with the stored server URL so the user edits the current value.
        binding.etServer.setText(UpdateManager.getServerUrl(requireContext()))
        binding.tvVersion.text =
            "当前版本：${UpdateManager.getCurrentVersionName()}（versionCode ${UpdateManager.getCurrentVersionCode()}）"

        // 保存服务器地址
        binding.btnSaveServer.setOnClickListener {
            val url = binding.etServer.text?.toString()?.trim().orEmpty()
            if (url.isNotBlank() && !url.startsWith("http")) {
                Toast.makeText(context, "地址需以 http:// 或 https:// 开头", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UpdateManager.setServerUrl(requireContext(), url)
            Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
        }

        // 检查更新
        binding.btnCheckUpdate.setOnClickListener {
            Toast.makeText(context, "正在检查更新…", Toast.LENGTH_SHORT).show()
            // Takes a success callback that receives the update info and a failure callback that
            // receives a message to show.
            UpdateManager.checkForUpdate(
                requireContext(),
                { info ->
                    if (UpdateManager.isNewer(info)) {
                        UpdateManager.promptAndDownload(requireActivity(), info)
                    } else {
                        Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
                    }
                },
                { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
            )
        }

        // 安装已下载的安装包
        binding.btnInstallApk.setOnClickListener {
            UpdateManager.installLatestDownloaded(requireActivity())
        }

        // 分享安装包到微信
        binding.btnShareWechat.setOnClickListener {
            // The context is captured before the thread starts, so the worker and the posted
            // callback use this reference rather than calling requireContext later.
            val ctx = requireContext()
            Toast.makeText(ctx, "正在准备安装包…", Toast.LENGTH_SHORT).show()
            Thread {
                // A null result means the copy failed, which selects the copy-text fallback below.
                val file = ShareHelper.copyInstalledApkToAppDir(ctx)
                // Its return value is not used here. The copy only puts the APK in the public
                // downloads folder.
                ShareHelper.copyInstalledApkToPublicDownloads(ctx)   // 公共下载目录副本
                val shareText = ShareHelper.buildShareText(ctx)
                // The share intent and the toasts are posted to the main thread, because the
                // worker thread cannot show them.
                Handler(Looper.getMainLooper()).post {
                    if (file != null) {
                        ShareHelper.shareToWeChat(ctx, file, shareText)
                    } else {
                        // 复制安装包失败，改为复制分享文字
                        Toast.makeText(ctx, "复制安装包失败，改发下载链接", Toast.LENGTH_SHORT).show()
                        ShareHelper.copyText(ctx, shareText)
                    }
                }
            }.start()
        }

        // 手动复制下载链接
        binding.btnCopyLink.setOnClickListener {
            val ctx = requireContext()
            val link = ShareHelper.directApkLink(ctx)
            // A blank link is read as meaning no update server has been set yet, so the user is
            // asked to enter one.
            if (link.isBlank()) {
                Toast.makeText(context, "请先在上方填写更新服务器地址（电脑 IP+端口）", Toast.LENGTH_LONG).show()
            } else {
                ShareHelper.copyText(ctx, link)
            }
        }

        // 安装包位置
        binding.btnFileLocation.setOnClickListener {
            val act = requireActivity()
            Thread {
                // The returned path from the public-downloads copy is passed straight to the
                // dialog, which shows it to the user.
                val path = ShareHelper.copyInstalledApkToPublicDownloads(act)
                Handler(Looper.getMainLooper()).post {
                    ShareHelper.showFileLocationDialog(act, path)
                }
            }.start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
