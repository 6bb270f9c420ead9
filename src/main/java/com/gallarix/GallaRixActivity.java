/*
 * Settings screen that keeps its toggles in a private preferences file and starts or stops
 * GallaRixService from the main switch. init inflates the layout, reads every switch's saved state
 * and attaches the click listeners that write changes back. It runs from both onCreate and
 * onResume, so the switches are re-read from preferences each time the screen returns. The redial
 * switch may request WRITE_CALL_LOG, and onRequestPermissionsResult then either calls
 * SmartPocketHelper or turns the setting back off. Vibration patterns are stored as
 * comma-separated millisecond values and parsed back into long arrays by getVibrationPattern for
 * the test menu item.
 */
package com.gallarix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class GallaRixActivity extends Activity {
    public static final boolean DEBUG = true;
    SharedPreferences sharedPreferences;
    public static final String KEY_IN_CALL = "KEY_IN_CALL";

    BroadcastReceiver receiver;
    /**
     * Static, so it is shared by every instance of the activity. It mirrors the "serviceStarted"
     * preference: init loads it and handleStartStop updates it.
     */
    static boolean serviceStarted;
    Switch switchGallaRix;
    Vibrator vibrator;
    Switch switchDisableHeadsetRedial;
    AudioManager audioManager;
    /**
     * Static, and reassigned on every init call, so it always points at the most recently inflated
     * layout.
     */
    static TextView txtDebug;
    public static final String DOUBLE_CLICK_SKIP_TRACK = "DOUBLE_CLICK_SKIP_TRACK";
    public static final String SINGLE_CLICK_SKIP_TRACK = "SINGLE_CLICK_SKIP_TRACK";

    public static final String DISABLE_HEADSET_REDIAL = "DISABLE_HEADSET_REDIAL";
    Switch switchDoubleClickSkipTrack;
    Switch switchSingleClickSkipTrack;

    private void init() {
        setContentView(R.layout.main);

        // Reading the persisted flag lets the switch show the last start or stop choice even after
        // the process has been restarted.
        serviceStarted = getSharedPreferences().getBoolean("serviceStarted", false);
        switchGallaRix = (Switch) findViewById(R.id.switchGallaRix);
        switchGallaRix.setChecked(serviceStarted);
        // A click listener is used rather than a checked-change listener, so the setChecked call
        // just above does not start or stop the service.
        switchGallaRix.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleStartStop();
            }
        });


        switchDisableHeadsetRedial = (Switch) findViewById(R.id.switchDisableHeadsetRedial);
        switchDisableHeadsetRedial.setChecked(getSharedPreferences().getBoolean(DISABLE_HEADSET_REDIAL, false));
        switchDisableHeadsetRedial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onClick fires after the switch has already toggled, so isChecked is the new
                // state. The preference is saved before the permission check, which is why a
                // denial has to undo it in onRequestPermissionsResult.
                if (switchDisableHeadsetRedial.isChecked()) {
                    getSharedPreferences().edit().putBoolean(DISABLE_HEADSET_REDIAL, true).apply();
                    // The request code passed here tells onRequestPermissionsResult which helper
                    // call to make once the permission is granted.
                    if (ActivityCompat.checkSelfPermission(GallaRixActivity.this,
                            Manifest.permission.WRITE_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(GallaRixActivity.this,
                                new String[]{Manifest.permission.WRITE_CALL_LOG},
                                PERMISSION_WRITE_CALL_LOGS_ENABLE);
                    } else {
                        SmartPocketHelper.insertEmptyCallLog(GallaRixActivity.this);
                    }
                } else {
                    getSharedPreferences().edit().putBoolean(DISABLE_HEADSET_REDIAL, false).apply();
                    if (ActivityCompat.checkSelfPermission(GallaRixActivity.this,
                            Manifest.permission.WRITE_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(GallaRixActivity.this,
                                new String[]{Manifest.permission.WRITE_CALL_LOG},
                                PERMISSION_WRITE_CALL_LOGS_DISABLE);
                    } else {
                        SmartPocketHelper.deleteEmptyCallLogs(GallaRixActivity.this);
                    }
                }
            }
        });


        switchDoubleClickSkipTrack = (Switch) findViewById(R.id.switchDblClickSkipTrack);
        switchDoubleClickSkipTrack.setChecked(getSharedPreferences().getBoolean(DOUBLE_CLICK_SKIP_TRACK, false));
        switchDoubleClickSkipTrack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Double-click and single-click skip are mutually exclusive. Turning this one on
                // clears the other in both the UI and the preferences.
                if (switchDoubleClickSkipTrack.isChecked()) {
                    getSharedPreferences().edit().putBoolean(DOUBLE_CLICK_SKIP_TRACK, true).apply();

                    // setChecked does not fire the other switch's click listener, so its
                    // preference must be cleared explicitly on the next line.
                    switchSingleClickSkipTrack.setChecked(false);
                    getSharedPreferences().edit().putBoolean(SINGLE_CLICK_SKIP_TRACK, false).apply();
                } else {
                    getSharedPreferences().edit().putBoolean(DOUBLE_CLICK_SKIP_TRACK, false).apply();
                }
            }
        });

        switchSingleClickSkipTrack = (Switch) findViewById(R.id.switchSingleClickSkipTrack);
        switchSingleClickSkipTrack.setChecked(getSharedPreferences().getBoolean(SINGLE_CLICK_SKIP_TRACK, false));
        switchSingleClickSkipTrack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the double-click handler: turning single-click on forces double-click
                // off in the UI and in the preferences.
                if (switchSingleClickSkipTrack.isChecked()) {
                    getSharedPreferences().edit().putBoolean(SINGLE_CLICK_SKIP_TRACK, true).apply();

                    switchDoubleClickSkipTrack.setChecked(false);
                    getSharedPreferences().edit().putBoolean(DOUBLE_CLICK_SKIP_TRACK, false).apply();
                } else {
                    getSharedPreferences().edit().putBoolean(SINGLE_CLICK_SKIP_TRACK, false).apply();
                }
            }
        });


        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        txtDebug = (TextView) findViewById(R.id.txtDebug);
        // setText takes the string's current value, so later changes to debugMsg only appear after
        // init runs again.
        txtDebug.setText(debugMsg);
        Log.w(GallaRixActivity.class.getSimpleName(), "serviceStarted:" + serviceStarted);
        Log.w(GallaRixActivity.class.getSimpleName(), "Done");
    }

    /**
     * Request codes for the two redial permission paths; onRequestPermissionsResult switches on
     * these values.
     */
    public static final int PERMISSION_WRITE_CALL_LOGS_ENABLE = 0;
    public static final int PERMISSION_WRITE_CALL_LOGS_DISABLE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each branch retries the helper call that was skipped while the permission was missing;
        // any other request code is ignored.
        switch (requestCode) {
            case PERMISSION_WRITE_CALL_LOGS_ENABLE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A SecurityException from the helper is printed and swallowed, leaving both
                    // the preference and the switch on.
                    try {
                        SmartPocketHelper.insertEmptyCallLog(this);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(this, "Permission NOT granted!", Toast.LENGTH_LONG).show();
                    // A denial reverts both the stored flag and the switch, so the UI matches the
                    // preference that init will read next time.
                    getSharedPreferences().edit().putBoolean(DISABLE_HEADSET_REDIAL, false).apply();
                    switchDisableHeadsetRedial.setChecked(false);
                }

                break;
            }
            case PERMISSION_WRITE_CALL_LOGS_DISABLE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        SmartPocketHelper.deleteEmptyCallLogs(this);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(this, "Permission NOT granted!", Toast.LENGTH_LONG).show();
                    // On this path the flag is already false; writing it again keeps the
                    // preference and the switch both off after a denial.
                    getSharedPreferences().edit().putBoolean(DISABLE_HEADSET_REDIAL, false).apply();
                    switchDisableHeadsetRedial.setChecked(false);
                }
            }
        }
    }

    private void setMobileDataEnabled(boolean b) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(GallaRixActivity.class.getSimpleName(), "onResume");
        // Running init again on every resume re-inflates the layout and reloads every switch from
        // preferences.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itmTestPattern:
                // Example: the stored pattern "1000,500" gives {1000, 500}. The loop copies it
                // TIMES (3) times, producing {1000, 500, 1000, 500, 1000, 500}.
                long[] pattern = getVibrationPattern();
                final int TIMES = 3;
                long[] newPattern = new long[TIMES * pattern.length];
                int index = 0;
                for (int i = 0; i < TIMES; i++) {
                    for (int j = 0; j < pattern.length; j++) {
                        newPattern[index] = pattern[j];
                        index++;
                    }
                }
                // A repeat index of -1 plays the pattern once. Per the Vibrator API, entries
                // alternate between off and on durations, starting with a delay.
                vibrator.vibrate(newPattern, -1);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dialog that shows the stored pattern and saves the user's replacement only if it passes the
     * format check.
     */
    private void showVibrationPatternInput() {
        final long[] pattern = getVibrationPattern();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Vibration pattern");
        alert.setMessage("Current pattern:\n" + getStringFromLongArray(pattern) + "\n" + " (time in milli seconds)");

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        // The phone input class offers a keypad with digits and separator symbols, so the user can
        // type values such as "1000,500".
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        alert.setView(input);

        alert.setPositiveButton("Apply pattern", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String value = input.getText().toString();
                    // Every run of digits must have at least two digits, and there must be at
                    // least two runs. For example, "1000, 500" passes, while "1000" and "1000 5"
                    // fail and fall through to the Toast.
                    if (!value.matches("(\\D*\\d{2,}\\D+\\d{2,}\\D*)+(\\D*\\d{2,}\\D*)*")) {
                        throw new NumberFormatException();
                    }
                    setVibrationPattern(value);
                } catch (Exception e) {
                    // Any exception, including the forced NumberFormatException, leaves the stored
                    // pattern unchanged and shows it to the user.
                    Toast.makeText(GallaRixActivity.this, "Invalid pattern, will use the current:\n" + getStringFromLongArray(pattern), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The empty handler just closes the dialog and keeps the stored pattern.
        alert.setNegativeButton("Use current", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Each value is followed by a space, so {1000, 500} becomes "1000 500 " with a trailing space.
     */
    private String getStringFromLongArray(long[] pattern) {
        StringBuilder value = new StringBuilder();
        for (long m : pattern) {
            value.append(m + " ");
        }
        return value.toString();
    }

    private void handleStartStop() {

        // The switch has already toggled when this runs, so isChecked is the state the user just
        // chose.
        if (switchGallaRix.isChecked()) {
            Toast.makeText(this,
                    getString(R.string.starting) + " " + getString(R.string.app_name) + " " + getString(R.string.service),
                    Toast.LENGTH_SHORT).show();
            // The flag is persisted before the service starts, so a later init shows the switch
            // on.
            getSharedPreferences().edit().putBoolean("serviceStarted", true).apply();
            serviceStarted = true;
            startService(new Intent(this, GallaRixService.class));
        } else {
            Toast.makeText(this,
                    getString(R.string.stopping) + " " + getString(R.string.app_name) + " " + getString(R.string.service),
                    Toast.LENGTH_SHORT).show();
            getSharedPreferences().edit().putBoolean("serviceStarted", false).apply();
            serviceStarted = false;
            stopService(new Intent(this, GallaRixService.class));
        }

    }


    /**
     * Lazily opens and caches a private file named after this class. The notification listener
     * reads the default preferences instead, which are a separate store.
     */
    SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences(GallaRixActivity.class.getSimpleName(),
                    Activity.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    long[] getVibrationPattern() {

        // The leading non-digits are stripped first, because split would otherwise yield an empty
        // first element. Trailing separators give only trailing empty strings, which split drops.
        // Example: ",1000,500," becomes {"1000", "500"}.
        String[] vibrationPattern = getSharedPreferences().getString("vibrationPattern", "1000,500").replaceFirst("^\\D+", "").split("\\D+");

        long[] longs = new long[vibrationPattern.length];
        for (int i = 0; i < vibrationPattern.length; i++) {
            // Each element is a run of digits only. A run too large for a long makes Long.valueOf
            // throw NumberFormatException, which this method does not catch.
            longs[i] = Long.valueOf(vibrationPattern[i]);
        }
        return longs;
    }

    /**
     * Each run of non-digits collapses to one comma, so "1000 / 500" is stored as "1000,500".
     */
    void setVibrationPattern(String s) {
        getSharedPreferences().edit().putString("vibrationPattern",
                s.replaceAll("\\D+", ",")).apply();
    }

    static final long[] DEFAULT_PATTERN = {
            1000, 500,
    };
    static String msg;
    public static String debugMsg = "";
}
