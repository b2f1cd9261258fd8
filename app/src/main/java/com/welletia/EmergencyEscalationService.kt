/*
 * Drives one armed execution at a time, from start intent to last call. onStartCommand sends RUN
 * intents to handleRun and CANCEL intents to handleCancel. A run starts at once or after a posted
 * delay, with a backup alarm to EmergencyEscalationReceiver. startEscalation sends the texts and
 * then begins the callContact chain, in which each call end leads to a call log read before the
 * next index. The armed id in shared preferences is the switch that other components flip through
 * the companion functions. currentExecutionId and waitingRun decide when stopIfIdle ends the
 * service.
 */
package com.welletia

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.CallLog
import android.telephony.PhoneNumberUtils
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Runs an emergency escalation in the foreground: waits for its execute time, texts the contacts
 * and calls them one by one until one answers. Every step runs on the main looper and checks that
 * its execution is still the armed one, so a cancel stops it at the next step.
 */
class EmergencyEscalationService : Service() {
  private val tag = "EmergencyEscalationSvc"
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Ids that have reached startEscalation in this service instance, so a timer and an alarm
   * delivered for the same id start it once; a new instance begins with an empty set.
   */
  private val startedExecutions = mutableSetOf<String>()
  /**
   * The execution being waited on or escalated. Delayed call-end work compares against it and
   * drops itself when another id has taken over, and stopIfIdle stops the service only while it is
   * null.
   */
  private var currentExecutionId: String? = null
  /**
   * The delayed start posted by handleRun; while non-null it keeps stopIfIdle from stopping the
   * service.
   */
  private var waitingRun: Runnable? = null
  /**
   * The per-call upper bound posted in callContact; stopCallWatch removes it.
   */
  private var callEndTimeout: Runnable? = null
  /**
   * The listener registered for the current call, kept so stopCallWatch can unregister it.
   */
  private var phoneStateListener: PhoneStateListener? = null

