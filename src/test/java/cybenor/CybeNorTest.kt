/*
 * Checks cybenor's dialogs and back handling against a started ShowKana. The menu items and the
 * settings popup must open the about, build info and release info dialogs. Release info must show
 * by itself only on a version's first start, and two back presses must exit only within the
 * timeout window.
 */
package cybenor

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.dordetra.KanaCard.BuildConfig
import com.dordetra.KanaCard.R
import com.dordetra.KanaCard.settle
import com.dordetra.KanaCard.startShowKana
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CybeNorTest {
    /**
     * Reads the title and message of the latest dialog and fails if it is not showing; the title
     * uses AppCompat's view id because the dialogs are built with its AlertDialog.
     */
    private fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text
        return "$title\n" + dialog.findViewById<TextView>(android.R.id.message).text
    }

    @Test
    fun theMenusOpenTheirDialogs() {
        val activity = startShowKana()
        shadowOf(activity).clickMenuItem(R.id.menu_about)
        assertEquals("Kana Card\n" + activity.getString(R.string.about_text), dialogText())
        shadowOf(activity).clickMenuItem(R.id.build_info)
        // Expects the build values of the tested configuration; the build time is formatted for
        // the locale, so only the prefix is compared.
        assertTrue(dialogText().startsWith("Build info\nVersion: 8.0.2.24-paid-master (24)\nBuild type: release\n" +
                "Flavor: paid\nApplication id: com.dordetra.KanaCard\nBuilt: "))
        shadowOf(activity).clickMenuItem(R.id.release_info_item)
        assertEquals("Release info 8.0.2.24-paid-master\n" + activity.getString(R.string.release_notes), dialogText())

        ShadowDialog.reset()
        activity.findViewById<View>(R.id.settings_button).performClick()
        settle { true }
        (shadowOf(activity.application).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)
        assertEquals("Release info 8.0.2.24-paid-master\n" + activity.getString(R.string.release_notes), dialogText())
    }

    @Test
    fun theReleaseInfoShowsByItselfOnlyWhenTheVersionIsNew() {
        val activity = startShowKana()
        // The first start in a test sees a new version and titles the dialog New in version; the
        // second start finds that version recorded and shows no dialog.
        assertEquals("New in version ${BuildConfig.VERSION_NAME}\n" + activity.getString(R.string.release_notes), dialogText())
        ShadowDialog.reset()
        startShowKana()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = startShowKana()
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // 2500 ms is past the 2000 ms window, so the next press starts a new window instead of
        // exiting; the press 1500 ms after that falls inside it and finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
