package com.gallarix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GallaRixServiceTest {

    private GallaRixService service;
    private SharedPreferences prefs;
    private ShadowSensorManager sensors;
    private ShadowTelephonyManager telephony;
    private ShadowVibrator vibrator;
    private Sensor proximity;

    @Before
    public void createService() {
        Application app = RuntimeEnvironment.getApplication();
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        prefs = app.getSharedPreferences("GallaRixActivity", 0);
        prefs.edit().putString("vibrationPattern", "200,600").apply();
        service = Robolectric.buildService(GallaRixService.class).create().get();
    }

    private void proximity(float value) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{value}).build());
    }

    @Test
    public void ringingInThePocketLoopsThePatternUntilAnsweredOrIdle() {
        assertTrue(prefs.getBoolean("serviceStarted", false));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(sensors.hasListener(service));

        proximity(0);
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[]{200, 600}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        proximity(5);
        assertFalse(vibrator.isVibrating());
        proximity(0);

        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(prefs.getBoolean(GallaRixActivity.KEY_IN_CALL, false));
        assertFalse(sensors.hasListener(service));
        assertFalse(vibrator.isVibrating());

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(prefs.getBoolean(GallaRixActivity.KEY_IN_CALL, true));
    }

    @Test
    public void stoppingTheServiceWhileRingingStopsSensing() {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        service.onDestroy();
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void ringingDuringACallDoesNotSense() {
        prefs.edit().putBoolean(GallaRixActivity.KEY_IN_CALL, true).apply();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(sensors.hasListener(service));
    }
}
