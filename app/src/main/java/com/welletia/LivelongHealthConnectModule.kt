/*
 * Exposes Health Connect reads and permission flows to React Native JavaScript, and each bridge
 * method answers through a Promise. Read methods start a coroutine on the IO dispatcher. Each one
 * checks that the provider is available and that its read permission is granted, then fetches
 * records or aggregates through HealthConnectClient, converts units and packs the results into
 * bridge maps and arrays. A missing provider or permission gives zero or an empty array instead of
 * a rejection. Permission requests launch a separate activity for result and park the caller's
 * promise in one shared field until onActivityResult settles it, so only one request can be in
 * flight at a time. Sleep sessions pass through a shared stage tally that sums minutes for each
 * stage kind and counts REM stretches.
 */
package com.welletia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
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
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Bridge module built on the React application context, which both starts every activity here and
 * is handed to every HealthConnectClient call.
 */
class LivelongHealthConnectModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    companion object {
        /**
         * Tags the permission activity launch; onActivityResult drops any result carrying a
         * different code, so this value must not clash with codes other listeners on the same
         * activity rely on.
         */
        private const val REQUEST_CODE = 42117
        /**
         * Package of the Health Connect provider; every status check, client creation, settings
         * intent and store link in this module targets it.
         */
        private const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
        /**
         * Tag for the debug and error log lines written by the heart-rate and diagnostic methods.
         */
        private const val LOG_TAG = "WelleTiaHealthConnect"
    }

    /**
     * Promise of the permission request now on screen; non-null means a request is in flight and
     * further requests are rejected with hc_busy. Only requestAccess sets it and only
     * onActivityResult clears it, on a result with REQUEST_CODE.
     */
    private var permissionPromise: Promise? = null

    init {
        // Registering as a listener is what routes the permission activity's result into
        // onActivityResult; without it the parked promise would never settle and every later
        // request would be rejected as busy.
        reactContext.addActivityEventListener(this)
    }

    /**
     * Name under which JavaScript finds this module among the native modules.
     */
    override fun getName(): String = "LivelongHealthConnect"

    /**
     * Folds Health Connect stage constants into five labels: generic sleeping counts as light and
     * awake-in-bed as awake, while any other value becomes "other".
     */
    private fun mapSleepStageType(stageValue: Int): String {
        return when (stageValue) {
            SleepSessionRecord.STAGE_TYPE_AWAKE,
            SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake"
            SleepSessionRecord.STAGE_TYPE_LIGHT,
            SleepSessionRecord.STAGE_TYPE_SLEEPING -> "light"
            SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
            SleepSessionRecord.STAGE_TYPE_REM -> "rem"
            else -> "other"
        }
    }

    /**
     * Stage tally for one session, built by aggregateSleepStages. Minute fields hold fractional
     * minutes, and stageCount counts every kept stage, including "other" ones whose minutes go
     * into no total. stagesArray is a fresh bridge array, so each session map can own its own
     * copy.
     */
    private data class SleepStageAggregate(
        val stageCount: Int,
        val cycleCount: Int,
        val awakeMinutes: Double,
        val lightMinutes: Double,
        val deepMinutes: Double,
        val remMinutes: Double,
        val stagesArray: WritableArray,
    )

    /**
     * Walks a session's stages in time order, summing minutes per label and emitting one map per
     * stage. Example: stages of awake 10, light 30, deep 20, REM 15, light 25 and REM 20 minutes
     * give awake 10, light 55, deep 20, REM 35, stageCount 6 and cycleCount 2.
     */
    private fun aggregateSleepStages(record: SleepSessionRecord): SleepStageAggregate {
        val stagesArray = Arguments.createArray()
        var awakeMinutes = 0.0
        var lightMinutes = 0.0
        var deepMinutes = 0.0
        var remMinutes = 0.0
        var stageCount = 0
        var cycleCount = 0

        /**
         * Sorting by start time keeps the emitted stage list chronological even when the record
         * stores stages out of order.
         */
        record.stages
            .sortedBy { it.startTime }
            .forEach { stage ->
                val stageStart = stage.startTime.toEpochMilli()
                val stageEnd = stage.endTime.toEpochMilli()
                // Milliseconds become fractional minutes, so 90,000 ms gives 1.5; a stage that
                // ends before it starts is clamped to zero.
                val durationMinutes = ((stageEnd - stageStart).toDouble() / 60000.0).coerceAtLeast(0.0)
                // Zero-length stages are dropped entirely: they add no minutes, no REM count and
                // no array entry.
                if (durationMinutes <= 0.0) {
                    return@forEach
                }

                val stageType = mapSleepStageType(stage.stage)
                // Stages labelled "other" match no branch, so they add to no minute total yet
                // still appear in the array and in stageCount below.
                when (stageType) {
                    "awake" -> awakeMinutes += durationMinutes
                    "light" -> lightMinutes += durationMinutes
                    "deep" -> deepMinutes += durationMinutes
                    "rem" -> {
                        remMinutes += durationMinutes
                        // Each REM stage entry counts as one cycle, so two REM stretches split by
                        // light sleep give 2; adjacent REM entries stored separately also count
                        // separately.
                        cycleCount += 1
                    }
                }

                val stageMap = Arguments.createMap()
                // Times cross the bridge as epoch milliseconds held in doubles, since the map is
                // filled through putDouble rather than an integer setter.
                stageMap.putDouble("startTime", stageStart.toDouble())
                stageMap.putDouble("endTime", stageEnd.toDouble())
                stageMap.putDouble("durationMinutes", durationMinutes)
                stageMap.putString("stageType", stageType)
                stagesArray.pushMap(stageMap)
                stageCount += 1
            }

        return SleepStageAggregate(
            stageCount = stageCount,
            cycleCount = cycleCount,
            awakeMinutes = awakeMinutes,
            lightMinutes = lightMinutes,
            deepMinutes = deepMinutes,
            remMinutes = remMinutes,
            stagesArray = stagesArray,
        )
    }

    @ReactMethod
    fun getSdkStatus(promise: Promise) {
        try {
            // Resolves the raw integer status for the provider package, letting JavaScript tell
            // SDK_AVAILABLE from the states that need an install or update; only an exception from
            // the check rejects.
            val status = HealthConnectClient.getSdkStatus(reactContext, PROVIDER_PACKAGE)
            promise.resolve(status)
        } catch (error: Exception) {
            promise.reject("hc_status_error", error)
        }
    }

    /**
     * Opens the store listing of the provider with an onboarding link encoded in its url
     * parameter; resolving true means only that the intent was started, not that setup finished.
     */
    @ReactMethod
    fun openSetup(promise: Promise) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Limiting the intent to the store app's package makes startActivity throw
            // ActivityNotFoundException when that app is absent, which the catch turns into
            // hc_open_setup_error.
            intent.setPackage("com.android.vending")
            intent.data = Uri.parse(
                "market://details?id=$PROVIDER_PACKAGE&url=healthconnect%3A%2F%2Fonboarding",
            )
            // Both extras are only passed along with the intent; nothing in this module reads them
            // back.
            intent.putExtra("overlay", true)
            intent.putExtra("callerId", reactContext.packageName)
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK, which is why every intent started from reactContext in this
            // module carries it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("hc_open_setup_error", error)
        }
    }

    @ReactMethod
    fun openSettings(promise: Promise) {
        // Each failed attempt falls through to the next way of opening Health Connect.
        try {
            // First try: the provider's own settings action, limited to its package so no other
            // app can answer it.
            val settingsIntent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS").apply {
                setPackage(PROVIDER_PACKAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(settingsIntent)
            promise.resolve(true)
            // Returning right after resolving keeps the later attempts from opening a second
            // screen or settling the promise twice.
            return
        } catch (ignored: Exception) {
        }

        try {
            // Second try: the provider's onboarding deep link, again limited to its package.
            val deepLinkIntent = Intent(Intent.ACTION_VIEW).apply {
                setPackage(PROVIDER_PACKAGE)
                data = Uri.parse("healthconnect://onboarding")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(deepLinkIntent)
            promise.resolve(true)
            return
        } catch (ignored: Exception) {
        }

        try {
            // Third try: the system app-details screen for the provider package.
            val appInfoIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$PROVIDER_PACKAGE")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(appInfoIntent)
            promise.resolve(true)
            return
        } catch (ignored: Exception) {
        }

        try {
            // Last try: the provider's launcher entry. getLaunchIntentForPackage gives null when
            // the package has none, and then the store setup flow is offered instead.
            val launchIntent = reactContext.packageManager.getLaunchIntentForPackage(PROVIDER_PACKAGE)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (launchIntent != null) {
                reactContext.startActivity(launchIntent)
                promise.resolve(true)
            } else {
                // openSetup settles the same promise itself and catches its own errors, so the
                // outer catch here never sees a failure from it.
                openSetup(promise)
            }
        } catch (error: Exception) {
            promise.reject("hc_open_settings_error", error)
        }
    }

    /**
     * Asks for step read access only; the four request methods differ only in which flags they
     * pass to requestAccess.
     */
    @ReactMethod
    fun requestStepsAccess(promise: Promise) {
        requestAccess(
            promise,
            includeAll = false,
            includeSteps = true,
            includeHeartRate = false,
            includeSleep = false,
            includeBody = false,
            includeActivity = false,
            includeHydration = false,
        )
    }

    @ReactMethod
    fun requestHeartRateAccess(promise: Promise) {
        // Heart-rate-only variant; the busy and missing-activity handling lives in requestAccess.
        requestAccess(
            promise,
            includeAll = false,
            includeSteps = false,
            includeHeartRate = true,
            includeSleep = false,
            includeBody = false,
            includeActivity = false,
            includeHydration = false,
        )
    }

    @ReactMethod
    fun requestSleepAccess(promise: Promise) {
        // Sleep-only variant; it is also subject to the single in-flight request rule.
        requestAccess(
            promise,
            includeAll = false,
            includeSteps = false,
            includeHeartRate = false,
            includeSleep = true,
            includeBody = false,
            includeActivity = false,
            includeHydration = false,
        )
    }

    @ReactMethod
    fun requestAllAccess(promise: Promise) {
        // Sets includeAll as well as every category flag, so body, activity and hydration are
        // asked for only through this entry point.
        requestAccess(
            promise,
            includeAll = true,
            includeSteps = true,
            includeHeartRate = true,
            includeSleep = true,
            includeBody = true,
            includeActivity = true,
            includeHydration = true,
        )
    }

    /**
     * Launches HealthConnectPermissionActivity with the category flags as boolean extras and parks
     * the promise until onActivityResult. Preconditions are checked in order: first an attached
     * activity, then no request already in flight. Either failure rejects at once and leaves
     * permissionPromise untouched.
     */
    private fun requestAccess(
        promise: Promise,
        includeAll: Boolean,
        includeSteps: Boolean,
        includeHeartRate: Boolean,
        includeSleep: Boolean,
        includeBody: Boolean,
        includeActivity: Boolean,
        includeHydration: Boolean,
    ) {
        val activity = currentActivity
        if (activity == null) {
            // Without a foreground activity there is nothing to call startActivityForResult on, so
            // this rejects instead of waiting.
            promise.reject("hc_no_activity", "Current activity is not available.")
            return
        }

        if (permissionPromise != null) {
            // The newer caller is rejected and the earlier promise stays parked, so the first
            // request still gets its answer.
            promise.reject("hc_busy", "A Health Connect permission request is already active.")
            return
        }

        // The promise is stored before the launch so that the result delivered to onActivityResult
        // always finds it.
        permissionPromise = promise
        val intent = Intent(activity, HealthConnectPermissionActivity::class.java).apply {
            // The extra keys form a contract with HealthConnectPermissionActivity, which receives
            // them; renaming a key here means changing it there too.
            putExtra("include_all", includeAll)
            putExtra("include_steps", includeSteps)
            putExtra("include_heart_rate", includeHeartRate)
            putExtra("include_sleep", includeSleep)
            putExtra("include_body", includeBody)
            putExtra("include_activity", includeActivity)
            putExtra("include_hydration", includeHydration)
        }
        // REQUEST_CODE lets onActivityResult pick this result out from the results of unrelated
        // activities.
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    @ReactMethod
    fun hasStepPermission(promise: Promise) {
        // Each single-permission check wraps one read permission string into a one-element set for
        // hasPermissions.
        hasPermission(HealthPermission.getReadPermission(StepsRecord::class), promise)
    }

    @ReactMethod
    fun hasHeartRatePermission(promise: Promise) {
        hasPermission(HealthPermission.getReadPermission(HeartRateRecord::class), promise)
    }

    @ReactMethod
    fun hasSleepPermission(promise: Promise) {
        hasPermission(HealthPermission.getReadPermission(SleepSessionRecord::class), promise)
    }

    @ReactMethod
    fun hasAllPermissions(promise: Promise) {
        // Resolves true only when all eight read permissions are granted, so one missing category
        // makes the whole answer false.
        hasPermissions(
            setOf(
                HealthPermission.getReadPermission(StepsRecord::class),
                HealthPermission.getReadPermission(HeartRateRecord::class),
                HealthPermission.getReadPermission(SleepSessionRecord::class),
                HealthPermission.getReadPermission(WeightRecord::class),
                HealthPermission.getReadPermission(HeightRecord::class),
                HealthPermission.getReadPermission(DistanceRecord::class),
                HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
                HealthPermission.getReadPermission(HydrationRecord::class),
            ),
            promise,
        )
    }

    private fun hasPermission(permission: String, promise: Promise) {
        hasPermissions(setOf(permission), promise)
    }

    private fun hasPermissions(permissions: Set<String>, promise: Promise) {
        // Runs on the IO dispatcher so the Health Connect calls stay off the thread that invoked
        // the bridge method.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val status = HealthConnectClient.getSdkStatus(reactContext, PROVIDER_PACKAGE)
                if (status != HealthConnectClient.SDK_AVAILABLE) {
                    // An unavailable provider resolves false rather than rejecting, so JavaScript
                    // sees the same answer as for a permission that was not granted.
                    promise.resolve(false)
                    return@launch
                }

                val client = HealthConnectClient.getOrCreate(reactContext, PROVIDER_PACKAGE)
                val granted = client.permissionController.getGrantedPermissions()
                // Granted permissions are strings, so containsAll compares them by string
                // equality.
                promise.resolve(granted.containsAll(permissions))
            } catch (error: Exception) {
                promise.reject("hc_permission_check_error", error)
            }
        }
    }

    /**
     * Null stands for any status other than SDK_AVAILABLE, letting callers answer a neutral
     * default without telling the unavailable states apart.
     */
    private suspend fun getAvailableClientOrNull(): HealthConnectClient? {
        val status = HealthConnectClient.getSdkStatus(reactContext, PROVIDER_PACKAGE)
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            return null
        }
        return HealthConnectClient.getOrCreate(reactContext, PROVIDER_PACKAGE)
    }

    private suspend fun hasGrantedPermission(client: HealthConnectClient, permission: String): Boolean {
        // Fetches the full granted set on every call. If a grant is revoked between this check and
        // the read, the read's exception reaches the caller's catch.
        return client.permissionController.getGrantedPermissions().contains(permission)
    }

    /**
     * Every heart-rate record in the range. Health Connect answers a read one page at a time (1000
     * records by default), oldest first, so each page token is followed until none is left.
     */
    private suspend fun readHeartRateRecords(client: HealthConnectClient, start: Instant, end: Instant): List<HeartRateRecord> {
        val records = mutableListOf<HeartRateRecord>()
        var pageToken: String? = null
        // A null token asks for the first page; each response's token feeds the next request, and
        // a null token ends the loop.
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end),
                    pageToken = pageToken,
                ),
            )
            records += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    @ReactMethod
    fun readTodaySteps(promise: Promise) {
        // Sums today's steps with one aggregate over the span from local midnight to now. A
        // missing provider or permission resolves the integer 0, while success resolves a double;
        // JavaScript receives a number either way.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(StepsRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val zone = ZoneId.systemDefault()
                // Start of today in the device zone, so at 14:30 local time the window runs from
                // 00:00 local to now. atStartOfDay with a zone gives the earliest valid time when
                // a clock change skips midnight.
                val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
                val now = Instant.now()
                val result = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                    ),
                )

                // A missing metric, for example when nothing was recorded today, gives 0.0.
                promise.resolve(result[StepsRecord.COUNT_TOTAL]?.toDouble() ?: 0.0)
            } catch (error: Exception) {
                promise.reject("hc_read_steps_error", error)
            }
        }
    }

    @ReactMethod
    fun readLatestHeartRate(promise: Promise) {
        // Finds the newest single heart-rate sample from the last 30 days and resolves its bpm as
        // a double, or 0 when there is no sample or no access.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(HeartRateRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val now = Instant.now()
                // 30 days in seconds: 30 × 24 × 60 × 60 = 2,592,000.
                val start = now.minusSeconds(30L * 24L * 60L * 60L)
                val records = readHeartRateRecords(client, start, now)

                // Samples are flattened before taking the maximum because one record can hold many
                // samples, and the newest sample may sit inside a record that started earlier.
                val latest = records
                    .flatMap { it.samples }
                    .maxByOrNull { it.time }
                    ?.beatsPerMinute
                    ?.toDouble()

                // Debug line with record and sample counts and the chosen bpm, for checking how
                // much data the paged read returned.
                android.util.Log.d(
                    LOG_TAG,
                    "readLatestHeartRate records=${records.size} samples=${records.sumOf { it.samples.size }} latestBpm=${latest ?: 0.0}",
                )

                promise.resolve(latest ?: 0.0)
            } catch (error: Exception) {
                android.util.Log.e(LOG_TAG, "readLatestHeartRate_failed", error)
                promise.reject("hc_read_heart_rate_error", error)
            }
        }
    }

    @ReactMethod
    fun readRecentHeartRateSamples(days: Double, promise: Promise) {
        // Returns every heart-rate sample in the window as time and bpm maps sorted by time, or an
        // empty array when the provider or permission is missing.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(Arguments.createArray())
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(HeartRateRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(Arguments.createArray())
                    return@launch
                }

                // days arrives as a JavaScript number. It is truncated toward zero and clamped to
                // 1..30, so 2.9 gives 2, 0 or -5 gives 1 and 45 gives 30, and NaN, which toLong
                // turns into 0, gives 1.
                val windowDays = days.toLong().coerceIn(1, 30)
                val now = Instant.now()
                val start = now.minusSeconds(windowDays * 24L * 60L * 60L)
                val records = readHeartRateRecords(client, start, now)

                val samplesArray = Arguments.createArray()
                // Pairs of epoch milliseconds and bpm from all records are sorted as one list,
                // because samples from different records can interleave in time.
                val samples = records
                    .flatMap { record ->
                        record.samples.map { sample ->
                            sample.time.toEpochMilli() to sample.beatsPerMinute.toDouble()
                        }
                    }
                    .sortedBy { it.first }

                // Each pair becomes its own map, with time in epoch milliseconds as a double.
                samples.forEach { (timeMillis, bpm) ->
                    val map = Arguments.createMap()
                    map.putDouble("time", timeMillis.toDouble())
                    map.putDouble("bpm", bpm)
                    samplesArray.pushMap(map)
                }

                android.util.Log.d(
                    LOG_TAG,
                    "readRecentHeartRateSamples days=$windowDays records=${records.size} samples=${samples.size}",
                )

                promise.resolve(samplesArray)
            } catch (error: Exception) {
                android.util.Log.e(LOG_TAG, "readRecentHeartRateSamples_failed", error)
                promise.reject("hc_read_heart_rate_samples_error", error)
            }
        }
    }

    @ReactMethod
    fun readRecentSleepSessions(days: Double, promise: Promise) {
        // Returns the window's sleep sessions oldest first, each with times, duration, per-stage
        // minute totals, counts and its own stage list; a missing provider or permission gives an
        // empty array.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(Arguments.createArray())
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(SleepSessionRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(Arguments.createArray())
                    return@launch
                }

                // Uses the same truncating 1..30 day clamp as readRecentHeartRateSamples.
                val windowDays = days.toLong().coerceIn(1, 30)
                val now = Instant.now()
                val start = now.minusSeconds(windowDays * 24L * 60L * 60L)
                // Sessions are sorted by start time so the returned array runs oldest first.
                val sessions = client.readRecords(
                    ReadRecordsRequest(
                        recordType = SleepSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(start, now),
                    ),
                ).records
                .sortedBy { it.startTime }

                val sessionArray = Arguments.createArray()
                sessions.forEach { record ->
                    val startTimeMillis = record.startTime.toEpochMilli()
                    val endTimeMillis = record.endTime.toEpochMilli()
                    // Whole-session length in minutes, so 23:00 to 06:30 gives 450.0; sessions of
                    // zero or negative length are skipped below.
                    val durationMinutes = ((endTimeMillis - startTimeMillis).toDouble() / 60000.0).coerceAtLeast(0.0)

                    if (durationMinutes <= 0.0) {
                        return@forEach
                    }

                    // A fresh aggregate for each session gives each session map its own stages
                    // array.
                    val aggregate = aggregateSleepStages(record)
                    val sessionMap = Arguments.createMap()
                    sessionMap.putDouble("startTime", startTimeMillis.toDouble())
                    sessionMap.putDouble("endTime", endTimeMillis.toDouble())
                    sessionMap.putDouble("durationMinutes", durationMinutes)
                    // Counts are sent as doubles, so JavaScript sees plain numbers.
                    sessionMap.putDouble("stageCount", aggregate.stageCount.toDouble())
                    sessionMap.putDouble("cycleCount", aggregate.cycleCount.toDouble())
                    sessionMap.putDouble("awakeMinutes", aggregate.awakeMinutes)
                    sessionMap.putDouble("lightMinutes", aggregate.lightMinutes)
                    sessionMap.putDouble("deepMinutes", aggregate.deepMinutes)
                    sessionMap.putDouble("remMinutes", aggregate.remMinutes)
                    sessionMap.putArray("stages", aggregate.stagesArray)
                    sessionArray.pushMap(sessionMap)
                }

                promise.resolve(sessionArray)
            } catch (error: Exception) {
                promise.reject("hc_read_sleep_error", error)
            }
        }
    }

    @ReactMethod
    fun readTodayDistanceMeters(promise: Promise) {
        // Today's total distance in meters, using the same midnight-to-now window and zero
        // fallbacks as readTodaySteps.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(DistanceRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val zone = ZoneId.systemDefault()
                val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
                val now = Instant.now()
                val result = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                    ),
                )

                // The aggregated length is read in meters, and no data gives 0.0.
                promise.resolve(result[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0)
            } catch (error: Exception) {
                promise.reject("hc_read_distance_error", error)
            }
        }
    }

    @ReactMethod
    fun readTodayTotalCalories(promise: Promise) {
        // Today's total calories burned in kilocalories over the same window; the aggregated
        // energy is converted with inKilocalories.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val zone = ZoneId.systemDefault()
                val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
                val now = Instant.now()
                val result = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                    ),
                )

                promise.resolve(result[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories ?: 0.0)
            } catch (error: Exception) {
                promise.reject("hc_read_calories_error", error)
            }
        }
    }

    @ReactMethod
    fun readTodayHydrationMilliLiters(promise: Promise) {
        // Today's water intake in milliliters over the same window and with the same fallbacks.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(HydrationRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val zone = ZoneId.systemDefault()
                val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
                val now = Instant.now()
                val result = client.aggregate(
                    AggregateRequest(
                        metrics = setOf(HydrationRecord.VOLUME_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                    ),
                )

                // Liters times 1000 gives milliliters, so 1.25 L resolves 1250.0 and no data gives
                // 0.0.
                promise.resolve((result[HydrationRecord.VOLUME_TOTAL]?.inLiters ?: 0.0) * 1000.0)
            } catch (error: Exception) {
                promise.reject("hc_read_hydration_error", error)
            }
        }
    }

    @ReactMethod
    fun readLatestWeightKg(promise: Promise) {
        // Resolves the most recent weight from the last 365 days in kilograms, chosen by
        // measurement time, or 0 when there is none or no access.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(WeightRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val now = Instant.now()
                // 365 × 86,400 = 31,536,000 seconds, a fixed 365-day window whatever the calendar
                // year length.
                val start = now.minusSeconds(365L * 24L * 60L * 60L)
                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordType = WeightRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(start, now),
                    ),
                )

                // maxByOrNull by time picks the newest entry whatever order the response uses.
                promise.resolve(response.records.maxByOrNull { it.time }?.weight?.inKilograms ?: 0.0)
            } catch (error: Exception) {
                promise.reject("hc_read_weight_error", error)
            }
        }
    }

    @ReactMethod
    fun readLatestHeightCm(promise: Promise) {
        // Resolves the most recent height from the last 365 days in centimeters, chosen by
        // measurement time, or 0 when there is none or no access.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = getAvailableClientOrNull()
                if (client == null) {
                    promise.resolve(0)
                    return@launch
                }

                val permission = HealthPermission.getReadPermission(HeightRecord::class)
                if (!hasGrantedPermission(client, permission)) {
                    promise.resolve(0)
                    return@launch
                }

                val now = Instant.now()
                val start = now.minusSeconds(365L * 24L * 60L * 60L)
                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordType = HeightRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(start, now),
                    ),
                )

                val meters = response.records.maxByOrNull { it.time }?.height?.inMeters ?: 0.0
                // Meters times 100 gives centimeters, so 1.75 m resolves 175.0.
                promise.resolve(meters * 100.0)
            } catch (error: Exception) {
                promise.reject("hc_read_height_error", error)
            }
        }
    }

    @ReactMethod
    fun readDiagnosticSummary(promise: Promise) {
        // Builds one map with the provider status, each read grant and, for granted categories
        // only, values computed like the individual read methods; keys for categories not granted
        // are absent rather than zero. The reads run one after another, so any exception rejects
        // the whole summary.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = Arguments.createMap()
                val status = HealthConnectClient.getSdkStatus(reactContext, PROVIDER_PACKAGE)
                // The status key is always present, even when the map stops at available=false.
                result.putDouble("status", status.toDouble())

                if (status != HealthConnectClient.SDK_AVAILABLE) {
                    result.putBoolean("available", false)
                    promise.resolve(result)
                    return@launch
                }

                // Calls getOrCreate directly because the status was already checked just above.
                val client = HealthConnectClient.getOrCreate(reactContext, PROVIDER_PACKAGE)
                // One fetch of the granted set serves all eight checks below, whereas each read
                // method fetches the set on every call.
                val granted = client.permissionController.getGrantedPermissions()
                val zone = ZoneId.systemDefault()
                val startOfDay = LocalDate.now(zone).atStartOfDay(zone).toInstant()
                val now = Instant.now()

                val stepsPermission = HealthPermission.getReadPermission(StepsRecord::class)
                val heartRatePermission = HealthPermission.getReadPermission(HeartRateRecord::class)
                val sleepPermission = HealthPermission.getReadPermission(SleepSessionRecord::class)
                val weightPermission = HealthPermission.getReadPermission(WeightRecord::class)
                val heightPermission = HealthPermission.getReadPermission(HeightRecord::class)
                val distancePermission = HealthPermission.getReadPermission(DistanceRecord::class)
                val totalCaloriesPermission = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class)
                val hydrationPermission = HealthPermission.getReadPermission(HydrationRecord::class)

                val stepsGranted = stepsPermission in granted
                val heartRateGranted = heartRatePermission in granted
                val sleepGranted = sleepPermission in granted
                val weightGranted = weightPermission in granted
                val heightGranted = heightPermission in granted
                val distanceGranted = distancePermission in granted
                val totalCaloriesGranted = totalCaloriesPermission in granted
                val hydrationGranted = hydrationPermission in granted

                result.putBoolean("available", true)
                result.putBoolean("stepsGranted", stepsGranted)
                // Some keys differ from the variable names, such as heartGranted and
                // caloriesGranted, so JavaScript must use the keys exactly as written here.
                result.putBoolean("heartGranted", heartRateGranted)
                result.putBoolean("sleepGranted", sleepGranted)
                result.putBoolean("weightGranted", weightGranted)
                result.putBoolean("heightGranted", heightGranted)
                result.putBoolean("distanceGranted", distanceGranted)
                result.putBoolean("caloriesGranted", totalCaloriesGranted)
                result.putBoolean("hydrationGranted", hydrationGranted)

                // Each value block runs only when its grant is present, so no read is attempted
                // without permission.
                if (stepsGranted) {
                    val stepsResult = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(StepsRecord.COUNT_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                        ),
                    )
                    result.putDouble("stepsToday", stepsResult[StepsRecord.COUNT_TOTAL]?.toDouble() ?: 0.0)
                }

                if (distanceGranted) {
                    val distanceResult = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(DistanceRecord.DISTANCE_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                        ),
                    )
                    result.putDouble("distanceMetersToday", distanceResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0)
                }

                if (totalCaloriesGranted) {
                    val caloriesResult = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                        ),
                    )
                    result.putDouble("caloriesToday", caloriesResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories ?: 0.0)
                }

                if (hydrationGranted) {
                    val hydrationResult = client.aggregate(
                        AggregateRequest(
                            metrics = setOf(HydrationRecord.VOLUME_TOTAL),
                            timeRangeFilter = TimeRangeFilter.between(startOfDay, now),
                        ),
                    )
                    result.putDouble("hydrationMlToday", (hydrationResult[HydrationRecord.VOLUME_TOTAL]?.inLiters ?: 0.0) * 1000.0)
                }

                if (heartRateGranted) {
                    // Same 30-day paged read and newest-sample pick as readLatestHeartRate, plus
                    // the total number of samples.
                    val heartRateRecords = readHeartRateRecords(client, now.minusSeconds(30L * 24L * 60L * 60L), now)
                    result.putDouble("latestHeartRate", heartRateRecords.flatMap { it.samples }.maxByOrNull { it.time }?.beatsPerMinute?.toDouble() ?: 0.0)
                    result.putDouble("heartSamples", heartRateRecords.sumOf { it.samples.size }.toDouble())
                }

                if (sleepGranted) {
                    val sleepPayload = client.readRecords(
                        ReadRecordsRequest(
                            recordType = SleepSessionRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(now.minusSeconds(30L * 24L * 60L * 60L), now),
                        ),
                    )
                    // Counts the last 30 days' sessions, including zero-length ones that
                    // readRecentSleepSessions would skip.
                    result.putDouble("sleepSessions", sleepPayload.records.size.toDouble())

                    // The latest session is chosen by end time. Unlike readRecentSleepSessions,
                    // its duration is not filtered, so a zero-length latest session still reports
                    // zeros.
                    val latestSleep = sleepPayload.records.maxByOrNull { it.endTime }
                    if (latestSleep != null) {
                        val aggregate = aggregateSleepStages(latestSleep)
                        val startTimeMillis = latestSleep.startTime.toEpochMilli()
                        val endTimeMillis = latestSleep.endTime.toEpochMilli()
                        val durationMinutes = ((endTimeMillis - startTimeMillis).toDouble() / 60000.0).coerceAtLeast(0.0)
                        result.putDouble("latestSleepStartTime", startTimeMillis.toDouble())
                        result.putDouble("latestSleepEndTime", endTimeMillis.toDouble())
                        result.putDouble("latestSleepDurationMinutes", durationMinutes)
                        result.putDouble("latestSleepStageCount", aggregate.stageCount.toDouble())
                        result.putDouble("latestSleepCycleCount", aggregate.cycleCount.toDouble())
                        result.putDouble("latestSleepAwakeMinutes", aggregate.awakeMinutes)
                        result.putDouble("latestSleepLightMinutes", aggregate.lightMinutes)
                        result.putDouble("latestSleepDeepMinutes", aggregate.deepMinutes)
                        result.putDouble("latestSleepRemMinutes", aggregate.remMinutes)
                    }
                }

                if (weightGranted) {
                    val weightPayload = client.readRecords(
                        ReadRecordsRequest(
                            recordType = WeightRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(now.minusSeconds(365L * 24L * 60L * 60L), now),
                        ),
                    )
                    // Same newest-by-time pick in kilograms as readLatestWeightKg.
                    result.putDouble("latestWeightKg", weightPayload.records.maxByOrNull { it.time }?.weight?.inKilograms ?: 0.0)
                }

                if (heightGranted) {
                    val heightPayload = client.readRecords(
                        ReadRecordsRequest(
                            recordType = HeightRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(now.minusSeconds(365L * 24L * 60L * 60L), now),
                        ),
                    )
                    // Same newest-by-time pick as readLatestHeightCm, scaled from meters to
                    // centimeters.
                    result.putDouble("latestHeightCm", (heightPayload.records.maxByOrNull { it.time }?.height?.inMeters ?: 0.0) * 100.0)
                }

                // Logs the whole summary map in its string form at debug level before resolving.
                android.util.Log.d(LOG_TAG, "diagnostic_summary=$result")
                promise.resolve(result)
            } catch (error: Exception) {
                promise.reject("hc_diagnostic_summary_error", error)
            }
        }
    }

    /**
     * Settles the parked permission promise from the permission activity's result. Results with
     * other request codes return early and leave the parked promise alone.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }

        val promise = permissionPromise
        // The field is cleared before resolving, which frees the module for the next request; a
        // duplicate result then finds null and returns.
        permissionPromise = null
        if (promise == null) {
            return
        }

        // A cancelled or failed activity resolves false rather than rejecting, so JavaScript
        // treats denial and dismissal alike.
        if (resultCode != Activity.RESULT_OK) {
            promise.resolve(false)
            return
        }

        // Only an explicit true "granted" extra counts; a missing extra or null data gives false.
        promise.resolve(data?.getBooleanExtra("granted", false) == true)
    }

    /**
     * Required by ActivityEventListener; new intents carry nothing this module uses.
     */
    override fun onNewIntent(intent: Intent) = Unit
}
