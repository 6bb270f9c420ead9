/*
 * Hosts the app's settings screen and keeps the stored switches in line with the permissions and
 * notification access they depend on. onCreate installs SettingsFragment, which inflates the
 * preference screen, wires the three test entries to the vibrate methods below and stores three
 * switches in static fields that the activity later reads. While resumed, the activity listens to
 * the default SharedPreferences: onSharedPreferenceChanged restores default patterns, requests
 * runtime permissions or opens the notification listener settings. onRequestPermissionsResult then
 * completes or undoes that switch change. The get...VibrationPattern methods turn the stored
 * strings into long arrays, which the test methods hand to the Vibrator.
 */
package com.gallarix;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class GallaRixPrefActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys into the default SharedPreferences; several of them are switch cases in
     * onSharedPreferenceChanged and are looked up by SettingsFragment.
     */
    public static final String POCKET_ONLY_VIBRATION = "POCKET_ONLY_VIBRATION";
    public static final String VIBRATION_PATTERN = "VIBRATION_PATTERN";
    public static final String VIBRATE_ON_SKIPPING = "VIBRATE_ON_SKIPPING";
    public static final String SKIP_VOLUME_EVENT = "SKIP_VOLUME_EVENT";
    public static final String DOUBLE_CLICK_SKIPPING = "DOUBLE_CLICK_SKIPPING";
    public static final String DOUBLE_CLICK_DURATION = "DOUBLE_CLICK_DURATION";
    public static final String ENABLE_VOLUME_SKIPPING = "ENABLE_VOLUME_SKIPPING";
    public static final String SMS_POCKET_ONLY_VIBRATION = "SMS_POCKET_ONLY_VIBRATION";
    public static final String SMS_VIBRATION_PATTERN = "SMS_VIBRATION_PATTERN";
    public static final String DISABLE_HEADSET_REDIAL = "DISABLE_HEADSET_REDIAL";
    /**
     * Request codes passed to requestPermissions and echoed back to onRequestPermissionsResult.
     * WRITE_CALL_LOG gets two codes so the result handler knows whether the switch was being
     * turned on (insert an empty call log) or off (delete empty call logs).
     */
    public static final int PERMISSION_WRITE_CALL_LOGS_ENABLE = 0;
    public static final int PERMISSION_WRITE_CALL_LOGS_DISABLE = 1;
    public static final int PERMISSION_RECEIVE_SMS_ENABLED = 2;
    public static final String TEXTS_POCKET_ONLY_VIBRATION = "TEXTS_POCKET_ONLY_VIBRATION";
    public static final String TEXTS_VIBRATION_PATTERN = "TEXTS_VIBRATION_PATTERN";


    /**
     * Set by SettingsFragment.onCreate and read by checkRequiredPermissions and
     * onRequestPermissionsResult. They stay null until the fragment has been created, and because
     * they are static they are not tied to one activity instance.
     */
    static SwitchPreference SMSVibrate;
    static SwitchPreference disableBluetoothRedials;
    static SwitchPreference textsVibrate;

    /**
     * Unchecks each switch whose requirement is missing: RECEIVE_SMS for the SMS switch,
     * WRITE_CALL_LOG for the redial switch and notification listener access for the texts switch.
     * It only ever unchecks and never checks, so a requirement granted outside the app leaves the
     * switch as the user left it.
     */
    private void checkRequiredPermissions()
    {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            SMSVibrate.setChecked(false);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED) {
            disableBluetoothRedials.setChecked(false);
        }
        if(!isNotificationServiceEnabled())
            textsVibrate.setChecked(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Using replace rather than add means a recreated activity, e.g. after rotation, ends up
        // with a single settings fragment in the content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits the listener to the time the screen
        // is in front, so changes written while paused are not handled.
        PreferenceManager.getDefaultSharedPreferences(this).
                registerOnSharedPreferenceChangeListener(this);

        // Runs on every resume. If permissions were revoked in system settings, or notification
        // access was not granted after leaving for the listener settings, the matching switch is
        // unchecked.
        checkRequiredPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called for each write to the default SharedPreferences while resumed, including this class's
     * own writes. The pattern cases return, the others break, and keys without a case are ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key)
        {
            //Handle save of vibration pattern
            // Texts share the SMS default pattern.
            case TEXTS_VIBRATION_PATTERN:
            case SMS_VIBRATION_PATTERN:
                // Stripping every non-digit leaves only an emptiness test: "0, 500, 200" becomes
                // "0500200", which only shows that at least one digit exists.
                String smsPatternSerialized = sharedPreferences.getString(key,
                        getString(R.string.default_sms_vibration_pattern)).replaceAll("\\D+", "");
                // A pattern without digits is replaced with the default, because splitting it
                // yields one empty token that Long.valueOf rejects. The rewrite fires this
                // listener again with a valid value, which returns without writing.
                if("".equals(smsPatternSerialized)) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key,
                        getString(R.string.default_sms_vibration_pattern)).apply();
                }
                return;

            // Same check for the call pattern, with its own default string.
            case VIBRATION_PATTERN:
                String patternSerialized= sharedPreferences.getString(key,
                        getString(R.string.default_vibration_pattern)).replaceAll("\\D+", "");
                if("".equals(patternSerialized)) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key,
                        getString(R.string.default_vibration_pattern)).apply();
                }
                return;

            case DISABLE_HEADSET_REDIAL:

                // Both branches need WRITE_CALL_LOG: on inserts an empty call log, off deletes
                // empty ones. Without the permission, the work moves to onRequestPermissionsResult
                // under a code that records the direction.
                boolean status = sharedPreferences.getBoolean(key, false);
                if (status) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        //request permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_CALL_LOG},
                                PERMISSION_WRITE_CALL_LOGS_ENABLE);
                    } else {
                        SmartPocketHelper.insertEmptyCallLog(this);
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        //request permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_CALL_LOG},
                                PERMISSION_WRITE_CALL_LOGS_DISABLE);
                    } else {
                        SmartPocketHelper.deleteEmptyCallLogs(this);
                    }
                }
                break;
            case TEXTS_POCKET_ONLY_VIBRATION:
                // Only turning the switch on opens the listener settings, as long as access has
                // not been granted.
                if(sharedPreferences.getBoolean(key, false) && isNotificationServiceEnabled() == false) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }
                break;
            // Only turning the switch on needs RECEIVE_SMS. When it is already granted nothing
            // else happens here, and a denial is undone in onRequestPermissionsResult.
            case SMS_POCKET_ONLY_VIBRATION:

                boolean activated = sharedPreferences.getBoolean(key, false);
                if(activated)
                {
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECEIVE_SMS)
                            != PackageManager.PERMISSION_GRANTED) {
                        //request permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.RECEIVE_SMS},
                                PERMISSION_RECEIVE_SMS_ENABLED);
                    }
                }
                break;
        }
    }


    /**
     * Reads the secure setting that lists the enabled notification listeners and reports whether
     * this package's name occurs anywhere in that string. A null setting counts as not enabled.
     */
    private boolean isNotificationServiceEnabled(){
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (flat != null) {
            return flat.contains(pkgName);
        }
        return false;
    }

    /**
     * Finishes the work that a switch change left pending. For the two call log codes, a grant
     * runs the insert or delete, and a SecurityException there is printed while the switch stays
     * as stored. A refusal or an empty result stores false and unchecks the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_CALL_LOGS_ENABLE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        SmartPocketHelper.insertEmptyCallLog(this);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                } else {
                    //Turn the setting back off without triggering the listener again
                    Toast.makeText(this, "Permission NOT granted!", Toast.LENGTH_LONG).show();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            unregisterOnSharedPreferenceChangeListener(this);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(DISABLE_HEADSET_REDIAL,
                            false).apply();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            registerOnSharedPreferenceChangeListener(this);
                    // setChecked brings the visible switch in line with the false just stored.
                    disableBluetoothRedials.setChecked(false);
                }
                return;
            }

            case PERMISSION_WRITE_CALL_LOGS_DISABLE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        SmartPocketHelper.deleteEmptyCallLogs(this);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    //Turn the setting back off without triggering the listener again
                    Toast.makeText(this, "Permission NOT granted!", Toast.LENGTH_LONG).show();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            unregisterOnSharedPreferenceChangeListener(this);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(DISABLE_HEADSET_REDIAL,
                            false).apply();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            registerOnSharedPreferenceChangeListener(this);
                    disableBluetoothRedials.setChecked(false);
                }
                return;
            }

            // Unlike the call log codes, this case tests for an explicit denial. An empty result
            // from a cancelled request therefore leaves the SMS switch on.
            case PERMISSION_RECEIVE_SMS_ENABLED: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    //Turn the setting back off without triggering the listener again
                    Toast.makeText(this, "Permission NOT granted!", Toast.LENGTH_LONG).show();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            unregisterOnSharedPreferenceChangeListener(this);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SMS_POCKET_ONLY_VIBRATION,
                            false).apply();
                    PreferenceManager.getDefaultSharedPreferences(this).
                            registerOnSharedPreferenceChangeListener(this);
                    SMSVibrate.setChecked(false);
                }
                return;
            }
        }
    }

    /**
     * Builds the screen from R.xml.preferences. Each findPreference result is used without a null
     * check, so every key looked up here must exist in that resource.
     */
    public static class SettingsFragment extends PreferenceFragment  {


        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            Preference testPattern = findPreference("TEST_VIBRATION_PATTERN");
            testPattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The cast ties this fragment to GallaRixPrefActivity as its host.
                    GallaRixPrefActivity activity = (GallaRixPrefActivity)getActivity();
                    activity.testVibrationPattern();
                    return true;
                }

            });

            Preference testSMSPattern = findPreference("TEST_SMS_VIBRATION_PATTERN");
            testSMSPattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    GallaRixPrefActivity activity = (GallaRixPrefActivity)getActivity();
                    activity.testSMSVibrationPattern();
                    return true;
                }

            });

            Preference testTextsPattern = findPreference("TEST_TEXTS_VIBRATION_PATTERN");
            testTextsPattern.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    GallaRixPrefActivity activity = (GallaRixPrefActivity)getActivity();
                    activity.testTextsVibrationPattern();
                    return true;
                }

            });

            // Below Android 4.4 (KITKAT) the volume button group is greyed out and its title is
            // marked as unsupported. On newer versions it is left untouched.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                //Disable Skip Button Settings

                Preference volumeControls = findPreference("VOLUME_BUTTONS");
                volumeControls.setTitle(volumeControls.getTitle() + " (Not Supported)");
                volumeControls.setEnabled(false);
            }

            // The three switches are published to the static fields here. Each one starts
            // unchecked when its requirement is missing, matching what checkRequiredPermissions
            // enforces on every resume.
            SMSVibrate = (SwitchPreference) findPreference(SMS_POCKET_ONLY_VIBRATION);
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECEIVE_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                SMSVibrate.setChecked(false);
            }

            disableBluetoothRedials = (SwitchPreference) findPreference(DISABLE_HEADSET_REDIAL);
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                disableBluetoothRedials.setChecked(false);
            }

            textsVibrate = (SwitchPreference) findPreference(TEXTS_POCKET_ONLY_VIBRATION);

            // getActivity is cast to this activity to reach its private notification listener
            // check.
            GallaRixPrefActivity activity = (GallaRixPrefActivity)getActivity();
            if(activity.isNotificationServiceEnabled() == false)
                textsVibrate.setChecked(false);

        }

    }

    /**
     * Plays the stored SMS pattern once; the repeat index of -1 tells Vibrator not to loop.
     */
    void testSMSVibrationPattern()
    {
        final long[] pattern = getSMSVibrationPattern();

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern,-1);
    }

    /**
     * Plays the stored texts pattern once, without looping.
     */
    void testTextsVibrationPattern()
    {
        final long[] pattern = getTextsVibrationPattern();

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(pattern,-1);
    }

    /**
     * Plays the call pattern three times back to back by copying it into an array three times as
     * long. For example, [0, 500, 200] becomes [0, 500, 200, 0, 500, 200, 0, 500, 200], which is
     * then vibrated once. Entries alternate off and on durations across the whole array, so the
     * copies keep the original roles only when the pattern length is even.
     */
    void testVibrationPattern()
    {
        final long[] pattern = getVibrationPattern();

        final int waves = 3;

        long[] concatenedPattern = new long[pattern.length * waves];

        int idx = 0;

        for(int wave = 0; wave < waves; ++wave)
        {
            for(int i = 0; i < pattern.length; ++i)
            {
                concatenedPattern[idx++] = pattern[i];
            }
        }

        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(concatenedPattern,-1);
    }

    /**
     * Reads the call pattern, falling back to the default string when it is unset. Trailing
     * non-digits yield no token because split drops trailing empty strings: "100, 200," gives
     * [100, 200]. A value with no digit at all parses to one empty token, which
     * onSharedPreferenceChanged overwrites with the default. A digit run beyond the range of long
     * also makes Long.valueOf throw.
     */
    long[] getVibrationPattern()
    {
        String patternSerialized = PreferenceManager.getDefaultSharedPreferences(this).
                getString(VIBRATION_PATTERN, getString(R.string.default_vibration_pattern));
        // Any run of non-digits separates values, e.g. "0, 500, 200" gives [0, 500, 200]. Leading
        // non-digits are dropped first, or the first token would be empty and Long.valueOf throw
        // NumberFormatException.
        String[] patternAsStrings = patternSerialized.replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[patternAsStrings.length];
        for(int i = 0; i < patternAsStrings.length; ++i)
        {
            pattern[i] = Long.valueOf(patternAsStrings[i]);
        }

        return pattern;
    }

    /**
     * Same parsing as getVibrationPattern, applied to the SMS pattern and its default.
     */
    long[] getSMSVibrationPattern()
    {
        String patternSerialized = PreferenceManager.getDefaultSharedPreferences(this).
                getString(SMS_VIBRATION_PATTERN,
                getString(R.string.default_sms_vibration_pattern));
        String[] patternAsStrings = patternSerialized.replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[patternAsStrings.length];
        for(int i = 0; i < patternAsStrings.length; ++i)
        {
            pattern[i] = Long.valueOf(patternAsStrings[i]);
        }

        return pattern;
    }

    /**
     * Same parsing for the texts pattern, which falls back to the SMS default string rather than a
     * string of its own.
     */
    long[] getTextsVibrationPattern()
    {
        String patternSerialized = PreferenceManager.getDefaultSharedPreferences(this).
                getString(TEXTS_VIBRATION_PATTERN,
                getString(R.string.default_sms_vibration_pattern));
        String[] patternAsStrings = patternSerialized.replaceFirst("^\\D+", "").split("\\D+");
        long[] pattern = new long[patternAsStrings.length];
        for(int i = 0; i < patternAsStrings.length; ++i)
        {
            pattern[i] = Long.valueOf(patternAsStrings[i]);
        }

        return pattern;
    }

}
