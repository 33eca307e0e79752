/*
 * Hosts every screen in one container and swaps fragments through show. Bottom-navigation tabs
 * replace the current screen without back-stack entries, while openForm pushes a form so Back
 * returns to the previous screen. The first creation shows the home screen and runs a silent
 * update check, and each resume retries a pending install.
 */
package com.taltador.studentaffairs

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.databinding.ActivityMainBinding
import com.taltador.studentaffairs.ui.FormFragment
import com.taltador.studentaffairs.ui.HistoryFragment
import com.taltador.studentaffairs.ui.HomeFragment
import com.taltador.studentaffairs.ui.SettingsFragment
import com.taltador.studentaffairs.util.UpdateManager

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> show(HomeFragment(), addToStack = false)
                R.id.nav_history -> show(HistoryFragment(), addToStack = false)
                R.id.nav_settings -> show(SettingsFragment(), addToStack = false)
            }
            // Returning true keeps the tapped item highlighted as selected.
            true
        }

        // This is skipped after recreation, when the fragment manager restores the shown screen
        // itself, so no second home fragment or update check happens.
        if (savedInstanceState == null) {
            show(HomeFragment(), addToStack = false)
            // 静默检查更新：仅在有新版本时弹出对话框
            UpdateManager.checkForUpdate(this,
                { info ->
                    if (UpdateManager.isNewer(info)) UpdateManager.promptAndDownload(this, info)
                },
                { },
            )
        }
    }

    fun show(fragment: Fragment, addToStack: Boolean = true) {
        val tx = supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
        // Without this entry, Back cannot return to the replaced fragment.
        if (addToStack) tx.addToBackStack(null)
        tx.commit()
    }

    fun openForm(formType: String, recordId: Long = -1L, prefillJson: String? = null) =
        show(FormFragment.newInstance(formType, recordId, prefillJson))

    /** 控制是否展示底部导航。 */
    fun setBottomNavVisible(visible: Boolean) {
        binding.bottomNav.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        UpdateManager.tryInstallPending(this)
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        // Back first unwinds pushed screens such as forms; only with an empty stack does the
        // default handling run.
        if (fm.backStackEntryCount > 0) fm.popBackStack() else super.onBackPressed()
    }
}
