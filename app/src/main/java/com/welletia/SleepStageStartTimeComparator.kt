/*
 * Orders sleep stages earliest first by startTime; stages starting at the same time compare equal,
 * so the sort decides their order.
 */
package com.welletia

import androidx.health.connect.client.records.SleepSessionRecord

internal class SleepStageStartTimeComparator : Comparator<SleepSessionRecord.Stage> {
  /**
   * Sorts by ascending startTime.
   */
  override fun compare(a: SleepSessionRecord.Stage, b: SleepSessionRecord.Stage): Int =
    compareValues(a.startTime, b.startTime)
}
