/*
 * Keeps an ongoing-call notification alive as a foreground service. getIntent builds the start
 * intent and also stores the context that stopForegroundService uses, so stopping works only after
 * getIntent has run once. onStartCommand reads the notification id and the call bundle, and
 * setupData copies the caller name and call type into fields. The service then posts the
 * notification and moves itself to the foreground under that id. Tapping the notification opens
 * the app with the calling-show action and the same bundle.
 */
package com.obmefen.flutter_callkit_incoming

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlin.properties.Delegates

class CallingForegroundService: Service() {

    companion object {
        /**
         * Set only in getIntent; because it is lateinit, reading it before then throws.
         */
        private lateinit var mContext: Context

        fun getIntent(context: Context, notificationId: Int, data: Bundle): Intent {
            mContext = context
            return Intent(context, CallingForegroundService::class.java).apply {
                putExtra(IncomingForegroundService.EXTRA_NOTIFICATION_ID, notificationId)
                putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
            }
        }

        fun stopForegroundService() {
            val intent = Intent(mContext, CallingForegroundService::class.java)
            mContext.stopService(intent)
        }
    }

    private var mNotificationId by Delegates.notNull<Int>()
    private lateinit var mData: Bundle

    private lateinit var mUserName: String
    private var mCallType by Delegates.notNull<Int>()

    /**
     * A null bundle leaves every field unset. onStartCommand then returns before building the
     * notification, so nothing reads the unset fields.
     */
    private fun setupData(data: Bundle?) {
        if (data == null) return
        mData = data
        mUserName = data.getString("EXTRA_CALLKIT_NAME_CALLER") ?: ""
        mCallType = data.getInt("EXTRA_CALLKIT_TYPE", 0)
    }

    private fun getPendingIntent(): PendingIntent {
        val intent = AppUtils.getAppIntent(this, "com.obmefen.flutter_callkit_incoming.ACTION_CALL_SHOW_CALLING", mData)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for an equal intent and
        // replaces its extras with the newest bundle.
        return PendingIntent.getActivity(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun showCallingForegroundService() {
        NotificationManagerCompat.from(mContext).createNotificationChannel(
            NotificationChannelCompat.Builder("notification_channel_id_calling", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Calling").build()
        )
        val builder = NotificationCompat.Builder(mContext, "notification_channel_id_calling")
        builder.setContentTitle("ChatLuck")
        // Type 1 selects the video_calling_notify_content text. Any other value, including the
        // default 0, selects calling_notify_content. Both texts format the caller name in.
        if (mCallType == 1) {
            builder.setContentText(getString(R.string.video_calling_notify_content, mUserName))
        } else {
            builder.setContentText(getString(R.string.calling_notify_content, mUserName))
        }
        builder.setSmallIcon(R.drawable.ic_notice_icon)
        builder.setColor(mContext.getColor(R.color.chatluck_ic_color))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)

        builder.setContentIntent(getPendingIntent())
        builder.setWhen(0)
        builder.setShowWhen(false)

        val notification = builder.build()
        // API 34 and above pass the microphone foreground-service type. Older versions use the
        // overload without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(mNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(mNotificationId, notification)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val intentSafe = intent ?: return super.onStartCommand(intent, flags, startId)

        mNotificationId = intentSafe.getIntExtra(IncomingForegroundService.EXTRA_NOTIFICATION_ID, 0)

        val intentBundle = intentSafe.getBundleExtra("EXTRA_CALLKIT_INCOMING_DATA")
        setupData(intentBundle)
        if (intentBundle == null) return super.onStartCommand(intent, flags, startId)

        showCallingForegroundService()

        // If the system kills the service, it is not recreated until a new start request arrives.
        return START_NOT_STICKY
    }
}
