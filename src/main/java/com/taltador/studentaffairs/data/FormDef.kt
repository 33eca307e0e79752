package com.taltador.studentaffairs.data

/** 一个表单类别的定义。 */
data class FormDef(
    val type: String,           // 稳定唯一标识
    val title: String,          // 表单标题
    val sheetName: String,      // Excel 工作表名
    val remark: String = "",    // 备注说明
    val fields: List<FieldDef> = emptyList(),
)
