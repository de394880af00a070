/*
 * Runs the ringing incoming-call notification as a foreground service and reports a timeout if
 * nobody answers. getIntent builds the start intent and stores the context that
 * stopForegroundService, the timeout task and the pending intents reuse. Each start reads the
 * bundle into fields. If READ_PHONE_STATE is granted, it also replaces any earlier phone-state
 * listener with a fresh PhoneStateEvent. It then posts an insistent full-screen notification with
 * accept and decline buttons, registers the listener and restarts the timeout. onDestroy
 * unregisters the listener and cancels the pending timeout.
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
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.HandlerCompat
import java.util.HashMap
import kotlin.properties.Delegates

class IncomingForegroundService: Service() {

    companion object {
        private lateinit var mContext: Context

        fun getIntent(context: Context, notificationId: Int, data: Bundle): Intent {
            mContext = context
            return Intent(mContext, IncomingForegroundService::class.java).apply {
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                putExtra("EXTRA_CALLKIT_INCOMING_DATA", data)
            }
        }

        fun stopForegroundService() {
            val intent = Intent(mContext, IncomingForegroundService::class.java)
            mContext.stopService(intent)
        }

        /**
         * CallingForegroundService also reads this key, so both services take the notification id
         * from the same extra.
         */
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val NOTIFICATION_CALL_GROUP = "notification_call_group"
    }

    private var mNotificationId by Delegates.notNull<Int>()
    private lateinit var mData: Bundle
    /**
     * Ring timeout in milliseconds. It stays 30000 unless the bundle carries
     * EXTRA_CALLKIT_DURATION.
     */
    private var mDuration: Long = 30000

    private lateinit var mUserId: String
    private lateinit var mContactId: String
    private lateinit var mUserName: String
    private var mCallType by Delegates.notNull<Int>()
    private lateinit var mUserPhoto: String

    /**
     * These are filled only when READ_PHONE_STATE is granted. On API 31 and above only the
     * callback is set; below that only the listener is set.
     */
    private var mTelephonyManager: TelephonyManager? = null
    private var mSimCallingCallback: TelephonyCallback? = null
    private var mSimCallingListener: PhoneStateListener? = null
    private var mPhoneStateEvent: PhoneStateEvent? = null

    private val mHandlerTimeoutIncoming = HandlerCompat.createAsync(Looper.getMainLooper())

    // Reports a timeout when the incoming call is not answered within mDuration.
    private val mTimeoutIncomingTask = Runnable {
        sendBroadcast(CallkitIncomingBroadcastReceiver.getIntentTimeout(mContext, mData))
    }

    private fun setupData(data: Bundle?) {
        if (data == null) return
        mData = data
        mUserId = data.getString("EXTRA_CALLKIT_ID") ?: ""
        mContactId = (data.getSerializable("EXTRA_CALLKIT_EXTRA") as HashMap<String, Any?>)["chat_id"] as String
        mUserName = data.getString("EXTRA_CALLKIT_NAME_CALLER") ?: ""
        mUserPhoto = data.getString("EXTRA_CALLKIT_AVATAR") ?: ""
        mCallType = data.getInt("EXTRA_CALLKIT_TYPE", 0)
        mDuration = data.getLong("EXTRA_CALLKIT_DURATION", 30000L)
    }

    /**
     * Removing the old task first keeps at most one timeout pending. With mDuration 30000, a
     * second start ten seconds after the first moves the timeout to 30 s after the second start.
     * Without the removal, the first timeout would still fire 20 s after the second start.
     */
    private fun setTimerCancelIncoming() {
        cancelTimerCancelIncoming()
        mHandlerTimeoutIncoming.postDelayed(mTimeoutIncomingTask, mDuration)
    }

    private fun cancelTimerCancelIncoming() {
        mHandlerTimeoutIncoming.removeCallbacks(mTimeoutIncomingTask)
    }

    private fun getPendingIntent(): PendingIntent {
        val intent = AppUtils.getAppIntent(this, "com.obmefen.flutter_callkit_incoming.ACTION_CALL_START", mData)
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an equal activity intent.
        // The full-screen and content intents therefore carry the newest bundle.
        return PendingIntent.getActivity(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getDeclinePendingIntent(): PendingIntent {
        val intent = CallkitIncomingBroadcastReceiver.getIntentDecline(mContext, mData)
        // The notification id is the request code, so decline intents for different notification
        // ids stay separate PendingIntents.
        return PendingIntent.getBroadcast(
            mContext,
            mNotificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun getAcceptPendingIntent(): PendingIntent {
        val intent = AppUtils.getAppIntent(this, "com.obmefen.flutter_callkit_incoming.ACTION_CALL_ACCEPT", mData)
        return PendingIntent.getActivity(
            mContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


    /**
     * Called for both the big and the small layout, so both layouts must contain these view ids.
     * Empty or missing custom button texts fall back to the text_decline and text_accept strings.
     */
    private fun initNotificationViews(remoteViews: RemoteViews, data: Bundle) {
        remoteViews.setTextViewText(R.id.tvNameCaller, mUserName)
        remoteViews.setTextViewText(R.id.tvNumber, mContext.getString(R.string.call_state_calling_with_name))

        remoteViews.setOnClickPendingIntent(R.id.llDecline, getDeclinePendingIntent())
        var textDecline = data.getString("EXTRA_CALLKIT_TEXT_DECLINE", "")
        if(TextUtils.isEmpty(textDecline)) {
            textDecline = mContext.getString(R.string.text_decline)
        }
        remoteViews.setTextViewText(R.id.tvDecline, textDecline)

        remoteViews.setOnClickPendingIntent(R.id.llAccept, getAcceptPendingIntent())
        var textAccept = data.getString("EXTRA_CALLKIT_TEXT_ACCEPT", "")
        if(TextUtils.isEmpty(textAccept)) {
            textAccept = mContext.getString(R.string.text_accept)
        }
        remoteViews.setTextViewText(R.id.tvAccept, textAccept)
    }

    private fun showIncomingForegroundService() {
        // The channel rings and goes full screen, so it has high importance.
        NotificationManagerCompat.from(mContext).createNotificationChannel(
            NotificationChannelCompat.Builder("notification_channel_id_incoming_calling", NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Incoming call").build()
        )
        val builder = NotificationCompat.Builder(mContext, "notification_channel_id_incoming_calling")

        builder.setContentTitle("ChatLuck")
        builder.setSmallIcon(R.drawable.ic_notice_icon)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        builder.setGroup(NOTIFICATION_CALL_GROUP)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setOngoing(true)
        builder.setColor(mContext.getColor(R.color.chatluck_ic_color))
        builder.setWhen(0)
        builder.setShowWhen(false)
        // The same activity intent is used twice: as the high-priority full-screen intent and as
        // the tap action.
        builder.setFullScreenIntent(getPendingIntent(), true)
        builder.setContentIntent(getPendingIntent())

        val packageName = mContext.packageName

        val remoteViews = RemoteViews(packageName, R.layout.layout_custom_notification)
        initNotificationViews(remoteViews, mData)

        val remoteViewsSmall = RemoteViews(packageName, R.layout.layout_custom_small_ex_notification)
        initNotificationViews(remoteViewsSmall, mData)

        // The decorated style keeps the system header around the custom views. The small layout is
        // used for the collapsed and heads-up views, the big one for the expanded view.
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setCustomContentView(remoteViewsSmall)
        builder.setCustomBigContentView(remoteViews)
        builder.setCustomHeadsUpContentView(remoteViewsSmall)

        val notification = builder.build()
        // FLAG_INSISTENT, added to the flags the builder set, makes the sound repeat until the
        // notification is cancelled or the notification shade is opened.
        notification.flags = notification.flags or NotificationCompat.FLAG_INSISTENT

        // API 34 and above pass the phone-call foreground-service type. Older versions call the
        // overload without a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(mNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(mNotificationId, notification)
        }
    }

    private fun registerTelephonyCallback() {
        val telephonyManager = mTelephonyManager ?: return
        // The callback path needs API 31 and a callback. Otherwise the listener is tried, so with
        // neither set nothing is registered. The main executor delivers state changes on the main
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mSimCallingCallback != null) {
            telephonyManager.registerTelephonyCallback(
                applicationContext.mainExecutor,
                mSimCallingCallback!!
            )
        } else if (mSimCallingListener != null) {
            telephonyManager.listen(
                mSimCallingListener,
                PhoneStateListener.LISTEN_CALL_STATE
            )
        }
    }

    /**
     * Mirrors the branches of registerTelephonyCallback. LISTEN_NONE stops all events for the
     * listener.
     */
    private fun removeTelephonyCallback() {
        val telephonyManager = mTelephonyManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(mSimCallingCallback != null) {
                telephonyManager.unregisterTelephonyCallback(mSimCallingCallback!!)
            }
        } else if (mSimCallingListener != null) {
            telephonyManager.listen(mSimCallingListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * With the pending timeout removed, the service sends no timeout broadcast after it is
     * destroyed.
     */
    override fun onDestroy() {
        removeTelephonyCallback()
        cancelTimerCancelIncoming()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val intentSafe = intent ?: return super.onStartCommand(intent, flags, startId)

        mNotificationId = intentSafe.getIntExtra(EXTRA_NOTIFICATION_ID, 0)

        val intentBundle = intentSafe.getBundleExtra("EXTRA_CALLKIT_INCOMING_DATA")
        setupData(intentBundle)
        // A null bundle skips the notification, and setupData has not changed any field.
        if (intentBundle == null) return super.onStartCommand(intent, flags, startId)

        // Without READ_PHONE_STATE the telephony fields stay null. Registration and removal then
        // return early. A callback from an earlier start is removed before it is replaced.
        removeTelephonyCallback()
        if(AppUtils.isGrantedReadPhoneState(mContext)) {
            mTelephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A new PhoneStateEvent is built from the current bundle on every start. The removal
            // above unregistered the previous one.
            mPhoneStateEvent = PhoneStateEvent(mContext, mData)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mSimCallingCallback = mPhoneStateEvent?.phoneCallback
            } else {
                mSimCallingListener = mPhoneStateEvent?.phoneListener
            }
        }

        showIncomingForegroundService()
        // The timer starts only after the notification is shown, so mDuration counts from that
        // point.
        registerTelephonyCallback()
        setTimerCancelIncoming()

        return START_NOT_STICKY
    }
}
