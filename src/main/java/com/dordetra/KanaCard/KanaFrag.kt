package com.dordetra.KanaCard

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.GridLayout
import androidx.fragment.app.Fragment
import com.dordetra.KanaCard.ShowKana.KanaMode
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val BUTTON_ASPECT_RATIO = 1.4f

class KanaFrag : Fragment() {
	/* A fragment containing either Hiragana, Katakana, or both */
	private var createType = 0
	var fragmentResId = 0
	private lateinit var kanamode: KanaMode

	companion object {
		private const val TAG = "KatakanaFrag"

		fun getKanaFrag(kanamode: KanaMode): KanaFrag {
			val args = Bundle()
			val frag = KanaFrag()
			args.putString("KanaMode", kanamode.toString())
			frag.arguments = args
			return frag
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (arguments != null) {
			val kanaModeName = arguments!!.getString("KanaMode")
			// The name must match a KanaMode constant exactly, or valueOf throws.
			kanamode = KanaMode.valueOf(kanaModeName!!)
			Log.i(TAG, "onCreate: $createType")
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		fragmentResId = when (kanamode) {
			KanaMode.HIRAGANA -> R.layout.hiragana_chart
			KanaMode.KATAKANA -> R.layout.katakana_chart
			KanaMode.BOTH -> R.layout.both_chart
			else -> throw RuntimeException("KanaFrag::onCreateView: Unexpected KanaMode:$kanamode")
		}
		Log.d("onCreateView", String.format("inflate id=0x%08x", fragmentResId))
		return inflater.inflate(fragmentResId, container, false)
	}

	/* Size every button in the GridLayout so the buttons fill the scroll view
	 * along its shorter side; the other dimension is derived from
	 * BUTTON_ASPECT_RATIO. When both charts are shown side by side each
	 * chart gets half of the available space.
	 */
	fun setButtonSize(
		gl: GridLayout,
		sideBySide: Boolean,
		svWidth: Int,
		svHeight: Int
	) {
		Log.d("setButtonSize", String.format("${svWidth}x$svHeight,gl:0x%08x", gl.id))
		val context = gl.context
		val glMargin = context.resources.getDimension(R.dimen.gl_margin).toInt()
		val buttonWidth: Int
		/* Set button size so buttons are maximally large to fit in SV */
		val buttonHeight: Int
		// Landscape fits rows to the height, e.g. 800 px / 5 rows = 160, minus the margin 10 = 150
		// tall and 210 wide. Portrait fits columns to the width instead.
		if (svWidth > svHeight) { /* set .height for tallest screen size possible */
			var tallestScreen = svHeight / gl.rowCount
			if (sideBySide) tallestScreen = tallestScreen / 2
			buttonHeight = tallestScreen - glMargin
			buttonWidth = (buttonHeight * BUTTON_ASPECT_RATIO).toInt()
		} else { /* set .width for widest screen size possible */
			var widestScreen = svWidth / gl.columnCount
			if (sideBySide) widestScreen = widestScreen / 2
			buttonWidth = widestScreen - glMargin
			buttonHeight = (buttonWidth / BUTTON_ASPECT_RATIO).toInt()
		}
		// Every child of the grid is assumed to be a KanaButton, and the cast throws otherwise.
		var idx = gl.childCount - 1
		while (idx >= 0) {
			val button = gl.getChildAt(idx) as KanaButton
			button.width = buttonWidth
			button.height = buttonHeight
			--idx
		}
		gl.requestLayout()
	}
	/**
	 * Suspends until the view has a nonzero width and returns {width, height}. If the view is
	 * never laid out with a nonzero width, the poll loop never ends and the caller waits forever.
	 */
	suspend fun getViewSize(view: View): IntArray = CoroutineScope(Dispatchers.IO).async {
			// The listener writes from the UI thread while the polling loop reads on an IO thread,
			// so the pair is kept in an atomic array.
			val viewSize = AtomicIntegerArray(2)
			viewSize[0] = view.width
			viewSize[1] = view.height
			Log.d("getViewSize", String.format("start:view:0x%08x", view.id))
			if (viewSize[0] == 0) {
				val treeObserver = view.viewTreeObserver
				treeObserver.addOnGlobalLayoutListener(object :
					ViewTreeObserver.OnGlobalLayoutListener {
					override fun onGlobalLayout() {
						Log.d(
							"getViewSize", String
								.format(
									"onGlobalLayout:thread:0x%08x:view:0x%08x",
									Thread.currentThread().id, view.id
								)
						)
						// Layout passes can report width 0 before the view is measured. The
						// listener stays registered until a real size arrives, then removes itself
						// so it does not fire on every later layout.
						if (view.width != 0) {
							viewSize[0] = view.width
							viewSize[1] = view.height
							view.viewTreeObserver.removeOnGlobalLayoutListener(this)
							Log.d(
								"getViewSize", String.format(
									"onGlobalLayout:view 0x%08x: found %dx%d",
									view.id, view.width, view.height
								)
							)
						}
					}
				})
			}
			var t = 0
			// Polls every 200 ms until the layout listener stores a width, or the view has one: a
			// layout that ended before the listener was added never calls it. The count t is only
			// logged, so after the loop viewSize[0] is never 0 and the "wait failed" log cannot
			// fire.
			while (viewSize[0] == 0) {
				delay(200)
				++t
				if (view.width != 0) {
					viewSize[1] = view.height
					viewSize[0] = view.width
				}
			}
			if (viewSize[0] == 0) Log.d("getViewSize", "wait failed")
			Log.d(
				"getViewSize", String.format(
					"view 0x%08x:result: %dx%d: wait:%d",
					view.id, view.width, view.height, t
				)
			)
			intArrayOf(viewSize[0], viewSize[1])
		}.await()
	/**
	 * Ensure that the parameters in this fragment have been set
	 * based on the scroll view size.
	 * :param view: a root view
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val scrollViews = ArrayList<View>()
		for (i in intArrayOf(R.id.chart_h_scrollview, R.id.chart_scrollview)) {
			val sv = activity!!.findViewById<View>(i)
			if (sv != null) scrollViews.add(sv)
		}
		// Takes the first scroll view that was found, horizontal or vertical. This throws if
		// neither exists in the activity.
		val scrollView = scrollViews[0]
		var sizeKey = "0x%08x.".format(view.id)
		sizeKey += if (ShowKana.horizontalScrollView) "h" else "p"
		// The cached size key is the root view id in hex plus "h" or "p" for scroll orientation,
		// e.g. "0x7f0a0012.h.width". A value of 0 means nothing has been cached yet.
		val width = BaseActivity.getSharedPreferences().getInt("$sizeKey.width", 0)
		val height = BaseActivity.getSharedPreferences().getInt("$sizeKey.height", 0)
		val glResIds = intArrayOf(R.id.hiragana_chart, R.id.katakana_chart)
		val glViews = glResIds.map { view.findViewById<GridLayout?>(it) }.filterNotNull()
		if (width == 0) {
			GlobalScope.launch {
				// The results are discarded; this only waits until every chart has been laid out
				// before the scroll view's size is read and cached.
				glViews.map { gridLayout -> getViewSize(gridLayout) }
				BaseActivity.getSharedPreferences().edit()
					.putInt("$sizeKey.width", scrollView.width)
					.putInt("$sizeKey.height", scrollView.height)
					.apply()
				// Button sizes must be set on the main thread, so the work hops back from the
				// background coroutine.
				CoroutineScope(Dispatchers.Main).launch {
					for (glView in glViews) {
						setButtonSize(glView,
							kanamode == KanaMode.BOTH,
							scrollView.width, scrollView.height)
					}
				}
			}
		} else {
			for (glView in glViews) {
				setButtonSize(glView,
					kanamode == KanaMode.BOTH,
					width, height)
			}
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		Log.i(TAG, "onAttach")
	}

	override fun onDetach() {
		super.onDetach()
		Log.i(TAG, "onDetach")
	}

	override fun onSaveInstanceState(outState: Bundle) {
		Log.i(TAG, "onSaveInstanceState")
	}
}
