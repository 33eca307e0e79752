/*
 * Tests the smart entry screen, which matches typed, dictated or photographed text against a
 * chosen form and hands the result to the form screen. Each test opens the screen from Home and
 * waits until the form selector shows its default form. Typing sets the input and then runs the
 * main looper for 700 ms, so matching has happened before the match rows are read. The match rows
 * are read as the flattened texts of the match container. Voice tests cover the system recognizer
 * started for a result and an in-app SpeechRecognizer used when a recognition service is
 * registered. The camera test feeds a prepared image as the capture result.
 */
package com.taltador.studentaffairs

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.ui.FormFragment
import com.taltador.studentaffairs.ui.HomeFragment
import com.taltador.studentaffairs.ui.SmartEntryFragment
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SmartEntryFragmentTest {
    /**
     * The activity is launched in a field initializer, and JUnit creates a new instance for every
     * test, so each test gets its own activity.
     */
    private val a = launchApp()
    /**
     * The filled form's apply date is expected to be today, both when the text omits it and when
     * the text gives another date.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    @Test
    fun typedTextIsMatchedToChosenFormWithMissingExtraRowsAndHistoryHint() {
        // An earlier record for the same student makes the history hint appear once the name is
        // matched.
        DbHelper(a).insertRecord("loss", JSONObject().put("student_name", "张三"))
        val s = open()
        s.requireView().findViewById<AutoCompleteTextView>(R.id.spinnerForm).showDropDown()
        idle()
        // Picks the second entry of the form list, which is the form the expected rows below
        // belong to.
        shadowOf(a.application).latestListPopupWindow.listView!!.run { performItemClick(getChildAt(1), 1, 1) }
        s.type("学员：张三\n联系电话：13812345678\n天气：晴")
        // Empty literals in the summary: the counts 12 missing and 1 extra follow with no words.
        assertEquals("匹配完成：已匹配 2121", s.text(R.id.tvMatchSummary))
        // Rows list matched fields first, then missing fields with a prompt, and extra lines last,
        // making 15 rows for this form.
        val rows = s.rows()
        assertEquals(listOf("学员张三", "联系电话13812345678", "申请日期 —— 请语音补充或点下方按钮到表单中填写"), rows.take(3))
        assertEquals(15, rows.size)
        assertTrue(rows.last().startsWith("➖ 增项（表单中没有）：天气：晴"))
        // The history hint is loaded separately, so the test polls for it.
        waitUntil { s.text(R.id.tvHistoryHint).isNotEmpty() }
        assertEquals("张三」已在本机登记过 1 条记录（可在「登记记录」中查看）", s.text(R.id.tvHistoryHint))
        // Showing only required fields shrinks the missing part, taking the rows from 15 down to
        // 7.
        s.click(R.id.chkOnlyRequired)
        assertEquals("匹配完成：已匹配 241", s.text(R.id.tvMatchSummary))
        assertEquals(7, s.rows().size)
    }

    @Test
    fun fillAsksWhenRequiredMissingThenOpensFormPrefilled() {
        val s = open()
        // Required fields are still unfilled, so pressing fill asks before going on.
        s.type("学员：张三\n科目：数学课")
        s.click(R.id.btnFill)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("4", shadowOf(d).title)
        val ok = d.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, ok.visibility) // label "" hides it
        // Clicking the hidden positive button still proceeds to the prefilled form.
        ok.performClick()
        val form = a.waitFor<FormFragment>()
        // Matched values carry over already normalised, such as 数学课 becoming 数学. The missing apply
        // date becomes today, and the unmatched teacher field stays empty.
        assertEquals(listOf("张三", "数学", today, ""), listOf("＊学员", "＊科目", "＊申请日期", "＊任课教师").map { form.value(it) })
    }

    @Test
    fun fillWithAllRequiredOpensFormWithoutAsking() {
        val s = open()
        // Every required field of the default form is given, so fill opens the form directly with
        // no dialog.
        s.type("申请日期：2024-01-02\n变动类别：休学\n学员：张三\n科目：数学\n任课教师：王老师\n申请人：李四")
        s.click(R.id.btnFill)
        val form = a.waitFor<FormFragment>()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("休学", today), listOf("＊变动类别", "＊申请日期").map { form.value(it) })
    }

    @Test
    fun voiceFromSystemRecognizerIsAppended() {
        val s = open()
        s.type("备注：无")
        s.click(R.id.btnVoice)
        // With no recognition service registered, voice input starts the system recognizer
        // activity for a result.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, req.intent.action)
        // The first recognition result is appended on a new line after the existing text.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("学员：张三")))
        idle()
        assertEquals("备注：无\n学员：张三", s.text(R.id.etResult))
        assertTrue("学员张三" in s.rows())
    }

    @Test
    fun inAppRecognizerShowsPartialsAppendsResultsAndRestoresTextOnErrors() {
        // Registering a RecognitionService makes the screen use an in-app SpeechRecognizer instead
        // of starting an activity.
        val c = ComponentName("com.example.asr", "com.example.asr.Asr")
        shadowOf(a.packageManager).run {
            addServiceIfNotPresent(c); addIntentFilterForService(c, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val s = open()
        s.type("备注：无")
        s.click(R.id.btnVoice)
        assertEquals("", s.text(R.id.btnVoice))
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Partial results are appended live, before any final result arrives.
        sr.triggerOnPartialResults(words("学员"))
        assertEquals("备注：无\n学员", s.text(R.id.etResult))
        // A second press while listening asks the recognizer to stop, and the final result then
        // replaces the partial text.
        s.click(R.id.btnVoice)
        assertEquals("正在结束本次识别…", s.text(R.id.tvVoiceStatus))
        sr.triggerOnResults(words("学员：张三"))
        assertEquals("备注：无\n学员：张三", s.text(R.id.etResult))
        assertEquals("语音识别完成，可继续手动修改", s.text(R.id.tvVoiceStatus))
        // Each round shows a partial result and then fails. No match, client and network errors
        // restore the text from before listening, while the permission error keeps the partial
        // line. Each error shows its own status.
        for ((code, status, tail) in listOf(Triple(SpeechRecognizer.ERROR_NO_MATCH, "未识别到内容，请靠近手机再试", ""),
                Triple(SpeechRecognizer.ERROR_CLIENT, "", ""), Triple(SpeechRecognizer.ERROR_NETWORK, "识别出错（代码 2", ""),
                Triple(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "语音权限不足", "\n科目"))) {
            s.click(R.id.btnVoice)
            sr.triggerOnPartialResults(words("科目"))
            sr.triggerOnError(code)
            idle()
            assertEquals("备注：无\n学员：张三$tail", s.text(R.id.etResult))
            assertEquals(status, s.text(R.id.tvVoiceStatus))
        }
    }

    @Test
    fun photoTextIsRecognisedAppendedAndMatchedAndCancelClearsStatus() {
        val s = open()
        s.click(R.id.btnCamera)
        val req = shadowOf(a).nextStartedActivityForResult
        // The camera writes to the EXTRA_OUTPUT URI. Before reporting success, the test places a
        // sample image at the cache file that URI names.
        val uri = req.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(a.cacheDir, "smart_entry/${uri.lastPathSegment}").writeBytes(javaClass.getResource("/ocr/photo.png")!!.readBytes())
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        waitUntil { s.text(R.id.etResult).isNotEmpty() }
        // Recognition may insert spaces, so they are removed before comparing.
        assertEquals("学员:张三\n联系电话:13812345678\n科目:数学", s.text(R.id.etResult).replace(" ", ""))
        assertEquals("拍照识别完成，可在输入框中修改", s.text(R.id.tvVoiceStatus))
        idle()
        // Once the looper runs, the recognised text is matched the same way as typed text.
        assertEquals(listOf("学员张三", "科目数学"), s.rows().take(2))
        s.click(R.id.btnCamera)
        assertEquals("正在启动相机…", s.text(R.id.tvVoiceStatus))
        // Cancelling the capture clears the 'starting camera' status.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("", s.text(R.id.tvVoiceStatus))
    }

    private fun open(): SmartEntryFragment {
        a.waitFor<HomeFragment>().click(R.id.btnSmartEntry)
        // The form selector fills in asynchronously. Waiting for its default title makes sure
        // matching targets that form.
        return a.waitFor<SmartEntryFragment>().also { s -> waitUntil { s.text(R.id.spinnerForm) == "学员变动申请单" } }
    }

    /**
     * Runs 700 ms of main looper time so that delayed work posted to it can run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /**
     * Setting the text and then idling triggers matching just as typing would.
     */
    private fun SmartEntryFragment.type(t: String) { requireView().findViewById<EditText>(R.id.etResult).setText(t); idle() }

    private fun SmartEntryFragment.rows() = requireView().findViewById<ViewGroup>(R.id.matchContainer).texts()

    /**
     * Finds a form field by its hint, where required fields carry a full-width star, and returns
     * the field's current text.
     */
    private fun FormFragment.value(hint: String) = requireView().findViewById<ViewGroup>(R.id.fieldContainer).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as TextInputLayout }.first { it.hint == hint }.editText!!.text.toString()
    }

    /**
     * Builds a bundle in the shape SpeechRecognizer uses for both results and partial results.
     */
    private fun words(w: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(w)) }
}
