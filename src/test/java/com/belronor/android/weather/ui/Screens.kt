package com.belronor.android.weather.ui

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app's screen as a user does and runs what it posted. */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Taps a view and lets the screen react. */
fun View.tap() {
    performClick()
    idle()
}

/** The sheet of the given type that the screen shows, if any. */
inline fun <reified T : Fragment> MainActivity.shown(): T? =
    supportFragmentManager.fragments.filterIsInstance<T>().singleOrNull()
