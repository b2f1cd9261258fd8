/*
 * Holds trigger data: zaman as a Long, ivme as a Double, and nullable aciklama and ownerName text.
 */
package com.welletia

data class EmergencyTrigger(
    val zaman: Long,
    val ivme: Double,
    val aciklama: String?,
    val ownerName: String?
)
