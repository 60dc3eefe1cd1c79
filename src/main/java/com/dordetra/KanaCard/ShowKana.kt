/*
 * Shows a kana chart in one of three modes (hiragana, katakana or both) and lets the user switch
 * between the two single-script modes with buttons or swipes. onCreate loads the stored mode, or
 * picks one from the screen diagonal on first start, and installs a touch listener on the chart's
 * scroll view. onStart calls restoreKanaKeyState, which repaints the two buttons and calls
 * updateKanaFrag to put the matching fragment in the chart placeholder. Swipes and button clicks
 * both update currentKanaMode before that refresh, and onStop clears currentFrag so the next start
 * commits the fragment again.
 */
package com.dordetra.KanaCard

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment

import cybenor.buildInfoDialog
import cybenor.displayReleaseInfo
import cybenor.doubleClickToExit
import cybenor.showAboutDialog

import kotlin.math.abs
import kotlin.math.pow

/**
 * The mode lives in currentKanaMode, which is lateinit: onCreate must assign it before onStart,
 * swipes or clicks read it.
 */
class ShowKana : BaseActivity() {

    enum class KanaMode {
        UNDEF, HIRAGANA, KATAKANA, BOTH
    }

    /**
     * Screen diagonal in inches plus 0.5, used only to choose the first-start default mode.
     */
    private var screenSize = 0f
    private var currentFrag: Fragment? = null
    private lateinit var currentKanaMode: KanaMode
    private var displayIsLandscape = false
    private lateinit var hiraganaBtn: KanaButton
    private lateinit var katakanaBtn: KanaButton
    private var am: AudioManager? = null

