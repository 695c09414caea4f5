/*
 * Alerts the driver that location updates have stopped, waking the screen and showing over the
 * lock screen. On creation it sends a log through StatusServiceModelView, then takes one of three
 * paths. On a securely locked device it shows a blocking dialog and sounds a looping alarm until
 * the user confirms. On an interactive screen it plays the notification sound and goes straight on
 * to LoginActivity. Otherwise it just closes. Any alarm started here is stopped in onDestroy,
 * which finishing in startApp triggers.
 */
package com.fenrolix.taxista.activities

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.fenrolix.taxista.ApplicationClass
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.PhoneConfiguration
import com.fenrolix.taxista.Utils.Utility
import com.fenrolix.taxista.items.Logs
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.login.LoginActivity

class AlertPositionsOff : AppCompatActivity() {

    private var mPlayer: MediaPlayer? = null
    private var mAudioManager: AudioManager? = null
    private var powerManager: PowerManager? = null
    private var keyguardManager: KeyguardManager? = null
    private var modelView: StatusServiceModelView? = null
    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(StatusServiceModelView::class.java)
        keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        showOnScreenLook()
        sendLog()
        // The lock check comes first, so a locked device with a lit screen gets the dialog and
        // alarm rather than the short notification path. Both sound paths skip playback while
        // Utility.isInCall reports a call.
        when {
            isDeviceLocked() -> {
                AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle("${getString(R.string.app_name)}: ${getString(R.string.location_off_inactive)}")
                    .setMessage(getString(R.string.error_location_long_time))
                    .setIcon(R.drawable.ic_warning_red_500_24dp)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        if (dialogInterface != null && !isFinishing) {
                            dialogInterface.dismiss()
                            startApp()
                        }
                    }.create().show()
                if(!Utility.isInCall(this)) createMPlayer()
            }
            powerManager?.isInteractive == true -> {
                try {
                    if(!Utility.isInCall(this)) {
                        val alerta = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        RingtoneManager.getRingtone(this, alerta).play()
                    }
                } catch (e: Throwable) {
                    Log.e("PositionTaxiService", e.message.toString())
                }
                startApp()
            }
            else -> finish()
        }
    }

    private fun sendLog() {
        val packageInfo = PhoneConfiguration(this@AlertPositionsOff).parameterConfiguration
        val logs = Logs("Aviso por desconexión de GPS.", packageInfo)
        // The result is only logged on success; failures are ignored and the alert goes ahead
        // either way. Observing with this activity as owner stops delivery once it is destroyed.
        modelView?.sendLog(logs)?.observe(this, androidx.lifecycle.Observer { resource ->
            if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                Log.i("AlertPositionsOff", "Success")
            }
        })
    }

    /**
     * The device counts as locked only when the lock is also secure, so a swipe-only lock falls
     * through to the interactive or finish paths. When Utility.isAndroidM() is false, the older
     * keyguard checks are used.
     */
    private fun isDeviceLocked(): Boolean = when {
        Utility.isAndroidM() -> {
            keyguardManager?.isDeviceLocked == true && keyguardManager?.isDeviceSecure == true
        }
        else -> {
            keyguardManager?.isKeyguardLocked == true && keyguardManager?.isKeyguardSecure == true
        }
    }

    /**
     * From Android 8.1, the activity's own show-when-locked and turn-screen-on settings are used,
     * and the keyguard is asked to dismiss with no callback. Older versions set the equivalent
     * window flags instead.
     */
    private fun showOnScreenLook() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 -> {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            keyguardManager?.requestDismissKeyguard(this, null)
        }
        else -> {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun createMPlayer() {
        Utility.setVibrate(this, 600)
        // Any earlier player is released first so repeated calls do not leave one behind. The
        // error handler likewise stops, resets and frees the player and clears the field.
        mPlayer?.release()
        mPlayer = MediaPlayer()
        mPlayer?.setOnErrorListener { mp, _, _ ->
            mp.stop()
            mp.reset()
            mp.release()
            mPlayer = null
            true
        }
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamVolumeM = mAudioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        val streamVolumeA = mAudioManager?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0
        // The warning appears only when both streams are at 2 or below. For example, music 1 with
        // alarm 5 gives no toast but still takes the ringtone path below, while music 5 uses the
        // looping MediaPlayer whatever the alarm volume.
        if (streamVolumeM <= 2 && streamVolumeA <= 2) Utility.longToast(this, R.string.volume_up_alarm)
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        if (alarmUri != null) {
            if (streamVolumeM <= 2) {
                try {
                    ringtone = RingtoneManager.getRingtone(this, alarmUri)
                    ringtone?.play()
                } catch (e: Throwable) {
                    Log.e("PositionTaxiService", e.message.toString())
                }
            }
            else {
                if (Utility.isAndroidO()) mPlayer?.setAudioAttributes(
                    AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                else mPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                try {
                    // The prepared listener is set before prepareAsync so playback starts as soon
                    // as asynchronous preparation ends. Looping keeps the alarm going until
                    // stopAlarmSound releases the player.
                    mPlayer?.setOnPreparedListener { mPlayer?.start() }
                    mPlayer?.setDataSource(this, alarmUri)
                    mPlayer?.isLooping = true
                    mPlayer?.prepareAsync()
                } catch (e: Throwable) {
                    Log.e("AlertPositionOff", e.message.toString())
                    ApplicationClass.crashlytics.recordException(e)
                }
            }
        }
    }

    private fun stopAlarmSound() {
        // A player still preparing, or never started, is released as well.
        if (mPlayer?.isPlaying == true) {
            mPlayer?.stop()
            mPlayer?.reset()
        }
        mPlayer?.release()
        mPlayer = null
        // The ringtone is stopped and dropped only if it is still playing; one that has already
        // ended stays referenced.
        if (ringtone?.isPlaying == true) {
            ringtone?.stop()
            ringtone = null
        }
    }

    private fun startApp() {
        Intent(this, LoginActivity::class.java).run {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
        // Finishing right after launching the login screen removes the alert from the back stack
        // and, through onDestroy, stops any alarm still sounding.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAlarmSound()
    }
}
