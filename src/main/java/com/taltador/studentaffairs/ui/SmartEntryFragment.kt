/*
 * Collects free text from speech recognition, camera OCR or typing into one input box, then
 * matches it against the selected form's fields and lists what matched, what is missing and what
 * is extra. Forms load on a worker thread, and every text change triggers a delayed match. A
 * separate lookup then reports how many records already exist for the matched student name. Speech
 * results build on committedBase, so earlier text is kept while partial results stream in. The
 * fill button runs the match again, turns the result into JSON with date defaults and hands it to
 * MainActivity to open the form.
 */
package com.taltador.studentaffairs.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.taltador.studentaffairs.MainActivity
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.data.QueryFilter
import com.taltador.studentaffairs.databinding.FragmentSmartEntryBinding
import com.taltador.studentaffairs.util.MatchEngine
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * 智能登记：拍照 / 语音识别内容 → 自动匹配表单项。
 * 识别结果会追加到输入框，可继续手动修改后再匹配，最后一步到表单中核对。
 * 已登记过的学生会提示历史记录条数。
 */
class SmartEntryFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; background callbacks test it before
     * touching views, because binding throws outside that window.
     */
    private var _binding: FragmentSmartEntryBinding? = null
    private val binding get() = _binding!!

    /**
     * The spinner items are built from this list in the same order, so a clicked position indexes
     * it directly.
     */
    private var forms: List<FormDef> = emptyList()
    /**
     * Null when no forms exist, which makes runMatch and fillIntoForm return without doing
     * anything.
     */
    private var selectedForm: FormDef? = null

    /**
     * Created on the first in-app voice start and reused after that; destroyed and cleared in
     * onDestroyView.
     */
    private var speech: SpeechRecognizer? = null
    /**
     * Kept because the TakePicture callback only reports success, not which file was written.
     */
    private var photoUri: Uri? = null
    /**
     * Set true after startListening and false in onError or onResults; toggleVoice uses it to
     * choose between stopping and starting.
     */
    private var listening = false
    /**
     * The text that the current voice session builds on: the box content when listening began plus
     * a newline, then each final result appended. A base of "A\n" with partial "B" shows "A\nB",
     * so "A" is not lost.
     */
    private var committedBase: String = ""
    /** 每次匹配加一；只有最新一次匹配的历史查询结果会显示 */
    private var historySeq = 0

    /**
     * Registered as a field initializer so it exists before the fragment is created; on cancel
     * only the status line is cleared.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) photoUri?.let { runOcr(it) } else binding.tvVoiceStatus.text = ""
        }

    /**
     * Used only when no in-app recognizer exists; only the first candidate of a successful result
     * is appended.
     */
    private val voiceIntentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val list = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                val text = list?.firstOrNull()
                if (!text.isNullOrBlank()) appendFinalText(text)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSmartEntryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setBottomNavVisible(false)
        loadForms()

        binding.btnVoice.setOnClickListener { toggleVoice() }
        binding.btnCamera.setOnClickListener { capturePhoto() }
        // Resetting committedBase as well keeps a later voice session from bringing back the
        // cleared text.
        binding.btnClear.setOnClickListener {
            binding.etResult.setText("")
            committedBase = ""
            binding.tvVoiceStatus.text = ""
        }
        // Re-renders at once because the checkbox switches the shown list between missingRequired
        // and missingAll.
        binding.chkOnlyRequired.setOnCheckedChangeListener { _, _ -> runMatch() }
        binding.btnFill.setOnClickListener { fillIntoForm() }
        binding.etResult.addTextChangedListener(object : TextWatcher {
            // Holds the last text seen, so a setText with identical content does not schedule
            // another match.
            private var last = ""
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val t = s?.toString() ?: ""
                if (t == last) return
                last = t
                // Each change cancels the pending match and schedules a new one 600 ms later;
                // typing three characters within that window gives a single match 600 ms after the
                // last one.
                binding.root.removeCallbacks(matchRunnable)
                binding.root.postDelayed(matchRunnable, 600)
            }
        })
    }

    /**
     * One shared instance, so both the text watcher and onDestroyView can remove it from the root
     * view's queue.
     */
    private val matchRunnable = Runnable { runMatch() }

    private fun loadForms() {
        // The application context keeps the worker thread from holding the activity.
        val ctx = requireContext().applicationContext
        Thread {
            val list = DbHelper(ctx).getForms()
            activity?.runOnUiThread {
                // The view may be destroyed while the query runs; returning here avoids touching a
                // null binding.
                if (_binding == null) return@runOnUiThread
                forms = list
                selectedForm = list.firstOrNull()
                binding.spinnerForm.setSimpleItems(list.map { it.title }.toTypedArray())
                // With no forms the dropdown shows a placeholder and selectedForm stays null.
                binding.spinnerForm.setText(list.firstOrNull()?.title ?: "（暂无表单）", false)
                binding.spinnerForm.setOnItemClickListener { _, _, pos, _ ->
                    selectedForm = forms.getOrNull(pos)
                    runMatch()
                }
                // Runs once forms are ready, so text already in the box is matched against the
                // first form.
                runMatch()
            }
        }.start()
    }

    // ---------- 语音 ----------
    private fun toggleVoice() {
        // A second press only asks the recognizer to stop; listening turns false later in
        // onResults or onError.
        if (listening) {
            speech?.stopListening()
            binding.tvVoiceStatus.text = "正在结束本次识别…"
            return
        }
        startVoice()
    }

    private fun startVoice() {
        val ctx = requireContext()
        // Without an in-app recognition service, the system recognition screen is launched through
        // voiceIntentLauncher. If no activity handles that intent, launch throws and a toast is
        // shown instead.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            try {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "")
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "")
                }
                binding.tvVoiceStatus.text = "使用系统语音识别界面…"
                voiceIntentLauncher.launch(intent)
            } catch (e: Exception) {
                Toast.makeText(ctx, "本机没有可用的语音识别服务，可安装讯飞输入法或开启系统语音服务", Toast.LENGTH_LONG).show()
            }
            return
        }
        try {
            if (speech == null) speech = SpeechRecognizer.createSpeechRecognizer(ctx)
            // The box is trimmed and one newline is added, so new speech starts on its own line;
            // an empty box gives an empty base.
            val existing = binding.etResult.text?.toString()?.trim().orEmpty()
            committedBase = if (existing.isNotEmpty()) "$existing\n" else ""
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "")
                // Partial results are requested so that onPartialResults can show text as it is
                // heard.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_PROMPT, "")
            }
            // The listener is set before each startListening call.
            speech?.setRecognitionListener(listener)
            speech?.startListening(intent)
            listening = true
            binding.btnVoice.text = ""
            binding.tvVoiceStatus.text = "正在聆听，请说话…"
        } catch (e: Exception) {
            // State is rolled back on failure so the next press tries to start again.
            listening = false
            binding.btnVoice.text = ""
            Toast.makeText(context, "" + e.message, Toast.LENGTH_LONG).show()
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            binding.tvVoiceStatus.text = "正在聆听，请说话…"
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {
            binding.tvVoiceStatus.text = "说完啦，识别中…"
        }

        // Each branch clears listening, so the button starts a new session next time.
        override fun onError(error: Int) {
            listening = false
            binding.btnVoice.text = ""
            when (error) {
                // Except for the permission branch, every branch resets the box to committedBase,
                // which removes partial text left by the failed session.
                SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    binding.etResult.setText(committedBase.trimEnd())
                    binding.tvVoiceStatus.text = ""
                }
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> {
                    binding.etResult.setText(committedBase.trimEnd())
                    binding.tvVoiceStatus.text = "未识别到内容，请靠近手机再试"
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                    binding.tvVoiceStatus.text = "语音权限不足"
                else -> {
                    binding.etResult.setText(committedBase.trimEnd())
                    binding.tvVoiceStatus.text = "识别出错（代码 $error"
                }
            }
        }

        override fun onResults(results: Bundle?) {
            listening = false
            binding.btnVoice.text = ""
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            // A non-blank final result is appended to committedBase, so a following session keeps
            // it; a blank result only strips the trailing newline.
            if (text.isNotBlank()) {
                committedBase += text
                binding.etResult.setText(committedBase)
                binding.tvVoiceStatus.text = "语音识别完成，可继续手动修改"
            } else {
                binding.etResult.setText(committedBase.trimEnd())
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val t = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            if (t.isNotBlank()) {
                binding.etResult.setText("$committedBase$t")
                // The cursor moves to the end so the newest words stay visible and typing
                // continues after them.
                binding.etResult.setSelection(binding.etResult.text?.length ?: 0)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Used by the system recognition screen and by OCR. It reads the box at call time and joins
     * with a newline, so "A" plus "B" gives "A\nB"; blank input is ignored.
     */
    private fun appendFinalText(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val old = binding.etResult.text?.toString()?.trim().orEmpty()
        binding.etResult.setText(if (old.isNotEmpty()) "$old\n$t" else t)
        binding.etResult.setSelection(binding.etResult.text?.length ?: 0)
    }

    // ---------- 拍照 + OCR ----------
    private fun capturePhoto() {
        try {
            // Each photo gets a unique name from the current millisecond time in a cache
            // subfolder. The authority must match a FileProvider the app declares as packageName +
            // ".fileprovider".
            val dir = File(requireContext().cacheDir, "smart_entry").apply { mkdirs() }
            val file = File(dir, "img_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file)
            photoUri = uri
            binding.tvVoiceStatus.text = "正在启动相机…"
            takePicture.launch(uri)
        } catch (e: Exception) {
            binding.tvVoiceStatus.text = ""
            Toast.makeText(context, "无法启动相机：${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Image decoding and recognizer setup run on a worker thread. ML Kit listeners added without
     * an executor are delivered on the main thread, which is why they touch views directly after
     * the _binding check.
     */
    private fun runOcr(uri: Uri) {
        val ctx = requireContext()
        binding.tvVoiceStatus.text = "正在识别图片文字…"
        Thread {
            var recognizer: TextRecognizer? = null
            try {
                val image = InputImage.fromFilePath(ctx, uri)
                recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
                recognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        if (_binding == null) return@addOnSuccessListener
                        appendFinalText(visionText.text)
                        binding.tvVoiceStatus.text = "拍照识别完成，可在输入框中修改"
                    }
                    .addOnFailureListener { e ->
                        if (_binding == null) return@addOnFailureListener
                        binding.tvVoiceStatus.text = "" + e.message
                    }
                    // 识别任务结束后才关闭识别器
                    .addOnCompleteListener { recognizer?.close() }
            } catch (e: Exception) {
                // Reached only when decoding or setup throws before the listeners are attached, so
                // the recognizer is closed here and the message is posted to the UI thread.
                recognizer?.close()
                activity?.runOnUiThread {
                    if (_binding != null) binding.tvVoiceStatus.text = "" + e.message
                }
            }
        }.start()
    }

    // ---------- 匹配 ----------
    private fun runMatch() {
        // Old rows and the hint are cleared first, so stale output never stays beside a new match.
        val form = selectedForm ?: return
        binding.matchContainer.removeAllViews()
        binding.tvHistoryHint.text = ""
        // Incremented even for blank text, so a history lookup still running for earlier text is
        // discarded.
        val seq = ++historySeq

        val text = binding.etResult.text?.toString().orEmpty()
        if (text.isBlank()) {
            binding.tvMatchSummary.text = ""
            return
        }

        val result = MatchEngine.match(text, form)
        val onlyReq = binding.chkOnlyRequired.isChecked
        val matchedCount = result.matchedDetail.size
        val missing = if (onlyReq) result.missingRequired else result.missingAll
        // Matched fields with content show in green, fields mentioned without a value and missing
        // fields in orange, and extra text in red, cut to 40 characters.
        val extraCount = result.extra.size

        binding.tvMatchSummary.text = buildString {
            append("匹配完成：已匹配 $matchedCount")
            if (missing.isNotEmpty()) append("${missing.size}")
            if (extraCount > 0) append("$extraCount")
            if (missing.isEmpty() && extraCount == 0) append("")
        }

        // 已匹配字段
        result.matchedDetail.forEach { (field, raw, _) ->
            binding.matchContainer.addView(
                rowText(
                    "${field.label}${if (raw.isBlank()) "（提到但未识别到内容）" else raw}",
                    if (raw.isBlank()) 0xFFE65100.toInt() else 0xFF2E7D32.toInt()
                )
            )
        }
        // 缺漏字段
        missing.forEach { f ->
            binding.matchContainer.addView(
                rowText("${f.label}${if (f.required) "" else ""} —— 请语音补充或点下方按钮到表单中填写", 0xFFE65100.toInt())
            )
        }
        // 增项
        result.extra.forEach { e ->
            binding.matchContainer.addView(
                rowText("➖ 增项（表单中没有）：${e.raw.take(40)} —— 请检查是识别有误还是内容多余", 0xFFC62828.toInt())
            )
        }

        // 历史自动提示
        val studentName = result.filled["student_name"]?.takeIf { it.isNotBlank() }
        // Only a non-blank student_name in the match result starts a lookup, which runs on a
        // worker thread with the name as keyword.
        if (!studentName.isNullOrBlank()) {
            Thread {
                try {
                    val db = DbHelper(requireContext())
                    val hist = db.queryRecords(QueryFilter(keyword = studentName))
                    requireActivity().runOnUiThread {
                        // Comparing seq with historySeq lets only the latest match write the hint;
                        // an empty history leaves the hint blank, as runMatch cleared it.
                        if (_binding == null || seq != historySeq) return@runOnUiThread
                        if (hist.isNotEmpty()) {
                            binding.tvHistoryHint.text = "$studentName」已在本机登记过 ${hist.size} 条记录（可在「登记记录」中查看）"
                        }
                    }
                } catch (_: Exception) {}
            }.start()
        }
    }

    /**
     * Builds one result row; the padding values are pixels.
     */
    private fun rowText(text: String, color: Int): TextView = TextView(requireContext()).apply {
        this.text = text
        setTextColor(color)
        textSize = 13f
        setLineSpacing(0f, 1.1f)
        setPadding(0, 6, 0, 6)
    }

    // ---------- 写入表单 ----------
    private fun fillIntoForm() {
        // The match runs again rather than reusing the shown result, so the JSON reflects the box
        // at click time even if the delayed match has not yet fired.
        val form = selectedForm ?: return
        val text = binding.etResult.text?.toString().orEmpty()
        val result = MatchEngine.match(text, form)

        val json = JSONObject()
        // Every form field key is written, with an empty string when nothing matched, so the JSON
        // has one entry per field.
        form.fields.forEach { f ->
            json.put(f.key, result.filled[f.key] ?: "")
        }
        // 日期类字段未识别到时，默认填今天（老师可在表单中再改）
        form.fields.filter { it.type == FieldType.DATE }.forEach { f ->
            val v = json.optString(f.key)
            // Only date fields still blank after matching get the current date, formatted as
            // yyyy-MM-dd.
            if (v.isBlank()) json.put(f.key, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()))
        }

        val missingRequired = result.missingRequired.size
        // Counts required fields whatever the checkbox says; the user must confirm before opening,
        // and the negative button just closes the dialog.
        if (missingRequired > 0) {
            AlertDialog.Builder(requireContext())
                .setTitle("$missingRequired")
                .setMessage("${form.title}」，缺项请在表单中手动补齐。是否继续？")
                .setPositiveButton("") { _, _ -> doOpen(form, json) }
                .setNegativeButton("留在本页修改", null)
                .show()
        } else {
            doOpen(form, json)
        }
    }

    /**
     * Passes the form type, -1L and the JSON string to MainActivity.openForm; nothing happens if
     * the host is a different activity.
     */
    private fun doOpen(form: FormDef, filled: JSONObject) {
        (activity as? MainActivity)?.openForm(form.type, -1L, filled.toString())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The recognizer is stopped and destroyed before its reference is dropped; exceptions
            // are ignored so teardown continues.
            speech?.stopListening()
            speech?.destroy()
        } catch (_: Exception) {}
        speech = null
        // The pending match is removed before binding is cleared, so runMatch cannot run against a
        // null binding.
        binding.root.removeCallbacks(matchRunnable)
        _binding = null
    }
}
