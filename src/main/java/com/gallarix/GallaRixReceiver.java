/*
 * Turns volume-key presses into media skip commands while the screen is off, and vibrates for
 * incoming calls and SMS only while the proximity sensor reads covered. onReceive sorts each
 * broadcast by its action or call-state extra. Volume changes go to the single- or double-click
 * handler. SMS and ringing register this instance as a proximity listener. Idle or off-hook stops
 * vibration and unregisters every listener. Listeners are tracked in a static list shared by all
 * instances, settings come from the default shared preferences, and a SKIP_VOLUME_EVENT flag
 * stored there carries state from one broadcast to the next.
 */
package com.gallarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class GallaRixReceiver extends BroadcastReceiver implements SensorEventListener {

    /**
     * Holds every instance that registered itself as a proximity listener. It is static so that
     * unregisterAllInstances, run on whichever instance receives the idle or off-hook broadcast,
     * reaches listeners added by other instances. Entries leave only through that call, so an SMS
     * listener that unregistered itself stays listed until then.
     */
    static List<GallaRixReceiver> registeredInstances = new ArrayList<>();

    Sensor proximitySensor;
    SensorManager sensorManager;
    Vibrator vibrator;
    AudioManager audioManager;
    Context context;

    SharedPreferences sharedPreferences;
    /**
     * "SMS" or "CALL", kept per instance so that an SMS during a ringing call leaves the call's
     * listener looping its own pattern.
     */
    String vibrateFor;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so the pattern getters, which run later from onSensorChanged, can read default
        // strings from resources.
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            // Only changes to the music stream become skips; ring, alarm and other stream changes
            // are ignored.
            if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0) == AudioManager.STREAM_MUSIC) {
                if(sharedPreferences.getBoolean("ENABLE_VOLUME_SKIPPING", false)) {
                    if(sharedPreferences.getBoolean("DOUBLE_CLICK_SKIPPING", false)) {
                        handleVolumeDblClicks(context, intent);
                    }
                    else {
                        handleVolumeSingleClick(context, intent);
                    }
                }
            }
        }
        else if("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            if(sharedPreferences.getBoolean("SMS_POCKET_ONLY_VIBRATION", false)) {
                if(audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                // Nothing is registered when the ringer is silent or the phone is already in a
                // call, so pocket vibration is added only when the phone would alert and is not in
                // use.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && AudioManager.MODE_IN_CALL != audioManager.getMode()) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    vibrateFor = "SMS";
                    // From here onSensorChanged decides when to vibrate. The instance is listed so
                    // a later idle or off-hook broadcast can unregister it.
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    registeredInstances.add(this);
                }
            }
        }
        else if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))) {
            if(sharedPreferences.getBoolean("POCKET_ONLY_VIBRATION", false)) {
                if(audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && AudioManager.MODE_IN_CALL != audioManager.getMode()) {
                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                    // CALL makes onSensorChanged loop its pattern until the sensor reads uncovered
                    // or the call leaves the ringing state.
                    vibrateFor = "CALL";
                    sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                    registeredInstances.add(this);
                }
            }
        }
        else if(TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))
                 || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))) {
            Log.d(GallaRixReceiver.class.getSimpleName(), intent.getExtras().getString(TelephonyManager.EXTRA_STATE));
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Both answering and ending a call stop any vibration and remove every listed
            // listener, including an SMS listener still waiting on the sensor.
            unregisterAllInstances(context);
            if(TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getExtras().getString(TelephonyManager.EXTRA_STATE))
                    && sharedPreferences.getBoolean("DISABLE_HEADSET_REDIAL", false)) {
                // A SecurityException from the helper is printed and swallowed so the receiver
                // still returns normally.
                try {
                    SmartPocketHelper.insertEmptyCallLog(context);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleVolumeDblClicks(Context context, Intent intent) {
        // If the previous volume broadcast led to a volume restore, the next volume broadcast is
        // consumed here: the flag is cleared and nothing else runs. Without this, the restore's
        // own volume change could be read as another press.
        if(sharedPreferences.getBoolean("SKIP_VOLUME_EVENT", false)) {
            sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", false).apply();
        }
        else {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Skipping works only with the screen off; with the screen on the presses change
            // volume normally.
            if (!power.isScreenOn()) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int prevVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                long timeNow = System.currentTimeMillis();
                // The window is stored as a string preference and parsed on every press, falling
                // back to the resource default when unset.
                int delayMillisMax = Integer.parseInt(sharedPreferences.getString("DOUBLE_CLICK_DURATION", context.getString(R.string.default_double_click_duration)));
                int delayMillisMin = 0;
                if (currentVolume > prevVolume) {
                    long lastVolumeUpTime = sharedPreferences.getLong("VolumeUpTime", 0);
                    // A double click is a second press in the same direction strictly between 0
                    // and delayMillisMax ms after the previous one. With a window of 400, presses
                    // at t=1000 and t=1300 differ by 300, so NEXT is sent. A press at t=1500 after
                    // one at t=1000 differs by 500 and only updates the timestamp.
                    if ((timeNow - lastVolumeUpTime) < delayMillisMax
                            && (timeNow - lastVolumeUpTime) > delayMillisMin) {
                        Log.d(GallaRixReceiver.class.getSimpleName(), "Double click volume up, NEXT");
                        // Media key dispatch needs API 19. Below it no skip is sent and no
                        // vibration happens, but the volume is still restored and the next
                        // broadcast still skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                            handleVolumeButtonsVibrate(context);
                        }
                        // Undoes both presses. If the first press took volume from 5 to 6 and this
                        // one from 6 to 7, prevVolume is 6 and the pre-decrement sets 5.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, --prevVolume, AudioManager.FLAG_SHOW_UI);
                        sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", true).apply();
                    }
                    // Saved on every up press, matched or not, so the next press is timed from
                    // this one.
                    sharedPreferences.edit().putLong("VolumeUpTime", timeNow).apply();
                } else if (currentVolume < prevVolume) {
                    long lastVolumeDownTime = sharedPreferences.getLong("VolumeDownTime", 0);
                    if ((timeNow - lastVolumeDownTime) < delayMillisMax
                            && (timeNow - lastVolumeDownTime) > delayMillisMin) {
                        Log.d(GallaRixReceiver.class.getSimpleName(), "Double click volume down, PREVIOUS");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                            handleVolumeButtonsVibrate(context);
                        }
                        // Mirrors the up case: presses from 5 to 4 and then 4 to 3 give prevVolume
                        // 4, raised back to 5.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ++prevVolume, AudioManager.FLAG_SHOW_UI);
                        sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", true).apply();
                    }
                    sharedPreferences.edit().putLong("VolumeDownTime", timeNow).apply();
                }
            }
        }
    }

    private void handleVolumeSingleClick(Context context, Intent intent) {
        if(sharedPreferences.getBoolean("SKIP_VOLUME_EVENT", false)) {
            sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", false).apply();
        }
        else {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!power.isScreenOn()) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
                int prevVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
                // Any unskipped press while the screen is off becomes a skip, up for next and down
                // for previous.
                if (currentVolume > prevVolume) {
                    Log.d(GallaRixReceiver.class.getSimpleName(), "Single click volume up, NEXT");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                        handleVolumeButtonsVibrate(context);
                    }
                    // Restores the pre-press value, so a press from 5 to 6 sets 5 again. The flag
                    // then drops the broadcast this restore may cause.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_SHOW_UI);
                    sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", true).apply();
                } else if (currentVolume < prevVolume) {
                    Log.d(GallaRixReceiver.class.getSimpleName(), "Single click volume down, PREVIOUS");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                        audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                        handleVolumeButtonsVibrate(context);
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, AudioManager.FLAG_SHOW_UI);
                    sharedPreferences.edit().putBoolean("SKIP_VOLUME_EVENT", true).apply();
                }
            }
        }
    }

    private void handleVolumeButtonsVibrate(Context context) {
        // A 50 ms buzz as feedback for a skip. It is on by default unless the preference is set
        // false.
        if(sharedPreferences.getBoolean("VIBRATE_ON_SKIPPING", true)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
    }

    /**
     * Cancels the vibrator before unregistering, so a looping call pattern stops even if the
     * sensor never reports uncovered.
     */
    void unregisterAllInstances(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int i=0; i<registeredInstances.size(); i++) {
            sensorManager.unregisterListener(registeredInstances.get(i));
        }
        registeredInstances.clear();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Splits on runs of non-digits, so "1000, 500" gives [1000, 500]. Leading non-digits are
     * dropped first, so they give no empty first element. This reads the context field, so
     * onReceive must have run on this instance first.
     */
    long[] getSMSVibrationPattern(SharedPreferences sharedPreferences) {
        String[] vibrationPattern = sharedPreferences.getString("SMS_VIBRATION_PATTERN", context.getString(R.string.default_sms_vibration_pattern)).replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[vibrationPattern.length];
        for (int i = 0; i < vibrationPattern.length; i++) {
            pattern[i] = Long.valueOf(vibrationPattern[i]);
        }
        return pattern;
    }

    /**
     * Same parsing as the SMS pattern but from VIBRATION_PATTERN. Android reads the array as
     * alternating off and on times starting with a delay, so "1000,500" waits 1000 ms and then
     * vibrates 500 ms.
     */
    long[] getVibrationPattern(SharedPreferences sharedPreferences) {
        String[] vibrationPattern = sharedPreferences.getString("VIBRATION_PATTERN", context.getString(R.string.default_vibration_pattern)).replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[vibrationPattern.length];
        for (int i = 0; i < vibrationPattern.length; i++) {
            pattern[i] = Long.valueOf(vibrationPattern[i]);
        }
        return pattern;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.w(GallaRixReceiver.class.getSimpleName(), "onSensorChanged:" + event.values[0]);
        // A reading of exactly 0 is treated as covered; any other value counts as uncovered.
        if(event.values[0] == 0) {
            // Vibrate the phone
            if("SMS".equals(vibrateFor)) {
                // Repeat index -1 plays the pattern once.
                vibrator.vibrate(getSMSVibrationPattern(sharedPreferences), -1);
                // SMS vibration is only a one-time vibration pack
                sensorManager.unregisterListener(this);
            }
            else {
                // Repeat index 0 loops from the start until cancel is called, either by an
                // uncovered reading here or by unregisterAllInstances.
                vibrator.vibrate(getVibrationPattern(sharedPreferences), 0);
            }
        }
        else {
            // Stop vibrating the phone
            if("SMS".equals(vibrateFor)) {
                // An uncovered reading also ends an SMS listener, so if the phone is out of the
                // pocket when the SMS arrives, it does not vibrate at all for that SMS.
                vibrator.cancel();
                sensorManager.unregisterListener(this);
            }
            else {
                vibrator.cancel();
            }
        }
    }
}
