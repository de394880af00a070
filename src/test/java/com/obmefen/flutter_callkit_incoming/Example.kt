/*
 * Runs the services once as a host app would and prints what a user would see. For the ringing
 * notification, it prints the channel, title, caller line, button labels and where the full-screen
 * intent leads. It then shows what Accept opens and that Decline stops the ringing service.
 * Finally it prints the in-call notification's wording and tap target, and its stop.
 */
package com.obmefen.flutter_callkit_incoming

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The example, as a host app: mvn -B test -Dtest=Example -Dcaller="Ada Lovelace" -DcallType=1 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The host app's own part: a launcher activity for the services' intents to open.
        val launcher = ComponentName(app, "com.example.host.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val data = Bundle().apply {
            // System properties let the command line choose the caller and call type; callType
            // must parse as an integer or toInt throws.
            putString("EXTRA_CALLKIT_NAME_CALLER", System.getProperty("caller", "Ada Lovelace"))
            putInt("EXTRA_CALLKIT_TYPE", System.getProperty("callType", "0").toInt())
            putSerializable("EXTRA_CALLKIT_EXTRA", hashMapOf("chat_id" to "example-chat"))
        }

        val incoming = Robolectric.buildService(IncomingForegroundService::class.java, IncomingForegroundService.getIntent(app, 1, data))
            .create().startCommand(0, 1).get()
        val ringing = shadowOf(incoming).lastForegroundNotification
        // The expanded layout is inflated so its texts can be read and its buttons clicked.
        val views = ringing.bigContentView.apply(app, FrameLayout(app))
        fun text(id: Int) = views.findViewById<TextView>(id)!!.text
        println("Ringing on ${ringing.channelId}: ${ringing.extras.getString(Notification.EXTRA_TITLE)}")
        println("  ${text(R.id.tvNameCaller)} - ${text(R.id.tvNumber)}")
        println("  buttons: [${text(R.id.tvDecline)}] [${text(R.id.tvAccept)}]")
        println("  full screen and tap open: ${shadowOf(ringing.fullScreenIntent).savedIntent.action}")
        // Robolectric fires the Accept PendingIntent on click and records the activity it would
        // start.
        views.findViewById<View>(R.id.llAccept)!!.performClick()
        println("  Accept opens: ${shadowOf(app).nextStartedActivity.action}")

        views.findViewById<View>(R.id.llDecline)!!.performClick()
        // Runs the queued Decline broadcast so the receiver stops the service before the stop is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Declined, stopped: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")

        // The same bundle is reused, so the type from callType picks the voice or video wording.
        val calling = Robolectric.buildService(CallingForegroundService::class.java, CallingForegroundService.getIntent(app, 2, data))
            .create().startCommand(0, 1).get()
        val call = shadowOf(calling).lastForegroundNotification
        println("Call on ${call.channelId}: ${call.extras.getString(Notification.EXTRA_TEXT)}")
        println("  tap opens: ${shadowOf(call.contentIntent).savedIntent.action}")
        CallingForegroundService.stopForegroundService()
        println("Stopped: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")
    }
}
