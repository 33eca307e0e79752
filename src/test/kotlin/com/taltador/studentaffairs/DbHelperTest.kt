/*
 * Robolectric tests of DbHelper against a real SQLite file. They cover seeding of the three
 * built-in forms, upgrading hand-built version 1 and 2 schemas to version 3, title duplicate
 * checks, field moves at both ends, and copying, resetting and deleting forms. Each test opens a
 * helper on the test application and expects only the seeded forms at the start.
 */
package com.taltador.studentaffairs

import android.database.sqlite.SQLiteDatabase
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DbHelperTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallSeedsThreeFormsAndGetFormsReseedsAnEmptyFormsTable() {
        val db = DbHelper(ctx)
        // The second pass runs after every forms row was deleted, so it checks that getForms seeds
        // them again instead of returning an empty list.
        repeat(2) {
            val forms = db.getForms()
            assertEquals(FormDefs.TYPES, forms.map { it.type })
            assertEquals(listOf("学员变动申请单", "学员流失单", "退费申请单"), forms.map { it.title })
            assertEquals(listOf(18, 14, 22), forms.map { it.fields.size })
            db.writableDatabase.delete("forms", null, null)
        }
    }

    @Test
    fun version1And2DatabasesUpgradeKeepingRecords() {
        val file = ctx.getDatabasePath("student_affairs.db")
        file.parentFile!!.mkdirs()
        for (v in 1..2) {
            // Each version starts from an empty file. The hand-made tables lack a labels column,
            // and version 1 also lacks the forms tables, which the upgrade must add.
            SQLiteDatabase.deleteDatabase(file)
            SQLiteDatabase.openOrCreateDatabase(file, null).use { d ->
                d.execSQL("CREATE TABLE records(id INTEGER PRIMARY KEY AUTOINCREMENT, form_type TEXT NOT NULL, student_name TEXT NOT NULL DEFAULT '', phone TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', apply_date TEXT NOT NULL DEFAULT '', data TEXT NOT NULL DEFAULT '{}', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
                d.execSQL("CREATE TABLE drafts(form_type TEXT PRIMARY KEY, data TEXT NOT NULL, saved_at INTEGER NOT NULL)")
                if (v == 2) {
                    d.execSQL("CREATE TABLE forms(form_type TEXT PRIMARY KEY, title TEXT NOT NULL, sheet_name TEXT NOT NULL, remark TEXT NOT NULL DEFAULT '')")
                    d.execSQL("CREATE TABLE form_fields(id INTEGER PRIMARY KEY AUTOINCREMENT, form_type TEXT NOT NULL, field_key TEXT NOT NULL, label TEXT NOT NULL, type TEXT NOT NULL, required INTEGER NOT NULL DEFAULT 0, options TEXT NOT NULL DEFAULT '', sort_order INTEGER NOT NULL DEFAULT 0)")
                }
                d.execSQL("INSERT INTO records(form_type, student_name, data, created_at, updated_at) VALUES('loss', '张三', '{}', 1, 1)")
                // Setting the SQLite user version makes DbHelper open the file as that old
                // version; the assert below expects it to end at 3.
                d.version = v
            }
            val db = DbHelper(ctx)
            val r = db.getRecord(1)!!
            // The upgraded record keeps its columns and reads back with an empty labels object.
            assertEquals(listOf("loss", "张三", 0), listOf(r.formType, r.studentName, r.labels.length()))
            assertEquals(3, db.readableDatabase.version)
            assertEquals(FormDefs.TYPES, db.getForms().map { it.type })
            // Closing lets the next pass delete and rebuild the same file.
            db.close()
        }
    }

    @Test
    fun titleDuplicateCheckTrimsAndSkipsTheExcludedForm() {
        val db = DbHelper(ctx)
        assertTrue(db.isTitleDuplicated(" 学员流失单 ", null))
        // Excluding a different form still counts the match; excluding the form that owns the
        // title does not.
        assertTrue(db.isTitleDuplicated("学员流失单", "change"))
        assertFalse(db.isTitleDuplicated("学员流失单", "loss"))
        assertFalse(db.isTitleDuplicated("请假单", null))
    }

    @Test
    fun movingFirstFieldUpOrLastFieldDownDoesNothing() {
        val db = DbHelper(ctx)
        val before = db.getFields("loss")
        db.moveField("loss", 0, up = true)
        db.moveField("loss", before.lastIndex, up = false)
        assertEquals(before, db.getFields("loss"))
    }

    @Test
    fun copiedFormKeepsBuiltInKeysAndRenamesCustomKeys() {
        val db = DbHelper(ctx)
        db.addField("loss", "爱好", FieldType.TEXT, false, emptyList())
        val src = db.getFields("loss")
        // The blank sheet name falls back to the title. The field added above is last, so only
        // that one is expected to get a new custom_ key.
        val type = db.createForm("复制单", " ", "loss")
        val copy = db.getFields(type)
        assertEquals("复制单", db.getForm(type).sheetName)
        assertEquals(src.map { it.label }, copy.map { it.label })
        assertEquals(src.dropLast(1).map { it.key }, copy.dropLast(1).map { it.key })
        assertTrue(copy.last().key.startsWith("custom_"))
        assertNotEquals(src.last().key, copy.last().key)
    }

    @Test
    fun resetGivesCustomFormsRefundDefaultsAndDeleteFormKeepsRecords() {
        val db = DbHelper(ctx)
        val type = db.createForm("请假单", "请假", null)
        db.insertRecord(type, JSONObject().put("student_name", "李四"))
        // A form created without a source resets to the refund defaults, and its title becomes the
        // refund form's title too.
        db.resetFormFields(type)
        assertEquals(FormDefs.defaultFields("refund").map { it.key }, db.getFields(type).map { it.key })
        assertEquals("退费申请单", db.getForm(type).title)
        db.deleteForm(type)
        assertEquals(FormDefs.TYPES, db.getForms().map { it.type })
        assertTrue(db.getFields(type).isEmpty())
        // The record outlives the form even though the form and its fields are gone.
        assertEquals(1, db.countRecords(type))
    }
}
