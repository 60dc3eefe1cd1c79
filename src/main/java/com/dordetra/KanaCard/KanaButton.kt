/*
 * Turns layout attributes into click behaviour for a button whose handlers live on the ShowKana
 * activity. At construction, the onClick and onDoubleLongClickId attributes are looked up as
 * public ShowKana methods taking one View, and a listener is installed. On each click, the
 * listener walks the view's context chain to reach the ShowKana instance and calls the matching
 * method by reflection. A missing attribute leaves that gesture without effect.
 */
package com.dordetra.KanaCard

import android.content.Context
import android.content.ContextWrapper
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.appcompat.widget.AppCompatButton

import java.lang.reflect.Method

import cybenor.DoubleClickListener

class KanaButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    private val onClickCallback: Method?
    private val animationClickCallback: Method?

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.KanaButton)

        // ShowKana method invoked on a double click, if one is named in the layout
        animationClickCallback = resolveMethod(R.styleable.KanaButton_onDoubleLongClickId, ta, java.lang.Boolean.TYPE)

        // ShowKana method invoked on a single click, if one is named in the layout
        onClickCallback = resolveMethod(R.styleable.KanaButton_onClick, ta, Void.TYPE)
        setOnClickListener(ClickListener())

        // Recycled only after both attributes are read, since the array must not be used once it
        // is returned.
        ta.recycle()
    }


    /**
     * Returns null when the attribute is absent. Otherwise the name must match a public ShowKana
     * method with a single View parameter and the given return type, or a RuntimeException aborts
     * construction of the button.
     */
    private fun resolveMethod(styleableId: Int, ta: TypedArray,
                                                returnType: Class<*>): Method? {
        val methodName = ta.getString(styleableId) ?: return null
        try {
            val method = ShowKana::class.java.getMethod(methodName, View::class.java)
            // The double-click handler must return a primitive boolean and the single-click
            // handler must return void, so a handler with the right name but another return type
            // is rejected.
            if ( method.returnType == returnType) {
                return method
            } else {
                val msg = String.format("KanaButton::resolveMethod:Failed to find method "
                        + "%s with return type %s", methodName, returnType)
                throw NoSuchMethodException(msg)
            }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException(e.message)
        }
    }

    // Unwraps context wrappers until the ShowKana activity is found
    private fun getReceiver(v: View?): Context {
        var receiver = v!!.context
        var receiverClass = receiver.javaClass
        // Stops either at the ShowKana instance or at the first context that is not a wrapper. The
        // match is by simple class name, not by type.
        while (receiver is ContextWrapper && receiverClass.simpleName != "ShowKana") {
            receiver = receiver.getBaseContext()
            receiverClass = receiver.javaClass
        }
        if (receiverClass.simpleName != "ShowKana") {
            val s = String.format("KanaButton::getReceiver: receiver should be " +
                    "instance of \"ShowKana.class\".  Found \"%s.class\"",
                receiverClass.simpleName)
            throw RuntimeException(s)
        }
        return receiver
    }

    /**
     * Both callbacks are optional, and a null Method means that gesture does nothing.
     */
    private inner class ClickListener : DoubleClickListener() {
        override fun onSingleClick(v: View) {
            if (onClickCallback != null) {
                val receiver = getReceiver(v)
                // Only the reflective call is guarded: exceptions from the handler are logged and
                // dropped, while a missing ShowKana receiver still throws from getReceiver.
                try {
                    onClickCallback.invoke(receiver, v)
                } catch (e: Exception) {
                    Log.e("onSingleClick", "Exception:", e)
                }
            }
        }
        override fun onDoubleClick(v: View) {
            if (animationClickCallback != null) {
                val receiver = getReceiver(v)
                try {
                    animationClickCallback.invoke(receiver, v)
                } catch (e: Exception) {
                    Log.e("onDoubleClick", "Exception:", e)
                }
            }
        }
    }
}
