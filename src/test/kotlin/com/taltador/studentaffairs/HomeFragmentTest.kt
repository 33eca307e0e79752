/*
 * Drives the home screen through Robolectric. One test seeds form metadata and records, then
 * checks the stats line and the form cards, and checks that tapping a card opens a new entry. The
 * other test presses each navigation button and checks the screen it opens. Both tests poll with
 * waitUntil because Home fills its views after background loads.
 */
package com.taltador.studentaffairs

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.ui.FormDesignFragment
import com.taltador.studentaffairs.ui.FormFragment
import com.taltador.studentaffairs.ui.HistoryFragment
import com.taltador.studentaffairs.ui.HomeFragment
import com.taltador.studentaffairs.ui.SmartEntryFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Test
    fun cardsShowFormsRemarkCountsAndStatsAndTapOpensNewEntry() {
        val db = DbHelper(RuntimeEnvironment.getApplication())
        // Only the loss form gets a remark, so its card is the only one expected to show a remark
        // view.
        db.saveFormMeta("loss", "学员流失单", "学员流失单", "月底前回访")
        db.insertRecord("loss", JSONObject(mapOf("student_name" to "甲", "status" to "待回访")))
        db.insertRecord("loss", JSONObject(mapOf("student_name" to "乙", "status" to "已召回")))
        // This record belongs to another form key, so the total is 3, with loss showing 2 records
        // and change showing 1.
        db.insertRecord("change", JSONObject(mapOf("student_name" to "丙")))
        val activity = launchApp()
        val home = activity.waitFor<HomeFragment>()
        val cards = home.requireView().findViewById<LinearLayout>(R.id.formCardContainer)
        // Cards and stats arrive asynchronously, so the test waits for both before asserting.
        waitUntil { cards.childCount == 3 && home.text(R.id.tvStats).isNotEmpty() }
        assertEquals("表单数量：3 张 · 累计登记 3 条\n其中待回访学员 1 人", home.text(R.id.tvStats))
        val all = (0 until cards.childCount).map { cards.getChildAt(it) as ViewGroup }
        // The cards are compared as a set, so their order does not matter. Each card flattens to
        // its title, its remark (empty when unset) and its record count.
        assertEquals(setOf(listOf("学员变动申请单", "", "已登记 1 条记录"), listOf("学员流失单", "备注：月底前回访", "已登记 2 条记录"),
            listOf("退费申请单", "", "已登记 0 条记录")), all.map { it.texts() }.toSet())
        val shown = all.filter { it.findViewById<View>(R.id.tvCardRemark).visibility == View.VISIBLE }
        assertEquals("学员流失单", shown.single().texts()[0])
        // Tapping the loss card opens a new entry whose hint carries that form's remark under the
        // required-field note.
        shown[0].performClick()
        val form = activity.waitFor<FormFragment>()
        assertEquals("学员流失单", form.text(R.id.tvFormTitle))
        assertEquals("带 ＊ 为必填项\n备注：月底前回访", form.text(R.id.tvDraftHint))
    }

    @Test
    fun buttonsOpenHistoryDesignAndSmartEntry() {
        val activity = launchApp()
        // Each button must show its screen. Back then returns to Home, so the next round starts
        // from the same place.
        for ((id, cls) in listOf(R.id.btnGoHistory to HistoryFragment::class,
                R.id.btnDesign to FormDesignFragment::class, R.id.btnSmartEntry to SmartEntryFragment::class)) {
            activity.waitFor<HomeFragment>().click(id)
            waitUntil { cls.isInstance(activity.screen()) }
            activity.onBackPressed()
        }
        activity.waitFor<HomeFragment>()
        // Leaving Home and the smart entry screen before their loads finish.
        activity.tab<HistoryFragment>(R.id.nav_history)
        // whileBlocked holds the DbHelper class lock, which stalls Home's and smart entry's loads
        // until after both screens are left. Loads that finish late must not throw on any thread.
        assertEquals(emptyList<Throwable>(), whileBlocked {
            activity.tab<HomeFragment>(R.id.nav_home).click(R.id.btnSmartEntry)
            activity.waitFor<SmartEntryFragment>()
            activity.onBackPressed()
            activity.tab<HistoryFragment>(R.id.nav_history)
        })
    }
}