  companion object {
    private const val PREFS_NAME = "WelleTiaEmergencyPrefs"
    private const val KEY_ARMED_EXECUTION = "armed_execution_id"
    private const val ACTION_RUN = "com.welletia.action.RUN_EMERGENCY_ESCALATION"
    private const val ACTION_CANCEL = "com.welletia.action.CANCEL_EMERGENCY_ESCALATION"
    /**
     * One request code for both setting and cancelling, so cancelBackupAlarm matches the
     * PendingIntent that setBackupAlarm created whatever extras it carried.
     */
    private const val EMERGENCY_ESCALATION_REQUEST_CODE = 44091
    private const val NOTIFICATION_ID = 44092
    private const val CHANNEL_ID = "welletia-emergency"
    // Upper bound for one call, dialing included, and the wait for its call log row.
    private const val CALL_END_TIMEOUT_MS = 180_000L
    /**
     * Pause between the call's end and the call log query, so the finished call's row has time to
     * appear.
     */
    private const val CALL_LOG_DELAY_MS = 1_500L

    /**
     * Written with commit(), so a receiver started right after sees the id.
     */
    fun armExecution(context: Context, executionId: String) {
      // Arming a new id replaces the old one, so every later step of the older execution finds
      // itself no longer runnable and stops.
      prefs(context).edit().putString(KEY_ARMED_EXECUTION, executionId).commit()
    }

    /**
     * Null, empty or blank ids are never runnable, so an intent without an id is treated as stale.
     */
    fun isExecutionRunnable(context: Context, executionId: String?): Boolean =
      !executionId.isNullOrBlank() && executionId == prefs(context).getString(KEY_ARMED_EXECUTION, null)

    /**
     * A null id or the armed id clears the armed execution; any other id is stale and changes
     * nothing.
     */
    fun cancelArmedExecution(context: Context, executionId: String?): Boolean {
      if (executionId != null && executionId != prefs(context).getString(KEY_ARMED_EXECUTION, null)) {
        return false
      }
      prefs(context).edit().remove(KEY_ARMED_EXECUTION).commit()
      return true
    }

    /**
     * One preferences file holds the armed id and the last recorded event and call.
     */
    private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  /**
   * The service is driven only by start intents; binding is refused.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Started with startForegroundService, so it promotes itself at once on every start.
    startForeground(NOTIFICATION_ID, buildNotification())
    // A missing extra becomes an empty string, which handleRun rejects as stale and handleCancel
    // treats as cancelling whatever is local.
    val executionId = intent?.getStringExtra("emergency_execution_id")?.trim().orEmpty()
    when (intent?.action) {
      ACTION_RUN -> handleRun(intent, executionId)
      ACTION_CANCEL -> handleCancel(executionId)
      else -> stopIfIdle()
    }
    // After the process is killed the system does not recreate the service.
    return START_NOT_STICKY
  }

  /**
   * Removing the timer and the call watch keeps their callbacks from running on the main looper
   * after the service is gone; the backup alarm is left set.
   */
  override fun onDestroy() {
    cancelWaiting()
    stopCallWatch()
    super.onDestroy()
  }

  private fun handleRun(intent: Intent, executionId: String) {
    // The id is not the armed one, for example because it was cancelled or replaced before this
    // intent arrived.
    if (!isExecutionRunnable(this, executionId)) {
      recordEvent("stale", executionId)
      stopIfIdle()
      return
    }
    val rawPayload = intent.getStringExtra("emergency_payload").orEmpty()
    // A null result from EmergencyPayload.fromJson, including for a missing extra, ends the run as
    // invalid.
    val payload = EmergencyPayload.fromJson(rawPayload)
    if (payload == null) {
      recordEvent("invalid_payload", executionId)
      stopIfIdle()
      return
    }

    // A missing execute time reads as 0, giving a large negative delay, so the escalation starts
    // immediately.
    val executeAt = intent.getLongExtra("emergency_execute_at", 0L)
    val delay = executeAt - System.currentTimeMillis()
    if (delay <= 0L) {
      startEscalation(payload, executionId)
      return
    }

    // The alarm still runs the escalation through the receiver if this process dies meanwhile.
    cancelWaiting()
    // The raw JSON goes into the alarm so the receiver gets the same payload string this intent
    // carried.
    setBackupAlarm(rawPayload, executionId, executeAt)
    // Setting the id now keeps stopIfIdle from stopping the service during the wait.
    currentExecutionId = executionId
    val run = Runnable {
      waitingRun = null
      startEscalation(payload, executionId)
    }
    waitingRun = run
    // For an execute time 30000 ms ahead the start runs 30000 ms later on the main looper, unless
    // cancelWaiting removes it first.
    mainHandler.postDelayed(run, delay)
    recordEvent("armed", executionId)
  }

  private fun handleCancel(executionId: String) {
    // A blank id or the current id stops the local timer and any call in progress; any other id
    // leaves them running.
    if (executionId.isBlank() || executionId == currentExecutionId) {
      cancelWaiting()
      stopCallWatch()
      currentExecutionId = null
    }
    // There is one alarm slot, so the backup alarm is cancelled for any id.
    cancelBackupAlarm()
    recordEvent("cancelled", executionId)
    stopIfIdle()
  }

  /**
   * One execution runs once, whichever of the timer and the alarm comes first.
   */
  private fun startEscalation(payload: EmergencyPayload, executionId: String) {
    // Both paths are cleared first, so whichever arrives second finds nothing left to trigger.
    cancelWaiting()
    cancelBackupAlarm()
    // Set.add returns false for an id already present, making a repeat start a no-op.
    if (!startedExecutions.add(executionId)) {
      return
    }
    // Clears any call watch left from an earlier execution before this one takes over.
    stopCallWatch()
    currentExecutionId = executionId
    recordEvent("started", executionId)
    // Checked after recording the start, so a cancel between arming and firing is recorded as
    // started and then cancelled.
    if (!isExecutionRunnable(this, executionId)) {
      finishEscalation(executionId, "cancelled")
      return
    }
    // All texts go out before the first call, which starts at index 0.
    val message = buildHelpMessage(payload.trigger)
    sendSmsToContacts(payload, message)
    callContact(payload, executionId, 0)
  }

  private fun buildHelpMessage(trigger: EmergencyTrigger): String {
    // trigger.zaman is read as epoch milliseconds and shown as day.month.year hours:minutes in the
    // device locale.
    val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(trigger.zaman))
    // A null or blank owner name falls back to the fixed label; a description X is inserted as "
    // X." and an empty one adds nothing.
    val owner = trigger.ownerName?.takeIf { it.isNotBlank() } ?: "WelleTia kullanicisi"
    val description = trigger.aciklama?.takeIf { it.isNotBlank() }?.let { " $it." }.orEmpty()
    return "ACIL DURUM: $owner yardim istiyor.$description Zaman: $time"
  }

  /**
   * Either location permission is enough.
   */
  private fun lastKnownLocation(): Location? {
    if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
      !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    ) {
      return null
    }
    val manager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return try {
      // Asks every enabled provider for its last fix and keeps the newest by time; null when no
      // provider has one.
      manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (error: SecurityException) {
      null
    }
  }

