/*
 * Robolectric tests of the record entry form, opened from a home card or a history row. They check
 * how each field sets up its input, the required and phone checks, the date pickers and the change
 * form's start-before-end rule. They also cover reset and cancel, saving new and edited records,
 * and the draft restore prompt. Field numbers are child indexes in the form's field container, so
 * they follow the order of the form's fields.
 */
package com.taltador.studentaffairs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NULL
import android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
import android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.QueryFilter
import com.taltador.studentaffairs.ui.FormFragment
import com.taltador.studentaffairs.ui.HistoryFragment
import com.taltador.studentaffairs.ui.HomeFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

@RunWith(RobolectricTestRunner::class)
class FormFragmentTest {
    /**
     * Today's date in the same pattern the form pre-fills into its date field.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

    @Test
    fun newEntryBuildsFieldsByTypeValidatesAndSaveInsertsClearsDraftAndShowsHistory() {
        val activity = launchApp()
        // Card 1 opens the loss form, as the form type saved below confirms.
        val f = activity.openCard(1)
        assertEquals(listOf(today, "＊申请日期", "＊学员", "联系电话"),
            listOf(f.value(0), f.layout(0).hint, f.layout(1).hint, f.layout(2).hint).map { it.toString() })
        // Field 0 takes no keyboard input, field 2 a phone pad, field 6 decimal numbers and field
        // 8 multi-line text.
        assertEquals(listOf(TYPE_NULL, TYPE_CLASS_PHONE, TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL, TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE),
            listOf(0, 2, 6, 8).map { f.input(it).inputType })
        // Field 3 is a dropdown with seven choices.
        assertEquals(7, (f.input(3) as MaterialAutoCompleteTextView).adapter.count)
        f.click(R.id.btnSave)
        assertEquals("「学员」为必填项", toast())
        // A 10-digit phone passes the required checks but fails the 11-digit rule.
        f.fill(1 to "王五", 2 to "1380013800", 3 to "数学", 10 to "自然流失", 12 to "待回访")
        f.click(R.id.btnSave)
        assertEquals("「联系电话」请输入 11 位手机号", toast())
        f.fill(2 to "13800138000")
        // A draft is saved first so the save below can be shown to remove it.
        f.click(R.id.btnDraft)
        f.click(R.id.btnSave)
        activity.waitFor<HistoryFragment>()
        assertEquals("保存成功", toast())
        val r = db().queryRecords(QueryFilter()).single()
        assertEquals(listOf("loss", "王五", "13800138000", "待回访", today, "数学", "学员"),
            listOf(r.formType, r.studentName, r.phone, r.status, r.applyDate, r.data["subject"], r.labels["student_name"]))
        assertNull(db().getDraft("loss"))
        // Saving, then leaving the form before the record is written.
        activity.tab<HomeFragment>(R.id.nav_home)
        val g = activity.openCard(1)
        g.fill(1 to "赵六", 3 to "数学", 10 to "自然流失", 12 to "待回访")
        // Save and back run inside whileBlocked; it must report no throwables, and the record must
        // still be written, making two in all.
        assertEquals(emptyList<Throwable>(), whileBlocked { g.click(R.id.btnSave); activity.onBackPressed(); settle() })
        assertEquals(2, db().queryRecords(QueryFilter()).size)
    }

    @Test
    fun datePickerWritesDateChangeFormRejectsStartAfterEndResetAndCancel() {
        val activity = launchApp()
        val f = activity.openCard(0)
        f.input(12).performClick()
        // DatePicker months count from 0, so (2024, 9, 1) is written as 2024-10-01.
        pick(2024, 9, 1)
        f.input(13).performClick()
        pick(2024, 8, 30)
        assertEquals(listOf("2024-10-01", "2024-09-30"), listOf(f.value(12), f.value(13)))
        f.input(12).performClick()
        val p = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // Reopening the picker starts from the field's current date.
        assertEquals(listOf(2024, 9, 1), listOf(p.year, p.month, p.dayOfMonth))
        f.fill(0 to "2020-01-01", 1 to "休学", 2 to "赵六", 3 to "英语", 5 to "钱老师", 15 to "赵父")
        f.click(R.id.btnSave)
        // A start of 2024-10-01 after an end of 2024-09-30 blocks saving.
        assertEquals("起止日期无效：开始日期晚于结束日期", toast())
        f.click(R.id.btnReset)
        // Reset puts today back in field 0 and clears the rest.
        assertEquals(listOf(today, "", "", ""), listOf(0, 2, 12, 15).map { f.value(it) })
        f.click(R.id.btnCancel)
        activity.waitFor<HomeFragment>()
        // Cancel returns home without writing anything.
        assertTrue(db().queryRecords(QueryFilter()).isEmpty())
    }

    @Test
    fun editFromHistoryLoadsRecordAndSaveUpdatesIt() {
        // The record goes straight into the database, so the history list has one row to edit.
        val id = db().insertRecord("loss", JSONObject(mapOf("apply_date" to "2024-01-02", "student_name" to "张三",
            "subject" to "语文", "loss_type" to "自然流失", "status" to "已流失")))
        val activity = launchApp()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_history
        val f = activity.openRow { it.findViewById(R.id.btnEdit) }
        assertEquals(listOf("2024-01-02", "张三", "语文", "已流失"), listOf(0, 1, 3, 12).map { f.value(it) })
        f.fill(1 to "李四")
        f.click(R.id.btnSave)
        activity.waitFor<HistoryFragment>()
        // The save updates the same id, keeps the stored date and adds no row.
        assertEquals(listOf("李四", "2024-01-02"), db().getRecord(id)!!.let { listOf(it.studentName, it.applyDate) })
        assertEquals(1, db().queryRecords(QueryFilter()).size)
        // Tapping the row itself also opens the form, now showing the new name.
        assertEquals("李四", activity.openRow { it }.value(1))
    }

    @Test
    fun draftIsSavedAndReopeningOffersRestoreOrDiscard() {
        val activity = launchApp()
        var f = activity.openCard(1)
        f.fill(1 to "孙七")
        f.click(R.id.btnDraft)
        assertEquals("草稿已保存", toast())
        assertEquals("孙七", db().getDraft("loss")!!.first["student_name"])
        f.click(R.id.btnCancel)
        f = activity.openCard(1)
        // Reopening with a saved draft asks whether to restore it; positive fills the saved name
        // back in.
        val restore = answerDraft(AlertDialog.BUTTON_POSITIVE)
        assertEquals("孙七", f.value(1))
        f.click(R.id.btnCancel)
        f = activity.openCard(1)
        // Negative gives a different dialog instance, empty fields and a deleted draft.
        val discard = answerDraft(AlertDialog.BUTTON_NEGATIVE)
        assertNotSame(restore, discard)
        assertEquals("", f.value(1))
        assertNull(db().getDraft("loss"))
        f.click(R.id.btnCancel)
        activity.openCard(1)
        // With no draft left, reopening shows no new prompt: the latest dialog is still the
        // discarded one.
        assertSame(discard, ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Checks the restore prompt's message, presses the given button and settles. It returns the
     * dialog so tests can compare instances.
     */
    private fun answerDraft(button: Int): AlertDialog {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否恢复上次保存的草稿内容？", shadowOf(d).message)
        d.getButton(button).performClick()
        settle()
        return d
    }

