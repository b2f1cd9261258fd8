/*
 * Keeps medication alarms as one JSON array string in private SharedPreferences and registers them
 * with AlarmManager. Each change made by upsert, markDelivered or remove reads the whole list
 * through load, edits it in memory and writes it all back through save. Records are identified by
 * notificationId. The alarm's PendingIntent uses the hash code of that id as its request code, and
 * MedicationVoiceAlarmModule rebuilds the same PendingIntent to cancel it.
 */
package com.welletia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object MedicationAlarmStore {
    private const val TAG = "MedicationAlarmStore"
    private const val PREFS_NAME = "WelleTiaMedicationAlarms"
    private const val KEY_ALARMS = "alarms"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Drops every stored record with the same notificationId, so at most one per id remains. The
     * new record is appended last. Ordering comes only from the sorting in loadAll and
     * loadPending.
     */
    fun upsert(context: Context, record: MedicationAlarmRecord) {
        val alarms = load(context)
            .filterNot { it.notificationId == record.notificationId }
            .toMutableList()
        alarms.add(record)
        save(context, alarms)
    }

    /**
     * Stamps the delivery time on the matching record. An unknown id changes nothing but still
     * rewrites the list. Once the stamp is above zero, loadPending skips the record, so boot no
     * longer restores it.
     */
    fun markDelivered(context: Context, notificationId: String, deliveredAtMillis: Long = System.currentTimeMillis()) {
        val alarms = load(context)
        val next = alarms.map { record ->
            if (record.notificationId == notificationId) {
                record.copy(deliveredAtMillis = deliveredAtMillis)
            } else {
                record
            }
        }
        save(context, next)
    }

    fun remove(context: Context, notificationId: String) {
        val next = load(context).filterNot { it.notificationId == notificationId }
        save(context, next)
    }

    fun loadAll(context: Context): List<MedicationAlarmRecord> {
        // Returns delivered and undelivered records alike, earliest trigger first.
        return load(context).sortedBy { it.triggerAtMillis }
    }

    fun loadPending(context: Context): List<MedicationAlarmRecord> {
        // Pending means deliveredAtMillis is zero or negative; the result is sorted earliest
        // first.
        return load(context)
            .filter { it.deliveredAtMillis <= 0L }
            .sortedBy { it.triggerAtMillis }
    }

    fun scheduleWithAlarmManager(context: Context, record: MedicationAlarmRecord) {
        // Returns silently if the AlarmManager service cannot be obtained.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            ?: return
        val intent = Intent(context, MedicationVoiceAlarmReceiver::class.java).apply {
            putExtra("notification_id", record.notificationId)
            putExtra("message", record.message)
            putExtra("title", record.title)
            putExtra("channel_id", record.channelId)
            putExtra("show_notification", record.showNotification)
        }
        // Extras are not compared when a PendingIntent is matched, so the same id maps to the same
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and rescheduling replaces the
        // earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            record.notificationId.hashCode(),
            intent,
            pendingIntentFlags(),
        )

        // setExactAndAllowWhileIdle throws SecurityException when exact alarms are not permitted.
        // The fallback still fires while idle, but the system may delay it.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                record.triggerAtMillis,
                pendingIntent,
            )
            Log.i(TAG, "Medication alarm scheduled at ${record.triggerAtMillis} id=${record.notificationId}")
        } catch (exception: SecurityException) {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                record.triggerAtMillis,
                pendingIntent,
            )
            Log.w(TAG, "Medication alarm scheduled with inexact fallback at ${record.triggerAtMillis} id=${record.notificationId}")
        }
    }

    /**
     * Skips entries that are not objects, that lack an id or message after trimming, or that have
     * a trigger time of zero or less. Any parse or read error is logged and yields an empty list
     * instead of throwing.
     */
    private fun load(context: Context): List<MedicationAlarmRecord> {
        return try {
            val payload = prefs(context).getString(KEY_ALARMS, null) ?: return emptyList()
            val array = JSONArray(payload)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val notificationId = item.optString("notificationId").trim()
                    val message = item.optString("message").trim()
                    val triggerAtMillis = item.optLong("triggerAtMillis", 0L)
                    if (notificationId.isBlank() || message.isBlank() || triggerAtMillis <= 0L) {
                        continue
                    }

                    add(
                        MedicationAlarmRecord(
                            notificationId = notificationId,
                            message = message,
                            triggerAtMillis = triggerAtMillis,
                            title = item.optString("title", "WelleTia"),
                            channelId = item.optString("channelId", "kill-ilac-hatirlatici"),
                            showNotification = item.optBoolean("showNotification", true),
                            deliveredAtMillis = item.optLong("deliveredAtMillis", 0L),
                            originalTriggerAtMillis = item.optLong("originalTriggerAtMillis", triggerAtMillis),
                        ),
                    )
                }
            }
        } catch (exception: Exception) {
            Log.e(TAG, "Medication alarm store load failed", exception)
            emptyList()
        }
    }

    /**
     * Serializes the full list with the same keys that load reads, replacing the previous payload.
     */
    private fun save(context: Context, records: List<MedicationAlarmRecord>) {
        try {
            val array = JSONArray()
            records.forEach { record ->
                val item = JSONObject().apply {
                    put("notificationId", record.notificationId)
                    put("message", record.message)
                    put("triggerAtMillis", record.triggerAtMillis)
                    put("title", record.title)
                    put("channelId", record.channelId)
                    put("showNotification", record.showNotification)
                    put("deliveredAtMillis", record.deliveredAtMillis)
                    put("originalTriggerAtMillis", record.originalTriggerAtMillis)
                }
                array.put(item)
            }

            // apply() writes to disk asynchronously. A failure here is only logged, so callers
            // cannot tell that nothing was saved.
            prefs(context).edit().putString(KEY_ALARMS, array.toString()).apply()
        } catch (exception: Exception) {
            Log.e(TAG, "Medication alarm store save failed", exception)
        }
    }

    private fun pendingIntentFlags(): Int {
        // FLAG_IMMUTABLE is required on Android 12 and later. The module builds its cancel intents
        // with the same flags.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }
}
