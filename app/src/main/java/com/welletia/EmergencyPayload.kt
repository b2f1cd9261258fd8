/*
 * Turns a JSON string into an EmergencyPayload with contacts, countdown, speaker setting and
 * trigger details. A malformed string or a missing trigger object yields null rather than a
 * partial payload, while bad contact entries are skipped one by one.
 */
package com.welletia

import org.json.JSONArray
import org.json.JSONObject

data class EmergencyPayload(
    val contacts: List<EmergencyContact>,
    val countdownSeconds: Int,
    val speakerOnCall: Boolean,
    val trigger: EmergencyTrigger
) {
    companion object {
        fun fromJson(raw: String): EmergencyPayload? {
            return try {
                val o = JSONObject(raw)
                // The trigger object is required, and without it the whole payload is rejected.
                val triggerJson = o.optJSONObject("trigger") ?: return null
                // A missing contacts array gives an empty contact list instead of a failure.
                val contactsJson = o.optJSONArray("contacts") ?: JSONArray()
                val contacts = mutableListOf<EmergencyContact>()
                for (i in 0 until contactsJson.length()) {
                    val c = contactsJson.optJSONObject(i) ?: continue
                    val phone = c.optString("phone").trim()
                    // Non-object entries and blank phones are skipped, so the list can be shorter
                    // than the array.
                    if (phone.isBlank()) continue
                    contacts += EmergencyContact(
                        name = c.optString("name").let { if (it.isBlank()) null else it },
                        phone = phone,
                        allowLocation = c.optBoolean("allowLocation", true),
                        allowSms = c.optBoolean("allowSms", true),
                        allowWhatsApp = c.optBoolean("allowWhatsApp", false)
                    )
                }
                // Absent fields fall back to defaults: countdownSeconds 120, speakerOnCall true,
                // and zaman set to the current epoch milliseconds.
                EmergencyPayload(
                    contacts = contacts,
                    countdownSeconds = o.optInt("countdownSeconds", 120),
                    speakerOnCall = o.optBoolean("speakerOnCall", true),
                    trigger = EmergencyTrigger(
                        zaman = triggerJson.optLong("zaman", System.currentTimeMillis()),
                        ivme = triggerJson.optDouble("ivme", 0.0),
                        aciklama = triggerJson.optString("aciklama", null),
                        ownerName = triggerJson.optString("ownerName", null)
                    )
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
