/*
 * Plays short feedback tones for JavaScript by name, creating a fresh ToneGenerator on the music
 * stream for each call. Known names map to one or two tones, with Thread.sleep spacing the
 * two-tone sequences. Any other name plays a short default beep. The promise resolves once the
 * tones have been started, while releasing the generator is deferred to the main looper.
 */
package com.welletia

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LivelongGameSoundModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LivelongGameSound"

    @ReactMethod
    fun play(type: String, promise: Promise) {
        try {
            // The volume of 80 is on ToneGenerator's 0 to 100 scale.
            val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
            try {
                when (type) {
                    "success" -> {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 120)
                        // The sleep is 10 ms longer than the 120 ms ack, so that tone has ended
                        // before startTone begins the second one, which would otherwise cut it
                        // off.
                        Thread.sleep(130)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 160)
                    }
                    "fail" -> {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 180)
                    }
                    "reset" -> {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
                    }
                    "water" -> {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 55)
                        Thread.sleep(50)
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 80)
                    }
                    else -> {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
                    }
                }
            } finally {
                // Each play frees its audio track once its last tone (180 ms at most) has ended.
                Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200L)
            }
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("game_sound_error", error)
        }
    }
}
