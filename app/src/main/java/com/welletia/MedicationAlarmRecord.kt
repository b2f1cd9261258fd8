/*
 * One stored medication alarm. A zero deliveredAtMillis marks it undelivered, and
 * originalTriggerAtMillis defaults to the given trigger time.
 */
package com.welletia

data class MedicationAlarmRecord(
    val notificationId: String,
    val message: String,
    val triggerAtMillis: Long,
    val title: String = "WelleTia",
    val channelId: String = "kill-ilac-hatirlatici",
    val showNotification: Boolean = true,
    val deliveredAtMillis: Long = 0L,
    val originalTriggerAtMillis: Long = triggerAtMillis,
)
