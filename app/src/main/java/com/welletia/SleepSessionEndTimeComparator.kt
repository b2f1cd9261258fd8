package com.welletia

import androidx.health.connect.client.records.SleepSessionRecord

internal class SleepSessionEndTimeComparator<T> : Comparator<Any> {
  /**
   * Both arguments must be SleepSessionRecord or the cast throws; sorts by ascending endTime.
   */
  override fun compare(a: Any, b: Any): Int =
    compareValues((a as SleepSessionRecord).endTime, (b as SleepSessionRecord).endTime)
}
