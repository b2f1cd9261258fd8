/*
 * Exercises the emergency escalation flow under Robolectric, with shadow telephony, alarm, SMS and
 * location services and a call-log provider standing in for the phone. The module schedules or
 * starts a run, and each test builds the escalation service from the intent the module queued. The
 * test then drives call state, call-log rows and looper time by hand, and reads the outcome back
 * through the module's last-call and last-event getters. setUp must run before any module call so
 * that the messaging feature, an empty SMS record, fresh call-log rows and the granted permissions
 * are in place.
 */
package com.welletia

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.CallLog
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EmergencyTest {
  private val harness = ReactHarness()
  private val app = harness.app
  private val module = LivelongEmergencyCallModule(harness.context)
  private val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val mainLooper = shadowOf(Looper.getMainLooper())
  /**
   * Two contacts, the second with allowSms false, plus a trigger holding an owner name, a
   * description and an epoch-millisecond time; the tests expect SMS and dialing to go to the first
   * contact first.
   */
  private val payload = JSONObject()
    .put("speakerOnCall", true)
    .put("trigger", JSONObject().put("ownerName", "Ayse").put("aciklama", "Dustu").put("zaman", 1_700_000_000_000L))
    .put(
      "contacts",
      listOf(
        JSONObject().put("name", "Ali").put("phone", "5551112233"),
        JSONObject().put("name", "Veli").put("phone", "5554445566").put("allowSms", false),
      ).let { org.json.JSONArray(it) },
    ).toString()

  @Before
  fun setUp() {
    // A phone: SmsManager refuses to work without this feature.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    // The shadow keeps the last sent message, so clearing it lets the cancel test assert that no
    // SMS went out rather than seeing one left by an earlier test.
    shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams()
    // rows is shared on the provider class, so it is emptied before the provider is registered
    // under the call-log authority, where the module's call-log queries land.
    TestRowsProvider.rows.clear()
    Robolectric.setupContentProvider(TestRowsProvider::class.java, CallLog.AUTHORITY)
    harness.grant(
      Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_FINE_LOCATION,
    )
  }

  /**
   * Each read consumes one queued service intent, so the order of calls to this helper must match
   * the order in which the module and receiver started the service.
   */
  private fun startedService(): Intent = shadowOf(app).nextStartedService

  /** Scheduled, run at its time, stops calling after the answered call. */
  @Test
  fun scheduledEscalationTextsAndCallsUntilAnswered() {
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.0; longitude = 29.0 },
    )
    val executeAt = System.currentTimeMillis() + 60_000
    // The id is passed with surrounding spaces, yet the next line finds "run-1" runnable, so the
    // module stores it trimmed.
    assertEquals(true, call { module.scheduleEmergencyEscalation(payload, executeAt.toDouble(), " run-1 ", it) }.value)
    assertTrue(EmergencyEscalationService.isExecutionRunnable(app, "run-1"))
    val service = Robolectric.buildService(EmergencyEscalationService::class.java, startedService()).create().startCommand(0, 1)
    // Exactly one alarm is armed, at the requested time; the cancel test fires this same alarm as
    // the backup path.
    assertEquals(executeAt, alarms.scheduledAlarms.single().triggerAtMs)
    assertNull(shadowOf(app).nextStartedActivity)

    // 61 s moves the looper past the execute time (now + 60 s), so the service's delayed run sends
    // the SMS and dials.
    mainLooper.idleFor(Duration.ofSeconds(61))
    val sms = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
    assertEquals("5551112233", sms.destinationAddress)
    assertTrue(sms.text, sms.text.startsWith("ACIL DURUM: Ayse yardim istiyor. Dustu."))
    assertTrue(sms.text.endsWith("Konum: https://maps.google.com/?q=41.0,29.0"))
    assertEquals("tel:5551112233", shadowOf(app).nextStartedActivity.data.toString())
    // The backup alarm is gone once the run has started.
    assertTrue(alarms.scheduledAlarms.isEmpty())

    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    // The row's number carries spaces and a 42 s duration, yet it matches contact 5551112233 and
    // counts as answered, so matching ignores formatting and a positive duration means answered.
    TestRowsProvider.rows += mapOf(CallLog.Calls._ID to "7", CallLog.Calls.NUMBER to "555 111 22 33", CallLog.Calls.DURATION to 42L)
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    // The row is added between OFFHOOK and IDLE; the 2 s of looper time lets the service read the
    // call log after the call ends.
    mainLooper.idleFor(Duration.ofSeconds(2))
    assertNull(shadowOf(app).nextStartedActivity)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)

    val lastCall = JSONObject(call { module.getLastNativeEmergencyCall(it) }.value as String)
    assertEquals("5551112233", lastCall.getString("phone"))
    assertEquals("Ali", lastCall.getString("name"))
    assertTrue(lastCall.getBoolean("answered"))
    assertEquals(42, lastCall.getInt("durationSeconds"))
    val lastEvent = JSONObject(call { module.getLastNativeEmergencyEvent(it) }.value as String)
    assertEquals("completed", lastEvent.getString("stage"))
    assertEquals("run-1", lastEvent.getString("executionId"))
  }

  /** An unanswered call moves on to the next contact. */
  @Test
  fun unansweredCallMovesToTheNextContact() {
    // A run started now arms no wait, and the first contact is dialed as soon as the service
    // handles the start command.
    assertEquals(true, call { module.startEmergencyEscalationNow(payload, "run-2", it) }.value)
    Robolectric.buildService(EmergencyEscalationService::class.java, startedService()).create().startCommand(0, 1)
    assertEquals("tel:5551112233", shadowOf(app).nextStartedActivity.data.toString())
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    // A duration of 0 marks this call as unanswered, which makes the service dial the second
    // contact.
    TestRowsProvider.rows += mapOf(CallLog.Calls._ID to "8", CallLog.Calls.NUMBER to "5551112233", CallLog.Calls.DURATION to 0L)
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    mainLooper.idleFor(Duration.ofSeconds(2))
    assertEquals("tel:5554445566", shadowOf(app).nextStartedActivity.data.toString())
    assertFalse(JSONObject(call { module.getLastNativeEmergencyCall(it) }.value as String).getBoolean("answered"))
  }

  /** A stale cancel changes nothing; the armed one stops the waiting escalation; the receiver follows the armed id. */
  @Test
  fun cancelAndReceiverFollowTheArmedExecution() {
    val executeAt = System.currentTimeMillis() + 60_000
    call { module.scheduleEmergencyEscalation(payload, executeAt.toDouble(), "run-3", it) }
    val service = Robolectric.buildService(EmergencyEscalationService::class.java, startedService()).create().startCommand(0, 1)
    // The single alarm armed for this run.
    val backup = alarms.scheduledAlarms.single()

    // The alarm's broadcast reaches the receiver, which starts the service for the armed id only.
    alarms.fireAlarm(backup)
    mainLooper.idle()
    // The receiver passes the armed execution id on to the service it starts.
    assertEquals("run-3", startedService().getStringExtra("emergency_execution_id"))

    // An id that is not the armed one is refused with false and leaves run-3 runnable.
    assertEquals(false, call { module.cancelEmergencyEscalation("run-old", it) }.value)
    assertTrue(EmergencyEscalationService.isExecutionRunnable(app, "run-3"))
    assertEquals(true, call { module.cancelEmergencyEscalation("run-3", it) }.value)
    assertFalse(EmergencyEscalationService.isExecutionRunnable(app, "run-3"))
    // Cancelling the armed id also queues a cancel-action intent to the service; it is delivered
    // to the same service instance as start id 2.
    val cancel = startedService()
    assertEquals("com.welletia.action.CANCEL_EMERGENCY_ESCALATION", cancel.action)
    service.withIntent(cancel).startCommand(0, 2)

    // Past the execute time nothing is dialed or sent, and the last event records the
    // cancellation.
    mainLooper.idleFor(Duration.ofSeconds(61))
    assertNull(shadowOf(app).nextStartedActivity)
    assertNull(shadowOf(SmsManager.getDefault()).lastSentTextMessageParams)
    assertEquals("cancelled", JSONObject(call { module.getLastNativeEmergencyEvent(it) }.value as String).getString("stage"))

    // Invoked directly with the now-disarmed id, the receiver starts no service.
    EmergencyEscalationReceiver().onReceive(
      app,
      Intent().putExtra("emergency_payload", payload).putExtra("emergency_execution_id", "run-3"),
    )
    assertNull(shadowOf(app).nextStartedService)
  }

  /** A payload the service cannot read ends it. */
  @Test
  fun invalidPayloadEndsTheService() {
    // A payload with an empty contacts list and no trigger makes the service stop itself before
    // dialing and record stage invalid_payload.
    call { module.startEmergencyEscalationNow("{\"contacts\": []}", "run-4", it) }
    val service = Robolectric.buildService(EmergencyEscalationService::class.java, startedService()).create().startCommand(0, 1)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertNull(shadowOf(app).nextStartedActivity)
    assertEquals("invalid_payload", JSONObject(call { module.getLastNativeEmergencyEvent(it) }.value as String).getString("stage"))
  }

  @Test
  fun callNumberReportsOffhookOnceThenIdle() {
    // The module dials the number directly and then reports call-state changes as
    // LivelongEmergencyCallStateChanged events.
    assertEquals(true, call { module.callNumber("112", false, it) }.value)
    assertEquals("tel:112", shadowOf(app).nextStartedActivity.data.toString())
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    // Each harness event is a name paired with its payload map; the repeated OFFHOOK yields one
    // offhook event, so consecutive duplicate states are reported once.
    val states = harness.events.filter { it.first == "LivelongEmergencyCallStateChanged" }
      .map { (it.second as JavaOnlyMap).getString("state") }
    assertEquals(listOf("offhook", "idle"), states)
  }

  @Test
  fun sendSmsResolvesFromItsBroadcasts() {
    val delivered = RecordingPromise()
    module.sendSms("5551112233", "Yardim", delivered.promise)
    var sent = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
    // Sending a PendingIntent with RESULT_OK stands in for the radio's sent report; firing the
    // delivery one as well resolves the promise with mode delivered.
    sent.sentIntent.send(app, Activity.RESULT_OK, null)
    sent.deliveryIntent.send(app, Activity.RESULT_OK, null)
    assertEquals("delivered", (delivered.await().value as JavaOnlyMap).getString("mode"))

    val sentOnly = RecordingPromise()
    module.sendSms("5551112233", "Yardim", sentOnly.promise)
    sent = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
    sent.sentIntent.send(app, Activity.RESULT_OK, null)
    // With only the sent report, 9 s of looper time is enough for the module to give up waiting on
    // delivery and resolve sent_only.
    mainLooper.idleFor(Duration.ofSeconds(9))
    assertEquals("sent_only", (sentOnly.await().value as JavaOnlyMap).getString("mode"))

    // With SEND_SMS revoked, the promise rejects with SMS_PERMISSION_DENIED.
    harness.deny(Manifest.permission.SEND_SMS)
    assertEquals("SMS_PERMISSION_DENIED", call { module.sendSms("5551112233", "Yardim", it) }.errorCode)
  }
}
