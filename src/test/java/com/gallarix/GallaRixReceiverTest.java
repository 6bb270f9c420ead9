package com.gallarix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Broadcasts reach the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class GallaRixReceiverTest {

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audioManager;
    private ShadowAudioManager audio;
    private ShadowSensorManager sensors;
    private ShadowVibrator vibrator;
    private Sensor proximity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio = shadowOf(audioManager);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void volume(int stream, int previous, int current) {
        send(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", current));
    }

    private void phoneState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void proximity(float value) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{value}).build());
    }

    private void assertSkipped(int keyCode, int volume) {
        List<KeyEvent> keys = audio.getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
        assertEquals(keyCode, keys.get(0).getKeyCode());
        assertEquals(keyCode, keys.get(1).getKeyCode());
        assertEquals(volume, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(prefs.getBoolean(GallaRixPrefActivity.SKIP_VOLUME_EVENT, false));
        audio.clearDispatchedMediaKeyEvents();
    }

    @Test
    public void singleClickSkipsWhileTheScreenIsOff() {
        prefs.edit().putBoolean(GallaRixPrefActivity.ENABLE_VOLUME_SKIPPING, true).apply();

        volume(AudioManager.STREAM_MUSIC, 5, 6);
        assertSkipped(KeyEvent.KEYCODE_MEDIA_NEXT, 5);
        assertEquals(50, vibrator.getMilliseconds());
        volume(AudioManager.STREAM_MUSIC, 6, 5);
        assertTrue(audio.getDispatchedMediaKeyEvents().isEmpty());
        assertFalse(prefs.getBoolean(GallaRixPrefActivity.SKIP_VOLUME_EVENT, true));

        volume(AudioManager.STREAM_MUSIC, 5, 4);
        assertSkipped(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 5);
        volume(AudioManager.STREAM_MUSIC, 4, 5);

        volume(AudioManager.STREAM_RING, 5, 6);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        volume(AudioManager.STREAM_MUSIC, 5, 6);
        assertTrue(audio.getDispatchedMediaKeyEvents().isEmpty());
    }

    /** The receiver times presses by the wall clock, with the default 400 ms window. */
    @Test
    public void doubleClickSkipsOnlyForTwoQuickPresses() throws InterruptedException {
        prefs.edit().putBoolean(GallaRixPrefActivity.ENABLE_VOLUME_SKIPPING, true)
                .putBoolean(GallaRixPrefActivity.DOUBLE_CLICK_SKIPPING, true).apply();

        volume(AudioManager.STREAM_MUSIC, 5, 6);
        assertTrue(audio.getDispatchedMediaKeyEvents().isEmpty());
        Thread.sleep(50);
        volume(AudioManager.STREAM_MUSIC, 6, 7);
        assertSkipped(KeyEvent.KEYCODE_MEDIA_NEXT, 5);
        volume(AudioManager.STREAM_MUSIC, 7, 5);

        Thread.sleep(500);
        volume(AudioManager.STREAM_MUSIC, 5, 6);
        assertTrue(audio.getDispatchedMediaKeyEvents().isEmpty());

        volume(AudioManager.STREAM_MUSIC, 6, 5);
        Thread.sleep(50);
        volume(AudioManager.STREAM_MUSIC, 5, 4);
        assertSkipped(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 6);
    }

    @Test
    public void smsInThePocketVibratesItsPatternOnce() {
        prefs.edit().putBoolean(GallaRixPrefActivity.SMS_POCKET_ONLY_VIBRATION, true)
                .putString(GallaRixPrefActivity.SMS_VIBRATION_PATTERN, "100,200").apply();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");

        send(sms);
        assertEquals(1, sensors.getListeners().size());
        proximity(0);
        assertArrayEquals(new long[]{100, 200}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        assertTrue(sensors.getListeners().isEmpty());

        send(sms);
        proximity(3);
        assertFalse(vibrator.isVibrating());
        assertTrue(sensors.getListeners().isEmpty());

        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        send(sms);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void ringingInThePocketLoopsUntilAnswered() {
        prefs.edit().putBoolean(GallaRixPrefActivity.POCKET_ONLY_VIBRATION, true)
                .putString(GallaRixPrefActivity.VIBRATION_PATTERN, "300,100").apply();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(1, sensors.getListeners().size());
        proximity(0);
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[]{300, 100}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(vibrator.isVibrating());
        assertTrue(sensors.getListeners().isEmpty());

        prefs.edit().putString(GallaRixPrefActivity.VIBRATION_PATTERN, " 250, 50").apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        proximity(0);
        assertArrayEquals(new long[]{250, 50}, vibrator.getPattern());
    }

    @Test
    public void idleInsertsTheEmptyCallLogEntryOnlyWithRedialDisabled() {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(resolver.getInsertStatements().isEmpty());

        prefs.edit().putBoolean(GallaRixPrefActivity.DISABLE_HEADSET_REDIAL, true).apply();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallLog.Calls.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(CallLog.Calls.NUMBER));
    }
}
