/*
 * Drives IncomingForegroundService and CallingForegroundService under Robolectric as a host app
 * would. Each test starts a service with a call bundle and reads the posted foreground
 * notification, inflating its RemoteViews. It then clicks buttons or changes the shadow phone
 * state, advances the main looper and checks which service stop was recorded. The before-hook
 * registers a launcher activity so that launch intents resolve to the host component.
 */
package com.obmefen.flutter_callkit_incoming

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallkitIncomingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val host = ComponentName(app, "com.example.host.MainActivity")
    /**
     * This is the shared prefix of the actions the services put on app intents; the tests append
     * START, ACCEPT or SHOW_CALLING.
     */
    private val action = "com.obmefen.flutter_callkit_incoming.ACTION_CALL_"
    private val incoming = IncomingForegroundService::class.java.name

    @Before
    fun giveHostLauncher() {
        // Without a launcher activity, getLaunchIntentForPackage finds nothing and getAppIntent
        // returns null.
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        shadowOf(app.packageManager).addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun callData() = Bundle().apply {
        putString("EXTRA_CALLKIT_NAME_CALLER", "Alice")
        putSerializable("EXTRA_CALLKIT_EXTRA", hashMapOf("chat_id" to "chat-9"))
    }

    /**
     * Passes 7 and the call bundle to getIntent, creates the service and delivers start id 1; the
     * returned controller lets a test send later starts.
     */
    private fun ring(data: Bundle = callData()) =
        Robolectric.buildService(IncomingForegroundService::class.java, IncomingForegroundService.getIntent(app, 7, data)).create().startCommand(0, 1)

    /**
     * Inflates the big or collapsed RemoteViews into a throwaway parent so that real views can be
     * searched and clicked.
     */
    private fun Notification.view(big: Boolean = true) = (if (big) bigContentView else contentView).apply(app, FrameLayout(app))

    private fun ringingView() = shadowOf(ring().get()).lastForegroundNotification.view()

    /**
     * Advances the main-looper clock by millis, running queued broadcasts and any delayed tasks
     * that fall due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Removes and returns the oldest recorded service stop, so each stop is seen once and null
     * means none is left.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    /**
     * The shadow passes the new state to every registered listener or callback.
     */
    private fun phoneState(state: Int) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)

    @Test
    fun ringingNotificationShowsCallerAndOpensApp() {
        // An empty accept label falls back to Accept, while a given decline label is kept.
        val data = callData().apply { putString("EXTRA_CALLKIT_TEXT_DECLINE", "Not now"); putString("EXTRA_CALLKIT_TEXT_ACCEPT", "") }
        val notification = shadowOf(ring(data).get()).lastForegroundNotification

        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals("notification_channel_id_incoming_calling" to NotificationManager.IMPORTANCE_HIGH, channel.id to channel.importance)
        // Both the expanded and the collapsed layout must show the same texts.
        for (view in listOf(notification.view(), notification.view(big = false))) {
            val texts = listOf(R.id.tvNameCaller, R.id.tvNumber, R.id.tvDecline, R.id.tvAccept).map { view.findViewById<TextView>(it)!!.text.toString() }
            assertEquals(listOf("Alice", app.getString(R.string.call_state_calling_with_name), "Not now", "Accept"), texts)
        }
        // A fresh ring without a decline label shows the default Decline.
        assertEquals("Decline", ringingView().findViewById<TextView>(R.id.tvDecline)!!.text)
        for (open in listOf(notification.fullScreenIntent, notification.contentIntent).map { shadowOf(it).savedIntent }) {
            assertEquals(host to action + "START", open.component to open.action)
        }
        // Masking keeps other flags out of the check. Ongoing blocks a swipe dismissal, and
        // insistent repeats the sound.
        val flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_INSISTENT
        assertEquals(flags, notification.flags and flags)
    }

    @Test
    fun acceptOpensAppWithCallData() {
        // Robolectric sends the button's PendingIntent on click and records the activity it
        // starts.
        ringingView().findViewById<View>(R.id.llAccept)!!.performClick()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(host to action + "ACCEPT", started.component to started.action)
        assertEquals("Alice", started.getBundleExtra("EXTRA_CALLKIT_INCOMING_DATA")!!.getString("EXTRA_CALLKIT_NAME_CALLER"))
    }

    @Test
    fun declineEndsRinging() {
        ringingView().findViewById<View>(R.id.llDecline)!!.performClick()
        // The Decline broadcast is delivered only when the looper runs.
        idle()

        assertEquals(incoming, stopped())
    }

    @Test
    fun unansweredCallTimesOutAndRestartRestartsCountdown() {
        val controller = ring(callData().apply { putLong("EXTRA_CALLKIT_DURATION", 5000L) })
        // With a 5000 ms duration, nothing has fired yet at 4999 ms.
        idle(4999)
        assertNull(stopped())

        // A second start at 4999 ms must reset the countdown. Another 4999 ms would pass the old
        // deadline, yet the stop comes only 5000 ms after the restart.
        controller.startCommand(0, 2)
        idle(4999)
        assertNull(stopped())
        idle(1)
        assertEquals(incoming, stopped())
    }

    @Test
    fun simCallTakenWhileRingingDeclinesAppCall() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The service is started twice, so a duplicate SIM watch would show up as a second stop.
        ring().startCommand(0, 2)

        // Ringing is not off-hook, so the app call keeps ringing.
        phoneState(TelephonyManager.CALL_STATE_RINGING)
        idle()
        assertNull(stopped())
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK)
        idle()
        assertEquals(incoming, stopped())
        assertNull(stopped()) // a second start leaves one SIM watch
    }

    @Test
    fun withoutPhoneStatePermissionSimCallIsNotWatched() {
        // READ_PHONE_STATE is not granted here, so off-hook must change nothing.
        ring()
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK)
        idle()

        assertNull(stopped())
    }

    @Test
    fun stopEndsRingingWithItsTimerAndSimWatch() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val controller = ring()

        // stopForegroundService records the stop, and destroy() then runs the service's teardown.
        // After that, neither off-hook nor 30000 ms of idle time may cause another stop.
        IncomingForegroundService.stopForegroundService()
        assertEquals(incoming, stopped())
        controller.destroy()
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK)
        idle(30000)
        assertNull(stopped())
    }

    @Test
    fun callInProgressNotificationShowsWordingAndOpensApp() {
        // Builds CallingForegroundService with EXTRA_CALLKIT_TYPE set; 1 gives the video wording
        // and 0 the voice wording.
        fun call(type: Int) = shadowOf(Robolectric.buildService(CallingForegroundService::class.java,
            CallingForegroundService.getIntent(app, 8, callData().apply { putInt("EXTRA_CALLKIT_TYPE", type) })).create().startCommand(0, 1).get()).lastForegroundNotification

        val video = call(1)
        assertEquals("notification_channel_id_calling", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(video.channelId).id)
        assertEquals("In a video call with Alice", video.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("In a voice call with Alice", call(0).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(host to action + "SHOW_CALLING", shadowOf(video.contentIntent).savedIntent.let { it.component to it.action })

        CallingForegroundService.stopForegroundService()
        assertEquals(CallingForegroundService::class.java.name, stopped())
    }

    @Test
    fun startWithoutIntentOrDataPostsNothing() {
        for (service in listOf(IncomingForegroundService::class.java, CallingForegroundService::class.java)) {
            // An Intent without call data, and then a null intent on a restart, must each leave no
            // foreground notification.
            val started = Robolectric.buildService(service, Intent()).create().startCommand(0, 1).get()
            started.onStartCommand(null, 0, 2)
            assertNull(shadowOf(started).lastForegroundNotification)
        }
    }
}
