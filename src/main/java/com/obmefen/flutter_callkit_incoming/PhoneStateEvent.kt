/*
 * Turns a SIM call-state change into a decline of the ringing app call. Both listener forms route
 * into onCallState, which sends the Decline broadcast to CallkitIncomingBroadcastReceiver with the
 * same call bundle.
 */
package com.obmefen.flutter_callkit_incoming

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

/**
 * Watches the SIM call state while an app call rings. IncomingForegroundService registers
 * phoneCallback on API 31 and later, phoneListener below that.
 */
class PhoneStateEvent(private val context: Context, private val data: Bundle) {

    /**
     * It is lazy and null below API 31, where TelephonyCallback does not exist, so it is only
     * built when read on a newer device.
     */
    val phoneCallback: TelephonyCallback? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = onCallState(state)
            }
        } else null
    }

    /**
     * It is also built lazily. PhoneStateListener is deprecated from API 31 on but still serves
     * older devices.
     */
    @Suppress("DEPRECATION")
    val phoneListener: PhoneStateListener by lazy {
        object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
        }
    }

    private fun onCallState(state: Int) {
        // Off-hook means the user has taken a SIM call, so the app call is declined.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            context.sendBroadcast(CallkitIncomingBroadcastReceiver.getIntentDecline(context, data))
        }
    }
}
