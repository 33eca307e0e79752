/*
 * Drives the form designer under Robolectric, opened from the home screen's design button, and
 * checks what reaches the database and the screen. The tests cover editing title, sheet name and
 * remark; adding, editing, moving and deleting fields through dialogs; creating blank or copied
 * forms; resetting fields; deleting forms down to the last one; and back navigation. Dialogs and
 * toasts are read through Robolectric's latest-dialog and latest-toast shadows, so each check sees
 * whatever was shown most recently.
 */
package com.taltador.studentaffairs

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDefs
import com.taltador.studentaffairs.ui.FormDesignFragment
import com.taltador.studentaffairs.ui.HomeFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FormDesignFragmentTest {
    /**
     * Pattern for the inserted time: four-digit year, two-digit month and day, then hours and
     * minutes.
     */
    private val stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"

    @Test
    fun editsTitleSheetRemarkRefusingBlankOrDuplicateTitleAndInsertsTime() {
        val (a, f) = openDesigner()
        f.set(R.id.etTitle, " "); f.click(R.id.btnSaveMeta)
        assertEquals("标题不能为空", toast())
        f.set(R.id.etTitle, "学员流失单"); f.click(R.id.btnSaveMeta)
        assertEquals("标题「学员流失单」已被其他表单使用，请换一个", toast())
        // Separator cases: an empty remark gets none, one already ending in ';' gets none, and
        // other text gets a full-width '；' before the time.
        for ((before, sep) in listOf("" to "", "ok;" to "", "ok" to "；")) {
            f.set(R.id.etRemark, before); f.click(R.id.btnInsertTime)
            // The earlier text is escaped so that its ';' matches literally.
            assertTrue(f.text(R.id.etRemark).matches(Regex(Regex.escape(before + sep) + stamp)))
        }
        // Saving this form's own title again is allowed, because the duplicate check leaves this
        // form out.
        f.set(R.id.etTitle, "学员变动申请单"); f.click(R.id.btnSaveMeta)
        assertEquals("已保存", toast())
        // Padding is trimmed, and an empty sheet name takes the title, as the asserts below show.
        f.set(R.id.etTitle, " 转班单 "); f.set(R.id.etSheet, "")
        f.click(R.id.btnSaveMeta)
        assertEquals("已保存", toast())
        val form = DbHelper(a).getForm("change")
        assertEquals(listOf("转班单", "转班单", f.text(R.id.etRemark)), listOf(form.title, form.sheetName, form.remark))
        assertEquals("转班单", f.requireView().findViewById<Spinner>(R.id.spForm).selectedItem)
        assertEquals(FormDefs.TYPES, DbHelper(a).getForms().map { it.type })
    }

    @Test
    fun addsEditsMovesAndDeletesFields() {
        val (a, f) = openDesigner()
        val db = DbHelper(a)
        f.click(R.id.btnAddField)
        var d = dialog()
        d.ok()
        assertEquals("条目名称不能为空", toast())
        // The options box stays hidden until spinner position 3 is picked, the type that is later
        // read back as SELECT.
        assertEquals(View.GONE, d.findViewById<View>(R.id.tilOptions)!!.visibility)
        // idle runs queued main-looper work, so the spinner's selection callback has updated the
        // options box before it is checked.
        d.set(R.id.etLabel, "爱好"); d.findViewById<Spinner>(R.id.spType)!!.setSelection(3); idle()
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tilOptions)!!.visibility)
        d.ok()
        assertEquals("下拉类别至少填写一个选项", toast())
        // Full-width comma, semicolon, newline and '、' all split options, giving five items.
        d.set(R.id.etOptions, "A，B;C\nD、E"); d.ok()
        assertFalse(d.isShowing)
        val added = db.getFields("change").last()
        assertEquals(listOf("爱好", FieldType.SELECT, listOf("A", "B", "C", "D", "E")), listOf(added.label, added.type, added.options))
        // 18 default rows plus the new one; the first row hides its up button and the last row its
        // down button.
        assertEquals(19, f.rows().childCount)
        assertEquals("下拉单选：A / B / C / D / E", f.row(18).findViewById<TextView>(R.id.tvMeta).text)
        assertEquals(View.INVISIBLE, f.row(0).findViewById<View>(R.id.btnUp).visibility)
        assertEquals(View.INVISIBLE, f.row(18).findViewById<View>(R.id.btnDown).visibility)

        f.row(18).findViewById<View>(R.id.btnEdit).performClick(); idle()
        d = dialog()
        assertEquals("A，B，C，D，E", d.findViewById<EditText>(R.id.etOptions)!!.text.toString())
        d.set(R.id.etLabel, "兴趣"); d.findViewById<Spinner>(R.id.spType)!!.setSelection(0); d.ok()
        val edited = db.getFields("change").last()
        // Editing keeps the field's id and key while the label and type change.
        assertEquals(listOf(added.id, added.key, "兴趣", FieldType.TEXT), listOf(edited.id, edited.key, edited.label, edited.type))

        // Moving the new row up and then down returns it to the end, and the rebuilt list shows it
        // there.
        f.row(18).findViewById<View>(R.id.btnUp).performClick()
        assertEquals("兴趣", db.getFields("change")[17].label)
        f.row(17).findViewById<View>(R.id.btnDown).performClick()
        assertEquals("兴趣", db.getFields("change")[18].label)
        assertEquals("兴趣", f.row(18).findViewById<TextView>(R.id.tvLabel).text)

        f.row(18).findViewById<View>(R.id.btnDel).performClick(); idle()
        dialog().ok()
        // Confirmed deletion leaves exactly the default keys and 18 rows.
        assertEquals(FormDefs.defaultFields("change").map { it.key }, db.getFields("change").map { it.key })
        assertEquals(18, f.rows().childCount)
    }

    @Test
    fun createsBlankOrCopiedFormsRefusingBlankOrDuplicateTitles() {
        val (a, f) = openDesigner()
        val db = DbHelper(a)
        f.click(R.id.btnAddForm)
        val d = dialog()
        d.ok()
        assertEquals("请输入表单标题", toast())
        d.set(R.id.etTitle, "学员流失单"); d.ok()
        assertEquals("标题「学员流失单」已存在", toast())
        // Copy duplicates the fields of the form open in the designer, the change form here, and
        // the designer switches to the new form.
        d.set(R.id.etTitle, "请假单"); d.findViewById<View>(R.id.rbCopy)!!.performClick(); d.ok()
        assertEquals("已创建「请假单」", toast())
        assertFalse(d.isShowing)
        val copy = db.getForms().last()
        assertEquals(listOf("请假单", "请假单"), listOf(copy.title, copy.sheetName))
        assertEquals(db.getFields("change").map { it.label }, copy.fields.map { it.label })
        assertEquals("请假单", f.text(R.id.etTitle))
        assertEquals(18, f.rows().childCount)

        f.click(R.id.btnAddForm)
        // Both dialog() calls return the same latest dialog; a blank new form gets three starter
        // fields.
        dialog().set(R.id.etTitle, "空白单"); dialog().ok()
        assertEquals(listOf("apply_date", "student_name", "remark"), db.getForms().last().fields.map { it.key })
        assertEquals("空白单", f.requireView().findViewById<Spinner>(R.id.spForm).selectedItem)
        assertEquals(3, f.rows().childCount)
    }

    @Test
    fun resetsFieldsAndDeletesFormsKeepingRecordsAndTheLastForm() {
        val (a, f) = openDesigner()
        val db = DbHelper(a)
        // Title, sheet and remark are changed and a field dropped so the reset has something to
        // undo; the record makes the delete prompt mention it.
        db.saveFormMeta("change", "改", "改", "r")
        db.deleteField(db.getFields("change")[0].id)
        db.insertRecord("change", JSONObject().put("student_name", "张三"))
        f.click(R.id.btnResetFields); dialog().ok()
        assertEquals("已恢复默认", toast())
        assertEquals(FormDefs.defaultFields("change").map { it.key }, db.getFields("change").map { it.key })
        // Reset restores the default title and clears the remark.
        assertEquals(listOf("学员变动申请单", ""), db.getForm("change").let { listOf(it.title, it.remark) })
        assertEquals("学员变动申请单", f.text(R.id.etTitle))

        f.click(R.id.btnDeleteForm)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("已有 1 条登记记录"))
        dialog().ok()
        assertEquals("已删除", toast())
        assertEquals(1, db.countRecords("change"))
        assertEquals("学员流失单", f.text(R.id.etTitle))
        f.click(R.id.btnDeleteForm); dialog().ok()
        f.click(R.id.btnDeleteForm)
        // With one form left, delete is refused, so the refund form remains.
        assertEquals("至少保留一张表单", toast())
        assertEquals(listOf("refund"), db.getForms().map { it.type })
    }

    @Test
    fun backButtonReturnsHomeWithOrWithoutBackStack() {
        val (a, f) = openDesigner()
        f.click(R.id.btnBack)
        a.waitFor<HomeFragment>()
        // Back from a designer opened with a back-stack entry leaves the stack empty. The second
        // half shows the designer without a stack entry, and back must still reach home.
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        a.show(FormDesignFragment(), addToStack = false)
        a.waitFor<FormDesignFragment>().click(R.id.btnBack)
        a.waitFor<HomeFragment>()
    }

    /**
     * Launches the app, taps design on home, and returns the activity with the designer fragment
     * once it is showing.
     */
    private fun openDesigner(): Pair<MainActivity, FormDesignFragment> {
        val a = launchApp()
        a.waitFor<HomeFragment>().click(R.id.btnDesign)
        return a to a.waitFor()
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.set(id: Int, s: String) = findViewById<EditText>(id)!!.setText(s)
    /**
     * Presses the positive button, then drains the main looper so its effects are visible.
     */
    private fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun Fragment.set(id: Int, s: String) = requireView().findViewById<EditText>(id).setText(s)
    private fun Fragment.rows() = requireView().findViewById<LinearLayout>(R.id.fieldListContainer)
    private fun Fragment.row(i: Int): View = rows().getChildAt(i)
}
