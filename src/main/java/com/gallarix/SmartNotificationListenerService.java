/*
 * Listens for posted notifications and, for packages listed in SUPPORTED_PACKAGES, uses one
 * proximity reading to decide whether to vibrate. onNotificationPosted registers this object as a
 * sensor listener only when the screen is off, the ringer isn't silent, no call is active and the
 * TEXTS_POCKET_ONLY_VIBRATION preference is on. onSensorChanged acts on the next reading and then
 * unregisters. The vibration pattern comes from a separator-delimited preference parsed by
 * getTextsVibrationPattern. onCreate fills every manager field the callbacks use, so it must run
 * first.
 */
package com.gallarix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SmartNotificationListenerService extends NotificationListenerService implements SensorEventListener {
    /**
     * The package check uses contains on this comma-joined string, so it is a substring test
     * rather than an exact match against each entry.
     */
    public static final String SUPPORTED_PACKAGES = "com.whatsapp,com.viber.voip,com.facebook.orca";
    Vibrator vibrator;
    SensorManager sensorManager;
    Sensor proximitySensor;
    SharedPreferences sharedPreferences;
    AudioManager audioManager;
    PowerManager powerManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the default preferences store, not the file that GallaRixActivity writes through
        // its own getSharedPreferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The screen must be off for the sensor to be registered; with the screen on, nothing
        // happens for this notification.
        boolean screenOn = powerManager.isScreenOn();
        if (
                SUPPORTED_PACKAGES.contains(sbn.getPackageName())
                        && !sbn.isOngoing()
                        && !screenOn
                        && sharedPreferences.getBoolean("TEXTS_POCKET_ONLY_VIBRATION", false)
                        && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && AudioManager.MODE_IN_CALL != audioManager.getMode()
                        ) {
            Log.d("onNotificationPosted", sbn.getPackageName() + " msg, registering proximity sensor");

            // The sensor stays registered only until its first reading reaches onSensorChanged.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d("GallaRixReceiver", "onSensorChanged:" + event.values[0]);
        // A reading of 0 means an object is at the sensor, which triggers the texts pattern; any
        // other reading cancels vibration instead.
        if (event.values[0] == 0) {
            vibrator.vibrate(getTextsVibrationPattern(sharedPreferences), -1);
            // Unregistering after a single reading limits each registration to one decision,
            // either vibrate or cancel.
            sensorManager.unregisterListener(this);
        } else {
            vibrator.cancel();
            sensorManager.unregisterListener(this);
        }
    }

    long[] getTextsVibrationPattern(SharedPreferences sharedPreferences) {
        // Same parsing as GallaRixActivity.getVibrationPattern: strip the leading non-digits, then
        // split on runs of non-digits. The fallback value comes from a string resource.
        String[] vibrationPattern = sharedPreferences.getString("TEXTS_VIBRATION_PATTERN", getString(R.string.default_sms_vibration_pattern)).replaceFirst("^\\D+", "").split("\\D+");

        long[] longs = new long[vibrationPattern.length];
        for (int i = 0; i < vibrationPattern.length; i++) {
            longs[i] = Long.valueOf(vibrationPattern[i]);
        }
        return longs;
    }
}
