/*
 * Builds the intent that brings the host app forward with a call action and the call bundle, and
 * reports whether READ_PHONE_STATE is granted.
 */
package com.obmefen.flutter_callkit_incoming

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

object AppUtils {

    /**
     * The host app's launch intent, carrying the action and the call data. The launcher activity is
     * found through the package manager for the context's own package.
     */
    fun getAppIntent(context: Context, action: String, data: Bundle?): Intent? {
        // This is null when the package has no launcher activity, and the ?.apply passes that null
        // through instead of an intent.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return intent?.apply {
            this.action = action
            putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
            // The intent is started from a notification, outside any activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun isGrantedReadPhoneState(context: Context): Boolean {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }
}
