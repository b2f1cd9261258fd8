package com.welletia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Fires for the alarms that MedicationAlarmStore schedules: speaks the message aloud, posts a
 * notification when the record asks for one, and marks the record delivered.
 */
class MedicationVoiceAlarmReceiver : BroadcastReceiver() {
    private val tag = "MedicationVoiceAlarmRcvr"

    override fun onReceive(context: Context, intent: Intent?) {
        // The store skips records without an id or a message, so such a broadcast is dropped too.
        val notificationId = intent?.getStringExtra("notification_id")?.trim().orEmpty()
        val message = intent?.getStringExtra("message")?.trim().orEmpty()
        if (notificationId.isBlank() || message.isBlank()) {
            return
        }

        Log.i(tag, "Medication voice alarm fired id=$notificationId")
        if (intent?.getBooleanExtra("show_notification", true) == true) {
            showNotification(
                context,
                notificationId,
                intent.getStringExtra("title") ?: "WelleTia",
                message,
                intent.getStringExtra("channel_id") ?: "kill-ilac-hatirlatici",
            )
        }

        // Marked before speaking, so loadPending and the boot receiver no longer reschedule it.
        MedicationAlarmStore.markDelivered(context, notificationId)
        speak(context.applicationContext, notificationId, message, goAsync())
    }

    private fun showNotification(context: Context, notificationId: String, title: String, message: String, channelId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH),
            )
        }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        manager.notify(notificationId.hashCode(), notification)
    }

    /**
     * Keeps the broadcast alive until speaking ends or SPEAK_TIMEOUT_MS passes, whichever is first,
     * then releases the engine.
     */
    private fun speak(context: Context, notificationId: String, message: String, pendingResult: PendingResult) {
        val handler = Handler(Looper.getMainLooper())
        var engine: TextToSpeech? = null
        var finished = false
        val finish = Runnable {
            if (!finished) {
                finished = true
                engine?.shutdown()
                pendingResult.finish()
            }
        }

        engine = TextToSpeech(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                Log.w(tag, "Text to speech unavailable id=$notificationId status=$status")
                handler.post(finish)
                return@TextToSpeech
            }
            engine?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit

                override fun onDone(utteranceId: String?) {
                    handler.post(finish)
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    handler.post(finish)
                }
            })
            engine?.speak(message, TextToSpeech.QUEUE_FLUSH, null, "medication-$notificationId")
        }
        handler.postDelayed(finish, SPEAK_TIMEOUT_MS)
    }

    companion object {
        // A goAsync broadcast must finish within about ten seconds.
        private const val SPEAK_TIMEOUT_MS = 9_000L
    }
}
