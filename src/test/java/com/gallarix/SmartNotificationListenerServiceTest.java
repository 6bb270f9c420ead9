package com.gallarix;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartNotificationListenerServiceTest {

    private SmartNotificationListenerService listener;
    private ShadowSensorManager sensors;
    private Sensor proximity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(GallaRixPrefActivity.TEXTS_POCKET_ONLY_VIBRATION, true)
                .putString(GallaRixPrefActivity.TEXTS_VIBRATION_PATTERN, "50,250").apply();
        listener = Robolectric.buildService(SmartNotificationListenerService.class).create().get();
    }

    private StatusBarNotification post(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
    }

    @Test
    public void messengerPostInThePocketVibratesTheTextsPatternOnce() {
        listener.onNotificationPosted(post("com.unknown.app"));
        assertFalse(sensors.hasListener(listener));

        listener.onNotificationPosted(post("com.whatsapp"));
        assertTrue(sensors.hasListener(listener));
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication()
                .getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{50, 250}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertFalse(sensors.hasListener(listener));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(GallaRixPrefActivity.TEXTS_VIBRATION_PATTERN, " 60, 120").apply();
        listener.onNotificationPosted(post("com.viber.voip"));
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        assertArrayEquals(new long[]{60, 120}, shadowOf(vibrator).getPattern());
    }
}
