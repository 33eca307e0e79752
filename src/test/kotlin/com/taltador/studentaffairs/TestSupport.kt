package com.taltador.studentaffairs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taltador.studentaffairs.data.DbHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as its launcher does and waits for Home's cards. FileProvider caches its roots
 * statically, and each test has new folders.
 */
fun launchApp(): MainActivity = launchController().get()

fun launchController(): ActivityController<MainActivity> {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java).setup().apply {
        waitUntil { (get().findViewById<ViewGroup>(R.id.formCardContainer)?.childCount ?: 0) > 0 }
    }
}

/** Switches the bottom navigation to [item] and returns its screen. */
inline fun <reified T : Fragment> MainActivity.tab(item: Int): T {
    findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item
    return waitFor()
}

/** Runs the main looper until [done] holds; the app's database work runs on its own threads. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** Runs [block] and returns what any thread left uncaught meanwhile. */
fun thrownDuring(block: () -> Unit): List<Throwable> {
    val thrown = mutableListOf<Throwable>()
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(thrown) { thrown += e } }
    try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(previous)
    }
    return thrown
}

/**
 * Holds [gate] (by default the lock the app opens its database under) while [block] runs, as a slow
 * database or file would, then lets the app's threads that waited on it finish; returns what any
 * thread threw meanwhile.
 */
fun whileBlocked(gate: Any = DbHelper::class.java, block: () -> Unit): List<Throwable> = thrownDuring {
    val waiting = synchronized(gate) {
        block(); Thread.sleep(300)
        Thread.getAllStackTraces().keys.filter { t -> t.state == Thread.State.BLOCKED &&
            t.stackTrace.any { it.className.startsWith("com.taltador.studentaffairs.ui.") } }
    }
    waiting.forEach { it.join(20_000) }
    settle()
}

/** Lets posted work settle when there is nothing to wait for. */
fun settle() = repeat(5) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idle() }

fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

inline fun <reified T : Fragment> MainActivity.waitFor(): T {
    waitUntil { screen() is T && screen()!!.view != null }
    return screen() as T
}

fun Fragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

fun Fragment.text(id: Int): String = requireView().findViewById<TextView>(id).text.toString()

fun ViewGroup.texts(): List<String> = (0 until childCount).flatMap { i ->
    when (val c = getChildAt(i)) { is ViewGroup -> c.texts(); is TextView -> listOf(c.text.toString()); else -> emptyList() }
}
