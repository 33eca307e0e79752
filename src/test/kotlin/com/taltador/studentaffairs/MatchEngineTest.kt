/*
 * Pins how MatchEngine turns pasted or dictated text into form values. It covers how lines split
 * into name and value, which field a label picks, and how values are normalised by field type. It
 * also covers how a match sorts fields into filled, mentioned-empty, missing and extra. The f and
 * form helpers build minimal forms, while the last test uses the default fields of the loss form.
 */
package com.taltador.studentaffairs

import com.taltador.studentaffairs.data.FieldDef
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FieldType.*
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.data.FormDefs
import com.taltador.studentaffairs.util.MatchEngine
import com.taltador.studentaffairs.util.MatchEngine.Item
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class MatchEngineTest {
    @Test
    fun parseItemsSplitsAtFirstColonOrEqualsElseWholeLineIsName() {
        // Lines are trimmed and blank lines are dropped. A separator that would leave the name or
        // value empty is not split, so '学员：' and '：x' stay whole as names. Only the first
        // separator counts, so '电话=1:2' keeps '1:2' as its value.
        assertEquals(
            listOf(Item("学员 : 张三", "学员", "张三"), Item("电话=1:2", "电话", "1:2"), Item("备注", "备注", ""),
                Item("学员：", "学员：", ""), Item("：x", "：x", "")),
            MatchEngine.parseItems("  学员 : 张三 \n\n电话=1:2\n备注\n学员：\n：x"))
    }

    @Test
    fun fieldNamePrefersExactThenPrefixContainsContainedSimilarityAndHigherScoreTakesField() {
        val form = form(f("k1", "课时"), f("k2", "剩余课时"), f("k3", "剩余课时费用"))
        // Each label is matched against three overlapping labels. For example, '剩余课时费' contains
        // k2's whole label and goes to k2 rather than to k3, whose label it begins. '家长' resembles
        // none of them and fills nothing.
        assertEquals(listOf("k3", "k2", "k2", "k1", "k2", "k2", null),
            listOf("剩余课时费用", "剩余课时费", "总剩余课时", "余课时费", "余课", "剩余时", "家长")
                .map { MatchEngine.match("$it：v", form).filled.keys.firstOrNull() })
        // Both lines compete for the single field. The exact label wins and fills it, and the
        // losing line is reported as extra.
        val r = MatchEngine.match("学员姓名：李四\n学员：张三", form(f("name", "学员")))
        assertEquals(mapOf("name" to "张三"), r.filled)
        assertEquals(listOf("学员姓名：李四"), r.extra.map { it.raw })
    }

    @Test
    fun valuesAreNormalizedByFieldType() {
        // Both date inputs are expected to normalise to today's date in this pattern.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        val subject = f("s", "科目", SELECT, FormDefs.SUBJECTS)
        // Empty literals: every DATE becomes today, NUMBER becomes "", PHONE stays as given.
        assertEquals(listOf("张三", today, today, "", "138 1234 5678", "数学", "数学", "语文", "英", "", "x"),
            listOf(TEXT to " 张三 ", DATE to "2024年3月5日", DATE to "明天", NUMBER to "12 节", PHONE to "138 1234 5678")
                .map { (t, v) -> MatchEngine.normalizeValue(f("k", "l", t), v) } +
                listOf("数学", "数学课", "语言文", "英", " ").map { MatchEngine.normalizeValue(subject, it) } +
                MatchEngine.normalizeValue(f("k", "l", SELECT), "x"))
        // A partial value of a SELECT field maps to the option that contains it.
        assertEquals("祖父母/外祖父母", MatchEngine.normalizeValue(f("r", "关系", SELECT, FormDefs.RELATIONS), "祖父"))
    }

    @Test
    fun missingListsAllOrRequiredFieldsAndUnmatchedLinesAreExtra() {
        // The input mixes a plain value, a SELECT value that needs normalising, a number that
        // normalises to empty, a label-only line and two lines that match no label.
        val r = MatchEngine.match("学员：张三\n科目：数学课\n联系电话：13812345678\n剩余课时：12\n备注\n张三 13812345678\n今天下雨",
            FormDef("loss", "t", "t", fields = FormDefs.defaultFields("loss")))
        assertEquals(mapOf("student_name" to "张三", "subject" to "数学", "phone" to "13812345678",
            "remain_hours" to "", "remark" to ""), r.filled)
        // Fields named in the text but left without a value are listed here, and they still appear
        // in missingAll.
        assertEquals(setOf("remain_hours", "remark"), r.mentionedEmpty)
        // missingRequired keeps the form's field order and holds only required fields that got no
        // value.
        assertEquals(listOf("apply_date", "loss_type", "status"), r.missingRequired.map { it.key })
        assertEquals(listOf("apply_date", "teacher", "class_no", "paid_hours", "remain_hours", "teacher_feedback",
            "consultant", "loss_type", "stop_date", "status", "remark"), r.missingAll.map { it.key })
        // Lines whose label matches no field come back unchanged, in input order.
        assertEquals(listOf("张三 13812345678", "今天下雨"), r.extra.map { it.raw })
    }

    private fun f(key: String, label: String, type: FieldType = TEXT, options: List<String> = emptyList()) =
        FieldDef(key = key, label = label, type = type, options = options)

    private fun form(vararg fields: FieldDef) = FormDef("t", "t", "t", fields = fields.toList())
}
