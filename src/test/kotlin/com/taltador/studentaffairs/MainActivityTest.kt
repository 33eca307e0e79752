package com.taltador.studentaffairs

import android.widget.LinearLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltador.studentaffairs.ui.FormDesignFragment
import com.taltador.studentaffairs.ui.HistoryFragment
import com.taltador.studentaffairs.ui.HomeFragment
import com.taltador.studentaffairs.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsHomeAndBottomNavSwitchesTabsAndBackPopsShownScreens() {
        val activity = launchApp()
        val home = activity.waitFor<HomeFragment>()
        val cards = home.requireView().findViewById<LinearLayout>(R.id.formCardContainer)
        waitUntil { cards.childCount == 3 }
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_history
        activity.waitFor<HistoryFragment>()
        nav.selectedItemId = R.id.nav_settings
        activity.waitFor<SettingsFragment>()
        nav.selectedItemId = R.id.nav_home
        activity.waitFor<HomeFragment>().click(R.id.btnDesign)
        activity.waitFor<FormDesignFragment>()
        activity.onBackPressed()
        activity.waitFor<HomeFragment>()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
