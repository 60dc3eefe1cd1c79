package com.dordetra.KanaCard

import android.os.Looper
import android.widget.GridLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, giving the app's background coroutines time, until [done] holds. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The real sleep gives background threads time; idleFor then advances the looper clock and
        // runs posted work.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        // Checked after done, so a condition met on the last pass still passes; the bound is ten
        // seconds of real time.
        check(System.currentTimeMillis() < end) { "timed out waiting for the app" }
    }
}

/** Starts ShowKana as the launcher does and waits until KanaFrag has sized the chart's buttons. */
fun startShowKana(): ShowKana {
    val activity = Robolectric.buildActivity(ShowKana::class.java).setup().get()
    // A nonzero minWidth on the first button means the computed size has been applied.
    settle { activity.findViewById<GridLayout>(R.id.hiragana_chart).let { (it.getChildAt(0) as KanaButton).minWidth > 0 } }
    return activity
}
