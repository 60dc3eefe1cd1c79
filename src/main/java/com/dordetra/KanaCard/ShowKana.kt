package com.dordetra.KanaCard

import android.view.MotionEvent

fun MotionEvent.toActionString(): String {
  return when (action) {
    MotionEvent.ACTION_DOWN -> "DOWN"
    MotionEvent.ACTION_MOVE -> "MOVE"
    MotionEvent.ACTION_UP -> "UP"
    MotionEvent.ACTION_CANCEL -> "CANCEL"
    else -> String.format("unrecognized:%02d", action)
  }
}
