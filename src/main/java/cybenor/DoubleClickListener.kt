package cybenor

import android.view.View
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Window length in milliseconds, as passed to delay.
 */
private const val DOUBLE_CLICK_TIMEOUT = 250L

abstract class DoubleClickListener : View.OnClickListener {
  private val clicks = AtomicInteger()

  override fun onClick(v: View) {
    val clickCount = clicks.getAndIncrement()

    // The first click starts the timer; the number of clicks seen when it
    // expires decides between a single and a double click.
    if (clickCount == 0) {
      CoroutineScope(Dispatchers.IO).launch {
        delay(DOUBLE_CLICK_TIMEOUT)
        withContext(Dispatchers.Main) {
          // Three or more clicks within the window also count as a double click.
          if (clicks.get() == 1) {
            onSingleClick(v)
          } else {
            onDoubleClick(v)
          }
          // Reset on the main thread, where clicks arrive, so no click falls between the decision
          // and the reset; the next click starts a new timer.
          clicks.set(0)
        }
      }
    }
  }

  abstract fun onSingleClick(v: View)
  abstract fun onDoubleClick(v: View)
}
