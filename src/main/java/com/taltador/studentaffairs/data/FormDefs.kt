/*
 * Defines the three form types as string keys, plus their shared option lists, colours, default
 * titles, sheet names and field templates. defaultFields picks a template by type and then
 * overwrites each field's sortOrder with its list position, so the order of the listOf entries is
 * the field order. Any type other than "change" or "loss" falls to the refund branch in
 * defaultTitle, defaultSheetName and defaultFields, so an unknown or empty type gets refund
 * defaults instead of an error.
 */
package com.taltador.studentaffairs.data

/** 三种表单类型的字段定义 + 默认模板。 */
object FormDefs {

    /**
     * These values are the type keys the other members compare against with when, so renaming one
     * changes which branch it reaches.
     */
    const val TYPE_CHANGE = "change"
    const val TYPE_LOSS = "loss"
    const val TYPE_REFUND = "refund"

    /**
     * Holds the three keys in the order change, loss, refund.
     */
    val TYPES = listOf(TYPE_CHANGE, TYPE_LOSS, TYPE_REFUND)

    /**
     * Used as the subject options in all three templates, so editing this list changes every
     * template at once.
     */
    val SUBJECTS = listOf("语文", "数学", "英语", "物理", "化学", "生物", "其他")
    val RELATIONS = listOf("母亲", "父亲", "祖父母/外祖父母", "其他亲属", "其他")
    val YES_NO = listOf("是", "否")
    /**
     * Options for the required status field of the loss template only.
     */
    val LOSS_STATUS = listOf("已流失", "待回访", "已召回")

    /**
     * Unlike defaultTitle, a map lookup gives null for a type outside the three keys rather than
     * falling back to refund.
     */
    val COLORS = mapOf(TYPE_CHANGE to "green", TYPE_LOSS to "red", TYPE_REFUND to "blue")

    /**
     * For example, defaultTitle("") returns the refund title through the else branch.
     */
    fun defaultTitle(type: String) = when (type) {
        TYPE_CHANGE -> "学员变动申请单"
        TYPE_LOSS -> "学员流失单"
        else -> "退费申请单"
    }

    /**
     * Currently the same mapping as defaultTitle, but kept separate so the sheet name can differ
     * from the title.
     */
    fun defaultSheetName(type: String) = when (type) {
        TYPE_CHANGE -> "学员变动申请单"
        TYPE_LOSS -> "学员流失单"
        else -> "退费申请单"
    }

    /** 默认字段模板（按 type），按列表顺序编号。 */
    fun defaultFields(type: String): List<FieldDef> = when (type) {
        // The change template has 18 fields, so after renumbering apply_date gets sortOrder 0 and
        // remark gets 17. The refund template below has 22 fields, numbered 0 to 21.
        TYPE_CHANGE -> listOf(
            f("apply_date", "申请日期", FieldType.DATE, required = true),
            f("change_type", "变动类别", FieldType.SELECT, required = true, options = listOf("转班（同科目）", "转班（不同科目，计流失）", "新班计新第几期", "休学", "复课")),
            f("student_name", "学员", FieldType.TEXT, required = true),
            f("subject", "科目", FieldType.SELECT, required = true, options = SUBJECTS),
            f("old_class_no", "原班级编号", FieldType.TEXT),
            f("teacher", "任课教师", FieldType.TEXT, required = true),
            f("remain_hours", "剩余课时", FieldType.NUMBER),
            f("remain_fee", "剩余费用", FieldType.NUMBER),
            f("new_class_no", "新班级编号", FieldType.TEXT),
            f("new_teacher", "新课教师", FieldType.TEXT),
            f("extra_hours", "补足课时", FieldType.NUMBER),
            f("extra_fee", "补足费用", FieldType.NUMBER),
            f("start_date", "起止日期（起）", FieldType.DATE),
            f("end_date", "起止日期（止）", FieldType.DATE),
            f("consultant", "课程顾问", FieldType.TEXT),
            f("applicant", "申请人", FieldType.TEXT, required = true),
            f("relation", "与学员关系", FieldType.SELECT, options = RELATIONS),
            f("remark", "备注", FieldType.MULTILINE),
        )
        // The loss template has 14 fields numbered 0 to 13. Keys such as apply_date, student_name,
        // subject and remark repeat across templates with the same labels.
        TYPE_LOSS -> listOf(
            f("apply_date", "申请日期", FieldType.DATE, required = true),
            f("student_name", "学员", FieldType.TEXT, required = true),
            f("phone", "联系电话", FieldType.PHONE),
            f("subject", "科目", FieldType.SELECT, required = true, options = SUBJECTS),
            f("teacher", "任课教师", FieldType.TEXT),
            f("class_no", "班级编号", FieldType.TEXT),
            f("paid_hours", "缴费课时", FieldType.NUMBER),
            f("remain_hours", "剩余课时", FieldType.NUMBER),
            f("teacher_feedback", "教师反馈", FieldType.MULTILINE),
            f("consultant", "课程顾问", FieldType.TEXT),
            f("loss_type", "流失类型", FieldType.SELECT, required = true, options = listOf("自然流失", "非自然流失")),
            f("stop_date", "停课日期", FieldType.DATE),
            f("status", "学员状态", FieldType.SELECT, required = true, options = LOSS_STATUS),
            f("remark", "备注", FieldType.MULTILINE),
        )
        else -> listOf(
            f("apply_date", "申请日期", FieldType.DATE, required = true),
            f("student_name", "学员", FieldType.TEXT, required = true),
            f("phone", "联系电话", FieldType.PHONE),
            f("subject", "科目", FieldType.SELECT, required = true, options = SUBJECTS),
            f("teacher", "任课教师", FieldType.TEXT),
            f("class_no", "班级编号", FieldType.TEXT),
            f("paid_hours", "缴费课时", FieldType.NUMBER),
            f("remain_hours", "剩余课时", FieldType.NUMBER),
            f("paid_fee", "实缴费用", FieldType.NUMBER, required = true),
            f("paid_fee_upper", "实缴费用（大写）", FieldType.TEXT),
            f("gift_amount", "赠品/课时优惠折合金额", FieldType.NUMBER),
            f("refund_amount", "退费金额", FieldType.NUMBER, required = true),
            f("refund_amount_upper", "退费金额（大写）", FieldType.TEXT),
            f("payee", "收款人", FieldType.TEXT, required = true),
            f("bank", "开户行", FieldType.TEXT),
            f("account_no", "收款人账号", FieldType.TEXT),
            f("payee_phone", "收款人电话", FieldType.PHONE),
            f("refund_reason", "退费原因", FieldType.MULTILINE, required = true),
            f("consultant", "课程顾问", FieldType.TEXT),
            f("applicant", "申请人", FieldType.TEXT, required = true),
            f("relation", "与学员关系", FieldType.SELECT, options = RELATIONS),
            f("remark", "备注", FieldType.MULTILINE),
        )
    }.mapIndexed { index, field -> field.copy(sortOrder = index) }

    /**
     * Fields are not optional unless required is passed and have no options unless a list is
     * given; sortOrder is left for defaultFields to assign.
     */
    private fun f(key: String, label: String, type: FieldType, required: Boolean = false, options: List<String> = emptyList()) =
        FieldDef(key = key, label = label, type = type, required = required, options = options)
}
