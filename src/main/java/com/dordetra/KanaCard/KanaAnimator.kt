package com.dordetra.KanaCard

import android.os.Bundle
import android.view.animation.AnimationUtils
import android.widget.TextView

/**
 * Shows the kana of a double tapped chart button large, with its romaji, and animates it.
 */
class KanaAnimator : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kana_animator)
        // The extra must be present: the !! throws if the animator is started without a kana, and
        // Kana refuses malformed JSON.
        val kana = Kana(intent.getStringExtra("kanaAsJson")!!)
        val kanaView = findViewById<TextView>(R.id.animated_kana)
        kanaView.text = kana.kana
        findViewById<TextView>(R.id.animated_romaji).text = kana.romaji
        // The animation starts in onCreate, so the view holds it as soon as the activity is
        // created.
        kanaView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in))
    }
}
