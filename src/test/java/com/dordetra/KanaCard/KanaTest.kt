/*
 * Checks that a Kana read from JSON survives a toJson round trip and that JSON lacking some fields
 * is refused with an error that quotes the input.
 */
package com.dordetra.KanaCard

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KanaTest {
    @Test
    fun aKanaGoesThroughJsonAndBadJsonIsRefused() {
        val json = "{ \"Kana\" :{ \"kana\" : \"え\", \"romaji\" : \"e\", \"example\" : [\"えき\",\"station\"]}}"
        val kana = Kana(Kana(json).toJson())
        assertEquals("え", kana.kana)
        assertEquals("e", kana.romaji)
        assertArrayEquals(arrayOf("えき", "station"), kana.example)

        // Only kana is given, without romaji or example, so the constructor is expected to throw a
        // RuntimeException.
        val error = assertThrows(RuntimeException::class.java) { Kana("{ \"Kana\" : { \"kana\" : \"え\" } }") }
        assertEquals("Not a valid JSON String:\"{ \"Kana\" : { \"kana\" : \"え\" } }\"", error.message)
    }
}
