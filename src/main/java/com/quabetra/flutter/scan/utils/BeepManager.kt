/*
 * Holds two flags, both false at first and changed only by their setters: beep on capture and
 * vibrate on capture.
 */
package com.quabetra.flutter.scan.utils

import android.content.Context

/**
 * Whether a capture should beep and vibrate.
 */
class BeepManager(context: Context) {
    private var playBeep = false
    private var vibrate = false

    fun setPlayBeep(playBeep: Boolean) {
        this.playBeep = playBeep
    }

    fun setVibrate(vibrate: Boolean) {
        this.vibrate = vibrate
    }
}
