/*
 * Tests the Health Connect module against a shadowed client whose record list and
 * granted-permission set are shared statics, so setUp empties both before each test. Each test
 * adds records directly, grants read permissions through the grant helper, and checks the values
 * the module's promises resolve with. The time fixtures split the day so that some records fall in
 * today before now and others fall in yesterday. The permission and rationale activities are also
 * checked: how their intents resolve and the results they hand back.
 */
package com.welletia

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.welletia.stubs.ShadowHealthConnectClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
  private val harness = ReactHarness()
  private val module = LivelongHealthConnectModule(harness.context)
  private val records = ShadowHealthConnectClient.records
  private val now = Instant.now()
  private val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
  // An hour of today before now, and an hour of yesterday.
  private val todayStart = startOfDay.plusMillis(ChronoUnit.MILLIS.between(startOfDay, now) / 4)
  /**
   * Quarter and half of the time since local midnight: if now is 08:00, todayStart is 02:00 and
   * todayEnd is 04:00, both inside today and before now.
   */
  private val todayEnd = startOfDay.plusMillis(ChronoUnit.MILLIS.between(startOfDay, now) / 2)
  /**
   * Two hours before local midnight, so 22:00 of the previous day, which every today-only total
   * must skip.
   */
  private val yesterday = startOfDay.minus(2, ChronoUnit.HOURS)

  @Before
  fun setUp() {
    records.clear()
    ShadowHealthConnectClient.granted.clear()
  }

  /**
   * Each record class becomes its Health Connect read-permission string in the shadow's granted
   * set.
   */
  private fun grant(vararg types: kotlin.reflect.KClass<out androidx.health.connect.client.records.Record>) =
    types.forEach { ShadowHealthConnectClient.granted += HealthPermission.getReadPermission(it) }

  private fun meta() = Metadata.manualEntry()

  /**
   * The record spans the earliest to the latest sample plus one second, so a record with a single
   * sample still ends strictly after it starts.
   */
  private fun heartRate(vararg samples: Pair<Instant, Long>) = HeartRateRecord(
    samples.minOf { it.first }, null, samples.maxOf { it.first }.plusSeconds(1), null,
    samples.map { HeartRateRecord.Sample(it.first, it.second) }, meta(),
  )

  @Test
  fun statusAndSettings() {
    assertEquals(HealthConnectClient.SDK_AVAILABLE, call { module.getSdkStatus(it) }.value)
    // openSettings launches the Health Connect settings action, targeted at the Health Connect
    // app's package.
    assertEquals(true, call { module.openSettings(it) }.value)
    val started = shadowOf(harness.app).nextStartedActivity
    assertEquals("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", started.action)
    assertEquals("com.google.android.apps.healthdata", started.`package`)
  }

  /** The request reaches the permission screen and resolves its granted extra. */
  @Test
  fun accessRequestResolvesTheScreensResult() {
    val activity = harness.resumeActivity()
    val request = RecordingPromise()
    // The request needs a resumed activity; it launches the permission activity for a result with
    // include_steps set and include_all cleared.
    module.requestStepsAccess(request.promise)
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(HealthConnectPermissionActivity::class.java.name, started.intent.component!!.className)
    assertTrue(started.intent.getBooleanExtra("include_steps", false))
    assertFalse(started.intent.getBooleanExtra("include_all", true))
    // While one request is waiting, a second is rejected with hc_busy instead of overwriting the
    // pending promise.
    assertEquals("hc_busy", call { module.requestSleepAccess(it) }.errorCode)

    // The result is routed through the React context, and the activity's granted extra becomes the
    // promise value.
    harness.context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, Intent().putExtra("granted", true))
    assertEquals(true, request.await().value)
  }

  @Test
  fun permissionChecks() {
    assertEquals(false, call { module.hasStepPermission(it) }.value)
    // These seven read permissions are enough for hasStepPermission but not for hasAllPermissions;
    // adding hydration below makes all eight enough.
    grant(StepsRecord::class, HeartRateRecord::class, SleepSessionRecord::class, WeightRecord::class, HeightRecord::class, DistanceRecord::class, TotalCaloriesBurnedRecord::class)
    assertEquals(true, call { module.hasStepPermission(it) }.value)
    assertEquals(false, call { module.hasAllPermissions(it) }.value)
    grant(HydrationRecord::class)
    assertEquals(true, call { module.hasAllPermissions(it) }.value)
  }

  /** Today's totals skip yesterday's records; without access they are 0. */
  @Test
  fun todaysTotals() {
    records += StepsRecord(todayStart, null, todayEnd, null, 1_000, meta())
    records += StepsRecord(yesterday, null, yesterday.plusSeconds(600), null, 500, meta())
    records += DistanceRecord(todayStart, null, todayEnd, null, Length.meters(1_200.0), meta())
    records += TotalCaloriesBurnedRecord(todayStart, null, todayEnd, null, Energy.kilocalories(350.0), meta())
    records += HydrationRecord(todayStart, null, todayEnd, null, Volume.liters(1.25), meta())
    records += HydrationRecord(yesterday, null, yesterday.plusSeconds(60), null, Volume.liters(2.0), meta())
    // Without permission the steps read resolves the integer 0 rather than failing; after the
    // grant, totals come back as doubles.
    assertEquals(0, call { module.readTodaySteps(it) }.value)

    grant(StepsRecord::class, DistanceRecord::class, TotalCaloriesBurnedRecord::class, HydrationRecord::class)
    // Only today's 1,000 steps are counted; yesterday's 500 fall outside the day window.
    assertEquals(1_000.0, call { module.readTodaySteps(it) }.value)
    assertEquals(1_200.0, call { module.readTodayDistanceMeters(it) }.value)
    assertEquals(350.0, call { module.readTodayTotalCalories(it) }.value as Double, 1e-6)
    // 1.25 L becomes 1,250 mL, and yesterday's 2.0 L is excluded.
    assertEquals(1_250.0, call { module.readTodayHydrationMilliLiters(it) }.value as Double, 1e-6)
  }

  /** The newest sample across records; samples oldest first within 1..30 days. */
  @Test
  fun heartRate() {
    grant(HeartRateRecord::class)
    records += heartRate(now.minus(2, ChronoUnit.HOURS) to 70, now.minus(10, ChronoUnit.MINUTES) to 88)
    records += heartRate(now.minus(1, ChronoUnit.HOURS) to 75)
    records += heartRate(now.minus(2, ChronoUnit.DAYS) to 60)
    records += heartRate(now.minus(40, ChronoUnit.DAYS) to 50)
    // 88 bpm, ten minutes old, is the newest sample, although it sits in the first record added
    // rather than the last.
    assertEquals(88.0, call { module.readLatestHeartRate(it) }.value)

    // Half a day still covers the 2 h, 1 h and 10 min samples, merged across records and sorted
    // oldest first (70, 75, 88), while the 2-day sample is left out.
    val oneDay = call { module.readRecentHeartRateSamples(0.5, it) }.value as JavaOnlyArray
    assertEquals(listOf(70.0, 75.0, 88.0), (0 until oneDay.size()).map { oneDay.getMap(it).getDouble("bpm") })
    // 45 days is cut to 30, so the 2-day sample (60) is included and the 40-day one (50) is not.
    val month = call { module.readRecentHeartRateSamples(45.0, it) }.value as JavaOnlyArray
    assertEquals(listOf(60.0, 70.0, 75.0, 88.0), (0 until month.size()).map { month.getMap(it).getDouble("bpm") })

    // More older records than one page (1,000) holds: the newest ones stand on the last page.
    repeat(1_500) { records += heartRate(now.minus(20, ChronoUnit.DAYS).plus(it.toLong(), ChronoUnit.MINUTES) to 65) }
    assertEquals(88.0, call { module.readLatestHeartRate(it) }.value)
    val allPages = call { module.readRecentHeartRateSamples(30.0, it) }.value as JavaOnlyArray
    // 1,500 paged samples plus the four recent ones at 2 days, 2 h, 1 h and 10 min give 1,504; the
    // newest 88 is still the last, so every page is read and the list stays in time order.
    assertEquals(1_504, allPages.size())
    assertEquals(88.0, allPages.getMap(1_503).getDouble("bpm"), 0.0)
  }

  /** Minutes per stage type, REM cycles, stages in start order, within the window. */
  @Test
  fun sleepSessions() {
    grant(SleepSessionRecord::class)
    val start = now.minus(10, ChronoUnit.HOURS)
    fun at(minutes: Long) = start.plus(minutes, ChronoUnit.MINUTES)
    // Stages are given out of time order; the module sorts them by start and sums minutes per
    // type.
    records += SleepSessionRecord(
      start, null, at(180), null, meta(), null, null,
      listOf(
        SleepSessionRecord.Stage(at(120), at(150), SleepSessionRecord.STAGE_TYPE_REM),
        SleepSessionRecord.Stage(at(0), at(45), SleepSessionRecord.STAGE_TYPE_LIGHT),
        SleepSessionRecord.Stage(at(45), at(105), SleepSessionRecord.STAGE_TYPE_DEEP),
        SleepSessionRecord.Stage(at(105), at(120), SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED),
        SleepSessionRecord.Stage(at(150), at(170), SleepSessionRecord.STAGE_TYPE_REM),
      ),
    )
    // A session 40 days old falls outside the 7-day window.
    records += SleepSessionRecord(now.minus(40, ChronoUnit.DAYS), null, now.minus(39, ChronoUnit.DAYS), null, meta(), null, null, emptyList())

    val sessions = call { module.readRecentSleepSessions(7.0, it) }.value as JavaOnlyArray
    assertEquals(1, sessions.size())
    val session = sessions.getMap(0)
    assertEquals(180.0, session.getDouble("durationMinutes"), 1e-9)
    assertEquals(45.0, session.getDouble("lightMinutes"), 1e-9)
    // Light 0–45 gives 45 and deep 45–105 gives 60; awake 105–120 gives 15; the REM stages 120–150
    // and 150–170 add up to 50, and these two separate REM stages give a cycleCount of 2.
    assertEquals(60.0, session.getDouble("deepMinutes"), 1e-9)
    assertEquals(15.0, session.getDouble("awakeMinutes"), 1e-9)
    assertEquals(50.0, session.getDouble("remMinutes"), 1e-9)
    assertEquals(2.0, session.getDouble("cycleCount"), 0.0)
    assertEquals(5.0, session.getDouble("stageCount"), 0.0)
    val stages = session.getArray("stages")!!
    assertEquals(listOf("light", "deep", "awake", "rem", "rem"), (0 until stages.size()).map { stages.getMap(it).getString("stageType") })
  }

  @Test
  fun latestWeightAndHeight() {
    grant(WeightRecord::class, HeightRecord::class)
    records += WeightRecord(now.minus(3, ChronoUnit.DAYS), null, Mass.kilograms(71.5), meta())
    records += WeightRecord(now.minus(1, ChronoUnit.DAYS), null, Mass.kilograms(70.2), meta())
    records += WeightRecord(now.minus(9, ChronoUnit.DAYS), null, Mass.kilograms(72.0), meta())
    records += HeightRecord(now.minus(2, ChronoUnit.DAYS), null, Length.meters(1.78), meta())
    // The newest weight by time (1 day ago, 70.2 kg) wins, even though the 9-day record was added
    // last.
    assertEquals(70.2, call { module.readLatestWeightKg(it) }.value as Double, 1e-9)
    // Height is stored in metres and reported in centimetres: 1.78 m becomes 178.
    assertEquals(178.0, call { module.readLatestHeightCm(it) }.value as Double, 1e-9)
  }

  /** Flags for every kind, values only for the granted ones. */
  @Test
  fun diagnosticSummary() {
    grant(StepsRecord::class, WeightRecord::class)
    records += StepsRecord(todayStart, null, todayEnd, null, 420, meta())
    records += WeightRecord(now.minus(1, ChronoUnit.DAYS), null, Mass.kilograms(70.0), meta())
    records += heartRate(now.minus(1, ChronoUnit.HOURS) to 80)
    // The summary carries a granted flag for every record type and a value only for granted types,
    // so ungranted keys are absent rather than null.
    val summary = (call { module.readDiagnosticSummary(it) }.value as JavaOnlyMap).toHashMap()
    assertEquals(true, summary["available"])
    assertEquals(true, summary["stepsGranted"])
    assertEquals(false, summary["heartGranted"])
    assertEquals(420.0, summary["stepsToday"])
    assertEquals(70.0, summary["latestWeightKg"])
    // A heart-rate record exists, but without its permission the key is left out.
    assertFalse(summary.containsKey("latestHeartRate"))
    assertFalse(summary.containsKey("hydrationMlToday"))
  }

  /** The screen asks Health Connect for the flagged permissions and reports true only for a full grant. */
  @Test
  fun permissionScreenReportsAFullGrantOnly() {
    val heartRate = HealthPermission.getReadPermission(HeartRateRecord::class)
    val sleep = HealthPermission.getReadPermission(SleepSessionRecord::class)
    val flags = Intent(harness.app, HealthConnectPermissionActivity::class.java)
      .putExtra("include_heart_rate", true).putExtra("include_sleep", true)
    // Each pair is the result array Health Connect returns and the expected outcome; 0 is
    // PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one denial means no full grant.
    for ((granted, expected) in listOf(intArrayOf(0, 0) to true, intArrayOf(0, -1) to false)) {
      // A fresh activity per case, since each finishes after handing back its result.
      val screen = Robolectric.buildActivity(HealthConnectPermissionActivity::class.java, flags).setup().get()
      val asked = shadowOf(screen).nextStartedActivityForResult
      // The flags include_heart_rate and include_sleep become exactly those two read permissions
      // in the request.
      assertEquals(setOf(heartRate, sleep), asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toSet())
      shadowOf(screen).receiveResult(
        asked.intent, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(heartRate, sleep))
          .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted),
      )
      assertTrue(screen.isFinishing)
      // The default is the opposite of the expected value, so a missing granted extra fails the
      // check.
      assertEquals(expected, shadowOf(screen).resultIntent.getBooleanExtra("granted", !expected))
    }
  }

  /** Health Connect reaches the screen through its action and Android 14's alias. */
  @Test
  fun rationaleScreenShowsItsText() {
    val packageManager = harness.app.packageManager
    val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(harness.app.packageName)
    // Health Connect's rationale action, scoped to this package, resolves to the rationale
    // activity from the manifest.
    assertEquals(HealthConnectRationaleActivity::class.java.name, packageManager.resolveActivity(rationale, 0)!!.activityInfo.name)
    val usage = Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS")
      .setPackage(harness.app.packageName)
    // The permission-usage intent resolves to an activity-alias whose target is the rationale
    // activity.
    assertEquals(HealthConnectRationaleActivity::class.java.name, packageManager.resolveActivity(usage, 0)!!.activityInfo.targetActivity)

    val activity = Robolectric.buildActivity(HealthConnectRationaleActivity::class.java).setup().get()
    // The texts sit in the first child of the first view group under the content root; the title
    // is at index 0 and the explanation at index 1.
    val texts = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    assertEquals("WelleTia Health Connect", (texts.getChildAt(0) as TextView).text.toString())
    assertTrue((texts.getChildAt(1) as TextView).text.startsWith("WelleTia, adim ve nabiz"))
  }
}
