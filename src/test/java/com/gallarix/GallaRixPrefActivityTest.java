package com.gallarix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.CallLog;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GallaRixPrefActivityTest {

    private static final String[] SWITCHES_NEEDING_ACCESS = {
            GallaRixPrefActivity.SMS_POCKET_ONLY_VIBRATION,
            GallaRixPrefActivity.DISABLE_HEADSET_REDIAL,
            GallaRixPrefActivity.TEXTS_POCKET_ONLY_VIBRATION};

    private Application app;
    private SharedPreferences prefs;
    private GallaRixPrefActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void open() {
        activity = Robolectric.buildActivity(GallaRixPrefActivity.class).setup().get();
        fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private SwitchPreference switchOf(String key) {
        return (SwitchPreference) fragment.findPreference(key);
    }

    private void click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private void storeSwitchesOn() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SWITCHES_NEEDING_ACCESS) {
            editor.putBoolean(key, true);
        }
        editor.apply();
    }

    private void grantAccess() {
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_CALL_LOG);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + SmartNotificationListenerService.class.getName());
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Vibrator.class));
    }

    @Test
    public void screenShowsEveryPreferenceAndTurnsOffSwitchesWithoutAccess() {
        storeSwitchesOn();
        open();
        for (String key : new String[]{"POCKET_ONLY_VIBRATION", "VIBRATION_PATTERN",
                "TEST_VIBRATION_PATTERN", "SMS_VIBRATION_PATTERN", "TEST_SMS_VIBRATION_PATTERN",
                "TEXTS_VIBRATION_PATTERN", "TEST_TEXTS_VIBRATION_PATTERN", "VOLUME_BUTTONS",
                "ENABLE_VOLUME_SKIPPING", "DOUBLE_CLICK_SKIPPING", "DOUBLE_CLICK_DURATION",
                "VIBRATE_ON_SKIPPING"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        for (String key : SWITCHES_NEEDING_ACCESS) {
            assertFalse(key, switchOf(key).isChecked());
            assertFalse(key, prefs.getBoolean(key, true));
        }

        grantAccess();
        storeSwitchesOn();
        open();
        for (String key : SWITCHES_NEEDING_ACCESS) {
            assertTrue(key, switchOf(key).isChecked());
        }
    }

    @Test
    public void blankPatternsAreReplacedWithTheirDefaults() {
        open();
        prefs.edit().putString(GallaRixPrefActivity.VIBRATION_PATTERN, " ").apply();
        assertEquals(app.getString(R.string.default_vibration_pattern),
                prefs.getString(GallaRixPrefActivity.VIBRATION_PATTERN, null));
        prefs.edit().putString(GallaRixPrefActivity.SMS_VIBRATION_PATTERN, "").apply();
        assertEquals(app.getString(R.string.default_sms_vibration_pattern),
                prefs.getString(GallaRixPrefActivity.SMS_VIBRATION_PATTERN, null));
        prefs.edit().putString(GallaRixPrefActivity.TEXTS_VIBRATION_PATTERN, "").apply();
        assertEquals(app.getString(R.string.default_sms_vibration_pattern),
                prefs.getString(GallaRixPrefActivity.TEXTS_VIBRATION_PATTERN, null));
        prefs.edit().putString(GallaRixPrefActivity.VIBRATION_PATTERN, ", ").apply();
        assertEquals(app.getString(R.string.default_vibration_pattern),
                prefs.getString(GallaRixPrefActivity.VIBRATION_PATTERN, null));
        prefs.edit().putString(GallaRixPrefActivity.VIBRATION_PATTERN, "70, 30").apply();
        assertEquals("70, 30", prefs.getString(GallaRixPrefActivity.VIBRATION_PATTERN, null));
    }

    @Test
    public void testButtonsVibrateTheirPatterns() {
        prefs.edit().putString(GallaRixPrefActivity.VIBRATION_PATTERN, "100,200")
                .putString(GallaRixPrefActivity.SMS_VIBRATION_PATTERN, "30,60").apply();
        open();
        click("TEST_VIBRATION_PATTERN");
        assertArrayEquals(new long[]{100, 200, 100, 200, 100, 200}, vibrator().getPattern());
        assertEquals(-1, vibrator().getRepeat());
        click("TEST_SMS_VIBRATION_PATTERN");
        assertArrayEquals(new long[]{30, 60}, vibrator().getPattern());
        click("TEST_TEXTS_VIBRATION_PATTERN");
        assertArrayEquals(new long[]{0, 300, 200, 300}, vibrator().getPattern());
        assertEquals(-1, vibrator().getRepeat());
        prefs.edit().putString(GallaRixPrefActivity.TEXTS_VIBRATION_PATTERN, " 40, 80").apply();
        click("TEST_TEXTS_VIBRATION_PATTERN");
        assertArrayEquals(new long[]{40, 80}, vibrator().getPattern());
    }

    @Test
    public void redialSwitchInsertsAndDeletesTheEmptyEntry() {
        grantAccess();
        open();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        switchOf(GallaRixPrefActivity.DISABLE_HEADSET_REDIAL).setChecked(true);
        assertEquals("", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(CallLog.Calls.NUMBER));
        switchOf(GallaRixPrefActivity.DISABLE_HEADSET_REDIAL).setChecked(false);
        assertArrayEquals(new String[]{""}, resolver.getDeleteStatements().get(0).getSelectionArgs());
    }

    @Test
    public void deniedPermissionsTurnTheirSwitchesBackOffWithoutAskingAgain() {
        open();
        for (String key : new String[]{GallaRixPrefActivity.DISABLE_HEADSET_REDIAL,
                GallaRixPrefActivity.SMS_POCKET_ONLY_VIBRATION}) {
            switchOf(key).setChecked(true);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Permission NOT granted!", ShadowToast.getTextOfLatestToast());
            assertFalse(key, prefs.getBoolean(key, true));
            assertFalse(key, switchOf(key).isChecked());
            assertSame(request, shadowOf(activity).getLastRequestedPermission());
        }
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void smsSwitchAsksForReceiveSmsAndStaysOnWhenTheRequestIsCancelled() {
        open();
        switchOf(GallaRixPrefActivity.SMS_POCKET_ONLY_VIBRATION).setChecked(true);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GallaRixPrefActivity.PERMISSION_RECEIVE_SMS_ENABLED, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertTrue(prefs.getBoolean(GallaRixPrefActivity.SMS_POCKET_ONLY_VIBRATION, false));
    }

    @Test
    public void messengerSwitchOpensListenerSettingsOnlyWithoutAccess() {
        open();
        switchOf(GallaRixPrefActivity.TEXTS_POCKET_ONLY_VIBRATION).setChecked(true);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());

        grantAccess();
        switchOf(GallaRixPrefActivity.TEXTS_POCKET_ONLY_VIBRATION).setChecked(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
