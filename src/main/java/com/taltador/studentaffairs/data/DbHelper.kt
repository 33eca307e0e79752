/*
 * Stores a student-affairs app's data in one SQLite database: submitted records, one draft per
 * form type, and editable form definitions kept in the forms and form_fields tables. Each record
 * keeps its full field values as JSON text in data, and copies student_name, phone, status and
 * apply_date into their own columns so they can be filtered and searched. Form definitions are
 * seeded from FormDefs on create and upgrade, then edited in place; fields keep a sort_order that
 * sets their display order. Records and drafts are keyed by form_type but are not touched when a
 * form's definition is edited or deleted. Every database open passes through one class-wide lock.
 */
package com.taltador.studentaffairs.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Schema version 3: onCreate builds the whole current schema at once, while onUpgrade brings
 * version 1 and 2 databases up to it step by step.
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, "student_affairs.db", null, 3) {

    // Screens open their own helpers on worker threads; one lock for all of them keeps two from
    // creating or upgrading the same database at once.
    override fun getWritableDatabase(): SQLiteDatabase = synchronized(DbHelper::class.java) { super.getWritableDatabase() }

    /**
     * Reads take the same class-wide lock, because opening for reading can also create or upgrade
     * the file.
     */
    override fun getReadableDatabase(): SQLiteDatabase = synchronized(DbHelper::class.java) { super.getReadableDatabase() }

    /**
     * Runs only when no database file exists, so it already includes data_labels and the meta
     * tables; the upgrade steps are not replayed on a fresh install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE records(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                form_type TEXT NOT NULL,
                student_name TEXT NOT NULL DEFAULT '',
                phone TEXT NOT NULL DEFAULT '',
                status TEXT NOT NULL DEFAULT '',
                apply_date TEXT NOT NULL DEFAULT '',
                data TEXT NOT NULL DEFAULT '{}',
                data_labels TEXT NOT NULL DEFAULT '{}',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL)
        """.trimIndent())
        // These indexes cover the form_type filter and the student_name search used by
        // queryRecords.
        db.execSQL("CREATE INDEX idx_records_form ON records(form_type)")
        db.execSQL("CREATE INDEX idx_records_name ON records(student_name)")
        // form_type is the primary key, so there is at most one draft per form type; saveDraft
        // relies on this to overwrite the old draft.
        db.execSQL("""
            CREATE TABLE drafts(
                form_type TEXT PRIMARY KEY,
                data TEXT NOT NULL,
                saved_at INTEGER NOT NULL)
        """.trimIndent())
        createMetaTables(db)
        seedMeta(db)
    }

    /**
     * The steps add up: a version 1 database runs both blocks, and a version 2 database runs only
     * the second.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // CREATE TABLE IF NOT EXISTS and seedMeta's existence checks make this step do nothing
            // for tables or types that are already there.
            createMetaTables(db)
            seedMeta(db)
        }
        if (oldVersion < 3) {
            // ALTER TABLE throws if data_labels already exists, and the catch lets the upgrade
            // finish in that case.
            try {
                db.execSQL("ALTER TABLE records ADD COLUMN data_labels TEXT NOT NULL DEFAULT '{}'")
            } catch (_: Exception) { }
        }
    }

    /**
     * Both statements use IF NOT EXISTS, so calling this from onCreate and from onUpgrade leaves
     * existing tables and rows unchanged.
     */
    private fun createMetaTables(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS forms(
                form_type TEXT PRIMARY KEY,
                title TEXT NOT NULL,
                sheet_name TEXT NOT NULL,
                remark TEXT NOT NULL DEFAULT '')
        """.trimIndent())
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS form_fields(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                form_type TEXT NOT NULL,
                field_key TEXT NOT NULL,
                label TEXT NOT NULL,
                type TEXT NOT NULL,
                required INTEGER NOT NULL DEFAULT 0,
                options TEXT NOT NULL DEFAULT '',
                sort_order INTEGER NOT NULL DEFAULT 0)
        """.trimIndent())
    }

    /**
     * Adds a forms row for each built-in type that lacks one. It adds default fields only when a
     * type has no fields at all, so a field list the user has edited is never topped up or reset
     * here.
     */
    private fun seedMeta(db: SQLiteDatabase) {
        for (type in FormDefs.TYPES) {
            db.query("forms", null, "form_type=?", arrayOf(type), null, null, null).use {
                if (!it.moveToFirst()) {
                    db.insert("forms", null, ContentValues().apply {
                        put("form_type", type)
                        put("title", FormDefs.defaultTitle(type))
                        put("sheet_name", FormDefs.defaultSheetName(type))
                        put("remark", "")
                    })
                }
            }
            db.query("form_fields", null, "form_type=?", arrayOf(type), null, null, null).use {
                if (!it.moveToFirst()) {
                    // Options are stored joined with "|" and split again in getFields. The list
                    // index becomes sort_order, so three defaults get 0, 1 and 2.
                    FormDefs.defaultFields(type).forEachIndexed { i, f ->
                        db.insert("form_fields", null, ContentValues().apply {
                            put("form_type", type)
                            put("field_key", f.key)
                            put("label", f.label)
                            put("type", f.type.name)
                            put("required", if (f.required) 1 else 0)
                            put("options", f.options.joinToString("|"))
                            put("sort_order", i)
                        })
                    }
                }
            }
        }
    }

    // ---------- 表单元数据 ----------

    fun getForm(type: String): FormDef {
        // If no forms row exists, the title, sheet name and remark fall back to the FormDefs
        // defaults, but the fields still come from form_fields and may be empty.
        val meta = readableDatabase.query("forms", null, "form_type=?", arrayOf(type), null, null, null).use {
            if (it.moveToFirst()) Triple(
                it.getString(it.getColumnIndexOrThrow("title")),
                it.getString(it.getColumnIndexOrThrow("sheet_name")),
                it.getString(it.getColumnIndexOrThrow("remark")),
            ) else Triple(FormDefs.defaultTitle(type), FormDefs.defaultSheetName(type), "")
        }
        return FormDef(type, meta.first, meta.second, meta.third, getFields(type))
    }

    fun getForms(): List<FormDef> {
        val db = readableDatabase
        // Ordering by rowid lists forms in the order they were inserted. saveFormMeta updates rows
        // in place, so an edit keeps a form's position.
        val types = db.query("forms", arrayOf("form_type"), null, null, null, null, "rowid ASC").use {
            val list = mutableListOf<String>()
            while (it.moveToNext()) list.add(it.getString(0))
            list
        }
        // An empty forms table, for example after every form was deleted, reseeds the built-in
        // types and returns those.
        if (types.isEmpty()) {
            seedMeta(db)
            return FormDefs.TYPES.map { getForm(it) }
        }
        return types.map { getForm(it) }
    }

    /** 判断名称是否重复（excludeType 为不参与比较的表单 type） */
    fun isTitleDuplicated(title: String, excludeType: String?): Boolean {
        // The title is trimmed and must match exactly. Any matching row whose type is not
        // excludeType counts as a duplicate, and a null excludeType counts every match. A form
        // renamed to its own title, passed as excludeType, is therefore not reported.
        val sql = "title=?"
        val args = arrayOf(title.trim())
        return readableDatabase.query("forms", arrayOf("form_type"), sql, args, null, null, null).use {
            while (it.moveToNext()) {
                if (it.getString(0) != excludeType) return true
            }
            false
        }
    }

    /** 新建自定义表单，返回新 form_type */
    fun createForm(title: String, sheetName: String, copyFrom: String?): String {
        // The new type is "custom_" followed by the current time in milliseconds.
        val type = "custom_${System.currentTimeMillis()}"
        val w = writableDatabase
        w.insert("forms", null, ContentValues().apply {
            put("form_type", type)
            put("title", title.trim())
            // A blank sheet name falls back to the trimmed title.
            put("sheet_name", sheetName.trim().ifBlank { title.trim() })
            put("remark", "")
        })
        // A blank copyFrom is treated like null, so the default three fields are created instead.
        val src = copyFrom?.takeIf { it.isNotBlank() }
        if (src != null) {
            getFields(src).forEachIndexed { i, f ->
                w.insert("form_fields", null, ContentValues().apply {
                    put("form_type", type)
                    // Copied fields with custom_ keys get fresh keys, with the index appended so
                    // keys made in the same millisecond still differ. Built-in keys such as
                    // student_name are kept, so insertRecord can still fill the matching columns
                    // from data.
                    put("field_key", if (f.key.startsWith("custom_")) "custom_${System.currentTimeMillis()}_$i" else f.key)
                    put("label", f.label)
                    put("type", f.type.name)
                    put("required", if (f.required) 1 else 0)
                    put("options", f.options.joinToString("|"))
                    put("sort_order", i)
                })
            }
        } else {
            // 默认创建：申请日期、学员、备注
            listOf(
                FieldDef(key = "apply_date", label = "申请日期", type = FieldType.DATE, required = true),
                FieldDef(key = "student_name", label = "学员", type = FieldType.TEXT, required = true),
                FieldDef(key = "remark", label = "备注", type = FieldType.MULTILINE),
            ).forEachIndexed { i, f ->
                w.insert("form_fields", null, ContentValues().apply {
                    // The default keys apply_date and student_name match the record columns that
                    // insertRecord fills from data.
                    put("form_type", type)
                    put("field_key", f.key)
                    put("label", f.label)
                    put("type", f.type.name)
                    put("required", if (f.required) 1 else 0)
                    put("options", "")
                    put("sort_order", i)
                })
            }
        }
        return type
    }

    /** 删除表单及其字段 */
    fun deleteForm(type: String) {
        // Only the form definition is removed; records and the draft for this type stay in their
        // tables, and countRecords can report how many records remain.
        val w = writableDatabase
        w.delete("form_fields", "form_type=?", arrayOf(type))
        w.delete("forms", "form_type=?", arrayOf(type))
    }

    fun countRecords(type: String): Int {
        // COUNT(*) always returns one row, so the 0 fallback only guards an empty cursor.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM records WHERE form_type=?", arrayOf(type)).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun getFields(type: String): List<FieldDef> {
        // Fields are ordered by sort_order, with id as the tie-breaker when two rows share a
        // value.
        return readableDatabase.query(
            "form_fields", null, "form_type=?", arrayOf(type), null, null, "sort_order ASC, id ASC"
        ).use {
            val list = mutableListOf<FieldDef>()
            while (it.moveToNext()) {
                // A blank options string gives an empty list rather than a list holding one empty
                // string, which "".split("|") would give.
                val optStr = it.getString(it.getColumnIndexOrThrow("options"))
                list.add(
                    FieldDef(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        key = it.getString(it.getColumnIndexOrThrow("field_key")),
                        label = it.getString(it.getColumnIndexOrThrow("label")),
                        type = FieldType.from(it.getString(it.getColumnIndexOrThrow("type"))),
                        required = it.getInt(it.getColumnIndexOrThrow("required")) == 1,
                        options = if (optStr.isNullOrBlank()) emptyList() else optStr.split("|"),
                        sortOrder = it.getInt(it.getColumnIndexOrThrow("sort_order")),
                    )
                )
            }
            list
        }
    }

    fun saveFormMeta(type: String, title: String, sheetName: String, remark: String) {
        val values = ContentValues().apply {
            put("form_type", type)
            put("title", title)
            put("sheet_name", sheetName)
            put("remark", remark)
        }
        // An existing row is updated in place, keeping its rowid and so its place in the form list;
        // only a missing row is inserted, with every column supplied.
        val w = writableDatabase
        if (w.update("forms", values, "form_type=?", arrayOf(type)) == 0)
            w.insertWithOnConflict("forms", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun addField(type: String, label: String, fieldType: FieldType, required: Boolean, options: List<String>): Long {
        // A new field goes last, with its sort_order one above the largest stored one, for example
        // 3 when fields 0..2 exist.
        val order = (getFields(type).maxOfOrNull { it.sortOrder } ?: -1) + 1
        // Returns the new row id, or -1 if the insert fails.
        return writableDatabase.insert("form_fields", null, ContentValues().apply {
            put("form_type", type)
            // The key uses the current milliseconds; createForm gives keys in this custom_ form
            // new values when it copies a form.
            put("field_key", "custom_${System.currentTimeMillis()}")
            put("label", label)
            put("type", fieldType.name)
            put("required", if (required) 1 else 0)
            put("options", options.joinToString("|"))
            put("sort_order", order)
        })
    }

    /** 编辑字段：key 不变 */
    fun updateField(field: FieldDef, formType: String, label: String, fieldType: FieldType, required: Boolean, options: List<String>) {
        val w = writableDatabase
        // The row is matched by field.id alone; field_key and sort_order are not written, so
        // record data stored under the key still lines up with the field.
        w.update("form_fields", ContentValues().apply {
            put("label", label)
            put("type", fieldType.name)
            put("required", if (required) 1 else 0)
            put("options", options.joinToString("|"))
        }, "id=?", arrayOf(field.id.toString()))
    }

    fun deleteField(id: Long) {
        writableDatabase.delete("form_fields", "id=?", arrayOf(id.toString()))
    }

    fun moveField(type: String, index: Int, up: Boolean) {
        val list = getFields(type).toMutableList()
        // The two fields swap places in the list, and every row whose stored sort_order differs
        // from its list position gets that position, so gaps left by deleted fields cannot reorder
        // the rest.
        val target = if (up) index - 1 else index + 1
        // Moving the first field up or the last field down gives a target outside the list, and
        // nothing is written.
        if (target !in list.indices) return
        val a = list[index]; val b = list[target]
        list[index] = b; list[target] = a
        val w = writableDatabase
        // For example, with stored orders [0, 2, 5] and index 1 moved up, the list becomes [b, a,
        // c]. b is written as 0, a as 1 and c as 2, because all three differ from their stored
        // values.
        list.forEachIndexed { i, f ->
            if (f.sortOrder != i) w.update("form_fields", ContentValues().apply { put("sort_order", i) }, "id=?", arrayOf(f.id.toString()))
        }
    }

    fun resetFormFields(type: String) {
        val w = writableDatabase
        // Every field of the type is deleted first, so custom fields are dropped along with any
        // edits to the defaults.
        w.delete("form_fields", "form_type=?", arrayOf(type))
        FormDefs.defaultFields(type).forEachIndexed { i, f ->
            w.insert("form_fields", null, ContentValues().apply {
                put("form_type", type)
                put("field_key", f.key)
                put("label", f.label)
                put("type", f.type.name)
                put("required", if (f.required) 1 else 0)
                put("options", f.options.joinToString("|"))
                put("sort_order", i)
            })
        }
        // This is an update only, so a type with no forms row gets its default fields back but no
        // new forms row.
        w.update("forms", ContentValues().apply {
            put("title", FormDefs.defaultTitle(type))
            put("sheet_name", FormDefs.defaultSheetName(type))
            put("remark", "")
        }, "form_type=?", arrayOf(type))
    }

    // ---------- 记录 ----------

    fun insertRecord(formType: String, data: JSONObject, labels: JSONObject = JSONObject()): Long {
        // On insert, created_at and updated_at get the same timestamp.
        val now = System.currentTimeMillis()
        return writableDatabase.insert("records", null, ContentValues().apply {
            put("form_type", formType)
            // optString returns "" for a missing key, which matches these columns' NOT NULL
            // DEFAULT ''.
            put("student_name", data.optString("student_name"))
            put("phone", data.optString("phone"))
            put("status", data.optString("status"))
            put("apply_date", data.optString("apply_date"))
            put("data", data.toString())
            put("data_labels", labels.toString())
            put("created_at", now)
            put("updated_at", now)
        })
    }

    /**
     * created_at is left unchanged. Returns the number of rows changed, which is 0 when the id
     * does not exist.
     */
    fun updateRecord(id: Long, formType: String, data: JSONObject, labels: JSONObject = JSONObject()): Int {
        return writableDatabase.update("records", ContentValues().apply {
            put("form_type", formType)
            put("student_name", data.optString("student_name"))
            put("phone", data.optString("phone"))
            put("status", data.optString("status"))
            put("apply_date", data.optString("apply_date"))
            put("data", data.toString())
            put("data_labels", labels.toString())
            put("updated_at", System.currentTimeMillis())
        }, "id=?", arrayOf(id.toString()))
    }

    fun deleteRecord(id: Long): Int {
        return writableDatabase.delete("records", "id=?", arrayOf(id.toString()))
    }

    fun getRecord(id: Long): Record? {
        readableDatabase.query("records", null, "id=?", arrayOf(id.toString()), null, null, null).use {
            // Returns null when no record has this id.
            return if (it.moveToFirst()) cursorToRecord(it) else null
        }
    }

    fun queryRecords(filter: QueryFilter): List<Record> {
        // Each filter part that is set adds one condition, and its arguments are appended in the
        // same order as the ? marks. For example, formType "leave" with keyword " Li " gives
        // "WHERE form_type=? AND (student_name LIKE ? OR phone LIKE ?)" with the arguments
        // ["leave", "%Li%", "%Li%"].
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        filter.formType?.let { where.add("form_type=?"); args.add(it) }
        if (filter.keyword.isNotBlank()) {
            where.add("(student_name LIKE ? OR phone LIKE ?)")
            val kw = "%${filter.keyword.trim()}%"; args.add(kw); args.add(kw)
        }
        filter.status?.let { where.add("status=?"); args.add(it) }
        // The dates are compared as text, so the range follows date order only when stored dates
        // sort as text, for example yyyy-MM-dd.
        filter.dateFrom?.let { where.add("apply_date>=?"); args.add(it) }
        filter.dateTo?.let { where.add("apply_date<=?"); args.add(it) }
        val sql = "SELECT * FROM records" +
                (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
                " ORDER BY updated_at DESC"
        readableDatabase.rawQuery(sql, args.toTypedArray()).use {
            val list = mutableListOf<Record>()
            while (it.moveToNext()) list.add(cursorToRecord(it))
            return list
        }
    }

    private fun cursorToRecord(c: Cursor): Record {
        // data is parsed as stored. A blank data_labels becomes "{}", so the JSONObject
        // constructor gets an empty object instead of an empty string.
        val dataStr = c.getString(c.getColumnIndexOrThrow("data"))
        return Record(
            id = c.getLong(c.getColumnIndexOrThrow("id")),
            formType = c.getString(c.getColumnIndexOrThrow("form_type")),
            studentName = c.getString(c.getColumnIndexOrThrow("student_name")),
            phone = c.getString(c.getColumnIndexOrThrow("phone")),
            status = c.getString(c.getColumnIndexOrThrow("status")),
            applyDate = c.getString(c.getColumnIndexOrThrow("apply_date")),
            data = JSONObject(dataStr),
            labels = JSONObject(c.getString(c.getColumnIndexOrThrow("data_labels")).ifBlank { "{}" }),
            createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
            updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
        )
    }

    // ---------- 草稿 ----------

    fun saveDraft(formType: String, data: JSONObject) {
        // CONFLICT_REPLACE on the form_type key replaces any earlier draft for the same type and
        // refreshes saved_at.
        writableDatabase.insertWithOnConflict("drafts", null, ContentValues().apply {
            put("form_type", formType)
            put("data", data.toString())
            put("saved_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getDraft(formType: String): Pair<JSONObject, Long>? {
        readableDatabase.query("drafts", null, "form_type=?", arrayOf(formType), null, null, null).use {
            // Returns the draft's JSON and its saved_at time in milliseconds, or null when this
            // type has no draft.
            return if (it.moveToFirst()) {
                Pair(JSONObject(it.getString(it.getColumnIndexOrThrow("data"))),
                    it.getLong(it.getColumnIndexOrThrow("saved_at")))
            } else null
        }
    }

    fun clearDraft(formType: String) {
        // Deleting a draft that does not exist affects no rows and is not an error.
        writableDatabase.delete("drafts", "form_type=?", arrayOf(formType))
    }
}
