package com.welletia

import androidx.health.connect.client.records.SleepSessionRecord

internal class SleepStageStartTimeComparator<T> : Comparator<Any> {
  /**
   * Both arguments must be SleepSessionRecord.Stage or the cast throws; sorts by ascending
   * startTime.
   */
  override fun compare(a: Any, b: Any): Int =
    compareValues((a as SleepSessionRecord.Stage).startTime, (b as SleepSessionRecord.Stage).startTime)
}