  private fun sendSmsToContacts(payload: EmergencyPayload, message: String) {
    // The location is looked up only when at least one contact may be texted and SEND_SMS is
    // granted.
    val smsContacts = payload.contacts.filter { it.allowSms }
    if (smsContacts.isEmpty()) {
      return
    }
    if (!hasPermission(Manifest.permission.SEND_SMS)) {
      Log.w(tag, "SEND_SMS permission missing, emergency SMS skipped")
      return
    }
    val location = lastKnownLocation()
    @Suppress("DEPRECATION")
    val smsManager = SmsManager.getDefault()
    smsContacts.forEach { contact ->
      val text = if (contact.allowLocation && location != null) {
        "$message Konum: https://maps.google.com/?q=${location.latitude},${location.longitude}"
      } else {
        message
      }
      try {
        // divideMessage splits text that is too long for one SMS; more than one part goes out as a
        // multipart message.
        val parts = smsManager.divideMessage(text)
        if (parts.size > 1) {
          smsManager.sendMultipartTextMessage(contact.phone, null, parts, null, null)
        } else {
          // No sent or delivery intents are passed, so the log line only means SmsManager accepted
          // the message without throwing.
          smsManager.sendTextMessage(contact.phone, null, text, null, null)
        }
        Log.i(tag, "Emergency SMS sent to ${contact.phone}")
      } catch (error: Exception) {
        // A failure is caught per contact, so the remaining contacts are still texted.
        Log.w(tag, "Emergency SMS failed for ${contact.phone}", error)
      }
    }
  }

  /**
   * Calls the contact at index, waits for the call to go OFFHOOK and back to IDLE (or for the
   * upper bound), then reads its outcome from the call log and moves on unless it was answered.
   */
  private fun callContact(payload: EmergencyPayload, executionId: String, index: Int) {
    // Checked before every contact, so a cancel between calls stops the chain.
    if (!isExecutionRunnable(this, executionId)) {
      finishEscalation(executionId, "cancelled")
      return
    }
    val contact = payload.contacts.getOrNull(index)
    // Running past the last contact ends the escalation, and so does a missing CALL_PHONE
    // permission; both are recorded as completed.
    if (contact == null || !hasPermission(Manifest.permission.CALL_PHONE)) {
      finishEscalation(executionId, "completed")
      return
    }

    // Lower bound for the call log query, which also reaches 5000 ms further back.
    val dialedAt = System.currentTimeMillis()
    // Guards onCallEnded so it runs once, though the listener, the timeout and a failed dial can
    // each call it.
    var ended = false
    val onCallEnded = {
      if (!ended) {
        ended = true
        // The listener and timeout are removed before the delayed read, so nothing else can end
        // this call.
        stopCallWatch()
        mainHandler.postDelayed({
          // The read is dropped if the execution finished or was replaced during the pause.
          if (currentExecutionId == executionId) {
            val outcome = readCallLog(contact.phone, dialedAt)
            // Answered means a matched row with a duration above zero; an unanswered outgoing call
            // logged with duration 0 moves on to index + 1.
            val answered = outcome.matched && outcome.durationSeconds > 0
            val result = CallResult(mode = "native_call", answered = answered, stopAfterThisCall = answered)
            recordCall(contact, result, outcome.durationSeconds)
            if (result.stopAfterThisCall) {
              finishEscalation(executionId, "completed")
            } else {
              callContact(payload, executionId, index + 1)
            }
          }
        }, CALL_LOG_DELAY_MS)
      }
    }
    // Registered before dialing, so the first IDLE reported on registering comes before any
    // OFFHOOK.
    watchCallState(payload.speakerOnCall, onCallEnded)
    // The bound applies even when watchCallState registered no listener, so the chain always moves
    // on within 180000 ms.
    callEndTimeout = Runnable { onCallEnded() }.also { mainHandler.postDelayed(it, CALL_END_TIMEOUT_MS) }

    try {
      val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${contact.phone}"))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      Log.i(tag, "Emergency call started for ${contact.phone}")
      startActivity(intent)
    } catch (error: Exception) {
      Log.e(tag, "Emergency call failed for ${contact.phone}", error)
      // A dial that cannot start goes straight to end handling, which then reads the call log
      // after the usual pause.
      onCallEnded()
    }
  }

