package com.welletia.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import org.robolectric.annotation.Implementation
import java.time.Instant
import org.robolectric.annotation.Implements
import kotlin.reflect.KClass

/**
 * Stand-in for the Health Connect provider app, which the JVM does not have: the SDK reports
 * available, and getOrCreate gives an in-memory client holding the records and granted permissions
 * that a test puts in [records] and [granted]. Reads and sums run over those records for real.
 */
@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
  companion object {
    val records = mutableListOf<Record>()
    val granted = mutableSetOf<String>()
  }

  @Implementation
  fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

  @Implementation
  fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = InMemoryHealthConnectClient
}

object InMemoryHealthConnectClient : HealthConnectClient {
  override val permissionController = object : PermissionController {
    override suspend fun getGrantedPermissions(): Set<String> = ShadowHealthConnectClient.granted.toSet()

    override suspend fun revokeAllPermissions() = ShadowHealthConnectClient.granted.clear()
  }

  /**
   * Records wholly inside the range: an instant record's time, an interval record's start and end.
   * The library keeps the two record kinds internal, so their public getters are read.
   */
  private fun inRange(record: Record, range: TimeRangeFilter): Boolean {
    val (first, last) = bounds(record)
    return first >= (range.startTime ?: Instant.MIN) && last <= (range.endTime ?: Instant.MAX)
  }

  private fun bounds(record: Record): Pair<Instant, Instant> {
    fun time(name: String) = record.javaClass.getMethod(name).invoke(record) as Instant
    return runCatching { time("getTime").let { it to it } }.getOrElse { time("getStartTime") to time("getEndTime") }
  }

  /**
   * One page of the records in range, oldest first unless the request asks for newest first, at
   * most the request's page size; the token of the next page is its offset.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
    val matching = ShadowHealthConnectClient.records
      .filter { request.recordType.isInstance(it) && inRange(it, request.timeRangeFilter) }
      .sortedBy { bounds(it).first }
      .let { if (request.ascendingOrder) it else it.reversed() }
    val offset = request.pageToken?.toInt() ?: 0
    val end = minOf(offset + request.pageSize, matching.size)
    return ReadRecordsResponse(matching.subList(offset, end) as List<T>, if (end < matching.size) end.toString() else null)
  }

  /**
   * Sums each metric in its stored unit (count, meters, kilocalories, liters); a metric with no
   * record in range is left out, as Health Connect does.
   */
  override suspend fun aggregate(request: AggregateRequest): AggregationResult {
    // The request keeps its metrics and range internal to the library.
    val metrics = request.javaClass.getMethod("getMetrics\$connect_client_release").invoke(request) as Set<*>
    val range = request.javaClass.getMethod("getTimeRangeFilter\$connect_client_release").invoke(request) as TimeRangeFilter
    val inRange = ShadowHealthConnectClient.records.filter { inRange(it, range) }
    val longs = mutableMapOf<String, Long>()
    val doubles = mutableMapOf<String, Double>()
    metrics.forEach { metric ->
      val key = (metric as AggregateMetric<*>).metricKey
      when (metric) {
        StepsRecord.COUNT_TOTAL ->
          inRange.filterIsInstance<StepsRecord>().takeIf { it.isNotEmpty() }?.let { longs[key] = it.sumOf { r -> r.count } }
        DistanceRecord.DISTANCE_TOTAL ->
          inRange.filterIsInstance<DistanceRecord>().takeIf { it.isNotEmpty() }?.let { doubles[key] = it.sumOf { r -> r.distance.inMeters } }
        TotalCaloriesBurnedRecord.ENERGY_TOTAL ->
          inRange.filterIsInstance<TotalCaloriesBurnedRecord>().takeIf { it.isNotEmpty() }?.let { doubles[key] = it.sumOf { r -> r.energy.inKilocalories } }
        HydrationRecord.VOLUME_TOTAL ->
          inRange.filterIsInstance<HydrationRecord>().takeIf { it.isNotEmpty() }?.let { doubles[key] = it.sumOf { r -> r.volume.inLiters } }
        else -> throw UnsupportedOperationException("metric $key")
      }
    }
    return AggregationResult(longs, doubles, emptySet())
  }

  override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = throw UnsupportedOperationException()
  override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException()
  override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
    throw UnsupportedOperationException()
  override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = throw UnsupportedOperationException()
  override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
    throw UnsupportedOperationException()
  override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> =
    throw UnsupportedOperationException()
  override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> =
    throw UnsupportedOperationException()
  override suspend fun getChangesToken(request: ChangesTokenRequest): String = throw UnsupportedOperationException()
  override suspend fun getChanges(changesToken: String): ChangesResponse = throw UnsupportedOperationException()
}
