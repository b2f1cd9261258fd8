/*
 * Orders sleep session records earliest first by endTime, so a sorted list ends with the
 * latest-finishing session.
 */
package com.welletia

import androidx.health.connect.client.records.SleepSessionRecord

internal class SleepSessionEndTimeComparator : Comparator<SleepSessionRecord> {
  /**
   * Sorts by ascending endTime.
   */
  override fun compare(a: SleepSessionRecord, b: SleepSessionRecord): Int =
    compareValues(a.endTime, b.endTime)
}
