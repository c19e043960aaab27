/*
 * Hands each result delivered to this ResultReceiver, on the given handler's thread, to the
 * callback currently set; results arriving with no callback are dropped.
 */
package com.fenrevo.fenrevo.receivers

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class TripModeReceiver(handler: Handler) : ResultReceiver(handler) {
    @JvmField
    var callback: ResultCallback? = null

    interface ResultCallback {
        fun onResult(resultCode: Int, resultData: Bundle?)
    }

    fun setCallback(callback: ResultCallback?) {
        this.callback = callback
    }

    public override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (callback != null) {
            callback!!.onResult(resultCode, resultData)
        }
    }
}
