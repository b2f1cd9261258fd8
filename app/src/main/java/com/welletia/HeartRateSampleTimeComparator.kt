package com.welletia

internal class HeartRateSampleTimeComparator : Comparator<Pair<Long, *>> {
  /**
   * Sorts samples by ascending first value, their time.
   */
  override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int =
    compareValues(a.first, b.first)
}
