package com.welletia

internal class HeartRateSampleTimeComparator<T> : Comparator<Any> {
  /**
   * Both arguments must be a Pair whose first is a Long; sorts by ascending first value.
   */
  override fun compare(a: Any, b: Any): Int =
    compareValues((a as Pair<Long, *>).first, (b as Pair<Long, *>).first)
}