    /**
     * The transaction runs only when the fragment returned for the mode is not the same instance
     * as currentFrag. The slide animation depends on orientation: portrait slides sideways and
     * landscape slides vertically. BOTH gets no custom animation.
     */
    private fun updateKanaFrag(bm: KanaMode) {
        val frag = KanaFrag.getKanaFrag(bm)
        if (currentFrag == null || currentFrag !== frag) {
            Log.i("updateFrag", "button:$bm")
            val ft = supportFragmentManager.beginTransaction()
            if (bm == KanaMode.KATAKANA && !displayIsLandscape) {
                ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_out_right)
            } else if (bm == KanaMode.HIRAGANA && !displayIsLandscape) {
                ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_out_left)
            } else if (bm == KanaMode.KATAKANA && displayIsLandscape) {
                ft.setCustomAnimations(R.anim.slide_top_in, R.anim.slide_out_down)
            } else if (bm == KanaMode.HIRAGANA && displayIsLandscape) {
                ft.setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_out_up)
            }
            ft.replace(R.id.chart_placeholder, frag)
            ft.commit()
        }
        currentFrag = frag
    }

    /**
     * Shared by both mode buttons. Any view id other than select_hiragana counts as katakana, and
     * a click on the already active mode does nothing.
     */
    private val kanaModeButtonListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val bm = if (v.id == R.id.select_hiragana) KanaMode.HIRAGANA else KanaMode.KATAKANA
            if (bm != currentKanaMode) {
                katakanaBtn.setBackgroundResource(R.drawable.button_up)
                hiraganaBtn.setBackgroundResource(R.drawable.button_up)
                if (bm == KanaMode.HIRAGANA) hiraganaBtn.setBackgroundResource(R.drawable.button_disabled)
                if (bm == KanaMode.KATAKANA) katakanaBtn.setBackgroundResource(R.drawable.button_disabled)
                currentKanaMode = bm
                updateKanaFrag(currentKanaMode)
            }
        }
    }

    /**
     * Only the two single-script modes react. In portrait, a right swipe moves hiragana to
     * katakana and a left swipe moves back. In landscape, down and up do the same, matching the
     * animation axes in updateKanaFrag. BOTH never changes here.
     */
    private fun onSwipe(swipe: Swipe) {
        Log.d("onSwipe", swipe.toString())
        var newKanaMode = currentKanaMode
        if (currentKanaMode == KanaMode.HIRAGANA) {
            if (displayIsLandscape) {
                if (swipe == Swipe.DOWN) newKanaMode = KanaMode.KATAKANA
            } else {
                if (swipe == Swipe.RIGHT) newKanaMode = KanaMode.KATAKANA
            }
        } else if (currentKanaMode == KanaMode.KATAKANA) {
            if (displayIsLandscape) {
                if (swipe == Swipe.UP) newKanaMode = KanaMode.HIRAGANA
            } else {
                if (swipe == Swipe.LEFT) newKanaMode = KanaMode.HIRAGANA
            }
        }
        Log.d("onSwipe", "0: $currentKanaMode:$newKanaMode")
        if (newKanaMode != currentKanaMode) {
            currentKanaMode = newKanaMode
            restoreKanaKeyState()
        }
        Log.d("onSwipe", "1: $currentKanaMode:$newKanaMode")
    }

    /**
     * Looks the buttons up again each time because it runs on every onStart as well as after
     * swipes. In BOTH mode no click listeners are attached, so the buttons stay inert.
     */
    private fun restoreKanaKeyState() {
        katakanaBtn = findViewById(R.id.select_katakana)
        hiraganaBtn = findViewById(R.id.select_hiragana)
        if (currentKanaMode != KanaMode.BOTH) {
            hiraganaBtn.setOnClickListener(kanaModeButtonListener)
            katakanaBtn.setOnClickListener(kanaModeButtonListener)
        }
        when (currentKanaMode) {
            KanaMode.KATAKANA -> {
                hiraganaBtn.setBackgroundResource(R.drawable.button_up)
                katakanaBtn.setBackgroundResource(R.drawable.button_down)
                katakanaBtn.setBackgroundResource(R.drawable.button_disabled)
            }
            KanaMode.HIRAGANA -> {
                hiraganaBtn.setBackgroundResource(R.drawable.button_down)
                katakanaBtn.setBackgroundResource(R.drawable.button_up)
                hiraganaBtn.setBackgroundResource(R.drawable.button_disabled)
            }
            KanaMode.BOTH -> {
                hiraganaBtn.setBackgroundResource(R.drawable.button_disabled)
                katakanaBtn.setBackgroundResource(R.drawable.button_disabled)
            }
            else -> {
                // UNDEF reaches here only if onCreate did not replace it before onStart.
                throw RuntimeException("restoreKanaKeyState: Bad KanaMode: $currentKanaMode")
            }
        }
        updateKanaFrag(currentKanaMode)
    }

    override fun onStop() {
        super.onStop()
        // Forces updateKanaFrag to commit a fresh transaction on the next onStart.
        currentFrag = null
    }

    override fun onStart() {
        super.onStart()
        restoreKanaKeyState()
    }

    enum class Swipe {
        UP, DOWN, LEFT, RIGHT, NONE
    }

    companion object {
        /**
         * Set in onCreate from whichever scroll view the layout contains, and read by the touch
         * listener to decide which swipe axis belongs to scrolling.
         */
        var horizontalScrollView = false
        /**
         * Companion state survives across activity instances, so the usage hint appears only once
         * per process.
         */
        private var showUsageHint = true
    }

    /**
     * Rounds the touch coordinates to the nearest pixel: e.x = 12.6 becomes 13.1, which truncates
     * to 13.
     */
    fun Point.fromEvent(e: MotionEvent): Point {
        x = (e.x + 0.5).toInt()
        y = (e.y + 0.5).toInt()
        return this
    }

    fun Point.clear(): Point {
        x = 0
        y = 0
        return this
    }

    /**
     * A cleared point (0,0) marks "no gesture started yet" for the touch listener.
     */
    fun Point.isEmpty(): Boolean {
        return x == 0 && y == 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.show_kana)

        // The ordinal of the saved enum value indexes back into values(). UNDEF is the default
        // when nothing is stored yet.
        currentKanaMode =
            KanaMode.values()[getSharedPreferences().getInt("currentKanaMode", KanaMode.UNDEF.ordinal)]

        displayIsLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val dm = resources.displayMetrics
        screenSize = (
            (dm.widthPixels / dm.xdpi).pow(2) +
                    (dm.heightPixels / dm.ydpi).pow(2)
        ).pow(0.5f) + 0.5f

        // Starting up for the first time ever. Set default global kana mode to "BOTH"
        // unless screen is small:
        if (currentKanaMode == KanaMode.UNDEF) {
            // A 1080x1920 screen at 420 dpi gives sqrt(2.57² + 4.57²) ≈ 5.25, plus 0.5 ≈ 5.75,
            // which is below 7, so it starts in HIRAGANA.
            currentKanaMode = if (screenSize < 7) KanaMode.HIRAGANA else KanaMode.BOTH
            getSharedPreferences().edit().putInt("currentKanaMode", currentKanaMode.ordinal).apply()
        }
        val scrollViewIds = intArrayOf(R.id.chart_h_scrollview, R.id.chart_scrollview)
        val scrollViews = ArrayList<View>()
        for (scrollViewId in scrollViewIds) {
            val scrollView = findViewById<View>(scrollViewId)
            if (scrollView != null) {
                scrollViews.add(scrollView)
            }
        }
        // The layout must contain one of the two scroll view ids, or this indexing fails. The
        // horizontal id is checked first.
        val scrollView = scrollViews[0]
        horizontalScrollView = scrollView.id == R.id.chart_h_scrollview
        // Instantiate the gesture detector with the
        // application context and an implementation of
        // GestureDetector.OnGestureListener
        val gd = GestureDetectorCompat(applicationContext, object : GestureDetector.SimpleOnGestureListener() {})
        // startPoint is captured on the first event after a clear, while endPoint follows every
        // event. The swipe is then classified from the total displacement between them.
        scrollView.setOnTouchListener(object : View.OnTouchListener {
            val startPoint = Point()
            val endPoint = Point()
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (startPoint.isEmpty()) {
                    startPoint.fromEvent(event)
                }
                endPoint.fromEvent(event)
                // When the x and y distances are equal, the vertical branch wins, and zero
                // vertical movement counts as UP. Example: start (100,200) and end (40,210) give
                // dx 60 > dy 10 and not movedRight, so the swipe is LEFT.
                val dxIsGreater = abs(endPoint.x - startPoint.x) > abs(endPoint.y - startPoint.y)
                val movedRight = endPoint.x - startPoint.x > 0
                val movedDown = endPoint.y - startPoint.y > 0
                var swipe: Swipe = if (dxIsGreater) {
                    if (movedRight) Swipe.RIGHT else Swipe.LEFT
                } else {
                    if (movedDown) Swipe.DOWN else Swipe.UP
                }

                // Swipes along the chart's scroll direction go to the gesture detector:
                var result = true
                // Movement along the scroll axis is passed to the gesture detector and suppressed
                // as a mode swipe. Its return value also becomes the listener's result.
                if (horizontalScrollView && (swipe == Swipe.LEFT || swipe == Swipe.RIGHT)) {
                    // We are scrolling a wide kana chart horizontally, thus we delegate
                    // swipe left and swipe right events to the gesture detector.
                    result = gd.onTouchEvent(event)
                    swipe = Swipe.NONE
                } else if (!horizontalScrollView && (swipe == Swipe.UP || swipe == Swipe.DOWN)) {
                    // We are scrolling a tall kana chart vertically, thus we delegate
                    // swipe up and swipe down events to the gesture detector.
                    result = gd.onTouchEvent(event)
                    swipe = Swipe.NONE
                }
                Log.d(
                    "onTouch",
                    "$swipe:$startPoint:$endPoint:$result:${event.toActionString()}"
                )
                // The gesture is only acted on when the finger lifts. Clearing startPoint there
                // lets the next touch begin a new gesture.
                if (event.action == MotionEvent.ACTION_UP) {
                    if (swipe != Swipe.NONE) {
                        onSwipe(swipe)
                    }
                    startPoint.clear()
                }
                return result
            }
        })

        findViewById<View>(R.id.settings_button).setOnClickListener {
            val popup = PopupMenu(it.context, it)
            popup.menuInflater.inflate(R.menu.main_menu, popup.menu)
            popup.setOnMenuItemClickListener(
                object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (val itemId = item.itemId) {
                            // Each handled item returns whatever its dialog helper returns, while
                            // unknown ids are logged and still reported as handled.
                            R.id.release_info_item -> return displayReleaseInfo(this@ShowKana, false)
                            R.id.menu_about -> return showAboutDialog(this@ShowKana)
                            R.id.build_info -> return buildInfoDialog(this@ShowKana)
                            else -> Log.d("onMenuItemClick", String.format("unhandled item = 0x%08x", itemId))
                        }
                        return true
                    }
                })
            popup.show()
        }
    }

    /**
     * Logs the view tree recursively, adding four spaces of indent per level. The depth passed to
     * each child is its position among its siblings plus one.
     */
    private fun printViewGroup(base: View?, depth: Int, indent: String) {
        if (base == null) {
            return
        }
        val entryId = String.format("0x%08x", base.id)
        if (base is ViewGroup) {
            val nChildren = base.childCount
            Log.i(
                "printViewGroup",
                String.format("%s ViewGroup parent: id=%s, %d:%d", indent, entryId, depth, nChildren)
            )
            for (n in 0 until nChildren) {
                val nthChild = base.getChildAt(n)
                if (nthChild != null) {
                    printViewGroup(nthChild, n + 1, "$indent    ")
                } else {
                    Log.i("printViewGroup", "No child at:$n")
                }
            }
        } else {
            Log.i("printViewGroup", "${indent}ViewGroup: child:$depth:id=$entryId")
        }
    }

    fun kanaInfo(view: View) {
        val kana = Kana(view)
        kana.show(this, view)
    }

    /**
     * Passes the kana to KanaAnimator as a JSON string under the extra key "kanaAsJson" and always
     * reports the event as handled.
     */
    fun kanaAnimate(view: View): Boolean {
        val animatorIntent = Intent(applicationContext, KanaAnimator::class.java)
        val kana = Kana(view)
        animatorIntent.putExtra("kanaAsJson", kana.toJson())
        startActivity(animatorIntent)
        return true
    }

    fun specialKana(view: View) {
        val kana = Kana(view)
        kana.show(this, view)
    }

    override fun onResume() {
        // The AudioManager is fetched again on every resume.
        am = this.getSystemService(AUDIO_SERVICE) as AudioManager
        if (showUsageHint) {
            showUsageHint = false
            Toast.makeText(this, R.string.usage_hint, Toast.LENGTH_LONG).show()
        }
        super.onResume()
    }

    /**
     * Back presses go to doubleClickToExit instead of the default finish behaviour.
     */
    public override fun onBackPressed() {
        doubleClickToExit(this)
    }
}

/**
 * Used only in touch logging. Unlisted actions print their numeric code with at least two digits,
 * so 5 becomes "unrecognized:05".
 */
fun MotionEvent.toActionString(): String {
  return when (action) {
    MotionEvent.ACTION_DOWN -> "DOWN"
    MotionEvent.ACTION_MOVE -> "MOVE"
    MotionEvent.ACTION_UP -> "UP"
    MotionEvent.ACTION_CANCEL -> "CANCEL"
    else -> String.format("unrecognized:%02d", action)
  }
}
