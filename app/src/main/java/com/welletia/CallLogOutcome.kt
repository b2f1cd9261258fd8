/*
 * Groups a call-log match flag with its duration in seconds and a row number kept as text.
 */
package com.welletia

data class CallLogOutcome(val matched: Boolean, val durationSeconds: Long, val rowNumber: String)
