package com.taltador.studentaffairs.data

/** 一个字段的定义。 */
data class FieldDef(
    val id: Long = 0,
    val key: String,            // 稳定键名，如 name、class
    val label: String,          // 显示名，如 姓名、班级
    val type: FieldType,
    val required: Boolean = false,
    val options: List<String> = emptyList(), // 选项列表
    val sortOrder: Int = 0,
)
