package cybenor

import android.app.Activity
import android.os.SystemClock
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dordetra.KanaCard.BuildConfig
import com.dordetra.KanaCard.R
import java.text.DateFormat
import java.util.Date

/**
 * Window length in milliseconds within which a second back press exits.
 */
private const val EXIT_TIMEOUT = 2000L

/**
 * Uptime of the last back press that did not exit; 0 when none is pending.
 */
private var lastBackPress = 0L

// Shows a dialog with an OK button; returns true, so a menu item that opens it counts as handled.
private fun showDialog(activity: Activity, title: String, message: String): Boolean {
  AlertDialog.Builder(activity)
    .setTitle(title)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, null)
    .show()
  // Returned so that callers answering a menu selection can pass the value straight on.
  return true
}

fun showAboutDialog(activity: Activity): Boolean =
  showDialog(activity, activity.getString(R.string.app_label), activity.getString(R.string.about_text))

fun buildInfoDialog(activity: Activity): Boolean {
  val message = String.format(
    "Version: %s (%d)\nBuild type: %s\nFlavor: %s\nApplication id: %s\nBuilt: %s",
    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, BuildConfig.BUILD_TYPE, BuildConfig.FLAVOR,
    BuildConfig.APPLICATION_ID, DateFormat.getDateTimeInstance().format(Date(BuildConfig.BUILD_TIMESTAMP))
  )
  return showDialog(activity, activity.getString(R.string.build_info), message)
}

// isNewVersion is true when this version runs for the first time on this install.
fun displayReleaseInfo(activity: Activity, isNewVersion: Boolean): Boolean {
  val title = (if (isNewVersion) "New in version " else "Release info ") + BuildConfig.VERSION_NAME
  return showDialog(activity, title, activity.getString(R.string.release_notes))
}

fun doubleClickToExit(activity: Activity) {
  // Uptime stops in deep sleep and ignores wall clock changes, so the window counts only running
  // time.
  val now = SystemClock.uptimeMillis()
  // A second press within the window exits; a first one, or one after the window, starts it anew.
  if (lastBackPress != 0L && now - lastBackPress < EXIT_TIMEOUT) {
    // Reset so that the press right after an exit opens a new window instead of exiting at once.
    lastBackPress = 0L
    activity.finish()
  } else {
    lastBackPress = now
    Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show()
  }
}
