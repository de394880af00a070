/*
 * The companion builds explicit intents aimed at this class, so delivery does not depend on an
 * intent filter match. onReceive tells them apart only by action and leaves the call bundle they
 * carry unread.
 */
package com.obmefen.flutter_callkit_incoming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Receives the Decline button and the unanswered-call timeout of IncomingForegroundService. Either
 * one ends the ringing.
 */
class CallkitIncomingBroadcastReceiver: BroadcastReceiver() {

    companion object {
        private const val ACTION_CALL_DECLINE = "com.obmefen.flutter_callkit_incoming.ACTION_CALL_DECLINE"
        private const val ACTION_CALL_TIMEOUT = "com.obmefen.flutter_callkit_incoming.ACTION_CALL_TIMEOUT"

        fun getIntentDecline(context: Context, data: Bundle?) =
            Intent(context, CallkitIncomingBroadcastReceiver::class.java).apply {
                action = ACTION_CALL_DECLINE
                putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
            }

        fun getIntentTimeout(context: Context, data: Bundle?) =
            Intent(context, CallkitIncomingBroadcastReceiver::class.java).apply {
                action = ACTION_CALL_TIMEOUT
                putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Any other action falls through the when and does nothing.
            ACTION_CALL_DECLINE, ACTION_CALL_TIMEOUT -> IncomingForegroundService.stopForegroundService()
        }
    }
}
