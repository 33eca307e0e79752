package com.taltador.studentaffairs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as its launcher does. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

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