    private fun pick(y: Int, m: Int, d: Int) = (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        updateDate(y, m, d); getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle()
    }

    private fun MainActivity.openCard(i: Int): FormFragment {
        val cards = waitFor<HomeFragment>().requireView().findViewById<LinearLayout>(R.id.formCardContainer)
        // Waits for all three cards before tapping one.
        waitUntil { cards.childCount == 3 }
        cards.getChildAt(i).performClick()
        return waitFor()
    }

    private fun MainActivity.openRow(target: (View) -> View): FormFragment {
        val rv = waitFor<HistoryFragment>().requireView().findViewById<RecyclerView>(R.id.recycler)
        // Waits for the first history row, then taps whichever view target picks from it.
        waitUntil { rv.childCount > 0 }
        target(rv.getChildAt(0)).performClick()
        return waitFor()
    }

    /**
     * Each child of the field container is a TextInputLayout, so a field's index is its position
     * there.
     */
    private fun FormFragment.layout(i: Int) = requireView().findViewById<ViewGroup>(R.id.fieldContainer).getChildAt(i) as TextInputLayout
    private fun FormFragment.input(i: Int): EditText = layout(i).editText!!
    private fun FormFragment.value(i: Int) = input(i).text.toString()
    private fun FormFragment.fill(vararg p: Pair<Int, String>) = p.forEach { (i, v) -> input(i).setText(v) }
    /**
     * Opens a new helper on the test application at every call.
     */
    private fun db() = DbHelper(RuntimeEnvironment.getApplication())
}
