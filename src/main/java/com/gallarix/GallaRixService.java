/*
 * Runs a call-state listener that, while a call rings with the ringer not silent, watches the
 * proximity sensor and loops a vibration pattern only while the sensor reads covered. Answering,
 * ending or any other non-ringing state stops sensing and vibration. A KEY_IN_CALL flag in the
 * service's private preferences is set on off-hook and cleared on idle, so a call ringing while
 * another is in progress gets no pocket vibration. Creation records serviceStarted both in that
 * file and in a static field. Destruction stops the call-state listener, sensing and vibration.
 */
package com.gallarix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class GallaRixService extends Service implements SensorEventListener {

    boolean isRinging = false;
    PhoneStateListener phoneStateListener;
    TelephonyManager telephonyManager;
    SensorManager sensorManager;
    Sensor proximitySensor;
    Vibrator vibrator;
    AudioManager audioManager;
    static boolean serviceStarted;
    SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // commit writes synchronously, so the value is stored before the next line reads it
            // back.
            getSharedPreferences().edit().putBoolean("serviceStarted", true).commit();
            serviceStarted = true;
            Log.w("GallaRixActivity", "Starting service...");
            Log.w("GallaRixActivity", "serviceStarted:" + getSharedPreferences().getBoolean("serviceStarted", false));
            // Listen to Call Events:
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    handleCallStateChanges(state, incomingNumber);
                }
            };
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
            // Last, since listening may report the current call state at once.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch(Exception e) {
            // Any exception during setup is only logged, and the service keeps whatever fields
            // were set before it.
            Log.e("GallaRixActivity", e.toString());
        }
    }

    private void handleCallStateChanges(int state, String incomingNumber) {
        Log.w("GallaRixActivity", "state:" + state);

        // All three conditions must hold to start sensing. A ringing call that fails one, for
        // example with the ringer silent, falls to the final else and stops any sensing instead.
        if (state == TelephonyManager.CALL_STATE_RINGING
                && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                && !getSharedPreferences().getBoolean("KEY_IN_CALL", false)) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            isRinging = true;
        }
        else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Set before stopping, so RINGING reports during this call are ignored until IDLE
            // clears the flag.
            getSharedPreferences().edit().putBoolean("KEY_IN_CALL", true).commit();
            handleNotRingingState();
        }
        else if (state == TelephonyManager.CALL_STATE_IDLE) {
            getSharedPreferences().edit().putBoolean("KEY_IN_CALL", false).commit();
            handleNotRingingState();
        }
        else {
            handleNotRingingState();
        }
        Log.w("GallaRixActivity", "KEY_IN_CALL:" + getSharedPreferences().getBoolean("KEY_IN_CALL", false));
    }

    private void handleNotRingingState() {
        isRinging = false;
        // Stop sensing
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.unregisterListener(this, proximitySensor);
        // Vibrator might still be running if the conditions were tripped
        vibrator.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // LISTEN_NONE stops call-state callbacks, so no new sensing starts after the service is
        // gone.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        sensorManager.unregisterListener(this);
        vibrator.cancel();
        Log.w("GallaRixActivity", "service stopped");
    }

    SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null) {
            // A private file named "GallaRixActivity", separate from the default preferences
            // the receiver reads, so keys are not shared between the two.
            sharedPreferences = getSharedPreferences("GallaRixActivity", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // This method will be fired whenever the sensor below the earpiece has detected a change
        if(event.values[0] == 0) {
            Log.w("GallaRixActivity", "getStreamVolume(STREAM_RING):" + audioManager.getStreamVolume(AudioManager.STREAM_RING));
            // Only vibrate if the call has not been picked up
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                // Vibrate the phone
                vibrator.vibrate(getVibrationPattern(), 0);
            }
        }
        else {
            // Stop vibrating the phone
            vibrator.cancel();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    long[] getVibrationPattern() {
        // Reads the service's private preferences, not the receiver's default ones. The default
        // "1000,500" gives [1000, 500], looped from index 0 in onSensorChanged. Leading non-digits
        // are stripped first so they add no empty element.
        String[] vibrationPattern = getSharedPreferences().getString("vibrationPattern", "1000,500").replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[vibrationPattern.length];
        for (int i = 0; i < vibrationPattern.length; i++) {
            pattern[i] = Long.valueOf(vibrationPattern[i]);
        }
        return pattern;
    }
}
