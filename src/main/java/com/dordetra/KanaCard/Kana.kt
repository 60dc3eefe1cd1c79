/*
 * Represents one kana card: its character, its romaji and optional example pairs. A card is built
 * either from a button's text and colon-separated tag or from JSON, and toJson writes the same
 * shape back. show builds a multi-line message and displays it in a styled Snackbar on the main
 * thread, then starts playSound on the IO dispatcher. Both coroutines lock the file-level sbMutex,
 * so the snackbar setup and the sound playback of all cards run one at a time.
 */
package com.dordetra.KanaCard

import android.app.Activity
import android.graphics.Color
import android.media.AudioManager
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("RegExpRedundantEscape")
class Kana {

    // For displaying kana data.
    lateinit var kana: String
        private set
    lateinit var romaji: String
        private set
    var example: Array<String>? = null

    // For sound file processing
    companion object {
        /**
         * Shared by every instance and filled lazily by makeSndMap; maps each raw resource name to
         * its int id.
         */
        private val sndFileMap: MutableMap<String, Int> =  mutableMapOf<String, Int>()
    }
    private fun makeSndMap() {
        if (sndFileMap.isEmpty()) {
            // Reflection reads each field of R.raw, and the isEmpty check means only the first
            // call fills the map.
            for (field in R.raw::class.java.fields) sndFileMap[field.name] = field.getInt(field)
        }
    }

    // Helper functions.
    private fun kanaType(text: String): String {
        // Only the first character decides: ぁ..ゖ is hiragana, ァ..ヺ is katakana, anything else is
        // unrecognized, and an empty string throws.
        val first = text.toCharArray()[0]
        return when {
            'ぁ' > first || 'ゖ' < first -> when {
                'ァ' > first || 'ヺ' < first -> "Unrecognized type:$text"
                else -> "カタカナ"
            }
            else -> "ひらがな"
        }
    }

    // Sound files in res/raw are named ex. "kana_snd_a.wav".  Extract "a".
    private fun soundFileName(romaji: String): String {
        // Keeps the text before the first colon, so "ka" gives "kana_snd_ka".
        val id = romaji.split(":")[0]
        return "kana_snd_$id"
    }
    private fun playSound(activity: Activity) {
        CoroutineScope(Dispatchers.IO).launch {
            sbMutex.withLock {
                makeSndMap()
                val soundFile = soundFileName(romaji)
                activity.volumeControlStream = AudioManager.STREAM_MUSIC
                // Looks the id up by name at run time; Android returns 0 when no raw resource has
                // that name.
                val id = activity.resources.getIdentifier(soundFile, "raw", activity.packageName)
                SoundPlayer(activity, id)
            }
        }
    }

    // Display kana in a snackbar and play its sound.
    fun show(activity: Activity, displayInView: View) {
        var message = String.format(
            "%s = \"%s\"\nromaji = \"%s\"",
            kanaType(kana), kana, romaji
        )
        example?.let {
            // Example holds alternating word and meaning entries, so each step reads it[i] and
            // it[i + 1] and assumes an even length.
            for (i in it.indices step 2) {
                message += String.format("\nExample: %s = \"%s\"", it[i], it[i + 1])
            }
        }
       CoroutineScope(Dispatchers.Main).launch {
            sbMutex.withLock {
                val snackBar = Snackbar.make(displayInView, message, Snackbar.LENGTH_LONG)
                val snackBarView = snackBar.view
                val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
                // Six lines leave room for the two header lines plus up to four example lines.
                textView.maxLines = 6
                textView.setBackgroundColor(Color.BLACK)
                textView.setTextColor(Color.WHITE)
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                textView.background =
                    ContextCompat.getDrawable(displayInView.context, R.drawable.curved_shape)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
                snackBar.show()
                // playSound launches its own coroutine, which waits on sbMutex until this block
                // releases it.
                playSound(activity)
            }
        }
    }

    fun toJson(): String {
        // The output has the nesting {"Kana":{"kana","romaji","example"}} that the JSON
        // constructor reads back.
        val exampleJson = JSONArray(example).toString()
        return "{ \"Kana\" :" +
                "{ \"kana\" : \"$kana\"" +
                ", \"romaji\" : \"$romaji" +
                "\", \"example\" : " + exampleJson +
                "}" +
                "}"
    }

    // Constructor one: from a button's text and tag
    constructor(buttonView: View) {
        kana = (buttonView as Button).text.toString()
        val tagStr = buttonView.tag as String
        // A tag such as "a : あい : love" gives romaji "a" and example ["あい", "love"].
        val splitTag = tagStr.split("""\s*:\s*""".toRegex()).toMutableList()  // allow ": "
        this.romaji = splitTag.removeAt(0)
        this.example = splitTag.toTypedArray()
        makeSndMap()
    }

    // Constructor two: from JSON string
    constructor(jsonString: String) {
        try {
            val wholeThing = JSONObject(jsonString)
            // A missing key throws JSONException, but a value of the wrong type throws
            // ClassCastException, which the catch below does not handle.
            val kanaElement = wholeThing.get("Kana") as JSONObject
            kana = kanaElement.getString("kana")
            romaji = kanaElement.getString("romaji")
            val exampleJA = kanaElement.get("example") as JSONArray
            val exampleArrayList = ArrayList<String>()
            for (i in 0 until exampleJA.length()) {
                exampleArrayList.add(exampleJA.getString(i))
            }
            example = exampleArrayList.toTypedArray()
        } catch (je: JSONException) {
            // Any JSONException becomes a RuntimeException that includes the rejected input.
            throw RuntimeException("Not a valid JSON String:\"$jsonString\"")
        }
    }
}

val sbMutex = Mutex()
