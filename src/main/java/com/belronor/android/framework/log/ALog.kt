package com.belronor.android.framework.log

import android.util.Log

/**
 * App logging. `ALog.e.tagMsg(tag, parts...)` logs at error level: the tag is a String tag's text
 * or another object's class name, the other parts are joined into the message, and a Throwable
 * among them is logged as the throwable.
 */
object ALog {
    val e = Logger()

    class Logger {
        fun tagMsg(tag: Any, vararg parts: Any?) {
            val tagText = tag as? String ?: tag.javaClass.name
            val message = parts.filter { it !is Throwable }.joinToString("")
            Log.e(tagText, message, parts.firstOrNull { it is Throwable } as Throwable?)
        }
    }
}
