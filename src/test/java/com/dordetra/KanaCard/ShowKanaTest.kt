/*
 * Drives ShowKana under Robolectric through its charts, taps, swipes and button sizing, calling
 * settle and startShowKana to let background work finish before each assertion. The @Before hook
 * gives every created media player a short duration and records its shadow in players, so the
 * sound checks can count and inspect them. Helpers find a chart by id, a button by its text, and
 * the chart mode as the id of the placeholder fragment's root view.
 */
package com.dordetra.KanaCard

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.dordetra.KanaCard.ShowKana.KanaMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ShowKanaTest {
    /**
     * Filled by the create listener in playSounds with one entry for each MediaPlayer the app
     * creates during a test, so its size counts the sounds played.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun playSounds() {
        // Every data source reports a 200 ms duration and no preparation delay, so players can
        // start without a real media file behind them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
    }

    private fun ShowKana.chart(id: Int): GridLayout? = findViewById(id)

    private fun ShowKana.button(kana: String): KanaButton {
        val chart = chart(R.id.hiragana_chart)!!
        // Throws NoSuchElementException when no button in the hiragana chart shows the given text.
        return (0 until chart.childCount).map { chart.getChildAt(it) as KanaButton }.first { it.text == kana }
    }

    /**
     * Throws if the placeholder holds no fragment; tests compare the result with
     * R.id.hiragana_chart or R.id.katakana_chart.
     */
    private fun ShowKana.chartMode(): Int = supportFragmentManager.findFragmentById(R.id.chart_placeholder)!!.requireView().id

    @Test
    fun startsWithTheHiraganaChartOnASmallScreen() {
        // showUsageHint is private and static, so reflection sets it to true to force the usage
        // hint toast that is checked below.
        ShowKana::class.java.getDeclaredField("showUsageHint").apply { isAccessible = true }.setBoolean(null, true)
        val activity = startShowKana()
        assertEquals(51, activity.chart(R.id.hiragana_chart)!!.childCount)
        assertNull(activity.chart(R.id.katakana_chart))
        assertEquals(KanaMode.HIRAGANA.ordinal, BaseActivity.getSharedPreferences().getInt("currentKanaMode", -1))
        assertEquals(activity.getString(R.string.usage_hint), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "w600dp-h1024dp")
    fun startsWithBothChartsOnALargeScreen() {
        val activity = startShowKana()
        assertEquals(51, activity.chart(R.id.katakana_chart)!!.childCount)
        assertEquals(51, activity.chart(R.id.hiragana_chart)!!.childCount)
        assertEquals(KanaMode.BOTH.ordinal, BaseActivity.getSharedPreferences().getInt("currentKanaMode", -1))
    }

    @Test
    fun aTapShowsTheKanaAndPlaysItsSoundUnlessTheRingerIsSilent() {
        val activity = startShowKana()
        activity.button("あ").performClick()
        Thread.sleep(400) // past the double-tap window: the single tap waits on the main looper
        shadowOf(Looper.getMainLooper()).idle()
        // Built on the main thread, the snackbar shows as the tap is handled, with no background wait.
        assertNotNull(activity.findViewById<TextView>(R.id.snackbar_text))
        // Waits for the tap's sound to start before the snackbar text and the data source are
        // read.
        settle { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        val text = activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
        assertEquals("ひらがな = \"あ\"\nromaji = \"a\"\nExample: あめ = \"rain\"", text)
        val sound = DataSource.toDataSource("android.resource://com.dordetra.KanaCard/${R.raw.kana_snd_a}")
        // single() also fails unless exactly one player was created for the tap.
        assertEquals(sound, players.single().dataSource)

        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        activity.button("ん").performClick()
        settle { activity.findViewById<TextView>(R.id.snackbar_text).text.contains("romaji = \"n\"") }
        Thread.sleep(300) // time for the sound, which would start right after the snackbar
        // Waits until sbMutex is unlocked, so any work held behind it has had its chance to create
        // a player.
        settle { !sbMutex.isLocked }
        // Still one player: with the ringer silent, the second tap made no sound.
        assertEquals(1, players.size)
    }

    @Test
    fun theModeButtonsSwitchTheChart() {
        val activity = startShowKana()
        activity.findViewById<View>(R.id.select_katakana).performClick()
        settle { activity.chartMode() == R.id.katakana_chart }
        val katakana = activity.supportFragmentManager.findFragmentById(R.id.chart_placeholder)
        activity.findViewById<View>(R.id.select_katakana).performClick()
        // One 20 ms looper step lets the second click take effect before the fragments are
        // compared.
        settle { true }
        // A click on the mode that is already shown keeps the same fragment instance instead of
        // replacing it.
        assertSame(katakana, activity.supportFragmentManager.findFragmentById(R.id.chart_placeholder))
    }

    private fun swipe(view: View, dx: Float, dy: Float) {
        val time = SystemClock.uptimeMillis()
        for ((action, part) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f)) {
            // The events run from (1,1) to (1+dx,1+dy), with the move at the halfway point; for dx
            // 200 and dy 10 that is (1,1), (101,6) and (201,11), a mostly horizontal swipe.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 1 + dx * part, 1 + dy * part, 0))
        }
    }

    @Test
    fun aSwipeRightInPortraitSwitchesToKatakana() {
        val activity = startShowKana()
        swipe(activity.findViewById(R.id.chart_scrollview), 200f, 10f)
        settle { activity.chartMode() == R.id.katakana_chart }
    }

    @Test
    @Config(qualifiers = "land")
    fun aSwipeDownInLandscapeSwitchesToKatakana() {
        val activity = startShowKana()
        swipe(activity.findViewById(R.id.chart_h_scrollview), 10f, 200f)
        settle { activity.chartMode() == R.id.katakana_chart }
    }

    @Test
    fun theButtonsFitTheScrollViewAndTheSizeIsCached() {
        val activity = startShowKana()
        // The cached width is stored under the chart id, written as 0x and eight hex digits,
        // followed by .p.width.
        val key = "0x%08x.p.width".format(R.id.hiragana_chart)
        val width = activity.findViewById<View>(R.id.chart_scrollview).width
        assertEquals(width, BaseActivity.getSharedPreferences().getInt(key, 0))
        val margin = activity.resources.getDimensionPixelSize(R.dimen.gl_margin)
        // Each of the five columns gets the width divided by five, minus the margin; for a width
        // of 1000 and a margin of 8 that is 192 pixels, and the height follows from
        // BUTTON_ASPECT_RATIO.
        settle { activity.button("か").width == width / 5 - margin }
        assertEquals(((width / 5 - margin) / BUTTON_ASPECT_RATIO).toInt(), activity.button("か").height)

        // A second start takes the size from the cache, without waiting for a layout.
        BaseActivity.getSharedPreferences().edit().putInt(key, 250).apply()
        val again = Robolectric.buildActivity(ShowKana::class.java).setup().get()
        // With 250 cached and a margin of 8, minWidth is already 42 right after setup, without any
        // settle.
        assertEquals(250 / 5 - margin, again.button("か").minWidth)
    }

    @Test
    fun aDoubleTapOpensTheKanaAnimator() {
        val activity = startShowKana()
        activity.button("か").apply { performClick(); performClick() }
        // The second click falls inside the double-tap window, so it starts an activity instead of
        // showing the single-tap snackbar.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(KanaAnimator::class.java.name, intent.component!!.className)
        val kana = Kana(intent.getStringExtra("kanaAsJson")!!)
        assertEquals("か", kana.kana)
        assertEquals("ka", kana.romaji)

        // Only create() runs here, so the animation that onCreate starts is captured before the
        // activity becomes visible; settle then waits for it to end.
        val started = Robolectric.buildActivity(KanaAnimator::class.java, intent).create()
        val animator = started.get()
        val animation = animator.findViewById<TextView>(R.id.animated_kana).animation
        started.start().resume().visible()
        assertEquals("か", animator.findViewById<TextView>(R.id.animated_kana).text)
        assertEquals("ka", animator.findViewById<TextView>(R.id.animated_romaji).text)
        settle { animation.hasEnded() }
    }
}
