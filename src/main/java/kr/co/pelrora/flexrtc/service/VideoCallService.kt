/*
 * Runs a foreground service whose running state is published through a shared LiveData flag.
 * Callers use the companion's start or stop, which deliver ACTION_START or ACTION_STOP intents.
 * onCreate first puts the service in the foreground with a notification, then onStartCommand sets
 * the flag or clears it and stops the service. Other code reads isRun, waits on state changes with
 * untilStateObserver, or registers callbacks run when the app's task is removed.
 */
package kr.co.pelrora.flexrtc.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import kr.co.pelrora.flexrtc.justTry

class VideoCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        private const val TAG = "VideoCallService"
        const val ACTION_START: String = "ACTION_START"
        const val ACTION_STOP: String = "ACTION_STOP"

        /**
         * Starts false so the non-null assertion in isRun holds. Updates arrive through postValue,
         * so a read right after start or stop may still show the old value until the main thread
         * runs.
         */
        internal val _isRun = MutableLiveData(false)
        val isRun: Boolean get() = _isRun.value!!

        private fun startServiceCompat(context: Context, intent: Intent) {
            // From Android O this starts the service so it may run in the foreground, and the
            // service must then promptly call startForeground, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        private fun createIntent(context: Context, action: String): Intent {
            val intent = Intent(context, VideoCallService::class.java)
            intent.action = action
            return intent
        }

        /**
         * Stopping also goes through a start call. If the service is not running, it is created
         * and goes foreground in onCreate, then handles ACTION_STOP and stops itself.
         */
        fun stop(context: Context) {
            Log.d(TAG, "static stop")
            startServiceCompat(context, createIntent(context, ACTION_STOP))
        }

        fun start(context: Context) {
            Log.d(TAG, "static start")
            startServiceCompat(context, createIntent(context, ACTION_START))
        }

        /**
         * The observer is called with each value, including the current one right after
         * registration. Returning true unregisters it, so it acts as a wait until a condition
         * holds. observeForever must be called on the main thread.
         */
        fun untilStateObserver(observer: (Boolean) -> Boolean) {
            _isRun.observeForever(object : Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    val result = observer(t!!)
                    if (result)
                        _isRun.removeObserver(this)
                }
            })
        }

        private val taskRemoveCallbackList = arrayListOf<() -> Unit>()
        fun addTaskRemoveCallback(callback: () -> Unit) {
            taskRemoveCallbackList.add(callback)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")

        startForegroundService()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand ${intent?.action}")
        // A null intent or any other action leaves the state unchanged.
        when (intent?.action) {
            ACTION_START -> {
                startCapture()
            }
            ACTION_STOP -> {
                stopCapture()
            }
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so a pending start or stop is applied again.
        return START_REDELIVER_INTENT
    }

    // 앱 종료 시 콜백
    override fun onTaskRemoved(rootIntent: Intent?) {
        taskRemoveCallbackList.forEach { justTry { it() } }
        super.onTaskRemoved(rootIntent)
    }

    private fun startCapture() {
        Log.d(TAG, "startCapture")
        _isRun.postValue(true)
    }


    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Clears the flag even when the system, not stopCapture, ends the service.
        _isRun.postValue(false)
        super.onDestroy()
    }

    private fun stopCapture() {
        Log.d(TAG, "stopCapture")
        _isRun.postValue(false)
        stopSelf()
    }

    private fun startForegroundService() {
        Log.d(TAG, "startForegroundService")
        val channelId = "VideoCallService"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 알림 채널 생성 (오레오 이상)
            val serviceChannel = NotificationChannel(channelId, "VideoCall Service", NotificationManager.IMPORTANCE_LOW).apply {
                enableVibration(false)
                setSound(null, null)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(serviceChannel)
        }

        // 알림에 연결할 PendingIntent 생성: a tap opens the app's launch activity, if it has one.
        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Stays null when the package has no launch activity, which leaves the notification
        // without a tap action.
        val pendingIntent = notificationIntent?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }

        // 포그라운드 알림 생성
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            Notification.Builder(this)
        }).apply {
            setContentTitle("Now Calling..")
            setContentIntent(pendingIntent)
        }.build()

        // 서비스를 등록하지 않으면 android.app.RemoteServiceException: Context.startForegroundService() did not then call Service.startForeground() 예외가 발생함
        startForeground(1000, notification)
    }
}
