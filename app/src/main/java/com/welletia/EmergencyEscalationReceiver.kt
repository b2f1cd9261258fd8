/*
 * Relays a broadcast that carries a serialized emergency payload to EmergencyEscalationService. It
 * drops intents that have no payload and asks the service whether the execution id can still run.
 * Only then does it start the service with the same payload and id, as a foreground start on
 * Android O and later. Start failures are logged and swallowed, so the broadcast never crashes.
 */
package com.welletia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class EmergencyEscalationReceiver : BroadcastReceiver() {
    private val tag = "EmergencyEscalationRcvr"

    override fun onReceive(context: Context, intent: Intent) {
        val payload = intent.getStringExtra("emergency_payload") ?: return
        // A missing id becomes an empty string, and that empty string still goes through the
        // runnable check.
        val executionId = intent.getStringExtra("emergency_execution_id")?.trim().orEmpty()
        if (!EmergencyEscalationService.isExecutionRunnable(context, executionId)) {
            Log.w(tag, "Emergency escalation receiver ignored stale/cancelled executionId=$executionId")
            return
        }
        Log.i(tag, "Emergency escalation receiver triggered")
        val svc = Intent(context, EmergencyEscalationService::class.java).apply {
            action = "com.welletia.action.RUN_EMERGENCY_ESCALATION"
            putExtra("emergency_payload", payload)
            putExtra("emergency_execution_id", executionId)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc)
            } else {
                context.startService(svc)
            }
        } catch (e: Exception) {
            Log.w(tag, "Emergency escalation service could not be started from receiver", e)
        }
    }
}
