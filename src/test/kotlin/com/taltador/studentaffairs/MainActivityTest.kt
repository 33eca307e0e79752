/*
 * Checks app start and navigation. Repeated launches on a freshly deleted database must each show
 * three form cards with nothing thrown on any thread. After that, the bottom bar switches between
 * history, settings and home, and back pops a screen opened from Home.
 */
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsHomeAndBottomNavSwitchesTabsAndBackPopsShownScreens() {
        // Fresh installs, a few times: Home's two loads open the new database on two threads.
        lateinit var activity: MainActivity
        assertEquals(emptyList<Throwable>(), thrownDuring {
            repeat(6) {
                // Deleting the database each round makes every launch create it anew, and that is
                // when Home's two loads run side by side.
                RuntimeEnvironment.getApplication().deleteDatabase("student_affairs.db")
                activity = launchApp()
                settle()
                assertEquals(3, activity.findViewById<LinearLayout>(R.id.formCardContainer).childCount)
            }
        })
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
        // Only the design screen was pushed and back removed it, so the tab switches must leave no
        // back stack entries.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }
}