  /**
   * The current state is reported at once on registering (IDLE before dialing), so the call
   * counts as ended only on an IDLE that follows OFFHOOK.
   */
  private fun watchCallState(speakerOn: Boolean, onCallEnded: () -> Unit) {
    // Without the telephony service no listener is registered and only the timeout ends the call.
    val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
    if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
      Log.w(tag, "READ_PHONE_STATE permission missing, call end is bounded by the timeout only")
      return
    }
    var offhook = false
    val listener = object : PhoneStateListener() {
      override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
          offhook = true
          if (speakerOn) {
            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.isSpeakerphoneOn = true
          }
        } else if (state == TelephonyManager.CALL_STATE_IDLE && offhook) {
          onCallEnded()
        }
      }
    }
    phoneStateListener = listener
    @Suppress("DEPRECATION")
    telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
  }

  private fun stopCallWatch() {
    // The timeout is removed even when no listener was registered.
    callEndTimeout?.let { mainHandler.removeCallbacks(it) }
    callEndTimeout = null
    val listener = phoneStateListener ?: return
    phoneStateListener = null
    @Suppress("DEPRECATION")
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.listen(listener, PhoneStateListener.LISTEN_NONE)
  }

  /**
   * Finds the newest outgoing call to phone placed since dialedAt.
   */
  private fun readCallLog(phone: String, dialedAt: Long): CallLogOutcome {
    // Returned when permission is missing, the cursor is null, no row matches or the query throws.
    val unmatched = CallLogOutcome(matched = false, durationSeconds = 0L, rowNumber = "")
    if (!hasPermission(Manifest.permission.READ_CALL_LOG)) {
      return unmatched
    }
    return try {
      contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DURATION),
        "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ?",
        arrayOf(CallLog.Calls.OUTGOING_TYPE.toString(), (dialedAt - 5_000L).toString()),
        "${CallLog.Calls.DATE} DESC",
      )?.use { cursor ->
        while (cursor.moveToNext()) {
          // PhoneNumberUtils.compare matches numbers that differ only in formatting, so the first
          // match in the newest-first order is the newest call.
          if (PhoneNumberUtils.compare(cursor.getString(1), phone)) {
            // Leaves the use block with this outcome; the cursor is still closed.
            return@use CallLogOutcome(matched = true, durationSeconds = cursor.getLong(2), rowNumber = cursor.getString(0))
          }
        }
        unmatched
      } ?: unmatched
    } catch (error: Exception) {
      Log.w(tag, "Call log read failed", error)
      unmatched
    }
  }

  private fun finishEscalation(executionId: String, stage: String) {
    stopCallWatch()
    // An older execution finishing late does not clear the id of a newer one.
    if (currentExecutionId == executionId) {
      currentExecutionId = null
    }
    recordEvent(stage, executionId)
    stopIfIdle()
  }

  /**
   * Overwrites a single key, so only the latest event is kept; apply writes asynchronously.
   */
  private fun recordEvent(stage: String, executionId: String) {
    Log.i(tag, "Emergency escalation $stage executionId=$executionId")
    val event = JSONObject()
      .put("stage", stage)
      .put("executionId", executionId)
      .put("at", System.currentTimeMillis())
    prefs(this).edit().putString("last_native_emergency_event", event.toString()).apply()
  }

  private fun recordCall(contact: EmergencyContact, result: CallResult, durationSeconds: Long) {
    val call = JSONObject()
      .put("phone", contact.phone)
      .put("name", contact.name ?: "")
      .put("mode", result.mode)
      .put("answered", result.answered)
      .put("durationSeconds", durationSeconds)
      .put("at", System.currentTimeMillis())
    // Like recordEvent, only the most recent call is kept; a null contact name is stored as an
    // empty string.
    prefs(this).edit().putString("last_native_emergency_call", call.toString()).apply()
  }

  /**
   * Called with nulls for cancelling; PendingIntent matching ignores extras, so it still finds the
   * alarm, and FLAG_UPDATE_CURRENT lets a new set replace the stored extras.
   */
  private fun backupAlarmIntent(payload: String?, executionId: String?): PendingIntent {
    val intent = Intent(this, EmergencyEscalationReceiver::class.java).apply {
      payload?.let { putExtra("emergency_payload", it) }
      executionId?.let { putExtra("emergency_execution_id", it) }
    }
    return PendingIntent.getBroadcast(
      this,
      EMERGENCY_ESCALATION_REQUEST_CODE,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /**
   * RTC_WAKEUP takes executeAt as wall-clock time and wakes the device for it.
   */
  private fun setBackupAlarm(payload: String, executionId: String, executeAt: Long) {
    val alarmManager = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    val pendingIntent = backupAlarmIntent(payload, executionId)
    // Without exact-alarm permission the inexact fallback still fires in idle mode.
    try {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, executeAt, pendingIntent)
    } catch (error: SecurityException) {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, executeAt, pendingIntent)
    }
  }

  private fun cancelBackupAlarm() {
    val pendingIntent = backupAlarmIntent(null, null)
    (getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.cancel(pendingIntent)
    // Cancels the PendingIntent itself as well as the alarm that holds it.
    pendingIntent.cancel()
  }

  private fun cancelWaiting() {
    waitingRun?.let { mainHandler.removeCallbacks(it) }
    waitingRun = null
  }

  /**
   * Stops only when no delayed start is pending and no execution is current.
   */
  private fun stopIfIdle() {
    if (waitingRun == null && currentExecutionId == null) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

  private fun buildNotification(): android.app.Notification {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created on the first notification and reused afterwards.
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "WelleTia acil durum", NotificationManager.IMPORTANCE_HIGH)
      )
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setContentTitle("WelleTia")
      .setContentText("Acil durum destegi calisiyor")
      .setOngoing(true)
      .build()
  }
}
