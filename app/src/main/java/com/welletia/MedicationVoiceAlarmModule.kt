/*
 * Exposes medication alarms to React Native JavaScript under the name MedicationVoiceAlarm.
 * Scheduling builds a MedicationAlarmRecord, stores it and registers it through
 * MedicationAlarmStore. Cancel and reconcile rebuild the matching PendingIntent from the id's hash
 * code, cancel it with AlarmManager, then delete the stored record. Each method resolves its
 * Promise on success or rejects it with its own error code on any exception.
 */
package com.welletia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

class MedicationVoiceAlarmModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    private val tag = "MedicationVoiceAlarm"

    override fun getName(): String = "MedicationVoiceAlarm"

    @ReactMethod
    fun schedule(
        notificationId: String,
        message: String,
        triggerAtMillis: Double,
        promise: Promise,
    ) {
        // Leaves showNotification false and uses the record's default title and channel.
        scheduleInternal(
            notificationId = notificationId,
            message = message,
            triggerAtMillis = triggerAtMillis,
            promise = promise,
        )
    }

    @ReactMethod
    fun scheduleWithNotification(
        notificationId: String,
        message: String,
        triggerAtMillis: Double,
        title: String,
        channelId: String,
        promise: Promise,
    ) {
        // The same as schedule, but with a caller-chosen title and channel and the notification
        // flag on.
        scheduleInternal(
            notificationId = notificationId,
            message = message,
            triggerAtMillis = triggerAtMillis,
            title = title,
            channelId = channelId,
            showNotification = true,
            promise = promise,
        )
    }

    private fun scheduleInternal(
        notificationId: String,
        message: String,
        triggerAtMillis: Double,
        title: String? = null,
        channelId: String? = null,
        showNotification: Boolean = false,
        promise: Promise,
    ) {
        try {
            // deliveredAtMillis stays 0, so rescheduling an id that was already delivered makes it
            // pending again for boot restore. toLong truncates the JavaScript number; for example,
            // 1234.9 becomes 1234.
            val record = MedicationAlarmRecord(
                notificationId = notificationId,
                message = message,
                triggerAtMillis = triggerAtMillis.toLong(),
                title = title ?: "WelleTia",
                channelId = channelId ?: "kill-ilac-hatirlatici",
                showNotification = showNotification,
            )
            // The record is stored before the alarm is registered. If registration throws anything
            // but SecurityException, the promise rejects, but the stored record remains and the
            // boot receiver will schedule it later.
            MedicationAlarmStore.upsert(reactContext, record)
            MedicationAlarmStore.scheduleWithAlarmManager(reactContext, record)
            promise.resolve(true)
        } catch (exception: Exception) {
            Log.e(tag, "Medication voice alarm schedule failed id=$notificationId", exception)
            promise.reject("med_voice_schedule_error", exception)
        }
    }

    @ReactMethod
    fun cancel(notificationId: String, promise: Promise) {
        try {
            // A missing AlarmManager makes this cast throw, which rejects the promise.
            val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // No extras are needed, because the lookup matches only by component and request code.
            val intent = Intent(reactContext, MedicationVoiceAlarmReceiver::class.java)
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(
                reactContext,
                notificationId.hashCode(),
                intent,
                pendingFlags,
            )
            // Cancels both the alarm and the PendingIntent, then removes the stored record so boot
            // does not restore it. This works whether or not the id was ever scheduled.
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
            MedicationAlarmStore.remove(reactContext, notificationId)
            Log.i(tag, "Medication voice alarm cancelled id=$notificationId")
            promise.resolve(true)
        } catch (exception: Exception) {
            Log.e(tag, "Medication voice alarm cancel failed id=$notificationId", exception)
            promise.reject("med_voice_cancel_error", exception)
        }
    }

    @ReactMethod
    fun reconcile(activeNotificationIds: ReadableArray, promise: Promise) {
        try {
            val activeIds = mutableSetOf<String>()
            for (index in 0 until activeNotificationIds.size()) {
                val value = activeNotificationIds.getString(index)?.trim()
                if (!value.isNullOrBlank()) {
                    activeIds.add(value)
                }
            }

            val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            var removedCount = 0

            // Iterates over a snapshot from loadAll. Each removal rereads and rewrites the whole
            // store.
            MedicationAlarmStore.loadAll(reactContext).forEach { record ->
                if (!activeIds.contains(record.notificationId)) {
                    val intent = Intent(reactContext, MedicationVoiceAlarmReceiver::class.java)
                    val pendingIntent = PendingIntent.getBroadcast(
                        reactContext,
                        record.notificationId.hashCode(),
                        intent,
                        pendingFlags,
                    )
                    alarmManager.cancel(pendingIntent)
                    pendingIntent.cancel()
                    MedicationAlarmStore.remove(reactContext, record.notificationId)
                    removedCount += 1
                }
            }

            Log.i(tag, "Medication voice alarm reconcile completed removed=$removedCount active=${activeIds.size}")
            promise.resolve(removedCount)
        } catch (exception: Exception) {
            Log.e(tag, "Medication voice alarm reconcile failed", exception)
            promise.reject("med_voice_reconcile_error", exception)
        }
    }
}
