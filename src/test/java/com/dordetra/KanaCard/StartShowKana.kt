package com.dordetra.KanaCard

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches ShowKana under Robolectric, which stands in for the Android device, lets it
 * settle and saves a picture of its screen. Not a test: `mvn test` leaves it out (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartShowKana {
    @Test
    fun start() {
        val screen = startShowKana().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, inside Maven's target folder.
        val file = File("target/show_kana.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ShowKana's screen is saved in ${file.absolutePath}")
    }
}
