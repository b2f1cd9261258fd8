/*
 * Pairs a call mode and an answered flag with a stop flag that defaults to false.
 */
package com.welletia

data class CallResult(
    val mode: String,
    val answered: Boolean,
    val stopAfterThisCall: Boolean = false
)
