/*
 * Tests the medication voice alarms end to end: the module schedules and cancels them,
 * MedicationAlarmStore keeps their records, the receiver fires them, and boot rebuilds those still
 * pending. Scheduling writes a store record and an AlarmManager alarm whose PendingIntent carries
 * the notification id; firing speaks the message and may post a notification, then marks the
 * record delivered. The tests check that the store and the scheduled alarms stay in step after
 * each operation.
 */
package com.welletia

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MedicationAlarmTest {
  private val harness = ReactHarness()
  private val app = harness.app
  private val module = MedicationVoiceAlarmModule(harness.context)
  private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val notifications = shadowOf(notificationManager)
  private val now = System.currentTimeMillis()

  /**
   * Finds the scheduled alarm whose saved intent carries this notification id, and returns null
   * when there is none.
   */
  private fun alarmFor(id: String) = alarms.scheduledAlarms.singleOrNull {
    shadowOf(it.operation).savedIntent.getStringExtra("notification_id") == id
  }

  @Test
  fun scheduleCancelAndReconcileKeepStoreAndAlarmsInStep() {
    call { module.schedule("voice", "Ilacini al", (now + 60_000).toDouble(), it) }
    call { module.scheduleWithNotification("noted", "Vitamin", (now + 120_000).toDouble(), "Ilac", "kanal", it) }
    call { module.scheduleWithNotification("extra", "Su ic", (now + 180_000).toDouble(), "Ilac", "kanal", it) }

    val voice = alarmFor("voice")!!
    assertEquals(now + 60_000, voice.triggerAtMs)
    assertEquals(MedicationVoiceAlarmReceiver::class.java.name, shadowOf(voice.operation).savedIntent.component!!.className)
    // A plain schedule sets show_notification false on the receiver intent, so the alarm speaks
    // without posting.
    assertEquals(false, shadowOf(voice.operation).savedIntent.getBooleanExtra("show_notification", true))
    assertEquals("Ilac", MedicationAlarmStore.loadAll(app).single { it.notificationId == "noted" }.title)

    assertEquals(true, call { module.cancel("voice", it) }.value)
    assertNull(alarmFor("voice"))
    // Cancelling removes both the alarm and the store record, and the remaining records keep their
    // insertion order.
    assertEquals(listOf("noted", "extra"), MedicationAlarmStore.loadAll(app).map { it.notificationId })

    // After reconcile with the ids noted and a blank id, only noted remains in both the store and
    // the alarms, and the call resolves 1.
    assertEquals(1, call { module.reconcile(JavaOnlyArray.of("noted", " "), it) }.value)
    assertEquals(listOf("noted"), MedicationAlarmStore.loadAll(app).map { it.notificationId })
    assertEquals(listOf("noted"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("notification_id") })
  }

  /** The alarm's broadcast reaches the receiver from the manifest. */
  @Test
  fun firedAlarmSpeaksNotifiesAndMarksDelivered() {
    call { module.scheduleWithNotification("noted", "Vitamin al", (now + 1_000).toDouble(), "Ilac vakti", "kanal", it) }
    call { module.schedule("voice", "Ilacini al", (now + 2_000).toDouble(), it) }

    // A broadcast without a message is dropped, as the store drops such records.
    app.sendBroadcast(Intent(app, MedicationVoiceAlarmReceiver::class.java).putExtra("notification_id", "noted"))
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // The dropped broadcast created no speech engine and marked nothing delivered, so both records
    // are still pending.
    assertEquals(2, MedicationAlarmStore.loadPending(app).size)

    alarms.fireAlarm(alarmFor("noted")!!)
    shadowOf(Looper.getMainLooper()).idle()
    val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Speech starts only after the engine reports successful initialisation, so the test completes
    // init by hand.
    engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("Vitamin al", engine.lastSpokenText)
    val posted = shadowOf(notifications.allNotifications.single())
    assertEquals("Ilac vakti", posted.contentTitle)
    assertEquals("Vitamin al", posted.contentText)
    // The channel named at scheduling time is created before the notification is posted.
    assertEquals("kanal", notificationManager.getNotificationChannel("kanal").id)

    alarms.fireAlarm(alarmFor("voice")!!)
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals("Ilacini al", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    // The voice-only alarm spoke but added no notification.
    assertEquals(1, notifications.allNotifications.size)
    assertTrue(MedicationAlarmStore.loadPending(app).isEmpty())
    // Fired records stay in the store marked delivered, so they drop out of pending but not out of
    // loadAll.
    assertEquals(2, MedicationAlarmStore.loadAll(app).size)
  }

  /** Overdue alarms follow 2 s, 7 s … after now, in trigger order; future ones keep their time. */
  @Test
  fun bootRebuildsPendingAlarms() {
    MedicationAlarmStore.upsert(app, MedicationAlarmRecord("later", "b", now - 30_000))
    MedicationAlarmStore.upsert(app, MedicationAlarmRecord("future", "c", now + 3_600_000))
    MedicationAlarmStore.upsert(app, MedicationAlarmRecord("earlier", "a", now - 60_000))
    // Already delivered, so boot must not schedule it again.
    MedicationAlarmStore.upsert(app, MedicationAlarmRecord("done", "d", now - 90_000, deliveredAtMillis = now - 80_000))

    // A broadcast other than boot completion reschedules nothing.
    app.sendBroadcast(Intent("android.intent.action.PACKAGE_ADDED"))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(alarms.scheduledAlarms.isEmpty())

    val before = System.currentTimeMillis()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    val first = alarmFor("earlier")!!.triggerAtMs
    // The first overdue alarm lands 2 s after the moment of rebuilding, so the range allows for
    // the time the broadcast took.
    assertTrue(first in before + 2_000..System.currentTimeMillis() + 2_000)
    // Overdue alarms are spaced 5 s apart in trigger order: earlier (−60 s) at +2 s and later (−30
    // s) at +7 s; the future alarm keeps its one-hour time.
    val expected = mapOf("earlier" to first, "later" to first + 5_000, "future" to now + 3_600_000)
    expected.forEach { (id, at) -> assertEquals(at, alarmFor(id)!!.triggerAtMs) }
    assertNull(alarmFor("done"))
    val stored = MedicationAlarmStore.loadPending(app).associate { it.notificationId to it.triggerAtMillis }
    // The store is rewritten with the new trigger times.
    assertEquals(expected, stored)
    // The original trigger time is kept beside the moved one.
    assertEquals(now - 60_000, MedicationAlarmStore.loadAll(app).single { it.notificationId == "earlier" }.originalTriggerAtMillis)
  }
}
