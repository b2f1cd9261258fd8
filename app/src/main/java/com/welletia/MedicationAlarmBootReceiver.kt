/*
 * Restores medication alarms after the device boots or the app is updated. It reads undelivered
 * records from MedicationAlarmStore and moves any whose time has passed to a few seconds from now.
 * Each record is then written back and registered again with AlarmManager.
 */
package com.welletia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MedicationAlarmBootReceiver : BroadcastReceiver() {
    private val tag = "MedicationAlarmBoot"

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns at once. Only boot-complete, package-replaced and the
        // two quick-boot actions continue.
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON"
        ) {
            return
        }

        val now = System.currentTimeMillis()
        val alarms = MedicationAlarmStore.loadPending(context)
        if (alarms.isEmpty()) {
            return
        }

        Log.i(tag, "Rebuilding ${alarms.size} medication alarms after $action")
        // Worked example: three overdue alarms fire at now+2s, now+7s and now+12s, in trigger
        // order. Future alarms keep their stored time.
        var followUpDelay = 2_000L
        alarms.forEach { record ->
            // Overdue alarms are rescheduled shortly after now, spaced 5 seconds apart.
            val effectiveRecord = if (record.triggerAtMillis <= now) {
                record.copy(triggerAtMillis = now + followUpDelay)
                    .also { followUpDelay += 5_000L }
            } else {
                record
            }

            // The shifted time is stored before scheduling, so the stored and registered times
            // agree.
            MedicationAlarmStore.upsert(context, effectiveRecord)
            MedicationAlarmStore.scheduleWithAlarmManager(context, effectiveRecord)
        }
    }
}
