/*
 * A React Native module that lets JavaScript place an emergency phone call, send an SMS with
 * delivery tracking, start and cancel an escalation run in EmergencyEscalationService, and read
 * the last emergency call and event saved in shared preferences. callNumber resets the per-call
 * fields and registers a call-state listener before dialing. That listener turns the speaker on
 * when the call is answered, sends offhook and idle events to JavaScript, and clears the shared
 * fields when the call ends. In sendSms, the sent receiver, the delivered receiver and two timers
 * all try to settle one promise, and only the first to call resolveResult does. The escalation
 * methods arm an execution id before starting the service, and cancellation goes ahead only when
 * cancelArmedExecution accepts the id.
 */
package com.welletia

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.UUID

class LivelongEmergencyCallModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val tag = "LivelongEmergencyCall"
  /**
   * Kept so the next callNumber can detach the listener left over from an earlier call before it
   * registers a new one.
   */
  private var phoneStateListener: PhoneStateListener? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Used as the phone number in events when the telephony callback reports none, and cleared when
   * the call ends.
   */
  private var activeDialedPhone: String? = null
  /**
   * Lets only the first offhook of a call send an event, and keeps the listener from treating the
   * idle state it gets at registration as the end of the call.
   */
  private var answerEventSent = false

  companion object {
    /**
     * Schedule and cancel both build their PendingIntent from this request code and the same
     * receiver component, so both refer to the same alarm.
     */
    private const val EMERGENCY_ESCALATION_REQUEST_CODE = 44091
  }

  override fun getName(): String {
    return "LivelongEmergencyCall"
  }

  @ReactMethod
  fun callNumber(phone: String, speakerOn: Boolean, promise: Promise) {
    try {
      // If READ_PHONE_STATE is missing, the call still goes ahead; only the listener is skipped.
      if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
        Log.w(tag, "CALL_PHONE permission missing for $phone")
        promise.reject("CALL_PERMISSION_DENIED", "CALL_PHONE permission not granted")
        return
      }

      // The fields are reset and the listener is registered before the call starts, so the OFFHOOK
      // change of this call is not missed.
      activeDialedPhone = phone
      answerEventSent = false
      monitorCallStateForSpeakerphone(speakerOn)
      // The speaker is also forced here, with retries at 400 and 1400 ms, because the listener may
      // not run at all when READ_PHONE_STATE is missing.
      if (speakerOn) {
        Log.i(tag, "Speakerphone requested for emergency call")
        enableSpeakerphone()
      }

      // ACTION_CALL places the call directly, without the dialer's confirmation screen, which is
      // why CALL_PHONE is checked first.
      val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
      // NEW_TASK is required because the activity is started from an application context, not from
      // an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      Log.i(tag, "Starting ACTION_CALL for $phone")
      reactContext.startActivity(intent)
      // Resolves once the intent is handed off, not when the call connects; answer and hang-up
      // arrive later as events.
      promise.resolve(true)
    } catch (error: Exception) {
      Log.e(tag, "Emergency call failed for $phone", error)
      promise.reject("CALL_FAILED", error)
    }
  }

  @ReactMethod
  fun sendSms(phone: String, message: String, promise: Promise) {
    // The receivers are registered without a Handler, so onReceive runs on the main thread, the
    // same thread that runs the mainHandler timers; these flags are therefore only touched from
    // one thread.
    var finished = false
    var sent = false
    var delivered = false
    lateinit var sentReceiver: BroadcastReceiver
    lateinit var deliveredReceiver: BroadcastReceiver

    // If an exception happens before both receivers are assigned, reading an unassigned lateinit
    // throws inside these try blocks and is ignored, so the outer catch can still call cleanup.
    fun cleanup() {
      try {
        reactContext.unregisterReceiver(sentReceiver)
      } catch (_: Exception) {
        // Receiver may already be unregistered.
      }
      try {
        reactContext.unregisterReceiver(deliveredReceiver)
      } catch (_: Exception) {
        // Receiver may already be unregistered.
      }
    }

    // The first caller settles the promise with mode send_failed, delivered, sent_only or timeout;
    // later calls return at once.
    fun resolveResult(mode: String) {
      if (finished) {
        return
      }
      finished = true
      cleanup()

      val result = Arguments.createMap()
      result.putBoolean("sent", sent)
      result.putBoolean("delivered", delivered)
      result.putString("mode", mode)
      promise.resolve(result)
    }

    try {
      if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
        Log.w(tag, "SEND_SMS permission missing for $phone")
        promise.reject("SMS_PERMISSION_DENIED", "SEND_SMS permission not granted")
        return
      }

      val smsManager = SmsManager.getDefault()
      // A random action for each call keeps two sends running at the same time from catching each
      // other's broadcasts.
      val sentAction = "com.welletia.SMS_SENT.${UUID.randomUUID()}"
      val deliveredAction = "com.welletia.SMS_DELIVERED.${UUID.randomUUID()}"

      val sentPendingIntent = PendingIntent.getBroadcast(
        reactContext,
        sentAction.hashCode(),
        Intent(sentAction),
        pendingIntentFlags()
      )
      val deliveredPendingIntent = PendingIntent.getBroadcast(
        reactContext,
        deliveredAction.hashCode(),
        Intent(deliveredAction),
        pendingIntentFlags()
      )

      sentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // For a multipart message, every part fires this same intent, so this can run once per
          // part and each success starts its own 8 s timer; the finished flag turns the extra
          // calls into no-ops.
          sent = resultCode == Activity.RESULT_OK
          Log.i(tag, "Emergency SMS sent broadcast for $phone result=$resultCode")
          if (!sent) {
            resolveResult("send_failed")
            return
          }

          // After a successful send, a delivery report has 8 s to arrive; if it does not, the
          // timer settles the promise as sent_only.
          mainHandler.postDelayed(
            { resolveResult(if (delivered) "delivered" else "sent_only") },
            8000L
          )
        }
      }

      deliveredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // A failed delivery report does not settle anything; the pending timers later settle the
          // promise as sent_only.
          delivered = resultCode == Activity.RESULT_OK
          Log.i(tag, "Emergency SMS delivered broadcast for $phone result=$resultCode")
          if (delivered) {
            resolveResult("delivered")
          }
        }
      }

      registerReceiverCompat(sentReceiver, IntentFilter(sentAction))
      registerReceiverCompat(deliveredReceiver, IntentFilter(deliveredAction))

      // divideMessage splits the text into pieces that each fit in one SMS; a single piece uses
      // the plain send path.
      val parts = smsManager.divideMessage(message)
      if (parts.size > 1) {
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        repeat(parts.size) { sentIntents.add(sentPendingIntent) }
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        repeat(parts.size) { deliveredIntents.add(deliveredPendingIntent) }
        smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, deliveredIntents)
      } else {
        smsManager.sendTextMessage(phone, null, message, sentPendingIntent, deliveredPendingIntent)
      }
      Log.i(tag, "Emergency SMS dispatch started for $phone")

      // A 12 s limit from dispatch. Example: if sent arrives at 1 s, its timer at 9 s wins. If
      // sent arrives at 5 s, this timer wins at 12 s with sent_only, and the timer at 13 s does
      // nothing.
      mainHandler.postDelayed(
        { resolveResult(if (sent) "sent_only" else "timeout") },
        12000L
      )
    } catch (error: Exception) {
      Log.e(tag, "Emergency SMS failed for $phone", error)
      // Receivers registered before the failed send are released, as resolveResult would.
      cleanup()
      promise.reject("SMS_FAILED", error)
    }
  }

  @ReactMethod
  fun scheduleEmergencyEscalation(
    payload: String,
    triggerAtMillis: Double,
    requestedExecutionId: String,
    promise: Promise
  ) {
    // JavaScript numbers arrive as Double, and this one is truncated to epoch milliseconds.
    val executeAt = triggerAtMillis.toLong()
    try {
      // A blank requested id is replaced by a random UUID.
      val executionId = requestedExecutionId.trim().ifBlank { UUID.randomUUID().toString() }
      val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
      val pendingIntent = PendingIntent.getBroadcast(
        reactContext,
        EMERGENCY_ESCALATION_REQUEST_CODE,
        Intent(reactContext, EmergencyEscalationReceiver::class.java),
        pendingIntentFlags()
      )
      // Any alarm left on EmergencyEscalationReceiver is removed. This method sets no new alarm;
      // executeAt is only passed to the service.
      alarmManager?.cancel(pendingIntent)
      pendingIntent.cancel()

      val serviceIntent = Intent(reactContext, EmergencyEscalationService::class.java).apply {
        action = "com.welletia.action.RUN_EMERGENCY_ESCALATION"
        putExtra("emergency_payload", payload)
        putExtra("emergency_execute_at", executeAt)
        putExtra("emergency_execution_id", executionId)
      }
      // The id armed here is the one cancelEmergencyEscalation later checks through
      // cancelArmedExecution.
      EmergencyEscalationService.armExecution(reactContext, executionId)
      // From Android O on, a service started this way must call startForeground soon after it
      // starts.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(serviceIntent)
      } else {
        reactContext.startService(serviceIntent)
      }
      Log.i(tag, "Emergency escalation armed in foreground service for $executeAt executionId=$executionId")
      promise.resolve(true)
    } catch (error: Exception) {
      Log.e(tag, "Emergency escalation schedule failed", error)
      promise.reject("EMERGENCY_SCHEDULE_FAILED", error)
    }
  }

  @ReactMethod
  fun startEmergencyEscalationNow(
    payload: String,
    requestedExecutionId: String,
    promise: Promise
  ) {
    try {
      val executionId = requestedExecutionId.trim().ifBlank { UUID.randomUUID().toString() }
      // Unlike the scheduled version, this intent has no emergency_execute_at extra and no old
      // alarm is cleared.
      val serviceIntent = Intent(reactContext, EmergencyEscalationService::class.java).apply {
        action = "com.welletia.action.RUN_EMERGENCY_ESCALATION"
        putExtra("emergency_payload", payload)
        putExtra("emergency_execution_id", executionId)
      }
      EmergencyEscalationService.armExecution(reactContext, executionId)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(serviceIntent)
      } else {
        reactContext.startService(serviceIntent)
      }
      promise.resolve(true)
    } catch (error: Exception) {
      Log.e(tag, "Emergency escalation immediate start failed", error)
      promise.reject("EMERGENCY_START_FAILED", error)
    }
  }

  @ReactMethod
  fun cancelEmergencyEscalation(requestedExecutionId: String?, promise: Promise) {
    try {
      // A null or blank id is passed to cancelArmedExecution as null.
      val executionId = requestedExecutionId?.trim().orEmpty()
      val canceled = EmergencyEscalationService.cancelArmedExecution(
        reactContext,
        executionId.ifBlank { null }
      )
      // A rejected id resolves false and leaves the alarm and the service alone.
      if (!canceled) {
        Log.w(tag, "Emergency cancellation ignored for stale executionId=$executionId")
        promise.resolve(false)
        return
      }

      val alarmManager = reactContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
      val pendingIntent = PendingIntent.getBroadcast(
        reactContext,
        EMERGENCY_ESCALATION_REQUEST_CODE,
        Intent(reactContext, EmergencyEscalationReceiver::class.java),
        pendingIntentFlags()
      )
      alarmManager?.cancel(pendingIntent)
      pendingIntent.cancel()

      val serviceIntent = Intent(reactContext, EmergencyEscalationService::class.java).apply {
        action = "com.welletia.action.CANCEL_EMERGENCY_ESCALATION"
        putExtra("emergency_execution_id", executionId)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          reactContext.startService(serviceIntent)
        } catch (_: IllegalStateException) {
          // Background start is not allowed; fall back to a foreground service start.
          reactContext.startForegroundService(serviceIntent)
        }
      } else {
        reactContext.startService(serviceIntent)
      }
      // Resolves true once the cancel intent is sent; the service handles it on its own.
      promise.resolve(true)
    } catch (error: Exception) {
      Log.e(tag, "Emergency escalation cancel failed", error)
      promise.reject("EMERGENCY_CANCEL_FAILED", error)
    }
  }

  @ReactMethod
  fun getLastNativeEmergencyCall(promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences("WelleTiaEmergencyPrefs", Context.MODE_PRIVATE)
      // Resolves null when this key has never been written.
      promise.resolve(prefs.getString("last_native_emergency_call", null))
    } catch (error: Exception) {
      Log.e(tag, "Last native emergency call read failed", error)
      promise.reject("LAST_NATIVE_CALL_READ_FAILED", error)
    }
  }

  @ReactMethod
  fun getLastNativeEmergencyEvent(promise: Promise) {
    try {
      val prefs = reactContext.getSharedPreferences("WelleTiaEmergencyPrefs", Context.MODE_PRIVATE)
      promise.resolve(prefs.getString("last_native_emergency_event", null))
    } catch (error: Exception) {
      Log.e(tag, "Last native emergency event read failed", error)
      promise.reject("LAST_NATIVE_EVENT_READ_FAILED", error)
    }
  }

  private fun registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // NOT_EXPORTED keeps other apps from sending these actions; the SMS PendingIntents still get
      // through because they are sent under this app's identity.
      reactContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      reactContext.registerReceiver(receiver, filter)
    }
  }

  private fun enableSpeakerphone() {
    // Returns quietly if there is no AudioManager, and the call goes on without speaker routing.
    val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    // Retry the routing changes shortly after the call is launched.
    val retryDelays = longArrayOf(400L, 1400L)
    retryDelays.forEachIndexed { index, delayMs ->
      mainHandler.postDelayed({
        try {
          // Each attempt unmutes the microphone, turns the speaker on and raises the call volume
          // to its maximum; flag 0 shows no volume UI.
          audioManager.isMicrophoneMute = false
          audioManager.isSpeakerphoneOn = true
          val current = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
          val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
          if (current < max) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0)
          }
          Log.i(tag, "Speakerphone enable attempt ${index + 1} succeeded")
        } catch (error: Exception) {
          Log.w(tag, "Speakerphone enable attempt ${index + 1} failed", error)
        }
      }, delayMs)
    }
  }

  private fun emitCallStateEvent(phone: String?, state: String) {
    // Offhook is sent at most once per call; idle is sent only after offhook because the listener
    // checks answerEventSent.
    if (state == "offhook" && answerEventSent) {
      return
    }
    if (state == "offhook") {
      answerEventSent = true
    }
    val payload = Arguments.createMap()
    // The reported number is used first, then the dialed one, then an empty string.
    payload.putString("phone", phone ?: activeDialedPhone ?: "")
    payload.putString("state", state)
    // The timestamp is sent as a double because bridge maps have no long type.
    payload.putDouble("at", System.currentTimeMillis().toDouble())
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("LivelongEmergencyCallStateChanged", payload)
      Log.i(tag, "Emergency call state event emitted for ${phone ?: activeDialedPhone}: $state")
    } catch (error: Exception) {
      Log.w(tag, "Failed to emit call state event", error)
    }
  }

  private fun monitorCallStateForSpeakerphone(speakerOn: Boolean) {
    // Without telephony or READ_PHONE_STATE, no listener is set, so no offhook or idle events will
    // follow.
    val telephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      Log.w(tag, "READ_PHONE_STATE permission missing, speaker monitor skipped")
      return
    }

    phoneStateListener?.let {
      try {
        telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
      } catch (_: Exception) {
        // Ignore stale listener cleanup failures.
      }
    }

    val listener = object : PhoneStateListener() {
      override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        // Every OFFHOOK retries the speaker, but emitCallStateEvent sends only the first one.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
          if (speakerOn) {
            enableSpeakerphone()
          }
          emitCallStateEvent(phoneNumber ?: activeDialedPhone, "offhook")
        }
        // IDLE after OFFHOOK ends monitoring: the listener detaches itself and per-call state is
        // cleared for the next call. The IDLE reported at registration, before dialing, is skipped.
        if (state == TelephonyManager.CALL_STATE_IDLE && answerEventSent) {
          emitCallStateEvent(phoneNumber ?: activeDialedPhone, "idle")
          try {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE)
          } catch (_: Exception) {
            // Ignore listener cleanup failures.
          }
          phoneStateListener = null
          activeDialedPhone = null
          answerEventSent = false
        }
      }
    }
    // The listener is stored before listen, so the next call can detach it even if registration
    // here fails.
    phoneStateListener = listener

    try {
      telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    } catch (error: Exception) {
      Log.w(tag, "Call state monitor start failed", error)
    }
  }

  private fun pendingIntentFlags(): Int {
    // UPDATE_CURRENT replaces the extras of a matching PendingIntent, and IMMUTABLE is required on
    // Android 12 and later, where each PendingIntent must state whether it can be changed.
    return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  }
}
