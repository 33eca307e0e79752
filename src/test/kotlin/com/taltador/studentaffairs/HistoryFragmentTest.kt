/*
 * Robolectric tests of the history screen: listing and filtering records, confirming deletes, and
 * exporting to .xlsx, including leaving while database work or file writing is still running.
 * Records are seeded straight into the database, and the history tab is opened through the bottom
 * navigation. expect waits until the count label, the empty view and the shown names match. The
 * export test captures the written bytes through the shadow content resolver and parses them back
 * to compare sheets, headers and cells.
 */
package com.taltador.studentaffairs

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.QueryFilter
import com.taltador.studentaffairs.ui.HistoryFragment
import com.taltador.studentaffairs.ui.HomeFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HistoryFragmentTest {
    /**
     * Each access opens a new DbHelper on the test application.
     */
    private val db get() = DbHelper(RuntimeEnvironment.getApplication())

    @Test
    fun historyListsRecordsAndFiltersByTypeStatusKeywordAndDates() {
        seed("loss", "student_name" to "张三", "phone" to "13800000001", "status" to "待回访", "apply_date" to "2024-01-10")
        seed("loss", "student_name" to "李四", "phone" to "13900000002", "status" to "已召回", "apply_date" to "2024-03-05")
        seed("change", "student_name" to "王五", "apply_date" to "2024-02-01")
        val h = openHistory()
        h.expect("张三", "李四", "王五")
        val rows = h.view<RecyclerView>(R.id.recycler).texts()
        // Each row shows the form title and a detail line; a record without phone or status shows
        // only its date.
        assertTrue(rows.containsAll(listOf("学员流失单", "学员变动申请单", "电话：13800000001  状态：待回访  日期：2024-01-10", "日期：2024-02-01")))
        val type = h.view<Spinner>(R.id.spFormType)
        val status = h.view<Spinner>(R.id.spStatus)
        // The status filter stays off until one form type is picked. Judging by the names shown,
        // position 1 is the change form and position 2 the loss form.
        assertFalse(status.isEnabled)
        type.setSelection(2); h.expect("张三", "李四")
        assertTrue(status.isEnabled)
        assertEquals(listOf("全部状态", "已流失", "待回访", "已召回"), (0 until status.count).map { status.getItemAtPosition(it) })
        status.setSelection(3); h.expect("李四")
        type.setSelection(1); h.expect("王五")
        assertFalse(status.isEnabled)
        type.setSelection(0); h.expect("张三", "李四", "王五")
        // Search matches phone digits and trims padding around a name; no match shows the empty
        // view.
        h.search("1390"); h.expect("李四")
        h.search(" 王 "); h.expect("王五")
        h.search("赵六"); h.expect()
        h.search("")
        // Months are 0-based: the start becomes 2024-02-01, dropping the January record, and the
        // end 2024-02-28 drops the March one.
        h.pickDate(R.id.tvDateFrom, 2024, 1, 1); h.expect("李四", "王五")
        h.pickDate(R.id.tvDateTo, 2024, 1, 28); h.expect("王五")
        assertEquals("2024-02-01" to "2024-02-28", h.text(R.id.tvDateFrom) to h.text(R.id.tvDateTo))
        // Clearing restores both placeholder labels and the full list.
        h.click(R.id.btnClearDate); h.expect("张三", "李四", "王五")
        assertEquals("开始日期" to "结束日期", h.text(R.id.tvDateFrom) to h.text(R.id.tvDateTo))
        // The list follows the last search even when an earlier search's query ends later.
        repeat(3) {
            // Three searches 100 ms apart run inside whileBlocked; whatever order their queries
            // finish in, the list must match the last key.
            whileBlocked { for (k in listOf("张", "王", "李")) { h.search(k); Thread.sleep(100) } }
            h.expect("李四")
        }
    }

    @Test
    fun deleteAsksFirstAndRemovesOnlyAfterConfirming() {
        seed("loss", "student_name" to "张三")
        seed("refund", "student_name" to "李四")
        val h = openHistory()
        h.expect("张三", "李四")
        val row = h.view<RecyclerView>(R.id.recycler).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvName).text == "张三" } }
        row.findViewById<View>(R.id.btnDelete).performClick()
        dialog().press(BUTTON_NEGATIVE); settle()
        assertEquals(2, db.queryRecords(QueryFilter()).size)
        row.findViewById<View>(R.id.btnDelete).performClick()
        val d = dialog()
        assertEquals("确定删除「张三」的这条记录吗？删除后不可恢复。", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Only the positive button deletes; the list, the toast and the database all lose the row.
        d.press(BUTTON_POSITIVE)
        h.expect("李四")
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("李四"), db.queryRecords(QueryFilter()).map { it.studentName })
        // Searching and deleting, then leaving before the database answers.
        assertEquals(emptyList<Throwable>(), whileBlocked {
            h.search("李")
            h.view<RecyclerView>(R.id.recycler).getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
            dialog().press(BUTTON_POSITIVE)
            (h.requireActivity() as MainActivity).tab<HomeFragment>(R.id.nav_home)
        })
        assertEquals(0, db.queryRecords(QueryFilter()).size)
    }

    @Test
    fun exportWritesOneSheetPerFormWithChosenColumnsAndDeletedFieldColumns() {
        seed("loss", "student_name" to "张三", "phone" to "138", "status" to "待回访", "old_grade" to "三年级",
            labels = JSONObject(mapOf("old_grade" to "旧年级")))
        seed("loss", "student_name" to "李四", "apply_date" to "2024-03-05")
        seed("change", "student_name" to "王五", "teacher" to "周老师", "legacy" to "x")
        val h = openHistory()
        h.expect("张三", "李四", "王五")
        val out = ByteArrayOutputStream()
        // Collects the bytes written to the Downloads row this URI names, so the workbook can be
        // read back from memory.
        shadowOf(h.requireContext().contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        h.click(R.id.btnExport)
        // Scope option 0 leads to the form list, with record counts: change 1, loss 2.
        dialog().item(0)
        assertEquals(listOf("学员变动申请单（1 条）", "学员流失单（2 条）"), dialog().items())
        dialog().press(BUTTON_POSITIVE)
        // Column dialogs come per form in list order. Tapping item 0 unchecks the first change
        // column, while every loss column stays checked.
        dialog().apply { assertEquals("「学员变动申请单」导出哪些列？", title()); item(0); press(BUTTON_POSITIVE) }
        dialog().press(BUTTON_POSITIVE)
        waitUntil { dialog().title() == "导出成功" }
        // The single insert supplies the file name and the Downloads relative path, and the
        // success message ends with that name.
        val cv = shadowOf(h.requireContext().contentResolver).insertStatements.single().contentValues
        val name = cv.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        assertEquals("Download", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertTrue(name.endsWith(".xlsx") && dialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("\n$name"))
        val change = db.getFields("change"); val loss = db.getFields("loss")
        val xs = xlsx(out.toByteArray())
        assertEquals(listOf("学员变动申请单", "学员流失单"), xs.keys.toList())
        // The change sheet holds the remaining labels plus 'legacy', a key the form lacks with no
        // saved label, so the key heads its column.
        assertEquals(listOf(change.drop(1).map { it.label } + "legacy",
            change.drop(1).map { mapOf("student_name" to "王五", "teacher" to "周老师")[it.key] ?: "" } + "x"), xs["学员变动申请单"])
        val zs = mapOf("student_name" to "张三", "phone" to "138", "status" to "待回访")
        // The loss header ends with the label saved with the record for old_grade.
        assertEquals(loss.map { it.label } + "旧年级", xs["学员流失单"]!![0])
        assertEquals(setOf(loss.map { zs[it.key] ?: "" } + "三年级",
            loss.map { mapOf("student_name" to "李四", "apply_date" to "2024-03-05")[it.key] ?: "" } + ""), xs["学员流失单"]!!.drop(1).toSet())
        dialog().press(BUTTON_POSITIVE)
        val i = shadowOf(h.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        val view = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Confirming the success dialog opens a chooser wrapping a view intent for the Downloads
        // folder document.
        assertEquals(Intent.ACTION_VIEW to "content://com.android.externalstorage.documents/document/primary:Download", view.action to view.dataString)
    }

    @Test
    fun exportScopesAndErrorPaths() {
        val empty = openHistory()
        empty.expect()
        empty.click(R.id.btnExport); dialog().item(0)
        // With no records, scope option 0 reports nothing to export.
        assertEquals("没有可导出的数据", ShadowToast.getTextOfLatestToast())
        seed("loss", "student_name" to "张三")
        seed("change", "student_name" to "王五")
        val h = openHistory()
        h.expect("张三", "王五")
        h.click(R.id.btnExport); dialog().item(2)
        // Scope option 2 lists records already checked; unchecking both leaves none, and the
        // export stops with a toast.
        dialog().apply { item(0); item(1); press(BUTTON_POSITIVE) }
        assertEquals("请至少勾选一条记录", ShadowToast.getTextOfLatestToast())
        h.click(R.id.btnExport); dialog().item(2)
        dialog().apply { item(items().indexOfFirst { it.startsWith("王五") }); press(BUTTON_POSITIVE) }
        // Unchecking the change record leaves only the loss form in the form list.
        assertEquals(listOf("学员流失单（1 条）"), dialog().items())
        dialog().apply { item(0); press(BUTTON_POSITIVE) }
        // Unchecking the last form stops with a toast.
        assertEquals("请至少选择一种表单", ShadowToast.getTextOfLatestToast())
        h.view<Spinner>(R.id.spFormType).setSelection(1); h.expect("王五")
        h.click(R.id.btnExport); dialog().item(1)
        // Scope option 1 follows the current filter, so only the change form is offered.
        assertEquals(listOf("学员变动申请单（1 条）"), dialog().items())
        dialog().press(BUTTON_POSITIVE)
        dialog().apply { repeat(items().size) { item(it) }; press(BUTTON_POSITIVE) }
        // Unchecking every column ends in a failure toast that arrives later, hence the wait.
        waitUntil { ShadowToast.getTextOfLatestToast() == "导出失败：没有可导出的列" }
        h.search("赵六"); h.expect()
        h.click(R.id.btnExport); dialog().item(1)
        // With a search that matches nothing, scope option 1 has no data and stops at once.
        assertEquals("当前筛选没有数据", ShadowToast.getTextOfLatestToast())
        // Leaving while the file is still being written.
        val gate = Any()
        shadowOf(h.requireContext().contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"),
            object : OutputStream() { override fun write(b: Int) = synchronized(gate) {} })
        assertEquals(emptyList<Throwable>(), whileBlocked(gate) {
            h.click(R.id.btnExport); dialog().item(0)
            // Three positive presses pass the form list and the column dialogs of the two seeded
            // forms.
            repeat(3) { dialog().press(BUTTON_POSITIVE) }
            (h.requireActivity() as MainActivity).tab<HomeFragment>(R.id.nav_home)
        })
    }

    /**
     * Inserts a record of the given type, with the pairs as its data and optional saved labels.
     */
    private fun seed(type: String, vararg kv: Pair<String, String>, labels: JSONObject = JSONObject()) =
        db.insertRecord(type, JSONObject(mapOf(*kv)), labels)

    private fun openHistory(): HistoryFragment {
        val a = launchApp()
        a.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_history
        // settle lets the list's first load finish before the test acts.
        return a.waitFor<HistoryFragment>().also { settle() }
    }

    private fun <T : View> HistoryFragment.view(id: Int) = requireView().findViewById<T>(id)

    private fun HistoryFragment.search(s: String) = view<TextView>(R.id.etSearch).setText(s)

    private fun HistoryFragment.pickDate(id: Int, y: Int, m: Int, d: Int) {
        click(id)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m, d); getButton(BUTTON_POSITIVE).performClick() }
    }

    private fun HistoryFragment.expect(vararg names: String) {
        val rv = view<RecyclerView>(R.id.recycler)
        val shown = { listOf(text(R.id.tvCount), view<View>(R.id.tvEmpty).visibility) +
            (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }.sorted() }
        val want = listOf("共 ${names.size} 条记录", if (names.isEmpty()) View.VISIBLE else View.GONE) + names.sorted()
        // A timeout in waitUntil is swallowed so that assertEquals below reports the actual
        // difference.
        runCatching { waitUntil { shown() == want } }; settle()
        assertEquals(want, shown())
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }
    /**
     * Clicks list item i; its view must already be laid out for getChildAt to find it.
     */
    private fun AlertDialog.item(i: Int) { listView.performItemClick(listView.getChildAt(i), i, i.toLong()); settle() }
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); settle() }

    /** Sheet name -> rows of cell texts, read from the .xlsx zip. */
    private fun xlsx(bytes: ByteArray): Map<String, List<List<String>>> {
        // ZipFile needs a file, so the bytes go to a temp file first.
        val f = File.createTempFile("export", ".xlsx").apply { writeBytes(bytes); deleteOnExit() }
        val z = ZipFile(f).use { zf -> zf.entries().toList().associate { it.name to zf.getInputStream(it).readBytes().decodeToString()
            .replace(Regex("&#x(\\w+);")) { m -> String(Character.toChars(m.groupValues[1].toInt(16))) } } }
        // Shared strings in file order; cells refer to them by index.
        val ss = Regex("<si><t[^>]*>(.*?)</t></si>").findAll(z.getValue("xl/sharedStrings.xml")).map { it.groupValues[1] }.toList()
        // Sheet names in workbook order, each paired with the sheetN.xml file at the same 1-based
        // position. Each row becomes the shared strings its numbered cells point to, and cells of
        // any other form are skipped.
        return Regex("<sheet name=\"(.*?)\"").findAll(z.getValue("xl/workbook.xml")).toList().withIndex().associate { (i, m) ->
            m.groupValues[1] to Regex("<row[^>]*>(.*?)</row>").findAll(z.getValue("xl/worksheets/sheet${i + 1}.xml")).map { r ->
                Regex("<c [^>]*><v>(\\d+)</v></c>").findAll(r.groupValues[1]).map { ss[it.groupValues[1].toInt()] }.toList() }.toList()
        }
    }
}
