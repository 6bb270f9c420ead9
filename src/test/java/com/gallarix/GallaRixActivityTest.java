package com.gallarix;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.provider.CallLog;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GallaRixActivityTest {

    private Application app;
    private GallaRixActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(GallaRixActivity.class).setup().get();
    }

    private Switch view(int id) {
        return (Switch) activity.findViewById(id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("GallaRixActivity", 0);
    }

    @Test
    public void launcherListsBothScreensAndMainScreenShowsItsSwitches() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<String> screens = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            screens.add(info.activityInfo.name);
        }
        assertTrue(screens.containsAll(Arrays.asList(GallaRixActivity.class.getName(),
                GallaRixPrefActivity.class.getName())));
        for (int id : new int[]{R.id.switchGallaRix, R.id.switchDisableHeadsetRedial,
                R.id.switchDblClickSkipTrack, R.id.switchSingleClickSkipTrack}) {
            assertFalse(view(id).isChecked());
        }
    }

    @Test
    public void startStopSwitchStartsAndStopsTheService() {
        view(R.id.switchGallaRix).performClick();
        assertEquals("Starting GallaRix service", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("serviceStarted", false));
        assertEquals(GallaRixService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        view(R.id.switchGallaRix).performClick();
        assertEquals("Stopping GallaRix service", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("serviceStarted", true));
        assertEquals(GallaRixService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void redialSwitchInsertsAndDeletesTheEmptyEntryWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        view(R.id.switchDisableHeadsetRedial).performClick();
        assertTrue(prefs().getBoolean(GallaRixActivity.DISABLE_HEADSET_REDIAL, false));
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        assertEquals("", insert.getContentValues().getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.OUTGOING_TYPE,
                (int) insert.getContentValues().getAsInteger(CallLog.Calls.TYPE));

        view(R.id.switchDisableHeadsetRedial).performClick();
        assertFalse(prefs().getBoolean(GallaRixActivity.DISABLE_HEADSET_REDIAL, true));
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, delete.getUri());
        assertArrayEquals(new String[]{""}, delete.getSelectionArgs());
    }

    @Test
    public void redialSwitchAsksForPermissionAndADenialTurnsItBackOff() {
        view(R.id.switchDisableHeadsetRedial).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(GallaRixActivity.PERMISSION_WRITE_CALL_LOGS_ENABLE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CALL_LOG}, request.requestedPermissions);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission NOT granted!", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.switchDisableHeadsetRedial).isChecked());
        assertFalse(prefs().getBoolean(GallaRixActivity.DISABLE_HEADSET_REDIAL, true));
    }

    @Test
    public void turningOneSkipSwitchOnTurnsTheOtherOff() {
        view(R.id.switchDblClickSkipTrack).performClick();
        view(R.id.switchSingleClickSkipTrack).performClick();
        assertFalse(view(R.id.switchDblClickSkipTrack).isChecked());
        assertFalse(prefs().getBoolean(GallaRixActivity.DOUBLE_CLICK_SKIP_TRACK, true));
        assertTrue(prefs().getBoolean(GallaRixActivity.SINGLE_CLICK_SKIP_TRACK, false));

        view(R.id.switchSingleClickSkipTrack).performClick();
        assertFalse(prefs().getBoolean(GallaRixActivity.SINGLE_CLICK_SKIP_TRACK, true));
        assertFalse(view(R.id.switchDblClickSkipTrack).isChecked());

        view(R.id.switchDblClickSkipTrack).performClick();
        assertTrue(prefs().getBoolean(GallaRixActivity.DOUBLE_CLICK_SKIP_TRACK, false));
    }

    @Test
    public void testPatternMenuVibratesTheStoredPatternThreeTimes() {
        prefs().edit().putString("vibrationPattern", "300,100").apply();
        shadowOf(activity).clickMenuItem(R.id.itmTestPattern);
        Vibrator vibrator = (Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{300, 100, 300, 100, 300, 100}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }
}
