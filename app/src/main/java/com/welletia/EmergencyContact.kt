/*
 * Holds one contact's phone, an optional name and per-channel permission flags, with WhatsApp off
 * by default.
 */
package com.welletia

data class EmergencyContact(
    val name: String? = null,
    val phone: String,
    val allowLocation: Boolean,
    val allowSms: Boolean,
    val allowWhatsApp: Boolean = false
)
